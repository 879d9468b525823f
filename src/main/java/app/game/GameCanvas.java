/*
 * Runs the game's frame loop and holds the shared static services the rest of the game calls into.
 * A thread started on this Runnable repaints about every 70 ms until requestStop. Each paint does
 * one of three things: it shows the pause screen, it advances and renders ChessGame, or, while
 * GameLoop.loadCode is not negative, it steps GameLoop.beginGame. Key events are latched into
 * static fields that each frame consumes. Static helpers draw through the Graphics of the paint in
 * progress, drive SoundPlayer.player, and read or write a 2203-byte save buffer that loadRecords
 * must fill before any packed accessor runs.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.resource.SoundPlayer;
import app.solvotix.ChessGame;
import app.solvotix.GameLoop;
import app.solvotix.STA;

public final class GameCanvas extends Canvas implements Runnable {

    private static ChessGame game;
    private static boolean stopped;
    private static boolean paused;
    public static boolean active;
    public static Graphics graphics;
    private static Random random;

    /**
     * previousKey receives the press latched for the frame; currentKey holds a pressed key until
     * its release is handled. Both use 0x0fffffff to mean no key.
     */
    public static int previousKey;
    public static int currentKey;
    private static int releasedKey;
    /**
     * releasedKey and pendingKey are written by the event callbacks and cleared by paint, so each
     * press or release acts on one frame.
     */
    private static int pendingKey;

    /**
     * Reset on every key press and counted up on each frame that advances the game.
     */
    private static int idleFrames;

    private static SoundPlayer soundPlayer;
    public static int soundVolume;
    private static byte saveData[];

    private static Sprite sprite;
    private static Image blankImage;

    public static Font font;

    public GameCanvas() {
        game = new ChessGame(this);
        GameCanvas.previousKey = 0x0fffffff;
        GameCanvas.currentKey = 0x0fffffff;
        GameCanvas.releasedKey = 0x0fffffff;
        GameCanvas.pendingKey = 0x0fffffff;
        idleFrames = 0;
        stopped = false;
        setFullScreenMode(true);
        random = new Random(System.currentTimeMillis());
        setActive(true);
        getWidth();
        getHeight();
    }

    public static void requestStop() {
        stopped = true;
    }

    /**
     * serviceRepaints blocks until paint returns, and the loop then yields until 70 ms after the
     * frame began, so a frame takes at least 70 ms. An exception ends the loop just as requestStop
     * does.
     */
    public final synchronized void run() {
        try {
            while (!stopped) {
                long frameEnd = 70L + System.currentTimeMillis();
                repaint();
                serviceRepaints();
                do {
                    if (frameEnd <= System.currentTimeMillis())
                        break;
                    Thread.yield();
                } while (true);
            }
        } catch (Exception ex) {
        }
        // Reached after requestStop or after any exception in the loop, so either one closes the
        // MIDlet.
        STA.instance.notifyDestroyed();
    }

    public final void showNotify() {
    }

    public static void setActive(boolean val) {
        active = val;
        // Clears paused, so a later hideNotify will stop the music again.
        paused = false;
    }

    public final void hideNotify() {
        // This guard means repeated hide events stop the music once; paused stays set until key
        // code -6 is handled in paint.
        if (paused)
            return;
        paused = true;

        if (game != null)
            ChessGame.stopMusic();
    }

    protected final void keyPressed(int keyCode) {
        // pendingKey is the one-frame edge of the press, and currentKey is the held state.
        GameCanvas.pendingKey = keyCode;
        GameCanvas.currentKey = keyCode;
        idleFrames = 0;
    }

    public final void sizeChanged(int newWidth, int newHeight) {
    }

    protected final void keyReleased(int keyCode) {
        // The key is only recorded here; currentKey is cleared at the end of the next frame, so
        // the game still sees the key held in the frame of its release.
        GameCanvas.releasedKey = keyCode;
    }

    public final void paint(Graphics g) {
        graphics = g;
        // Created lazily on the first paint, so drawMirrored and drawFlippedCentered work only
        // after a frame has been drawn.
        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);

        // The pause screen appears only while active is set, and it swallows all input except the
        // resume key.
        if (paused && active) {
            stopSound();
            GameCanvas.currentKey = 0x0fffffff;
            GameCanvas.previousKey = 0x0fffffff;
            GameLoop.drawPaused();
            // Key code -6 resumes play and restarts the title sound.
            if (pendingKey == -6) {
                stopSound();
                paused = false;
                if (game != null)
                    game.playTitleSound();
            }
            // All keys are cleared so that the resuming press does not also reach the game.
            pendingKey = 0x0fffffff;
            releasedKey = 0x0fffffff;
            currentKey = 0x0fffffff;
            return;
        }

        // A negative loadCode selects the running-game path; otherwise each frame performs one
        // loading step through beginGame.
        if (GameLoop.loadCode < 0) {
            game.changeState();

            // The press moves into previousKey and pendingKey is cleared, so each press is
            // delivered to exactly one frame.
            GameCanvas.previousKey = pendingKey;
            pendingKey = 0x0fffffff;

            game.render(graphics);

            idleFrames++;

            // Release handling comes after render so that the game can still see currentKey in the
            // frame of its release.
            if (releasedKey != 0x0fffffff) {
                releasedKey = 0x0fffffff;
                currentKey = 0x0fffffff;
            }
        } else {
            GameCanvas.previousKey = pendingKey;
            pendingKey = 0x0fffffff;

            try {
                GameLoop.beginGame();
            } catch (Exception loadEx) {
                System.out.println((new StringBuffer("Loading Err @ "))
                        .append(GameLoop.loadCode).toString());
            }

            if (releasedKey != 0x0fffffff) {
                releasedKey = 0x0fffffff;
                currentKey = 0x0fffffff;
            }
        }
        // Dropping the reference means the static draw helpers are only valid while a paint is
        // running.
        graphics = null;
    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    // Draws one 7x10 glyph cell from a strip image
    public static void drawGlyph(Image image, int tileX, int tileY, int drawX, int charWidth, int charHeight, int anchor) {
        graphics.setClip(tileX, tileY, 7, 10);
        graphics.drawImage(image, tileX - drawX, tileY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * anchor & 0xD keeps the horizontal bits and anchor & 0x32 the vertical bits. For example, a
     * 40-wide image with HCENTER|TOP at x=100 is placed with its left edge at 80. The shared
     * sprite is reset to the blank image and no transform afterwards.
     */
    public static void drawMirrored(Image image, int x, int y, int anchor) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int adjustedX = x;
        int adjustedY = y;
        sprite.setImage(image, imgWidth, imgHeight);
        switch (anchor & 0xD) {
            case Graphics.HCENTER:
                adjustedX = x - (imgWidth >> 1);
                break;
            case Graphics.RIGHT:
                adjustedX = x - imgWidth;
                break;
            default:
                break;
        }
        switch (anchor & 0x32) {
            case Graphics.VCENTER:
                adjustedY = y - (imgHeight >> 1);
                break;
            case Graphics.BOTTOM:
                adjustedY = y - imgHeight;
                break;
            default:
                break;
        }
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(adjustedX, adjustedY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    /**
     * The image is flipped vertically and centred on column 120 of the 240-wide screen, with its
     * bottom edge at y; the x argument does not affect placement.
     */
    public static void drawFlippedCentered(Image image, int x, int y, int anchor) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int adjX = 0;
        int adjY = 0;
        sprite.setImage(image, imgWidth, imgHeight);
        adjX = 120 - (imgWidth >> 1);
        adjY = y - imgHeight;
        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
        sprite.setPosition(adjX, adjY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void playLooped(SoundPlayer sound) {
        // A volume of zero skips playback entirely, and the current sound is stopped before the
        // new one starts.
        if (soundVolume == 0)
            return;
        stopSound();
        if (sound == null)
            return;
        try {
            sound.play();
            // A loop count of 10000 keeps the sound repeating. If play or start throws,
            // soundPlayer stays null after the earlier stopSound.
            SoundPlayer.player.setLoopCount(10000);
            SoundPlayer.player.start();
            soundPlayer = sound;
        } catch (Exception ex) {
        }
    }


    public static void playOnce(SoundPlayer sound) {
        if (soundVolume == 0)
            return;
        stopSound();
        if (sound == null)
            return;
        try {
            sound.play();
            SoundPlayer.player.setLoopCount(1);
            SoundPlayer.player.start();
            soundPlayer = sound;
        } catch (Exception ex) {
        }
    }


    static {
        // The font is created once and set on every paint.
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.font.getHeight();
        soundVolume = 100;
    }

    public static void stopSound() {
        // This acts only when a sound was recorded as started; it releases the shared player and
        // nulls it so that play builds a fresh one.
        if (soundPlayer != null) {
            try {
                if (SoundPlayer.player != null) {
                    SoundPlayer.player.stop();
                    SoundPlayer.player.deallocate();
                    SoundPlayer.player.close();
                    SoundPlayer.player = null;
                }
            } catch (Exception exception) {
            }
            soundPlayer = null;
        }
    }

    /**
     * The result is inclusive of both ends: with min 3 and max 5, the remainder is taken modulo 3,
     * giving 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return min
                + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * With count 4 and current 3, the result is 0 when wrap is set and 3 otherwise.
     */
    public static int nextIndex(int current, int count, boolean wrap) {
        if (++current >= count)
            current = wrap ? 0 : count - 1;
        return current;
    }

    public static int previousIndex(int current, int count, boolean wrap) {
        if (--current < 0)
            current = wrap ? count - 1 : 0;
        return current;
    }

    /**
     * This overwrites record 1, which loadRecords creates on first run, so it must be called after
     * loadRecords. Failures are ignored.
     */
    public static void saveRecords() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                    "gamename_v6Zyh90", true);
            if (recordStore == null)
                return;
            try {
                int recordSize = saveData.length;
                recordStore.setRecord(1, saveData, 0, recordSize);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static void loadRecords() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                    "gamename_v6Zyh90", true);
            if (recordStore == null)
                return;
            try {
                // In a new, empty store the added zero-filled record receives ID 1, which is the
                // ID that saveRecords and the else branch use.
                if (recordStore.getNumRecords() == 0) {
                    saveData = null;
                    saveData = new byte[2203];
                    recordStore.addRecord(saveData, 0, 2203);
                } else {
                    saveData = null;
                    saveData = recordStore.getRecord(1);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // offsetInfo packs the byte offset (high bits) and value length in bytes (low 4 bits)
    public static int readPackedValue(int offsetInfo, int step) {
        int result = 0;
        int length = offsetInfo & 0xf;
        int startOffset = offsetInfo >> 4;
        int actualOffset = startOffset + step * length;
        if (actualOffset >= 2203)
            return 0;
        int index = actualOffset;
        int byteCount = 0;
        while (index < 2203 && byteCount < length) {
            result |= (0xff & saveData[index]) << (byteCount << 3);
            byteCount++;
            index++;
        }
        return result;
    }

    public static void writeByteAt(byte value, int addressInfo) {
        // Only the offset bits are used; the length nibble is ignored.
        int offset = addressInfo >> 4;
        if (offset >= 2203)
            return;
        saveData[offset] = value;
    }

    /**
     * This is the inverse of readPackedValue: it writes the low byte first and stops at the end of
     * the buffer.
     */
    public static void writePackedValue(int value, int addressInfo, int step) {
        int length = addressInfo & 0xf;
        int startOffset = addressInfo >> 4;
        int actualOffset = startOffset + step * length;
        if (actualOffset >= 2203)
            return;
        int index = actualOffset;
        int byteCount = 0;
        while (index < 2203 && byteCount < length) {
            saveData[index] = (byte) (0xff & value);
            value >>= 8;
            byteCount++;
            index++;
        }
    }

}
