/*
 * Carries SCSI commands over UAS through the native UasNative module, keeping the native session
 * handle, the stream count and the send mode between calls. open must succeed before any command
 * is sent. execute sends READ(10) and WRITE(10) commands whose length divides evenly into blocks
 * to readWrite, which either submits them as one parallel batch or splits them into serial
 * commands; every other command goes out as a single command. resetRecovery and close both tear
 * down the native handle, and execute rejects commands while the handle is zero. Bulk-Only
 * transfers always throw in this mode.
 */
package fr.lantalin.pocketboot.app;

import android.hardware.usb.UsbDeviceConnection;

import fr.lantalin.pocketboot.core.Cancel;
import fr.lantalin.pocketboot.core.CommandTransport;
import fr.lantalin.pocketboot.core.Trace;

import java.io.IOException;

/**
 * Lien UAS (USB Attached SCSI) : les commandes SCSI passent par le module
 * natif, une à la fois ou plusieurs en parallèle sur les flux du boîtier.
 */
final class UasTransport implements PbLink, CommandTransport {
    private final UsbDeviceConnection conn;
    /**
     * Native session handle; zero means closed, or that reopening failed.
     */
    private long handle;
    /**
     * Native error text read after the last native call, returned by lastError.
     */
    private String err = "";
    /**
     * Stream count reported by the native session; it falls back to 1 when reopening fails.
     */
    private int streams = 1;

    /**
     * Envoi en parallèle des lectures et écritures : désactivé par défaut,
     * et abandonné dès que le boîtier le refuse. PAR_DEPTH borne le nombre
     * de commandes en vol, PAR_CHUNK la taille de chacune ; SER_CHUNK est la
     * taille d'une commande envoyée une par une.
     */
    private static final boolean PAR_DEFAULT = false;
    private boolean par;
    /**
     * Counts successful parallel batches so that only the first three get a timing trace.
     */
    private int parCalls;
    private static final int PAR_DEPTH = 8;
    private static final int PAR_CHUNK = 512 * 1024;
    private static final int SER_CHUNK = 1024 * 1024;

    private UasTransport(UsbDeviceConnection conn, long handle) {
        this.conn = conn;
        this.handle = handle;
    }

    /** Ouvre la session UAS sur la connexion fournie par UsbManager. */
    static UasTransport open(UsbDeviceConnection conn) throws IOException {
        // The connection is closed before each throw, so a failed open does not leave it held.
        if (!UasNative.available()) {
            conn.close();
            throw new IOException("Module UAS indisponible : " + UasNative.loadError);
        }
        // A zero handle means failure; on success the native message is still traced as
        // information.
        long h = UasNative.nOpen(conn.getFileDescriptor());
        String msg = UasNative.nError();
        if (h == 0) {
            conn.close();
            throw new IOException("UAS impossible : " + msg);
        }
        Trace.t(msg);
        UasTransport t = new UasTransport(conn, h);

        t.streams = UasNative.nStreams(h);
        t.par = PAR_DEFAULT;
        Trace.t("UAS : " + t.streams + " flux, envoi "
                + (t.par ? "en parallèle (" + Math.min(t.streams, PAR_DEPTH) + " à la fois, "
                        + (PAR_CHUNK / 1024) + " Kio chacune)" : "une commande à la fois (" + (SER_CHUNK / 1024) + " Kio)"));
        return t;
    }

    @Override
    public int maxTransferBytes() {
        return 4 * 1024 * 1024;
    }

    @Override
    public int bulkOut(byte[] buf, int off, int len, int timeoutMs) throws IOException {
        throw new IOException("Transfert Bulk-Only indisponible en mode UAS");
    }

    @Override
    public int bulkIn(byte[] buf, int off, int len, int timeoutMs) throws IOException {
        throw new IOException("Transfert Bulk-Only indisponible en mode UAS");
    }

    @Override
    public int execute(byte[] cdb, byte[] data, int off, int len,
                       boolean in, int timeoutMs, byte[] sense, int[] actual) throws IOException {
        if (handle == 0) throw new IOException("Lien UAS fermé");
        // Only READ(10) (0x28) and WRITE(10) (0x2A) with a full 10-byte CDB are split. Bytes 7–8
        // hold the block count n, and the block size is len / n: for example, 2 MiB over 4096
        // blocks gives 512-byte blocks.
        int op = cdb[0] & 0xFF;
        if ((op == 0x28 || op == 0x2A) && cdb.length >= 10 && len > 0) {
            int n = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
            // A zero block count, or a length that is not a multiple of n, falls back to one
            // unsplit command.
            if (n > 0 && len % n == 0)
                return readWrite(cdb, op, n, len / n, data, off, in, timeoutMs, sense, actual);
        }
        return single(cdb, data, off, len, in, timeoutMs, sense, actual);
    }

