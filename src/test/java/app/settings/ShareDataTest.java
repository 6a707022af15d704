/*
 * Checks ShareData's indicators, bucketing and history file against values worked out by hand.
 * Indicator settings live on the ChartSettings singleton and results land in static arrays on
 * ShareData, so each test sets its parameters first and reads the latest array.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.view.IntList;

/**
 * A share's series: the indicator maths on series built by hand, the joining of bars into longer
 * periods, and the history file.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDataTest {
    ChartSettings settings;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        settings = ChartSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    static ShareData series(float[] closes, int[] times) {
        ShareData s = new ShareData();
        s.allocateLocal(closes.length);
        s.setNames("TEST", "NASDAQ");
        for (int i = 0; i < closes.length; i++) {
            float open = i == 0 ? closes[0] : closes[i - 1];
            // Bars open at the previous close, reach 1 past the body each way and trade 100 + i,
            // which the OBV and bucket checks rely on.
            s.appendBar(open, closes[i], Math.max(open, closes[i]) + 1, Math.min(open, closes[i]) - 1, 100 + i, times[i]);
        }
        return s;
    }

    static int[] days(int n) {
        int[] t = new int[n];
        // Packs (year << 16) | (month << 8) | day with 28-day months; bar 59 is month 3, day 4.
        for (int i = 0; i < n; i++) t[i] = (2026 << 16) | ((1 + i / 28) << 8) | (1 + i % 28);
        return t;
    }

    static float[] line(int n, float start, float step) {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = start + i * step;
        return a;
    }

    @Test
    public void averagesAndOscillatorsFollowTheirDefinitions() {
        ShareData rising = series(line(200, 10, 1), days(200));
        settings.maPeriods[0] = 5;
        settings.maEnabled[0] = true;
        settings.maTypes[0] = 0;
        rising.computeMovingAverages();
        // Closes run from 10 to 209, so the 5-bar mean at bar 199 is (205+206+207+208+209)/5 =
        // 207.
        assertEquals(207, ShareData.sma1[199], 1e-3);

        rising.computeMacd(12, 26, 9);
        // On a steady rise of 1 a bar an n-bar EMA lags by (n-1)/2, so 12 and 26 lag 5.5 and 12.5
        // and the line settles at 7; the signal line catches up, leaving a zero histogram.
        assertEquals(7, ShareData.macdLine[199], 1e-2);
        assertEquals(0, ShareData.macdHist[199], 1e-2);

        settings.rsiPeriods[0] = 14;
        rising.computeRsi(0);
        // With no losses at all the RSI is 100.
        assertEquals(100, ShareData.rsiLine[199], 1e-3);
        float[] zigzag = new float[60];
        zigzag[0] = 100;
        // Alternates +2 and -1, so gains average twice the losses and the RSI settles near 66.7;
        // the tolerance of 2 covers the smoothing wobble.
        for (int i = 1; i < 60; i++) zigzag[i] = zigzag[i - 1] + (i % 2 == 1 ? 2 : -1);
        ShareData twoUpOneDown = series(zigzag, days(60));
        twoUpOneDown.computeRsi(0);
        assertEquals(66.7, ShareData.rsiLine[59], 2);

        twoUpOneDown.computeObv();
        float obv = 0;
        // The expected OBV adds each up bar's volume and subtracts each down bar's, with volume
        // 100 + i.
        for (int i = 1; i < 60; i++) obv += zigzag[i] > zigzag[i - 1] ? 100 + i : -(100 + i);
        assertEquals(obv, ShareData.obvLine[59], 1e-3);
    }

    @Test
    public void bollingerBandsLieTheirDeviationsAway() {
        float[] swing = new float[40];
        for (int i = 0; i < 40; i++) swing[i] = i % 2 == 0 ? 99 : 101;
        settings.bollingerPeriod = 20;
        settings.bollingerDeviation = 2;
        series(swing, days(40)).computeBollinger();
        // Closes alternate 99 and 101: mean 100 and population deviation 1 put the bands at 100 ±
        // 2; a sample deviation would miss the 1e-3 tolerance.
        assertEquals(102, ShareData.bollingerUpper[39], 1e-3);
        assertEquals(98, ShareData.bollingerLower[39], 1e-3);
    }

    @Test
    public void zigZagTurnsAtTheGivenChange() {
        float[] closes = {100, 105, 112, 104, 99, 101, 108, 115, 109};
        IntList turns = series(closes, days(closes.length)).computeZigZag(10, true);
        // The series peaks at 112 (index 2), bottoms at 99 (index 4) and peaks at 115 (index 7);
        // 112 to 99 and 99 to 115 both pass 10 as points or percent, while 115 to 109 does not.
        assertEquals(4, turns.size());
        assertEquals(2, turns.get(1));
        assertEquals(4, turns.get(2));
        assertEquals(7, turns.get(3));
    }

    @Test
    public void barsJoinIntoHoursWeeksAndMonths() {
        int[] clock = new int[13];
        float[] closes = new float[13];
        for (int i = 0; i < 13; i++) {
            int minutes = 9 * 60 + 30 + 30 * i;
            // Thirteen half-hour bars from 9:30 to 15:30; the time packs (hour << 16) | (minute <<
            // 8) beside the date.
            clock[i] = ShareData.packBarKey((2026 << 16) | (12 << 8) | 15, (minutes / 60) << 16 | (minutes % 60) << 8);
            closes[i] = 50 + i;
        }
        ShareData halfHours = series(closes, clock);
        halfHours.setPeriodType(ShareData.MIN30_PERIOD);
        halfHours.setPeriod(ShareData.minutes60);
        halfHours.rebucketByHour();
        // Grouped by clock hour, the 9:30 bar stands alone and pairs follow, giving 7 candles;
        // candle 1 joins 10:00 and 10:30, closing at 52 with volume 101 + 102 and low 49 from the
        // 10:00 bar's open of 50.
        assertEquals(7, halfHours.getCandleCount());
        assertEquals(52, halfHours.closeAt(1), 0);
        assertEquals(100 + 1 + 100 + 2, halfHours.volumeAt(1));
        assertEquals(49, halfHours.lowAt(1), 0);

        int[] weekdays = new int[10];
        // Days 2 to 6 and 9 to 13 of month 11: two runs of five with a gap between them.
        for (int i = 0; i < 10; i++) weekdays[i] = (2026 << 16) | (11 << 8) | (i < 5 ? 2 + i : 4 + i);
        ShareData weekly = series(line(10, 20, 1), weekdays);
        weekly.rebucketWeekly();
        assertEquals(2, weekly.getCandleCount());
        // The first week holds closes 20 to 24, so it closes at 24 and opens at bar 0's open of
        // 20.
        assertEquals(24, weekly.closeAt(0), 0);
        assertEquals(20, weekly.openAt(0), 0);

        ShareData monthly = series(line(60, 20, 1), days(60));
        monthly.rebucketMonthly();
        assertEquals(3, monthly.getCandleCount());
        // The months hold bars 0-27, 28-55 and 56-59; the first closes at bar 27's close, 20 + 27
        // = 47.
        assertEquals(47, monthly.closeAt(0), 0);
    }

    @Test
    public void historyFileGivesTheBarsBack() {
        ShareData saved = series(line(30, 10, 0.5f), days(30));
        saved.saveToFile();
        ShareData loaded = new ShareData();
        // Only 10 bars are allocated, yet the load must still return all 30 saved ones.
        loaded.allocateLocal(10);
        loaded.setNames("TEST", "NASDAQ");
        assertTrue(loaded.loadFromFile(false));
        assertEquals(30, loaded.getCandleCount());
        assertEquals(saved.closeAt(29), loaded.closeAt(29), 0);
        assertEquals(saved.timeAt(29), loaded.timeAt(29));
        // After loading, the selection points at the last bar.
        assertEquals(29, loaded.getSelectedIndex());

        ShareData.deleteHistoryFiles("TEST");
        // Once the files are deleted, the same load reports failure.
        assertTrue(!loaded.loadFromFile(false));
    }
}
