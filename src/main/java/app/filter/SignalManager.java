/*
 * Keeps the user's named filter groups, stores them in a versioned binary file, and runs one
 * group's conditions over the loaded stock entries. buildSignals returns a catalogue of predefined
 * conditions with default parameters, and adds intraday conditions only when the selected market
 * supports them. getInstance keeps a single manager in Settings and loads it on first use. scan
 * narrows the entry vector in stages: intraday conditions on half-hour or hourly bars, then types
 * 560, 580 and 571 on hourly data, then every remaining condition on daily data, and reports the
 * survivors to a listener. load and save share one layout: a version int, a group count, then each
 * group's own record.
 */
package app.filter;

import app.params.ParamMap;
import app.settings.AppConfig;
import app.settings.Constants;
import app.settings.ShareLoader;
import app.settings.Settings;
import app.settings.ShareData;
import app.settings.WatchList;
import app.cache.halfhour.HalfHourCache;
import app.model.StockEntry;
import app.util.DataUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;
import com.welnonex.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Contains signal management at the highest level.
 */
public class SignalManager {
	/**
	 * Named filter groups. addFilter keeps the names unique, ignoring case, and both load and
	 * getFilters sort this vector itself alphabetically, ignoring case.
	 */
	Vector<FilterGroup> filters = new Vector<FilterGroup>();

	/**
	 * Stores the boolean argument in the reversed field. A fresh ParamMap is attached only when
	 * hasThresholdValue is true for the condition, and buildSignals usually replaces it with its
	 * own map right after.
	 */
	public static FilterCondition createSignal(int type, String desc, boolean hasParams) {
		FilterCondition s = new FilterCondition();
		s.description = desc;
		s.type = type;
		s.reversed = hasParams;

		if (s.hasThresholdValue())
			s.params = new ParamMap();
		return s;
	}

