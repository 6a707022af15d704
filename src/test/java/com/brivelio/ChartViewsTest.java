package com.brivelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
        return (PriceChart) ((ViewGroup) chartScreen.findViewById(R.id.frameChartMaster)).getChildAt(0);
    }

    @Test
    public void rsiLinePointsMatchTheSeries() {
        ShareData share = new ShareData();
        share.allocateLocal(100);
        share.setNames("TEST", "");
        for (int i = 0; i < 60; i++) {
            float close = 50 + 10 * (float) Math.sin(i / 4.0) + i * 0.2f;
            share.appendBar(close - 0.5f, close, close + 1, close - 1, 1000 + i, (2026 << 16) | (1 << 8) | 1 + i % 28);
        }
        share.setTimeRange(40);
        IndicatorChart chart = new IndicatorChart(RuntimeEnvironment.getApplication(), ChartSettings.getInstance(RuntimeEnvironment.getApplication()).getFontSmall());
        chart.setChartType(14);
        chart.setShare(share);
        chart.layout(0, 0, 600, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));

        assertEquals(40, chart.visibleCount);
        float scale = chart.getDrawingH() / 80f;
        for (int i = 0; i < chart.visibleCount; i++) {
            float value = ShareData.rsiLine[share.viewStart + i];
            assertEquals(chart.getMarginY() + chart.getDrawingH() - (value - 10) * scale, chart.yBuffer[2 * i + 1], 1f);
        }
    }

    @Test
    public void everyOfferedSubChartDraws() throws Exception {
        TestHost.seedGroup("Tech", "AAPL");
        Activity screen = TestHost.openChart(TestHost.startMain(), "AAPL", "NASDAQ");
        int[] offered = {26, 13, 38, 39, 36, 55, 53, 17, 32, 37, 15, 9, 52, 24, 31, 18, 14, 33, 10, 11, 21, 25, 29, 30, 34, 12};
        for (int id : offered) {
            screen.findViewById(R.id.chart_sub1).findViewById(R.id.button_changeSubChart).performClick();
            android.widget.ListView list = (android.widget.ListView) org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
            for (int i = 0; i < list.getCount(); i++) {
                if (((app.chart.config.MenuEntry) list.getItemAtPosition(i)).id == id) list.performItemClick(null, i, 0);
            }
            TestHost.draw(screen);
            assertEquals(id, ChartSettings.peekInstance().getIndicatorNum(0, false));
        }
    }

    @Test
    public void attachedIndicatorsComeBackOnTheNextOpen() throws Exception {
        TestHost.seedGroup("Tech", "AAPL");
        MainActivity main = TestHost.startMain();
        PriceChart first = priceChart(TestHost.openChart(main, "AAPL", "NASDAQ"));
        first.toggleChart(23);
        first.toggleChart(7);
        PriceChart again = priceChart(TestHost.openChart(main, "AAPL", "NASDAQ"));
        assertTrue(again.hasChartType(23));
        assertTrue(again.hasChartType(7));
        assertFalse(again.hasChartType(6));
    }

    @Test
    public void drawingIsSavedAndReadBack() throws Exception {
        TestHost.seedGroup("Tech", "AAPL");
        MainActivity main = TestHost.startMain();
        ActivityHistoryChart screen = TestHost.openChart(main, "AAPL", "NASDAQ");
        screen.findViewById(R.id.button8).performClick();
        int[] tools = {R.id.draw_arrow, R.id.draw_trend, R.id.draw_arc, R.id.draw_fan, R.id.draw_fork, R.id.draw_projection, R.id.draw_time, R.id.draw_retrace};
        for (int tool : tools) screen.findViewById(tool).performClick();
        TestHost.draw(screen);
        PriceChart chart = priceChart(screen);
        DrawingManager.DrawingObject shape = chart.getDrawer().selected;
        float x = shape.xs[1], y = shape.ys[1];
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 60, y + 30, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x - 60, y + 30, 0));
        TestHost.draw(screen);

        ActivityHistoryChart again = TestHost.openChart(main, "AAPL", "NASDAQ");
        TestHost.draw(again);
        DrawingManager restored = priceChart(again).getDrawer();
        assertEquals(8, restored.drawings.size());
        int[] types = {11, 0, 5, 4, 8, 2, 3, 1};
        for (int i = 0; i < 8; i++) assertEquals(types[i], restored.drawings.get(i).type);
        DrawingManager.DrawingObject back = restored.drawings.get(7);
        for (int i = 0; i < 3; i++) {
            assertEquals(shape.getIndex(i), back.getIndex(i));
            assertEquals(shape.values[i], back.values[i], 0.01f);
        }
    }

    @Test
    public void priceLabelsKeepTheSignAndTheFractionDigits() {
        assertEquals("1.05", DataUtil.formatFixed(105, 100, 2));
        assertEquals("-12.5", DataUtil.formatFixed(-125, 10, 1));
    }
}
