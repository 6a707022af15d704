/*
 * Tests the chart views in two ways. Some tests build ShareData bars by hand, draw one view onto a
 * bitmap with native graphics, and compare its buffers and counts with values worked out from the
 * same bars. Others use TestHost to open the chart screen for AAPL in a seeded group, and check
 * what comes back when the screen is opened again. reset runs before each test, so each starts
 * with new settings objects.
 */
package com.brivelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorbelix.ActivityHistoryChart;
import com.selrivia.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

import app.graphics.ChartOptions;
import app.settings.ChartSettings;
import app.settings.ShareData;
import app.settings.TestHost;
import app.util.DataUtil;
import stockchart.framework.R;

/**
 * The chart views: an indicator's line against ShareData's values, and what the price chart keeps
 * between openings (its attached indicators and its drawings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewsTest {
    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    static PriceChart priceChart(Activity chartScreen) {
        // The price chart is the first child of frameChartMaster; the cast fails if the layout
        // puts anything else there.
        return (PriceChart) ((ViewGroup) chartScreen.findViewById(R.id.frameChartMaster)).getChildAt(0);
    }

    @Test
    public void rsiLinePointsMatchTheSeries() {
        ShareData share = new ShareData();
        share.allocateLocal(100);
        share.setNames("TEST", "");
        for (int i = 0; i < 60; i++) {
            // Closes follow a sine of amplitude 10 around 50 plus a rise of 0.2 a bar. The last
            // argument packs 2026 shifted by 16, 1 shifted by 8, and 1 + i % 28 in the low bits,
            // because + binds tighter than |.
            float close = 50 + 10 * (float) Math.sin(i / 4.0) + i * 0.2f;
            share.appendBar(close - 0.5f, close, close + 1, close - 1, 1000 + i, (2026 << 16) | (1 << 8) | 1 + i % 28);
        }
        // 40 of the 60 bars are made visible, as visibleCount confirms below.
        share.setTimeRange(40);
        IndicatorChart chart = new IndicatorChart(RuntimeEnvironment.getApplication(), ChartSettings.getInstance(RuntimeEnvironment.getApplication()).getFontSmall());
        // Type 14 is the one whose values the checks below read from ShareData.rsiLine.
        chart.setChartType(14);
        chart.setShare(share);
        chart.layout(0, 0, 600, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));

        assertEquals(40, chart.visibleCount);
        // The expected y puts a value of 10 at the bottom of the drawing area and 90 at its top,
        // so 80 units span its height. For example, with a drawing height of 200 and a value of
        // 50: scale 2.5, y = marginY + 200 - 40 * 2.5 = marginY + 100.
        float scale = chart.getDrawingH() / 80f;
        for (int i = 0; i < chart.visibleCount; i++) {
            float value = ShareData.rsiLine[share.viewStart + i];
            // yBuffer holds x,y pairs, so point i's y is at 2 * i + 1. Point i is tied to bar
            // viewStart + i, within one pixel.
            assertEquals(chart.getMarginY() + chart.getDrawingH() - (value - 10) * scale, chart.yBuffer[2 * i + 1], 1f);
        }
    }

    @Test
    public void everyOfferedSubChartDraws() throws Exception {
        TestHost.seedGroup("Tech", "AAPL");
        Activity screen = TestHost.openChart(TestHost.startMain(), "AAPL", "NASDAQ");
        // Each id is picked in turn from the first sub-chart's picker. Index 0's stored indicator
        // is read back each time, so every offered type must both draw and be saved.
        int[] offered = {26, 13, 38, 43, 36, 55, 53, 17, 32, 37, 15, 9, 52, 24, 31, 18, 14, 33, 10, 11, 21, 25, 29, 30, 34, 12};
        for (int id : offered) {
            screen.findViewById(R.id.chart_sub1).findViewById(R.id.button_changeSubChart).performClick();
            // The picker is the latest AlertDialog, whose view is a ListView of MenuEntry items;
            // the matching row is clicked by position, with a null view.
            android.widget.ListView list = (android.widget.ListView) org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
            for (int i = 0; i < list.getCount(); i++) {
                if (((app.chart.config.MenuEntry) list.getItemAtPosition(i)).id == id) list.performItemClick(null, i, 0);
            }
            // Drawing after each pick runs the new sub-chart's drawing code at full size.
            TestHost.draw(screen);
            assertEquals(id, ChartSettings.peekInstance().getIndicatorNum(0, false));
        }
    }

    @Test
    public void attachedIndicatorsComeBackOnTheNextOpen() throws Exception {
        TestHost.seedGroup("Tech", "AAPL");
        MainActivity main = TestHost.startMain();
        PriceChart first = priceChart(TestHost.openChart(main, "AAPL", "NASDAQ"));
        // Types 23, 7 and 19 are toggled on and the moving average is switched on if it was off.
        // The screen is then opened twice more and only the third screen is checked, so the state
        // must survive repeated openings, and type 6, never touched, stays off.
        first.toggleChart(23);
        first.toggleChart(7);
        first.toggleChart(19);
        if (!first.hasSma()) first.toggleSma();
        priceChart(TestHost.openChart(main, "AAPL", "NASDAQ"));
        PriceChart again = priceChart(TestHost.openChart(main, "AAPL", "NASDAQ"));
        assertTrue(again.hasChartType(23));
        assertTrue(again.hasChartType(7));
        assertTrue(again.hasChartType(19));
        assertFalse(again.hasChartType(6));
    }

    @Test
    public void drawingIsSavedAndReadBack() throws Exception {
        TestHost.seedGroup("Tech", "AAPL");
        MainActivity main = TestHost.startMain();
        ActivityHistoryChart screen = TestHost.openChart(main, "AAPL", "NASDAQ");
        // button8 opens the drawing tools; the eight tool clicks leave eight drawings, in click
        // order.
        screen.findViewById(R.id.button8).performClick();
        int[] tools = {R.id.draw_arrow, R.id.draw_trend, R.id.draw_arc, R.id.draw_fan, R.id.draw_fork, R.id.draw_projection, R.id.draw_time, R.id.draw_retrace};
        for (int tool : tools) screen.findViewById(tool).performClick();
        TestHost.draw(screen);
        PriceChart chart = priceChart(screen);
        // selected is the last shape added. Its second anchor is dragged 60 px left and 30 px
        // down, and the finger is lifted 900 ms after it went down.
        DrawingManager.DrawingObject shape = chart.getDrawer().selected;
        float x = shape.xs[1], y = shape.ys[1];
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 60, y + 30, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x - 60, y + 30, 0));
        TestHost.draw(screen);
        DrawingManager.DrawingObject first = chart.getDrawer().drawings.get(0);
        // The first drawing's x anchors are set to 20 and 120, so its midpoint is at x 70. A short
        // tap there must select that drawing.
        first.xs[0] = 20;
        first.xs[1] = 120;
        float cx = (first.xs[0] + first.xs[1]) / 2, cy = (first.ys[0] + first.ys[1]) / 2;
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        assertEquals(first, chart.getDrawer().selected);

        // Opening again reads the saved drawings back: eight of them, with their types in the
        // order the tools were clicked.
        ActivityHistoryChart again = TestHost.openChart(main, "AAPL", "NASDAQ");
        TestHost.draw(again);
        DrawingManager restored = priceChart(again).getDrawer();
        assertEquals(8, restored.drawings.size());
        int[] types = {11, 0, 5, 4, 8, 2, 3, 1};
        for (int i = 0; i < 8; i++) assertEquals(types[i], restored.drawings.get(i).type);
        // The last restored drawing is the dragged one. Its three anchors' bar indexes must match
        // exactly, and its values within 0.01.
        DrawingManager.DrawingObject back = restored.drawings.get(7);
        for (int i = 0; i < 3; i++) {
            assertEquals(shape.getIndex(i), back.getIndex(i));
            assertEquals(shape.values[i], back.values[i], 0.01f);
        }
    }

    @Test
    public void priceLabelsKeepTheSignAndTheFractionDigits() {
        // formatFixed divides the integer by the scale and prints the given number of digits: 105
        // / 100 with 2 digits gives 1.05, and -125 / 10 with 1 digit gives -12.5, keeping the
        // sign.
        assertEquals("1.05", DataUtil.formatFixed(105, 100, 2));
        assertEquals("-12.5", DataUtil.formatFixed(-125, 10, 1));
    }

    @Test
    public void indicatorRangesRunFromTheLowsToTheHighs() {
        ShareData share = new ShareData();
        share.allocateLocal(100);
        share.setNames("TEST", "");
        for (int i = 0; i < 60; i++) {
            // Closes rise 0.005 a bar from 0.5 with a 0.02 wiggle, so every low is above 0.45 and
            // every high below 0.85. The expected range search below starts h at 0 and l at 1,
            // which relies on that.
            float close = 0.5f + 0.005f * i + 0.02f * (float) Math.sin(i / 3.0);
            share.appendBar(close - 0.01f, close, close + 0.02f, close - 0.02f, 1000 + i, (2026 << 16) | (1 << 8) | 1 + i % 28);
        }
        share.setTimeRange(40);
        Context context = RuntimeEnvironment.getApplication();
        ChartOptions font = ChartSettings.getInstance(context).getFontSmall();

        BankerFundTrendChart banker = new BankerFundTrendChart(context, font);
        banker.setShare(share);
        banker.computeTrend();
        // The trend signal must stay within 0..100 for all 60 bars.
        for (int i = 0; i < 60; i++) assertTrue(banker.signal[i] >= 0 && banker.signal[i] <= 100);

        // One-element arrays serve as out-parameters for computeRange.
        float[] high = {0}, low = {0}, close = {0}, open = {0};
        // Over bars 10 to 19 inclusive, computeRange must give their highest high, their lowest
        // low and the close of bar 19.
        new PivotChart(context, font).computeRange(share, 10, 19, high, low, close, open);
        float h = 0, l = 1;
        for (int i = 10; i <= 19; i++) {
            h = Math.max(h, share.highAt(i));
            l = Math.min(l, share.lowAt(i));
        }
        assertEquals(h, high[0], 0f);
        assertEquals(l, low[0], 0f);
        assertEquals(share.closeAt(19), close[0], 0f);

        VolumeProfileIndicator profile = new VolumeProfileIndicator(context, font);
        profile.setShare(share);
        // The buckets' up and down volumes together must equal the volume of the visible bars,
        // viewStart to viewEnd, so no visible bar is dropped or counted twice.
        profile.loadBuckets();
        double counted = 0, volume = 0;
        for (int i = 0; i < profile.buckets.size(); i++) {
            VolumeProfileIndicator.Bucket bucket = (VolumeProfileIndicator.Bucket) profile.buckets.get(i);
            counted += bucket.upVolume + bucket.downVolume;
        }
        for (int i = share.viewStart; i <= share.viewEnd; i++) volume += share.volumeAt(i);
        assertEquals(volume, counted, 0);
    }

    @Test
    public void chartsDrawWithoutASelectedOrVisibleBar() {
        Context context = RuntimeEnvironment.getApplication();
        ChartOptions font = ChartSettings.getInstance(context).getFontSmall();
        ShareData share = new ShareData();
        share.allocateLocal(400);
        share.setNames("TEST", "");
        for (int i = 0; i < 300; i++) {
            // Three stretches: a sine around 50 for 200 bars, a climb of 0.5 a bar from 60 for the
            // next 50, then a fall of 0.05 a bar from 85.
            float close = i < 200 ? 50 + 10 * (float) Math.sin(i / 3.0) : i < 250 ? 60 + (i - 200) * 0.5f : 85 - (i - 250) * 0.05f;
            share.appendBar(close, close, close + 1, close - 1, 1000, (2026 << 16) | (1 << 8) | 1 + i % 28);
        }
        // Only 8 bars are visible, all in the slow fall; the SAR view must still draw and plot no
        // more than 3 points.
        share.setTimeRange(8);
        ParabolicSarView sar = new ParabolicSarView(context, font);
        sar.setShare(share);
        sar.layout(0, 0, 600, 300);
        sar.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        assertTrue(sar.pointCount <= 3);

        // selectedIndex -1 means no bar is selected; both charts must then return empty title
        // lists.
        share.selectedIndex = -1;
        PvoChart pvo = new PvoChart(context, font);
        pvo.setShare(share);
        assertEquals(0, pvo.getTitles().size());
        RsChart rs = new RsChart(context, font);
        rs.setShare(share);
        assertEquals(0, rs.getTitles().size());

        ShareData empty = new ShareData();
        empty.allocateLocal(10);
        empty.setNames("EMPTY", "");
        BollingerBandChart bands = new BollingerBandChart(context, font);
        bands.setShare(share);
        bands.layout(0, 0, 600, 300);
        bands.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        // fillCount drops from 17 to 0 when the same view is given a series with no bars, so it is
        // worked out again on each draw.
        assertEquals(17, bands.fillCount);
        bands.setShare(empty);
        bands.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        assertEquals(0, bands.fillCount);

        Vector<PointF> fingers = new Vector<PointF>();
        fingers.add(new PointF(100, 100));
        fingers.add(new PointF(200, 100));
        // Two fingers 100 px apart on a PriceChart that has never been given a share; the call
        // must return without throwing.
        new PriceChart(context, false, font).onMultiTouch(0, fingers);
    }
}
