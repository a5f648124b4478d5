/*
 * Splits a single WIM into spanned .swm parts whose resources are streamed from the source rather
 * than held in memory. The constructor checks the header, loads the XML and lookup table, splits
 * entries into metadata and stream resources sorted by source offset, and calls plan. plan packs
 * resources greedily into parts, then builds each part's header and lookup table with offsets
 * local to that part. openPart streams one part as header, resources sliced from the source,
 * lookup table and the shared XML.
 */
package fr.lantalin.pocketboot.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Découpe un WIM en parties .swm au format spanned.
 *
 * <p>Les ressources sont relues par tranches de la source, sans jamais être chargées
 * en mémoire.</p>
 */
public final class WimSplitter {

    private static final int HDR = 208;
    /**
     * Lookup entry: size and flags 8, offset 8, original size 8, part number 2, refcount 4, hash
     * 20.
     */
    private static final int ENT = 50;
    private static final long SPANNED = 0x8000L;
    /**
     * Low 56 bits are the size; the top byte holds the resource flags.
     */
    private static final long SIZE_MASK = 0x00FFFFFFFFFFFFFFL;
    private static final int FLAG_META = 0x02;
    private static final int FLAG_PACKED = 0x10;

    /** Accès aléatoire en lecture sur la source. */
    public interface RandomRead {
        long length() throws IOException;
        byte[] read(long off, int len) throws IOException;
        /** Flux en lecture seule sur une tranche de la source. */
        InputStream slice(long off, long len) throws IOException;
    }

    private static final class Res {
        /**
         * rawSizeFlags is written back unchanged into the new lookup entries.
         */
        long rawSizeFlags, size, offset, orig;
        int flags;
        int refcount;
        byte[] hash = new byte[20];
        boolean meta;
        /**
         * Offset of the resource inside its part, set by plan.
         */
        long newOffset;
    }

    private static final class Part {
        byte[] header;
        byte[] lookup;
        final List<Res> res = new ArrayList<>();
        long total;
    }

    private final RandomRead src;
    private final byte[] hdr;
    private final byte[] xml;
    private final List<Part> parts = new ArrayList<>();

    /**
     * @param maxPartBytes taille maximale d'une partie
     */
    public WimSplitter(RandomRead src, long maxPartBytes) throws IOException {
        this.src = src;
        hdr = src.read(0, HDR);
        byte[] magic = {'M', 'S', 'W', 'I', 'M', 0x00, 0x00, 0x00};
        for (int i = 0; i < 8; i++) {
            if (hdr[i] != magic[i]) {
                throw new IOException("Ce fichier n'est pas un WIM");
            }
        }
        // The header stores its own size at offset 8.
        if (le32(hdr, 8) != HDR) {
            throw new IOException("En-tête WIM de taille inattendue");
        }
        // Spanned flag in the header flags at 16, or part count at 42 above 1.
        if ((le32(hdr, 16) & SPANNED) != 0 || le16(hdr, 42) > 1) {
            throw new IOException("Ce WIM est déjà découpé");
        }
        // Each resource header is size and flags, offset, original size: lookup table at 48, XML
        // at 72, boot metadata at 96.
        long ltSize = le64(hdr, 48) & SIZE_MASK;
        long ltOff = le64(hdr, 56);
        long xmlSize = le64(hdr, 72) & SIZE_MASK;
        long xmlOff = le64(hdr, 80);
        xml = src.read(xmlOff, (int) xmlSize);

        byte[] lt = src.read(ltOff, (int) ltSize);
        // Trailing bytes shorter than an entry are ignored.
        int n = (int) (ltSize / ENT);
        List<Res> meta = new ArrayList<>();
        List<Res> streams = new ArrayList<>();
        long bootOff = le64(hdr, 104);
        for (int i = 0; i < n; i++) {
            int p = i * ENT;
            Res r = new Res();
            r.rawSizeFlags = le64(lt, p);
            r.size = r.rawSizeFlags & SIZE_MASK;
            r.flags = (int) (r.rawSizeFlags >>> 56);
            r.offset = le64(lt, p + 8);
            r.orig = le64(lt, p + 16);
            // +24 : numéro de partie, non repris
            r.refcount = le32(lt, p + 26);
            System.arraycopy(lt, p + 30, r.hash, 0, 20);
            if ((r.flags & FLAG_PACKED) != 0) {
                throw new IOException("WIM à ressources groupées (solide) non géré");
            }
            r.meta = (r.flags & FLAG_META) != 0;
            (r.meta ? meta : streams).add(r);
        }
        // Stream resources keep their source order within and across parts.
        Collections.sort(streams, (a, b) -> Long.compare(a.offset, b.offset));
        plan(meta, streams, maxPartBytes, bootOff);
    }