    /** Découpe un READ(10)/WRITE(10) en commandes parallèles ou en commandes de 1 Mio. */
    private int readWrite(byte[] cdb, int op, int n, int bs, byte[] data, int off,
                          boolean in, int timeoutMs, byte[] sense, int[] actual) throws IOException {
        // Rebuilds the 32-bit big-endian LBA from CDB bytes 2–5.
        long lba = ((long) (cdb[2] & 0xFF) << 24) | ((cdb[3] & 0xFF) << 16)
                | ((cdb[4] & 0xFF) << 8) | (cdb[5] & 0xFF);
        // Blocks per parallel command, at least one; 512-byte blocks give 1024 blocks (512 KiB).
        int parBlk = Math.max(1, PAR_CHUNK / bs);
        // The parallel path is used only when the request is larger than one parallel chunk. At
        // most min(streams, 8) commands are in flight at once, and the direction flag passed is
        // true for writes.
        if (par && n > parBlk) {
            long t0 = System.nanoTime();
            int r = UasNative.nRw(handle, !in, op, lba, n, bs, data, off, parBlk,
                    Math.min(streams, PAR_DEPTH), timeoutMs, sense, actual);
            long ms = (System.nanoTime() - t0) / 1_000_000;
            if (ms > 3000) Trace.t("UAS parallèle lent : " + (n * bs / 1024) + " Kio en "
                    + ms + " ms (état " + r + ")");
            err = UasNative.nError();
            // Any non-negative status is returned as is, including a nonzero SCSI status.
            if (r >= 0) {
                if (++parCalls <= 3)
                    Trace.t("UAS parallèle : " + (n * bs / 1024) + " Kio en "
                            + ((System.nanoTime() - t0) / 1_000_000) + " ms");
                return r;
            }
            // A cancellation returns the failure but leaves parallel mode enabled.
            if (Cancel.requested()) return r;
            // Échec hors annulation : on repasse à l'envoi une par une pour la suite.
            par = false;
            Trace.t("UAS parallèle refusé par le boîtier (" + err + ") : retour à l'envoi une par une");
        }
        // Serial chunks of 1 MiB: with 512-byte blocks that is 2048 blocks, so a 4096-block
        // request becomes two commands, at LBA and at LBA+2048.
        int ser = Math.max(1, SER_CHUNK / bs);
        int moved = 0;
        for (int done = 0; done < n; done += ser) {
            int k = Math.min(ser, n - done);
            // Each chunk gets its own CDB copy with a rewritten LBA and block count, so the
            // caller's CDB is never modified.
            byte[] c = cdb.clone();
            long nl = lba + done;
            c[2] = (byte) (nl >>> 24);
            c[3] = (byte) (nl >>> 16);
            c[4] = (byte) (nl >>> 8);
            c[5] = (byte) nl;
            c[7] = (byte) (k >>> 8);
            c[8] = (byte) k;
            int[] a = new int[1];
            long t0 = System.nanoTime();
            // The data offset advances by done*bs bytes, and each chunk's moved bytes are added to
            // the running total.
            int r = single(c, data, off + done * bs, k * bs, in, timeoutMs, sense, a);
            long ms = (System.nanoTime() - t0) / 1_000_000;
            if (ms > 3000) Trace.t("UAS commande lente : " + (k * bs / 1024) + " Kio en "
                    + ms + " ms (état " + r + ")");
            moved += a[0];
            // The loop stops at the first nonzero status and reports only the bytes moved so far.
            if (r != 0) {
                actual[0] = moved;
                return r;
            }
        }
        actual[0] = moved;
        return 0;
    }

    private int single(byte[] cdb, byte[] data, int off, int len,
                       boolean in, int timeoutMs, byte[] sense, int[] actual) throws IOException {
        // Délai minimal : 30 s en lecture, 90 s en écriture.
        int tmo = Math.max(timeoutMs, in ? 30_000 : 90_000);
        int r = UasNative.nExec(handle, cdb, cdb.length, in, data, off, len, tmo, sense, actual);
        err = UasNative.nError();
        // Only negative results that carry a native message are traced.
        if (r < 0 && !err.isEmpty()) {
            Trace.t("UAS commande 0x" + Integer.toHexString(cdb[0] & 0xFF) + " : " + err);
        }
        return r;
    }

    @Override
    public int usbFailLimit() {
        return 3;
    }

    @Override
    public String linkClass() {
        return "SS";
    }

