/*
 * Carries Bulk-Only mass-storage packets over the Android USB connection. open finds the Bulk-Only
 * interface, picks its bulk IN and OUT endpoints, claims the interface and records whether the
 * device also offers UAS. bulkIn and bulkOut pass raw transfers to bulkTransfer on those
 * endpoints, while resetRecovery and deepReset restore the link after errors. The uasPossible flag
 * set during open gives a lower failure limit when UAS is offered and the native module is
 * available.
 */
package fr.lantalin.pocketboot.app;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import fr.lantalin.pocketboot.core.Trace;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Lien Bulk-Only (BOT) : les paquets passent par
 * UsbDeviceConnection.bulkTransfer sur l'interface de stockage.
 */
final class UsbTransport implements PbLink {
    private final UsbDeviceConnection conn;
    private final UsbInterface iface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private boolean uasPossible;

    private UsbTransport(UsbDeviceConnection conn,
                         UsbInterface iface,
                         UsbEndpoint in,
                         UsbEndpoint out) {
        this.conn = conn;
        this.iface = iface;
        this.in = in;
        this.out = out;
    }

    /** L'interface de stockage de masse SCSI en Bulk-Only, ou null. */
    static UsbInterface findInterface(UsbDevice dev) {
        // Class 0x08, subclass 0x06 and protocol 0x50 select the SCSI Bulk-Only storage interface;
        // the first match is used.
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface it = dev.getInterface(i);
            if (it.getInterfaceClass() == 0x08 && it.getInterfaceSubclass() == 0x06
                    && it.getInterfaceProtocol() == 0x50)
                return it;
        }
        return null;
    }

    /** Revendique l'interface Bulk-Only et ouvre le lien. */
    static UsbTransport open(UsbDeviceConnection conn,
                             UsbDevice dev,
                             boolean resetFirst) throws IOException {
        UsbInterface chosen = findInterface(dev);
        if (chosen == null) {
            throw new IOException("Interface de stockage USB introuvable");
        }
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        // Non-bulk endpoints are skipped; if several bulk endpoints share a direction, the last
        // one is kept.
        for (int i = 0; i < chosen.getEndpointCount(); i++) {
            UsbEndpoint ep = chosen.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                epIn = ep;
            } else {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Points de terminaison USB introuvables");
        }
        // The claim uses force=true, which detaches any kernel driver bound to the interface.
        boolean claimed = conn.claimInterface(chosen, true);
        Trace.t("claimInterface : " + claimed + ", reset à l'ouverture : " + resetFirst);
        if (!claimed) {
            throw new IOException("Impossible de réserver l'interface USB");
        }
        // The setInterface result is only traced, and a failure does not stop the open.
        boolean altSet = conn.setInterface(chosen);
        Trace.t("setInterface Bulk-Only (id " + chosen.getId() + ", réglage " +
                chosen.getAlternateSetting() + ") : " + altSet);
        UsbTransport transport = new UsbTransport(conn, chosen, epIn, epOut);
        boolean hasUas = false;
        // Uses the same UAS test as hasUas: class 0x08 with protocol 0x62.
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface it = dev.getInterface(i);
            if (it.getInterfaceClass() == 0x08 && it.getInterfaceProtocol() == 0x62) hasUas = true;
        }
        transport.uasPossible = hasUas;
        Trace.t("points de terminaison : entrée 0x" + Integer.toHexString(epIn.getAddress())
                + " (" + epIn.getMaxPacketSize() + " o), sortie 0x"
                + Integer.toHexString(epOut.getAddress()) + " (" + epOut.getMaxPacketSize()
                + " o), mode UAS proposé : " + hasUas);
        byte[] lun = new byte[1];
        // GET MAX LUN class request; its result is only traced, so a stall does not abort the
        // open.
        int r = conn.controlTransfer(0xA1, 0xFE, 0, chosen.getId(), lun, 1, 1000);
        Trace.t("GET MAX LUN : retour " + r + (r > 0 ? ", dernier LUN " + lun[0] : ""));
        // A device that offers UAS always gets a Bulk-Only reset on open, as does a caller asking
        // for one.
        if (resetFirst || hasUas) transport.resetRecovery();
        return transport;
    }

    @Override
    public int bulkOut(byte[] buf, int off, int len, int timeoutMs) {
        // Returns the byte count from bulkTransfer, or a negative value on failure, without
        // throwing.
        return conn.bulkTransfer(out, buf, off, len, timeoutMs);
    }

    @Override
    public int bulkIn(byte[] buf, int off, int len, int timeoutMs) {
        return conn.bulkTransfer(in, buf, off, len, timeoutMs);
    }

    /** Récupération Bulk-Only : reset, puis débloquer les deux points de terminaison. */
    @Override
    public void resetRecovery() {
        try {
            // Sends a Bulk-Only Mass Storage Reset to the interface, then
            // CLEAR_FEATURE(ENDPOINT_HALT) to the IN and the OUT endpoint. Each step has a 500 ms
            // timeout, and the results are only traced.
            int r1 = conn.controlTransfer(0x21, 0xFF, 0, iface.getId(), null, 0, 500);
            int r2 = conn.controlTransfer(0x02, 0x01, 0, in.getAddress(), null, 0, 500);
            int r3 = conn.controlTransfer(0x02, 0x01, 0, out.getAddress(), null, 0, 500);
            Trace.t("récupération Bulk-Only : reset " + r1
                    + ", fin de blocage entrée " + r2 + ", sortie " + r3);
        } catch (Exception ignoré) { }
    }

    /** Vrai si le périphérique propose une interface de stockage UAS. */
    static boolean hasUas(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface it = dev.getInterface(i);
            if (it.getInterfaceClass() == 0x08 && it.getInterfaceProtocol() == 0x62)
                return true;
        }
        return false;
    }

    @Override
    public int usbFailLimit() {
        // 2 when UAS is both offered and loadable, otherwise 4.
        return (uasPossible && UasNative.available()) ? 2 : 4;
    }

    /**
     * Réinitialisation complète du périphérique par resetDevice (appelée par
     * réflexion), puis nouvelle revendication de l'interface.
     */
    @Override
    public boolean deepReset() {
        try {
            Method m = conn.getClass().getMethod("resetDevice");
            Object r = m.invoke(conn);
            Trace.t("réinitialisation complète du périphérique : " + r);
            try { Thread.sleep(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // The interface is claimed again after the reset; only the claim result decides the
            // return value.
            boolean claimed = conn.claimInterface(iface, true);
            boolean alt = conn.setInterface(iface);
            Trace.t("après réinitialisation : claimInterface " + claimed
                    + ", setInterface " + alt);
            return claimed;
        } catch (Throwable e) {
            Trace.t("réinitialisation complète impossible : " + e);
            return false;
        }
    }

    @Override
    public String linkClass() {
        // The largest packet size picks the label: 1024 bytes or more is SS, 512 or more is HS,
        // anything smaller is FS.
        int mps = Math.max(out.getMaxPacketSize(), in.getMaxPacketSize());
        return mps >= 1024 ? "SS" : mps >= 512 ? "HS" : "FS";
    }

    @Override
    public void close() {
        // The interface is released, then the connection is closed, and each failure is ignored,
        // so close can still run after a failed reset.
        try { conn.releaseInterface(iface); } catch (Exception ignoré) { }
        try { conn.close(); } catch (Exception ignoré) { }
    }
}
