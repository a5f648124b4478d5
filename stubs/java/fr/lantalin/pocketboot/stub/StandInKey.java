// Stand-in: la clé USB branchée (disque SCSI sur une image creuse), jouée par ShadowKeyConnection et ShadowUasNative.
package fr.lantalin.pocketboot.stub;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Clé de test : plug() la branche, les champs publics y mettent des pannes. */
public final class StandInKey {
    /** Taille de secteur annoncée par READ CAPACITY. */
    public static int blockSize = 512;
    /** Nombre de prochaines commandes de plus de 64 Kio en échec de transfert. */
    public static int failBig;
    /** SYNCHRONIZE CACHE refusé (05/20/00). */
    public static boolean refuseSync;
    /** {code, longueur} de chaque commande exécutée. */
    public static final List<int[]> seen = new ArrayList<>();

    static boolean uas;
    static byte[] sense = sense(0, 0);
    private static RandomAccessFile img;
    private static long bytes;

    private StandInKey() {}

    /** Branche une clé de bytes octets sur image (creuse), avec l'interface UAS en second réglage
     *  si uas, et la permission déjà accordée si granted. Remet les pannes à zéro. */
    public static UsbDevice plug(File image, long bytes, boolean uas, boolean granted) throws IOException {
        synchronized (StandInKey.class) {
            if (img != null) img.close();
            img = new RandomAccessFile(image, "rw");
            img.setLength(bytes);
            StandInKey.bytes = bytes;
            StandInKey.uas = uas;
            blockSize = 512; failBig = 0; refuseSync = false; seen.clear(); sense = sense(0, 0);
        }
        UsbInterface bot = new UsbInterface(0, 0, "", 8, 6, 0x50);
        bot.setEndpoints(new Parcelable[] {bulk(0x81), bulk(0x02)});
        Parcelable[] its = {bot};
        if (uas) {
            UsbInterface u = new UsbInterface(0, 1, "", 8, 6, 0x62);
            u.setEndpoints(new Parcelable[] {bulk(0x01), bulk(0x82), bulk(0x83), bulk(0x04)});
            its = new Parcelable[] {bot, u};
        }
        UsbConfiguration cfg = new UsbConfiguration(1, "", 0x80, 250);
        cfg.setInterfaces(its);
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x090C, 0x1000, 0, 0, 0,
                "Generic", "USB Flash Disk", uas ? "3.20" : "2.10", new UsbConfiguration[] {cfg},
                "000000000001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String pkg) { return "000000000001"; }
                });
        UsbManager um = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        Shadows.shadowOf(um).addOrUpdateUsbDevice(dev, granted);
        return dev;
    }

    private static UsbEndpoint bulk(int address) { return new UsbEndpoint(address, 2, 512, 0); }

    static synchronized boolean plugged() { return img != null; }

    /** Vrai si cette commande doit échouer au transfert (panne demandée). */
    static synchronized boolean fault(int len) {
        if (len <= 64 * 1024 || failBig <= 0) return false;
        failBig--;
        return true;
    }

    /** Exécute une CDB : d reçoit (lecture) ou fournit (écriture) jusqu'à len octets ; act[0]
     *  reçoit les octets utiles. Renvoie l'état SCSI (0 ou 2, le détail dans sense). */
    static synchronized int exec(byte[] c, byte[] d, int off, int len, int[] act) {
        int op = c[0] & 0xFF;
        seen.add(new int[] {op, len});
        byte[] last = sense;
        sense = sense(0, 0);
        act[0] = 0;
        if (op == 0x03) return reply(last, d, off, len, c[4] & 0xFF, act);
        if (img == null) return check(2, 0x3A);
        try {
            switch (op) {
                case 0x00: return 0;
                case 0x12: {
                    byte[] r;
                    if ((c[1] & 1) == 0) { // INQUIRY standard : disque amovible, SPC-4
                        r = new byte[36];
                        r[1] = (byte) 0x80; r[2] = 6; r[3] = 2; r[4] = 31;
                        ascii(r, 8, "Generic USB Flash Disk  1.00");
                    } else if (c[2] == 0) r = new byte[] {0, 0, 0, 3, 0, (byte) 0x80, (byte) 0xB1};
                    else if ((c[2] & 0xFF) == 0x80) {
                        r = new byte[16]; r[1] = (byte) 0x80; r[3] = 12; ascii(r, 4, "000000000001");
                    } else if ((c[2] & 0xFF) == 0xB1) { // rotation 0 : non communiquée
                        r = new byte[64]; r[1] = (byte) 0xB1; r[3] = 0x3C;
                    } else return check(5, 0x24);
                    return reply(r, d, off, len, ((c[3] & 0xFF) << 8) | (c[4] & 0xFF), act);
                }
                case 0x25: {
                    long lastLba = Math.min(bytes / blockSize - 1, 0xFFFFFFFFL);
                    byte[] r = new byte[8];
                    be32(r, 0, (int) lastLba); be32(r, 4, blockSize);
                    return reply(r, d, off, len, 8, act);
                }
                case 0x28: case 0x2A: {
                    // Flag bits in byte 1 of the CDB, such as FUA, are not read, so a write goes
                    // through RandomAccessFile without the forced write to the medium that FUA
                    // requests.
                    long lba = be32(c, 2) & 0xFFFFFFFFL;
                    int n = ((c[7] & 0xFF) << 8) | (c[8] & 0xFF);
                    if (lba + n > bytes / blockSize) return check(5, 0x21);
                    int m = Math.min(n * blockSize, len);
                    img.seek(lba * blockSize);
                    if (op == 0x28) img.readFully(d, off, m); else img.write(d, off, m);
                    act[0] = m;
                    return 0;
                }
                case 0x35:
                    if (refuseSync) return check(5, 0x20);
                    // The LBA and block count in the CDB are ignored: every SYNCHRONIZE CACHE
                    // flushes the whole image, where SBC lets the command name a range.
                    img.getChannel().force(false);
                    return 0;
                default: return check(5, 0x20);
            }
        } catch (IOException e) {
            return check(3, 0x11);
        }
    }

    private static int reply(byte[] r, byte[] d, int off, int len, int alloc, int[] act) {
        int n = Math.min(r.length, Math.min(alloc, len));
        if (n > 0) System.arraycopy(r, 0, d, off, n);
        act[0] = n;
        return 0;
    }

    private static int check(int key, int asc) {
        sense = sense(key, asc);
        return 2;
    }

    private static byte[] sense(int key, int asc) {
        byte[] s = new byte[18];
        s[0] = 0x70; s[2] = (byte) key; s[7] = 10; s[12] = (byte) asc;
        return s;
    }

    private static void ascii(byte[] b, int o, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, o, a.length);
    }

    private static int be32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    private static void be32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24); b[o + 1] = (byte) (v >>> 16); b[o + 2] = (byte) (v >>> 8); b[o + 3] = (byte) v;
    }
}
