package fr.lantalin.pocketboot.core;

/**
 * Decision on how to lay out a boot medium for an image, given the image
 * size, the free space on the phone and the USB capacity.
 * <p>
 * Modes:
 * <ul>
 *   <li>{@link Mode#PHONE}: the image is staged on the phone.</li>
 *   <li>{@link Mode#USB_STAGE}: the image is staged in an exFAT partition
 *       on the USB device itself.</li>
 *   <li>{@link Mode#IMPOSSIBLE}: neither fits.</li>
 * </ul>
 * Both lay the boot partition out first, at a 1 MiB boundary, followed by
 * the data partition.
 */
public final class SpacePlan {

    public static final long MIB = 1024 * 1024;
    /** Free space kept when staging on the phone (slack). */
    public static final long PHONE_MARGIN = 256 * MIB;
    /** Default margin added to the image in the boot partition
     *  (see {@link #marginFor}). */
    public static final long BOOT_MARGIN = 512 * MIB;
    /** Wider margin, used when the USB capacity can afford it. */
    public static final long BOOT_MARGIN_WIDE = 2048 * MIB;
    /** From this USB capacity on, USB staging is preferred over staging
     *  on the phone. */
    public static final long USB_STAGE_MIN = 28L * 1024 * MIB;

    /**
     * Margin added to the image in the boot partition: the wide margin if
     * the USB capacity holds the boot partition with that margin plus the
     * image again (each rounded up to 1 MiB, plus 1 MiB) and the exFAT
     * head; otherwise the default margin.
     */
    public static long marginFor(long isoSize, long usbTotal) {
        long usbStaged = up(isoSize + BOOT_MARGIN_WIDE, MIB) + MIB
                + up(isoSize, MIB) + MIB + ExFat.headBytes(usbTotal);
        return (usbTotal < usbStaged) ? BOOT_MARGIN : BOOT_MARGIN_WIDE;
    }

    public enum Mode { PHONE, USB_STAGE, IMPOSSIBLE }

    public final Mode mode;
    public final long isoBytes, phoneFree, usbBytes;
    /** Minimum phone free space required (PHONE mode). */
    public final long phoneNeed;
    /** Minimum USB size required for USB staging. */
    public final long usbNeedStage;
    /** Minimum USB size required for the boot partition only (no USB staging). */
    public final long usbNeedBootOnly;

    // Layout (in sectors):
    //   [1 MiB][ boot partition: image + margin ][ data partition ]
    public final long bootStart, bootSectors;   // boot partition
    public final long stageStart, stageSectors; // data partition

    private SpacePlan(Mode m, long iso, long pf, long usb, long pn, long un, long bn,
                      long bs, long bSec, long ss, long sSec) {
        mode = m; isoBytes = iso; phoneFree = pf; usbBytes = usb;
        phoneNeed = pn; usbNeedStage = un; usbNeedBootOnly = bn;
        bootStart = bs; bootSectors = bSec; stageStart = ss; stageSectors = sSec;
    }

    public static long up(long v, long a) { return ((v + a - 1) / a) * a; }

    public static SpacePlan compute(long isoSize, long phoneFree, long usbTotal, int sectorSize) {
        return compute(isoSize, phoneFree, usbTotal, sectorSize, marginFor(isoSize, usbTotal));
    }

    public static SpacePlan compute(long isoSize, long phoneFree, long usbTotal, int sectorSize,
                                    long margin) {
        long phoneNeed = isoSize + PHONE_MARGIN;                 // prudent staging on the phone
        long bootBytes = up(isoSize + margin, MIB);              // padded boot partition
        long stageBytes = up(isoSize, MIB) + MIB + ExFat.headBytes(usbTotal); // exFAT sized to the USB
        long usbStage = bootBytes + MIB + stageBytes;
        long usbBoot  = bootBytes + MIB;

        // Layout (identical for both modes).
        long bootStart = MIB / sectorSize;
        long bootSec   = Math.min(bootBytes / sectorSize, 0xFFFFFFFFL);
        long stageStart = bootStart + bootSec;
        long cap = 0xFFFFFFFFL; // 32-bit sector count
        long stageSec;
        {
            long wanted = Math.max(stageBytes / sectorSize,
                    (usbTotal / sectorSize) - stageStart);
            stageSec = Math.min(wanted, cap - stageStart);

            if (usbTotal < usbStage)
                stageSec = Math.min((usbTotal / sectorSize) - stageStart, cap - stageStart);
        }

        Mode mode;
        // USB staging first when the USB holds it and is at least USB_STAGE_MIN;
        // otherwise phone staging if possible; otherwise USB staging if it fits;
        // otherwise impossible.
        if (usbTotal >= usbStage && usbTotal >= USB_STAGE_MIN) mode = Mode.USB_STAGE;
        else if (phoneFree >= phoneNeed && usbTotal >= usbBoot) mode = Mode.PHONE;
        else if (usbTotal >= usbStage) mode = Mode.USB_STAGE;
        else mode = Mode.IMPOSSIBLE;
        return new SpacePlan(mode, isoSize, phoneFree, usbTotal,
                phoneNeed, usbStage, usbBoot, bootStart, bootSec, stageStart, stageSec);
    }
}
