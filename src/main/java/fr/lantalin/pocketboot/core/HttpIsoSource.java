package fr.lantalin.pocketboot.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Source à lecture aléatoire sur l'ISO distant.
 *
 *  Les petites lectures passent par un cache de blocs de 512 Kio, chacun lu par une requête en plage ;
 *  les lectures plus longues passent par un flux séquentiel préchargé en arrière-plan. Toute erreur de
 *  lecture est retentée avec une attente croissante, et les octets reçus sont comptés par Meter.net.
 */
public final class HttpIsoSource implements UdfReader.Source, Closeable {

    /**
     * Opens a stream of exactly length bytes from offset. It is used only to fetch single cache
     * blocks.
     */
    public interface RangeFetcher { InputStream openRange(long offset, long length) throws IOException; }

    /**
     * The cache holds at most 12 blocks of 512 KiB, about 6 MiB. The prefetcher reads in 1 MiB
     * chunks.
     */
    private static final int BLK = 512 * 1024, CACHE_BLOCKS = 12, CHUNK = 1024 * 1024, AHEAD = 16;
    private static final int SMALL = 128 * 1024;   // petite lecture : demande par blocs et cache (pas de flux à réouvrir)
    private static final long SKIP_MAX = 4L << 20; // au-delà, on rouvre le flux plutôt que de le sauter

    private final Installer.IsoStream seq;
    private final RangeFetcher fetcher;
    private final long size;
    private final int maxRetries;
    private final long baseMs;

