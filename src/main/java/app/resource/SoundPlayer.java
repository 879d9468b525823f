/*
 * Loads a sound resource named "/" + baseName + ".b"; its first byte selects the audio format and
 * the remaining bytes are kept in memory. Each play call builds a new realized, prefetched Player
 * in the shared static player field and sets its volume from GameCanvas.soundVolume. GameCanvas
 * then starts and stops that player. The class also carries a clipped-draw helper and a two-byte
 * decoder.
 */
package app.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.game.GameCanvas;

public class SoundPlayer {

	private int type;

	private byte data[];
	private VolumeControl volumeControl;

	public static Player player;

	public SoundPlayer() {
	}

	/**
	 * Only the HCENTER bit is honoured. For example, x=100 with clipW 20 draws at 90, and the
	 * image is shifted so that the region at (clipX, clipY) shows through the clip.
	 */
	public static void drawClippedImage(Image image, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= clipW / 2;
		GameCanvas.graphics.setClip(x, y, clipW, clipH);
		GameCanvas.graphics.drawImage(image, x - clipX, y - clipY, 20);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Each byte is XORed with 0x3A and has key subtracted modulo 256; the first byte becomes the
	 * high half.
	 */
	public static short readEncryptedShort(DataInputStream input, byte key) throws IOException {
		return (short) (((byte) ((input.readByte() ^ 0x3A) - key) & 255) << 8 | (byte) ((input
				.readByte() ^ 0x3A)
				- key)
				& 255);
	}

	public SoundPlayer(String baseName) throws IOException {
		type = 1;

		InputStream inStream = "".getClass().getResourceAsStream(
				(new StringBuffer("/")).append(baseName).append(".b").toString());
		type = inStream.read();
		// This relies on available() reporting all the bytes that remain in the resource.
		data = new byte[inStream.available()];
		new DataInputStream(inStream).readFully(data);
		inStream.close();
	}

	public boolean play() throws IOException, MediaException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);

		// The type byte selects the content type; an unlisted value leaves player as it was.
		switch (type) {
		default:
			break;
		case 0:
			player = Manager.createPlayer(bais, "audio/x-wav");
			break;
		case 1:
			player = Manager.createPlayer(bais, "audio/midi");
			break;
		case 2:
			player = Manager.createPlayer(bais, "audio/amr");
			break;
		case 3:
			player = Manager.createPlayer(bais, "audio/mpeg");
			break;
		}
		player.realize();
		player.prefetch();

		// The cached control belongs to the previous player, so it is cleared before applyVolume
		// looks it up again.
		volumeControl = null;
		applyVolume();
		return true;
	}

	public void applyVolume() {
		try {
			if (volumeControl == null)
				volumeControl = (VolumeControl) player
						.getControl("VolumeControl");

			if (volumeControl != null)
				volumeControl.setLevel(GameCanvas.soundVolume);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return;
	}
}