	/**
	 * Returns the predefined conditions in a fixed order. Each has default parameters keyed by
	 * names such as value, value2, value3, ma1 and ma2. Entries built without an explicit map keep
	 * whatever createSignal attached.
	 */
	public static Vector<FilterCondition> buildSignals() {
		Vector<FilterCondition> v = new Vector<FilterCondition>(20);

		FilterCondition fc;

		// Assigning a new ParamMap discards the one createSignal may have made, so the puts that
		// follow are the only parameters this condition starts with.
		fc = SignalManager.createSignal(540, "", true);
		fc.params = new ParamMap();
		fc.params.put(5000, "value");
		v.add(fc);

		fc = SignalManager.createSignal(542, "", true);
		fc.params = new ParamMap();
		fc.params.put(1.0f, "value");
		fc.params.put(500f, "value2");
		v.add(fc);

		fc = SignalManager.createSignal(541, "", true);
		fc.params = new ParamMap();
		fc.params.put(100, "value");
		v.add(fc);

		fc = SignalManager.createSignal(210, "", true);
		fc.params = new ParamMap();
		fc.params.put(9, "ma1");
		fc.params.put(15, "ma2");
		v.add(fc);

		fc = SignalManager.createSignal(211, "", true);
		fc.params = new ParamMap();
		fc.params.put(50, "ma1");
		fc.params.put(100, "ma2");
		v.add(fc);

		fc = SignalManager.createSignal(213, "", true);
		fc.params = new ParamMap();
		fc.params.put(15, "ma1");
		fc.params.put(100, "ma2");
		v.add(fc);

		fc = SignalManager.createSignal(310, "", true);
		fc.params = new ParamMap();
		fc.params.put(9, "ma1");
		fc.params.put(15, "ma2");
		v.add(fc);

		fc = SignalManager.createSignal(214, "", true);
		fc.params = new ParamMap();
		fc.params.put(20, "ma1");
		v.add(fc);

		fc = SignalManager.createSignal(234, "", true);
		fc.params = new ParamMap();
		fc.params.put(17, "ma1");
		fc.params.put(35, "ma2");
		v.add(fc);

		fc = SignalManager.createSignal(217, "", true);
		fc.params = new ParamMap();
		fc.params.put(20, "ma1");
		v.add(fc);

		fc = SignalManager.createSignal(201, "", true);
		fc.params = new ParamMap();
		fc.params.put(592922, "value");
		fc.params.put(5, "value2");
		v.add(fc);

		v.add(SignalManager.createSignal(202, "MACD cắt trên đường Center line", false));
		v.add(SignalManager.createSignal(231, "", false));

		fc = SignalManager.createSignal(504, "", true);
		fc.params = new ParamMap();
		fc.params.put(25, "value");
		v.add(fc);

		fc = SignalManager.createSignal(240, "BB", true);
		fc.params = new ParamMap();
		fc.params.put(10f, "value");
		v.add(fc);

		v.add(SignalManager.createSignal(241, "Middle BB", false));

		fc = SignalManager.createSignal(250, "BB", false);
		fc.params = new ParamMap();
		fc.params.put(3f, "value");
		v.add(fc);

		v.add(SignalManager.createSignal(710, "", false));
		v.add(SignalManager.createSignal(711, "", false));
		v.add(SignalManager.createSignal(712, "", false));
		v.add(SignalManager.createSignal(713, "", false));

		fc = SignalManager.createSignal(235, "", true);
		fc.params = new ParamMap();
		fc.params.put(-30, "value");
		fc.params.put(3, "value2");
		v.add(fc);
		fc = SignalManager.createSignal(236, "", true);
		fc.params = new ParamMap();
		fc.params.put(0f, "value");
		fc.params.put(3, "value2");
		v.add(fc);

		fc = SignalManager.createSignal(237, "", true);
		fc.params = new ParamMap();
		fc.params.put(0f, "value");
		fc.params.put(5, "value2");
		v.add(fc);

		v.add(SignalManager.createSignal(205, "Ichimoku: Tenkan-sen (Conv) cắt trên Kijun-sen (Base)", true));
		v.add(SignalManager.createSignal(230, "Ichimoku: Giá cắt trên Kijun-sen (Base)", false));

		v.add(SignalManager.createSignal(305, "Ichimoku: Tenkan-sen (Conv) cắt dưới Kijun-sen (Base).", false));
		v.add(SignalManager.createSignal(306, "Ichimoku: Giá cắt dưới Kijun-sen (Base).", false));

		fc = SignalManager.createSignal(243, "", true);
		fc.params = new ParamMap();
		fc.params.put(0, "value2");
		v.add(fc);
		v.add(SignalManager.createSignal(244, "", false));

		fc = SignalManager.createSignal(242, "", true);
		// The local map is reused for later entries, and each of them gets a new ParamMap assigned
		// before its puts, so no two conditions share a map.
		ParamMap map = new ParamMap();
		map.put(10f, "value");
		fc.params = map;
		v.add(fc);
		v.add(SignalManager.createSignal(220, "", false));
		v.add(SignalManager.createSignal(525, "", false));

		fc = SignalManager.createSignal(526, "", true);
		map = new ParamMap();
		map.put(5, "value");
		fc.params = map;
		v.add(fc);

		fc = SignalManager.createSignal(401, "MFI cao hơn 70", true);
		fc.params = new ParamMap();
		fc.params.put(70, "value");
		v.add(fc);

		fc = SignalManager.createSignal(451, "MFI thấp hơn 30", true);
		fc.params = new ParamMap();
		fc.params.put(30, "value");
		v.add(fc);

		v.add(SignalManager.createSignal(501, "MFI tăng", false));

		fc = SignalManager.createSignal(400, "RSI cao hơn 70", true);
		fc.params = new ParamMap();
		fc.params.put(70, "value");
		v.add(fc);

		fc = SignalManager.createSignal(450, "RSI thấp hơn 30", true);
		fc.params = new ParamMap();
		fc.params.put(30, "value");
		v.add(fc);

		v.add(SignalManager.createSignal(500, "RSI tăng", false));

		v.add(SignalManager.createSignal(215, "", false));

		fc = SignalManager.createSignal(670, "", true);
		fc.params = new ParamMap();
		fc.params.put(592922, "value");
		fc.params.put(5, "value2");
		v.add(fc);

		fc = SignalManager.createSignal(402, "ROC cao hơn 10", true);
		fc.params = new ParamMap();
		fc.params.put(10, "value");
		v.add(fc);

		fc = SignalManager.createSignal(452, "ROC thấp hơn -10", true);
		fc.params = new ParamMap();
		fc.params.put(-10, "value");
		v.add(fc);

		fc = SignalManager.createSignal(502, "", true);
		fc.params = new ParamMap();
		fc.params.put(5, "value2");
		v.add(fc);

		fc = SignalManager.createSignal(232, "Full Stochartic: Oversold and %K căt trên %D", true);
		fc.params = new ParamMap();
		fc.params.put(5, "value2");
		v.add(fc);

		fc = SignalManager.createSignal(403, "Full Stochastic cao hơn 70", true);
		fc.params = new ParamMap();
		fc.params.put(70, "value");
		v.add(fc);
		fc = SignalManager.createSignal(453, "Full Stochastic thấp hơn 25", true);
		fc.params = new ParamMap();
		fc.params.put(25, "value");
		v.add(fc);

		fc = SignalManager.createSignal(510, "", true);
		fc.params = new ParamMap();
		fc.params.put(7, "value2");
		v.add(fc);

		v.add(SignalManager.createSignal(216, "", false));

		fc = SignalManager.createSignal(522, "", true);
		fc.params = new ParamMap();
		fc.params.put(-50, "value");
		v.add(fc);

		v.add(SignalManager.createSignal(551, "", false));
		v.add(SignalManager.createSignal(553, "", false));

		fc = SignalManager.createSignal(580, "", true);
		fc.params = new ParamMap();
		fc.params.put(10, "value");
		fc.params.put(60, "value3");
		fc.params.put(66, "value2");
		v.add(fc);
		fc = SignalManager.createSignal(560, "", true);
		fc.params = new ParamMap();
		fc.params.put(10, "value");
		fc.params.put(60, "value3");
		fc.params.put(66, "value2");
		v.add(fc);
		fc = SignalManager.createSignal(571, "", true);
		fc.params = new ParamMap();
		fc.params.put(66, "value2");
		v.add(fc);
		fc = SignalManager.createSignal(558, "", true);
		fc.params = new ParamMap();
		fc.params.put(3, "value");
		fc.params.put(5, "value2");
		v.add(fc);

		v.add(SignalManager.createSignal(556, "", false));
		v.add(SignalManager.createSignal(569, "", false));

		// With no selected market the intraday block is skipped and the catalogue built so far is
		// returned.
		String currentSym = Settings.getSelectedMarket();
		if (currentSym == null)
			return v;

		// Intraday types 860 to 865 are appended only when AppConfig reports intraday support for
		// the selected market. Types 863 and 865 get no explicit parameters.
		if (AppConfig.getInstance().supportsIntraday(currentSym)) {
			fc = SignalManager.createSignal(860, "", true);
			map = new ParamMap();
			map.put(5, "ma1");
			map.put(13, "ma2");
			fc.params = map;
			v.add(fc);
			fc = SignalManager.createSignal(861, "", true);
			map = new ParamMap();
			map.put(5, "ma1");
			map.put(21, "ma2");
			fc.params = map;
			v.add(fc);
			fc = SignalManager.createSignal(862, "", true);
			map = new ParamMap();
			map.put(40, "value");
			fc.params = map;
			v.add(fc);
			fc = SignalManager.createSignal(863, "", true);
			v.add(fc);

			fc = SignalManager.createSignal(864, "", true);
			fc.params = new ParamMap();
			fc.params.put(592922, "value");
			fc.params.put(5, "value2");
			v.add(fc);

			fc = SignalManager.createSignal(865, "", true);
			v.add(fc);
		}

		return v;
	}

