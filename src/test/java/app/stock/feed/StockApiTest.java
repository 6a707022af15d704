/*
 * Calls StockApiImpl, DraraVik boards, ShareLoader and HalfHourCache against the StandInServer
 * that TestHost.reset installs, and checks values parsed from its replies. Each call reports
 * through the shared StatusCallback, which writes "ok" or the failure message into result[0].
 * await runs the looper until that slot is filled. A test making several calls must therefore set
 * result[0] back to null between them, or await returns at once. A plain Activity serves as the
 * context for StockApiImpl.
 */
package app.stock.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import app.cache.halfhour.HalfHourCache;
import app.draravik.DraraVik;
import app.model.StockEntry;
import app.settings.Constants;
import app.settings.Settings;
import app.settings.ShareData;
import app.settings.ShareLoader;
import app.settings.TestHost;

/**
 * The quote server's calls and the market files, against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class StockApiTest {
    Activity activity;
    /**
     * A one-element array, so the lambdas can write into it; null means no reply has arrived yet.
     */
    final String[] result = new String[1];
    /**
     * On failure the message itself is stored, so tests can compare the exact text.
     */
    final StatusCallback done = (success, message) -> result[0] = success ? "ok" : message;

    @Before
    public void setUp() throws Exception {
        // Each test starts with new singletons and the loopback server_url.
        TestHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void await() {
        // Fails the test when no callback arrives within idleUntil's ten-second bound.
        assertTrue(TestHost.idleUntil(() -> result[0] != null));
    }

    @Test
    public void quotesOfAListGoToTheirBoards() {
        // Both symbols go in one comma-separated string. Each quote lands on the board of its own
        // exchange, as the NASDAQ and NYSE checks show.
        new StockApiImpl(activity).loadQuote("AAPL,KO", done);
        await();
        assertEquals("ok", result[0]);
        // The 0.001 delta allows for float rounding of the parsed price.
        assertEquals(228.08f, DraraVik.getBoard("NASDAQ").getRecord("AAPL").getHighPrice(), 0.001f);
        assertEquals("Coca-Cola Company", DraraVik.getBoard("NYSE").getRecord("KO").getDescription());
    }

    @Test
    public void exchangeBoardComesWithItsSectors() {
        DraraVik board = DraraVik.getBoard("NASDAQ");
        // loadCache is called only after update has reported, and before the rows and sectors are
        // checked.
        board.update(done);
        await();
        board.loadCache();
        assertEquals(9, board.getRows().size());
        assertEquals("Technology", board.getRecord("MSFT").getCategoryName());
        assertTrue(board.sectors.contains("Consumer Cyclical"));

        // storePriceboards takes the exchange and a raw JSON array. The volume of 25,000,000 reads
        // back as 25,000 on the record, so it is divided by 1000 when stored.
        new StockApiImpl(activity).storePriceboards("NASDAQ", "[{\"symbol\":\"MSFT\",\"name\":\"Microsoft\",\"price\":1,"
                + "\"changesPercentage\":1,\"change\":1,\"dayLow\":1,\"dayHigh\":1,\"open\":1,\"marketCap\":1,\"volume\":25000000}]");
        assertEquals(25000, board.getRecord("MSFT").getVolume());

        TestHost.startMain();
        File screens = new File(Constants.dataDir, "screen_NASDAQ.dat");
        // The file is back-dated after MainActivity has started; 10 * 24 * 3600 * 1000 is
        // 864,000,000 ms.
        long tenDaysAgo = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
        assertTrue(screens.setLastModified(tenDaysAgo));
        result[0] = null;
        new StockApiImpl(activity).loadScreens("NASDAQ", done);
        await();
        // The times are compared in whole seconds to allow for coarser file times. An unchanged
        // time after loadScreens shows that the ten-day-old file was not rewritten.
        assertEquals(tenDaysAgo / 1000, screens.lastModified() / 1000);
    }

    @Test
    public void searchFindsBySymbolOrName() {
        ArrayList<StockEntry> found = new ArrayList<StockEntry>();
        // The search callback receives a success flag and the items. It fills result[0] itself
        // because it is not the shared StatusCallback.
        new StockApiImpl(activity).searchStocks("coin", (success, items) -> {
            found.addAll(items);
            result[0] = "ok";
        });
        await();
        assertEquals(1, found.size());
        assertEquals("BTCUSD", found.get(0).symbol);
        assertEquals("CRYPTO", found.get(0).exchangeShort);
    }

    @Test
    public void historiesFillTheSeriesAndItsFile() {
        ShareData daily = new ShareData();
        // Room for 1000 bars is allocated before loading; the 130 daily bars expected fit well
        // within it.
        daily.allocateLocal(1000);
        daily.setNames("AAPL", "");
        new StockApiImpl(activity).loadDailyPrices("AAPL", 0, daily, done);
        await();
        // Index 129 is the last of 130 bars, so the newest close is checked.
        assertEquals(130, daily.getCandleCount());
        assertEquals(228.08f, daily.closeAt(129), 0.001f);

        result[0] = null;
        // The half-hour and one-minute loads are checked only through the files they leave. A
        // fresh ShareData with the same names and period type reads each file back with
        // loadFromFile(false).
        new StockApiImpl(activity).loadChart30Min("AAPL", done);
        await();
        ShareData halfHours = new ShareData();
        halfHours.allocateLocal(1000);
        halfHours.setNames("AAPL", "");
        halfHours.setPeriodType(ShareData.MIN30_PERIOD);
        assertTrue(halfHours.loadFromFile(false));
        assertEquals(26, halfHours.getCandleCount());
        assertEquals(221.86f, halfHours.closeAt(12), 0.001f);

        result[0] = null;
        new StockApiImpl(activity).loadChart1Min("AAPL", done);
        await();
        ShareData minutes = new ShareData();
        minutes.allocateLocal(1000);
        minutes.setNames("AAPL", "");
        minutes.setPeriodType(ShareData.MIN1_PERIOD);
        assertTrue(minutes.loadFromFile(false));
        // 780 one-minute bars against 26 half-hour bars: 26 * 30 = 780.
        assertEquals(780, minutes.getCandleCount());
    }

    @Test
    public void marketFilesAreStoredAndReadAsSeries() {
        // Before any load the NYSE half-hour cache has nothing, so fillSeries returns false.
        HalfHourCache halfHours = HalfHourCache.getInstance();
        halfHours.setSymbol("NYSE");
        ShareData series = new ShareData();
        series.allocateLocal(1000);
        series.setNames("KO", "NYSE");
        assertFalse(halfHours.fillSeries(series));

        ShareLoader daily = ShareLoader.getInstance();
        daily.setSymbol("NYSE");
        daily.loadHistorical(done);
        await();
        // fillSeries fills series for its own symbol, KO, from the NYSE data just loaded.
        assertTrue(daily.fillSeries(series, 0));
        assertEquals(130, series.getCandleCount());
        float close = series.closeAt(129);
        result[0] = null;
        // Loading NASDAQ and switching back to NYSE must leave KO's last close unchanged, so
        // loading one market does not overwrite another market's data.
        daily.setSymbol("NASDAQ");
        daily.loadHistorical(done);
        await();
        daily.setSymbol("NYSE");
        assertTrue(daily.fillSeries(series, 0));
        assertEquals(close, series.closeAt(129), 0f);

        result[0] = null;
        // halfHours still has NYSE as its symbol from the start of the test.
        halfHours.loadHistorical(done);
        await();
        assertTrue(halfHours.fillSeries(series));
        assertEquals(26, series.getCandleCount());
    }

    @Test
    public void serverErrorsReachTheCallback() {
        // server_url changes after reset, so loadQuote must read the setting when it is called for
        // this test to pass. Appending /missing sends the requests to a path that fails.
        Settings.putString(TestHost.server.url() + "/missing", "server_url");
        new StockApiImpl(activity).loadQuote("AAPL", done);
        await();
        // Quote and history failures report different texts, and each is compared exactly.
        assertEquals("Network error, please check your network and retry later!", result[0]);

        result[0] = null;
        ShareLoader.getInstance().setSymbol("NYSE");
        ShareLoader.getInstance().loadHistorical(done);
        await();
        assertEquals("Cannot connect to Server!", result[0]);
        // A failed historical load leaves no data for KO.
        assertFalse(ShareLoader.getInstance().hasData("KO"));
    }
}
