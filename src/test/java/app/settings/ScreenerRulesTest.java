/*
 * Builds daily series by hand, wraps SignalManager rule types with parameters, and asserts each
 * rule matches one series and rejects a contrasting one. stock, line and rule are the helpers
 * every test shares.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.filter.FilterCondition;
import app.filter.SignalManager;

/**
 * The screener's rule maths, by kind, each on a stock built to match and one built not to.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenerRulesTest {
    /**
     * Daily bars from closes: each opens at the previous close, and the volumes are given.
     */
    static ShareData stock(float[] closes, int[] volumes) {
        ShareData s = new ShareData();
        s.allocateLocal(closes.length);
        s.setNames("TEST", "");
        for (int i = 0; i < closes.length; i++) {
            // Each bar opens at the previous close (the first at its own close) and reaches 0.2
            // beyond its body; volume is 1000 unless given.
            float open = i == 0 ? closes[0] : closes[i - 1];
            // Dates pack (year << 16) | (month << 8) | day with 28-day months, so every date is
            // valid: bar 30 is month 2, day 3.
            s.appendBar(open, closes[i], Math.max(open, closes[i]) + 0.2f, Math.min(open, closes[i]) - 0.2f,
                    volumes == null ? 1000 : volumes[i], (2026 << 16) | ((1 + i / 28) << 8) | (1 + i % 28));
        }
        return s;
    }

    static float[] line(int n, float start, float step) {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = start + i * step;
        return a;
    }

    static FilterCondition rule(int type, Object... params) {
        FilterCondition c = SignalManager.createSignal(type, "", true);
        // Parameters alternate name and value; a Float uses the float put, and any other value is
        // cast to Integer, so another type fails.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] instanceof Float) c.getParams().put((Float) params[i + 1], (String) params[i]);
            else c.getParams().put((Integer) params[i + 1], (String) params[i]);
        }
        return c;
    }

    static boolean matches(FilterCondition rule, ShareData stock) {
        return SignalManager.matches(rule, stock);
    }

    @Test
    public void movingAverageCrosses() {
        float[] dipThenJump = line(40, 100, -0.5f);
        // Falls 0.5 a bar from 100 to 82.5 at bar 35, then jumps to 94, 98, 102 and 106: the last
        // 3 closes average 102 against about 91.6 for the last 8.
        for (int i = 36; i < 40; i++) dipThenJump[i] = 90 + (i - 35) * 4;
        FilterCondition above = rule(210, "ma1", 3, "ma2", 8, "value2", 5);
        assertTrue(matches(above, stock(dipThenJump, null)));
        assertFalse(matches(above, stock(line(40, 100, 0.5f), null)));

        float[] riseThenDrop = line(40, 100, 0.5f);
        // Rises to 117.5 at bar 35, then drops to 114, 110, 106 and 102: the last 3 average 106
        // against about 112.4 for the last 8.
        for (int i = 36; i < 40; i++) riseThenDrop[i] = 118 - (i - 35) * 4;
        FilterCondition below = rule(310, "ma1", 3, "ma2", 8, "value2", 5);
        assertTrue(matches(below, stock(riseThenDrop, null)));
        assertFalse(matches(below, stock(dipThenJump, null)));
    }

    @Test
    public void oscillatorLevels() {
        // rising gains 1 a bar from 100 to 139 and falling loses 1 a bar from 140 to 101, so every
        // bar moves the same way.
        ShareData rising = stock(line(40, 100, 1), null), falling = stock(line(40, 140, -1), null);
        FilterCondition rsiAbove = rule(400, "value", 70);
        assertTrue(matches(rsiAbove, rising));
        assertFalse(matches(rsiAbove, falling));
        FilterCondition rsiBelow = rule(450, "value", 30);
        assertTrue(matches(rsiBelow, falling));
        assertFalse(matches(rsiBelow, rising));
        FilterCondition mfiAbove = rule(401, "value", 70);
        assertTrue(matches(mfiAbove, rising));
        assertFalse(matches(mfiAbove, falling));
    }

    @Test
    public void bands() {
        float[] quiet = new float[40], wild = new float[40];
        for (int i = 0; i < 40; i++) {
            // quiet alternates 100 and 100.5, wild alternates 100 and 130: similar levels, very
            // different spread.
            quiet[i] = 100 + (i % 2) * 0.5f;
            wild[i] = 100 + (i % 2) * 30;
        }
        FilterCondition squeeze = rule(240, "value", 10f);
        assertTrue(matches(squeeze, stock(quiet, null)));
        assertFalse(matches(squeeze, stock(wild, null)));
        // Besides matching, the listed rule of type 242 must default its value parameter to 10.
        for (FilterCondition listed : SignalManager.buildSignals()) {
            if (listed.type == 242) assertEquals(10f, listed.getFloatParam("value"), 0f);
        }
    }

    @Test
    public void candleShapes() {
        float[] doji = line(30, 100, 1);
        // The last bar opens at the previous close, 128, and closes at 128, so its body is zero,
        // while the other series has bodies of 3.
        doji[29] = doji[28];
        FilterCondition dojiRule = rule(558);
        ShareData flatClose = stock(doji, null);
        assertTrue(matches(dojiRule, flatClose));
        assertFalse(matches(dojiRule, stock(line(30, 100, 3), null)));
    }

    @Test
    public void priceAndVolumeChanges() {
        FilterCondition up = rule(571, "value2", 20);
        assertTrue(matches(up, stock(line(40, 100, 1), null)));
        assertFalse(matches(up, stock(line(40, 140, -1), null)));

        int[] growing = new int[40], shrinking = new int[40];
        for (int i = 0; i < 40; i++) {
            // Volumes run from 1000 up to 8800 and from 9000 down to 1200 over a flat price, so
            // only volume differs between the two stocks.
            growing[i] = 1000 + i * 200;
            shrinking[i] = 9000 - i * 200;
        }
        FilterCondition busy = rule(540, "value", 5000);
        assertTrue(matches(busy, stock(line(40, 100, 0), growing)));
        assertFalse(matches(busy, stock(line(40, 100, 0), shrinking)));
        FilterCondition increasing = rule(551);
        assertTrue(matches(increasing, stock(line(40, 100, 0), growing)));
        assertFalse(matches(increasing, stock(line(40, 100, 0), shrinking)));
    }
}
