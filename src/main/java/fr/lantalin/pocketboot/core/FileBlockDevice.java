/*
 * Presents a file as a fixed number of equal-sized blocks. The constructor sizes the file to whole
 * blocks, and reads and writes turn a block address into a byte offset by multiplying it by the
 * block size.
 */
package fr.lantalin.pocketboot.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** {@link BlockDevice} adossé à un fichier. */
public final class FileBlockDevice implements BlockDevice, AutoCloseable {

    private final RandomAccessFile raf;
    private final int bs;
    private final long blocks;

    public FileBlockDevice(File file, long sizeBytes, int blockSize) throws IOException {
        this.raf = new RandomAccessFile(file, "rw");
        this.bs = blockSize;
        // The size is rounded down to whole blocks; for example, 1000 bytes with 512-byte blocks
        // gives 1 block and a 512-byte file.
        this.blocks = sizeBytes / blockSize;
        try {
            raf.setLength(blocks * blockSize);
        } catch (IOException e) {
            // Closes the file before rethrowing so a failed resize does not leave it open.
            raf.close();
            throw e;
        }
    }

    @Override public int blockSize() { return bs; }
    @Override public long blockCount() { return blocks; }

    @Override
    public void read(long lba, int count, byte[] buf, int off) throws IOException {
        raf.seek(lba * bs);
        raf.readFully(buf, off, count * bs);
    }

    @Override
    public void write(long lba, int count, byte[] buf, int off) throws IOException {
        // Rejects a negative start or any range that runs past the last block.
        if (lba < 0 || lba + count > blocks) {
            throw new IOException("Écriture hors limites : " + lba);
        }
        raf.seek(lba * bs);
        raf.write(buf, off, count * bs);
    }

    @Override public void flush() {}

    @Override public void close() throws IOException {
        raf.close();
    }
}
