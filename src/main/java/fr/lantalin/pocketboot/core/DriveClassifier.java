package fr.lantalin.pocketboot.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Devine le type d'un support USB (clé, SSD, disque dur) à partir de ce qu'il
 * annonce : rotation, amovibilité, noms, pont USB et capacité.
 */
public final class DriveClassifier {
    public enum Kind { FLASH, SSD, HDD, DISK }

    /**
     * Rotation defaults to -1. That value scores nothing and, unlike 0, adds no "not reported"
     * reason.
     */
    public static final class Facts {
        public long capacityBytes;
        /** Vitesse de rotation annoncée (tr/min) ; 1 = pas de plateaux (SSD), 0 = non communiquée. */
        public int rotation = -1;
        /** Support amovible annoncé (incertain si {@link #removableKnown} faux). */
        public boolean removable;
        public boolean removableKnown;
        public String scsiVendor = "", scsiProduct = "";
        public String usbManufacturer = "", usbProduct = "";
        public int vendorId, productId;
        public String usbVersion = "";
    }

    public static final class Result {
        public Kind kind;
        /** Écart entre les indices retenu et son rival : &lt; 3 = peu fiable. */
        public int margin;
        /** Raisons lisibles, dans l'ordre où elles ont compté. */
        public final List<String> reasons = new ArrayList<>();

        public boolean sure() { return margin >= 3; }
    }

    // Mots par catégorie. Les mots courts sans espace sont cherchés comme
    // jeton exact, les autres en sous-chaîne.
    private static final String[] SSD_WORDS = {"ssd", "nvme", "portable ssd",
            "t5", "t7", "t9", "x6", "x9", "x10", "pssd", "extreme pro",
            "extreme portable", "rugged ssd", "my passport ssd", "crucial x",
            "bx500", "mx500", "970", "980", "990"};
    private static final String[] HDD_WORDS = {"hdd", "hard", "passport",
            "elements", "expansion", "backup plus", "my book", "basics", "touro",
            "canvio", "one touch", "barracuda"};
    private static final String[] FLASH_WORDS = {"cruzer", "ultra fit", "ultra flair",
            "datatraveler", "jetflash", "flash", "usb stick", "store n go",
            "transmemory", "exodia", "voyager", "u disk", "pen drive"};
    // Vendor ID de ponts USB de boîtiers externes.
    private static final int[] BRIDGE_VIDS = {0x152D, 0x174C, 0x0BDA, 0x067B, 0x1F75, 0x2537, 0x0480};

    private DriveClassifier() {}

    /**
     * Short single words must equal a whole token, so "t7" matches "samsung t7" but not "t75".
     * Longer or spaced words match anywhere, so "flash" also hits "flashdrive".
     */
    private static boolean has(String hay, String[] words) {
        Set<String> tokens = new HashSet<>(
                Arrays.asList(hay.split("[^a-z0-9]+")));
        for (String w : words)
            if (w.length() < 5 && w.indexOf(' ') < 0) {
                if (tokens.contains(w)) return true;
            } else if (hay.contains(w)) return true;
        return false;
    }

    /** Capacité lisible : en « To » avec une décimale dès 1 Tio, sinon en
     * « Go » entiers arrondis. */
    private static String capacityText(long b) {
        // Switches to To at exactly 1 TiB. For example, 500 000 000 000 bytes shows as "466 Go".
        double t = b / (1024.0 * 1024 * 1024 * 1024);
        if (t >= 1) return String.format(Locale.ROOT, "%.1f To", t);
        return String.format(Locale.ROOT, "%d Go",
                Math.round(b / (1024.0 * 1024 * 1024)));
    }

    public static Result classify(Facts f) {
        Result r = new Result();
        // Each hint adds points. Disk versus flash decides the kind, and hdd versus ssd only picks
        // which disk.
        int hdd = 0, ssd = 0, flash = 0, disk = 0;
        // The locale-independent lowercase keeps matching stable, and the trailing space ends the
        // last word.
        String name = (f.scsiVendor + " " + f.scsiProduct + " "
                + f.usbManufacturer + " " + f.usbProduct).toLowerCase(Locale.ROOT) + " ";

        // la preuve la plus directe : vitesse de rotation annoncée.
        if (f.rotation > 1) { hdd += 6; disk += 4; r.reasons.add("Plateaux tournants annoncés (" + f.rotation + " tr/min)"); }
        else if (f.rotation == 1) { ssd += 5; disk += 2; r.reasons.add("Mémoire non rotative annoncée (SSD)"); }

        // amovibilité : un support amovible plaide clé, un support fixe plaide disque.
        if (f.removableKnown) {
            if (f.removable) { flash += 2; r.reasons.add("Support amovible"); }
            else { disk += 2; r.reasons.add("Support non amovible"); }
        }
        // One name can hit several lists. "my passport ssd" scores for SSD and, through
        // "passport", for HDD.
        if (has(name, SSD_WORDS)) { ssd += 3; disk += 2; r.reasons.add("Nom évocateur d'un SSD"); }
        if (has(name, HDD_WORDS)) { hdd += 3; disk += 2; r.reasons.add("Nom évocateur d'un disque dur"); }
        if (has(name, FLASH_WORDS)) { flash += 3; r.reasons.add("Nom évocateur d'une clé USB"); }
        // The break means a bridge adds its 2 points at most once.
        for (int v : BRIDGE_VIDS)
            if (v == f.vendorId) { disk += 2; r.reasons.add("Pont USB de boîtier externe"); break; }

        // capacité : les grands volumes plaident disque, les petits clé.
        long gib = f.capacityBytes / (1024L * 1024 * 1024);
        // GiB is truncated. 129–199 GiB and an unknown 0 capacity add nothing.
        if (gib >= 1000) { disk += 4; r.reasons.add("Capacité " + capacityText(f.capacityBytes)); }
        else if (gib >= 400) { disk += 3; r.reasons.add("Capacité " + capacityText(f.capacityBytes)); }
        else if (gib >= 200) { disk++; }
        else if (gib > 0 && gib <= 128) { flash++; }

        // A tie, including no hints at all, yields FLASH with margin 0, so sure() is false.
        if (disk > flash) {
            // Equal hdd and ssd scores give the generic DISK.
            r.kind = hdd > ssd ? Kind.HDD : ssd > hdd ? Kind.SSD : Kind.DISK;
            r.margin = disk - flash;
            // disque sans technologie connue : le dire (rotation 0 = non communiquée).
            if (r.kind == Kind.DISK && f.rotation == 0)
                r.reasons.add("Technologie non communiquée par le boîtier");
        } else {
            r.kind = Kind.FLASH;
            r.margin = flash - disk;
        }
        // Informational only: the USB version never changes a score.
        if (!f.usbVersion.isEmpty()) r.reasons.add("USB " + f.usbVersion);
        return r;
    }
}
