package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import fr.lantalin.pocketboot.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsWithStepOneOpenAndTheOthersLocked() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(a.fx1.isLocked());
        assertTrue(a.fx2.isLocked());
        assertTrue(a.fx3.isLocked());
        assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
    }

    @Test public void everyResourceIdResolvesToItsOwnName() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        for (Class<?> k : R.class.getDeclaredClasses()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().startsWith("ic_launcher_") || f.getName().equals("data_extraction_rules")) continue;
                assertEquals(f.getName(), c.getResources().getResourceEntryName(f.getInt(null)));
            }
        }
    }
}
