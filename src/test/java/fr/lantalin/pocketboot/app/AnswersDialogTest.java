/*
 * Robolectric tests that drive the answers dialog of MainActivity as a user would. The helpers
 * find views in the latest dialog's window by visible text, field hint or switch title, then tap,
 * flip or type into them. One test fills every entry and checks the XML from Unattend.build and
 * the files from Unattend.payload, then reopens the dialog to see which values are kept. The other
 * test presses OK after each bad entry and checks the error shown on the matching field.
 */
package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.lantalin.pocketboot.R;
import fr.lantalin.pocketboot.core.Unattend;

import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnswersDialogTest {

    MainActivity a;

    /** La première vue de l'arbre qui remplit {@code p}. */
    static View find(View v, Predicate<View> p) {
        // Depth-first search: a view is tested before its children, so the outermost match wins;
        // null when nothing in the tree matches.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    static View find(View v, String s) {
        // EditText is a TextView too, so it is excluded; otherwise a field already holding the
        // same text could be found before its label.
        return find(v, x -> x instanceof TextView && !(x instanceof EditText)
                && s.equals(((TextView) x).getText().toString()));
    }

    /**
     * Always the most recently shown dialog, so after a tap opens a list dialog this returns that
     * list, not the form.
     */
    View root() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Tape le premier parent cliquable du texte donné. */
    void tap(View root, String s) {
        View v = find(root, s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    void flip(View root, int title) {
        String t = a.getString(title);
        // Relies on the layout: the switch's parent holds at index 0 a group whose first child is
        // the title label.
        find(root, x -> x instanceof SlideSwitch && t.equals(((TextView) ((ViewGroup)
                ((ViewGroup) x.getParent()).getChildAt(0)).getChildAt(0)).getText().toString())).performClick();
    }

    EditText field(View root, int hint) {
        // String.valueOf turns a missing hint into the text "null" instead of throwing.
        return (EditText) find(root, x -> x instanceof EditText
                && a.getString(hint).equals(String.valueOf(((EditText) x).getHint())));
    }

    void edit(View root, int hint, String s) { field(root, hint).setText(s); }

    void pick(View root, int title, String item) {
        tap(root, a.getString(title));
        // root() is fetched again because the first tap opened a new dialog holding the choices.
        tap(root(), item);
    }

    /** Le Wi-Fi actuel du téléphone : « Maison » en WPA3. */
    static void homeWifi() {
        // Must run before the dialog opens so it can offer "Maison" with its WPA3 security.
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid("Maison".getBytes())
                .setCurrentSecurityType(WifiInfo.SECURITY_TYPE_SAE).build());
    }

    /** Remplit le dialogue ouvert (compte, mot de passe, français, Pro, Wi-Fi actuel) et valide. */
    static void fill(MainActivity act) {
        // A fresh test instance lets this static helper reuse the instance helpers, which read the
        // activity from the field a.
        AnswersDialogTest t = new AnswersDialogTest();
        t.a = act;
        View r = t.root();
        t.flip(r, R.string.ua_auto_t);
        t.edit(r, R.string.ua_account, "Léa");
        t.edit(r, R.string.ua_pwd, "s3cret&<");
        t.edit(r, R.string.ua_pwd2, "s3cret&<");
        t.pick(r, R.string.ua_lang, Locale.forLanguageTag("fr-FR").getDisplayName());
        t.pick(r, R.string.ua_edition, "Pro");
        t.flip(r, R.string.ua_wifi_t);
        t.tap(r, act.getString(R.string.ua_ssid_use, "Maison"));
        t.pick(r, R.string.ua_wsec, act.getString(R.string.ua_wsec_found, "WPA3"));
        t.edit(r, R.string.ua_wpwd, "cle-wifi-1");
        t.edit(r, R.string.ua_wpwd2, "cle-wifi-1");
        t.tap(r, act.getString(R.string.alert_ok));
    }

    @Test public void fillingTheDialogSetsTheAnswersAndKeepsTheChoices() {
        homeWifi();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean[] ran = {false};
        a.answersDialog(() -> ran[0] = true);
        Dialog d = ShadowDialog.getLatestDialog();
        fill(a);

        assertTrue(ran[0]);
        assertFalse(d.isShowing());
        String x = Unattend.build(a.answers);
        assertTrue(x.contains("<Name>Léa</Name>"));
        // The XML output escapes & and < in the password.
        assertTrue(x.contains("<Value>s3cret&amp;&lt;</Value>"));
        assertTrue(x.contains("<UILanguage>fr-FR</UILanguage>"));
        assertTrue(x.contains(Unattend.KEY_PRO));
        Map<String, byte[]> p = Unattend.payload(a.answers);
        // Comparing the key set's string form also checks the order of the three files.
        assertEquals("[firstlogon.ps1, wifi.ps1, wifi1.xml]", p.keySet().toString());
        String w = new String(p.get("wifi1.xml"));
        assertTrue(w.contains("<name>Maison</name>") && w.contains("WPA3SAE") && w.contains("cle-wifi-1"));

        // Rouvert : les choix sont repris, pas les mots de passe.
        a.answersDialog(null);
        View r = root();
        assertEquals("Léa", field(r, R.string.ua_account).getText().toString());
        assertEquals("Maison", field(r, R.string.ua_ssid).getText().toString());
        assertEquals("", field(r, R.string.ua_pwd).getText().toString());
        assertEquals("", field(r, R.string.ua_wpwd).getText().toString());
    }

    @Test public void refusesEachInvalidEntryAndStaysOpen() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean[] ran = {false};
        a.answersDialog(() -> ran[0] = true);
        Dialog d = ShadowDialog.getLatestDialog();
        View r = root();
        flip(r, R.string.ua_auto_t);
        // Each entry is fixed only after its error is checked, so the next press of OK reaches the
        // following check.
        refused(r, R.string.ua_pwd, R.string.ua_err_pw_empty);
        edit(r, R.string.ua_pwd, "a");
        refused(r, R.string.ua_pwd2, R.string.ua_err_pw_diff);
        edit(r, R.string.ua_pwd2, "a");
        flip(r, R.string.ua_wifi_t);
        refused(r, R.string.ua_ssid, R.string.ua_err_ssid);
        edit(r, R.string.ua_ssid, "Maison");
        edit(r, R.string.ua_wpwd, "court");
        refused(r, R.string.ua_wpwd, R.string.ua_err_wpw_short);
        edit(r, R.string.ua_wpwd, "assez-long");
        edit(r, R.string.ua_wpwd2, "autre-cle");
        refused(r, R.string.ua_wpwd2, R.string.ua_err_wpw_diff);
        // Besides the field error, the Wi-Fi error appears as a text made of the ua_wifi_bad
        // label, " : " and the message.
        assertTrue(find(r, a.getString(R.string.ua_wifi_bad) + " : " + a.getString(R.string.ua_err_wpw_diff)) != null);
        assertTrue(d.isShowing());
        assertFalse(ran[0]);
        // answers stays null because no press of OK was accepted.
        assertNull(a.answers);
    }

    /** OK refusé : le champ donné porte le message. */
    void refused(View r, int hint, int msg) {
        // getError may be null, so String.valueOf gives "null" and the assertion fails with that
        // text.
        tap(r, a.getString(R.string.alert_ok));
        assertEquals(a.getString(msg), String.valueOf(field(r, hint).getError()));
    }
}
