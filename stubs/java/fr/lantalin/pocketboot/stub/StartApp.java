package fr.lantalin.pocketboot.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the phone that hosts the app: starts the web stand-in (serving the ISO made in
 * target/start/iso), launches the manifest's launcher activity under Robolectric, plugs the
 * stand-in key (8 GiB sparse image target/start/key.img; UAS with -Dstart.uas=true) as Android
 * does, and writes screenshots of the screen to target/screenshots. Run it with
 * {@code mvn test -Pstart}; it is kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class StartApp {

    @Test public void start() throws Exception {
        File dir = new File("target/start/iso");
        File src = new File("target/start/src/sources");
        src.mkdirs();
        dir.mkdirs();
        java.nio.file.Files.write(new File(src, "boot.wim").toPath(), new byte[1 << 20]);
        java.nio.file.Files.write(new File(src, "install.wim").toPath(), new byte[4 << 20]);
        new ProcessBuilder("genisoimage", "-quiet", "-udf", "-no-pad", "-V", "CCCOMA_X64FRE_FR-FR_DV9",
                "-o", new File(dir, "win11-fr.iso").getPath(), src.getParent()).inheritIO().start().waitFor();
        WebStandIn.start(dir, new File("target/start/diag"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ShadowLooper.idleMainLooper();
        shot(a, "main");
        // La clé est branchée : Android donne l'accès et l'annonce à l'app.
        UsbDevice key = StandInKey.plug(new File("target/start/key.img"), 8L << 30,
                Boolean.getBoolean("start.uas"), true);
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, key));
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        shot(a, "key");
    }

    /** Draws the activity's window into target/screenshots/NAME.png. */
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
