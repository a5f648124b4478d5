/*
 * Checks the activity shell without a key: the starting lock state of the three steps and the
 * title. It draws a skin button into a bitmap to check its opacity, and checks that a step's flow
 * animation stops once its view is detached. It also checks, by reflection over every inner class
 * of R, that each resource id maps back to its own entry name.
 */
package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import fr.lantalin.pocketboot.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsWithStepOneOpenAndTheOthersLocked() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(a.fx1.isLocked());
        assertTrue(a.fx2.isLocked());
        assertTrue(a.fx3.isLocked());
        assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void bigPillButtonsAreOpaqueAndARemovedStepStopsItsFlow() {
        Bitmap bm = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        Drawable d = SkinArt.make(Skin.get(Skin.VERRE), SkinArt.BTN, 1);
        d.setBounds(0, 0, 200, 60);
        d.draw(new Canvas(bm));
        // A pixel near the middle of the 200 by 60 button must be fully opaque, alpha 255.
        assertEquals(255, Color.alpha(bm.getPixel(100, 40)));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts the flow on step 1, then detaches its view from the parent.
        a.fx1.flow(true, true);
        ((ViewGroup) a.fx1.getParent()).removeView(a.fx1);
        // Clears the invalidation flag after removal, so any redraw during the second of idling
        // below shows the flow still running.
        shadowOf(a.fx1).clearWasInvalidated();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(a.fx1).wasInvalidated());
    }

    @Test public void everyResourceIdResolvesToItsOwnName() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        for (Class<?> k : R.class.getDeclaredClasses()) {
            for (Field f : k.getDeclaredFields()) {
                // Launcher icons and data_extraction_rules are left out of the name check.
                if (f.getName().startsWith("ic_launcher_") || f.getName().equals("data_extraction_rules")) continue;
                // getInt(null) reads the static id, and the entry name found for it must equal the
                // field name.
                assertEquals(f.getName(), c.getResources().getResourceEntryName(f.getInt(null)));
            }
        }
    }
}
