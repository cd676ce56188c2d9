package game.map;

import java.io.ByteArrayOutputStream;

/** Little-endian bytes, for the pack and level records the tests hand to the game's readers. */
final class Bytes
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bytes u8(int value)
    {
        out.write(value);
        return this;
    }

    Bytes u16(int value)
    {
        return u8(value).u8(value >> 8);
    }

    Bytes u32(int value)
    {
        return u16(value).u16(value >> 16);
    }

    /** A pack record: type, length, id, then the data. */
    Bytes entry(int type, int id, byte[] data)
    {
        u8(type).u16(data.length).u16(id);
        out.write(data, 0, data.length);
        return this;
    }

    byte[] bytes()
    {
        return out.toByteArray();
    }

    /** An int record: sheet size, frame delay, frame count or priority, initial delay, mode, columns, rows, image or sound id. */
    static byte[] layout(int width, int height, int delay, int value, int wait, int mode, int columns, int rows, int key)
    {
        return new Bytes().u16(width).u16(height).u8(delay).u8(value).u16(wait).u8(mode).u8(columns).u8(rows).u16(key).bytes();
    }
}
