/*
 * Reads and writes a minimal exFAT volume through raw sector I/O on a BlockDevice. isExFat,
 * hasData and findIsos all start from the boot sector's "EXFAT   " name and its geometry fields,
 * then read part of the root directory's first cluster and walk its 32-byte entries. format builds
 * the boot region (main copy and backup), FAT, allocation bitmap, upcase table and one root
 * cluster. It can also allocate a single contiguous file whose first cluster starts exactly
 * headBytes into the volume. format writes only that file's directory entry and bitmap bits, never
 * its content.
 */
package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * exFAT minimal : détection, recherche d'images .iso contiguës à la racine
 * et formatage avec au plus un fichier contigu, sans API système.
 */
public final class ExFat {

    /**
     * End-of-chain value, written by link as the last FAT entry of each chain and also into FAT
     * entry 1.
     */
    private static final int EOC = 0xFFFFFFFF;

    private ExFat() {}

    /** Vrai si le secteur de démarrage porte la signature exFAT. */
    public static boolean isExFat(BlockDevice dev, long startLba) {
        try {
            byte[] b = new byte[dev.blockSize()];
            dev.read(startLba, 1, b, 0);
            return "EXFAT   ".equals(new String(b, 3, 8, "US-ASCII"));
        } catch (IOException e) { return false; }
    }

    /**
     * Vrai si la racine exFAT contient d'autres entrées que le label, le bitmap,
     * la table de majuscules ou le GUID, ou si le volume ne peut être vérifié.
     * Faux si le volume n'est pas exFAT.
     */
    public static boolean hasData(BlockDevice dev, long startLba, long sectors) {
        try {
            int bs = dev.blockSize();
            byte[] b = new byte[bs];
            dev.read(startLba, 1, b, 0);
            if (!"EXFAT   ".equals(new String(b, 3, 8, "US-ASCII"))) return false;
            // Bytes 108 and 109 hold log2 of bytes per sector and log2 of sectors per cluster. The
            // sector size must equal the device block size because every read is in device blocks.
            // Any geometry that cannot be checked counts as "has data".
            int bpsShift = b[108] & 0xff, spcShift = b[109] & 0xff;
            if (bpsShift < 9 || bpsShift > 12 || (1 << bpsShift) != bs
                    || spcShift > 25) return true;
            long heap = rd32(b, 88), root = rd32(b, 96);
            long spc = 1L << spcShift;
            // Clusters are numbered from 2, so cluster 2 starts at the heap offset. Example: heap
            // 256, root 5, spc 8 gives startLba + 256 + 24.
            long lba = startLba + heap + (root - 2) * spc;
            // Only the first 64 sectors of the root cluster are scanned. With 512-byte sectors
            // that is 1024 entries.
            int n = (int) Math.min(spc, 64);
            if (root < 2 || lba + n > startLba + sectors) return true;
            byte[] c = new byte[n * bs];
            dev.read(lba, n, c, 0);
            for (int o = 0; o + 32 <= c.length; o += 32) {
                int t = c[o] & 0xff;
                // Type 0 marks the end of the directory, so only the system entries were seen.
                // Entries with the in-use bit (0x80) clear are deleted and ignored.
                if (t == 0) return false;
                if ((t & 0x80) == 0) continue;
                if (t != 0x81 && t != 0x82 && t != 0x83 && t != 0xA0) return true;
            }
            // The scanned sectors ended without an end marker, so unseen entries may exist.
            return true; // cluster plein : conservatif
        } catch (IOException e) {
            return true; // ne jamais supposer un cache vide en cas de doute
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value into a long so that high values stay positive.
     */
    private static long rd32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8)
                | ((b[o + 2] & 0xFFL) << 16) | ((0xFFL & b[o + 3]) << 24);
    }

    /** Taille de tête réservée avant la première image. */
    public static long headBytes(long partitionBytes) {
        // Both 8 MiB and 24 MiB are multiples of every cluster size clusterFor returns (up to 512
        // KiB), which format requires of headBytes.
        return partitionBytes <= 128L * 1024 * 1024 * 1024
                ? 8L * 1024 * 1024 : 24L * 1024 * 1024;
    }

