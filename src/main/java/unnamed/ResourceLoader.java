/*
 * Loads packed resource files into static tables keyed by 16-bit id, for lookup by the rest of the
 * game. readResource sorts each record into an image-byte, sound-player, byte or int table. Image
 * bytes are then decoded into either the permanent table (load) or the temporary one (loadShared).
 * releaseTemp drops temporary images and closes every player. Progress is reported through
 * listener event 0, and load ends with event 5.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceLoader {
	/**
	 * Holds undecoded image bytes only between reading a file and decoding it.
	 */
	private static Hashtable imageData = new Hashtable();
	private static Hashtable playerData = new Hashtable();
	private static Hashtable byteData = new Hashtable();
	private static Hashtable intData = new Hashtable();
	private static Hashtable loadedImages = new Hashtable();
	private static Hashtable tempImages = new Hashtable();
	/**
	 * Percent of totalBytes read. totalBytes must be set to a nonzero value first, or the division
	 * throws and the catch silently ends reading.
	 */
	public int progress;
	public int totalBytes;
	public int bytesRead;

	/**
	 * Resets the counters, so progress covers this file alone.
	 */
	public final void load(Listener listener, String string) {
		progress = 0;
		bytesRead = 0;
		readResource(listener, string);
		Enumeration enumeration = imageData.keys();
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			Image image;
			byte[] bytes;
			image = Image.createImage(bytes = (byte[]) imageData.get(key), 0, bytes.length);
			loadedImages.put(key, image);
		}
		clearTable(imageData);
		listener.handleEvent((short) 5, this);
	}

	/**
	 * Does not reset the counters, so progress keeps adding to the previous load.
	 */
	public final void loadShared(Listener listener, String string) {
		readResource(listener, string);
		Enumeration enumeration = imageData.keys();
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			Image image;
			byte[] bytes;
			image = Image.createImage(bytes = (byte[]) imageData.get(key), 0, bytes.length);
			tempImages.put(key, image);
		}
		clearTable(imageData);
	}

	/**
	 * playerData is shared, so sounds read by load are closed here too; byte and int records stay.
	 */
	public final void releaseTemp() {
		clearTable(tempImages);
		Enumeration sounds = playerData.elements();
		while (sounds.hasMoreElements()) {
			((Player) sounds.nextElement()).close();
		}
		clearTable(playerData);
		System.gc();
	}

	private static void clearTable(Hashtable table) {
		Enumeration enumeration = table.keys();
		while (enumeration.hasMoreElements()) {
			table.remove(enumeration.nextElement());
		}
		table.clear();
	}

	// Each record is a type byte, a 16-bit size, a 16-bit key and the payload.
	private void readResource(Listener listener, String string) {
		int type;
		Hashtable table;
		Object object = null;
		InputStream inputStream = null;
		try {
			inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(string).toString());
			while (true) {
				switch (type = inputStream.read()) {
				case 0:
					table = imageData;
					break;
				case 1:
					table = playerData;
					break;
				case 2:
					table = byteData;
					break;
				case 3:
					table = intData;
					break;
				default:
					inputStream.close();
					return;
				}
				// Both header fields are little-endian, per readShort.
				int size = readShort(inputStream);
				Integer key = new Integer(readShort(inputStream));
				byte[] data = new byte[size];
				new DataInputStream(inputStream).readFully(data);
				// Unpacks 13 bytes into 9 values. Fields 0, 1, 4 and 8 are little-endian 16-bit,
				// so bytes 0x10, 0x01 give 272; the rest are unsigned bytes. Sprite.load reads
				// fields 0 to 6, and getPlayer uses field 8.
				if (type == 3) {
					int[] values = new int[9];
					values[0] = data[0] & 255 | data[1] << 8 & 65280;
					values[1] = data[2] & 255 | data[3] << 8 & 65280;
					values[2] = data[4] & 255;
					values[3] = data[5] & 255;
					values[4] = data[6] & 255 | data[7] << 8 & 65280;
					values[5] = data[8] & 255;
					values[6] = data[9] & 255;
					values[7] = data[10] & 255;
					values[8] = data[11] & 255 | data[12] << 8 & 65280;
					table.put(key, values);
				} else if (type == 1) {
					// With sound disabled, the record is skipped but its bytes still count toward
					// progress.
					if (!GameState.soundDisabled) {
						try {
							ByteArrayInputStream byteArrayInputStream;
							table.put(key, Manager.createPlayer(byteArrayInputStream = new ByteArrayInputStream(data), "audio/midi"));
							byteArrayInputStream.close();
						}
						catch (Exception exception) {}
					}
				} else {
					table.put(key, data);
				}
				// Adds the payload plus 5 header bytes: type 1, size 2 and key 2.
				this.bytesRead += size + 1 + 2 + 2;
				this.progress = this.bytesRead * 100 / this.totalBytes;
				if (listener != null) {
					listener.handleEvent((short) 0, this);
				}
			}
		}
		catch (Exception exception) {
			try {
				inputStream.close();
			}
			catch (Exception closing) {}
			return;
		}
	}

	/**
	 * Little-endian four-byte read.
	 */
	public static int readInt(InputStream inputStream) throws IOException {
		return inputStream.read() | inputStream.read() << 8 | inputStream.read() << 16 | inputStream.read() << 24;
	}

	public static int readShort(InputStream inputStream) throws IOException {
		return inputStream.read() | inputStream.read() << 8;
	}

	/**
	 * -1 means no image, and null results. The permanent table is checked before the temporary
	 * one.
	 */
	public static Image getImage(int n) {
		if (n != -1) {
			Integer key = new Integer(n);
			if (loadedImages.containsKey(key)) {
				return (Image) loadedImages.get(key);
			}
			if (tempImages.containsKey(key)) {
				return (Image) tempImages.get(key);
			}
		}
		return null;
	}

	public static int[] getIntData(int n) {
		return (int[]) intData.get(new Integer(n));
	}

	public static byte[] getByteData(int n) {
		return (byte[]) byteData.get(new Integer(n));
	}

	public static Object getPlayer(int n) {
		// Reads int record n, takes its field 8 as the sound key, and returns that player, or null
		// when none is loaded.
		return playerData.get(new Integer(ResourceLoader.getIntData(n)[8]));
	}
}
