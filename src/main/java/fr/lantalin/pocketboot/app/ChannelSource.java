/*
 * Exposes a FileChannel as a UdfReader.Source, reading through positional reads that leave the
 * channel's own position untouched. Closing it shuts the channel first, then the optional owner.
 */
package fr.lantalin.pocketboot.app;

import fr.lantalin.pocketboot.core.UdfReader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Source de lecture de l'ISO par son FileChannel, en lectures positionnées
 * (read(pos, buf)).
 */
final class ChannelSource implements UdfReader.Source, Closeable {
    private final FileChannel ch;
    private final Closeable  owner;   // fermé après le channel (peut être null)
    ChannelSource(FileChannel ch, Closeable owner) { this.ch = ch; this.owner = owner; }

    @Override public long length() throws IOException { return ch.size(); }

    @Override
    public void read(long pos, byte[] b, int off, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b, off, len);
        long cur = pos;
        // A positional read may return fewer bytes than requested, so the loop advances cur until
        // the buffer is full. A negative result means the end of the file was reached before len
        // bytes were read.
        while (bb.hasRemaining()) {
            int r = ch.read(bb, cur);
            if (r < 0) throw new IOException("Lecture au-delà de la fin du fichier ISO");
            cur += r;
        }
    }

    @Override public void close() throws IOException {
        // The finally block closes the owner even when closing the channel throws.
        try { ch.close(); } finally { if (owner != null) owner.close(); }
    }
}
