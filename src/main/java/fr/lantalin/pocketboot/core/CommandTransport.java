package fr.lantalin.pocketboot.core;

import java.io.IOException;

/** Transfert de commande SCSI bas niveau : exécute une CDB. */
public interface CommandTransport {
    /**
     * A single call takes at most maxTransferBytes(), which is 131072 bytes unless overridden.
     */
    int execute(byte[] cdb, byte[] data, int off, int len, boolean in,
                int timeoutMs, byte[] sense, int[] actual) throws IOException;
    String lastError();

    /** Taille max d'un transfert que ce point d'entrée tient d'un coup.
     * Défaut : 128 Kio. */
    default int maxTransferBytes() { return 128 * 1024; }
}
