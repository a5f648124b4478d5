package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.lantalin.pocketboot.core.Media;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Small helpers for driving MainActivity in tests. */
final class Ui {
    private Ui() {}

    /** All the text of the latest dialog. */
    static String dialog() {
        StringBuilder sb = new StringBuilder();
        if (ShadowDialog.getLatestDialog() != null)
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the row or button of the latest dialog whose text is t (or else starts with t). */
    static void tap(String t) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View v = find(root, t, true);
        if (v == null) v = find(root, t, false);
        assertNotNull(t + " in " + dialog(), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String t, boolean exact) {
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (s != null && (exact ? s.equals(t) : s.startsWith(t))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), t, exact);
                if (f != null) return f;
            }
        return null;
    }

    /** Idles the main looper until c holds (background threads post their results there). */
    static void until(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (c.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A UDF image made by genisoimage with the given volume id. */
    static File iso(File dir, String volid) throws Exception {
        File src = new File(dir, volid);
        new File(src, "sources").mkdirs();
        java.nio.file.Files.write(new File(src, "sources/boot.wim").toPath(), new byte[4096]);
        return Media.iso(src, volid, new File(dir, volid + ".iso"));
    }
}
