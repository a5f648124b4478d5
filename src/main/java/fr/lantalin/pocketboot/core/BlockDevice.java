package fr.lantalin.pocketboot.core;

import java.io.IOException;

/**
 * Périphérique de stockage adressable en blocs.
 */
public interface BlockDevice {
    int blockSize();

    long blockCount();

    /** Lit {@code count} blocs à partir de {@code lba} dans {@code buf} à partir de {@code offset}. */
    void read(long lba, int count, byte[] buf, int offset) throws IOException;

    /**
     * Mirror of read. It writes count blocks from buf, starting at offset, to lba.
     */
    void write(long lba, int count, byte[] buf, int offset) throws IOException;

    /** Vide les tampons du média. */
    void flush() throws IOException;
}