    /**
     * Cluster size grows with volume size: 4 KiB up to 256 MiB, 32 KiB up to 32 GiB, 128 KiB up to
     * 128 GiB, then 512 KiB.
     */
    private static long clusterFor(long bytes) {
        return bytes <= 256L * 1024 * 1024 ? 4096
                : bytes <= 32L * 1024 * 1024 * 1024 ? 32768
                : bytes <= 128L * 1024 * 1024 * 1024 ? 131072 : 524288;
    }

    /**
     * One root file found by findIsos: offset and length are in bytes, counted from the volume's
     * first sector.
     */
    public static final class FileRef {
        public final String name;
        public final long offset, length;
        FileRef(String name, long offset, long length) {
            this.name = name; this.offset = offset; this.length = length;
        }
    }

    /** Fichiers .iso contigus de la racine (au plus un cluster d'entrées). */
    public static List<FileRef> findIsos(BlockDevice dev, long startLba, long sectors) {
        List<FileRef> out = new ArrayList<>();
        try {
            int bs = dev.blockSize();
            byte[] b = new byte[bs];
            dev.read(startLba, 1, b, 0);
            if (!"EXFAT   ".equals(new String(b, 3, 8, "US-ASCII"))) return out;
            int bpsShift = b[108] & 0xff, spcShift = b[109] & 0xff;
            if ((1 << bpsShift) != bs || spcShift > 25) return out;
            long heap = rd32(b, 88), root = rd32(b, 96), spc = 1L << spcShift;
            int n = (int) Math.min(spc, 256);
            long lba = startLba + heap + (root - 2) * spc;
            if (root < 2 || lba + n > startLba + sectors) return out;
            byte[] c = new byte[n * bs];
            dev.read(lba, n, c, 0);
            for (int o = 0; o + 32 <= c.length; o += 32) {
                int t = c[o] & 0xff;
                if (t == 0) break;
                // Only file entries (0x85) start a set. Byte 1 counts the secondary entries, which
                // must include a stream extension (0xC0) right after it plus at least one name
                // entry, all inside the buffer.
                if (t != 0x85) continue;
                int sec = c[o + 1] & 0xff;
                if (sec < 2 || o + (sec + 1) * 32 > c.length
                        || (c[o + 32] & 0xff) != 0xC0) continue;
                // Bit 1 of the stream flags (no FAT chain) means the data occupies consecutive
                // clusters, so one offset and length describe it fully.
                boolean contiguous = (c[o + 33] & 2) != 0;
                int nameLen = c[o + 32 + 3] & 0xff;
                long first = rd32(c, o + 32 + 20), len = rd64(c, o + 32 + 24);
                StringBuilder nm = new StringBuilder();
                // Name entries (0xC1) each hold up to 15 UTF-16 units from byte 2. Collection
                // stops at the declared name length or at the first entry of another type.
                for (int k = 2; k <= sec && nm.length() < nameLen; k++) {
                    int e = o + 32 * k;
                    if ((c[e] & 0xff) != 0xC1) break;
                    for (int i = 0; i < 15 && nm.length() < nameLen; i++)
                        nm.append((char) ((c[e + 2 + i * 2] & 0xff)
                                | ((c[e + 3 + i * 2] & 0xff) << 8)));
                }
                // Attribute bit 0x10 in the file entry marks a directory, which is excluded.
                if (contiguous && first >= 2 && len > 0
                        && nm.toString().toLowerCase(Locale.ROOT).endsWith(".iso")
                        && (c[o + 4] & 0x10) == 0) {
                    // Example: heap 256, first cluster 3, spc 8, 512-byte sectors gives (256 + 8)
                    // * 512 = 135168 bytes.
                    long off = (heap + (first - 2) * spc) * bs;
                    if (off + len <= bs * sectors)
                        out.add(new FileRef(nm.toString(), off, len));
                }
                // Skips the set's secondary entries. The loop step then moves past the file entry
                // itself.
                o += 32 * sec;
            }
        } catch (IOException ignored) {}
        return out;
    }

    private static long rd64(byte[] b, int o) {
        return rd32(b, o) | (rd32(b, o + 4) << 32);
    }

    /** Formate un volume vide. */
    public static void formatEmpty(BlockDevice dev, long startLba,
                                   long sectors, String label) throws IOException {
        // No file is allocated, so headBytes is not checked.
        format(dev, startLba, sectors, label, 0, null, 0);
    }

