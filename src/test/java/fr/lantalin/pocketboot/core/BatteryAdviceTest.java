/*
 * Checks BatteryAdvice.recommend, which turns per-model statistics, the data size, the install
 * mode, the battery capacity in mAh and a charge limit into three outputs: a minimum battery
 * percentage, an ETA and hub advice. The statistics carry 90th-percentile costs per GiB, and
 * without them each mode falls back to a fixed default.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatteryAdviceTest {

    private static final long GIB = 1L << 30;

    /**
     * Builds model-scope stats with three samples of each kind, which is what the data-path cases
     * below rely on.
     */
    private static BatteryAdvice.Stats stats(double mahPerGib, double drainPerGib) {
        BatteryAdvice.Stats s = new BatteryAdvice.Stats();
        s.scope = "model";
        s.n = s.nMah = s.nDrain = 3;
        s.mahPerGibP90 = mahPerGib;
        s.drainPerGibP90 = drainPerGib;
        return s;
    }

    @Test public void withoutDataEachModeHasItsDefault() {
        assertEquals(45, BatteryAdvice.recommend(null, 5 * GIB, "stage", 4000, 0).minPercent);
        assertEquals(35, BatteryAdvice.recommend(null, 5 * GIB, "phone", 4000, 0).minPercent);
        // Empty stats count as no data: the test expects the direct default, no data flag, and -1
        // for an unknown ETA.
        BatteryAdvice.Advice a = BatteryAdvice.recommend(new BatteryAdvice.Stats(), 5 * GIB, "direct", 4000, 0);
        assertEquals(25, a.minPercent);
        assertFalse(a.fromData);
        assertEquals(-1, a.etaSeconds);
    }

    @Test public void mahPathNeedsTheCapacityElseDrainPath() {
        // 300 mAh/Gio × 2 Gio × 1,3 / 4000 mAh = 19,5 % → 20 + 10 ; sans capacité : 10 × 2 × 1,3 = 26 + 10.
        assertEquals(30, BatteryAdvice.recommend(stats(300, 10), 2 * GIB, "stage", 4000, 0).minPercent);
        assertEquals(36, BatteryAdvice.recommend(stats(300, 10), 2 * GIB, "stage", 0, 0).minPercent);
    }

    @Test public void thresholdStaysWithin20And95() {
        // NaN mAh forces the drain path. 1 × 1 × 1.3 + 10 stays under the floor of 20, while 100 ×
        // 1.3 + 10 = 140 is cut to 95.
        assertEquals(20, BatteryAdvice.recommend(stats(Double.NaN, 1), GIB, "stage", 0, 0).minPercent);
        assertEquals(95, BatteryAdvice.recommend(stats(Double.NaN, 100), GIB, "stage", 0, 0).minPercent);
    }

    @Test public void chargeLimitAndLongRunsAskForAHub() {
        // With no data the stage threshold is 45. A charge limit of 47 is flagged and asks for a
        // hub, while 48 and 100 do not.
        BatteryAdvice.Advice a = BatteryAdvice.recommend(null, GIB, "stage", 0, 47);
        assertTrue(a.capLimited);
        assertTrue(a.hubRecommended);
        a = BatteryAdvice.recommend(null, GIB, "stage", 0, 48);
        assertFalse(a.capLimited);
        assertFalse(a.hubRecommended);
        assertFalse(BatteryAdvice.recommend(null, GIB, "stage", 0, 100).capLimited);
        // 70 % et plus, ou plus de 45 min estimées.
        assertTrue(BatteryAdvice.recommend(stats(Double.NaN, 46), GIB, "stage", 0, 0).hubRecommended);
        BatteryAdvice.Stats s = stats(Double.NaN, Double.NaN);
        s.secPerGibP50 = 1000;
        // 1000 s/GiB × 3 GiB = 3000 s, which is 50 minutes and past the 45-minute mark.
        a = BatteryAdvice.recommend(s, 3 * GIB, "direct", 0, 0);
        assertEquals(3000, a.etaSeconds);
        assertTrue(a.hubRecommended);
    }
}
