package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Image ISO écrite brute à partir du bloc 0 d'un BlockDevice : écriture par morceaux et relecture. */
public final class RawIso {
    /** Reçoit la position atteinte une fois un morceau écrit sur la clé. */
    public interface Checkpoint {
        void committed(long bytes);
    }

    /** Échec du flux source (et non de la clé) : seul cas retenté par l'appelant. */
    static final class SourceException extends IOException {
        SourceException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private RawIso() {}

    /** Morceau d'écriture : 8 Mio, un nombre entier de blocs. */
    static int chunkBytes(BlockDevice dev) {
        return (8 << 20) / dev.blockSize() * dev.blockSize();
    }

    /** Lecture de l'image à toute position et longueur, par blocs entiers (1 Mio au plus par lecture). */
    static UdfReader.Source source(BlockDevice dev, long isoBytes) {
        return new UdfReader.Source() {
            @Override public long length() { return isoBytes; }

            @Override public void read(long pos, byte[] b, int off, int len) throws IOException {
                if (pos < 0 || pos + len > isoBytes) throw new IOException("Lecture au-delà de la fin de l'ISO");
                int bs = dev.blockSize();
                byte[] t = new byte[(int) Math.min(Math.max(bs, (1 << 20) / bs * bs),
                        (pos % bs + len + bs - 1) / bs * bs)];
                while (len > 0) {
                    int skip = (int) (pos % bs);
                    int n = Math.min(len, t.length - skip);
                    dev.read(pos / bs, (skip + n + bs - 1) / bs, t, 0);
                    System.arraycopy(t, skip, b, off, n);
                    pos += n; off += n; len -= n;
                }
            }
        };
    }

    /**
     * Copie le flux sur {@code stage} de {@code from} jusqu'à {@code isoBytes}, morceau par morceau ;
     * renvoie la position atteinte quand le flux s'arrête. Un morceau coupé en cours de lecture n'est
     * pas écrit : la reprise repart du dernier morceau commité.
     */
    static long write(BlockDevice stage, InputStream in, long from, long isoBytes,
                      Progress p, Checkpoint cp) throws IOException {
        int bs = stage.blockSize();
        byte[] buf = new byte[chunkBytes(stage)];
        long pos = from;
        while (pos < isoBytes) {
            Cancel.check();
            int want = (int) Math.min(buf.length, isoBytes - pos), n = 0, r = 0;
            while (n < want && r >= 0) {
                try {
                    r = in.read(buf, n, want - n);
                } catch (IOException e) {
                    throw new SourceException(e);
                }
                if (r > 0) n += r;
            }
            if (n == 0) break;
            // Le dernier morceau est complété de zéros jusqu'au bloc entier.
            int blocks = (n + bs - 1) / bs;
            Arrays.fill(buf, n, blocks * bs, (byte) 0);
            stage.write(pos / bs, blocks, buf, 0);
            pos += n;
            p.bytes(n);
            cp.committed(pos);
            if (n < want) break;
        }
        return pos;
    }
}
