package fr.lantalin.pocketboot.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a bootable Windows install stick: a FAT32 boot partition filled from a
 * UDF ISO (install.wim split into .swm parts when too big for FAT32), with an
 * optional exFAT DATAS partition.
 */
public final class Installer {
    public interface Listener {
        void step(String label);

        void log(String line);

        void progress(long done, long total);
    }

    /** Opens the ISO at {@code offset}. May be called again to reconnect. */
    public interface IsoStream {
        InputStream open(long offset) throws IOException;
    }

    /**
     * The data partition holds files that the requested layout would erase;
     * {@code stage} tells whether the download staging area needed it.
     */
    public static final class DataProtectedException extends IOException {
        public final boolean stage;

        public DataProtectedException(boolean stage, String m) {
            super(m);
            this.stage = stage;
        }
    }

    /** Last measured write speed of the stick, in MB/s. */
    public static volatile double lastSpeedMbs = 0;

    private final long fatMaxFile;
    private final long wimPartBytes;
    private final int spcOverride;
    private final BlockDevice usb;
    private int maxRetries = 40;
    private long retryBaseMs = 2000;

    private final UdfReader.Source iso;
    private final Listener listener;
    private UdfReader udf;
    private Fat32 fat;
    private long done;
    private long total;
    private long lastReport;
    private long lastBeat;
    private RawIso.Checkpoint checkpoint;
    private boolean eraseAllowed;

    public void setCheckpoint(RawIso.Checkpoint cp) {
        checkpoint = cp;
    }

    /** Erasing a stick already holding user data is destructive: only when the user
     * explicitly allows it (and the stick could not be reused as is). */
    public void setEraseAllowed(boolean v) {
        eraseAllowed = v;
    }

    private String isoName = "Windows11.iso";

    private String unattendXml;

    public void setUnattend(String xml) {
        unattendXml = xml;
    }

    /** Extra files written under {@code sources\$OEM$\$1\PocketBoot}. */
    private Map<String, byte[]> payload;

    public void setPayload(Map<String, byte[]> files) {
        payload = files;
    }

    /** Download reuses the DATAS partition as staging: if an ISO download was left over and the stick has not changed, it isn't downloaded again. */
    private String resumeKey;

    public void setResumeKey(String key) {
        resumeKey = key;
    }

    public static ResumeState peek(BlockDevice usb) {
        return ResumeState.read(usb);
    }

