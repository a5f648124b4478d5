/*
 * Presents a window of blocks of another BlockDevice as a device of its own: each read or write is
 * bounds-checked against the window, then shifted by the start offset and passed on, while block
 * size and flush go straight to the underlying device.
 */
package fr.lantalin.pocketboot.core;

import java.io.IOException;

/** Fenêtre [start, start+count) sur un BlockDevice. */
public final class SubDevice implements BlockDevice {
    private final BlockDevice dev;
    private final long start, count;

    public SubDevice(BlockDevice dev, long startLba, long count) { this.dev = dev; this.start = startLba; this.count = count; }

    @Override public int blockSize() { return dev.blockSize(); }
    @Override public long blockCount() { return count; }

    @Override public void read(long lba, int n, byte[] buf, int off) throws IOException {
        check(lba, n); dev.read(start + lba, n, buf, off);
    }
    @Override public void write(long lba, int n, byte[] buf, int off) throws IOException {
        check(lba, n); dev.write(start + lba, n, buf, off);
    }
    @Override public void flush() throws IOException { dev.flush(); }

    private void check(long lba, int n) throws IOException {
        // The window holds relative blocks 0 to count-1; with count=100, lba=98 and n=3 the end is
        // 101, so the access is refused.
        if (lba < 0 || lba + n > count) throw new IOException("Accès hors de la partition : " + lba);
    }
}
