package org.selrario.WikiMiner;

import java.io.IOException;

/**
 * Bit stream over a BufferedRandomAccessFile, high bit first. Positions are in bits.
 */
final class BitRandomAccessFile {
    private final BufferedRandomAccessFile raf;
    private long bitPos;
    private int cur; //the byte being written or read
    BitRandomAccessFile(BufferedRandomAccessFile raf) { this.raf = raf; }
    /**
     * Writes the low bits of value, high bit first: write(5, 4) writes 0101.
     */
    final void write(int value, int bits) throws IOException {
        for (int b = bits-1; b >= 0; b--) {
            cur = cur<<1 | (value>>>b & 1);
            if ((++bitPos & 7) == 0) { raf.writeByte(cur); cur = 0; }
        }
    }
    final int read(int bits) throws IOException {
        int value = 0;
        for (int b = 0; b < bits; b++) {
            if ((bitPos & 7) == 0) cur = raf.readUnsignedByte();
            value = value<<1 | (cur >>> 7-(bitPos & 7) & 1);
            bitPos++;
        }
        return value;
    }
    final void seek(long bit) throws IOException {
        bitPos = bit;
        raf.seek(bit>>>3);
        if ((bit & 7) != 0) cur = raf.readUnsignedByte();
    }
    final long getFilePointer() { return bitPos; }
    final void setLength(long bytes) throws IOException { raf.setLength(bytes); }
    /**
     * A last partial byte is written, padded with zero bits.
     */
    final void close() throws IOException {
        if ((bitPos & 7) != 0) raf.writeByte(cur << 8-(bitPos & 7));
        raf.close();
    }
}