    private void plan(List<Res> meta, List<Res> streams, long max, long bootOff)
            throws IOException {
        // Every part repeats the header and the full XML.
        long fixed = HDR + xml.length;

        Part cur = new Part();
        long bytes = fixed;
        // All metadata goes to the first part, whatever max is.
        for (Res m : meta) {
            cur.res.add(m);
            bytes += m.size + ENT;
        }
        boolean hasStreams = false;
        for (Res s : streams) {
            long need = s.size + ENT;
            // A part is closed only if it already holds something; with max 100 MB, fixed 1 MB and
            // 95 MB used, a 10 MB stream starts a new part at 11 MB.
            if (bytes + need > max && (hasStreams || !meta.isEmpty())) {
                cur.total = bytes;
                parts.add(cur);
                cur = new Part();
                bytes = fixed;
            }
            // Throws only when the resource cannot fit even in an empty part.
            if (bytes + need > max && fixed + need > max) {
                throw new IOException("Une ressource dépasse la taille maximale d'une partie");
            }
            cur.res.add(s);
            bytes += need;
            hasStreams = true;
        }
        cur.total = bytes;
        parts.add(cur);

        int total = parts.size();
        // Part layout: header, resources back to back, lookup table, then XML.
        for (int i = 0; i < total; i++) {
            Part pt = parts.get(i);
            long off = HDR;
            for (Res r : pt.res) {
                r.newOffset = off;
                off += r.size;
            }
            long ltOff = off;
            byte[] lt = new byte[pt.res.size() * ENT];
            int q = 0;
            for (Res r : pt.res) {
                put64(lt, q, r.rawSizeFlags);
                put64(lt, q + 8, r.newOffset);
                put64(lt, q + 16, r.orig);
                // Part numbers are 1-based.
                put16(lt, q + 24, i + 1);
                put32(lt, q + 26, r.refcount);
                System.arraycopy(r.hash, 0, lt, q + 30, 20);
                q += ENT;
            }
            long xmlOff = ltOff + lt.length;

            byte[] h = hdr.clone();
            put32(h, 16, (int) (le32(hdr, 16) | SPANNED));
            // Part number at 40, total part count at 42.
            put16(h, 40, i + 1);
            put16(h, 42, total);
            put64(h, 48, lt.length);
            put64(h, 56, ltOff);
            // Original size of the lookup table equals its stored size; the XML keeps its source
            // size fields.
            put64(h, 64, lt.length);
            put64(h, 72, le64(hdr, 72));
            put64(h, 80, xmlOff);
            put64(h, 88, le64(hdr, 88));
            // Clears the boot metadata header and, below, the integrity table header.
            for (int k = 96; k < 120; k++) {
                h[k] = 0;
            }
            put32(h, 120, 0);
            // table d'intégrité non reprise
            for (int k = 124; k < 148; k++) {
                h[k] = 0;
            }
            // image de démarrage, reportée dans la première partie
            if (i == 0 && (le64(hdr, 96) & SIZE_MASK) != 0) {
                for (Res r : pt.res) {
                    if (r.meta && r.offset == bootOff) {
                        put64(h, 96, r.rawSizeFlags);
                        put64(h, 104, r.newOffset);
                        put64(h, 112, r.orig);
                        put32(h, 120, le32(hdr, 120));
                    }
                }
            }
            pt.header = h;
            pt.lookup = lt;
            // Replaces the planning estimate with the real end of the part.
            pt.total = xmlOff + xml.length;
        }
    }

    public int partCount() {
        return parts.size();
    }

    public long partSize(int i) {
        return parts.get(i).total;
    }

    /** base.swm, base2.swm, base3.swm, ... */
    public static String partName(String base, int i) {
        // partName("install", 0) gives install.swm, and index 2 gives install3.swm.
        return (i == 0 ? base : base + (i + 1)) + ".swm";
    }

    /** Flux de la partie {@code i} : en-tête, ressources, table, XML. */
    public InputStream openPart(int i) {
        Part pt = parts.get(i);
        final List<Object> items = new ArrayList<>();
        items.add(pt.header);
        for (Res r : pt.res) {
            items.add(r);
        }
        items.add(pt.lookup);
        items.add(xml);

        Enumeration<InputStream> en = new Enumeration<InputStream>() {
            int idx = 0;

            @Override
            public boolean hasMoreElements() {
                return idx < items.size();
            }

            @Override
            public InputStream nextElement() {
                if (idx >= items.size()) {
                    throw new NoSuchElementException();
                }
                Object o = items.get(idx++);
                try {
                    if (o instanceof byte[]) {
                        return new ByteArrayInputStream((byte[]) o);
                    }
                    Res r = (Res) o;
                    // The checked exception is wrapped because Enumeration.nextElement cannot
                    // throw it.
                    return src.slice(r.offset, r.size);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Each element is opened only when the previous stream is exhausted.
        return new SequenceInputStream(en);
    }

    // ---- little-endian ----

    private static int le16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int o) {
        return le16(b, o) | (le16(b, o + 2) << 16);
    }

    private static long le64(byte[] b, int o) {
        // le32 can be negative, so the low half is masked before combining.
        return (le32(b, o) & 0xFFFFFFFFL) | ((long) le32(b, o + 4) << 32);
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    private static void put32(byte[] b, int o, int v) {
        put16(b, o, v);
        put16(b, o + 2, v >>> 16);
    }

    private static void put64(byte[] b, int o, long v) {
        put32(b, o, (int) v);
        put32(b, o + 4, (int) (v >>> 32));
    }
}