	/**
	 * Settings holds the single instance under the key "SignalManager". The first call constructs
	 * it, runs load (from disk or the bundled default) and stores it, so later calls share the
	 * same object and its filters.
	 */
	public static SignalManager getInstance() {
		SignalManager sm = (SignalManager) Settings.getInstance().getValue("SignalManager");
		if (sm == null) {
			sm = new SignalManager();
			sm.load();
			Settings.getInstance().setValue(sm, "SignalManager");
		}
		return sm;
	}

	/**
	 * Flags are reset before every evaluation because scan and filterByPhase reuse one ShareData
	 * across conditions and stocks. The 10 is passed unchanged to evaluateCondition.
	 */
	public static boolean matches(FilterCondition s, ShareData data) {
		data.resetFlags();
		return data.evaluateCondition(s, 10);
	}

	/**
	 * Scans the hourly entries against the filter's conditions and reports the
	 * matching entries to the listener.
	 */
	public static void scan(FilterGroup filter, ResultListener listener) {
		// Any Throwable ends the scan with onResult(0, null), and success reports onResult(1,
		// list). An empty or null condition list returns without calling the listener at all.
		try {
			Vector<FilterCondition> conditions = filter.getConditions();
			if (conditions == null || conditions.size() == 0)
				return;

			/** Danh sách check lọc ngắn nhất là 1H */
			Vector<StockEntry> passedEntries1H = ShareLoader.getInstance().getEntries();

			/** Kết quả cuối cùng */
			Vector<StockEntry> matchedStocks = new Vector<StockEntry>();

			// Starts as every condition. The ones already applied in the hourly stage are removed
			// later, so they are not evaluated a second time on daily data.
			Vector<FilterCondition> dailyConditionWhenClosing = new Vector<FilterCondition>();
			dailyConditionWhenClosing.addAll(conditions);

			/** Danh sách các condition đã match ngay khi lấy từ ShareLoader */
			ArrayList<FilterCondition> matchedCondition = new ArrayList<FilterCondition>();

			// Prepare data object for scanning
			ShareData shareData = new ShareData();
			// One ShareData with 500 local slots is reused for every entry in the daily loop
			// below.
			shareData.allocateLocal(500);

			// Intraday conditions are checked on half-hour data
			String sym = Settings.getSelectedMarket();

			// Intraday conditions are split by their value_dt parameter: 1 means raw half-hour
			// bars, and anything else (default 2) means half-hour bars regrouped into hours. Both
			// passes filter the same entry vector, so the second pass sees only the survivors of
			// the first.
			if (HalfHourCache.getInstance() != null && AppConfig.getInstance().supportsIntraday(sym)) {
				ArrayList<FilterCondition> intraday = new ArrayList<FilterCondition>();
				ArrayList<FilterCondition> intraday60 = new ArrayList<FilterCondition>();
				for (FilterCondition fc : conditions) {
					if (fc.isIntraday()) {
						// This filter is using intraday data
						if (fc.params.getInt("value_dt", 2) == 1) {
							intraday.add(fc);
						} else {
							intraday60.add(fc);
						}
					}
				}
				filterByPhase(intraday, 1, passedEntries1H);
				filterByPhase(intraday60, 2, passedEntries1H);
			}

			for (FilterCondition fc : conditions) {

				// These conditions are checked on hourly data first
				if (fc.type == 560 || fc.type == 580 || fc.type == 571) {
					matchedCondition.add(fc);

					// The entry vector is copied, then emptied, then refilled with matches only.
					// Each condition of these three types therefore rescans only the entries that
					// passed the previous one.
					ArrayList<StockEntry> tmp = new ArrayList<StockEntry>(passedEntries1H);
					passedEntries1H.removeAllElements();
					for (StockEntry entry : tmp) {
						shareData.setNames(entry.symbol, entry.name);
						// The hourly stage loads 100 items and then appends the stored data before
						// testing, the same preparation the daily loop uses.
						ShareLoader.getInstance().fillSeries(shareData, 100);
						shareData.appendFromStore();

						if (matches(fc, shareData)) {
							passedEntries1H.add(entry);
						}
					}

					/** Sort by hits, highest first: */
					Collections.sort(passedEntries1H, new Comparator<StockEntry>() {
						@Override
						public int compare(StockEntry e1, StockEntry e2) {
							return e2.hits - e1.hits;
						}
					});
				}
			}

			// removeAll uses FilterCondition.equals, so only conditions equal to ones applied in
			// the hourly stage are dropped.
			dailyConditionWhenClosing.removeAll(matchedCondition);

			for (int x = 0; x < passedEntries1H.size(); x++) {

				StockEntry entry = passedEntries1H.elementAt(x);

				if (entry.symbol.equalsIgnoreCase("ACMR")) {
					DataUtil.logTrace("");
				}
				// Per-symbol trace lines are written only when fewer than 2000 entries remain.
				if (passedEntries1H.size() < 2000)
					DataUtil.logTrace("Processing: " + entry.symbol);

				shareData.setNames(entry.symbol, entry.name);

				// If the first fill throws, the fill is tried once more. A second failure
				// propagates to the outer catch and ends the whole scan with result code 0.
				try {
					ShareLoader.getInstance().fillSeries(shareData, 100);
				} catch (Throwable e) {
					ShareLoader.getInstance().fillSeries(shareData, 100);
					e.printStackTrace();
				}
				// Entries with no candles are skipped and never reach the result.
				if (shareData.getCandleCount() == 0)
					continue;

				int selectedTime = shareData.getSelectedTime();
				// Entries whose selected time lies far from today are skipped. A daysBetween
				// result of 21 is dropped and 20 is kept.
				if (DataUtil.daysBetween(DataUtil.todayPacked(null), selectedTime) > 20) {
					// Only scan stocks with items in 20 days or less
					continue;
				}
				shareData.appendFromStore();

				entry.hits = 0;
				boolean match = true;
				// Every remaining condition must match, and the first failure stops the loop. If
				// no conditions remain, every entry with candles and recent data is added.
				for (FilterCondition condition : dailyConditionWhenClosing) {
					if (!matches(condition, shareData)) {
						match = false; // No need to check further
						break;
					}
				}
				if (match) {
					matchedStocks.add(entry);
				}
			}

			listener.onResult(1, matchedStocks);
		} catch (Throwable e) {
			e.printStackTrace();
			listener.onResult(0, null);
		}
	}

