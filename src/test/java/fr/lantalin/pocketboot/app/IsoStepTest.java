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

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsoStepTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Step 2 through the system picker, answered with a file Uri. */
    private void pick(File f) {
        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.iso_choice_local));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void pickedUdfFileIsChosenAndOtherFileRefused() throws Exception {
        File iso = Ui.iso(tmp.getRoot(), "CCCOMA_X64FRE_FR-FR_DV9");
        pick(iso);
        Ui.until(() -> a.isoDone);
        assertEquals("fr-fr", a.isoLang);
        assertEquals(iso.length(), a.isoBytes);
        assertFalse(a.fx3.isLocked());

        File junk = tmp.newFile("junk.iso");
        Files.write(junk.toPath(), new byte[1 << 20]);
        pick(junk);
        Ui.until(() -> Ui.dialog().contains(a.getString(R.string.iso_none_valid)));
    }

    @Test public void phoneCopyIsOfferedThenDeleted() throws Exception {
        File ph = a.phoneIso();
        ph.getParentFile().mkdirs();
        Files.copy(Ui.iso(tmp.getRoot(), "CCCOMA_X64FRE_EN-US_DV9").toPath(), ph.toPath());
        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.phone_resume));
        Ui.until(() -> a.isoDone);
        assertEquals("en-us", a.isoLang);

        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.iso_delete_yes));
        Ui.tap(a.getString(R.string.iso_delete_yes));
        assertFalse(ph.exists());
        assertFalse(a.isoDone);
        assertNull(a.isoSrc);
        assertTrue(a.logText.toString().contains(a.getString(R.string.iso_deleted)));
    }
}
