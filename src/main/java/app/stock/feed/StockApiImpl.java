/*
 * Fetches stock data from a remote financial data API through AndroidNetworking and turns each
 * response into app state: chart bars in a ShareData saved to file, quote fields in the
 * per-exchange DraraVik boards, sector lists plus a screen cache file, or a list of StockEntry
 * search hits. Each public load method builds a URL, adds this instance's key through appendApiKey
 * and registers a listener that parses the body and then reports through the caller's callback.
 * When an activity is present, most success callbacks are posted to its UI thread; without one
 * they run on the thread that delivers the response. A failed request reports success=false with a
 * fixed network message. Parse errors are caught and logged or ignored, and the callback still
 * reports success.
 */
package app.stock.feed;

import android.app.Activity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import app.settings.AppConfig;
import app.settings.Constants;
import app.settings.ShareData;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.model.StockEntry;
import app.parse.JsonObject;
import app.parse.JsonUtil;
import app.parse.CsvReader;
import app.parse.JsonObjectList;

import com.selrivia.MainActivity;

import app.view.FileStore;
import app.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StockApiImpl class
 * 
 * This is an implementation for StockApi, the returned data is parsed 
 * to app.model.StockEntry.
 *
 */
public class StockApiImpl implements StockApi {
	
	/**
	 * May be null; because instanceof is false for null, each "activity instanceof Activity" test
	 * below only decides whether there is a UI thread to post to.
	 */
	Activity activity;
	String apiKey;
	
	public StockApiImpl(Activity context) {
		this.activity = context;
		ArrayList<String> keys = AppConfig.getInstance().section("fmp").getStringList("key");
		// One key is chosen at random from the configured "fmp" list, and this instance uses it
		// for all of its requests.
		apiKey = keys.get(DataUtil.randomInt(keys.size()));
	}
	
	/**
	 * Every URL passed in already has a '?' query part, so the key joins as another parameter.
	 * loadQuote's URL ends in a bare '?' so that the key still lands in the query.
	 */
	private String appendApiKey(String url) {
		return AppConfig.getInstance().resolve(url) + "&apikey=" + apiKey;
	}

	@Override
	public void searchStocks(String symbol, final ListCallback cb) {
		// The keywords are URL-encoded, and the search is capped at 30 hits.
		String url = String.format("https://financialmodelingprep.com/api/v3/search?query=%s&limit=30", DataUtil.urlEncode(symbol));
		AndroidNetworking.get(appendApiKey(url)).build().getAsString(new SearchResponseHandler(this, cb));
	}

