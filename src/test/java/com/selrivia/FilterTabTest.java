/*
 * Drives the Filter tab of a started MainActivity. setUp opens the tab, ticks every market except
 * CRYPTO in the dialog that appears, confirms, and waits for data, so every test starts with
 * NASDAQ and NYSE chosen and nine stocks in all. Tests pick a screen (sector, basic or technical)
 * and then a tab in its strip, and they read results through shown(), which copies the symbols of
 * the fragment's selectedFilter in list order. Editing a filter goes through a separate editor
 * activity built from the intent main started; openEditor stores it in editor, which rowOfType
 * needs for drawing, so openEditor must run first.
 */
package com.selrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.filter.FilterCondition;
import app.filter.FilterGroup;
import app.filter.SignalManager;
import app.model.StockEntry;
import app.settings.ShareData;
import app.settings.ShareLoader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import com.welnonex.ActivityOfAView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.settings.Settings;
import app.settings.TestHost;
import stockchart.framework.R;

/**
 * The Filter tab of the main screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTabTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        main = TestHost.startMain();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        TestHost.idle(0);
        ListView markets = shadowOf(TestHost.dialog()).getView().findViewById(R.id.draravikNew);
        TestHost.draw(main);
        // The rows are read only after drawing so their children exist; each row's market id
        // decides whether its checkbox is ticked.
        for (int i = 0; i < markets.getChildCount(); i++) {
            String id = ((TextView) markets.getChildAt(i).findViewById(R.id.tvMarket)).getText().toString();
            if (!id.equals("CRYPTO")) ((CheckBox) markets.getChildAt(i).findViewById(R.id.tvMarketTitle)).setChecked(true);
        }
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The long idle gives the chosen markets time to load before any test reads the lists.
        TestHost.idle(2000);
        TestHost.draw(main);
    }

    FilterFragment filter() {
        return main.filterFragment;
    }

    View view(int id) {
        return filter().getView().findViewById(id);
    }

    /**
     * Picks a tab of the strip by its title and waits for its list.
     */
    void pickTab(String title) {
        // The strip's first child holds one TextView per tab. Every tab whose text equals the
        // title is clicked, and if none matches nothing is clicked and only the idle runs.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) view(R.id.tabsFilterItems)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) tabs.getChildAt(i).performClick();
        }
        TestHost.idle(400);
    }

    /**
     * Symbols in the order the selected filter holds them, so index 0 is the top of the current
     * ranking.
     */
    List<String> shown() {
        List<String> symbols = new ArrayList<String>();
        for (int i = 0; i < filter().selectedFilter.size(); i++) symbols.add(filter().selectedFilter.getSymbol(i));
        return symbols;
    }

    @Test
    public void marketsAreChosenAndSwitched() {
        assertEquals(Arrays.asList("NASDAQ", "NYSE"), Settings.getSelectedMarkets());
        assertEquals("NASDAQ", Settings.getSelectedMarket());
        // NASDAQ is selected first; the second market button switches to NYSE and reloads the
        // entries, three of them.
        view(R.id.btnMarket2).performClick();
        TestHost.idle(1500);
        assertEquals("NYSE", Settings.getSelectedMarket());
        assertEquals(3, ShareLoader.getInstance().getEntries().size());
    }

    @Test
    public void sectorScreenListsTheStocksOfEachSector() {
        pickTab("Technology");
        List<String> technology = shown();
        // The list is sorted before comparing because this test checks which stocks are in the
        // sector, not their order.
        Collections.sort(technology);
        assertEquals(Arrays.asList("AAPL", "ADBE", "ARM", "AVGO", "GOOGL", "META", "MSFT", "NVDA"), technology);
    }

    @Test
    public void sortColumnRanksTheBoard() {
        pickTab("Technology");
        ListView board = TestHost.find(view(R.id.view_draravik), ListView.class);
        // For each column the header's sort button opens a menu. The board must keep all 8
        // Technology stocks, and where firsts holds null only the size is checked, not which stock
        // leads.
        String[] columns = {"RSI", "MFI", "Market cap", "Trading value", "EPS", "PE"};
        String[] firsts = {null, null, "AAPL", "NVDA", "META", "GOOGL"};
        for (int c = 0; c < columns.length; c++) {
            TestHost.draw(main);
            // Child 1 of the board is the header row, and it is drawn again each round because the
            // previous sort rebuilt the list.
            board.getChildAt(1).findViewById(R.id.sortParamColumn).performClick();
            TestHost.pickMenu(columns[c]);
            List<String> order = shown();
            assertEquals(columns[c], 8, order.size());
            if (firsts[c] != null) assertEquals(columns[c], firsts[c], order.get(0));
        }
    }

    @Test
    public void basicScreenRanksTheMarket() {
        // Basic ranks cover both markets: Alphabet, TradeValue, MarketCap, Top Vol, EPS and PE
        // must all list the nine stocks, while New Share narrows the list to ARM alone.
        view(R.id.filterBasic).performClick();
        TestHost.idle(300);
        pickTab("Alphabet");
        assertEquals("AAPL", shown().get(0));
        assertEquals(9, shown().size());
        pickTab("New Share");
        assertEquals(Arrays.asList("ARM"), shown());
        pickTab("Hi price");
        assertEquals("ADBE", shown().get(0));
        pickTab("Low price");
        assertEquals("NVDA", shown().get(0));
        for (String title : new String[] {"TradeValue", "MarketCap", "Top Vol", "EPS", "PE"}) {
            pickTab(title);
            assertEquals(title, 9, shown().size());
        }
        pickTab("Increase %");
        // Each period is picked from the floating button's menu; every period must give a
        // non-empty list, and AAPL's rank text is checked for two of them.
        for (String period : new String[] {"In a day", "In a week", "In a month", "In 3 months", "In 6 months", "In 12 months"}) {
            view(R.id.floatingButton).performClick();
            TestHost.pickMenu(period);
            TestHost.idle(200);
            assertFalse(period, shown().isEmpty());
            String aapl = filter().selectedFilter.findEntry("AAPL").rankText;
            if (period.equals("In 3 months")) assertEquals("-7.0", aapl);
            if (period.equals("In 12 months")) assertEquals("31.1", aapl);
        }
    }

    @Test
    public void technicalScanListsTheStocksMeetingAllConditions() {
        view(R.id.filterTechnical).performClick();
        TestHost.idle(300);
        pickTab("Uptrend");
        TestHost.idle(1000);
        // The expected result is rebuilt here without the fragment. A stock counts only if its
        // series has candles and every condition of Uptrend matches it, and the tab must show
        // exactly that list in the same order.
        FilterGroup group = SignalManager.getInstance().findFilter("Uptrend");
        List<String> expected = new ArrayList<String>();
        ShareData series = new ShareData();
        // One ShareData is reused for every entry: it is renamed, refilled through fillSeries and
        // extended with appendFromStore before the conditions are tested.
        series.allocateLocal(500);
        for (StockEntry entry : ShareLoader.getInstance().getEntries()) {
            series.setNames(entry.symbol, entry.name);
            ShareLoader.getInstance().fillSeries(series, 100);
            series.appendFromStore();
            boolean all = series.getCandleCount() > 0;
            for (FilterCondition condition : group.getConditions()) all &= SignalManager.matches(condition, series);
            if (all) expected.add(entry.symbol);
        }
        assertFalse(expected.isEmpty());
        // The result must be non-empty and smaller than all nine stocks, so the scan really
        // filters something.
        assertTrue(expected.size() < 9);
        assertEquals(expected, shown());
    }

    /**
     * The editor screen that the filter menu opens, with its condition rows laid out.
     */
    ListView openEditor() {
        // The editor is built from the next intent main started, so this works only right after
        // the click that opens it, and it consumes that intent.
        ActivityOfAView editor = Robolectric.buildActivity(ActivityOfAView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.draw(editor);
        this.editor = editor;
        return editor.findViewById(R.id.listview_signals);
    }

    ActivityOfAView editor;

    /**
     * Finds the first adapter item whose condition has the given type, scrolls it into view and
     * draws. It then turns the adapter position into a child index by subtracting the first
     * visible position, and returns null if no condition has that type.
     */
    View rowOfType(ListView rows, int type) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((FilterCondition) rows.getAdapter().getItem(i)).type == type) {
                rows.setSelection(i);
                TestHost.draw(editor);
                return rows.getChildAt(i - rows.getFirstVisiblePosition());
            }
        }
        return null;
    }

    @Test
    public void filtersAreCreatedEditedKeptAndDeleted() {
        view(R.id.filterTechnical).performClick();
        TestHost.idle(300);
        view(R.id.floatingButton).performClick();
        // A new filter named Mine is created, one condition row is set to 55 in the editor, and
        // the right button saves it.
        TestHost.pickSheet(main, R.id.id_add_group);
        ((EditText) TestHost.dialog().findViewById(R.id.value)).setText("Mine");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        ListView rows = openEditor();
        rowOfType(rows, 400).findViewById(R.id.alarm_option_setting).performClick();
        ((EditText) TestHost.dialog().findViewById(R.id.value)).setText("55");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        editor.findViewById(R.id.tvRightButton).performClick();
        TestHost.idle(1000);

        // After the SignalManager value in Settings is set to null, Mine must still be found with
        // one condition of type 400 and the value 55 entered above.
        Settings.getInstance().setValue(null, "SignalManager");
        FilterGroup mine = SignalManager.getInstance().findFilter("Mine");
        assertEquals(1, mine.getConditions().size());
        assertEquals(400, mine.getConditions().get(0).type);
        assertEquals(55, mine.getConditions().get(0).params.getInt("value", 0));

        // Renaming goes through the edit sheet and the editor's name frame; after saving, the old
        // name is gone and only the new one is found.
        view(R.id.filterTechnical).performClick();
        TestHost.idle(300);
        pickTab("Mine");
        view(R.id.floatingButton).performClick();
        TestHost.pickSheet(main, R.id.id_edit_group);
        openEditor();
        editor.findViewById(R.id.filter_name_frame).performClick();
        ((EditText) TestHost.find(TestHost.dialog().getWindow().getDecorView(), EditText.class)).setText("Mine too");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertEquals("Mine too", ((TextView) editor.findViewById(R.id.filter_name)).getText().toString());
        editor.findViewById(R.id.tvRightButton).performClick();
        TestHost.idle(500);
        assertEquals(null, SignalManager.getInstance().findFilter("Mine"));
        assertTrue(SignalManager.getInstance().findFilter("Mine too") != null);

        // Removing the renamed filter, followed by the same Settings step, leaves three filters.
        pickTab("Mine too");
        view(R.id.floatingButton).performClick();
        TestHost.pickSheet(main, R.id.id_remove_group);
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(300);
        Settings.getInstance().setValue(null, "SignalManager");
        assertEquals(null, SignalManager.getInstance().findFilter("Mine too"));
        assertEquals(3, SignalManager.getInstance().getFilters().size());
    }

    @Test
    public void emptyNamesAndParametersAreRefused() {
        view(R.id.filterTechnical).performClick();
        TestHost.idle(300);
        view(R.id.floatingButton).performClick();
        TestHost.pickSheet(main, R.id.id_add_group);
        ((EditText) TestHost.dialog().findViewById(R.id.value)).setText("  ");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertEquals("Filter name is invalid", ShadowToast.getTextOfLatestToast());

        pickTab("MA cross");
        view(R.id.floatingButton).performClick();
        TestHost.pickSheet(main, R.id.id_edit_group);
        ListView rows = openEditor();
        // Clearing MA1 in the MA cross condition is refused with a toast, and the saved ma1
        // parameter keeps its value of 9.
        rowOfType(rows, 210).findViewById(R.id.alarm_option_setting).performClick();
        ((EditText) TestHost.dialog().findViewById(R.id.editMA1)).setText("");
        TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertEquals("MA1 should be higher than 0.", ShadowToast.getTextOfLatestToast());
        assertEquals(9, SignalManager.getInstance().findFilter("MA cross").getConditions().get(0).params.getInt("ma1", 0));
    }
}
