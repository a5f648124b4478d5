package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import fr.lantalin.pocketboot.R;
import fr.lantalin.pocketboot.stub.StandInKey;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyStepTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Android's answer to the permission request. */
    private void answer(UsbDevice d, boolean granted) {
        // The broadcast is limited to the app's package with setPackage, and it carries the device
        // and the grant flag just as the USB manager sends them.
        a.sendBroadcast(new Intent(MainActivity.ACTION_USB_PERM).setPackage(a.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs the receiver queued on the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private void opened(Class<?> kind) throws Exception {
        Ui.until(() -> a.keyDone);
        // The transport the activity picked has to be of the expected class.
        assertTrue(kind.isInstance(a.link));
        assertFalse(a.fx2.isLocked());
        String s = a.state1.getText().toString();
        // The 8L << 30 (8 GiB) keys used here must be shown as flash storage of "8.0 Go".
        assertTrue(s, s.contains(a.getString(R.string.kind_flash)) && s.contains("8.0 Go"));
    }

    @Test public void bulkOnlyKeyOpensOncePermissionIsGranted() throws Exception {
        UsbDevice d = StandInKey.plug(tmp.newFile(), 8L << 30, false, false);
        a.btnUsb.performClick();
        answer(d, true);
        opened(UsbTransport.class);
    }

    @Test public void uasKeyOpensOverUas() throws Exception {
        // Statistiques activées : la mesure de lecture en parallèle ne doit rien écrire.
        a.prefs.edit().putBoolean("stats", true).commit();
        File img = tmp.newFile();
        // The image starts with the bytes "MBR", so any write to the key during opening would
        // change them.
        Files.write(img.toPath(), "MBR".getBytes());
        StandInKey.plug(img, 8L << 30, true, true);
        a.btnUsb.performClick();
        opened(UasTransport.class);
        try (FileInputStream in = new FileInputStream(img)) {
            assertEquals("MBR", new String(in.readNBytes(3)));
        }
    }

    @Test public void noKeyThenRefusedPermission() throws Exception {
        a.btnUsb.performClick();
        // With no key plugged, the first tap only shows the no-device dialog.
        assertTrue(Ui.dialog().contains(a.getString(R.string.no_usb_found)));
        UsbDevice d = StandInKey.plug(tmp.newFile(), 8L << 30, false, false);
        a.btnUsb.performClick();
        answer(d, false);
        assertTrue(Ui.dialog().contains(a.getString(R.string.perm_denied)));
        // A refused permission leaves step 2 locked.
        assertTrue(a.fx2.isLocked());
    }
}
