/*
 * Reads a resource archive whose header holds a key byte, an entry count and one int offset per
 * entry, each raised by the key. It preloads the bytes of the first imageCount entries into memory
 * with the key subtracted. Images are decoded from those bytes on request, optionally recolored by
 * a flag, and kept in a fixed-size cache that evicts the least recently used slot; the last result
 * is also left in currentImage. Other entries are read by reopening the resource and skipping to
 * the entry's offset.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.resource.ImageTools;
import app.solvotix.ChessGame;

public final class ImageArchive {

    private String name;
    private int frameCount = 0;
    private int imageCount = 0;
    private byte[] data;
    private int[] offsets;
    public Image currentImage;
    private DataInputStream stream;
    private int currentIndex;
    private int key = 0;
    private short cacheSize = 0;
    private Image[] cache;
    private short[] cacheKeys;
    private short[] lruOrder;
    private byte[] cacheFlags;

    public ImageArchive(String name, int imageCount, int cacheSize) throws IOException {
        this.name = name;
        this.imageCount = imageCount;
        this.cacheSize = (short) cacheSize;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readHeader();
    }

    private void readHeader() throws IOException {
        currentIndex = 0;
        key = stream.readUnsignedByte();
        // The count and offset i are stored raised by key and by key*i, so they are lowered here;
        // the preloaded body bytes are lowered by key below.
        frameCount = stream.readUnsignedShort() - key;
        offsets = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            offsets[i] = stream.readInt() - key * i;
        }
        if (imageCount <= 0) {
            return;
        } else {
            // The preloaded block ends where entry imageCount starts, so the header must hold more
            // than imageCount offsets.
            data = new byte[offsets[imageCount]];
        }
        stream.readFully(data);
        for (int i = 0; i < data.length; i++) {
            data[i] -= key;
        }
        if (cacheSize > 0) {
            cache = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            lruOrder = new short[cacheSize];
            cacheFlags = new byte[cacheSize];
            clearCache();
        }
        currentIndex = imageCount;
    }

    public final DataInputStream openEntry(int index) throws IOException {
        close();
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        // Skips the 3 bytes of key and count, plus four bytes per offset, then the entry's offset
        // within the body.
        stream.skip((frameCount << 2) + 3 + offsets[index]);
        currentIndex = index;
        return stream;
    }

    public final void close() {
        try {
            stream.close();
        } catch (Exception exception) {
        }
        stream = null;
    }

    /**
     * Only advances currentIndex; the stream is returned as it stands.
     */
    public final DataInputStream nextEntry() {
        ++currentIndex;
        return stream;
    }

    public final void clearCache() {
        currentImage = null;
        for (short i = 0; i < cacheSize; ++i) {
            cacheKeys[i] = -1;
            // Ranks start as 0..cacheSize-1, with 0 marking the least recently used slot, and key
            // -1 marks a slot as unused.
            lruOrder[i] = i;
            cacheFlags[i] = -1;
            cache[i] = null;
        }
    }

    public final Image getImage(int index, byte flag) {
        return loadCachedImage(index, flag);
    }

    public final Image loadImage(int index) {
        return loadCachedImage(index, (byte) -1);
    }

    private Image loadCachedImage(int index, byte flag) {
        currentImage = null;
        if (cacheSize > 0) {
            // A hit needs both the index and the recolor flag to match, so the same image in two
            // colorings takes two slots.
            short lruIndex = -1;
            short cacheIndex = 0;
            for (short i = 0; i < cacheSize; ++i) {
                if (cacheKeys[i] == index && cacheFlags[i] == flag) {
                    lruIndex = i;
                    break;
                }
            }
            if (lruIndex == -1) {
                // not cached: reuse the least recently used slot
                lruIndex = 0;
                for (short i = 0; i < cacheSize; ++i) {
                    if (lruOrder[i] == 0) {
                        lruIndex = i;
                        break;
                    }
                }
                cache[lruIndex] = createImage(index, flag);
                cacheKeys[lruIndex] = (short) index;
                cacheFlags[lruIndex] = flag;
            }
            // Moving the slot to rank cacheSize and lowering every rank above its old one leaves
            // it at cacheSize-1; ranks {0,1,2} after touching slot 0 become {2,0,1}.
            cacheIndex = lruIndex;
            short oldOrder = lruOrder[cacheIndex];
            lruOrder[cacheIndex] = cacheSize;
            for (short i = 0; i < cacheSize; ++i) {
                if (lruOrder[i] > oldOrder) {
                    --lruOrder[i];
                }
            }
            currentImage = cache[cacheIndex];
        } else {
            // Without a cache, each call decodes the image anew.
            currentImage = createImage(index, flag);
        }
        return currentImage;
    }

    private Image createImage(int index, byte flag) {
        Image image = null;
        try {
            int imageOffset = offsets[index];
            // The length is the gap to the next offset, and an empty entry yields null.
            int imageLength = offsets[index + 1] - offsets[index];
            if (imageLength == 0) {
                return null;
            }
            if (flag < 0) {
                image = Image.createImage(data, imageOffset, imageLength);
            } else {
                byte[] imageData = new byte[imageLength];
                System.arraycopy(data, imageOffset, imageData, 0, imageLength);
                // Flag 100 selects grayscale. Other non-negative flags index ChessGame.palettes,
                // whose mode picks the recoloring, and any exception leaves the result null.
                if (flag == 100) {
                    image = ImageTools.toGrayscaleImage(imageData);
                } else {
                    switch (ChessGame.palettes[flag].mode) {
                        case 0:
                            image = ImageTools.replaceColor(imageData, 0, 0);
                            break;
                        case 1:
                            image = ImageTools.toPalettedImage(imageData, ChessGame.palettes[flag].sourceColors, ChessGame.palettes[flag].targetColors);
                            break;
                        case 2:
                            image = ImageTools.toSolidImage(imageData, 0);
                            break;
                    }
                }
            }
        } catch (Exception error) {
        }
        return image;
    }

    public final int imageHeight(int index) {
        if (imageCount <= 0) {
            return 0;
        }
        int startOffset = offsets[0];
        return (0xff & data[(startOffset + 20) + 3]) | ((0xff & data[(startOffset + 20) + 2]) << 8) | ((0xff & data[(startOffset + 20) + 1]) << 16) | ((0xff & data[startOffset + 20]) << 24);
    }

    public final int imageWidth(int index) {
        if (index >= imageCount) {
            return 0;
        }
        int startOffset = offsets[index];
        // Combines bytes 16..19 of the entry, most significant first, which is where a PNG stores
        // its width.
        return (0xff & data[(startOffset + 16) + 3]) | ((0xff & data[(startOffset + 16) + 2]) << 8) | ((0xff & data[(startOffset + 16) + 1]) << 16) | ((0xff & data[startOffset + 16]) << 24);
    }
}
