/*
 * Feeds DriveClassifier.classify the facts a USB drive reports, and checks the kind chosen and
 * whether the score margin makes it sure.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveClassifierTest {
    /**
     * A null removable marks the flag as unknown rather than false. Capacity is given in GiB and
     * shifted to bytes.
     */
    private static DriveClassifier.Result classify(int rotation, Boolean removable, String product, int vid, long gib) {
        DriveClassifier.Facts f = new DriveClassifier.Facts();
        f.rotation = rotation;
        f.removableKnown = removable != null;
        f.removable = removable == Boolean.TRUE;
        f.usbProduct = product;
        f.vendorId = vid;
        f.capacityBytes = gib << 30;
        return DriveClassifier.classify(f);
    }

    private static void sure(DriveClassifier.Kind k, DriveClassifier.Result r) {
        assertEquals(k, r.kind);
        // The kind alone is not enough: sure() must hold as well.
        assertTrue(r.sure());
    }

    @Test public void flash() { sure(DriveClassifier.Kind.FLASH, classify(-1, true, "Cruzer Blade", 0x0781, 32)); }

    /**
     * Across these cases, rotation -1, 1, 5400 and 0 go with flash, SSD, HDD and an unknown disk
     * respectively.
     */
    @Test public void ssd() { sure(DriveClassifier.Kind.SSD, classify(1, false, "Portable SSD T7", 0x04E8, 1000)); }

    @Test public void hdd() { sure(DriveClassifier.Kind.HDD, classify(5400, false, "Elements", 0x1058, 2000)); }

    /** Disque sans technologie connue (rotation non communiquée, derrière un pont). */
    @Test public void disk() { sure(DriveClassifier.Kind.DISK, classify(0, false, "USB 3.0 Enclosure", 5421, 500)); }

    /** Égalité clé/disque : clé, peu fiable. */
    @Test public void tie() {
        // An empty product name with the same vendor id as the disk case makes the scores tie at
        // margin 0. FLASH takes the tie but is not sure.
        DriveClassifier.Result r = classify(-1, true, "", 5421, 150);
        assertEquals(DriveClassifier.Kind.FLASH, r.kind);
        assertEquals(0, r.margin);
        assertFalse(r.sure());
    }
}
