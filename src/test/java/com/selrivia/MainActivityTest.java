/*
 * Starts MainActivity under Robolectric and checks it as a whole: its four root tabs, closing the
 * quote overlay on a tab change or on back, the rating and exit dialogs, repeated refusal of
 * storage permissions, and the tablet layout that shows the history chart in a side panel. setUp
 * resets TestHost and seeds one group, Tech with AAPL and KO. Most tests start the activity
 * through TestHost.startMain; the permission test denies the permissions and then builds the
 * activity directly with Robolectric. boardRow finds a symbol's row on the current page of the
 * Stocks tab's inner pager.
 */
package com.selrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorbelix.HistoryChartWidget;
import com.viewlibs.pulllistview.PullAndLoadListview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.draravik.DraraVik;
import app.settings.TestHost;
import stockchart.framework.R;

/**
 * The main screen: its start, tabs, back key, storage permission and tablet panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.seedGroup("Tech", "AAPL", "KO");
    }

    static View boardRow(MainActivity main, String symbol) {
        ViewPager pager = main.stocksFragment.getView().findViewById(R.id.pager);
        // The fragment comes from the adapter at the current position, and its pull list is
        // searched for the row.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return TestHost.rowOf(main, TestHost.find(page.getView(), PullAndLoadListview.class), symbol);
    }

    @Test
    public void startsToFourTabsWithTheStocksBoardFilled() {
        MainActivity main = TestHost.startMain();
        TabLayout tabs = main.findViewById(R.id.rootTabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Forex\nCrypto", tabs.getTabAt(1).getText().toString());
        // The quotes load during startup, so AAPL's high price is already 228.08 by the time
        // startMain returns.
        assertEquals(228.08f, DraraVik.findRecord("AAPL").getHighPrice(), 0.001f);
        assertTrue(boardRow(main, "KO") != null);
    }

    @Test
    public void switchingTabsClosesTheOverlay() {
        MainActivity main = TestHost.startMain();
        boardRow(main, "AAPL").findViewById(R.id.draravik_row).performClick();
        assertTrue(main.getActiveView() != null);
        TabLayout tabs = main.findViewById(R.id.rootTabs);
        // The tabs are visited out of order to check that the pager follows each selection; the
        // overlay opened above must be gone once pending work has run.
        for (int i : new int[] {2, 3, 1, 0}) {
            tabs.getTabAt(i).select();
            TestHost.idle(0);
            assertEquals(i, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        }
        TestHost.idle(500);
        assertNull(main.getActiveView());
    }

    @Test
    public void backClosesTheOverlayThenAsksToRateOrExit() {
        MainActivity main = TestHost.startMain();
        boardRow(main, "AAPL").findViewById(R.id.draravik_row).performClick();
        // The first back press only closes the overlay and does not finish the activity.
        main.onBackPressed();
        TestHost.idle(500);
        assertNull(main.getActiveView());
        assertFalse(main.isFinishing());

        // The second back press shows the rating prompt; its negative button finishes the activity
        // and stores askrate as true in the stockchart preferences.
        main.onBackPressed();
        assertEquals("Please support Stockchart by rating the com.app at Play Store.", shadowOf(TestHost.dialog()).getMessage().toString());
        TestHost.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle(0);
        assertTrue(main.isFinishing());
        assertTrue(main.getSharedPreferences("stockchart", Context.MODE_PRIVATE).getBoolean("askrate", false));

        // With askrate already stored, a new activity shows the exit question instead: negative
        // keeps it open and positive finishes it.
        MainActivity again = TestHost.startMain();
        again.onBackPressed();
        assertEquals("Do you want to exit Stockchart?", shadowOf(TestHost.dialog()).getMessage().toString());
        TestHost.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle(0);
        assertFalse(again.isFinishing());
        again.onBackPressed();
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedStoragePermissionIsAskedAgainThenTheAppCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Each of three refusals leads to a fresh request and keeps the activity open. The fourth
        // shows the toast, and the activity finishes after a delay that the 2100 ms idle covers.
        for (int i = 0; i < 3; i++) {
            assertTrue(shadowOf(main).getLastRequestedPermission() != null);
            main.onRequestPermissionsResult(1003, asked, refused);
            assertFalse(main.isFinishing());
        }
        main.onRequestPermissionsResult(1003, asked, refused);
        assertEquals("Stockchart cannot work without Read/Write Storage permission.", ShadowToast.getTextOfLatestToast());
        TestHost.idle(2100);
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void onATabletARowChartOpensInTheSidePanel() {
        // The qualifiers give a 720dp-wide landscape screen, so the history icon starts no
        // activity and instead puts a HistoryChartWidget for KO in the side container, whose
        // candles finish loading at 130.
        MainActivity main = TestHost.startMain();
        boardRow(main, "KO").findViewById(R.id.row_history_icon).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        HistoryChartWidget panel = (HistoryChartWidget) ((android.view.ViewGroup) main.findViewById(R.id.history_chart_container)).getChildAt(0);
        assertEquals("KO", panel.getShare().getSymbol());
        assertTrue(TestHost.idleUntil(() -> panel.getShare().getCandleCount() == 130));
    }
}
