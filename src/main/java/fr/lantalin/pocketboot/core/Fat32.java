package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * FAT32 writer pour de gros volumes :
 *  - la FAT est conservee en memoire (1 int/cluster), ecrite d'un coup a la fin ;
 *  - l'allocation est SEQUENTIELLE : chaque fichier = une plage contigue
 *    ecrite par gros blocs ;
 *  - les repertoires ne gardent que leur dernier cluster en memoire ;
 *  - formatage RAPIDE : seules la FAT et la racine sont effacees.
 */
public final class Fat32 {

    public static final long MAX_FILE = 0xFFFFFFFFL;
    private static final int RESERVED = 32;
    private static final int COPY_CHUNK = 1 << 22;     // 4 Mo par transfert disque

    private final BlockDevice dev;
    private final long startLba;
    private final int bps;
    private final long sectors;
    private final int spc;
    private final int clusterBytes;
    private final int fatSectors;
    private final int clusterCount;     // donnees sur les clusters 2..clusterCount+1
    private final long dataStartLba;
    private final String label;
    private final int volId;
    private final int[] fat;
    private int nextFree = 3;           // 0,1 reserves, 2 = racine
    private final List<Dir> dirs = new ArrayList<>();

    public final Dir root;

    public Fat32(BlockDevice dev, long startLba, long sectors, String label) throws IOException {
        this(dev, startLba, sectors, label, 0);
    }

    /** sectorsPerClusterOverride > 0 : nombre de secteurs par cluster impose. */
    public Fat32(BlockDevice dev, long startLba, long sectors, String label, int sectorsPerClusterOverride) throws IOException {
        this(dev, startLba, sectors, label, sectorsPerClusterOverride, false);
    }

    private Fat32(BlockDevice dev, long startLba, long sectors, String label, int sectorsPerClusterOverride, boolean lite) throws IOException {
        this.dev = dev;
        this.startLba = startLba;
        this.sectors = sectors;
        this.bps = dev.blockSize();
        this.label = label;
        // Only the low 32 bits of nanoTime are kept as the volume serial.
        this.volId = (int) (System.nanoTime() & 0xFFFFFFFFL);

        // Par defaut ~32 Ko par cluster.
        this.spc = sectorsPerClusterOverride > 0 ? sectorsPerClusterOverride : Math.max(1, (32 * 1024) / bps);
        this.clusterBytes = spc * bps;

        // Taille de la FAT avec les donnees reellement presentes.
        long dataClusters = (sectors - RESERVED) / spc + 2;
        this.fatSectors = (int) ((dataClusters * 4 + bps - 1) / bps);
        long dataSectors = sectors - RESERVED - 2L * fatSectors;
        long clusters = dataSectors / spc;
        // FAT type is decided by cluster count alone. Fewer than 65525 clusters would be read as
        // FAT16, and values from 0x0FFFFFF0 up are reserved or end-of-chain markers.
        if (clusters < 65525) {
            throw new IOException("Volume trop petit pour FAT32");
        }
        if (clusters > 0x0FFFFFF0L) {
            throw new IOException("Volume trop grand pour ce formatage FAT32");
        }
        this.clusterCount = (int) clusters;
        this.dataStartLba = startLba + RESERVED + 2L * fatSectors;

        // Format "lite" : seules les entrees reservees et la racine sont gardees
        // en memoire, la FAT etant ecrite directement sur le disque.
        if (lite) {
            // A lite instance is built only by formatEmpty, which never calls mkdir or addFile. It
            // needs just the reserved entries and the root entry.
            this.fat = new int[3];
        } else {
            // FAT en memoire : 1 int par cluster.
            this.fat = new int[clusterCount + 2];
        }
        fat[0] = 0x0FFFFFF8;
        fat[1] = 0x0FFFFFFF;
        fat[2] = 0x0FFFFFFF;        // racine (cluster 2) = fin de chaine

        // Boot sectors are written as soon as the object is built, for both normal and lite
        // instances.
        writeBootSectors();
        this.root = new Dir(null, 2);
        // Le nom de volume figure aussi dans la racine (attribut 0x08), sinon il est ignoré.
        if (!lite) {
            byte[] e = new byte[32];
            put(e, 0, (label + "           ").substring(0, 11).toUpperCase(Locale.ROOT));
            e[11] = 0x08;
            stamp(e);
            root.put32(e);
        }
    }

