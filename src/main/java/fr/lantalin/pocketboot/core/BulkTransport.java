package fr.lantalin.pocketboot.core;

import java.io.IOException;

/** Transfert USB bulk brut bas niveau. */
public interface BulkTransport {
    /**
     * A transport that overrides nothing gets 4 tolerated failures, a recovery that does nothing
     * and no deep reset.
     */
    int bulkOut(byte[] data, int offset, int length, int timeoutMs) throws IOException;

    int bulkIn(byte[] data, int offset, int length, int timeoutMs) throws IOException;

    /** Nombre d'échecs USB tolérés avant d'abandonner. Défaut : 4. */
    default int usbFailLimit() { return 4; }

    /** Restaure le périphérique avant de relancer une tentative. */
    default void resetRecovery() {}

    /** Réinitialisation plus profonde du périphérique ; false si non prise en charge. */
    default boolean deepReset() { return false; }
}
