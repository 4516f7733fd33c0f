package org.selrario.WikiMiner;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that reads and writes through one buffer. Every read and write of the base
 * class ends in read() or write(), so readUTF, writeByte and the like go through the buffer too.
 */
final class BufferedRandomAccessFile extends RandomAccessFile {
    private final byte[] buf = new byte[65536];
    private long bufStart; //file position of buf[0]
    private int bufLen; //valid bytes in buf
    private long pos;
    private boolean dirty;
    BufferedRandomAccessFile(String path, String mode) throws IOException { super(path, mode); }
    private void flush() throws IOException {
        if (!dirty) return;
        super.seek(bufStart);
        super.write(buf, 0, bufLen);
        dirty = false;
    }
    private void fill() throws IOException { //buffer starts at pos
        flush();
        bufStart = pos;
        super.seek(pos);
        bufLen = Math.max(super.read(buf, 0, buf.length), 0);
    }
    @Override public int read() throws IOException {
        if (pos < bufStart || pos >= bufStart+bufLen) fill();
        if (pos >= bufStart+bufLen) return -1;
        return buf[(int)(pos++ - bufStart)] & 0xFF;
    }
    @Override public int read(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            int c = read();
            if (c < 0) return i == 0 ? -1 : i;
            b[off+i] = (byte)c;
        }
        return len;
    }
    @Override public void write(int b) throws IOException {
        // Writing may extend the buffered part by one byte, up to the buffer's size.
        if (pos < bufStart || pos > bufStart+bufLen || pos-bufStart >= buf.length) fill();
        int i = (int)(pos++ - bufStart);
        buf[i] = (byte)b;
        if (i == bufLen) bufLen++;
        dirty = true;
    }
    @Override public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) write(b[off+i]);
    }
    @Override public void seek(long p) { pos = p; }
    @Override public long getFilePointer() { return pos; }
    @Override public long length() throws IOException { return Math.max(super.length(), bufStart+bufLen); }
    @Override public void setLength(long len) throws IOException {
        flush();
        super.setLength(len);
        bufLen = 0;
        if (pos > len) pos = len;
    }
    @Override public void close() throws IOException {
        flush();
        super.close();
    }
}