    /**
     * Format RAPIDE : ecrit les secteurs de boot, efface les 2 copies de la FAT
     * (hors entrees reservees), vide le cluster racine et ecrit le FS
     * Information Sector. Le reste du volume n'est pas touche.
     */
    public static void formatEmpty(BlockDevice dev, long startLba, long sectors, String label) throws IOException {
        formatEmpty(dev, startLba, sectors, label, 0);
    }

    /** spcOverride > 0 : secteurs/cluster imposes. */
    public static void formatEmpty(BlockDevice dev, long startLba, long sectors, String label, int spcOverride) throws IOException {
        int bps = dev.blockSize();
        int spc = spcOverride > 0 ? spcOverride : Math.max(1, (32 * 1024) / bps);
        // Au-dela de 512 Gio, clusters deux fois plus grands.
        if (spcOverride <= 0 && bps * sectors > 512L << 30) spc *= 2;
        Fat32 fs = new Fat32(dev, startLba, sectors, label, spc, true);

        long fatStart = startLba + RESERVED;
        byte[] zeros = new byte[bps * 2048];
        for (int copy = 0; copy < 2; copy++) {
            long copyStart = fatStart + (long) copy * fs.fatSectors;
            // On efface toute la FAT ; le premier bloc recoit les entrees
            // reservees (media id / EOC).
            for (int off = 0; off < fs.fatSectors; off += 2048) {
                int n = Math.min(2048, fs.fatSectors - off);
                // The buffer is re-zeroed on every pass because the first block of each copy
                // received the reserved entries.
                Arrays.fill(zeros, (byte) 0);
                if (off == 0) {
                    le32(zeros, 0, 0x0FFFFFF8);   // media id + reservee
                    le32(zeros, 4, 0x0FFFFFFF);   // reservee
                    le32(zeros, 8, 0x0FFFFFFF);   // racine, cluster 2
                }
                dev.write(copyStart + off, n, zeros, 0);
            }
        }

        // Cluster racine vide.
        Arrays.fill(zeros, 0, fs.clusterBytes, (byte) 0);
        dev.write(fs.dataStartLba, fs.spc, zeros, 0);

        fs.writeFsInfo();          // FS Information Sector
        dev.flush();
    }

    public int clusterBytes() { return clusterBytes; }

    /** Espace libre estime (hors cluster racine). */
    public long freeBytes() {
        return (long) (clusterCount + 2 - nextFree) * clusterBytes;
    }

    private void writeBootSectors() throws IOException {
        byte[] b = new byte[bps];
        b[0] = (byte) 0xEB; b[1] = 0x58; b[2] = (byte) 0x90;
        put(b, 3, "MSWIN4.1");
        le16(b, 11, bps);
        b[13] = (byte) spc;
        le16(b, 14, RESERVED);
        b[16] = 2;                                  // 2 FAT
        le16(b, 17, 0);
        le16(b, 19, 0);
        b[21] = (byte) 0xF8;                        // media = disque dur
        le16(b, 22, 0);
        le16(b, 24, 63);
        le16(b, 26, 255);
        // Hidden sectors equal the partition start. The 32-bit total is used because the 16-bit
        // fields at 19 and 22 stay zero on FAT32.
        le32(b, 28, (int) startLba);
        le32(b, 32, (int) sectors);
        le32(b, 36, fatSectors);
        le16(b, 40, 0);
        le16(b, 42, 0);
        le32(b, 44, 2);                             // cluster racine
        le16(b, 48, 1);                             // FSInfo secteur 1
        le16(b, 50, 6);                             // sauvegarde
        b[64] = (byte) 0x80;                        // drive number
        b[66] = 0x29;
        le32(b, 67, volId);
        // The label is padded with spaces, then cut to exactly 11 chars.
        String lab = (label + "           ");
        lab = lab.substring(0, 11).toUpperCase(Locale.ROOT);
        put(b, 71, lab);
        put(b, 82, "FAT32   ");
        b[510] = 0x55; b[511] = (byte) 0xAA;
        dev.write(startLba, 1, b, 0);
        // This is the backup boot sector at sector 6, matching field 50. FSInfo goes to 1 and its
        // backup to 7.
        dev.write(startLba + 6, 1, b, 0);

        // Secteurs 2 et 8 (suite du boot et de sa sauvegarde) : vides avec signature.
        byte[] z = new byte[bps];
        z[510] = 0x55; z[511] = (byte) 0xAA;
        dev.write(startLba + 2, 1, z, 0);
        dev.write(startLba + 8, 1, z, 0);
    }

