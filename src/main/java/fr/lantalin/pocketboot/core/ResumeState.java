package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

// État de reprise intra-image, stocké dans un bloc situé 1 Mo avant la fin de la zone de stage.
//
// Format (little-endian) :
// 0  u8[8]  "PBDEBUT1"
// 8  u64    identité de l'image
// 16 u64    octets commités
// 24 u8     longueur de la clé
// 25 u8     drapeau « headed »
// 26 u8[2]  réservés
// 28 u8[]   clé UTF-8
// fin u32   CRC32 des octets précédents
public final class ResumeState {
    private static final byte[] MAGIC = {'P', 'B', 'D', 'E', 'B', 'U', 'T', '1'};
    private static final Charset UTF8 = Charset.forName("UTF-8");
    public final String key;
    public final long iso;
    public final long committed;
    public final boolean headed;

    /**
     * The stored fields carry no key-length or range checks. Those happen only in write and read.
     */
    private ResumeState(String key, long iso, long committed, boolean headed) {
        this.key = key;
        this.iso = iso;
        this.committed = committed;
        this.headed = headed;
    }

    public static ResumeState of(String key, long iso, long committed) {
        // Always marked headed, and committed is not validated here.
        return new ResumeState(key, iso, committed, true);
    }

    private static long lba(BlockDevice dev, long stageStart, long stageSectors) {
        // Example: with 512-byte blocks this is 2048 blocks before the end of the stage zone.
        // stageSectors is counted in device blocks.
        return stageStart + stageSectors - (1L << 20) / dev.blockSize();
    }

    /** Persiste la progression dans le bloc d'état de reprise. */
    public static void write(BlockDevice dev, long stageStart, long stageSectors,
                             String key, long iso, long committed) throws IOException {
        byte[] kb = key.getBytes(UTF8);
        // At most 200 key bytes keeps the record at 28 + 200 + 4 = 232 bytes, which fits the u8
        // length field and a 512-byte block.
        if (kb.length > 200) throw new IOException("Clé de reprise trop longue");
        byte[] b = new byte[dev.blockSize()];
        System.arraycopy(MAGIC, 0, b, 0, 8);
        put64(b, 8, iso);
        put64(b, 16, committed);
        b[24] = (byte) kb.length;
        b[25] = 1; // headed
        b[26] = 0; b[27] = 0; // réservés
        System.arraycopy(kb, 0, b, 28, kb.length);
        CRC32 c = new CRC32();
        // The CRC covers the header and key only. The zero padding after the CRC is not checked.
        c.update(b, 0, 28 + kb.length);
        put32(b, 28 + kb.length, c.getValue());
        dev.write(lba(dev, stageStart, stageSectors), 1, b, 0);
    }

    /** Efface l'état de reprise. */
    public static void clear(BlockDevice dev, long stageStart, long stageSectors) throws IOException {
        // An all-zero block fails the magic check, so read then returns null.
        dev.write(lba(dev, stageStart, stageSectors), 1, new byte[dev.blockSize()], 0);
    }

    /** Lit l'état de reprise ; null s'il est absent ou invalide. */
    public static ResumeState read(BlockDevice dev) {
        try {
            // read finds the zone itself as entry 1 of an MBR with type 0xDA. Writers must pass
            // that entry's start and size for read to locate the block.
            Layout l = Layout.scan(dev);
            if (!l.mbr || l.type[1] != 0xDA
                    || l.sectors[1] <= (1L << 20) / dev.blockSize()
                    || l.start[1] + l.sectors[1] > dev.blockCount()) {
                return null;
            }
            byte[] b = new byte[dev.blockSize()];
            dev.read(lba(dev, l.start[1], l.sectors[1]), 1, b, 0);
            for (int i = 0; i < 8; i++) if (b[i] != MAGIC[i]) return null;
            // A key length of 0 or over 200 is treated as no state.
            int kl = b[24] & 0xFF;
            if (kl == 0 || kl > 200) return null;
            CRC32 c = new CRC32();
            c.update(b, 0, 28 + kl);
            // The stored CRC is read as an unsigned 32-bit value, so it compares directly with
            // getValue.
            if (get32(b, 28 + kl) != c.getValue()) return null;
            long iso = get64(b, 8);
            long committed = get64(b, 16);
            // A stored value with the top bit set reads as negative and is rejected.
            if (committed < 0) return null;
            // headed is true only when byte 25 is exactly 1.
            return new ResumeState(new String(b, 28, kl, UTF8), iso, committed, b[25] == 1);
        } catch (IOException ignore) {
            return null;
        }
    }

    private static void put64(byte[] b, int o, long v) {
        for (int i = 0; i < 8; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

    private static void put32(byte[] b, int o, long v) {
        // Only the low 32 bits of v are stored.
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

    private static long get64(byte[] b, int o) {
        long v = 0;
        // Reads from the last byte down. Bytes 01 02 00 00 00 00 00 00 give 0x0201.
        for (int i = 7; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xFFL);
        return v;
    }

    private static long get32(byte[] b, int o) {
        long v = 0;
        for (int i = 3; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xFFL);
        return v;
    }
}
