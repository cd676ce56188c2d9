package emulator;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads one class of the suite once more, apart from the one the game uses, and hands it resource
 * streams that give at most four bytes a read, as a stream may.
 */
public final class ShortReads extends ClassLoader
{
    private final String name;

    public ShortReads(String name)
    {
        super(ShortReads.class.getClassLoader());
        this.name = name;
    }

    protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        if (!className.equals(name)) return super.loadClass(className, resolve);
        synchronized (getClassLoadingLock(className))
        {
            Class loaded = findLoadedClass(className);
            if (loaded != null) return loaded;
            try
            {
                InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class");
                byte[] code = new byte[in.available()];
                new DataInputStream(in).readFully(code);
                return defineClass(className, code, 0, code.length);
            }
            catch (IOException e)
            {
                throw new ClassNotFoundException(className, e);
            }
        }
    }

    public InputStream getResourceAsStream(String resource)
    {
        InputStream in = super.getResourceAsStream(resource);
        return in == null ? null : new FilterInputStream(in)
        {
            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                return super.read(buffer, offset, Math.min(length, 4));
            }
        };
    }
}
