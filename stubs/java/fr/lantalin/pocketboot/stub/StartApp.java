// Stand-in: le téléphone qui héberge l'app — il la lance, branche la clé, répond au sélecteur de fichiers et joue les gestes donnés.
package fr.lantalin.pocketboot.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the phone that hosts the app: starts the web stand-in (serving the ISO made in
 * target/start/iso), launches the manifest's launcher activity under Robolectric, plugs the
 * stand-in key (8 GiB sparse image target/start/key.img; UAS with -Dstart.uas=true) as Android
 * does, and writes screenshots of the screen to target/screenshots. The user's taps can be given
 * with -Dstart.taps="label|label|..."; each is tapped in the open dialog (else the screen) once it
 * shows, the system file picker answers with the ISO, and a screenshot follows each tap. Run it
 * with {@code mvn test -Pstart}; it is kept out of the default test run.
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
        // Le téléphone : 64 Gio libres là où l'app range ses fichiers.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                16 << 20, 16 << 20, 16 << 20);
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
        File iso = new File(dir, "win11-fr.iso");
        int n = 0;
        for (String t : System.getProperty("start.taps", "").split("\\|")) {
            if (t.isEmpty()) continue;
            View v = null;
            for (int i = 0; i < 6000 && v == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                v = find(top(a), t.trim());
            }
            if (v == null) throw new AssertionError("\"" + t + "\" never shows");
            while (!v.isClickable()) v = (View) v.getParent();
            v.performClick();
            ShadowLooper.idleMainLooper();
            Intent pick = Shadows.shadowOf(a).peekNextStartedActivityForResult() == null ? null
                    : Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
            if (pick != null && Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction())) {
                Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(iso.getAbsoluteFile())));
            }
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            shot(a, "tap" + ++n);
        }
    }

    /** The window on top: the last dialog still showing, else the activity. */
    static View top(Activity a) {
        View v = a.getWindow().getDecorView();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) v = d.getWindow().getDecorView();
        return v;
    }

    /** The view showing text t (case and a "[ ]" frame aside). */
    static View find(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString()
                .replaceAll("^\\[ (.*) \\]$", "$1").trim().equalsIgnoreCase(t)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), t);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Draws the activity's window, and the showing dialog over it, into target/screenshots/NAME.png. */
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        View d = top(a);
        if (d != v) {
            c.drawColor(0xB8000000);
            c.translate((v.getWidth() - d.getWidth()) / 2f, (v.getHeight() - d.getHeight()) / 2f);
            d.draw(c);
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
