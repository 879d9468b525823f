package app.image;

public final class FrameIndex {

    public int[] frameStarts;
    public int[] frameLengths;
    public int mode = -1;

    public FrameIndex(int[] frameStarts, int[] frameLengths) {
        mode = 1;
        this.frameStarts = frameStarts;
        this.frameLengths = frameLengths;
    }
}
