/*
 * Drives the Stocks and Forex/Crypto tabs of a started MainActivity through their real views. Each
 * test clicks buttons, fills dialogs or taps list rows, lets TestHost run the pending work, and
 * then asserts on the views, on ChartSettings groups or on the intents the activity started. setUp
 * seeds two groups, Tech with three symbols and Banks with one, and the page counts, titles and
 * row orders asserted below follow from that seed. The helpers all start from main, so they work
 * only after setUp; pager and page resolve a tab's inner ViewPager and the fragment it currently
 * shows.
 */
package com.selrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.draravik.DraravikFragment;
import com.lorbelix.ActivityHistoryChart;
import com.viewlibs.pulllistview.PullAndLoadListview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.draravik.DraraVik;
import app.model.StockEntry;
import app.settings.ChartSettings;
import app.settings.TestHost;
import app.settings.WatchList;
import stockchart.framework.R;

/**
 * The Stocks and Forex/Crypto tabs of the main screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTabsTest {
    /**
     * The activity under test, replaced in every setUp so no test sees the views or dialogs of
     * another.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The reset comes before seeding so groups from an earlier test can't add to the counts
        // asserted later, such as the two pages expected by the first test.
        TestHost.reset();
        TestHost.seedGroup("Tech", "AAPL", "MSFT", "KO");
        TestHost.seedGroup("Banks", "JPM");
        main = TestHost.startMain();
        // Drawing once lays out the list rows as children, which rowOf and the header lookups
        // depend on.
        TestHost.draw(main);
    }

    static <T extends View> T find(View root, Class<T> type) {
        return TestHost.find(root, type);
    }

    void pickSheet(int id) {
        TestHost.pickSheet(main, id);
    }

    /**
     * Fills the first EditText found in the open dialog's window and confirms it, then runs
     * pending work so the caller can assert on the result straight away.
     */
    void submitInput(String text) {
        EditText field = find(TestHost.dialog().getWindow().getDecorView(), EditText.class);
        field.setText(text);
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
    }

    ListView board(View page) {
        return find(page, PullAndLoadListview.class);
    }

    static ViewPager pager(androidx.fragment.app.Fragment tab) {
        return tab.getView().findViewById(R.id.pager);
    }

    /**
     * Asks the adapter for the item at the current position and casts it to DraravikFragment, so
     * it throws ClassCastException if a tab pages any other fragment type.
     */
    static DraravikFragment page(androidx.fragment.app.Fragment tab) {
        ViewPager pager = pager(tab);
        return (DraravikFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    View stocksPage() {
        return page(main.stocksFragment).getView();
    }

    View rowOf(ListView list, String symbol) {
        return TestHost.rowOf(main, list, symbol);
    }

    @Test
    public void stocksTabShowsOneBoardPerGroupWithQuotes() {
        // Two groups were seeded, so there are two pages, and Banks is at index 1 after Tech.
        assertEquals(2, pager(main.stocksFragment).getAdapter().getCount());
        assertEquals("Banks", pager(main.stocksFragment).getAdapter().getPageTitle(1).toString());
        View row = rowOf(board(stocksPage()), "MSFT");
        assertEquals("437.34", ((TextView) row.findViewById(R.id.row_price)).getText().toString());
    }

    @Test
    public void groupsAreAddedAndRemoved() {
        // An empty name is refused with a toast, and the group count stays at the two seeded
        // groups.
        main.findViewById(R.id.floatingButton).performClick();
        pickSheet(R.id.id_add_group);
        submitInput("");
        assertEquals("Invalid group name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ChartSettings.peekInstance().groups.size());

        main.findViewById(R.id.floatingButton).performClick();
        pickSheet(R.id.id_add_group);
        submitInput("Energy");
        // A valid name adds a third page at index 2, which is selected below so that the remove
        // sheet acts on the new group.
        assertEquals(3, pager(main.stocksFragment).getAdapter().getCount());

        pager(main.stocksFragment).setCurrentItem(2);
        main.findViewById(R.id.floatingButton).performClick();
        pickSheet(R.id.id_remove_group);
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertEquals(null, ChartSettings.peekInstance().findGroup("Energy"));
    }

    @Test
    public void symbolIsFoundOnlineAndAdded() {
        // Banks is page 1, so the symbol picked from the search results is expected both in Banks
        // and on the board that is currently shown.
        pager(main.stocksFragment).setCurrentItem(1);
        main.findViewById(R.id.floatingButton).performClick();
        pickSheet(R.id.id_add_symbol);
        submitInput("exxon");
        ListView results = main.findViewById(R.id.search_symbol_list);
        // Search results arrive later, so the test waits until the list holds exactly one entry
        // and asserts that the wait succeeded before it taps that entry.
        assertTrue(TestHost.idleUntil(() -> results.getAdapter().getCount() == 1));
        results.performItemClick(null, 0, 0);
        TestHost.idle(500);
        assertTrue(ChartSettings.peekInstance().findGroup("Banks").containsSymbol("XOM"));
        assertNotNull(rowOf(board(stocksPage()), "XOM"));
    }

    @Test
    public void rowTapOpensTheQuickQuote() {
        View row = rowOf(board(stocksPage()), "AAPL");
        row.findViewById(R.id.draravik_row).performClick();
        // The row tap opens an overlay that main exposes as its active view; the summary tab must
        // show the title and the same volume text as the row.
        View snapshot = main.getActiveView();
        snapshot.findViewById(R.id.tab_summary).performClick();
        assertEquals("AAPL [NASDAQ] - Apple Inc", ((TextView) snapshot.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(((TextView) row.findViewById(R.id.row_volume)).getText().toString(), ((TextView) snapshot.findViewById(R.id.Volume)).getText().toString());
        // Each chart tab is clicked and drawn in turn, which leaves the 1-minute chart as the last
        // one chosen.
        for (int tab : new int[] {R.id.tab_hischart, R.id.tab_30minute_chart, R.id.tab_1minute_chart}) {
            snapshot.findViewById(tab).performClick();
            TestHost.idle(300);
            TestHost.draw(main);
        }
        // After the overlay is closed and reopened, the 1-minute tab carries the asserted text
        // color, so the chosen chart tab outlasts the reopen.
        main.hideActiveView();
        TestHost.idle(500);
        row.findViewById(R.id.draravik_row).performClick();
        snapshot = main.getActiveView();
        assertEquals(0xFFFF8000, ((TextView) snapshot.findViewById(R.id.tab_1minute_chart)).getCurrentTextColor());
        snapshot.findViewById(R.id.tab_hischart).performClick();
        snapshot.findViewById(R.id.btnFullChart).performClick();
        Intent chart = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHistoryChart.class.getName(), chart.getComponent().getClassName());
        assertEquals("AAPL", chart.getStringExtra("code"));

        // The add dialog lists groups; the test picks item 1 and expects AAPL in Banks, while it
        // also stays in Tech.
        snapshot.findViewById(R.id.btnAdd).performClick();
        ((ListView) shadowOf(TestHost.dialog()).getView()).performItemClick(null, 1, 0);
        assertTrue(ChartSettings.peekInstance().findGroup("Banks").containsSymbol("AAPL"));

        // Confirming removal takes AAPL out of Tech, the group whose board opened the overlay.
        snapshot.findViewById(R.id.btnRemove).performClick();
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertFalse(ChartSettings.peekInstance().findGroup("Tech").containsSymbol("AAPL"));
    }

    @Test
    public void headersSortTheBoard() {
        ListView list = board(stocksPage());
        WatchList tech = ChartSettings.peekInstance().findGroup("Tech");
        TestHost.draw(main);
        // After drawing, child 1 of the list is used as the header row whose columns sort the
        // group.
        View header = list.getChildAt(1);
        // The first tap on the symbol header gives AAPL, KO, MSFT with KO at index 1; the second
        // tap reverses the order and puts MSFT at index 0.
        header.findViewById(R.id.symbol).performClick();
        assertEquals("KO", tech.getSymbol(1));
        header.findViewById(R.id.symbol).performClick();
        assertEquals("MSFT", tech.getSymbol(0));
        // ZZZZ has no quote, and the volume sort puts it last at index 3. The same KO object is
        // still found afterward, so sorting reorders entries rather than rebuilding them.
        tech.addEntry(new StockEntry("ZZZZ", "No quote", "NYSE"));
        StockEntry ko = tech.findEntry("KO");
        header.findViewById(R.id.volume).performClick();
        assertEquals("KO", tech.getSymbol(0));
        assertEquals("ZZZZ", tech.getSymbol(3));
        assertSame(ko, tech.findEntry("KO"));
        header.findViewById(R.id.colChanged).performClick();
        assertEquals("KO", tech.getSymbol(0));
        assertEquals("MSFT", tech.getSymbol(2));
    }

    @Test
    public void pullToRefreshReloadsTheQuotes() {
        // AAPL's high price is overwritten with 1, so only a real reload can restore the asserted
        // 228.08.
        DraraVik.getBoard("NASDAQ").getRecord("AAPL").setHighPrice(1);
        PullAndLoadListview list = (PullAndLoadListview) board(stocksPage());
        TestHost.draw(main);
        long t = android.os.SystemClock.uptimeMillis();
        // A down at y 10, a move to y 500 and an up, all at x 100, make the downward pull that the
        // list handles as a refresh.
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(TestHost.idleUntil(() -> DraraVik.getBoard("NASDAQ").getRecord("AAPL").getHighPrice() == 228.08f));
    }

    @Test
    public void historyIconOpensTheChart() {
        // The history icon starts the chart activity with the row's symbol and its market; KO is
        // expected on NYSE.
        rowOf(board(stocksPage()), "KO").findViewById(R.id.row_history_icon).performClick();
        Intent chart = shadowOf(main).getNextStartedActivity();
        assertEquals("KO", chart.getStringExtra("code"));
        assertEquals("NYSE", chart.getStringExtra("market"));
    }

    @Test
    public void cryptoTabShowsItsMarketAndAddsFromItsBoard() {
        ViewPager tabs = main.findViewById(R.id.container);
        // Page 1 of the outer pager is the Forex/Crypto tab, and its board fills later, so the
        // test waits for the BTCUSD row before checking the first page title.
        tabs.setCurrentItem(1);
        View page = page(main.forexCryptoFragment).getView();
        assertTrue(TestHost.idleUntil(() -> rowOf(board(page), "BTCUSD") != null));
        assertEquals("Crypto", pager(main.forexCryptoFragment).getAdapter().getPageTitle(0).toString());

        // Typing ETH narrows the dialog list to one entry, and picking it adds ETHUSD to the group
        // of the current crypto page.
        main.forexCryptoFragment.getView().findViewById(R.id.floatingButton).performClick();
        View form = shadowOf(TestHost.dialog()).getView();
        ((EditText) form.findViewById(R.id.edtSymbol)).setText("ETH");
        assertEquals(1, ((ListView) form.findViewById(R.id.listview)).getCount());
        ((ListView) form.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertTrue(page(main.forexCryptoFragment).getShareGroup().containsSymbol("ETHUSD"));
    }
}