    /**
     * Mesure la lecture de 32 Mio depuis le début du support, en parallèle
     * (si au moins deux flux) puis une par une, et rétablit ensuite le mode
     * d'envoi d'origine.
     */
    void bench(int bs) {
        // The mode is saved because each pass overwrites par; it is restored after the try even
        // when a pass throws.
        boolean saved = par;
        try {
            boolean canPar = streams >= 2;
            // With 512-byte blocks, n is 65536 blocks and per is 8192 blocks (4 MiB), so each pass
            // sends eight READ(10) commands.
            int n = (32 * 1024 * 1024) / bs;
            int per = (4 * 1024 * 1024) / bs;
            byte[] buf = new byte[per * bs];
            // Premier passage en parallèle, second une par une.
            for (int pass = 0; pass < 2; pass++) {
                boolean mode = pass == 0;
                // The parallel pass is skipped when the device reports fewer than two streams.
                if (mode && !canPar) continue;
                par = mode;
                long t0 = System.nanoTime();
                boolean ok = true;
                for (int done = 0; done < n && ok; done += per) {
                    // A READ(10) whose LBA is the running block offset, so each pass reads the
                    // first 32 MiB in order.
                    byte[] cdb = {0x28, 0, (byte) (done >>> 24), (byte) (done >>> 16),
                            (byte) (done >>> 8), (byte) done, 0, (byte) (per >>> 8),
                            (byte) per, 0};
                    ok = (execute(cdb, buf, 0, per * bs, true, 5000,
                            new byte[18], new int[1]) == 0);
                }
                double ms = (System.nanoTime() - t0) / 1e6;
                // 33.554432 is 32 MiB (33,554,432 bytes) expressed in megabytes, so the figure is
                // in MB/s.
                Trace.t(ok ? String.format("mesure de lecture %s : %.1f Mo/s (32 Mio en %.0f ms)",
                        mode ? "en parallèle" : "une par une",
                        33.554432 / (ms / 1000.0), ms)
                        : "mesure de lecture interrompue (" + (mode ? "parallèle" : "une par une") + ")");
            }
        } catch (Exception e) {
            Trace.t("mesure de lecture impossible : " + e.getMessage());
        }
        par = saved;
    }

    /**
     * Ferme la session UAS, réinitialise le périphérique, puis rouvre la
     * session et la sonde par une lecture d'un bloc.
     */
    @Override
    public synchronized void resetRecovery() {
        if (handle == 0) return;
        Trace.t("UAS : réinitialisation du périphérique et réouverture de la session");
        // The handle is zeroed even if the native close throws, so the session is always rebuilt
        // from scratch.
        try { UasNative.nClose(handle); } catch (Throwable nothing) { }
        handle = 0;
        try {
            // resetDevice is called through reflection; a failure is only traced, and reopening is
            // attempted anyway.
            Object r = conn.getClass().getMethod("resetDevice").invoke(conn);
            Trace.t("resetDevice : " + r);
        } catch (Throwable e) {
            Trace.t("resetDevice impossible : " + e);
        }
        // Waits 1.5 s for the device to come back before reopening on the same file descriptor; an
        // interrupt is re-flagged.
        try { Thread.sleep(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        long h = UasNative.nOpen(conn.getFileDescriptor());
        Trace.t(h != 0 ? "UAS : session rouverte (" + UasNative.nError() + ")"
                       : "UAS : réouverture impossible (" + UasNative.nError() + ")");
        handle = h;
        streams = (h != 0) ? UasNative.nStreams(h) : 1;
        // Parallel mode returns to the default, so an earlier refusal by the device is forgotten.
        par = PAR_DEFAULT;
        // Sonde : une lecture d'un bloc au LBA 0.
        if (handle != 0) {
            try {
                byte[] b = new byte[4096];
                long t0 = System.nanoTime();
                // Requests one block and expects 512 bytes; the status is only traced.
                int st = UasNative.nExec(handle,
                        new byte[] {0x28, 0, 0, 0, 0, 0, 0, 0, 1, 0},
                        10, true, b, 0, 512, 8000, new byte[18], new int[1]);
                Trace.t("sonde après réinitialisation : lecture d'un bloc, état " + st
                        + " en " + ((System.nanoTime() - t0) / 1_000_000) + " ms");
            } catch (Throwable e) {
                Trace.t("sonde impossible : " + e);
            }
        }
    }

    @Override
    public String lastError() { return err; }

    @Override
    public synchronized void close() {
        // A second close is harmless, because the handle is zeroed after the first one and
        // connection close errors are ignored.
        if (handle != 0) {
            UasNative.nClose(handle);
            handle = 0;
        }
        try { conn.close(); } catch (Exception ignoré) { }
    }
}