    /** Écrit boot, FAT, bitmap, table de majuscules et racine compatible. */
    public static void format(BlockDevice dev, long startLba, long sectors,
                              String label, long headBytes,
                              String fileName, long fileBytes) throws IOException {
        int bps = dev.blockSize();
        int bpsShift = Integer.numberOfTrailingZeros(bps);
        long bytes = sectors * bps;
        long clusterBytes = clusterFor(bytes);
        if (clusterBytes < bps) clusterBytes = bps;
        int spc = (int) (clusterBytes / bps);
        int spcShift = Integer.numberOfTrailingZeros(spc);
        // The FAT starts at sector 128. Its first length estimate covers sectors/spc + 2 four-byte
        // entries, rounded up to whole sectors.
        long fatOffset = 128, fatLength = ((sectors / spc + 2) * 4 + bps - 1) / bps;
        // Rounds the heap start up to a cluster boundary. Example: 16777216 sectors of 512 bytes,
        // spc 64, FAT 2049 sectors gives (128 + 2049 + 63) / 64 * 64 = 2240, hence 262109
        // clusters.
        long heapOffset = (fatOffset + fatLength + spc - 1) / spc * spc;
        long clusters = (sectors - heapOffset) / spc;
        if (clusters < 64 || clusters > 0xFFFFFFF5L)
            throw new IOException("Volume inadapté à l'exFAT");
        // Recalcule après arrondi et fixe le bitmap, l'upcase et la racine.
        fatLength = ((clusters + 2) * 4 + bps - 1) / bps;
        byte[] up = upcase();
        long bitmapBytes = (clusters + 7) / 8;
        int bitmapClusters = (int) ((bitmapBytes + clusterBytes - 1) / clusterBytes);
        int upClusters = (int) ((up.length + clusterBytes - 1) / clusterBytes);
        int bitmapFirst = 2, upFirst = bitmapFirst + bitmapClusters,
                rootFirst = upFirst + upClusters;
        // Counts the clusters from cluster 2 used by the bitmap, the upcase table and one root
        // cluster. In the example above that is 1 + 4 + 1 = 6.
        int used = rootFirst - 2 + 1;
        long fileFirst = 0, fileClusters = 0;
        if (fileName != null) {
            long headSectors = headBytes / bps;
            // The file must start on a cluster boundary of the heap, after the system clusters.
            // Example: 8 MiB = 16384 sectors, so (16384 - 2240) / 64 = 221 and the file starts at
            // cluster 223.
            if (headBytes % clusterBytes != 0
                    || (headSectors - heapOffset) % spc != 0
                    || headSectors < heapOffset + (long) used * spc)
                throw new IOException("Place insuffisante pour les structures exFAT devant l'ISO");
            fileFirst = (headSectors - heapOffset) / spc + 2;
            fileClusters = (fileBytes + clusterBytes - 1) / clusterBytes;
            // The file's last cluster must not pass the cluster count.
            if (fileFirst + fileClusters - 2 > clusters)
                throw new IOException("L'ISO dépasse la partition de données");
        }
        int upSum = (int) checksum32(up, up.length);
        // Twelve sectors: boot sector, eight extended boot sectors, two zero sectors, and the
        // checksum sector.
        byte[] b = new byte[bps * 12];
        b[0] = (byte) 0xEB; b[1] = 0x76; b[2] = (byte) 0x90;
        byte[] name = "EXFAT   ".getBytes("US-ASCII");
        System.arraycopy(name, 0, b, 3, 8);
        // Fields at 64 to 100: partition offset, volume length, FAT offset and length, heap
        // offset, cluster count, root cluster, and a random volume serial.
        le64(b, 64, startLba); le64(b, 72, sectors);
        le32(b, 80, (int) fatOffset); le32(b, 84, (int) fatLength);
        le32(b, 88, (int) heapOffset); le32(b, 92, (int) clusters);
        le32(b, 96, rootFirst); le32(b, 100, new SecureRandom().nextInt());
        // Revision 1.0, one FAT, drive select 0x80. The boot code area 120 to 509 is filled with
        // 0xF4.
        b[104] = 0; b[105] = 1; b[108] = (byte) bpsShift;
        b[109] = (byte) spcShift; b[110] = 1; b[111] = (byte) 0x80;
        for (int i = 120; i < 510; i++) b[i] = (byte) 0xF4;
        b[510] = 0x55; b[511] = (byte) 0xAA;
        // Each extended boot sector ends with the 55 AA signature in its last two bytes.
        for (int s = 1; s <= 8; s++) {
            int o = s * bps + bps - 4; b[o + 2] = 0x55; b[o + 3] = (byte) 0xAA;
        }
        long sum = 0;
        // The boot checksum covers sectors 0 to 10 but skips VolumeFlags (106, 107) and
        // PercentInUse (112). It is then repeated across all of sector 11.
        for (int i = 0; i < bps * 11; i++) if (i != 106 && i != 107 && i != 112)
            sum = (((sum & 1) != 0 ? 0x80000000L : 0) + (sum >>> 1)
                    + (b[i] & 0xFF)) & 0xffffffffL;
        for (int i = 0; i < bps / 4; i++) le32(b, bps * 11 + i * 4, (int) sum);
        // The backup boot region at sector 12 is byte-for-byte the same.
        dev.write(startLba, 12, b, 0); dev.write(startLba + 12, 12, b, 0);

        byte[] f = new byte[(int) fatLength * bps];
        le32(f, 0, 0xFFFFFFF8); le32(f, 4, EOC);
        // The file gets no FAT chain because its stream entry is flagged as contiguous.
        link(f, bitmapFirst, bitmapClusters); link(f, upFirst, upClusters);
        link(f, rootFirst, 1);
        writeBig(dev, startLba + fatOffset, f, bps);

        byte[] bm = new byte[(int) clusterBytes * bitmapClusters];
        // Bit c of the bitmap stands for cluster c + 2.
        for (int c = 0; c < used; c++) bm[c >> 3] |= 1 << (c & 7);
        for (long c = fileFirst - 2; fileName != null
                && c < fileFirst - 2 + fileClusters; c++)
            bm[(int) (c >> 3)] |= 1 << (c & 7);
        writeBig(dev, startLba + heapOffset + (long) (bitmapFirst - 2) * spc, bm, bps);
        byte[] ub = new byte[(int) clusterBytes * upClusters];
        System.arraycopy(up, 0, ub, 0, up.length);
        writeBig(dev, startLba + heapOffset + (long) (upFirst - 2) * spc, ub, bps);
        byte[] root = new byte[(int) clusterBytes];
        // Truncated to the 11 UTF-16 units a volume label entry holds.
        String lab = label.length() > 11 ? label.substring(0, 11) : label;
        root[0] = (byte) 0x83; root[1] = (byte) lab.length();
        for (int i = 0; i < lab.length(); i++) {
            root[i * 2 + 2] = (byte) lab.charAt(i);
            root[i * 2 + 3] = (byte) (lab.charAt(i) >> 8);
        }
        // Bitmap entry at 32 and upcase entry at 64. Within each entry, first cluster is at offset
        // 20 and data length at offset 24. The upcase checksum is at offset 4.
        root[32] = (byte) 0x81; le32(root, 52, bitmapFirst);
        le64(root, 56, bitmapBytes);
        root[64] = (byte) 0x82; le32(root, 68, upSum);
        le32(root, 84, upFirst); le64(root, 88, up.length);
        // The file set follows the label, bitmap and upcase entries. The rest of the zeroed
        // cluster ends the directory with type 0.
        if (fileName != null) putFile(root, 96, fileName, fileFirst, fileBytes);
        dev.write(startLba + heapOffset + (long) (rootFirst - 2) * spc, spc, root, 0);

        dev.flush();
    }

