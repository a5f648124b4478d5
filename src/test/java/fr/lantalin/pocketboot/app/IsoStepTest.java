package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import fr.lantalin.pocketboot.R;
import fr.lantalin.pocketboot.stub.StandInKey;
import fr.lantalin.pocketboot.stub.WebStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsoStepTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh activity for each test instance; step 3 starts locked.
     */
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Step 2 through the system picker, answered with a file Uri. */
    private void pick(File f) {
        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.iso_choice_local));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker has to be the document opener; the result is then sent back as if the user
        // chose f.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void pickedUdfFileIsChosenAndOtherFileRefused() throws Exception {
        File iso = Ui.iso(tmp.getRoot(), "CCCOMA_X64FRE_FR-FR_DV9");
        pick(iso);
        Ui.until(() -> a.isoDone);
        assertEquals("fr-fr", a.isoLang);
        assertEquals(iso.length(), a.isoBytes);
        // A valid ISO unlocks step 3.
        assertFalse(a.fx3.isLocked());

        File junk = tmp.newFile("junk.iso");
        // One MiB of zeros is not an ISO, so the picker result must end in the no-valid-ISO
        // dialog.
        Files.write(junk.toPath(), new byte[1 << 20]);
        pick(junk);
        Ui.until(() -> Ui.dialog().contains(a.getString(R.string.iso_none_valid)));
    }

    @Test public void phoneCopyIsOfferedThenDeleted() throws Exception {
        File ph = a.phoneIso();
        ph.getParentFile().mkdirs();
        // Puts a complete ISO at the app's own staging path, so step 2 offers to reuse it.
        Files.copy(Ui.iso(tmp.getRoot(), "CCCOMA_X64FRE_EN-US_DV9").toPath(), ph.toPath());
        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.phone_resume));
        Ui.until(() -> a.isoDone);
        assertEquals("en-us", a.isoLang);

        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.iso_delete_yes));
        // The delete answer is tapped twice before the copy is gone, and the step is reset: no
        // source, not done.
        Ui.tap(a.getString(R.string.iso_delete_yes));
        assertFalse(ph.exists());
        assertFalse(a.isoDone);
        assertNull(a.isoSrc);
        assertTrue(a.logText.toString().contains(a.getString(R.string.iso_deleted)));
    }

    @Test public void linkListPreselectsThePhoneLanguageAndRefusesAnExpiredLink() throws Exception {
        File dir = tmp.newFolder();
        Ui.iso(dir, "CCCOMA_X64FRE_EN-US_DV9");
        File fr = Ui.iso(dir, "CCCOMA_X64FRE_FR-FR_DV9");
        WebStandIn web = WebStandIn.start(dir, tmp.newFolder());
        // With the French default locale the list must preselect fr-fr and tag it as the phone's
        // language; the finally block puts the US locale back.
        Locale.setDefault(Locale.FRANCE);
        try {
            String phone = "fr-fr — " + a.getString(R.string.iso_phone_lang);
            for (int pass = 0; pass < 2; pass++) {
                a.btnIso.performClick();
                Ui.tap(a.getString(R.string.iso_choice_net));
                Ui.until(() -> Ui.dialog().contains(phone));
                Ui.tap(a.getString(R.string.iso_download));
                // On the second pass the tap hits the expired link, so the loop ends before
                // waiting for a download.
                if (pass == 1) break;
                Ui.until(() -> a.isoDone);
                assertEquals("fr-fr", a.isoLang);
                assertEquals(fr.length(), a.isoBytes);
                // The expiry is in epoch seconds, 60 seconds ahead, and the second pass must
                // refuse the link.
                web.setExpiry(fr.getName(), System.currentTimeMillis() / 1000 + 60);
            }
            assertTrue(Ui.dialog().contains(a.getString(R.string.link_expired)));
        } finally {
            Locale.setDefault(Locale.US);
            web.stop();
        }
    }

    @Test public void completeIsoLeftOnTheKeyIsOffered() throws Exception {
        File iso = Ui.iso(tmp.getRoot(), "CCCOMA_X64FRE_FR-FR_DV9");
        File img = tmp.newFile();
        try (RandomAccessFile r = new RandomAccessFile(img, "rw")) {
            // MBR: entry 2 is a raw staging zone (0xDA) of 64 MiB at sector 2048, the ISO at its start.
            r.seek(446 + 16 + 4);
            r.write(0xDA);
            r.seek(446 + 16 + 8);
            r.write(new byte[] {0, 8, 0, 0, 0, 0, 2, 0});
            r.seek(510);
            // 0x55 0xAA at 510 is the MBR boot signature, without which the table would not be
            // read.
            r.write(new byte[] {0x55, (byte) 0xAA});
            r.seek(2048 * 512);
            r.write(Files.readAllBytes(iso.toPath()));
        }
        // A 1 GiB key; opening it at step 1 must find the ISO at the start of the zone.
        StandInKey.plug(img, 1L << 30, false, true);
        a.btnUsb.performClick();
        Ui.until(() -> Ui.dialog().contains(a.getString(R.string.on_key_title)));
        Ui.tap(a.getString(R.string.on_key_use));
        // Using the ISO found on the key completes step 2 at once, with no waiting.
        assertTrue(a.isoOnKey && a.isoDone);
        assertEquals("fr-fr", a.isoLang);
        assertEquals(iso.length(), a.isoBytes);
    }
}
