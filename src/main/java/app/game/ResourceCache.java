/*
 * Loads packed resource files from the application jar into static tables keyed by 16-bit id:
 * images are decoded into a pack table or a stage table, sounds become media players, and layouts
 * and raw blobs stay as bytes. readResourceFile splits a file into entries and keeps a running
 * byte count, then loadPack or loadStage decodes the collected image bytes and empties the staging
 * table. Progress goes to the listener as CMD_PROGRESS, with percentLoaded computed against
 * totalBytes, which the caller must set first. Because the tables are static, every instance
 * shares them; unloadPack drops pack images and players, while stage images, layouts and raw data
 * stay.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ResourceCache {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_SOUND = 1;
    public static final int TYPE_RAW = 2;
    public static final int TYPE_LAYOUT = 3;

    /**
     * imageBytes only holds undecoded images between readResourceFile and the decode loop in
     * loadPack or loadStage.
     */
    private static Hashtable imageBytes = new Hashtable();
    private static Hashtable players = new Hashtable();
    private static Hashtable rawData = new Hashtable();
    private static Hashtable layoutData = new Hashtable();
    private static Hashtable stageImages = new Hashtable();
    private static Hashtable packImages = new Hashtable();

    /**
     * bytesLoaded counts header and data bytes read; percentLoaded = bytesLoaded * 100 /
     * totalBytes.
     */
    public int totalBytes;
    public int bytesLoaded;
    public int percentLoaded;

    /**
     * Unlike loadPack, it restarts the counters and stores images in the stage table, which
     * unloadPack leaves alone.
     */
    public void loadStage(MessageListener listener, String name) {
        this.percentLoaded = 0;
        this.bytesLoaded = 0;
        readResourceFile(listener, name);

        Enumeration keys = imageBytes.keys();
        while (keys.hasMoreElements()) {
            Object imageKey = keys.nextElement();
            byte[] imageData = (byte[]) imageBytes.get(imageKey);
            Image image = Image.createImage(imageData, 0, imageData.length);
            stageImages.put(imageKey, image);
            imageData = null;
        }
        // Emptied so the next load decodes only its own images.
        clearTable(imageBytes);
        System.gc();
        listener.sendMessage(GameCanvas.CMD_LOAD_LEVELS, this);
    }

    public void loadPack(MessageListener listener, String name) {
        readResourceFile(listener, name);

        Enumeration keys = imageBytes.keys();
        while (keys.hasMoreElements()) {
            Object imageKey = keys.nextElement();
            byte[] imageData = (byte[]) imageBytes.get(imageKey);
            Image image = Image.createImage(imageData, 0, imageData.length);
            packImages.put(imageKey, image);
            imageData = null;
        }
        clearTable(imageBytes);
        System.gc();
    }

    public void unloadPack() {
        clearTable(packImages);
        Enumeration sounds = players.elements();
        while (sounds.hasMoreElements()) {
            ((Player) sounds.nextElement()).close();
        }
        clearTable(players);
        System.gc();
    }

    public void clearTable(Hashtable table) {
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            table.remove(key);
            key = null;
        }
        table.clear();
    }

    // Each entry: type byte, 16-bit data length, 16-bit id, then the data; an unknown type ends the file.
    private void readResourceFile(MessageListener listener, String fileName) {
        Hashtable targetTable = null;
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/" + fileName);
            for (;;) {
                // At end of stream read returns -1, which takes the default branch and ends the
                // read normally.
                int entryType = in.read();
                switch (entryType) {
                    case TYPE_IMAGE:
                        targetTable = imageBytes;
                        break;
                    case TYPE_SOUND:
                        targetTable = players;
                        break;
                    case TYPE_RAW:
                        targetTable = rawData;
                        break;
                    case TYPE_LAYOUT:
                        targetTable = layoutData;
                        break;
                    default:
                        in.close();
                        in = null;
                        return;
                }
                // 16-bit values are little-endian: the bytes 0x10, 0x27 give 10000.
                int dataLength = readInt16(in);
                Integer entryId = new Integer(readInt16(in));
                byte[] data = new byte[dataLength];
                // readFully waits for all dataLength bytes or throws at end of stream, and the
                // outer catch turns that into an early end.
                new DataInputStream(in).readFully(data);

                // A later entry with the same id replaces the earlier one in its table.
                if (entryType == TYPE_LAYOUT) {
                    targetTable.put(entryId, data);
                } else if (entryType == TYPE_SOUND) {
                    if (!GameCanvas.soundUnsupported) {
                        // MIDI data is recognized by its four-byte header; anything else is handed
                        // to the player as AMR.
                        boolean isMidi = data[0] == 77 && data[1] == 84 && data[2] == 104 && data[3] == 100;
                        try {
                            targetTable.put(entryId, Manager.createPlayer(
                                new ByteArrayInputStream(data),
                                isMidi ? "audio/midi" : "audio/amr"
                            ));
                        } catch (Exception ex) {
                            // skip entries that cannot be played
                        }
                    }
                } else {
                    targetTable.put(entryId, data);
                }
                data = null;

                // Each entry counts its 5 header bytes plus its data: a 1000-byte entry adds 1005,
                // which with totalBytes 83906 is 1 percent.
                this.bytesLoaded += 1 + 2 + 2 + dataLength;
                // A zero totalBytes throws here and ends the read through the catch.
                this.percentLoaded = this.bytesLoaded * 100 / this.totalBytes;
                if (listener != null) {
                    listener.sendMessage(GameCanvas.CMD_PROGRESS, this);
                }
            }
        } catch (Exception ex) {
            ex = null;
            try {
                // Any failure, including a missing file, closes the stream if one is open and
                // returns, keeping the entries read so far.
                in.close();
            } catch (Exception closing) {
            }
            return;
        }
    }

    public static final int readInt32(InputStream in) throws IOException {
        return in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
    }

    public static final int readInt16(InputStream in) throws IOException {
        return in.read() | (in.read() << 8);
    }

    /**
     * Masks both bytes so values above 127 stay positive: the bytes 0xFF, 0x01 give 511.
     */
    private static int readInt16At(byte[] data, int offset) {
        return (data[offset++] & 0xFF) | ((data[offset++] << 8) & 0xFF00);
    }

    /**
     * Stage images are checked before pack images, so an id present in both resolves to the stage
     * one; -1 or an unknown id gives null.
     */
    public static final Image getImage(int id) {
        if (id != -1) {
            Integer key = new Integer(id);
            if (stageImages.containsKey(key)) {
                return (Image) stageImages.get(key);
            } else if (packImages.containsKey(key)) {
                return (Image) packImages.get(key);
            }
        }
        return null;
    }

    /**
     * Reads 13 bytes into 9 fields: 16-bit fields at offsets 0, 2, 6 and 11, single bytes at 4, 5,
     * 8, 9 and 10. Field 8 serves as an image id in GameCanvas and as the player key in getPlayer,
     * and field 3 is the playSound priority.
     */
    private static int[] parseLayout(byte[] data) {
        int[] layout = new int[9];
        int offset = 0;
        layout[0] = readInt16At(data, offset); offset += 2;
        layout[1] = readInt16At(data, offset); offset += 2;
        layout[2] = data[offset++] & 0xFF;
        layout[3] = data[offset++] & 0xFF;
        layout[4] = readInt16At(data, offset); offset += 2;
        layout[5] = data[offset++] & 0xFF;
        layout[6] = data[offset++] & 0xFF;
        layout[7] = data[offset++] & 0xFF;
        layout[8] = readInt16At(data, offset);
        return layout;
    }

    /**
     * Parses anew on each call and returns a fresh array.
     */
    public static final int[] getLayout(int id) {
        return parseLayout((byte[]) layoutData.get(new Integer(id)));
    }

    public static final byte[] getRawBytes(int id) {
        return (byte[]) rawData.get(new Integer(id));
    }

    /**
     * A sound id is mapped through its layout's field 8 to the key its player was stored under.
     */
    public static final Object getPlayer(int id) {
        return players.get(new Integer(getLayout(id)[8]));
    }
}
