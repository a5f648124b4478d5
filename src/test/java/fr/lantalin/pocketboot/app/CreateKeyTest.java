package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;

import fr.lantalin.pocketboot.R;
import fr.lantalin.pocketboot.core.ExFat;
import fr.lantalin.pocketboot.core.FileBlockDevice;
import fr.lantalin.pocketboot.core.Installer;
import fr.lantalin.pocketboot.core.Layout;
import fr.lantalin.pocketboot.core.Mbr;
import fr.lantalin.pocketboot.core.Media;
import fr.lantalin.pocketboot.core.ResumeState;
import fr.lantalin.pocketboot.core.Unattend;
import fr.lantalin.pocketboot.stub.StandInKey;
import fr.lantalin.pocketboot.stub.WebStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CreateKeyTest {
    /**
     * Holds the key images, source folders, served folders and diagnostic folders; it is emptied
     * after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built and brought to the resumed state in the field initializer, so JUnit's fresh instance
     * per test gives each test its own activity.
     */
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    private File img, diag;
    private WebStandIn web;

    @After public void down() {
        if (web != null) web.stop();
    }

    /** Clé de 3 Gio (image donnée ou neuve) ouverte à l'étape 1. */
    private void key(File image) throws Exception {
        // A null image means a blank temporary file; userDataOnDatasIsErasedOnlyAfterAsking passes
        // a file it has already laid out.
        img = image != null ? image : tmp.newFile();
        // 3L << 30 is 3 GiB. Callers that pass true as the last argument, as every test here does,
        // never answer a permission broadcast before keyDone is reached.
        StandInKey.plug(img, 3L << 30, false, true);
        a.btnUsb.performClick();
        // Waits up to 30 seconds for step 1 to complete.
        Ui.until(() -> a.keyDone);
    }

    /** ISO de test dans dir : bootmgr et un sources/install.wim de n octets. */
    private File iso(File dir, int n) throws Exception {
        File src = tmp.newFolder();
        // bootmgr and sources/install.wim are the two paths that written() later looks for on the
        // FAT32 partition.
        Media.random(new File(src, "bootmgr"), 4096);
        Media.random(new File(src, "sources/install.wim"), n);
        // The volume id carries FR-FR, and the ISO steps of IsoStepTest read the language from
        // that id.
        return Media.iso(src, "CCCOMA_X64FRE_FR-FR_DV9", new File(dir, "Win11_FR.iso"));
    }

    /** Le stand-in web sert le dossier (journaux de diagnostic dans diag). */
    private File web() throws Exception {
        File dir = tmp.newFolder();
        diag = tmp.newFolder();
        web = WebStandIn.start(dir, diag);
        return dir;
    }

    /** Étape 2 : l'ISO du réseau. */
    private void net(int n) throws Exception {
        // The ISO is built straight into the served folder, so the download list offers it.
        iso(web(), n);
        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.iso_choice_net));
        // The language list is fetched in the background, so the test waits for its dialog before
        // tapping download.
        Ui.until(() -> Ui.dialog().contains(a.getString(R.string.iso_pick_lang)));
        Ui.tap(a.getString(R.string.iso_download));
        // isoDone turns true once the whole n-byte ISO has been fetched and checked.
        Ui.until(() -> a.isoDone);
    }

    /** Étape 2 : un fichier du téléphone, par le sélecteur du système. */
    private void local() throws Exception {
        File f = iso(tmp.newFolder(), 1 << 20);
        a.btnIso.performClick();
        Ui.tap(a.getString(R.string.iso_choice_local));
        // The picker request is taken from the shadow and answered at once with a file Uri,
        // standing in for the user's choice.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Ui.until(() -> a.isoDone);
    }

    /** Créer : les réponses d'installation (laissées coupées) d'abord. */
    private void tapCreate() {
        a.btnCreate.performClick();
        // The first dialog after Create is the installation answers; OK leaves them off, and the
        // next dialog is the mode choice or the confirmation.
        Ui.tap(a.getString(R.string.alert_ok));
    }

    /** Créer : le mode choisi (ou aucun choix), oui à la confirmation, puis la fin du travail. */
    private void create(String choice) throws Exception {
        tapCreate();
        // Null is for runs where no mode choice is shown, such as a phone file or a DATAS clean-up
        // prompt that must come next.
        if (choice != null) Ui.tap(choice);
        Ui.tap(a.getString(R.string.confirm_yes));
        // running turns false both on success and on failure, so callers assert the outcome
        // afterwards.
        Ui.until(() -> !a.running);
    }

    private Notification notif(int id) {
        // Reads the posted notification with that id from the shadow NotificationManager; it is
        // null when none was posted.
        return shadowOf(a.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Les fichiers de l'ISO sur la FAT32 (fsck.fat, mtools) et la notification « clé prête ». */
    private void written() throws Exception {
        List<String> f = Media.fatFiles(img);
        // The assertion message carries the app log and the listing, so a failure shows why the
        // files are missing.
        assertTrue(a.logText + "\n" + f, f.contains("::/bootmgr") && f.contains("::/sources/install.wim"));
        assertNotNull(notif(KeepAliveService.DONE_KEY));
    }

    @Test public void phoneIsoWritesTheKeyAndNoDiagWithoutStats() throws Exception {
        web();
        key(null);
        local();
        create(null);
        written();
        // Leaves half a second for a diagnostic that might be sent late, so the empty-folder check
        // can fail when stats are off.
        Thread.sleep(500);
        assertEquals(0, diag.list().length);
    }

    @Test public void answersFromTheDialogAreWrittenOnTheKey() throws Exception {
        // Sets up the Wi-Fi state that the answers dialog will offer.
        AnswersDialogTest.homeWifi();
        key(null);
        local();
        a.btnCreate.performClick();
        // Fills the answers dialog in place of the plain OK that tapCreate() gives, so the
        // confirmation comes next with no mode choice.
        AnswersDialogTest.fill(a);
        Ui.tap(a.getString(R.string.confirm_yes));
        Ui.until(() -> !a.running);
        List<String> f = Media.fatFiles(img);
        String oem = "::/sources/$OEM$/$1/PocketBoot/";
        assertTrue(f.toString(), f.contains("::/autounattend.xml") && f.contains(oem + "firstlogon.ps1")
                && f.contains(oem + "wifi.ps1") && f.contains(oem + "wifi1.xml"));
        // Reads the answer file back from the first partition with mtools, taking the partition as
        // a separate image file.
        String x = Media.sh("mtype", "-i", Media.partition(img, 0).getPath(), "::/autounattend.xml");
        assertTrue(x, x.contains("<Name>Léa</Name>") && x.contains("<UILanguage>fr-FR</UILanguage>")
                && x.contains(Unattend.KEY_PRO));
    }

    @Test public void directFromTheNetworkSendsItsDiagWhenStatsAreOn() throws Exception {
        // commit() writes the preference synchronously, so the setting is in place before the run
        // starts.
        a.prefs.edit().putBoolean("stats", true).commit();
        key(null);
        net(1 << 20);
        create(a.getString(R.string.stage_title_direct));
        written();
        // Diagnostic logs may land after the key is finished, so the folder is polled until one
        // reports a successful direct creation.
        Ui.until(() -> {
            for (File j : diag.listFiles()) {
                try {
                    String s = new String(Files.readAllBytes(j.toPath()));
                    if (s.contains("\"what\":\"création direct\"") && s.contains("\"result\":\"ok\"")) return true;
                } catch (Exception e) {
                    // A log still being written can fail to read; false makes Ui.until poll again.
                    return false;
                }
            }
            return false;
        });
    }

    @Test public void phoneStagingDownloadsThenWrites() throws Exception {
        key(null);
        File ph = a.phoneIso().getAbsoluteFile();
        ph.getParentFile().mkdirs();
        // Gives the phone's staging folder a free-space figure through StatFs before the choice of
        // where to stage is made.
        ShadowStatFs.registerStats(ph.getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        net(1 << 20);
        create(a.getString(R.string.phone_yes));
        written();
        assertNotNull(notif(KeepAliveService.DONE_ISO));
        // The staged copy must stay on the phone in full: its length has to match the ISO size the
        // app recorded.
        assertEquals(a.isoBytes, ph.length());
    }

    @Test public void stagedOnTheKeyStopsThenResumesFromTheKeyState() throws Exception {
        key(null);
        // 96 << 20 is 96 MiB, large enough that the run is still under way once 16 MiB of resume
        // state is committed.
        net(96 << 20);
        tapCreate();
        Ui.tap(a.getString(R.string.stage_yes));
        Ui.tap(a.getString(R.string.confirm_yes));
        // Arrêt une fois un état de reprise écrit, la clé retenue le temps de le demander.
        while (committed() < (16 << 20)) Thread.sleep(1);
        synchronized (StandInKey.class) {
            a.btnStop.performClick();
            Ui.tap(a.getString(R.string.stop_yes));
        }
        Ui.until(() -> !a.running);
        // The step 3 label must read as stopped, and the missing DONE_KEY notification shows the
        // key was never finished.
        assertEquals(a.getString(R.string.stopped), a.state3.getText().toString());
        assertNull(notif(KeepAliveService.DONE_KEY));

        tapCreate();
        Ui.tap(a.getString(R.string.stage_yes));
        // Choosing to resume makes the download restart from the committed point, which the log
        // line checked below confirms.
        Ui.tap(a.getString(R.string.resume_yes));
        Ui.tap(a.getString(R.string.confirm_yes));
        Ui.until(() -> !a.running);
        assertTrue(a.logText.toString(), a.logText.toString().contains("Reprise du téléchargement à "));
        written();
        // L'ISO reste comme fichier sur DATAS.
        assertTrue(Media.checkExfat(img).contains("files 1"));
        assertNotNull(notif(KeepAliveService.DONE_ISO));
    }

    private long committed() throws Exception {
        // Opens the image as a device with 512-byte sectors, read while the app is still writing
        // to it.
        try (FileBlockDevice d = new FileBlockDevice(img, img.length(), 512)) {
            ResumeState st = Installer.peek(d);
            // With no resume state written yet, peek gives null and the count is 0, so the stop
            // loop keeps waiting.
            return st == null ? 0 : st.committed;
        }
    }

    @Test public void userDataOnDatasIsErasedOnlyAfterAsking() throws Exception {
        File image = tmp.newFile();
        try (FileBlockDevice d = new FileBlockDevice(image, 3L << 30, 512)) {
            // Lays out two MBR partitions on a 3 GiB image, the second beginning at sector 2048 +
            // (1 << 20).
            Mbr.writeTwo(d, 2048, 1 << 20, 2048 + (1 << 20), 2 << 20);
            // Formats the second partition as exFAT labelled DATAS with a 4096-byte photo.jpg, the
            // user file the app has to notice.
            ExFat.format(d, 2048 + (1 << 20), 2 << 20, "DATAS", ExFat.headBytes(1L << 30), "photo.jpg", 4096);
            Mbr.patch(d, 1, 0x07, false);
        }
        key(image);
        local();
        create(null);
        // Creation must stop at the clean-up question instead of writing.
        assertTrue(Ui.dialog().contains(a.getString(R.string.clean_msg)));
        try (FileBlockDevice d = new FileBlockDevice(img, img.length(), 512)) {
            // Until the user answers, the layout scan still finds the user data, so nothing has
            // been erased.
            assertTrue(Layout.scan(d).userData);
        }
        Ui.tap(a.getString(R.string.clean_yes));
        Ui.until(() -> !a.running);
        written();
    }

    @Test public void lowBatteryWaitsForTheUserOtherwiseNoWarning() throws Exception {
        key(null);
        local();
        ShadowBatteryManager bm = shadowOf(a.getSystemService(BatteryManager.class));
        // 20 percent while not charging sets off the low battery warning below.
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        tapCreate();
        assertTrue(Ui.dialog().contains(a.getString(R.string.bat_low)));
        // The warning also leaves a tip set.
        assertNotNull(Tip.current);
        Ui.tap(a.getString(R.string.bypass_ok));
        String c = Ui.dialog();
        // After the bypass the confirmation carries the minimum advice, formatted with 35.
        assertTrue(c, c.contains(a.getString(R.string.confirm_title)) && c.contains(a.getString(R.string.advice_min, 35)));
        Ui.tap(a.getString(R.string.cancel));
        // Cancel at the confirmation starts nothing.
        assertFalse(a.running);

        // While charging, the same 20 percent goes straight to the confirmation.
        bm.setIsCharging(true);
        tapCreate();
        assertTrue(Ui.dialog().contains(a.getString(R.string.confirm_title)));
        Ui.tap(a.getString(R.string.cancel));
        bm.setIsCharging(false);
        // At 80 percent with no charger, there is no warning either.
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        tapCreate();
        assertTrue(Ui.dialog().contains(a.getString(R.string.confirm_title)));
    }
}
