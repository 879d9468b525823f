/*
 * Reads a table of strings from a stream: a count, a one-byte length per string, then a
 * length-prefixed UTF-8 block that is sliced into the strings. Out-of-range lookups give an empty
 * string, and a static helper splits text into lines by pixel width.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 字符串表
 */
public final class StringTable {

    public int stringCount;
    private String[] strings;

    public StringTable(DataInputStream dataInputStream) throws IOException {
        stringCount = dataInputStream.readUnsignedShort();
        // Entry i+1 is the running sum of the first i+1 lengths, so lengths 3, 5 give offsets 0,
        // 3, 8.
        short[] offset_table = new short[stringCount + 1];

        // 读取偏移表
        for (int i = 1; i <= stringCount; ++i) {
            offset_table[i] = (short) (dataInputStream.readUnsignedByte() + offset_table[i - 1]);
        }

        // 读取 StringArea
        int l = dataInputStream.readInt();
        byte[] b = new byte[l];
        dataInputStream.readFully(b, 0, l);
        // The offsets index characters of the decoded text, not bytes.
        String string = new String(b, 0, l, "UTF-8");

        // 读取字符串
        strings = new String[stringCount];

        for (int i = 0; i < stringCount; ++i) {
            strings[i] = string.substring(offset_table[i], offset_table[i + 1]);
        }

        System.gc();
    }

    public final void clear() {
        for (int i = 0; i < stringCount; ++i) {
            strings[i] = null;
        }
        strings = null;
    }

    public final String get(int i) {
        if (i >= 0 && i < stringCount) {
            return strings[i];
        }
        return "";
    }

    /**
     * Returns line lengths in ln[1..] and their count in ln[0]. A line starts at widChar chars and
     * grows while one more char still fits in w pixels, so ten 10-pixel chars with w 55 and
     * widChar 4 give {2, 5, 5}.
     */
    public static byte[] breakLines(String string, int w, int widChar) {
        int l = string.length();
        int lRight = widChar;
        int lLeft = 0;
        int i = 0;
        byte[] ln = new byte[l / widChar + 2];
        while (true) {
            if (l <= lLeft + lRight) {
                ln[++i] = (byte) (l - lLeft);
                ln[0] = (byte) i;
                return ln;
            }
            if (GameCanvas.font.substringWidth(string, lLeft, lRight + 1) > w) {
                ln[++i] = (byte) lRight;
                lLeft += lRight;
                lRight = widChar;
            } else {
                lRight++;
            }
        }
    }
}
