/*
 * Reads a UDF file system image through a random-access Source and serves file contents as
 * streams, without extracting anything to disk. The public constructor finds the anchor
 * descriptor, walks the volume descriptor sequence to fill the partition tables and locate the
 * file set descriptor, then reads the root node. probe instead reads only the volume identifier
 * and where the volume ends. list decodes a directory node into entries, and open maps stream
 * positions through a node's extents to absolute source offsets. partStart and partMaps are filled
 * once by parseVds and are then used by every block read.
 */
package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lecteur UDF en lecture seule.
 *
 * <p>L'arborescence est lue par la {@link Source} : aucun fichier n'est extrait sur le disque,
 * le contenu des fichiers est servi par des flux.</p>
 *
 * <p>Périmètre : ancre AVDP au secteur 256 ou au dernier secteur, blocs logiques de 2 Ko,
 * descripteurs d'allocation courts, longs ou inline, extents d'allongement.</p>
 */
public final class UdfReader {

    /** Taille de secteur et de bloc logique gérée. */
    private static final int SS = 2048;

    /** Source d'octets à accès aléatoire. */
    public interface Source {
        long length() throws IOException;
        /**
         * Returns nothing, so callers rely on it filling exactly len bytes at absolute byte offset
         * pos or throwing.
         */
        void read(long pos, byte[] buf, int off, int len) throws IOException;
    }

    /** Extent UDF : type 0 = enregistré (partRef + block), sinon lu comme des zéros. */
    public static final class Extent {
        /**
         * Top two bits of the allocation descriptor length field; 3 (continuation) is never stored
         * because parseAds follows it instead.
         */
        final int type;
        final int partRef;
        final long block;
        /**
         * Byte count, at most 0x3FFFFFFF because parseAds keeps only the low 30 bits.
         */
        final long length;

        Extent(int type, int partRef, long block, long length) {
            this.type = type;
            this.partRef = partRef;
            this.block = block;
            this.length = length;
        }
    }

    /** Un nœud d'arborescence (fichier ou répertoire). */
    public final class Node {
        public final boolean isDir;
        /**
         * Information length from the ICB; open serves zeros for any part past the last extent.
         */
        public final long size;
        final byte[] embedded;   // données inline dans l'ICB
        final List<Extent> extents;  // null quand embedded != null

        Node(boolean dir, long size, byte[] embedded, List<Extent> extents) {
            this.isDir = dir;
            this.size = size;
            this.embedded = embedded;
            this.extents = extents;
        }
    }

    /** Une entrée de répertoire. */
    public final class Entry {
        public final String name;
        public final boolean isDir;
        final int partRef;
        final long block;

        Entry(String name, boolean isDir, int partRef, long block) {
            this.name = name;
            this.isDir = isDir;
            this.partRef = partRef;
            this.block = block;
        }

        /**
         * Reads the ICB again on every call; the result is not cached.
         */
        public Node node() throws IOException {
            return readNode(partRef, block);
        }
    }

    /** Identité du volume UDF. */
    public static final class Info {
        public final long isoBytes;     // taille du volume UDF dans l'image
        public final String volumeId;

        Info(long isoBytes, String volumeId) {
            this.isoBytes = isoBytes;
            this.volumeId = volumeId;
        }
    }

    private final Source src;
    private final Map<Integer, Long> partStart = new HashMap<>();  // numéro de partition → secteur
    /**
     * Indexed by the partition reference found in long_ad fields; abs turns a reference into a
     * partition number here, then into a start sector through partStart.
     */
    private final List<Integer> partMaps = new ArrayList<>();      // ref de partition → numéro
    private long fsdBlock;
    private int fsdPartRef;
    /**
     * Stays null on instances built by the probe constructor.
     */
    private Node root;

