package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import fr.lantalin.pocketboot.R;
import fr.lantalin.pocketboot.stub.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private WebStandIn web;

    /**
     * A served folder and a diagnostic folder, both empty.
     */
    @Before public void up() throws Exception { web = WebStandIn.start(tmp.newFolder(), tmp.newFolder()); }
    @After public void down() { web.stop(); }

    /** Démarre l'app et attend la réponse du contrôle de licence. */
    private static MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // licNet stays 0 until the licence check answers; the loop idles the main looper every 20
        // ms and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; a.licNet == 0; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        return a;
    }

    /** La vue de l'arbre dont le texte est exactement {@code s}, ou null. */
    private static View find(View v, String s) {
        // Searches depth first and gives back the first view whose text matches exactly.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    private static Switch toggle(View v) {
        // The first Switch found depth first; the settings menu is searched with it for the
        // statistics switch.
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Switch f = toggle(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Root view of the latest dialog window, the dialog that find() searches.
     */
    private static View shown() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Ouvre le menu par la roue dentée et touche la vignette du thème i. */
    private static void tapSkin(MainActivity a, int i) {
        a.gear.performClick();
        ((View) find(shown(), Skin.ALL[i].name.toUpperCase()).getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void menuLicenceSkinsAndStatistics() throws Exception {
        MainActivity a = start();
        // Premier démarrage : la question des statistiques, une fois.
        find(shown(), a.getString(R.string.stats_no)).performClick();
        assertFalse(a.prefs.getBoolean("stats", true));

        // Le stand-in refuse : version gratuite, un thème payant mène à la question d'achat.
        assertFalse(a.isPaid());
        assertEquals(a.getString(R.string.lic_offline_free), a.licenseSub());
        // Skin index License.FREE is refused on the free version: the purchase question opens and
        // the saved skin stays 0.
        tapSkin(a, License.FREE);
        assertNotNull(find(shown(), a.getString(R.string.lic_intent_title)));
        assertEquals(0, a.prefs.getInt("skin", 0));

        // Un thème libre : gardé et appliqué à l'écran reconstruit.
        View old = a.gear;
        tapSkin(a, 1);
        assertEquals(1, a.prefs.getInt("skin", 0));
        assertSame(Skin.ALL[1], a.skin);
        // Applying a skin rebuilds the screen, so the gear is a new view.
        assertTrue(old != a.gear);

        // L'interrupteur des statistiques est gardé ; un nouveau démarrage ne redemande pas.
        a.gear.performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Turning the switch on turns stats on at once.
        toggle(menu.getWindow().getDecorView()).performClick();
        assertTrue(a.statsOn());
        menu.dismiss();
        MainActivity b = start();
        assertTrue(b.statsOn());
        // The second start shows no new dialog, since the latest one is still the closed menu, so
        // the statistics question is not asked again.
        assertSame(menu, ShadowDialog.getLatestDialog());
    }

    @Test public void refusedServerAndNoValidKeyStayUnpaidAfterGraceAsBefore() throws Exception {
        // Both a recent and a past-grace time for the stored paid flag give the same result once
        // the server refuses.
        for (long age : new long[]{1000, License.GRACE_MS + 1000}) {
            // The stored data claims a paid licence with a key; the licence check must override
            // it.
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                    .putBoolean("stats", false).putBoolean("lic_paid", true)
                    .putString("lic_key", "BP1-YWJj.c2lnbmF0dXJl")
                    .putLong("lic_at", System.currentTimeMillis() - age).commit();
            MainActivity a = start();
            assertEquals(-1, a.licNet);
            assertFalse(a.isPaid());
            // The paid skin is not allowed, and the menu subtitle shows the offline free text.
            assertFalse(a.skinAllowed(License.FREE));
            assertEquals(a.getString(R.string.lic_offline_free), a.licenseSub());
        }
    }
}
