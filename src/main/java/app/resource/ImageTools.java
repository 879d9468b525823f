/*
 * Recolours an indexed PNG held in a byte array and decodes it into an Image. locatePalette finds
 * the PLTE chunk, each public method edits its colour entries in place, and updateCrc rewrites the
 * chunk checksum so the decoder accepts the changed bytes. The caller's array is modified.
 * Instances made with a key instead hold RC4 state and produce a keystream.
 */
package app.resource;

import javax.microedition.lcdui.Image;

public class ImageTools {

    /**
     * sbox is a permutation of 0 to 255; streamI and streamJ are the two stream indices that
     * nextByte advances.
     */
    public int sbox[];
    public int streamI;
    public int streamJ;

    public ImageTools() {
    }

    public static Image toGrayscaleImage(byte data[]) {
        Image image = null;
        int palette[] = {0, 0, 0};
        locatePalette(data, palette);
        int paletteStart = palette[0];
        int colorCount = palette[2];
        // Each entry becomes the average of its channels, so (200, 100, 30) becomes 110 in all
        // three.
        for (int i = 0; i < colorCount; i++) {
            int p = paletteStart + i * 3;
            int d = data[p];
            if (d < 0)
                d += 256;
            int e = data[p + 1];
            if (e < 0)
                e += 256;
            int f = data[p + 2];
            if (f < 0)
                f += 256;

            byte grey = (byte) ((d + e + f) / 3);
            data[p] = grey;
            data[p + 1] = grey;
            data[p + 2] = grey;
        }

        updateCrc(data, palette);
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            System.out.println((new StringBuffer("getGrayImage  &&  "))
                    .append(exception.toString()).toString());
        }
        return image;
    }

    public static Image toSolidImage(byte data[], int solidColor) {
        Image image = null;
        int palette[] = {0, 0, 0};
        locatePalette(data, palette);
        byte r = (byte) (solidColor >> 16);
        byte g = (byte) (solidColor >> 8);
        byte b = (byte) solidColor;
        int paletteStart = palette[0];
        int colorCount = palette[2];
        // Every palette entry gets the same colour, so every pixel in the image takes that one
        // colour.
        for (int i = 0; i < colorCount; i++) {
            int p = paletteStart + i * 3;
            data[p] = r;
            data[p + 1] = g;
            data[p + 2] = b;
        }

        updateCrc(data, palette);
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            System.out.println((new StringBuffer("getGrayImage  &&  "))
                    .append(exception.toString()).toString());
        }
        return image;
    }

    public static Image toPalettedImage(byte data[], int srcColors[], int destColors[]) {
        Image image = null;
        int palette[] = {0, 0, 0};
        locatePalette(data, palette);
        // Pairs are matched by index, so destColors must be at least as long as srcColors. The
        // replacements run in order, so a later source equal to an earlier destination recolours
        // that entry again.
        for (int i = 0; i < srcColors.length; i++) {
            replacePixels(data, palette, srcColors[i], destColors[i]);
        }

        updateCrc(data, palette);
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            System.out.println((new StringBuffer("getPalettedImage  &&  "))
                    .append(exception.toString()).toString());
        }
        return image;
    }

    public static Image replaceColor(byte data[], int srcColor, int destColor) {
        Image image = null;
        int palette[] = {0, 0, 0};
        locatePalette(data, palette);
        replacePixels(data, palette, srcColor, destColor);
        updateCrc(data, palette);
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            System.out.println((new StringBuffer("getPalettedImage  &&  "))
                    .append(exception.toString()).toString());
        }
        return image;
    }

    // Walks the PNG chunks to the PLTE chunk; result = {data start, CRC offset, color count}
    private static void locatePalette(byte data[], int result[]) {
        int r = 8;
        while (data[r + 4] != 80 || data[r + 5] != 76 ||
                data[r + 6] != 84 || data[r + 7] != 69)
            r += 4 + (8 + readBigEndianInt(data, r));

        int paletteBytes = readBigEndianInt(data, r);
        // A 48-byte palette gives 16 colours; the CRC follows directly after the data.
        result[2] = paletteBytes / 3;
        result[0] = r + 8;
        result[1] = r + 8 + paletteBytes;
    }

    private static int readBigEndianInt(byte data[], int offset) {
        return (255 & data[0 + offset]) << 24 | (255 & data[1 + offset]) << 16
                | (255 & data[2 + offset]) << 8 | 255 & data[3 + offset];
    }

    /**
     * Channels are compared as signed bytes on both sides, so the values match. Only the first
     * matching entry is changed.
     */
    private static void replacePixels(byte data[], int palette[], int srcColor, int destColor) {
        int i = 0;
        byte srcR = (byte) (srcColor >> 16);
        byte srcG = (byte) (srcColor >> 8);
        byte srcB = (byte) srcColor;
        while (i < palette[2]) {
            int p = palette[0] + i * 3;
            if (srcR == data[p] && srcG == data[p + 1] &&
                    srcB == data[p + 2]) {
                data[p] = (byte) (destColor >> 16);
                data[p + 1] = (byte) (destColor >> 8);
                data[p + 2] = (byte) destColor;
                break;
            }
            i++;
        }
    }

    // Recomputes the CRC-32 of the PLTE chunk (type + data)
    private static void updateCrc(byte data[], int range[]) {
        int startOffset = (range[0] - 4) + 0;
        int endOffset = startOffset + (4 + 3 * range[2]);
        int crc = 0xffffffff;
        int table[] = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;

            table[n] = c;
        }

        for (int i = startOffset; i < endOffset; i++)
            crc = table[(crc ^ data[i]) & 255] ^ crc >>> 8;

        crc = ~crc;
        data[range[1]] = (byte) (crc >>> 24);
        data[range[1] + 1] = (byte) (crc >> 16);
        data[range[1] + 2] = (byte) (crc >> 8);
        data[range[1] + 3] = (byte) crc;
    }

    public void swap(int i, int j) {
        int t = sbox[i];
        sbox[i] = sbox[j];
        sbox[j] = t;
    }

    /**
     * This is the RC4 key schedule: starting from the identity permutation, each i is swapped with
     * j, where j accumulates sbox[i] plus the key byte, cycling through the key.
     */
    public ImageTools(byte key[]) {
        sbox = new int[256];
        streamI = 0;
        streamJ = 0;
        for (int i = 0; i < 256; i++)
            sbox[i] = i;

        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + sbox[i] + key[i % key.length] & 0xff;
            swap(i, j);
        }

    }

    /**
     * Each call advances both indices, swaps, and outputs the entry indexed by the sum of the two
     * swapped values.
     */
    public int nextByte() {
        streamI = (streamI + 1) & 0xff;
        streamJ = (streamJ + sbox[streamI]) & 0xff;
        swap(streamI, streamJ);
        int t = (sbox[streamI] + sbox[streamJ]) & 0xff;
        return sbox[t];
    }

    /**
     * Four keystream bytes are combined with the first as the lowest byte.
     */
    public int nextInt() {
        return nextByte() + (nextByte() << 8) + (nextByte() << 16)
                + (nextByte() << 24);
    }
}