    public UdfReader(Source src) throws IOException {
        this.src = src;
        // The anchor is tried at sector 256 first, then at the last whole sector: a 4,096,000-byte
        // source has 2000 sectors, so 1999 is tried.
        byte[] anchor = sector(256);
        if (tag(anchor) != 2) {  // AVDP
            long last = src.length() / SS - 1;
            anchor = sector(last);
            if (tag(anchor) != 2) {
                throw new IOException("Ce fichier n'est pas un volume UDF "
                        + "(descripteur d'ancrage absent)");
            }
        }
        // The anchor holds the main sequence extent: length at offset 16, location at offset 20.
        parseVds(le32(anchor, 20), le32(anchor, 16));
        if (partMaps.isEmpty()) {
            throw new IOException("Volume UDF sans partition");
        }
        // fsdPartRef and fsdBlock come from the logical volume descriptor read by parseVds;
        // without one they stay 0.
        byte[] fsd = block(fsdPartRef, fsdBlock);
        if (tag(fsd) != 256) {
            throw new IOException("Descripteur d'ensemble de fichiers introuvable");
        }
        // long_ad layout: length at +0, block at +4, partition reference at +8.
        int rootRef = le16(fsd, 400 + 8);  // RootDirectoryICB : long_ad à l'offset 400
        long rootBlock = le32(fsd, 400 + 4) & 0xFFFFFFFFL;
        root = readNode(rootRef, rootBlock);
    }

    /** Constructeur léger : identité du volume, sans lire les métadonnées. */
    private UdfReader(Source src, boolean identityOnly) {
        // Leaves the partition tables empty and root null, so only sector() reads work on this
        // instance.
        this.src = src;
    }