	/**
	 * minuteTime 1 tests the 30-minute bars as filled, and 2 switches to a 60-minute period and
	 * regroups the bars by hour. Entries that fail any condition are removed from the caller's
	 * vector. An empty filter list returns before the vector is touched.
	 */
	static void filterByPhase(ArrayList<FilterCondition> filters, int minuteTime, Vector<StockEntry> entries) {
		if (filters.size() == 0)
			return;
		ArrayList<StockEntry> tmp = new ArrayList<StockEntry>(entries);
		entries.removeAllElements();
		ShareData shareData = new ShareData();
		shareData.allocateLocal(500);
		for (StockEntry entry : tmp) {
			shareData.setNames(entry.symbol, entry.name);
			shareData.setPeriod(ShareData.minutes30);
			HalfHourCache.getInstance().fillSeries(shareData);
			if (minuteTime == 2) {
				shareData.setPeriod(ShareData.minutes60);
				shareData.rebucketByHour();
			}
			boolean match = true;
			for (FilterCondition condition : filters) {
				if (!matches(condition, shareData)) {
					match = false; // No need to check further
					break;
				}
			}
			if (match) {
				entries.add(entry);
			}
		}
	}

	/**
	 * Returns false without adding when a group with the same name already exists, ignoring case;
	 * for example, "Breakout" is rejected after "breakout". Nothing is saved here.
	 */
	public boolean addFilter(String name) {
		for (int x = 0; x < filters.size(); x++) {
			FilterGroup f = filters.elementAt(x);
			if (f.getName().equalsIgnoreCase(name))
				return false;
		}
		filters.add(new FilterGroup(name));
		return true;
	}

