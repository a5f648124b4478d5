// Stand-in: le module natif UAS (libusb + pbuas) de UasNative, sur la clé de StandInKey.
package fr.lantalin.pocketboot.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Sessions UAS sur la clé de test ; une session n'ouvre que si la clé propose UAS. */
@Implements(className = "fr.lantalin.pocketboot.app.UasNative", isInAndroidSdk = false)
public class ShadowUasNative {
    private static final Set<Long> sessions = new HashSet<>();
    private static long next = 1;
    private static String err = "";

    @Implementation
    protected static synchronized long nOpen(int fd) {
        if (fd < 0 || !StandInKey.plugged() || !StandInKey.uas) {
            err = "pas d'interface UAS sur ce périphérique";
            return 0;
        }
        err = "session UAS ouverte";
        sessions.add(next);
        return next++;
    }

    @Implementation
    protected static synchronized void nClose(long handle) { sessions.remove(handle); }

    @Implementation
    protected static int nStreams(long handle) { return 4; }

    @Implementation
    protected static synchronized int nExec(long handle, byte[] cdb, int cdbLen, boolean in, byte[] data, int off,
                                            int len, int timeout, byte[] sense, int[] act) {
        act[0] = 0;
        if (!sessions.contains(handle) || !StandInKey.plugged() || StandInKey.fault(len)) {
            err = "transfert UAS interrompu";
            return -1;
        }
        err = "";
        int st = StandInKey.exec(Arrays.copyOf(cdb, cdbLen), data, off, len, act);
        if (st != 0) System.arraycopy(StandInKey.sense, 0, sense, 0, Math.min(18, sense.length));
        return st;
    }

    /** Écriture (write) ou lecture de n blocs, par commandes READ(10)/WRITE(10) de per blocs. */
    @Implementation
    protected static synchronized int nRw(long handle, boolean write, int op, long lba, int n, int bs, byte[] buf,
                                          int off, int per, int depth, int timeout, byte[] sense, int[] act) {
        int moved = 0;
        for (int done = 0; done < n; done += per) {
            int k = Math.min(per, n - done);
            long l = lba + done;
            byte[] c = {(byte) (write ? 0x2A : 0x28), 0, (byte) (l >>> 24), (byte) (l >>> 16), (byte) (l >>> 8), (byte) l, 0,
                    (byte) (k >>> 8), (byte) k, 0};
            int[] a = new int[1];
            int st = nExec(handle, c, 10, !write, buf, off + done * bs, k * bs, timeout, sense, a);
            moved += a[0];
            if (st != 0) {
                act[0] = moved;
                return st;
            }
        }
        act[0] = moved;
        return 0;
    }

    @Implementation
    protected static synchronized String nError() { return err; }
}
