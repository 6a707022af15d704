/*
 * Drives ActivityHistoryChart through its buttons, menus and dialogs and checks ShareData,
 * ChartSettings and the widget after each step. The chart is opened for AAPL from MainActivity,
 * with AAPL and MSFT seeded in a group. Every click goes through click(), which runs the looper
 * tasks it queued, so posted handlers finish before the assertions. draw() lays the screen out and
 * draws it, so newly shown views exist and their drawing code runs. Period changes that need
 * server data are awaited with idleUntil.
 */
package com.lorbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;
import com.welnonex.ActivityReorderButtons;
import androidx.recyclerview.widget.RecyclerView;
import libs.woxthebox.draglistview.DragListView;
import com.brivelio.TitleEntry;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivia.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.settings.ChartSettings;
import app.settings.ShareData;
import app.settings.TestHost;
import stockchart.framework.R;

/**
 * The chart screen, opened from the main screen with a symbol of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartScreenTest {
    MainActivity main;
    ActivityHistoryChart activity;
    HistoryChartWidget chart;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.seedGroup("Tech", "AAPL", "MSFT");
        main = TestHost.startMain();
        activity = TestHost.openChart(main, "AAPL", "NASDAQ");
        chart = activity.chartView;
        // The first draw lays out the toolbar and sub-charts, so later findViewById and getChildAt
        // calls find them.
        draw();
    }

    void draw() {
        TestHost.draw(activity);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs what the click queued without moving the clock.
        TestHost.idle(0);
    }

    @Test
    public void showsEachPeriod() {
        ShareData share = chart.getShare();
        // 130 daily bars; the same bars grouped by week give 26 to 28 depending on where week
        // boundaries fall, and grouped by month 6 to 8.
        assertEquals(130, share.getCandleCount());
        click(R.id.buttonCandleFrame_w);
        assertEquals("WEEK", ((TextView) activity.findViewById(R.id.buttonCandleFrame)).getText().toString());
        assertTrue(share.getCandleCount() >= 26 && share.getCandleCount() <= 28);
        draw();
        click(R.id.buttonCandleFrame_m);
        assertTrue(share.getCandleCount() >= 6 && share.getCandleCount() <= 8);
        draw();
        // Half-hour bars come from the server, so their arrival is awaited.
        click(R.id.buttonCandle30m_1);
        assertTrue(TestHost.idleUntil(() -> share.getCandleCount() == 26));
        draw();
        // H1 is built from the half-hour bars already loaded, so 14 is checked without a wait.
        click(R.id.buttonCandle30m_2);
        assertEquals(14, share.getCandleCount());
        assertEquals("H1", ((TextView) activity.findViewById(R.id.buttonCandle30m)).getText().toString());
        draw();
        click(R.id.buttonCandle1m);
        assertTrue(TestHost.idleUntil(() -> share.getCandleCount() == 780));
        draw();
        // Five-minute bars come from the 780 one-minute bars with no wait: 780 / 5 = 156.
        click(R.id.buttonCandle5m);
        assertEquals(156, share.getCandleCount());
        draw();
        // Returning to daily gives the 130 bars again without a wait.
        click(R.id.buttonCandleFrame_d);
        assertEquals(130, share.getCandleCount());
    }

    @Test
    public void toolbarButtonsToggleTheirIndicators() {
        // slots[i] and indicators[i] are paired by position, and each pair must turn on and then
        // off.
        int[] slots = {R.id.button2, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button9, R.id.button10, R.id.button11};
        int[] indicators = {6, 7, 35, 8, 40, 19, 28, 23};
        for (int i = 0; i < slots.length; i++) {
            AlertDialog before = TestHost.dialog();
            click(slots[i]);
            // Some slots first open a config dialog, seen as a new latest dialog; it is accepted
            // before the indicator is checked.
            if (TestHost.dialog() != before) {
                TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestHost.idle(0);
            }
            assertTrue("on " + indicators[i], chart.isIndicatorEnabled(indicators[i]));
            draw();
            click(slots[i]);
            assertFalse("off " + indicators[i], chart.isIndicatorEnabled(indicators[i]));
        }
        // envelopePercent3 must still be 10 after the toolbar rounds, and again after configs 28
        // and 32 are accepted unedited. cciConstant must also be unchanged, so accepting a form
        // without edits writes back the same values.
        assertEquals(10, ChartSettings.peekInstance().envelopePercent3, 0f);
        float cciConstant = ChartSettings.peekInstance().cciConstant;
        for (int id : new int[] {28, 32}) {
            new app.indicator.config.IndicatorConfigDialog(activity, applied -> { }).showConfig(id);
            TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle(0);
        }
        assertEquals(cciConstant, ChartSettings.peekInstance().cciConstant, 0f);
        assertEquals(10, ChartSettings.peekInstance().envelopePercent3, 0f);
    }

    @Test
    public void chartTypeMenuDrawsEachStyle() {
        for (String style : new String[] {"Candle", "Candle Heiken", "HLC", "OHLC", "Line"}) {
            // Each style is picked from button1's popup by its exact title, then drawn. Line comes
            // last, and it leaves indicatorType at 1.
            click(R.id.button1);
            TestHost.pickMenu(style);
            draw();
        }
        assertEquals(1, ChartSettings.peekInstance().indicatorType);
    }

    @Test
    public void movingAverageDialogDrawsTheChosenAverages() {
        click(R.id.button3);
        // The dialog's form is taken from the shadow. The first average is switched on with period
        // 10, and accepting must store both values and add an SMA to the master chart.
        View form = shadowOf(TestHost.dialog()).getView();
        ((ToggleButton) form.findViewById(R.id.ma1)).setChecked(true);
        ((EditText) form.findViewById(R.id.ma1_edit)).setText("10");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertEquals(10, ChartSettings.peekInstance().maPeriods[0], 0);
        assertTrue(ChartSettings.peekInstance().maEnabled[0]);
        assertTrue(chart.masterChart.hasSma());
        draw();
    }

    @Test
    public void subChartCountMenuAndGear() {
        // pickMenu reads the latest popup, so the second pick, with no new click, goes to the same
        // count menu.
        chart.subCharts.get(0).container.findViewById(R.id.button_sub_nums).performClick();
        TestHost.pickMenu("2 sub-indicators");
        assertEquals(2, chart.subCharts.size());
        TestHost.pickMenu("6 sub-indicators");
        assertEquals(6, chart.subCharts.size());
        draw();

        chart.subCharts.get(0).container.findViewById(R.id.button_changeSubChart).performClick();
        ListView list = (ListView) shadowOf(TestHost.dialog()).getView();
        // Row 12 of the picker is built fresh. Its gear must open a new latest dialog that holds a
        // field0 input.
        View row = list.getAdapter().getView(12, null, list);
        AlertDialog picker = TestHost.dialog();
        row.findViewById(R.id.menuConfig).performClick();
        assertTrue(TestHost.dialog() != picker);
        assertNotNull(TestHost.dialog().findViewById(R.id.field0));
    }

    @Test
    public void gearParameterChangeRedrawsTheSubChart() {
        SubChartController sub = chart.subCharts.get(0);
        // Type 14 is the one whose values the check below reads from ShareData.rsiLine. Setting
        // field0 to 9 through its gear must recompute that line.
        sub.changeSubChart(14);
        draw();
        sub.container.findViewById(R.id.button_changeSubChart).performClick();
        ListView list = (ListView) shadowOf(TestHost.dialog()).getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((app.chart.config.MenuEntry) list.getItemAtPosition(i)).id == 14) list.getAdapter().getView(i, null, list).findViewById(R.id.menuConfig).performClick();
        }
        ((EditText) TestHost.dialog().findViewById(R.id.field0)).setText("9");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        draw();

        ShareData share = chart.getShare();
        double gain = 0, loss = 0;
        // The expected line averages gains and losses: over the first 8 steps the divisor is i, so
        // at i = 2 each is the mean of two moves, and from i = 9 on every new move weighs 1/9.
        for (int i = 1; i < share.getCandleCount(); i++) {
            double d = share.closeAt(i) - share.closeAt(i - 1);
            gain += (Math.max(d, 0) - gain) / Math.min(i, 9);
            loss += (Math.max(-d, 0) - loss) / Math.min(i, 9);
        }
        // The last point of rsiLine must equal 100 * gain / (gain + loss) within 0.05.
        assertEquals(100 * gain / (gain + loss), ShareData.rsiLine[share.getCandleCount() - 1], 0.05);
    }

    @Test
    public void overlayIndicatorShowsOverThePrice() {
        click(R.id.buttonMoreOverlay);
        ListView list = (ListView) shadowOf(TestHost.dialog()).getView();
        // Position 15 of the overlay list gives overlay chart type 14.
        list.performItemClick(null, 15, 0);
        assertEquals(14, chart.indicatorOverlay.charts[0].getChartType());
        draw();
        // Pressing the overlay button again must leave overlay 0 disabled.
        click(R.id.buttonMoreOverlay);
        assertFalse(chart.indicatorOverlay.isOverlayEnabled(0));
    }

    @Test
    public void rangesAndGoToLast() {
        ShareData share = chart.getShare();
        // The 1m range shows 22 bars and 6m shows all 130.
        click(R.id.tvRange1m);
        assertEquals(22, share.viewEnd - share.viewStart + 1);
        click(R.id.tvRange6m);
        assertEquals(130, share.viewEnd - share.viewStart + 1);
        // On half-hour data the cursor is moved back 3, and tvGoLast must bring viewEnd back to
        // the last bar.
        click(R.id.buttonCandle30m_1);
        TestHost.idleUntil(() -> share.getCandleCount() == 26);
        share.moveCursor(-3);
        click(R.id.tvGoLast);
        assertEquals(share.getCandleCount() - 1, share.viewEnd);
    }

    @Test
    public void companyInfoAndHelpPage() {
        // Info must reveal master_chart_info, with the company name from the server's reply.
        click(R.id.buttonInfo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.master_chart_info).getVisibility());
        assertEquals("Apple Inc", ((TextView) activity.findViewById(R.id.tvCompanyName)).getText().toString());

        SubChartController sub = chart.subCharts.get(0);
        sub.changeSubChart(14);
        // Help for sub-chart type 14 loads its page in the screen's WebView; the check reads the
        // URL the shadow recorded.
        sub.container.findViewById(R.id.button_Help).performClick();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://www.barchart.com/education/technical-indicators/relative_strength_index", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void indicatorSettingAppliesToTheChart() {
        // Indicator setting opens a list of indicators; row 16 opens a form whose period is set to
        // 9.
        click(R.id.btnMore);
        TestHost.pickMenu("Indicator setting");
        ListView list = (ListView) shadowOf(TestHost.dialog()).getView();
        list.performItemClick(null, 16, 0);
        EditText period = TestHost.dialog().findViewById(R.id.field0);
        period.setText("9");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        chart.subCharts.get(0).changeSubChart(14);
        draw();
        // A sub-chart of type 14 created after the setting was saved must show a title that starts
        // RSI(9).
        assertTrue(((TitleEntry) chart.subCharts.get(0).chart.getTitles().get(0)).text.startsWith("RSI(9)"));
    }

    @Test
    public void reorderScreenMovesAToolbarButton() {
        click(R.id.btnMore);
        TestHost.pickMenu("Change order of toolbar buttons");
        // The reorder screen is started by intent and built here, then drawn so the RecyclerView
        // has its rows.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityReorderButtons reorder = Robolectric.buildActivity(ActivityReorderButtons.class, intent).setup().get();
        TestHost.draw(reorder);
        DragListView drag = reorder.findViewById(R.id.view_draglistview);
        RecyclerView list = (RecyclerView) drag.getChildAt(0);
        // A long press on the second row starts a drag. A move to 5 px below the first row's top,
        // followed by an up, drops it there, and tvRightButton confirms.
        list.getChildAt(1).findViewById(R.id.reorder_button_frame).performLongClick();
        TestHost.draw(reorder);
        View first = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        drag.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, first.getTop() + 5, 0));
        drag.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, first.getTop() + 5, 0));
        reorder.findViewById(R.id.tvRightButton).performClick();

        // The chart screen that is already open must show BB on its first toolbar button
        // afterwards.
        assertEquals("BB", ((TextView) activity.findViewById(R.id.button1).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void addsTheSymbolToAGroup() {
        // Watch is added after the seeded Tech group; the test relies on it being row 1 of the
        // group list.
        ChartSettings.peekInstance().addGroup("Watch");
        click(R.id.add_symbol);
        ListView list = (ListView) shadowOf(TestHost.dialog()).getView();
        list.performItemClick(null, 1, 0);
        assertTrue(ChartSettings.peekInstance().findGroup("Watch").containsSymbol("AAPL"));
    }

    @Test
    public void parameterOutOfRangeIsRefused() {
        // A period of 0 is out of range. Accepting it must show a new dialog and leave
        // bollingerPeriod unchanged.
        int before = (int) ChartSettings.peekInstance().bollingerPeriod;
        click(R.id.button2);
        AlertDialog config = TestHost.dialog();
        ((EditText) config.findViewById(R.id.field0)).setText("0");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertTrue(TestHost.dialog() != config);
        assertEquals(before, (int) ChartSettings.peekInstance().bollingerPeriod);
    }

    @Test
    public void symbolStripSwitchesTheChart() {
        // Opened with a symbol list, the screen shows the strip. Tapping its second item switches
        // the share to MSFT at once, and then its 130 bars are awaited.
        ActivityHistoryChart.open(main, "AAPL", "NASDAQ", new java.util.ArrayList<>(java.util.Arrays.asList("AAPL", "MSFT")), false);
        ActivityHistoryChart withList = Robolectric.buildActivity(ActivityHistoryChart.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView strip = withList.findViewById(R.id.symbols);
        assertEquals(View.VISIBLE, strip.getVisibility());
        TestHost.draw(withList);
        strip.getChildAt(1).performClick();
        assertEquals("MSFT", withList.chartView.getShare().getSymbol());
        assertTrue(TestHost.idleUntil(() -> withList.chartView.getShare().getCandleCount() == 130));

        // Opened again with no list passed, the strip still offers MSFT at position 1.
        ActivityHistoryChart kept = TestHost.openChart(main, "AAPL", "NASDAQ");
        TestHost.draw(kept);
        ((RecyclerView) kept.findViewById(R.id.symbols)).getChildAt(1).performClick();
        assertEquals("MSFT", kept.chartView.getShare().getSymbol());
    }
}