	/**
	 * Sorts the stored groups in place by name, ignoring case, then converts each one with
	 * writeTo(null), so the returned list follows that order.
	 */
	public Vector<WatchList> getFilters() {
		Vector<WatchList> v = new Vector<WatchList>();
		Collections.sort(filters, new Comparator<FilterGroup>() {
			@Override
			public int compare(FilterGroup object1, FilterGroup object2) {
				return object1.name.compareToIgnoreCase(object2.name);
			}
		});
		for (FilterGroup filter : filters) {
			v.add(filter.writeTo(null));
		}
		return v;
	}

	/**
	 * Case-insensitive lookup that returns the first match, or null when no group has that name.
	 */
	public FilterGroup findFilter(String name) {
		for (int x = 0; x < filters.size(); x++) {
			FilterGroup f = filters.elementAt(x);
			if (f.getName().equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	/**
	 * Reads the saved set from the data directory. A missing file, or one whose version is below
	 * 3, falls back to the bundled filterset.default and saves it, so the next start reads the
	 * saved file.
	 */
	public void load() {
		BinaryReader d = FileStore.readFile(Constants.dataDir, "filterset.dat");

		final int MIN_VERSION = 3;
		// If version not match, load default.
		if (d != null && d.readInt() < MIN_VERSION)
			d = null;
		if (d == null) {
			d = FileStore.openAsset("filterset.default");
			/* int version = */d.readInt();
			int count = d.readInt();
			// Existing groups are cleared only when the count is positive. A count of zero leaves
			// whatever the vector already held.
			if (count > 0)
				filters.clear();

			for (int x = 0; x < count; x++) {
				FilterGroup group = new FilterGroup("");
				// A group that fails to load stops the reading. Groups read before it are kept and
				// then saved.
				if (!group.load(d))
					break;
				this.filters.add(group);
			}
			save();
			return;
		}
		d.rewind();
		int version = d.readInt();
		// Only version 3 is read and saved again. A higher version leaves filters unchanged,
		// though they are still sorted.
		if (version == MIN_VERSION) {
			int count = d.readInt();
			if (count > 0)
				filters.clear();

			for (int x = 0; x < count; x++) {
				FilterGroup group = new FilterGroup("");
				if (!group.load(d))
					break;
				this.filters.add(group);
			}
			save();
		}
		Collections.sort(filters, new Comparator<FilterGroup>() {
			@Override
			public int compare(FilterGroup object1, FilterGroup object2) {
				return object1.name.compareToIgnoreCase(object2.name);
			}
		});
	}

	/**
	 * Removal uses FilterGroup.equals and is not persisted until save is called.
	 */
	public void removeFilter(FilterGroup filter) {
		filters.remove(filter);
	}

	/**
	 * Writes version 3, the group count, then each group's own record, matching the layout load
	 * reads back. 10024 is the writer's starting size, and the result replaces filterset.dat in
	 * the data directory.
	 */
	public void save() {
		BinaryWriter o = new BinaryWriter(10024);
		final int VERSION = 3;
		o.writeInt(VERSION);

		int size = filters.size();
		o.writeInt(size);

		for (int x = 0; x < size; x++) {
			FilterGroup filter = filters.elementAt(x);
			filter.write(o);
		}
		FileStore.writeFile(o, Constants.dataDir, "filterset.dat");
	}
}