    /**
     * FS Information Sector : totaux de clusters libres et prochain cluster
     * libre.
     */
    private void writeFsInfo() throws IOException {
        byte[] fsi = new byte[bps];
        le32(fsi, 0, 0x41615252);        // signature RRaA
        le32(fsi, 484, 0x61417272);      // signature rrAa
        // Cluster 2 holds the root, so right after formatting nextFree is 3 and clusterCount - 1
        // clusters are free.
        le32(fsi, 488, clusterCount + 2 - nextFree);   // clusters libres
        le32(fsi, 492, nextFree);        // prochain cluster libre
        le32(fsi, 508, 0xAA550000);      // signature fin de secteur
        dev.write(startLba + 1, 1, fsi, 0);
        dev.write(startLba + 7, 1, fsi, 0);   // copie de sauvegarde
    }

    private int alloc(int n) throws IOException {
        int start = nextFree;
        // Valid data clusters run from 2 to clusterCount + 1, so the last cluster of the range
        // must not pass clusterCount + 1.
        if ((long) start + n - 1 > clusterCount + 1L) {
            throw new IOException("Clé pleine : espace insuffisant");
        }
        nextFree += n;
        return start;
    }

    private long clusterLba(int c) {
        return dataStartLba + (long) (c - 2) * spc;
    }

    private void writeCluster(int c, byte[] data) throws IOException {
        dev.write(clusterLba(c), spc, data, 0);
    }

    // ---------------- repertoires ----------------

    public final class Dir {
        final Dir parent;
        final int first;
        int cur;
        byte[] buf = new byte[clusterBytes];
        int pos;
        final Set<String> shorts = new HashSet<>();

        Dir(Dir parent, int first) {
            this.parent = parent;
            this.first = first;
            this.cur = first;
            dirs.add(this);
        }

        /** Ajoute une entree de 32 octets, en enchainant des clusters au besoin. */
        void put32(byte[] e) throws IOException {
            // Only the last cluster stays in memory. When it is full, it is linked to a fresh
            // cluster, marked end of chain and written to disk before the buffer is replaced.
            if (pos == clusterBytes) {
                int n = alloc(1);
                fat[cur] = n;
                fat[n] = 0x0FFFFFFF;
                writeCluster(cur, buf);
                cur = n;
                buf = new byte[clusterBytes];
                pos = 0;
            }
            System.arraycopy(e, 0, buf, pos, 32);
            pos += 32;
        }

        void flushLast() throws IOException {
            writeCluster(cur, buf);
        }
    }

    public Dir mkdir(Dir parent, String name) throws IOException {
        int c = alloc(1);
        fat[c] = 0x0FFFFFFF;
        Dir d = new Dir(parent, c);
        d.put32(dotEntry(".          ", c));
        // ".." pointe sur 0 quand le parent est la racine.
        d.put32(dotEntry("..         ", parent == root ? 0 : parent.first));
        addEntry(parent, name, 0x10, c, 0L);
        return d;
    }

    private byte[] dotEntry(String name11, int cluster) {
        byte[] e = new byte[32];
        put(e, 0, name11);
        e[11] = 0x10;
        stamp(e);
        le16(e, 20, cluster >>> 16);
        le16(e, 26, cluster & 0xFFFF);
        return e;
    }

    // ---------------- fichiers ----------------

