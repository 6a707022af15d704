/*
 * Builds ranked watch lists from the loaded shares: each ranking method writes an integer rank and
 * display text into the entries, sorts by rank and passes the top rows into the WatchList.
 * loadCategory dispatches on the list title to the matching method, using the titles from
 * categories and, for the percentage lists, the period labels from periodOptions, then notifies
 * the listener. Quote fields come from PriceRecords found through DraraVik, history from
 * ShareLoader series.
 */
package app.filter;

import android.app.Activity;

import app.model.StockEntry;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.settings.ShareLoader;
import app.settings.ShareData;
import app.settings.WatchList;
import app.util.DataUtil;
import com.welnonex.ResultListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class MarketRanker {

	/**
	 * Highest rank first; lowSort reverses to lowest first. Collections.sort is stable, so ties
	 * keep their input order, which the reversal then inverts.
	 */
	public static void sortRows(final List<StockEntry> v, boolean lowSort) {

		Collections.sort(v, new Comparator<StockEntry>() {
			@Override
			public int compare(StockEntry lhs, StockEntry rhs) {
				if (lhs.rank < rhs.rank) {
					return 1;
				}
				if (lhs.rank > rhs.rank) {
					return -1;
				}
				return 0;
			}
		});

		if (lowSort)
			Collections.reverse(v);
	}

	/**
	 * Replaces the list contents with at most the first 500 rows.
	 */
	static void fillRows(WatchList wl, Vector<StockEntry> v) {
		wl.clear();

		int mx = 500;
		if (v.size() <= mx) {
			mx = v.size();
		}

		for (int i = 0; i < mx; i++) {
			wl.addEntry(v.get(i));
		}
	}

	// //////////// Volume ratio
	public static void rankByValueRatio(WatchList wl) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();

		Vector<StockEntry> rows = u.getEntries();

		ShareData b = new ShareData();
		b.allocateLocal(200);

		for (StockEntry row : rows) {
			// getRecord creates a blank record for an unknown code, so these lookups can add
			// records to the board.
			PriceRecord pr =DraraVik.getBoard(row.boardCode).getRecord(row.code);
			if (pr == null || (!u.hasRecentData(row.code))) {
				row.rank = 0;
				row.rankText = "-";
			} else {
				b.setNames(pr.getCode(), row.boardCode);

				u.fillSeries(b, 50);
				// Ratio of the quote's volume to getAverageVolume(10) of a 50-candle series: 3000
				// over 2000 gives 1.5, rank 1500 and "150.0%". A zero average skips the row,
				// leaving whatever rank it had before.
				double a = b.getAverageVolume(10);
				if (a == 0) {
					continue;
				}
				double changed = pr.getVolume() / a;

				row.rank = (int)(changed * 1000);
				row.rankText = String.format("%.1f%%", changed * 100);
			}
		}

		// The vector from getEntries is itself sorted and cut to 300 rows.
		sortRows(rows, false);


		while (rows.size() > 300) {
			rows.removeElementAt(rows.size() - 1);
		}
		fillRows(wl, rows);
	}

	// //////////// Change over period
	private void rankByPeriodChange(WatchList wl, int period, boolean b) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();

		Vector<StockEntry> rows = u.getEntries();
		Vector<StockEntry> result = new Vector<StockEntry>();

		ShareData ds = new ShareData();
		ds.allocateLocal(253);

		for (StockEntry row : rows) {
			PriceRecord pr = DraraVik.getBoard(row.boardCode).getRecord(row.code);
			if (pr == null || (!u.hasRecentData(row.code))) {
				row.rank = 0;
				row.rankText = "-";
				continue;
			}
			if (row.code.equalsIgnoreCase("MKD"))
			{
				DataUtil.logTrace("a");
			}
			ds.setNames(row.code, row.boardCode);
			// Looking period steps back needs period + 1 candles, and at least 30 are loaded;
			// series of 10 or fewer candles are left out.
			u.fillSeries(ds, Math.max(30, period + 1));

			if (ds.getCandleCount() <= 10) {
				row.rank = 0;
				row.rankText = "-";
				continue;
			}


			// Index of the candle period steps back from the last one. With 30 candles and period
			// 5 this is 24. A shorter history is clamped to its first candle.
			int x = ds.getCandleCount() - 1 - period;
			if (x < 0) {
				x = 0;
			}
			float close = ds.closeAt(x);
			float change = pr.getHighPrice() - close;

			// Rank is the change from that close to the quote's high in tenths of a percent: close
			// 20 and high 21 give rank 50, shown as "5.0".
			row.rank = (int) (1000 * change / close);
			row.rankText = String.format("%.1f", row.rank / 10.0f);

			result.add(row);
		}

		// Rows without data never enter result; Increase % sorts highest first, Decrease % lowest
		// first.
		sortRows(result, !b);


		while (result.size() > 300) {
			result.removeElementAt(result.size() - 1);
		}

		fillRows(wl, result);
	}

	/**
	 * Returns null for other titles; these labels must match those loadCategory maps to 1, 5, 21,
	 * 63, 126 and 252 candles.
	 */
	public Vector<String> periodOptions(WatchList wl) {
		String tl = wl.getTitle();
		if (!tl.equals("Increase %") && !tl.equals("Decrease %")) {
			return null;
		}
		Vector<String> v = new Vector<String>();
		v.add("In a day");
		v.add("In a week");
		v.add("In a month");
		v.add("In 3 months");
		v.add("In 6 months");
		v.add("In 12 months");
		return v;
	}

	/**
	 * Each title selects its ranking in loadCategory.
	 */
	public Vector<WatchList> categories() {
		Vector<WatchList> v = new Vector<WatchList>();

		v.add(new WatchList("Alphabet"));
		v.add(new WatchList("TradeValue"));
		v.add(new WatchList("New Share"));
		v.add(new WatchList("MarketCap"));
		v.add(new WatchList("Increase %"));
		v.add(new WatchList("Decrease %"));
		v.add(new WatchList("Top Vol"));
		v.add(new WatchList("EPS"));
		v.add(new WatchList("PE"));
		v.add(new WatchList("Hi price"));
		v.add(new WatchList("Low price"));

		return v;
	}

	void rankNewShares(WatchList wl) {
		ShareLoader u = ShareLoader.getInstance();
		Vector<StockEntry> rows = u.getEntries();
		Vector<StockEntry> v = new Vector<StockEntry>();

		ShareData b = new ShareData();
		b.allocateLocal(100);

		for (StockEntry row : rows) {
			b.setNames(row.code, row.boardCode);

			u.fillSeries(b, 100);
			int avg = (int) b.getAverageVolume(5);

			// Keeps shares with 1 to 39 candles and a 5-candle average volume above 1000, dropping
			// them when daysBetween from today to the selected time exceeds 20; the rest get rank
			// 1000000 but are not added.
			if (b.getCandleCount() < 40 && b.getCandleCount() > 0 && avg > 1000) {
				int m = b.getSelectedTime();
				int days = DataUtil.daysBetween(DataUtil.todayPacked(null), m);
				if (days > 20) {
					continue;
				}

				row.rank = b.getCandleCount();
				v.add(row);
			} else {
				row.rank = 1000000;
			}
		}

		// Ascending, so shares with the fewest candles come first.
		sortRows(v, true);
		fillRows(wl, v);
	}

	// //////////// EPS
	void rankByEps(WatchList wl) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();

		Vector<StockEntry> rows = u.getEntries();

		for (StockEntry row : rows) {
			PriceRecord pr =DraraVik.getBoard(row.boardCode).getRecord(row.code);
			if (pr == null || (!u.hasRecentData(row.code))) {
				row.rank = 0;
				row.rankText = "-";
			} else {
				float range = pr.getEps();
				// EPS 2.5 gives rank 2500 and "2.5"; rows without data keep rank 0 and stay in the
				// list, so negative EPS sorts below them.
				row.rank = (int)(range * 1000);
				row.rankText = String.format("%.1f", range);
			}
		}

		sortRows(rows, false);


		while (rows.size() > 300) {
			rows.removeElementAt(rows.size() - 1);
		}
		fillRows(wl, rows);
	}

	// //////////// Trade value
	void rankByTradeValue(WatchList wl) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();

		Vector<StockEntry> rows = u.getEntries();

		for (StockEntry row : rows) {
			PriceRecord pr = DraraVik.getBoard(row.boardCode).getRecord(row.code);

			if (pr == null || pr.getVolume() <= 0
					|| pr.getHighPrice() <= 0.00f
					|| (!u.hasRecentData(row.code))) {
				row.rank = 0;
				row.rankText = "-";
			} else {
				// Volume times high price, e.g. 2000 × 15.5 = 31000; the text scales this by 1000.
				double range = ((double) pr.getVolume()) * pr.getHighPrice();
				row.rank = (int) range;
				row.rankText = DataUtil.formatAbbreviated(range * 1000);
			}
		}

		sortRows(rows, false);


		while (rows.size() > 300) {
			rows.removeElementAt(rows.size() - 1);
		}
		fillRows(wl, rows);
	}

	// //////////// PE Ratio
	void rankByPe(WatchList wl) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();

		Vector<StockEntry> rows = u.getEntries();

		for (StockEntry row : rows) {
			// findRecord searches the registered boards and creates nothing. A missing record or
			// P/E of 1 or less gets rank 100000, which the ascending sort puts after any P/E below
			// 100 (12.5 gives 12500); no 300 cut, so fillRows caps at 500.
			PriceRecord pr = DraraVik.findRecord(row.code);
			if (pr == null || pr.getPeRatio() <= 1.f) {
				row.rank = 100000;
				row.rankText = "-";
			} else {
				row.rank = (int) (1000 * pr.getPeRatio());
				row.rankText = String.format("%.1f", pr.getPeRatio());
			}
		}

		sortRows(rows, true);
		fillRows(wl, rows);
	}

	// //////////// Price level
	void rankByPriceLevel(WatchList wl, boolean b) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();
		Vector<StockEntry> rows = u.getEntries();

		for (StockEntry row : rows) {
			PriceRecord pr = DraraVik.findRecord(row.code);
			if (pr == null || pr.getHighPrice() <= 0.01
					|| (!u.hasRecentData(row.code))) {
				row.rank = 0;
				row.rankText = "";

			} else {
				row.rank = (int) (pr.getHighPrice() * 1000);
				row.rankText = String.format("%.2f", pr.getHighPrice());
			}
		}

		// Rows left at rank 0 are dropped after sorting, so neither order lists shares whose high
		// price is 0.01 or less or missing.
		sortRows(rows, !b);

		Vector<StockEntry> v = new Vector<StockEntry>();
		for (StockEntry row : rows) {
			if (row.rank > 0)
				v.add(row);
		}


		while (v.size() > 300) {
			v.removeElementAt(v.size() - 1);
		}
		fillRows(wl, v);
	}

	// //////////// Volume
	void rankByVolume(WatchList wl) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();

		Vector<StockEntry> rows = u.getEntries();

		for (StockEntry row : rows) {
			PriceRecord pr = DraraVik.getBoard(row.boardCode).getRecord(row.code);
			if (pr == null || pr.getVolume() <= 0 || (!u.hasRecentData(row.code))) {
				row.rank = 0;
				row.rankText = "-";
			} else {
				// Rank is the raw volume; the text shows it times 1000.
				row.rank = pr.getVolume();
				row.rankText = DataUtil.formatAbbreviated(pr.getVolume() * 1000.0);
			}
		}

		sortRows(rows, false);

		while (rows.size() > 300) {
			rows.remove(rows.size() - 1);
		}
		fillRows(wl, rows);
	}

	// //////////// MarketCap
	void rankByMarketCap(WatchList wl) {
		wl.clear();
		ShareLoader u = ShareLoader.getInstance();
		Vector<StockEntry> rows = u.getEntries();

		for (int j = 0; j < rows.size(); j++) {
			PriceRecord pr = u.store.getRecord(rows.elementAt(j).code);
			StockEntry row = rows.elementAt(j);

			if ((pr!= null)
					&& (pr.getMarketCap() > 0) && (u.hasRecentData(row.code))) {
				// Rank is market cap over 1000 (250000 gives 250); the text shows it times one
				// million.
				row.rank = (int) (pr.getMarketCap() / 1000);
				row.rankText = DataUtil.formatAbbreviated(pr.getMarketCap() * 1000 * 1000.0f);
			} else {
				row.rank = 0;
				row.rankText = "";
			}
		}

		sortRows(rows, false);


		while (rows.size() > 300) {
			rows.remove(rows.size() - 1);
		}
		fillRows(wl, rows);
	}

	public void loadCategory(WatchList wl, String option, Activity a, final ResultListener sl) {
		String tl = wl.getTitle();
		if (tl.equals("Alphabet")) {
			wl.clear();
			wl.addEntries((Vector) ShareLoader.getInstance().getEntries());
			wl.sort(true);

		} else if (tl.equals("Increase %") || tl.equals("Decrease %")) {
			// An unmatched option keeps the one-day period; option must not be null here.
			int days = 1;
			if (option.equals("In a day")) {
				days = 1;
			} else if (option.equals("In a week")) {
				days = 5;
			} else if (option.equals("In a month")) {
				days = 21;
			} else if (option.equals("In 3 months")) {
				days = 63;
			} else if (option.equals("In 6 months")) {
				days = 126;
			} else if (option.equals("In 12 months")) {
				days = 252;
			}

			if (tl.equals("Increase %")) {
				rankByPeriodChange(wl, days, true);
			} else if (tl.equals("Decrease %")) {
				rankByPeriodChange(wl, days, false);
			}
		} else {
			// Titles are checked one by one; only the method for the matching title runs.
			if (tl.equals("Top Vol"))
				rankByVolume(wl);
			if (tl.equals("TradeValue"))
				rankByTradeValue(wl);
			if (tl.equals("Vol changed"))
				rankByValueRatio(wl);
			if (tl.equals("MarketCap"))
				rankByMarketCap(wl);
			else if (tl.equals("New Share"))
				rankNewShares(wl);

			if (tl.equals("EPS"))
				rankByEps(wl);
			if (tl.equals("PE"))
				rankByPe(wl);
			if (tl.equals("Hi price"))
				rankByPriceLevel(wl, true);
			if (tl.equals("Low price"))
				rankByPriceLevel(wl, false);
		}

		// The listener always receives 0 and the list, whichever title was given, once the ranking
		// has run on this thread.
		sl.onResult(0, wl);
	}
}
