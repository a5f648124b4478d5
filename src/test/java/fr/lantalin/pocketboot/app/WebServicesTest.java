/*
 * Drives Referral and License against WebStandIn, which each test starts on two temporary folders
 * and stops afterwards. The phone's identity is switched by rewriting Settings.Secure.ANDROID_ID,
 * so one test can act as two devices in turn. Referral.call returns the server's JSON reply for an
 * action and one optional named parameter.
 */
package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import fr.lantalin.pocketboot.R;
import fr.lantalin.pocketboot.stub.WebStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private WebStandIn web;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { web = WebStandIn.start(tmp.newFolder(), tmp.newFolder()); }
    @After public void down() { web.stop(); }

    /**
     * Switches the device identity seen by the Referral calls that follow.
     */
    private void device(String androidId) {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * Returns the status field "st" of a "use" call, which is the outcome of redeeming a referral
     * code.
     */
    private String use(String code) throws Exception {
        return Referral.call(ctx, "use", "code", code).getString("st");
    }

    @Test
    public void referralCodesPseudonymsAndBoard() throws Exception {
        device("a");
        String codeA = Referral.call(ctx, "me", null, null).getString("code");
        device("b");
        String codeB = Referral.call(ctx, "me", null, null).getString("code");
        // As device b, a's code is accepted once and a second use gives "already". b's own code
        // gives "self", and an unknown code gives "unknown".
        assertEquals("ok", use(codeA));
        assertEquals("already", use(codeA));
        assertEquals("self", use(codeB));
        assertEquals("unknown", use("NOPE"));
        assertTrue(Referral.call(ctx, "pseudo", "pseudo", "Bob_1").getBoolean("ok"));
        device("a");
        // Back on device a, b's code is answered "early", because b has already redeemed a's code.
        assertEquals("early", use(codeB));
        // Bob_1 is now held by b, and a name containing a space is rejected too.
        assertFalse(Referral.call(ctx, "pseudo", "pseudo", "Bob_1").getBoolean("ok"));
        assertFalse(Referral.call(ctx, "pseudo", "pseudo", "a b").getBoolean("ok"));

        JSONArray rows = Referral.call(ctx, "board", null, null).getJSONArray("rows");
        assertEquals(2, rows.length());
        // Device a never set a pseudonym, so its row shows its referral code and is flagged as the
        // caller's own.
        assertEquals(codeA, rows.getJSONObject(0).getString("pseudo"));
        assertTrue(rows.getJSONObject(0).getBoolean("me"));
        assertEquals("Bob_1", rows.getJSONObject(1).getString("pseudo"));
        assertEquals(R.string.rf_t1, Referral.titleRes(rows.getJSONObject(0).getInt("rank")));
        assertEquals(R.string.rf_t2, Referral.titleRes(rows.getJSONObject(1).getInt("rank")));
        // a's count is 1, from b's single accepted use of codeA.
        assertEquals(1, Referral.call(ctx, "me", null, null).getInt("n"));
    }

    @Test
    public void licenceRefusedKeysAndRefusingServer() {
        assertFalse(License.keyValid("BP1-abc"));
        // Neither malformed key passes keyValid, and no server call is made, as the count of 0
        // shows.
        assertFalse(License.keyValid("BP1-YWJj.c2lnbmF0dXJl"));
        assertEquals(0, web.licenceCalls());
        License.Result r = License.call(ctx, "check", License.nonce(), "BP1-YWJj.c2lnbmF0dXJl");
        assertEquals(1, web.licenceCalls());
        assertFalse(r.reached);
        assertFalse(r.paid);
    }
}
