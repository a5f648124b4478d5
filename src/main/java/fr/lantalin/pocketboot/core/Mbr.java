package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.security.SecureRandom;

/** Écriture et retouche de la table MBR de la clé, avec une signature de disque aléatoire. */
public final class Mbr {

    private Mbr() {}

    /** Début de partition aligné sur 1 Mio. */
    public static long partitionStart(BlockDevice dev) {
        // This is 1 MiB in sectors: 2048 with 512-byte blocks, 256 with 4096-byte blocks.
        return (1L << 20) / dev.blockSize();
    }

    /** Partition unique FAT32, active. */
    public static void write(BlockDevice dev, long startLba, long sectors) throws IOException {
        // A zero length for the second entry leaves it empty.
        writeTable(dev, startLba, sectors, 0, 0);
    }

    /** Deux partitions : amorçage FAT32 active à startLba, puis données (type DA) à dataStart. */
    public static void writeTwo(BlockDevice dev, long startLba, long sectors, long dataStart, long dataSectors) throws IOException {
        writeTable(dev, startLba, sectors, dataStart, dataSectors);
    }

    /** Même géométrie, avec le type de la partition de données au choix. */
    public static void writeTwo(BlockDevice dev, long startLba, long sectors, long dataStart, long dataSectors,
                                int dataType) throws IOException {
        writeTable(dev, startLba, sectors, dataStart, dataSectors, dataType);
    }

    /** Change le type de l'entrée index d'un MBR valide et, si demandé, en fait la seule entrée active. */
    public static void patch(BlockDevice dev, int index, int type, boolean bootActive) throws IOException {
        byte[] s = new byte[dev.blockSize()];
        dev.read(0, 1, s, 0);
        if ((s[510] & 0xFF) != 0x55 || (s[511] & 0xFF) != 0xAA) throw new IOException("MBR invalide");
        int e = 446 + index * 16;
        // Only the type byte changes. Start, length and the rest of the sector are kept.
        s[e + 4] = (byte) type;
        if (bootActive)
            for (int i = 0; i < 4; i++) s[446 + i * 16] = (byte) (i == index ? 0x80 : 0);
        dev.write(0, 1, s, 0);
    }

    private static void writeTable(BlockDevice dev, long startLba, long sectors, long start2, long sectors2) throws IOException {
        writeTable(dev, startLba, sectors, start2, sectors2, 0xDA);
    }

    private static void writeTable(BlockDevice dev, long startLba, long sectors, long start2, long sectors2,
                                   int type2) throws IOException {
        int bs = dev.blockSize();
        // The whole sector is rebuilt, so existing boot code and every entry not written here are
        // erased.
        byte[] s = new byte[bs]; // tout le reste à zéro
        // Each write stores a fresh 32-bit disk signature at offset 440.
        int id = new SecureRandom().nextInt();
        le32(s, 440, id);
        entry(s, 446, 0x80, 0x0C, startLba, sectors); // amorçage FAT32 (LBA), active
        if (sectors2 > 0) entry(s, 462, 0x00, type2, start2, sectors2); // données (type2, DA par défaut)
        s[510] = 0x55; s[511] = (byte) 0xAA;
        dev.write(0, 1, s, 0);
    }

    private static void entry(byte[] s, int p, int boot, int type, long start, long sectors) {
        s[p] = (byte) boot;
        // CHS non utilisés (0xFE/0xFF/0xFF) : seule l'adresse LBA compte.
        s[p + 1] = (byte) 0xFE; s[p + 2] = (byte) 0xFF; s[p + 3] = (byte) 0xFF;
        s[p + 4] = (byte) type;
        s[p + 5] = (byte) 0xFE; s[p + 6] = (byte) 0xFF; s[p + 7] = (byte) 0xFF;
        // Only the low 32 bits are stored, so start and length must stay below 2^32 sectors.
        le32(s, p + 8, (int) start);
        le32(s, p + 12, (int) sectors);
    }

    static void le32(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }
}