    public void addFile(Dir dir, String name, long size, InputStream in, Progress progress) throws IOException {
        if (size > MAX_FILE) {
            throw new IOException("Fichier trop gros pour FAT32 : " + name);
        }
        // The cluster count rounds up, so 100,000 bytes with 32 KiB clusters take 4 clusters. An
        // empty file gets first cluster 0 and no chain.
        int n = size == 0 ? 0 : (int) ((size + clusterBytes - 1) / clusterBytes);
        int first = n == 0 ? 0 : alloc(n);

        for (int i = 0; i < n; i++) {
            // Allocation is contiguous, so each entry points to the next cluster and the last one
            // is end of chain.
            fat[first + i] = (i == n - 1) ? 0x0FFFFFFF : (first + i + 1);
        }

        if (n > 0) {
            // Une passe par alignement du buffer sur les clusters : le dernier
            // secteur partiel est rembourre de zeros. Comme les clusters sont
            // contigus, tout le fichier part en ecritures de plusieurs Mo.
            int unit = Math.max(clusterBytes, (COPY_CHUNK / clusterBytes) * clusterBytes);
            byte[] buf = new byte[unit];
            long lba = clusterLba(first);
            long remaining = size;
            while (remaining > 0) {
                int want = (int) Math.min(unit, remaining);
                readFully(in, buf, want, name);
                int secs = (want + bps - 1) / bps;
                int padded = secs * bps;
                for (int i = want; i < padded; i++) {
                    buf[i] = 0;
                }
                dev.write(lba, secs, buf, 0);
                lba += secs;
                remaining -= want;
                if (progress != null) progress.bytes(want);
            }
        }

        addEntry(dir, name, 0x20, first, size);
    }

    private static void readFully(InputStream in, byte[] buf, int len, String name) throws IOException {
        int got = 0;
        while (got < len) {
            int r = in.read(buf, got, len - got);
            if (r < 0) {
                throw new IOException("Fin de données inattendue dans " + name);
            }
            got += r;
        }
    }

    /** Ecrit les repertoires, la FAT (les 2 copies) et le FS Information Sector. */
    public void finish() throws IOException {
        // Dernier cluster (partiellement rempli) de chaque repertoire.
        for (Dir d : dirs) {
            d.flushLast();
        }

        byte[] block = new byte[fatSectors * bps];
        for (int i = 0; i < fat.length; i++) {
            // The top 4 bits of a FAT32 entry are reserved and written as zero. Entries past
            // fat.length stay zero, meaning free.
            le32(block, i * 4, fat[i] & 0x0FFFFFFF);
        }
        int step = 2048;
        for (int copy = 0; copy < 2; copy++) {
            long fatStart = startLba + RESERVED + (long) copy * fatSectors;
            for (int off = 0; off < fatSectors; off += step) {
                int n = Math.min(step, fatSectors - off);
                dev.write(fatStart + off, n, block, off * bps);
            }
        }
        writeFsInfo();             // totaux finaux (apres allocation des repertoires)
        dev.flush();
    }

    // ---------------- creation d'entrees ----------------

    private void addEntry(Dir dir, String name, int attr, int cluster, long size) throws IOException {
        String sn11;
        boolean hasLfn;
        String exact = exact83(name);
        // A name that is already valid uppercase 8.3 and not yet used in this directory is stored
        // without LFN entries. Anything else gets a generated ~n alias plus an LFN.
        if (exact != null && !dir.shorts.contains(exact)) {
            sn11 = exact;
            hasLfn = false;
        } else {
            sn11 = makeShort(dir, name);
            hasLfn = true;
        }
        // Every short name is recorded, so later entries in the same directory avoid it.
        dir.shorts.add(sn11);
        byte[] sn = new byte[11];
        for (int i = 0; i < 11; i++) {
            sn[i] = (byte) sn11.charAt(i);
        }

        if (hasLfn) {
            char[] chars = name.toCharArray();
            int len = chars.length;
            if (len > 255) {
                throw new IOException("Nom trop long : " + name);
            }
            int lfnCount = (len + 12) / 13;
            int sum = checksum(sn);
            // LFN entries go in reverse order, and the first one written carries 0x40. The
            // checksum ties them to the 8.3 entry that follows. A 20-char name takes 2 entries:
            // the second holds chars 13..19, then 0 at index 20, then 0xFFFF padding. When the
            // length is a multiple of 13 there is no 0 terminator.
            for (int seq = lfnCount; seq >= 1; seq--) {
                byte[] e = new byte[32];
                e[0] = (byte) (seq | (seq == lfnCount ? 0x40 : 0));
                for (int k = 0; k < 13; k++) {
                    int idx = (seq - 1) * 13 + k;
                    int ch;
                    if (idx < len) {
                        ch = chars[idx];
                    } else if (idx == len) {
                        ch = 0;
                    } else {
                        ch = 0xFFFF;
                    }
                    int off;
                    // The 13 UTF-16 units are split over bytes 1-10, 14-25 and 28-31. Bytes 11-13
                    // hold the attribute, the type and the checksum, and bytes 26-27 stay zero.
                    if (k < 5) {
                        off = 1 + 2 * k;
                    } else if (k < 11) {
                        off = 14 + 2 * (k - 5);
                    } else {
                        off = 28 + 2 * (k - 11);
                    }
                    e[off] = (byte) ch;
                    e[off + 1] = (byte) (ch >>> 8);
                }
                e[11] = 0x0F;
                e[13] = (byte) sum;
                dir.put32(e);
            }
        }

        byte[] e = new byte[32];
        System.arraycopy(sn, 0, e, 0, 11);
        e[11] = (byte) attr;
        stamp(e);
        le16(e, 20, cluster >>> 16);
        le16(e, 26, cluster & 0xFFFF);
        // This cannot overflow because size is at most MAX_FILE, which fits in 32 unsigned bits.
        le32(e, 28, (int) size);
        dir.put32(e);
    }