    /**
     * Any exception during the UDF read means the volume is not valid.
     */
    private static boolean udfValid(BlockDevice dev, long isoBytes) {
        try {
            new UdfReader(RawIso.source(dev, isoBytes)).root();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The language is taken from the volume id, for example "ABC_FR-FR_X" gives "fr-fr". Without a
     * match the result is "?".
     */
    public static String langOf(UdfReader.Info in) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("_([A-Za-z]{2,3}-[A-Za-z]{2,4})(?:_|$)")
                .matcher(in.volumeId);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "?";
    }

    /** Value only if a valid UDF volume is found at the expected offset. */
    private static UdfReader.Info probeAt(BlockDevice usb, Layout lay, long offset, long maxBytes) {
        try {
            long bsz = usb.blockSize();
            // At most maxBytes are probed, and never past the end of partition 2.
            long avail = Math.min(maxBytes, lay.sectors[1] * bsz - offset);
            // Less than 4 MiB left cannot hold a volume.
            if (avail < (4L << 20)) return null;
            SubDevice sub = new SubDevice(usb, lay.start[1] + offset / bsz, avail / bsz);
            UdfReader.Info in = UdfReader.probe(RawIso.source(sub, avail / bsz * bsz));
            // A size of zero, or one larger than the room probed, is rejected before the full UDF
            // read.
            if (in == null || in.isoBytes <= 0 || in.isoBytes > avail || !udfValid(sub, in.isoBytes)) return null;
            return in;
        } catch (Exception e) {
            return null;
        }
    }

    /** Fingerprint of an already downloaded ISO. */
    private static final class Found {
        final ResumeState st;
        final long offset;
        final boolean exfat;

        Found(ResumeState st, long offset, boolean exfat) {
            this.st = st;
            this.offset = offset;
            this.exfat = exfat;
        }
    }

    /**
     * Finds a complete ISO in partition 2: the partition table gives the position
     * and type, {@link ResumeState} shortens the scan, and each candidate is only
     * accepted on a valid UDF read.
     */
    private static Found locate(BlockDevice usb) {
        Layout lay = Layout.scan(usb);
        // The layout must be MBR, partition 2 must be non-empty, and partition 2 must end inside
        // the device. Otherwise nothing is probed.
        if (!lay.mbr || lay.sectors[1] <= 0 || lay.start[1] + lay.sectors[1] > usb.blockCount()) return null;
        long bsz = usb.blockSize();

        // DATAS formatted exFAT: the ISO is a normal file.
        if (lay.type[1] == 0x07 && ExFat.isExFat(usb, lay.start[1])) {
            for (ExFat.FileRef f : ExFat.findIsos(usb, lay.start[1], lay.sectors[1])) {
                UdfReader.Info in = probeAt(usb, lay, f.offset, f.length);
                if (in != null && in.isoBytes == f.length) {
                    // The key is the language read from the volume id, followed by "|?"; both
                    // committed and total are set to the file length.
                    return new Found(ResumeState.of(langOf(in) + "|?", f.length, f.length), f.offset, true);
                }
            }
            return null;
        }

        long head = ExFat.headBytes(lay.sectors[1] * bsz);
        ResumeState st = ResumeState.read(usb);

        // Completed download: immediate re-install, no rewriting.
        if (st != null && st.iso > 0 && st.committed >= st.iso && lay.type[1] == 0xDA
                && lay.sectors[1] * bsz >= st.iso) {
            // A state written with a head places the ISO after ExFat.headBytes; otherwise it is at
            // offset 0. 0xDA is the raw-staging type.
            long off = st.headed ? head : 0;
            if (probeAt(usb, lay, off, st.iso) != null) return new Found(st, off, false);
        }

        if (st != null) return null;
        // A state that did not prove a complete ISO stops the search. So do empty partitions,
        // FAT32 (0x0B, 0x0C) and 0x07 partitions, which cannot hold a raw ISO.
        if (lay.type[1] == 0 || lay.type[1] == 0x0C || lay.type[1] == 0x0B || lay.type[1] == 0x07) return null;

        // Previously downloaded ISO written in partition 2: skip the re-download.
        long[] ls = {head, 0};
        // The position after the head is tried before offset 0.
        for (long off : ls) {
            UdfReader.Info in = probeAt(usb, lay, off, Long.MAX_VALUE);
            if (in != null) {
                return new Found(ResumeState.of(langOf(in) + "|?", in.isoBytes, in.isoBytes), off, false);
            }
        }
        return null;
    }

    /**
     * Returns the state of a complete ISO already written to the stick, or null,
     * so as not to download it again.
     */
    public static ResumeState completeIso(BlockDevice usb) {
        Found f = locate(usb);
        return f == null ? null : f.st;
    }

    public void setIsoName(String n) {
        // Characters Windows forbids in file names become '_', so "a/b:c.iso" becomes "a_b_c.iso".
        // A null or empty name keeps the default.
        if (n != null && !n.isEmpty()) isoName = n.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Measures the actual write speed to the stick by writing up to 32 MiB of
     * zeros over the zone it is about to fill.
     *
     * @return MB/s measured, 0 if not measurable
     */
    private double speedTest(BlockDevice dev, long offsetBytes, long maxEndBytes) throws IOException {
        long bsz = dev.blockSize();
        // The test writes at most 32 MiB, in whole MiB, and never past maxEndBytes. A zone under 4
        // MiB, or a negative one, returns 0 without writing.
        long len = Math.min(32 << 20, maxEndBytes - offsetBytes);
        len = (len / (1 << 20)) * (1 << 20);
        if (len < (4 << 20)) return 0;
        listener.step("Test de vitesse de la clé");

        byte[] buf = new byte[1 << 20];
        long lba = offsetBytes / bsz;
        long t0 = System.nanoTime();
        for (long w = 0; w < len; w += buf.length) {
            // This assumes the block size divides 1 MiB.
            dev.write(lba, (int) (buf.length / bsz), buf, 0);
            lba += buf.length / bsz;
        }
        dev.flush();
        // The 1 ms floor avoids dividing by zero.
        double sec = Math.max(0.001, (System.nanoTime() - t0) / 1e9);
        // The result is in decimal MB. For example, 32 MiB in 2 s gives 33.55 / 2 ≈ 16.8 MB/s.
        double mbs = (len / 1e6) / sec;
        lastSpeedMbs = mbs;
        listener.log(String.format(Locale.US,
                "Vitesse d'écriture de la clé : %.1f Mo/s (test sur %d Mio)", mbs, len >> 20));
        if (mbs < 10) {
            listener.log("Clé lente : la création peut prendre longtemps. Une clé USB 3.x récente ira bien plus vite.");
        }
        return mbs;
    }

    private final Progress counter = new Progress() {
        @Override
        public void bytes(long n) {
            done += n;
            long now = System.nanoTime();
            // Progress is reported at most every 250 ms and a trace line at most every 10 s,
            // whatever the size of each chunk.
            if (now - lastReport > 250_000_000L) {
                lastReport = now;
                listener.progress(done, total);
            }
            // Periodic trace line as a sign of life.
            if (now - lastBeat > 10_000_000_000L) {
                lastBeat = now;
                Trace.t("progression : " + (done >> 20) + " / " + (total >> 20) + " Mio");
            }
        }
    };

    public Installer(BlockDevice usb, UdfReader.Source iso, Listener listener) {
        // The FAT32 file size limit is 0xFFFFFFFF bytes (4 GiB minus one). The default .swm part
        // size, 3,984,588,800 bytes, stays below that limit, so each part fits in one FAT32 file.
        this(usb, iso, listener, Fat32.MAX_FILE, 3_984_588_800L, 0);
    }

    public Installer(BlockDevice usb, UdfReader.Source iso, Listener listener,
                     long fatMaxFile, long wimPartBytes, int spcOverride) {
        this.usb = usb;
        this.iso = iso;
        this.listener = listener;
        this.fatMaxFile = fatMaxFile;
        this.wimPartBytes = wimPartBytes;
        this.spcOverride = spcOverride;
    }

    /** Retry count and base backoff delay for download reconnections. */
    public void setRetry(int maxAttempts, long baseDelayMs) {
        maxRetries = maxAttempts;
        retryBaseMs = baseDelayMs;
    }

    public void run(String label) throws IOException {
        listener.step("Lecture de l'ISO");
        udf = new UdfReader(iso);
        total = measure(udf.root(), "");
        listener.log("Taille à copier : " + (total >> 20) + " Mio");

        // The boot partition must hold the files plus a 64 MiB margin to be reused.
        Layout lay = Layout.scan(usb);
        // First partition big enough: reformatting it is enough and the others
        // are left untouched.
        if (lay.bootReusable(total + (64 << 20))) {
            listener.step("Formatage de la première partition (FAT32) — les autres partitions sont conservées");
            listener.log("Partitions existantes conservées : " + lay.others()
                    + " autre(s) partition(s) non touchée(s)");
            // The partition type is set to 0x0C before formatting.
            Mbr.patch(usb, 0, 0x0C, true);
            // The speed test covers the last 40 MiB of the partition and runs before the FAT32
            // format.
            speedTest(new SubDevice(usb, lay.start[0], lay.sectors[0]),
                    Math.max(0, lay.sectors[0] * usb.blockSize() - (40 << 20)),
                    lay.sectors[0] * usb.blockSize());
            fat = new Fat32(usb, lay.start[0], lay.sectors[0], label, spcOverride);
        } else {
            // Repartitioning would erase a data partition holding files.
            if (lay.userData && !eraseAllowed) {
                throw new DataProtectedException(false,
                        "La partition de données contient des fichiers et la partition FAT32 est trop petite : repartitionner les effacerait");
            }
            listener.step("Partitionnement et formatage FAT32");
            long start = Mbr.partitionStart(usb);
            long size = usb.blockCount() - start;
            Mbr.write(usb, start, size);
            speedTest(new SubDevice(usb, start, size), Math.max(0, size * usb.blockSize() - (40 << 20)),
                    size * usb.blockSize());
            fat = new Fat32(usb, start, size, label, spcOverride);
        }

        copyAndFinish();
        listener.step("Clé prête");
    }

    // --- Direct mode: the ISO is read over the network and copied straight to the stick ---

    /**
     * Reads the source ISO from the network and copies its files directly onto
     * the FAT32 boot partition, without staging the image on the stick.
     *
     * @param isoBytes full size of the source image
     * @param fetcher  range fetcher handed to {@link HttpIsoSource}
     * @throws DirectUnavailable      if the end of the ISO cannot be read from the source
     * @throws DataProtectedException if repartitioning would erase a data partition holding files
     */
    public void runDirect(String label, long isoBytes, IsoStream stream, HttpIsoSource.RangeFetcher fetcher) throws IOException {
        // The source must first deliver the end of the file, otherwise direct
        // mode is unavailable.
        long probeStart = isoBytes - 2048;
        try {
            // For images under 2048 bytes the probe starts at 0. One byte read from the end of the
            // image is enough to prove the range is served.
            InputStream t = stream.open(Math.max(0, probeStart));
            try {
                if (t.read() < 0) throw new IOException("flux vide");
            } finally {
                try {
                    t.close();
                } catch (IOException ignored) {
                }
            }
        } catch (ResumableDownload.FatalException e) {
            // A fatal download error passes through unchanged instead of becoming
            // DirectUnavailable.
            throw e;
        } catch (IOException e) {
            // A failure caused by cancellation is reported as Stopped.
            if (Cancel.requested()) throw new Cancel.Stopped();
            throw new DirectUnavailable(e.getMessage());
        }
        // The HttpIsoSource is closed by the finally block below, on success and on failure alike.
        HttpIsoSource src = new HttpIsoSource(stream, fetcher, isoBytes, maxRetries, retryBaseMs);
        try {
            listener.step("Lecture de l'ISO");
            udf = new UdfReader(src);
            total = measure(udf.root(), "");
            listener.log("Taille à copier : " + (total >> 20) + " Mio (lecture directe de l'ISO sur le réseau)");

            long bsz = usb.blockSize();
            long usbTotal = usb.blockCount() * bsz;
            Layout lay = Layout.scan(usb);
            if (lay.bootReusable(total + (64 << 20))) {
                // First partition big enough: reformat in place, other partitions kept.
                listener.step("Formatage de la première partition (FAT32) — les autres partitions sont conservées");
                listener.log("Partitions existantes conservées : " + lay.others()
                        + " autre(s) partition(s) non touchée(s)");
                Mbr.patch(usb, 0, 0x0C, true);
                speedTest(new SubDevice(usb, lay.start[0], lay.sectors[0]),
                        Math.max(0, lay.sectors[0] * bsz - (40 << 20)), lay.sectors[0] * bsz);
                fat = new Fat32(usb, lay.start[0], lay.sectors[0], label, spcOverride);
            } else {
                // Repartitioning would erase a data partition holding files.
                if (lay.userData && !eraseAllowed) {
                    throw new DataProtectedException(false,
                            "La partition de données contient des fichiers et la partition FAT32 est trop petite : repartitionner les effacerait");
                }
                // Sticks of 28 GiB or more with enough room get a separate DATAS partition.
                SpacePlan p = SpacePlan.compute(isoBytes, 0, usbTotal, usb.blockSize());
                long start = Mbr.partitionStart(usb);
                // A separate DATAS partition is created only on sticks of at least 28 GiB that
                // keep 2 GiB above the boot-only need.
                if (usbTotal < (28L << 30) || p.usbBytes < p.usbNeedBootOnly + (2L << 30)) {
                    listener.step("Partitionnement et formatage FAT32");
                    long size = usb.blockCount() - start;
                    Mbr.write(usb, start, size);
                    speedTest(new SubDevice(usb, start, size), Math.max(0, size * bsz - (40 << 20)), size * bsz);
                    fat = new Fat32(usb, start, size, label, spcOverride);
                } else {
                    listener.step("Création des partitions");
                    Mbr.writeTwo(usb, p.bootStart, p.bootSectors, p.stageStart, p.stageSectors);
                    listener.log("Démarrage : " + (p.bootSectors * bsz >> 20) + " Mio — Données (DATAS) : "
                            + (p.stageSectors * bsz >> 20) + " Mio");
                    speedTest(new SubDevice(usb, p.bootStart, p.bootSectors), Math.max(0, p.bootSectors * bsz - (40 << 20)), p.bootSectors * bsz);
                    listener.step("Formatage de la partition de démarrage (FAT32)");
                    fat = new Fat32(usb, p.bootStart, p.bootSectors, label, spcOverride);
                    // DATAS is formatted at the end, after the copy
                    this.directDatas = new long[]{p.stageStart, p.stageSectors};
                }
            }
            copyLabel = "Téléchargement et écriture directs";
            done = 0;
            lastReport = 0;
            copyAndFinish();
            // Deferred DATAS formatting
            if (directDatas != null) {
                listener.step("Préparation de la partition de données DATAS (exFAT, vide)");
                ExFat.formatEmpty(usb, directDatas[0], directDatas[1], "DATAS");
                // The type becomes 0x07 only once the exFAT volume is written.
                Mbr.patch(usb, 1, 0x07, false);
            }
            usb.flush();
            listener.step("Clé prête");
        } finally {
            src.close();
        }
    }

    private long[] directDatas;
    private String copyLabel;

    // --- Two stages: download to a staging partition, then copy to FAT32 ---

    public static final class DirectUnavailable extends IOException {
        public DirectUnavailable(String m) {
            super(m);
        }
    }

    /** Staging mode: download to the second partition, then copy to the boot partition. */
    public void runStaged(String label, long isoBytes, IsoStream stream, boolean dropStage) throws IOException {
        runStaged(label, isoBytes, stream, dropStage, 0, 0);
    }

    public void runStaged(String label, long isoBytes, IsoStream stream, boolean dropStage,
                          long bootMargin, long resumeFrom) throws IOException {

        long usbTotal = usb.blockCount() * usb.blockSize();
        if (bootMargin <= 0) bootMargin = SpacePlan.marginFor(isoBytes, usbTotal);
        SpacePlan p = SpacePlan.compute(isoBytes, 0, usbTotal, usb.blockSize(), bootMargin);
        long bsz = usb.blockSize();
        long bootBytes = p.bootSectors * bsz;
        long stageBytes = p.stageSectors * bsz;
        Layout lay = Layout.scan(usb);
        long chunk = RawIso.chunkBytes(usb);
        // The stick already carries this exact download: it is used as it stands.
        Found fnd = null;
        boolean legacyRaw = false;
        if (resumeKey != null) {
            ResumeState st = ResumeState.read(usb);
            // Progress is resumed only when both the key and the ISO size match the stored state.
            // Any mismatch restarts from 0.
            if (st != null && st.key.equals(resumeKey) && st.iso == isoBytes) {
                resumeFrom = st.committed;
            } else {
                resumeFrom = 0;
            }
            // Not trusted on its own: the UDF read is the proof.
            if (resumeFrom == 0 || resumeFrom >= isoBytes) {
                // ResumeState alone is not believed. Only an ISO that locate reads as valid UDF,
                // with the same size, counts as complete.
                Found f = locate(usb);
                if (f != null && f.st.iso == isoBytes) {
                    fnd = f;
                    resumeFrom = isoBytes;
                }
            }
            if (fnd != null) {
                // A raw image is marked 0xDA so locate keeps recognising it. A file inside an
                // exFAT DATAS keeps type 0x07.
                if (!fnd.exfat && lay.type[1] != 0xDA) { // file over an exFAT DATAS is kept
                    Mbr.patch(usb, 1, 0xDA, false);
                    lay = Layout.scan(usb);
                }
                listener.log(fnd.exfat
                        ? "ISO déjà présente comme fichier sur la partition DATAS : pas de nouveau téléchargement"
                        : "ISO Windows retrouvée sur la partition 2 de la clé : pas de nouveau téléchargement");
                // An image found at offset 0 has no exFAT head and must stay where it is.
                legacyRaw = !fnd.exfat && fnd.offset == 0;
            } else {
                // State of another download: abandoned.
                if (st != null && resumeFrom == 0) {
                    listener.log("Un autre téléchargement inachevé était sur la clé : il est abandonné");
                }
                // Partial download written without the exFAT head: resumed at offset 0.
                if (st != null && resumeFrom > 0 && !st.headed) legacyRaw = true;
            }
        }
        boolean complete = fnd != null;
        // A claimed size at or past the end, but not proven by UDF, is restarted from 0.
        if (!complete && resumeFrom >= isoBytes) resumeFrom = 0;
        // A resume is rounded down to a RawIso chunk boundary. For example, with 8 MiB chunks, 100
        // MiB committed resumes at 96 MiB.
        if (!complete) resumeFrom = (resumeFrom / chunk) * chunk; // resume on a chunk boundary

        // Reusable as is? Same download, sizes compatible with the stick.
        boolean fresh = false;
        // The boot partition must hold the ISO plus 512 MiB, rounded up to a MiB, but it is never
        // asked to exceed the planned size.
        long reuseBytes = Math.min(bootBytes, SpacePlan.up(isoBytes + SpacePlan.BOOT_MARGIN, 1 << 20));
        long headNow = fnd != null && fnd.exfat ? fnd.offset : (legacyRaw ? 0 : ExFat.headBytes(lay.sectors[1] * bsz));
        // The expected partition 2 type depends on whether the ISO is an exFAT file (0x07) or raw
        // data (0xDA).
        boolean typeOk = fnd != null && fnd.exfat ? lay.type[1] == 0x07 : lay.type[1] == 0xDA;
        long bootStart, bootSectors, stageStart, stageSectors;
        // Reuse requires partial progress, a boot slot of the right size, the right type, and room
        // for the head, the ISO and 1 MiB. Failing any of these restarts the download.
        if (resumeFrom > 0 && lay.bootSlot(reuseBytes) && typeOk
                && lay.stageReusable(headNow + SpacePlan.up(isoBytes, 1) + (1 << 20))) {
            bootStart = lay.start[0];
            bootSectors = lay.sectors[0];
            stageStart = lay.start[1];
            stageSectors = lay.sectors[1];
        } else {
            if (resumeFrom > 0) {
                // The stick changed: everything is started again.
                listener.log("La clé a changé : le téléchargement repart de zéro");
                resumeFrom = 0;
                complete = false;
                fnd = null;
                legacyRaw = false;
            }
            // Staging needs the ISO, 1 MiB spare and the exFAT head.
            long minStage = SpacePlan.up(isoBytes, 1 << 20) + (1 << 20) + ExFat.headBytes(lay.sectors[1] * bsz);
            // A data partition holding files cannot serve as staging.
            if (lay.userData && !eraseAllowed)
                throw new DataProtectedException(true, "La partition de données contient des fichiers : elle ne peut pas servir de zone de téléchargement");
            // The staging size needed is the ISO rounded to a MiB, 1 MiB spare and the exFAT head.
            // When the current partitions already fit, they are kept and no table is rewritten.
            if (lay.bootReusable(reuseBytes) && lay.stageReusable(minStage)) {
                // Existing layout still good: nothing is rewritten. The second
                // partition serves for the download then is emptied.
                bootStart = lay.start[0];
                bootSectors = lay.sectors[0];
                stageStart = lay.start[1];
                stageSectors = lay.sectors[1];
                listener.log("Partitions existantes conservées : la partition 2 sert au téléchargement puis est remise à vide");
            } else {
                // Only a plan in USB_STAGE mode has the boot and stage positions needed to
                // repartition.
                if (p.mode != SpacePlan.Mode.USB_STAGE) {
                    throw new IOException("Clé trop petite pour le mode partition de téléchargement : " +
                            (p.usbNeedStage >> 20) + " Mio nécessaires");
                }
                bootStart = p.bootStart;
                bootSectors = p.bootSectors;
                stageStart = p.stageStart;
                stageSectors = p.stageSectors;
                fresh = true;
            }
        }
        // Positions of the ISO in the staging.
        boolean keepFile = fnd != null && fnd.exfat;
        // The ISO sits headB bytes into partition 2. This is the file offset when an exFAT file is
        // reused, 0 for an image written without a head, and otherwise the room ExFat.headBytes
        // reserves so the image can later become a file in place without being moved.
        long headB = keepFile ? fnd.offset : (legacyRaw ? 0 : ExFat.headBytes(stageSectors * bsz));
        // The offset is converted with integer division, so headB is expected to be a whole number
        // of blocks.
        SubDevice stage = new SubDevice(usb, stageStart + headB / bsz, stageSectors - headB / bsz);

        // Resume state is kept only for a raw download with room to spare.
        boolean withState = resumeKey != null && !keepFile && stageSectors * bsz >= headB + isoBytes + (1 << 20);
        // When starting from zero, the table is rewritten if the layout is new. Otherwise only the
        // types are patched: partition 2 becomes 0xDA, the type locate requires for a raw ISO.
        if (resumeFrom == 0) {
            if (fresh) {
                listener.step("Création des partitions");
                Mbr.writeTwo(usb, bootStart, bootSectors, stageStart, stageSectors);
            } else {
                // Existing partition bounds are kept; only the type bytes change.
                Mbr.patch(usb, 1, 0xDA, false);
                Mbr.patch(usb, 0, 0x0C, true);
            }
            listener.log("Démarrage : " + (bootSectors * bsz >> 20) + " Mio — Téléchargement puis données : "
                    + (stageSectors * bsz >> 20) + " Mio");
            listener.step("Formatage de la partition de démarrage (FAT32)");
            fat = new Fat32(usb, bootStart, bootSectors, label, spcOverride);
        } else {
            listener.log("Reprise du téléchargement à " + (resumeFrom >> 20) + " Mio");
        }
        // The speed test writes zeros from resumeFrom onward, which is exactly where the download
        // writes next, so no downloaded byte is lost. It is skipped when the ISO is already
        // complete, because it would overwrite the image that is about to be reused.
        if (!complete) speedTest(stage, resumeFrom, stageSectors * bsz - headB - (1 << 20));

        listener.step("Téléchargement de l'ISO vers la clé");
        total = isoBytes;
        done = resumeFrom;
        lastReport = 0;
        long[] committed = {resumeFrom};
        long[] stateAt = {resumeFrom}; // last position saved in the resume state
        if (withState) ResumeState.write(usb, stageStart, stageSectors, resumeKey, isoBytes, resumeFrom);
        RawIso.Checkpoint cp = new RawIso.Checkpoint() {
            @Override
            public void committed(long bytes) {
                committed[0] = bytes;
                // The resume state is rewritten at most every 16 MiB of committed data. A failed
                // write is ignored, so the download goes on with the older state.
                if (withState && bytes - stateAt[0] >= (16 << 20)) {
                    try {
                        ResumeState.write(usb, stageStart, stageSectors, resumeKey, isoBytes, bytes);
                        stateAt[0] = bytes;
                    } catch (IOException ignored) {
                    }
                }
                // The caller's checkpoint sees every commit, not only those that were saved.
                if (Installer.this.checkpoint != null) Installer.this.checkpoint.committed(bytes);
            }
        };
        long got = complete ? isoBytes : 0;
        int failures = 0;
        while (!complete) {
            long startedAt = committed[0];
            try {
                InputStream in;
                try {
                    in = stream.open(committed[0]);
                } catch (ResumableDownload.FatalException e) {
                    throw e;
                } catch (IOException oe) {
                    // Failures to open the stream become SourceException so they are retried like
                    // a cut mid-stream. FatalException is rethrown and is never retried.
                    throw new RawIso.SourceException(oe);
                }
                try {
                    done = committed[0];

                    got = RawIso.write(stage, in, committed[0], isoBytes, counter, cp);
                } finally {
                    // Closed before any reconnection.
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                // A stream that ended early still leaves here; got is checked against isoBytes
                // below.
                break;
            } catch (RawIso.SourceException e) {
                if (Cancel.requested()) throw new Cancel.Stopped();
                if (withState) {
                    try {
                        ResumeState.write(usb, stageStart, stageSectors, resumeKey, isoBytes, committed[0]);
                        stateAt[0] = committed[0];
                    } catch (IOException ignored) {
                    }
                }
                if (committed[0] > startedAt) failures = 0;
                // Any progress since the previous attempt resets the count, so only maxRetries
                // failures in a row without progress abandon the download.
                if (++failures > maxRetries)
                    throw new IOException("Téléchargement abandonné après " + maxRetries + " tentatives : " + e.getMessage());
                // The backoff doubles per consecutive failure and is capped at 30 s. With a 2000
                // ms base the waits are 2, 4, 8, 16, 30, 30… s. The shift is limited to 6 so the
                // delay never overflows.
                long wait = Math.min(30_000, retryBaseMs << Math.min(failures - 1, 6));
                listener.log("Connexion perdue à " + (committed[0] >> 20) + " Mio — reprise dans "
                        + Math.max(1, wait / 1000) + " s (tentative " + failures + ")");
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored before giving up.
                    throw new IOException("Interrompu");
                }
            }
        }
        // A final state with committed equal to the ISO size is what lets locate offer an
        // immediate re-install later.
        if (withState && got == isoBytes) {
            try {
                ResumeState.write(usb, stageStart, stageSectors, resumeKey, isoBytes, isoBytes);
            } catch (IOException ignored) {
            }
        }
        // A short download fails here, after its state was saved for a later resume.
        if (got != isoBytes) throw new IOException("Téléchargement incomplet : " + got + " / " + isoBytes + " octets");
        listener.progress(total, total);

        listener.step("Lecture de l'ISO");
        udf = new UdfReader(RawIso.source(stage, got));
        done = 0;
        lastReport = 0;
        total = measure(udf.root(), "");
        // Fat is null when a resume skipped the initial formatting, so the boot partition is
        // formatted only now.
        if (fat == null) {
            fat = new Fat32(usb, bootStart, bootSectors, label, spcOverride);
        }
        copyAndFinish();

        if (dropStage) {
            listener.step("Libération de la partition de téléchargement");
            // Rewriting a single-partition table drops partition 2 and the downloaded image with
            // it.
            Mbr.write(usb, bootStart, bootSectors);
        } else if (keepFile) {
            listener.log("La partition DATAS et l'ISO qu'elle contient sont conservées");
        } else if (headB == 0) {
            listener.step("Préparation de la partition de données DATAS (exFAT, vide)");
            // The state is cleared first so a later run does not look for a download that
            // formatting erased.
            ResumeState.clear(usb, stageStart, stageSectors); // reformatted: the download is gone
            ExFat.formatEmpty(usb, stageStart, stageSectors, "DATAS");
            Mbr.patch(usb, 1, 0x07, false);
        } else {
            listener.step("Partition de données DATAS (exFAT) : l'ISO y reste comme fichier");
            ResumeState.clear(usb, stageStart, stageSectors);
            // The downloaded ISO stays in place as a file of the exFAT volume.
            ExFat.format(usb, stageStart, stageSectors, "DATAS", headB, isoName, isoBytes);
            // The partition type is switched to 0x07 only after the exFAT volume exists.
            Mbr.patch(usb, 1, 0x07, false);
        }
        usb.flush();
        listener.step("Clé prête");
    }

    private void copyAndFinish() throws IOException {
        // A zero total is measured again before the space check.
        if (total == 0) total = measure(udf.root(), "");
        // Copying stops before any file is written if the free space cannot hold every counted
        // byte.
        if (fat.freeBytes() < total) {
            throw new IOException("Clé trop petite : " + (fat.freeBytes() >> 20)
                    + " Mio disponibles, " + (total >> 20) + " Mio nécessaires");
        }
        listener.step(copyLabel != null ? copyLabel : "Copie des fichiers");
        copyDir(udf.root(), fat.root, "");
        if (unattendXml != null) {
            byte[] ux = unattendXml.getBytes("UTF-8");
            // One spare cluster is required beyond the file length.
            if (fat.freeBytes() >= ux.length + fat.clusterBytes()) {
                fat.addFile(fat.root, "autounattend.xml", ux.length,
                        new ByteArrayInputStream(ux), null);
                listener.log("Réponses automatiques écrites : autounattend.xml");
            } else {
                listener.log("Pas de place pour autounattend.xml : ignoré");
            }
        }
        listener.step("Finalisation (écriture des tables, vidage du cache)");
        fat.finish();
        listener.progress(total, total);
    }

    /** Writes the first-boot files to {@code sources\$OEM$\$1\PocketBoot\}. */
    private void writePayload(Fat32.Dir sources) throws IOException {
        long need = 0;
        // Each payload file is counted with one extra cluster. Four more clusters cover the three
        // new directories.
        for (byte[] b : payload.values()) need += b.length + fat.clusterBytes();
        if (fat.freeBytes() < 4L * fat.clusterBytes() + need) {
            listener.log("Pas de place pour les fichiers du premier démarrage : ignoré");
            return;
        }
        Fat32.Dir d = fat.mkdir(fat.mkdir(fat.mkdir(sources, "$OEM$"), "$1"), "PocketBoot");
        for (Map.Entry<String, byte[]> e : payload.entrySet()) {
            fat.addFile(d, e.getKey(), e.getValue().length,
                    new ByteArrayInputStream(e.getValue()), null);
        }
        listener.log("Fichiers du premier démarrage écrits : sources\\$OEM$\\$1\\PocketBoot");
    }

    // --- Recursive copy ---

    private static boolean skip(String name) {
        // The same rule serves measure and copyDir, so skipped files never enter the total.
        return name.equalsIgnoreCase("autorun.inf");
    }

    private long measure(UdfReader.Node dir, String path) throws IOException {
        long sum = 0;
        for (UdfReader.Entry e : udf.list(dir)) {
            if (e.isDir) {
                sum += measure(e.node(), path + "/" + e.name);
            } else if (!skip(e.name)) {
                sum += e.node().size;
            }
        }
        return sum;
    }

    private void copyDir(UdfReader.Node dir, Fat32.Dir out, String path) throws IOException {
        for (UdfReader.Entry e : udf.list(dir)) {
            if (e.isDir) {
                Fat32.Dir sub = fat.mkdir(out, e.name);
                copyDir(e.node(), sub, path + "/" + e.name);
                continue;
            }
            if (skip(e.name)) {
                listener.log("Ignoré : " + path + "/" + e.name);
                continue;
            }
            UdfReader.Node n = e.node();
            // Only \sources\install.wim is split. Any other file over the limit fails the whole
            // copy.
            if (n.size > fatMaxFile && e.name.equalsIgnoreCase("install.wim")
                    && path.equalsIgnoreCase("/sources")) {
                splitWim(n, out);
            } else if (n.size > fatMaxFile) {
                throw new IOException("Fichier trop gros pour FAT32 : " + path + "/" + e.name);
            } else {
                listener.log("Copie : " + path + "/" + e.name);
                try (InputStream in = udf.open(n)) {
                    fat.addFile(out, e.name, n.size, in, counter);
                }
            }
        }
        // The payload is written after the ISO's own sources files, so it uses the space left
        // over.
        if (payload != null && path.equalsIgnoreCase("/sources")) writePayload(out);
    }

    private void splitWim(UdfReader.Node n, Fat32.Dir out) throws IOException {
        listener.log("install.wim dépasse 4 Gio : découpage en parties .swm");
        WimSplitter sp = new WimSplitter(new WimSplitter.RandomRead() {
            @Override
            public long length() {
                return n.size;
            }

            @Override
            public byte[] read(long pos, int len) throws IOException {
                byte[] b = new byte[len];
                try (InputStream in = udf.open(n, pos, len)) {
                    int g = 0;
                    // A slice may return fewer bytes per read, so the loop fills the whole buffer
                    // and treats an early end as an error.
                    while (g < len) {
                        int r = in.read(b, g, len - g);
                        if (r < 0) throw new IOException("Fin inattendue du WIM");
                        g += r;
                    }
                }
                return b;
            }

            @Override
            public InputStream slice(long pos, long len) {
                return udf.open(n, pos, len);
            }
        }, wimPartBytes);
        // The part sizes replace install.wim in the total, keeping the percentage right.
        long extra = 0;
        for (int i = 0; i < sp.partCount(); i++) extra += sp.partSize(i);
        total += extra - n.size;
        for (int i = 0; i < sp.partCount(); i++) {
            // Part names come from WimSplitter.partName for index i.
            String name = WimSplitter.partName("install", i);
            listener.log("Écriture : /sources/" + name);
            try (InputStream in = sp.openPart(i)) {
                fat.addFile(out, name, sp.partSize(i), in, counter);
            }
        }
    }
}
