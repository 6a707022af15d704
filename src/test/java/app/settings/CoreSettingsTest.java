/*
 * Exercises the static Settings store, the ChartSettings singleton and AppConfig. Restarts are
 * simulated by saving, discarding the in-memory state (Settings.prefs or ChartSettings.instance)
 * and reading it back from storage.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.model.StockEntry;
import app.params.ParamMap;

/**
 * The settings kept between runs, the watch lists and the app's configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {
    @Before
    public void setUp() throws Exception {
        // Settings and ChartSettings keep static state, so each test starts from TestHost.reset
        // rather than from what an earlier test left.
        TestHost.reset();
    }

    @Test
    public void settingsSurviveARestart() {
        // The theme is dark before anything is stored.
        assertTrue(Settings.isDarkTheme());
        Settings.putInt(3, "custom_column");
        // The theme key backs isDarkTheme: storing false turns the dark theme off after reload.
        Settings.putBoolean(false, "theme");
        Settings.addSelectedMarket("NYSE");
        Settings.addSelectedMarket("NASDAQ");
        // After NYSE and NASDAQ are added and NYSE is removed, only NASDAQ should remain.
        Settings.removeSelectedMarket("NYSE");
        Settings.setSelectedMarket("NASDAQ");
        Settings.save();

        // Emptying prefs before init forces the values to come from what save wrote, not from
        // memory.
        Settings.prefs = new ParamMap();
        Settings.init(RuntimeEnvironment.getApplication());
        assertEquals(3, Settings.getInt("custom_column", 0));
        assertTrue(!Settings.isDarkTheme());
        assertEquals(Arrays.asList("NASDAQ"), Settings.getSelectedMarkets());
        assertEquals("NASDAQ", Settings.getSelectedMarket());
    }

    @Test
    public void watchListsAreKeptAndNamedOnce() {
        ChartSettings store = ChartSettings.getInstance(RuntimeEnvironment.getApplication());
        // addGroup returns null on success and a message otherwise; an empty name is refused.
        assertEquals("Invalid group name", store.addGroup(""));
        assertNull(store.addGroup("Tech"));
        // Names are compared ignoring case, so tech clashes with Tech.
        assertEquals("The group is already added.", store.addGroup("tech"));
        store.findGroup("Tech").addEntry(new StockEntry("AAPL", "Apple Inc", "NASDAQ"));
        store.saveFavorites();
        store.enableOverlay = false;
        store.saveOptions0();

        // Dropping the singleton makes getInstance build a new one from storage.
        ChartSettings.instance = null;
        ChartSettings again = ChartSettings.getInstance(RuntimeEnvironment.getApplication());
        again.loadOptions0();
        assertFalse(again.enableOverlay);
        assertEquals(1, again.groups.size());
        assertEquals("AAPL", again.findGroup("Tech").getSymbol(0));
    }

    @Test
    public void configNamesTheMarketsAndPointsAtTheServerSetting() {
        int[] started = {-1};
        AppConfig.getInstance().start((type, config) -> started[0] = type);
        // The start callback is expected to report type 1.
        assertEquals(1, started[0]);
        // Market lookup ignores case: nyse finds the market named New York.
        assertEquals("New York", AppConfig.getInstance().findMarket("nyse").getName());
        assertTrue(AppConfig.getInstance().supportsIntraday("NASDAQ"));
        assertTrue(!AppConfig.getInstance().supportsIntraday("CRYPTO"));
        // resolve swaps the public quote host for TestHost.server's address and keeps the path and
        // query.
        assertEquals(TestHost.server.url() + "/api/v3/quote/AAPL?", AppConfig.getInstance().resolve("https://financialmodelingprep.com/api/v3/quote/AAPL?"));
        assertEquals(TestHost.server.url() + "/daily/NYSE.db", AppConfig.getInstance().getDailyUrl("NYSE"));
        // Once server_url is cleared, resolve returns addresses unchanged.
        Settings.putString("", "server_url");
        assertEquals("https://financialmodelingprep.com/api/v3/quote/AAPL?", AppConfig.getInstance().resolve("https://financialmodelingprep.com/api/v3/quote/AAPL?"));
    }
}