    /** Horodate les champs creation/ecriture/acces d'une entree de repertoire. */
    private static void stamp(byte[] e) {
        Calendar c = Calendar.getInstance();
        // Years count from 1980, and seconds are stored halved at 2-second resolution, so 59 s is
        // stored as 29.
        int fatDate = ((c.get(Calendar.YEAR) - 1980) << 9)
                    | ((c.get(Calendar.MONTH) + 1) << 5)
                    | c.get(Calendar.DAY_OF_MONTH);
        int fatTime = (c.get(Calendar.HOUR_OF_DAY) << 11)
                    | (c.get(Calendar.MINUTE) << 5)
                    | (c.get(Calendar.SECOND) / 2);
        le16(e, 14, fatTime); le16(e, 16, fatDate);
        le16(e, 18, fatDate); le16(e, 22, fatTime); le16(e, 24, fatDate);
    }

    static int checksum(byte[] sn) {
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            // The running sum is rotated right by one bit, then the next name byte is added, all
            // modulo 256.
            sum = ((((sum & 1) << 7) | ((sum & 0xFF) >> 1)) + (sn[i] & 0xFF)) & 0xFF;
        }
        return sum;
    }

    private static final String VALID = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&'()-@^_`{}~";

    private static String exact83(String name) {
        if (name.equals(".") || name.equals("..")) return null;
        int dot = name.lastIndexOf('.');
        if (dot == 0) return null;
        String b = dot < 0 ? name : name.substring(0, dot);
        String e = dot < 0 ? "" : name.substring(dot + 1);
        // Lowercase letters are not in VALID, so "readme.txt" returns null while "README.TXT"
        // gives "README  TXT". "a.b.c" and ".x" are rejected.
        if (b.isEmpty() || b.length() > 8 || e.length() > 3) return null;
        if (b.indexOf('.') >= 0 || e.indexOf('.') >= 0) return null;
        for (char c : (b + e).toCharArray()) {
            if (VALID.indexOf(c) < 0) return null;
        }
        return pad(b, 8) + pad(e, 3);
    }

    private static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String clean(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == ' ' || c == '.') {
                continue;
            }
            sb.append(VALID.indexOf(c) >= 0 ? c : '_');
        }
        return sb.toString();
    }

    private static String makeShort(Dir dir, String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, and clean() then drops it, so ".bashrc" gives
        // base "BASHRC".
        String b = dot > 0 ? name.substring(0, dot) : name;
        String e = dot > 0 ? name.substring(dot + 1) : "";
        b = clean(b);
        e = clean(e);
        if (b.isEmpty()) {
            b = "_";
        }
        if (e.length() > 3) {
            e = e.substring(0, 3);
        }
        for (int i = 1; ; i++) {
            String tail = "~" + i;
            // The base is cut to leave room for the tail: "~1" keeps 6 chars and "~10" keeps 5.
            // "My Document.docx" becomes "MYDOCU~1DOC". The loop runs until a free alias is found.
            String head = b.length() > 8 - tail.length() ? b.substring(0, 8 - tail.length()) : b;
            String cand = pad(head + tail, 8) + pad(e, 3);
            if (!dir.shorts.contains(cand)) {
                return cand;
            }
        }
    }

    private static void put(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void le16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
    }

    private static void le32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
