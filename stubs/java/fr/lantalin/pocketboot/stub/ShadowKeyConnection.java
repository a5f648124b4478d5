// Stand-in: la connexion USB à la clé de StandInKey (Bulk-Only : CBW, données, CSW ; requêtes de contrôle).
package fr.lantalin.pocketboot.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/** Connexion ouverte par UsbManager.openDevice sur la clé de test. */
@Implements(UsbDeviceConnection.class)
public class ShadowKeyConnection {
    private static final int CBW = 0, DATA_OUT = 1, DATA_IN = 2, CSW = 3;
    private boolean open = true;
    private int phase = CBW;
    private int tag, status, rest, done;
    private byte[] cdb, data;
    private boolean fail;

    /**
     * The interface and force flag are ignored: the claim succeeds whenever the connection is open
     * and the key is plugged, while Android claims the given interface from the kernel.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) { return open && StandInKey.plugged(); }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) { return open; }

    @Implementation
    protected boolean setInterface(UsbInterface intf) { return open; }

    /**
     * Returns the fixed value 42 while open and -1 after close, not a real descriptor as Android
     * does.
     */
    @Implementation
    protected int getFileDescriptor() { return open ? 42 : -1; }

    /**
     * Only rewinds the Bulk-Only phase to await a CBW, where Android performs a USB port reset of
     * the device.
     */
    @Implementation
    protected boolean resetDevice() {
        phase = CBW;
        return open && StandInKey.plugged();
    }

    @Implementation
    protected void close() { open = false; }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int length, int timeout) {
        if (!open || !StandInKey.plugged()) return -1;
        if (type == 0xA1 && request == 0xFE) { buf[0] = 0; return 1; } // GET MAX LUN : un seul LUN
        if (type == 0x21 && request == 0xFF) { phase = CBW; return 0; } // reset Bulk-Only
        if (type == 0x02 && request == 0x01) return 0; // CLEAR_FEATURE ENDPOINT_HALT
        return -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        if (!open || !StandInKey.plugged()) return -1;
        boolean toHost = ep.getDirection() == UsbConstants.USB_DIR_IN;
        if (phase == CBW && !toHost) return cbw(buf, off, len);
        if (phase == (toHost ? DATA_IN : DATA_OUT)) {
            if (fail) { phase = CBW; return -1; } // panne demandée : le transfert échoue
            int n = Math.min(len, data.length - done);
            if (toHost) System.arraycopy(data, done, buf, off, n);
            else System.arraycopy(buf, off, data, done, n);
            done += n;
            if (done == data.length) {
                if (!toHost) run();
                phase = CSW;
            }
            return n;
        }
        if (phase == CSW && toHost && len >= 13) {
            le32(buf, off, 0x53425355); le32(buf, off + 4, tag); le32(buf, off + 8, rest);
            buf[off + 12] = (byte) (status == 0 ? 0 : 1);
            phase = CBW;
            return 13;
        }
        return -1; // hors séquence : point de terminaison bloqué
    }

    private int cbw(byte[] b, int off, int len) {
        if (len != 31 || le32(b, off) != 0x43425355) return -1;
        tag = le32(b, off + 4);
        data = new byte[le32(b, off + 8)];
        done = 0;
        cdb = Arrays.copyOfRange(b, off + 15, off + 15 + (b[off + 14] & 0x1F));
        fail = StandInKey.fault(data.length);
        boolean in = (b[off + 12] & 0x80) != 0;
        if (data.length == 0) { run(); phase = CSW; }
        else if (in) { if (!fail) run(); phase = DATA_IN; }
        else phase = DATA_OUT;
        return 31;
    }

    private void run() {
        int[] act = new int[1];
        status = StandInKey.exec(cdb, data, 0, data.length, act);
        rest = data.length - act[0];
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    private static void le32(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }
}