	@Override
	public void loadChart30Min(final String symbol, final StatusCallback cb) {
		final ShareData data = new ShareData();
		// Loading the saved 30-minute history first lets getSelectedTime come from the existing
		// bars, which decides how much to download.
		data.allocateLocal(1000);
		data.setNames(symbol, "");
		data.setPeriod(ShareData.minutes30);
		data.setPeriodType(ShareData.MIN30_PERIOD);
		data.loadFromFile(false);

		int downloadFrom = data.getSelectedTime();
		// downloadFrom 0 means no usable saved time, so dateStr stays null and the URL has no
		// "from" parameter, which requests the full series; any other value limits the request to
		// bars from that day on.
		String dateStr = downloadFrom == 0 ? null : DataUtil.formatPackedDate(ShareData.toDate(downloadFrom), "YYYY-MM-DD");
		String url;
		if (dateStr == null) {
			url = String.format("https://financialmodelingprep.com/api/v3/historical-chart/30min/%s?datatype=csv", symbol);
		} else {
			url = String.format("https://financialmodelingprep.com/api/v3/historical-chart/30min/%s?from=%s&datatype=csv", symbol, dateStr);
		}
		AndroidNetworking.get(appendApiKey(url)).build().getAsString(
				new StringRequestListener() {
					@Override
					public void onResponse(String result) {
						// Parsing and saving run on the response thread; only the callback is
						// posted to the UI thread.
						fillChartFromCsv(data, result);
						if (activity instanceof Activity) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cb.onResult(true, null);
								}
							});
						} else {
							cb.onResult(true, null);
						}
					}

					@Override
					// 网络出错
					public void onError(final ANError error) {
						cb.onResult(false, "Network error, please check your network and retry later!");
					}
				});
	}

	@Override
	public void loadChart1Min(final String symbol, final StatusCallback cb) {
		// No "from" parameter is sent, so the response carries the whole available 1-minute
		// series.
		String url = String.format("https://financialmodelingprep.com/api/v3/historical-chart/1min/%s?datatype=csv", symbol);
		AndroidNetworking.get(appendApiKey(url)).build().getAsString(
				new StringRequestListener() {
					@Override
					public void onResponse(String result) {
						// Removing the saved 1-minute file means the loadFromFile inside
						// fillChartFromCsv has no earlier 1-minute history, so the chart holds
						// only this response's bars.
						ShareData.deleteHistoryFile(symbol, ShareData.MIN1_PERIOD);
						final ShareData data = new ShareData();
						data.allocateLocal(1000);
						data.setNames(symbol, "");
						data.setPeriod(ShareData.minutes1);
						data.setPeriodType(ShareData.MIN1_PERIOD);
						fillChartFromCsv(data, result);
						if (activity instanceof Activity) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cb.onResult(true, null);
								}
							});
						} else {
							cb.onResult(true, null);
						}
					}
					@Override
					// 网络出错
					public void onError(final ANError error) {
						cb.onResult(false, "Network error, please check your network and retry later!");
					}
				});
	}

	/**
	 * Fill data from csv string
	 * 
	 * @param csv
	 */
	void fillChartFromCsv(ShareData data, String csv) {
		// With null data, nothing is parsed or saved, yet the calling listener still reports
		// success.
		if (data == null) return;
		try {
			// The saved bars are reloaded so that new rows are appended to the existing history,
			// and saveToFile then writes the combined set.
			data.loadFromFile(false);
			long volume = data.lastVolume();

			CsvReader t = new CsvReader(csv, "[,]");
			t.rewind(); // 第一行是名称
			while (t.nextRow()) {
				// The date column holds a day and a time separated by a space; each part is packed
				// by parsePackedDate with its own separator, and packBarKey combines the two into
				// the bar's key.
				String[] tmp = t.getString("date").split("[ ]");			
				int d = DataUtil.parsePackedDate(tmp[0], "[-]");
				int timestamp = ShareData.packBarKey(d, DataUtil.parsePackedDate(tmp[1], "[:]"));					

				float open = t.getFloat("open");
				float high = t.getFloat("high");
				float low = t.getFloat("low");
				float close = t.getFloat("close");
				// Volume is stored in thousands and truncated, e.g. 2,500,700 becomes 2500.
				volume = (int)(t.getDouble("volume")/1000.0);
				data.addBar(open, close, high, low, (int)volume, timestamp);
			}
			// An exception in any row skips the save and cursor steps, so bars added before it
			// stay only in memory and the error is not reported.
			data.saveToFile();		
			data.setTimeRange(data.getTimeRange());
			data.selectCursor();
		} catch (Throwable e) {
		} 		
	}

	/**
	 * Fill data from json string
	 * 
	 * @param json
	 */
	void fillChartFromJson(ShareData data, String json) {
		if (data == null) return;
		try {
			data.loadFromFile(false);
			long volume = data.lastVolume();

			JsonObject obj = JsonObject.parse(json);
			ArrayList<JsonObject> list = obj.getArray("historical");
			// Walks the "historical" array from its end back to index 0, so bars are added in the
			// reverse of the response order.
			for (int loop = list.size()-1; loop >= 0; loop--) {
				JsonObject item = list.get(loop);
				int d = DataUtil.parsePackedDate(item.getString("date"), "[-]");
				// Daily bars are keyed by the packed date alone, with no time part, unlike the CSV
				// minute bars.
				int timestamp = d;
				float open = item.getFloat("open");
				float high = item.getFloat("high");
				float low = item.getFloat("low");
				float close = item.getFloat("close");
				volume = (int)(item.getDouble("volume")/1000.0);
				data.addBar(open, close, high, low, (int)volume, timestamp);
			}
			data.saveToFile();		
			data.setTimeRange(data.getTimeRange());
			data.selectCursor();
		} catch (Throwable e) {
			e.printStackTrace();
		} 		
	}

	/**
	 * Load daily price.
	 */
	@Override
	public void loadDailyPrices(final String symbol, final int fromDate, final ShareData data, final StatusCallback cb) {
		// fromDate 0 asks for 3650 days back from the reference date; any other value is used as
		// the start day directly.
		String dateStr = fromDate == 0 ? 
			DataUtil.formatPackedDate(DataUtil.daysAgoPacked(null, 3650), "YYYY-MM-DD") : 
			DataUtil.formatPackedDate(fromDate, "YYYY-MM-DD");
		String url = String.format("https://financialmodelingprep.com/api/v3/historical-price-full/%s?from=%s&datatype=json", symbol, dateStr);
		AndroidNetworking.get(appendApiKey(url)).build().getAsString(
				new StringRequestListener() {
					@Override
					public void onResponse(String result) {
						// A null ShareData makes fillChartFromJson return at once, but success is
						// still reported.
						fillChartFromJson(data, result);
						if (activity instanceof Activity) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cb.onResult(true, null);
								}
							});
						} else {
							cb.onResult(true, null);
						}
					}

					@Override
					// 网络出错
					public void onError(final ANError error) {
						cb.onResult(false, "Network error, please check your network and retry later!");
					}
				});
	}

	/**
	 * Load a stock's quote.
	 * 
	 * @param symbol the stock code
	 * @param cb the callback 
	 */
	@Override
	public void loadQuote(final String symbol, final StatusCallback cb) {
		String url = String.format("https://financialmodelingprep.com/api/v3/quote/%s?", DataUtil.urlEncode(symbol));
		AndroidNetworking.get(appendApiKey(url)).build().getAsString(
				new StringRequestListener() {
					@Override
					public void onResponse(final String data) {
						// Unlike the chart loads, parsing runs inside the posted task as well, so
						// the board updates and the callback happen together on the UI thread.
						if (activity instanceof Activity) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									parseQuotes(data);
									cb.onResult(true, null);
								}
							});
						} else {
							parseQuotes(data);
							cb.onResult(true, null);
						}
					}

					@Override
					// 网络出错
					public void onError(final ANError error) {
						cb.onResult(false, "Network error, please check your network and retry later!");
					}
				});
	}

	/**
	 * Parse quotes from content
	 * 
	 * @param content
	 */
	void parseQuotes(String content) {
		try {
			// The whole loop sits in one try block. getString and getLong throw when symbol,
			// exchange or timestamp is missing, so the first bad entry stops the rest, and entries
			// before it stay stored.
			JSONArray arr = new JSONArray(content);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject t = arr.getJSONObject(i);
				String symbol = t.getString("symbol");
				String exchange = t.getString("exchange");
				PriceRecord r = DraraVik.getBoard(exchange).getRecord(symbol);
				r.setShares(t.getLong("timestamp"));
				r.setDescription(JsonUtil.getString(t, "name", ""));
				r.setName(exchange);
				r.setHighPrice(JsonUtil.getFloat(t, "price", 0.0f));
				r.setLowPrice(JsonUtil.getFloat(t, "open", 0.0f));
				r.setOpenPrice(JsonUtil.getFloat(t, "dayHigh", 0.0f));
				r.setLastPrice(JsonUtil.getFloat(t, "dayLow", 0.0f));
				r.setPrevClose(JsonUtil.getFloat(t, "change", 0.0f));
				r.setAskPrice(JsonUtil.getFloat(t, "changesPercentage", 0.0f));
				r.setEps(JsonUtil.getFloat(t, "eps", 0.0f));
				r.setPeRatio(JsonUtil.getFloat(t, "pe", 0.0f));
				// Volume is kept in thousands and market cap in millions, both truncated to int,
				// e.g. a cap of 3,000,000,000 becomes 3000.
				r.setVolume((int)(JsonUtil.getLong(t, "volume", 0L)/1000L));
				r.setMarketCap((int)(JsonUtil.getDouble(t, "marketCap", 0.0)/1E06));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Load the price boards of an exchange
	 *
	 * @param exchange
	 */
	public void loadPriceboards(final String exchange, final StatusCallback cb) {
		DataUtil.logTrace("----loading priceboards of "+exchange);
		// Parsing and callback delivery are left to QuoteResponseHandler.
		String url = String.format("https://financialmodelingprep.com/api/v3/quotes/%s?datatype=json", exchange);
		AndroidNetworking.get(appendApiKey(url)).build().getAsString(
				new QuoteResponseHandler(this, exchange, cb));
	}

	/**
	 * Load and parse screen datas of an exchange
	 *
	 * @param exchange the exchange name
	 */
	public void loadScreens(final String exchange, final StatusCallback cb) {
		// One cache file per exchange; a file older than 20*24*60*60 = 1,728,000, which is twenty
		// days counted in seconds, is deleted and refetched.
		String filename = String.format("screen_%s.dat", exchange);
		if (FileStore.exists(Constants.dataDir, filename)) {
			if (FileStore.getAge(Constants.dataDir, filename) > 20*24*60*60) {
				// Delete the out dated files.
				FileStore.delete(Constants.dataDir, filename);
			} else {
				String content = FileStore.read(Constants.dataDir, filename);
				// If the cached content yields no entries, cacheScreens returns false and control
				// falls through to the network fetch below.
				if (cacheScreens(exchange, content)) {
					// On a cache hit, the callback goes through MainActivity's UI thread no matter
					// what the activity field holds, while the network path below calls it on the
					// response thread.
					MainActivity.getInstance().runOnUiThread(
							new Runnable() { @Override public void run() {
								cb.onResult(true, null);
					}});
					return;
				}
			}
		}
		String url = appendApiKey("https://financialmodelingprep.com/api/v3/stock-screener?volumeMoreThan=2000&exchange="+exchange);
		DataUtil.logTrace("----loading screens----");
		AndroidNetworking.get(url).build().getAsString(
				new StringRequestListener() {
					@Override
					public void onResponse(String result) {
						DataUtil.logTrace("----processing screens----");
						// The return value is ignored, so success is reported even when nothing
						// parsed.
						cacheScreens(exchange, result);
						DataUtil.logTrace("----screens done----");
						cb.onResult(true, null);
					}

					@Override
					public void onError(final ANError error) {
						cb.onResult(false, "Network error, please check your network and retry later!");
					}
	    		});
	}

	/*
	 * Store quote informations into DraraVik.
	 */
	void storePriceboards(String exchange, String content) {
		try {
			// Each entry has its own try block, so a bad entry is logged and skipped while later
			// entries are still stored; the outer catch covers a body that cannot be read as a
			// list.
			JsonObjectList arr = new JsonObjectList(content);
			for (int i = 0; i < arr.count(); i++) {
				try {
					String code = arr.getString(i, "symbol");
					PriceRecord r = DraraVik.getBoard(exchange).getRecord(code);
					r.setCode(code);
					r.setDescription(arr.getString(i, "name"));
					r.setHighPrice(arr.getFloat(i, "price"));
					r.setAskPrice(arr.getFloat(i, "changesPercentage"));
					r.setPrevClose(arr.getFloat(i, "change"));
					r.setLastPrice(arr.getFloat(i, "dayLow"));
					r.setOpenPrice(arr.getFloat(i, "dayHigh"));
					r.setLowPrice(arr.getFloat(i, "open"));
					r.setMarketCap((int)(arr.getDouble(i, "marketCap")/1000000));
					r.setVolume((int)(arr.getLong(i, "volume")/1000));
					r.setName(arr.getString(i, "exchange"));
					r.setEps(arr.getFloat(i, "eps"));
					r.setPeRatio(arr.getFloat(i, "pe"));
					r.setShares(arr.getLong(i, "timestamp"));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/*
	 * Parse screen results into the price board and cache them
	 */
	boolean cacheScreens(String exchange, String content) {
		try {
			JsonObjectList arr = new JsonObjectList(content);
			int count = arr.count();
			// The map only removes duplicate sector names before they are added to the board's
			// sector list.
			HashMap<String, String> sectors = new HashMap<String, String>();
			DraraVik board = DraraVik.getBoard(exchange);
			for (int i = 0; i < count; i++) {
				try {
					String code = arr.getString(i, "symbol");
					// Entries with an empty symbol are skipped, so they add neither a code mapping
					// nor a sector.
					if (code.length() > 0) {
						String sector = arr.getString(i, "sector");
						sectors.put(sector, sector);
						board.nameByCode.put(code, sector);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			for (String sector: sectors.keySet()) {
				String name = sectors.get(sector);
				// Empty sector names and names containing '/' are left out of the board's sector
				// list.
				if (name != null && name.length() > 0 && name.indexOf("/") == -1) {
					DraraVik.getBoard(exchange).sectors.add(sector);
				}
			}
			// count is the raw entry count, so true is returned even if every entry failed; the
			// unmodified response is written so it re-parses the same way. Content read from the
			// cache is not written back, so the cache keeps its age.
			if (count > 0) {
				String filename = String.format("screen_%s.dat", exchange);
				// Store the screen data only if the result is valid
				if (!content.equals(FileStore.read(Constants.dataDir, filename)))
					FileStore.write(content, Constants.dataDir, filename);
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Process search results
	 */
	void processSearchData(String data, ListCallback cb) {
		// An empty list is created first, so a body that does not parse still produces a non-null
		// result.
		DataUtil.logTrace(">>>>>>processSearchData, datasize=");
		ArrayList<StockEntry> results = new ArrayList<StockEntry>();
		try {
			JSONArray arr = new JSONArray(data);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject t = arr.getJSONObject(i);				
				// A missing symbol defaults to null, so entries can carry a null symbol and code.
				String symbol = JsonUtil.getString(t, "symbol", null);
				String exchange = JsonUtil.getString(t, "stockExchange", "");
				String exchangeShort = JsonUtil.getString(t, "exchangeShortName", "");
				String name = JsonUtil.getString(t, "name", "");
				StockEntry symbolEntry = new StockEntry(symbol, name, "");
				symbolEntry.exchange = exchange;
				// Every search hit is given the same fixed type value, 2.
				symbolEntry.type = 2;
				symbolEntry.exchangeShort = exchangeShort;
				symbolEntry.symbol = symbol;
				results.add(symbolEntry);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Always reports success: a parse failure only cuts the list short, keeping the entries
		// built before it, and it may be empty.
		cb.onListResult(true, results);
	}
}
