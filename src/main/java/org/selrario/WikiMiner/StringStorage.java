/*
 * Appends strings in writeUTF format to one random-access file and reads them back by byte offset,
 * keeping a 1000-slot ring cache of recently written or read strings. The shared instance s is the
 * one StoredString uses.
 */
package org.selrario.WikiMiner;

import java.io.IOException;

public final class StringStorage
{
    private String path;
    private BufferedRandomAccessFile raf;

    /**
     * The cache is filled round-robin, so the oldest slot is overwritten first.
     */
    private int cacheSize = 1000;
    private int cachePos[] = new int[cacheSize];
    private String cacheStr[] = new String[cacheSize];
    private int cacheCursor = 0;
    private String tempStr;

    public static StringStorage s;

    public StringStorage(final String filepath, final String mode) throws IOException
    {
        path = filepath;
        raf = Main.checkedOpenRandom(path, mode);
        // Opening with "rw" truncates the file, so writing always starts from an empty file.
        if ("rw".equals(mode)) raf.setLength(0);

        for (int i=0; i<cacheSize; i++)
            cachePos[i] = -1;
    }

    public final String readUTF(final int start) throws IOException
    {
        // Offset -1 returns the string set by storeTemp and never touches the file.
        if (start==-1) return tempStr;

        // Searches all 1000 slots linearly before reading the file.
        for (int i=0; i<cacheSize; i++)
            if (start == cachePos[i])
                return cacheStr[i];

        raf.seek(start);
        String str = raf.readUTF();

        writeCache(str, start);

        return str;
    }

    public final void storeTemp(final String str)
    { tempStr = str; }

    final void writeCache(final String str, final int pos)
    {
        cachePos[cacheCursor] = pos;
        cacheStr[cacheCursor] = str;
        cacheCursor++;
        if (cacheCursor >= cacheSize)
            cacheCursor = 0;
    }

    public final int writeUTF(final String str) throws IOException
    {
        // Each new string goes at the current end; the offset is cast to int.
        int pos = (int)raf.length();

        raf.seek(pos);

        raf.writeUTF(str);


        writeCache(str, pos);

        return pos;
    }

    public final void close() throws IOException
    { raf.close(); }

    public final void finalize()
    {
        try
        {
            raf.close();
        }
        catch (IOException e)
        {
        }
    }
}