    /**
     * Applies the same mapping as the upcase table. It is used only for the name hash.
     */
    private static char upc(char c) {
        return c >= 'a' && c <= 'z' ? (char) (c - 32)
                : (c >= 0xE0 && c <= 0xFE && c != 0xF7) ? (char) (c - 32)
                : c == 0xFF ? 0x178 : c;
    }

    private static void putFile(byte[] root, int o, String name,
                                long first, long size) {
        if (name.length() > 255) name = name.substring(0, 255);
        // Example: a 10-character name needs 1 name entry, so the set has 2 secondary entries.
        int nameEntries = (name.length() + 14) / 15;
        int sec = nameEntries + 1;
        if (o + 32 * (sec + 1) > root.length)
            throw new IllegalArgumentException("Racine trop petite");
        root[o] = (byte) 0x85; root[o + 1] = (byte) sec;
        // Attribute 0x20 (archive) is set, and 0x10 is left clear, so findIsos accepts the entry.
        root[o + 4] = 0x20;
        int ts = dosNow();
        le32(root, o + 8, ts); le32(root, o + 12, ts); le32(root, o + 16, ts);
        int s0 = o + 32;
        // Flags 0x03: allocation possible and no FAT chain.
        root[s0] = (byte) 0xC0; root[s0 + 1] = 0x03;
        root[s0 + 3] = (byte) name.length();
        // The name hash runs over the upcased name, adding low byte then high byte with a 16-bit
        // rotate right before each add.
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            char u = upc(name.charAt(i));
            h = ((h << 15) | (h >>> 1)) & 0xffff;
            h = (h + (u & 0xff)) & 0xffff;
            h = ((h << 15) | (h >>> 1)) & 0xffff;
            h = (h + (u >> 8)) & 0xffff;
        }
        root[s0 + 4] = (byte) h; root[s0 + 5] = (byte) (h >> 8);
        le64(root, s0 + 8, size); le32(root, s0 + 20, (int) first);
        le64(root, s0 + 24, size);
        for (int k = 0; k < nameEntries; k++) {
            int e = o + 32 * (k + 2); root[e] = (byte) 0xC1;
            for (int i = 0; i < 15 && k * 15 + i < name.length(); i++) {
                char ch = name.charAt(k * 15 + i);
                root[e + 2 + i * 2] = (byte) ch;
                root[e + 3 + i * 2] = (byte) (ch >> 8);
            }
        }
        // The set checksum covers every entry of the set but skips its own bytes 2 and 3.
        int sum = 0;
        for (int i = 0; i < 32 * (sec + 1); i++) {
            if (i == 2 || i == 3) continue;
            sum = ((sum << 15) | (sum >>> 1)) & 0xffff;
            sum = (sum + (root[o + i] & 0xff)) & 0xffff;
        }
        root[o + 2] = (byte) sum; root[o + 3] = (byte) (sum >> 8);
    }

    /**
     * Packs the local time as a DOS timestamp: years since 1980 (clamped at 1980) from bit 25,
     * month, day, hour, minute, then seconds halved.
     */
    private static int dosNow() {
        Calendar c = Calendar.getInstance();
        int y = Math.max(1980, c.get(Calendar.YEAR)) - 1980;
        return ((c.get(Calendar.MONTH) + 1) << 21) | (y << 25)
                | (c.get(Calendar.DAY_OF_MONTH) << 16)
                | (c.get(Calendar.HOUR_OF_DAY) << 11)
                | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    }

    /**
     * Example: link(f, 3, 4) writes 3→4, 4→5, 5→6 and 6→EOC.
     */
    private static void link(byte[] fat, int first, int n) {
        for (int i = 0; i < n; i++)
            le32(fat, (first + i) * 4, i == n - 1 ? EOC : first + i + 1);
    }

    private static void writeBig(BlockDevice dev, long lba,
                                 byte[] data, int bps) throws IOException {
        // Writes whole sectors in batches of at most 2048 sectors per device call.
        int total = data.length / bps, chunk = 2048;
        for (int s = 0; s < total; s += chunk)
            dev.write(lba + s, Math.min(chunk, total - s),
                    data, s * bps);
    }

    /**
     * Builds a 65536-entry UTF-16 upcase table that is identity except for a–z, the Latin-1
     * lowercase letters 0xE0–0xFE other than 0xF7, and 0xFF, which maps to 0x178.
     */
    private static byte[] upcase() {
        byte[] t = new byte[0x10000 * 2];
        for (int i = 0; i < 0x10000; i++) {
            int u = i;
            if (i >= 'a' && i <= 'z') u -= 32;
            else if (i >= 0xE0 && i <= 0xFE && i != 0xF7) u -= 32;
            else if (i == 0xFF) u = 0x178;
            t[i * 2] = (byte) u; t[i * 2 + 1] = (byte) (u >> 8);
        }
        return t;
    }

    private static long checksum32(byte[] d, int n) {
        // Same rotate-right-and-add sum as the boot checksum, kept in 32 bits.
        long s = 0;
        for (int i = 0; i < n; i++)
            s = (((s & 1) != 0 ? 0x80000000L : 0) + (s >>> 1)
                    + (d[i] & 0xFF)) & 0xffffffffL;
        return s;
    }

    /**
     * Stores little-endian. le64 writes the low 32 bits first.
     */
    private static void le32(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }

    private static void le64(byte[] b, int o, long v) {
        le32(b, o, (int) v); le32(b, o + 4, (int) (v >>> 32));
    }
}