    /** Identité du volume UDF d'une source, ou null si ce n'est pas un UDF. */
    public static Info probe(Source src) {
        // Any exception, including a read past the end of the source, makes probe return null.
        try {
            UdfReader u = new UdfReader(src, true);
            byte[] anchor = u.sector(256);
            if (tag(anchor) != 2) {
                return null;
            }
            long loc = le32(anchor, 20) & 0xFFFFFFFFL;
            // Number of sectors in the main sequence; the loop below also stops after 64 sectors.
            long n = (le32(anchor, 16) & 0xFFFFFFFFL) / SS;
            String vol = "";
            long partEnd = -1;
            for (long s = loc; s < loc + n && s < loc + 64; s++) {
                byte[] b = u.sector(s);
                int id = tag(b);
                if (id == 1 && vol.isEmpty()) {  // primary volume descriptor
                    // Volume identifier field of 32 bytes at offset 24: first byte is the
                    // compression id, last byte the used length including that id.
                    int cmp = b[24] & 0xFF;
                    int len = b[24 + 31] & 0xFF;
                    StringBuilder sb = new StringBuilder();
                    if (cmp == 8) {
                        for (int i = 1; i < len && 24 + i < 24 + 31; i++) {
                            sb.append((char) (b[24 + i] & 0xFF));
                        }
                    } else if (cmp == 16) {
                        // Compression 16 packs two bytes per character, high byte first.
                        for (int i = 1; 24 + i + 1 < 24 + 31 && i + 1 < len; i += 2) {
                            sb.append((char) (((b[24 + i] & 0xFF) << 8)
                                    | (b[24 + i + 1] & 0xFF)));
                        }
                    }
                    vol = sb.toString();
                } else if (id == 5) {  // partition descriptor
                    // Partition start sector is at 188 and length at 192, so partEnd is the first
                    // sector past the partition; a later descriptor overwrites it.
                    long len = le32(b, 192) & 0xFFFFFFFFL;
                    partEnd = (le32(b, 188) & 0xFFFFFFFFL) + len;
                } else if (id == 8) {  // terminating descriptor
                    break;
                }
            }
            if (partEnd < 0) {
                return null;
            }
            // Fin du volume : ancre AVDP de secours dans les 32 secteurs qui suivent la
            // partition, sinon la fin de la partition si elle tient dans la source.
            long total = src.length() / SS;
            for (long s = partEnd; s < partEnd + 32 && s < total; s++) {
                byte[] b = u.sector(s);
                // The tag location at offset 12 must equal the sector itself; e.g. partEnd 1000
                // with an anchor at 1003 gives isoBytes 2048 × 1004.
                if (tag(b) == 2 && (le32(b, 12) & 0xFFFFFFFFL) == s) {
                    return new Info(SS * (s + 1), vol);
                }
            }
            // With no anchor found, the volume is taken to end with the partition, or null if the
            // partition runs past the source.
            return partEnd <= total ? new Info(partEnd * SS, vol) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Node root() {
        return root;
    }

    /** Descripteurs de volume : partitions (tag 5), volume logique (6), continuation (3), fin (8). */
    private void parseVds(long loc, long len) throws IOException {
        long n = len / SS;
        for (long s = loc; s < loc + n; s++) {
            byte[] b = sector(s);
            int id = tag(b);
            if (id == 5) {
                // Partition number at 22 and starting sector at 188.
                partStart.put(le16(b, 16 + 6), le32(b, 16 + 172) & 0xFFFFFFFFL);
            } else if (id == 6) {  // logical volume descriptor
                int lbs = le32(b, 16 + 196);
                if (lbs != SS) {
                    throw new IOException("Taille de bloc logique non gérée : " + lbs);
                }
                // File set descriptor long_ad: block at 252, partition reference at 256.
                fsdBlock = le32(b, 16 + 236) & 0xFFFFFFFFL;
                fsdPartRef = le16(b, 16 + 240);
                // Partition map count at 268; the maps start at 440.
                int count = le32(b, 16 + 252);
                int p = 16 + 424;
                // Cleared so a later logical volume descriptor replaces earlier maps rather than
                // adding to them.
                partMaps.clear();
                // Stops at count, at a zero-length map, or when fewer than 6 bytes remain in the
                // sector.
                for (int i = 0; i < count && p + 6 <= b.length; i++) {
                    int type = b[p] & 0xFF;
                    int plen = b[p + 1] & 0xFF;
                    if (plen == 0) {
                        break;
                    }
                    // Numéro de partition : à +4 pour le type 1, à +38 pour le type 2
                    partMaps.add(le16(b, p + (type == 2 ? 6 + 32 : 4)));
                    p += plen;
                }
            } else if (id == 3) {  // continuation du VDS
                // Follows the next extent (location at 24, length at 20) and does not resume the
                // current one.
                parseVds(le32(b, 16 + 8) & 0xFFFFFFFFL, le32(b, 16 + 4) & 0xFFFFFFFFL);
                return;
            } else if (id == 8) {
                return;
            }
        }
    }

    /** Lit un ICB (FE 261 ou EFE 266) et construit le nœud. */
    private Node readNode(int partRef, long blockNum) throws IOException {
        // The whole ICB must fit in one 2048-byte block.
        byte[] b = block(partRef, blockNum);
        int id = tag(b);
        int lea, lad, adOff;
        // File entry: extended attribute length at 168, descriptor length at 172, extended
        // attributes from 176; extended file entry uses 208, 212 and 216.
        if (id == 261) {
            lea = le32(b, 16 + 152);
            lad = le32(b, 16 + 156);
            adOff = 16 + 160 + lea;
        } else if (id == 266) {
            lea = le32(b, 16 + 192);
            lad = le32(b, 16 + 196);
            adOff = 16 + 200 + lea;
        } else {
            throw new IOException("Descripteur de fichier inattendu (balise " + id + ")");
        }
        // Catches an extended attribute length that would put the descriptors outside the block,
        // including a negative one.
        if (adOff < 0 || adOff > b.length) {
            throw new IOException("Attributs étendus hors du descripteur de fichier");
        }
        int fileType = b[16 + 11] & 0xFF;
        // Low three bits of the ICB flags: 0 short descriptors, 1 long, 3 data stored inline.
        int adType = le16(b, 16 + 18) & 7;
        // Information length at offset 56 in both entry kinds.
        long info = le64(b, 16 + 40);
        boolean dir = fileType == 4;
        if (adType == 3) {  // données inline dans l'ICB
            if (info < 0 || info > b.length - adOff) {
                throw new IOException("Données inline hors du descripteur de fichier");
            }
            byte[] data = new byte[(int) info];
            System.arraycopy(b, adOff, data, 0, (int) info);
            return new Node(dir, info, data, null);
        }
        List<Extent> ext = new ArrayList<>();
        // The descriptor length is clamped to the bytes left in the block.
        parseAds(b, adOff, Math.min(lad, b.length - adOff), adType, partRef, ext);
        return new Node(dir, info, null, ext);
    }

    /** Parcourt la zone des descripteurs d'allocation de l'ICB. */
    private void parseAds(byte[] b, int off, int len, int adType, int partRef, List<Extent> out)
            throws IOException {
        // Short descriptors are 8 bytes; any other type is read as 16-byte long descriptors.
        int step = adType == 0 ? 8 : 16;
        for (int p = off; p + step <= off + len; p += step) {
            long lenField = le32(b, p) & 0xFFFFFFFFL;
            int type = (int) (lenField >>> 30);
            long length = lenField & 0x3FFFFFFFL;
            // A zero length marks the end of the list.
            if (length == 0) {
                break;
            }
            long blk = le32(b, p + 4) & 0xFFFFFFFFL;
            // Short descriptors inherit the ICB's partition; long ones carry their own reference
            // at +8.
            int pr = adType == 0 ? partRef : le16(b, p + 8);
            if (type == 3) {  // extent d'allongement : page d'AED dans la partition
                // Reads at least one block and at most 32 KiB; the extension's descriptor length
                // is at 20 and its descriptors start at 24.
                byte[] cont = readBytes(pr, blk, (int) Math.min(length, 32768));
                int lad = le32(cont, 16 + 4);
                parseAds(cont, 24, Math.min(lad, cont.length - 24), adType, partRef, out);
                return;
            }
            out.add(new Extent(type, pr, blk, length));
        }
    }

    /** Contenu d'un répertoire. */
    public List<Entry> list(Node dir) throws IOException {
        if (!dir.isDir) {
            throw new IOException("Pas un répertoire");
        }
        // The whole directory is loaded in memory, capped by readAll at 64 MiB.
        byte[] d = readAll(dir);
        List<Entry> out = new ArrayList<>();
        int p = 0;
        // Tag 257 marks a file identifier; the scan ends at the first position holding anything
        // else, such as trailing padding.
        while (p + 38 <= d.length && le16(d, p) == 257) {
            // Characteristics bit 1 means directory, bit 2 deleted, bit 3 parent; the ICB long_ad
            // starts at 20.
            int chars = d[p + 18] & 0xFF;
            int lfi = d[p + 19] & 0xFF;
            long block = le32(d, p + 24) & 0xFFFFFFFFL;
            int pr = le16(d, p + 28);
            int liu = le16(d, p + 36);
            int nameOff = p + 38 + liu;
            if ((chars & 0x0C) == 0 && lfi > 0) {  // pas deleted / parent
                out.add(new Entry(decodeName(d, nameOff, lfi), (chars & 0x02) != 0, pr, block));
            }
            // Records are padded to 4 bytes: liu 0 and lfi 11 give 49, rounded up to 52.
            p += (38 + liu + lfi + 3) & ~3;
        }
        return out;
    }

    private static String decodeName(byte[] d, int off, int len) {
        // The first byte is the compression id and is skipped; 16 means UTF-16BE, anything else is
        // read as Latin-1.
        if ((d[off] & 0xFF) == 16) {
            return new String(d, off + 1, len - 1, StandardCharsets.UTF_16BE);
        }
        return new String(d, off + 1, len - 1, StandardCharsets.ISO_8859_1);
    }

    /** Lit intégralement un nœud en mémoire. */
    public byte[] readAll(Node n) throws IOException {
        // 64 MiB cap, which also keeps the int cast below in range.
        if (n.size > 64L << 20) {
            throw new IOException("Répertoire anormalement grand");
        }
        byte[] out = new byte[(int) n.size];
        try (InputStream in = open(n, 0, n.size)) {
            int got = 0;
            // Looped because each stream read returns at most one extent's worth of bytes.
            while (got < out.length) {
                int r = in.read(out, got, out.length - got);
                if (r < 0) {
                    throw new IOException("Fin de données inattendue");
                }
                got += r;
            }
        }
        return out;
    }

    /** Flux sur le contenu entier d'un nœud. */
    public InputStream open(Node n) {
        return open(n, 0, n.size);
    }

    /** Flux sur une tranche du contenu d'un nœud (lecture séquentielle). */
    public InputStream open(final Node n, final long pos, final long len) {
        return new InputStream() {
            long cur = pos;
            // A pos at or past size makes the stream empty.
            final long end = Math.min(n.size, pos + len);

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int r = read(one, 0, 1);
                return r < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (cur >= end) {
                    return -1;
                }
                int want = (int) Math.min(len, end - cur);
                if (n.embedded != null) {
                    System.arraycopy(n.embedded, (int) cur, b, off, want);
                    cur += want;
                    return want;
                }
                long base = 0;
                // Scans from the first extent on every call and returns after one extent; extents
                // of 4096 and 8192 with cur 5000 give inExt 904 and a chunk of at most 7288.
                for (Extent e : n.extents) {
                    if (cur < base + e.length) {
                        long inExt = cur - base;
                        int chunk = (int) Math.min(want, e.length - inExt);
                        if (e.type == 0) {
                            src.read(abs(e.partRef, e.block) + inExt, b, off, chunk);
                        } else {
                            Arrays.fill(b, off, off + chunk, (byte) 0);  // extent à zéros
                        }
                        cur += chunk;
                        return chunk;
                    }
                    base += e.length;
                }
                // cur au-delà des extents : zéros
                Arrays.fill(b, off, off + want, (byte) 0);
                cur += want;
                return want;
            }
        };
    }

    private long abs(int partRef, long block) throws IOException {
        if (partRef < 0 || partRef >= partMaps.size()) {
            throw new IOException("Référence de partition invalide : " + partRef);
        }
        Long start = partStart.get(partMaps.get(partRef));
        if (start == null) {
            throw new IOException("Partition UDF introuvable");
        }
        // Partition start 257 and block 10 give (257 + 10) × 2048 = 546,816.
        return (start + block) * SS;
    }

    private byte[] sector(long s) throws IOException {
        byte[] b = new byte[SS];
        src.read(s * SS, b, 0, SS);
        return b;
    }

    private byte[] block(int partRef, long block) throws IOException {
        return readBytes(partRef, block, SS);
    }

    private byte[] readBytes(int partRef, long block, int len) throws IOException {
        // Always at least one sector, so fields read after a short request stay inside the buffer.
        byte[] b = new byte[Math.max(len, SS)];
        src.read(abs(partRef, block), b, 0, b.length);
        return b;
    }

    private static int tag(byte[] b) {
        return le16(b, 0);
    }

    /**
     * le32 can come out negative, so callers mask with 0xFFFFFFFFL for unsigned values.
     */
    static int le16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    static int le32(byte[] b, int o) {
        return le16(b, o) | (le16(b, o + 2) << 16);
    }

    static long le64(byte[] b, int o) {
        return (le32(b, o) & 0xFFFFFFFFL) | ((long) le32(b, o + 4) << 32);
    }
}