    /**
     * The map is in access order, so removing the eldest entry evicts the least recently used
     * block once a 13th block is added.
     */
    private final Map<Long, byte[]> blocks = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> e) { return size() > CACHE_BLOCKS; }
    };

    private Pre cur;       // flux préchargé, positionné à curPos
    private long curPos;

    public HttpIsoSource(Installer.IsoStream seq, RangeFetcher fetcher, long size, int maxRetries, long baseMs) {
        this.seq = seq; this.fetcher = fetcher; this.size = size; this.maxRetries = maxRetries; this.baseMs = baseMs;
    }

    @Override public long length() { return size; }

    private void dropCur() { if (cur != null) { cur.close(); cur = null; } }

    private void openAt(long pos) throws IOException {
        // The previous prefetch stream is closed first, so each source runs at most one pump
        // thread.
        dropCur();
        InputStream in = seq.open(pos);
        // Les octets d'un ParallelStream ne sont pas comptés ici.
        cur = new Pre(in, !(in instanceof ParallelStream));
        curPos = pos;
    }

    /** Bloc n° idx du cache, lu par une requête en plage avec reprises. */
    private byte[] block(long idx) throws IOException {
        byte[] b = blocks.get(idx);
        if (b != null) return b;
        // The last block is shorter. With size = 1 MiB + 100, block 2 starts at 1 MiB and holds
        // 100 bytes.
        long start = idx * BLK;
        int n = (int) Math.min(BLK, size - start);
        b = new byte[n];
        int attempt = 0;
        // Each failure fetches the whole block again. The block enters the cache only after all n
        // bytes have arrived.
        while (true) {
            Cancel.check();
            try {
                InputStream in = fetcher.openRange(start, n);
                try {
                    int got = 0;
                    while (got < n) {
                        int r = in.read(b, got, n - got);
                        if (r < 0) throw new IOException("Flux interrompu"); // tronqué : on retente le bloc entier
                        got += r;
                        Meter.net(r);
                    }
                } catch (Throwable t) {
                    try { in.close(); } catch (IOException ignore) {}
                    throw t;
                }
                // Bloc complet : une erreur à la fermeture est sans effet sur les données lues.
                try { in.close(); } catch (IOException ignore) {}
                break;
            } catch (ResumableDownload.FatalException fatal) {
                // Fatal errors skip the retries.
                throw fatal;
            } catch (IOException e) {
                if (Cancel.requested()) throw new Cancel.Stopped(); // annulation : pas de reprise
                if (++attempt > maxRetries) throw e;
                pause(attempt);
            }
        }
        blocks.put(idx, b);
        return b;
    }

    private void pause(int attempt) throws IOException {
        // Waits grow exponentially and are capped at 30 s. With baseMs = 500 they are 500, 1000,
        // 2000, 4000, 8000 and 16000 ms, then 30000 from attempt 7 on.
        long wait = Math.min(30_000, baseMs << Math.min(attempt - 1, 6));
        // The interrupt flag is restored before failing, so callers higher up still see it.
        try { Thread.sleep(wait); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new IOException("Interrompu"); }
    }

    @Override public synchronized void read(long pos, byte[] b, int off, int len) throws IOException {
        // The whole range must lie inside the ISO, so readSome never starts past the last block.
        if (pos < 0 || pos + len > size) throw new IOException("Lecture au-delà de la fin de l'ISO");
        int attempt = 0;
        while (len > 0) {
            Cancel.check(); // annulable entre deux morceaux de lecture
            try {
                int n = readSome(pos, b, off, len);
                // So maxRetries limits consecutive failures, not the total over a long read.
                if (n > 0) attempt = 0;             // octets reçus : compteur d'échecs remis à zéro
                pos += n; off += n; len -= n;
            } catch (ResumableDownload.FatalException fatal) {
                throw fatal;
            } catch (Cancel.Stopped stop) {
                throw stop;
            } catch (IOException e) {
                if (Cancel.requested()) throw new Cancel.Stopped(); // annulation : pas de reprise
                dropCur(); // le flux est abîmé : on le rouvrira au prochain appel
                if (++attempt > maxRetries)
                    throw new IOException("Lecture de l'ISO abandonnée après " + maxRetries + " tentatives : " + e.getMessage());
                pause(attempt);
            }
        }
    }

    /** Lit au moins un octet depuis le cache, un bloc en plage ou le flux préchargé ; renvoie le nombre lu. */
    private int readSome(long pos, byte[] b, int off, int len) throws IOException {
        // A cached block is used before any stream. n may be less than len when the range crosses
        // the end of the block, and the loop in read carries on from there.
        byte[] blk = blocks.get(pos / BLK);
        if (blk != null) {
            int bo = (int) (pos - (pos / BLK) * BLK);
            int n = Math.min(len, blk.length - bo);
            System.arraycopy(blk, bo, b, off, n);
            return n;
        }
        // The prefetch stream is reused only when pos is at or after its position and at most 4
        // MiB ahead. Going backwards always needs a new stream.
        boolean ahead = cur != null && pos >= curPos && (pos - curPos) <= SKIP_MAX;
        if (!ahead && len <= SMALL) {
            // Petite lecture : par requête en plage + cache, le flux préchargé reste intact pour la copie.
            byte[] bb = block(pos / BLK);
            int bo = (int) (pos - (pos / BLK) * BLK);
            int n = Math.min(len, bb.length - bo);
            System.arraycopy(bb, bo, b, off, n);
            return n;
        }
        // A large read that skipping cannot reach reopens the sequential stream at pos.
        if (!ahead) openAt(pos); else if (pos > curPos) skipTo(pos);
        int n = cur.read(b, off, len);
        if (n < 0) throw new IOException("Fin inattendue du flux de l'ISO à " + curPos);
        curPos += n;
        return n;
    }

    private void skipTo(long pos) throws IOException {
        // Skipped bytes are read and thrown away, 64 KiB at a time.
        byte[] junk = new byte[64 * 1024];
        while (curPos < pos) {
            int n = cur.read(junk, 0, (int) Math.min(junk.length, pos - curPos));
            if (n < 0) throw new IOException("Fin inattendue du flux de l'ISO à " + curPos);
            curPos += n;
        }
    }

    @Override public synchronized void close() { dropCur(); }

    /** Tâche de fond remplissant une file de morceaux de 1 Mio, jusqu'à 16 morceaux d'avance. */
    private static final class Pre {
        private static final Object EOF = new Object();
        private final InputStream in;
        private final boolean counted;
        private final Thread pumpThread;
        private volatile boolean closed;
        /**
         * With 16 queued chunks, memory stays near 16 MiB plus the chunk being filled. The pump
         * blocks on put while the reader lags behind.
         */
        private final ArrayBlockingQueue<Object> chunkQueue = new ArrayBlockingQueue<>(AHEAD);
        private byte[] chunk = new byte[0]; private int cpos; private boolean ended;

        Pre(InputStream in, boolean counted) {
            this.in = in; this.counted = counted;
            pumpThread = new Thread(this::pump, "iso-anticipation"); pumpThread.setDaemon(true); pumpThread.start();
        }

        private void pump() {
            try {
                while (!closed) {
                    byte[] buf = new byte[CHUNK]; int n = 0, r;
                    // A chunk is filled completely unless the stream ends, so only the end of the
                    // stream leaves a chunk short.
                    while (n < buf.length && (r = in.read(buf, n, buf.length - n)) >= 0) {
                        n += r; if (counted) Meter.net(r);
                    }
                    if (n < buf.length) buf = Arrays.copyOf(buf, n);
                    if (n > 0) chunkQueue.put(buf);
                    // A short chunk means end of stream. If the size is an exact multiple of 1
                    // MiB, the next pass reads 0 bytes and queues only EOF.
                    if (n < CHUNK) { chunkQueue.put(EOF); return; }
                }
            } catch (InterruptedException ie) {
            } catch (IOException e) {
                // Read errors travel through the queue and are rethrown by read in the consuming
                // thread.
                try { chunkQueue.put(e); } catch (InterruptedException ignore) {}
            }
        }

        int read(byte[] b, int off, int len) throws IOException {
            while (cpos >= chunk.length) {
                // ended is sticky. After EOF or an error, every later call returns -1 without
                // waiting.
                if (ended) return -1;
                Object x;
                try {
                    // Attente par tranches de 300 ms pour rester annulable.
                    while ((x = chunkQueue.poll(300, TimeUnit.MILLISECONDS)) == null) Cancel.check();
                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new IOException("Interrompu"); }
                if (x == EOF) { ended = true; return -1; }
                if (x instanceof IOException) { ended = true; throw (IOException) x; }
                chunk = (byte[]) x; cpos = 0;
            }
            int n = Math.min(len, chunk.length - cpos);
            System.arraycopy(chunk, cpos, b, off, n); cpos += n;
            return n;
        }

        void close() {
            // closed stops the pump after its current chunk. The interrupt wakes it if it is
            // blocked on put.
            closed = true;
            pumpThread.interrupt();
            // La fermeture du flux peut bloquer : elle se fait dans un fil à part.
            Thread closer = new Thread(() -> { try { in.close(); } catch (Exception ignore) {} }, "iso-fermeture");
            closer.setDaemon(true);
            closer.start();
        }
    }
}
