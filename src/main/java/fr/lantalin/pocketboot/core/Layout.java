package fr.lantalin.pocketboot.core;

import java.io.IOException;

/** Lecture de la table MBR de la clé : type et plage de chaque entrée, plus l'examen du secteur d'amorçage
 *  de la partition 1. */
public final class Layout {

    /**
     * These arrays stay zero when scan fails, so every check below then returns false.
     */
    public final int[]  type = new int[4];     // type d'entrée (0 = libre)
    public final long[] start = new long[4];   // premier secteur (LBA)
    public final long[] sectors = new long[4]; // longueur en secteurs
    public final boolean mbr;                  // MBR valide ? (faux si table GPT ou signature absente)
    public final int blockSize;
    public final long diskBlocks;

    public boolean userData;                   // partition exFAT (type 07) contenant des données

    /** Partition 1 formatée en FAT32 (secteur d'amorçage vérifié). */
    public final boolean p1Fat32;

    private Layout(boolean mbr, int blockSize, long diskBlocks, boolean p1Fat32) {
        this.mbr = mbr; this.blockSize = blockSize; this.diskBlocks = diskBlocks; this.p1Fat32 = p1Fat32;
    }

    public static Layout scan(BlockDevice dev) {
        int bs = dev.blockSize();
        try {
            byte[] s = new byte[bs];
            dev.read(0, 1, s, 0);
            // The MBR signature is 0x55 0xAA in bytes 510–511 of sector 0.
            boolean mbrOk = (s[510] & 0xFF) == 0x55 && (s[511] & 0xFF) == 0xAA;
            boolean gpt = false;
            long[] start = new long[4], sect = new long[4];
            int[] type = new int[4];
            for (int i = 0; i < 4; i++) {
                // Each of the four entries is 16 bytes, starting at offset 446. The type is at +4,
                // the first LBA at +8 and the sector count at +12, little-endian.
                int e = 446 + i * 16;
                type[i] = s[e + 4] & 0xFF;
                start[i] = le32(s, e + 8);
                sect[i] = le32(s, e + 12);
                // Type 0xEE marks a protective MBR in front of a GPT, so the table is not used.
                if (type[i] == 0xEE) gpt = true;
            }
            boolean fat32 = false;
            // Partition 1 is read only if it is typed 0x0B or 0x0C and lies inside the disk. Its
            // boot sector must carry the signature and "FAT32   " at offset 82.
            if (mbrOk && !gpt && (type[0] == 0x0B || type[0] == 0x0C)
                    && start[0] > 0 && sect[0] > 0 && start[0] + sect[0] <= dev.blockCount()) {
                byte[] v = new byte[bs];
                dev.read(start[0], 1, v, 0);
                fat32 = (v[510] & 0xFF) == 0x55 && (v[511] & 0xFF) == 0xAA
                        && "FAT32   ".equals(new String(v, 82, 8, "US-ASCII"));
            }
            // MBR exploitable : signature valide et pas de GPT protecteur.
            boolean ourMbr = mbrOk && !gpt;
            Layout l = new Layout(ourMbr, bs, dev.blockCount(), fat32);
            for (int i = 0; i < 4; i++) { l.type[i] = type[i]; l.start[i] = start[i]; l.sectors[i] = sect[i]; }
            // Partition exFAT (type 07) non vide parmi les entrées 2 à 4.
            if (ourMbr) {
                for (int i = 1; i < 4; i++)
                    if (type[i] == 0x07 && sect[i] > 0 && start[i] + sect[i] <= dev.blockCount()
                            && ExFat.hasData(dev, start[i], sect[i]))
                        l.userData = true;
            }
            return l;
        } catch (IOException io) {
            // A read error gives an empty, non-MBR layout instead of an exception.
            return new Layout(false, bs, dev.blockCount(), false);
        }
    }

    private static long le32(byte[] b, int o) {
        // Masking with 0xFFL keeps the value unsigned, in the range 0 to 2^32 − 1.
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }

    private boolean fits(int i) {
        return sectors[i] > 0 && start[i] > 0 && start[i] + sectors[i] <= diskBlocks;
    }

    /** Partition 1 valide, assez grande et qu'aucune autre ne recouvre. */
    public boolean bootSlot(long needBytes) {
        // The size check is in bytes: 2,048,000 sectors of 512 bytes give 1,048,576,000 bytes.
        return mbr && fits(0) && sectors[0] * blockSize >= needBytes && !overlaps();
    }

    /** Partition 1 en FAT32, assez grande et qu'aucune autre ne recouvre. */
    public boolean bootReusable(long needBytes) {
        return mbr && p1Fat32 && fits(0) && sectors[0] * blockSize >= needBytes && !overlaps();
    }

    /** Partition 2 valide, assez grande et disjointe de la partition 1. */
    public boolean stageReusable(long needBytes) {
        return mbr && fits(1) && type[1] != 0 && sectors[1] * blockSize >= needBytes
                && (start[1] >= start[0] + sectors[0] || start[1] + sectors[1] <= start[0]);
    }

    private boolean overlaps() {
        for (int i = 1; i < 4; i++) {
            // Ranges are half-open. Partition 1 at 2048 with 1000 sectors ends before 3048, so an
            // entry starting at 3048 does not overlap.
            if (sectors[i] != 0 && type[i] != 0 && start[i] < start[0] + sectors[0] && start[0] < start[i] + sectors[i])
                return true;
        }
        return false;
    }

    /**
     * Counts the used entries among entries 2 to 4; partition 1 is not counted.
     */
    public int others() {
        int n = 0;
        for (int i = 1; i < 4; i++) if (sectors[i] > 0 && type[i] != 0) n++;
        return n;
    }
}
