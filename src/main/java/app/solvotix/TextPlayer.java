/*
 * Shows a series of text pages in a dialog box, one string at a time, wrapping each string into
 * rows with two rows visible at once. The constructor loads a StringTable and indexes the sections
 * divided by "split" strings, and start loads the first string of a section. Each paint call steps
 * phase, which drives a dialog reveal, a colour fade and upward scrolling, and keyPressed either
 * scrolls one row or loads the next string. Before start, isFinished is true because currentLine
 * and endLine are both 0, so paint and keyPressed do nothing.
 */
package app.solvotix;

import app.game.GameCanvas;
import app.game.StringTable;
import java.io.DataInputStream;

public final class TextPlayer
{
    private StringTable text;
    private static String SEPARATOR;
    private int lineCount;
    /**
     * Section boundaries: entry 0 is 0, entry k is the index of the k-th separator string, and the
     * last entry is the string count, so strings A, B, split, C give 0, 2, 4.
     */
    private int[] lineStarts;
    /**
     * As paint reads it, element 0 is the row count and element k is the character length of row
     * k, with the last row always running to the end of the string.
     */
    private byte[] lineWidths;
    private int keyCount;
    public int currentLine;
    private int startLine;
    private int firstLine;
    private int endLine;
    private ChessGame listener;
    private int frame;
    private int textY;
    /**
     * 0 is idle and accepts keys, 1 to pauseFrames scrolls, and 100 to 107 reveals the dialog and
     * fades the text in.
     */
    private int phase;
    private int[] colors;
    private int color;
    private int pauseFrames;
    
    public final void dispose() {
        this.lineStarts = null;
        this.lineWidths = null;
        this.text.clear();
        this.text = null;
    }
    
    public TextPlayer(final DataInputStream stream, final ChessGame listener) {
        this.lineCount = 0;
        this.keyCount = 0;
        this.currentLine = 0;
        this.startLine = 0;
        this.firstLine = 0;
        this.endLine = 0;
        this.frame = 0;
        this.textY = 268;
        this.phase = 0;
        this.colors = new int[] { 4008720, 7428667, 11501888, 13279332, 14331245, 14465142 };
        this.color = 0;
        this.pauseFrames = 11;
        this.listener = listener;
        try {
            this.text = new StringTable(stream);
            stream.close();
            int separators = 0;
            for (int a = 0; a < this.text.stringCount; ++a) {
                if (this.text.get(a).equals(TextPlayer.SEPARATOR)) {
                    ++separators;
                }
            }
            this.lineCount = separators + 1;
            this.lineStarts = new int[this.lineCount + 1];
            this.lineStarts[0] = 0;
            this.lineStarts[this.lineCount] = this.text.stringCount;
            int s = 0;
            for (int j = 0; j < this.text.stringCount; ++j) {
                if (this.text.get(j).equals(TextPlayer.SEPARATOR)) {
                    this.lineStarts[s + 1] = j;
                    ++s;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paint() {
        if (this.isFinished()) {
            return;
        }
        // Scrolling lifts the text 2 pixels a frame for phases 1 to 11, which is 22 pixels in all,
        // exactly one row height.
        if (this.phase > 0 && this.phase < 100) {
            this.textY -= 2;
            ++this.phase;
            if (this.phase > this.pauseFrames) {
                this.phase = 0;
            }
        }
        // After loadLine sets phase 100, the frames at 101 and 102 only draw the dialog, through a
        // small clip and then a larger one, and the frames at 103 to 108 colour the text colors[5]
        // down to colors[0] before phase returns to 0.
        if (this.phase >= 100) {
            ++this.phase;
            if (this.phase >= 103) {
                this.color = this.colors[108 - this.phase];
                if (this.phase > 107) {
                    this.phase = 0;
                }
            }
        }
        if (this.phase == 101) {
            GameCanvas.graphics.setClip(105, 305, 60, 15);
        }
        if (this.phase == 102) {
            GameCanvas.graphics.setClip(60, 290, 120, 30);
        }
        this.listener.drawDialogBox(GameCanvas.graphics, 60, 290);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (this.phase == 101 || this.phase == 102) {
            return;
        }
        int start = 0;
        final int length = this.text.get(this.currentLine).length();
        for (int i = 0; i < this.lineWidths[0]; ++i) {
            if (i == 0) {
                start = 0;
            }
            else {
                start += this.lineWidths[i];
            }
            final int end;
            if (i + 1 >= this.lineWidths[0]) {
                end = length;
            }
            else {
                end = start + this.lineWidths[i + 1];
            }
            GameCanvas.graphics.setColor(this.color);
            GameCanvas.graphics.setClip(0, 268, 240, 22 << 1);
            GameCanvas.graphics.drawString(this.text.get(this.currentLine).substring(start, end), 15, this.textY + i * 22, 20);
            GameCanvas.graphics.setClip(0, 0, 240, 320);
        }
    }
    
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 53: {
                if (this.isFinished()) {
                    return;
                }
                if (this.phase != 0) {
                    return;
                }
                ++this.keyCount;
                // With three rows, the first press scrolls (keyCount 1) and the second loads the
                // next string (keyCount 2, 3 >= 3); a string of one or two rows fits the view, so
                // the first press moves on.
                final boolean isLastLine = this.keyCount + 1 >= this.lineWidths[0];
                if (isLastLine) {
                    ++this.currentLine;
                    if (this.isFinished()) {
                        return;
                    }
                    this.loadLine(this.currentLine);
                    break;
                }
                else {
                    this.phase = 1;
                    break;
                }
            }
        }
    }
    
    public final boolean isFinished() {
        return this.currentLine >= this.endLine;
    }
    
    /**
     * The section played is startLine, which is 0 here; endLine is exclusive, and a nonzero first
     * index would point at a separator string, so it is stepped past.
     */
    public final void start(final int index) {
        this.startLine = 0;
        this.firstLine = this.lineStarts[this.startLine];
        this.endLine = this.lineStarts[this.startLine + 1];
        if (this.firstLine != 0) {
            ++this.firstLine;
        }
        this.loadLine(this.firstLine);
    }
    
    private void loadLine(final int index) {
        this.currentLine = index;
        this.keyCount = 0;
        this.lineWidths = StringTable.breakLines(this.text.get(this.currentLine), 210, 8);
        this.frame = 0;
        this.textY = 268;
        this.phase = 100;
    }
    
    static {
        TextPlayer.SEPARATOR = "split";
    }
}
