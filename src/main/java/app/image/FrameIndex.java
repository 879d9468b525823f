/*
 * Holds a pair of color arrays, source and target, for recoloring; the constructor sets mode 1.
 */
package app.image;

public final class FrameIndex {

    public int[] sourceColors;
    public int[] targetColors;
    public int mode = -1;

    public FrameIndex(int[] sourceColors, int[] targetColors) {
        mode = 1;
        this.sourceColors = sourceColors;
        this.targetColors = targetColors;
    }
}
