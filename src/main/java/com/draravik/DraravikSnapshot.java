/*
 * Builds a pop-up snapshot for one symbol, shown in MainActivity's overlay, with a summary tab and
 * three chart tabs. show() acts as a toggle, and otherwise inflates a fresh layout whose root
 * view's tag holds this controller, so callers holding only the view can get it back. initViews
 * wires the click handlers once per layout. bind then sets the symbol and callback and opens the
 * tab remembered in the "snapshot_tab" setting. selectTab rebuilds the content frame on each
 * switch and saves the choice, and price data is read from DraraVik.findRecord on every call
 * rather than kept here.
 */
package com.draravik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.ChartSettings;
import app.settings.ShareLoader;
import app.settings.Settings;
import app.settings.ShareData;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.chart.config.AddToGroupDialog;
import app.util.DataUtil;

import com.lorbelix.HistoryChartWidget;
import com.selrivia.MainActivity;

import stockchart.framework.R;

public class DraravikSnapshot {
	public interface SnapshotTag {
	}

	/**
	 * Symbol whose record is looked up in DraraVik on each bind and tab switch.
	 */
	String symbol;
	Activity activity;
	Context context;
	/**
	 * False until bind runs, so initViews always hides the remove button and bind then sets its
	 * real visibility.
	 */
	boolean removable = false;
	public SnapshotTag extraListener = null;

	public interface RemoveListener {
		public void onRemove(String symbol, Object tag);
	}

	/**
	 * Shared by all four tab labels; the clicked view's id is the value selectTab compares
	 * against.
	 */
	OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectTab(v.getId());
		}
	};
	RemoveListener callback;
	int selectedTab;
	/**
	 * Each chart widget is created on the first visit to its tab and kept, so later switches reuse
	 * it together with its ShareData.
	 */
	HistoryChartWidget chart30;
	HistoryChartWidget chart1;
	HistoryChartWidget chartHistory;
	public OnClickListener fullChartListener;
	/**
	 * Passed unchanged to RemoveListener.onRemove along with the symbol.
	 */
	public Object extra;

	/**
	 * Set by initViews; every lookup below relies on it, so initViews must run before bind or
	 * selectTab.
	 */
	View rootView;

	DraravikSnapshot(Activity activity) {
		this.activity = activity;
	}

	/**
	 * With null it inflates a new layout, stores the new controller in the root's tag and wires
	 * it; with an existing view it returns that view as is and rewires nothing.
	 */
	public static View inflateView(View current, Activity activity) {
		View rootView;
		DraravikSnapshot view;
		if (current == null) {
			rootView = LayoutInflater.from(activity).inflate(R.layout.view_draravik_snapshot, null);
			view = new DraravikSnapshot(activity);
			rootView.setTag(view);
			view.initViews(rootView);
		} else {
			rootView = current;
			view = (DraravikSnapshot) rootView.getTag();
		}
		return rootView;
	}

	/**
	 * A second call for the symbol already in the overlay, compared ignoring case, hides it and
	 * returns null. Otherwise a new snapshot is inflated, bound, given the full-chart listener and
	 * shown anchored to anchor.
	 */
	public static View show(View anchor, Activity activity, String symbol, boolean removable, RemoveListener callback, OnClickListener fullChartListener) {
		DraravikSnapshot view;
		View activeView = MainActivity.getInstance().getActiveView();
		if (activeView != null) {
			Object tag = activeView.getTag();
			if (tag instanceof DraravikSnapshot) {
				DraravikSnapshot ps = (DraravikSnapshot) tag;
				if (ps.symbol.equalsIgnoreCase(symbol)) {
					MainActivity.getInstance().hideActiveView();// hide current
																// snapshot view
					return null;
				}
			}
		}
		View v = inflateView(null, activity);
		view = (DraravikSnapshot) v.getTag();
		view.bind(symbol, removable, callback);
		view.fullChartListener = fullChartListener;
		MainActivity.getInstance().showInOverlay(v, anchor);
		return v;
	}

	/**
	 * The content frame is emptied before anything else, so only the chosen tab's content appears;
	 * the matching label turns orange and the others white.
	 */
	void selectTab(int tab) {
		ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.frame_snapshot_content);
		contentContainer.removeAllViews();
		int tabIds[] = {
				R.id.tab_summary,
				R.id.tab_hischart,
				R.id.tab_30minute_chart,
				R.id.tab_1minute_chart,
		};
		for (int i = 0; i < tabIds.length; i++) {
			int tabView = tabIds[i];
			TextView view = (TextView) rootView.findViewById(tabView);
			if (tabView == tab)
				view.setTextColor(0xFFFF8000);
			else
				view.setTextColor(Color.WHITE);
		}
		selectedTab = tab;

		PriceRecord record = DraraVik.findRecord(symbol);
		// With no record the labels are recoloured but the frame stays empty and the tab choice is
		// not saved.
		if (record == null)
			return;
		if (tab == R.id.tab_summary) {
			// The saved numbers 0 to 3 match the mapping bind reads back.
			Settings.putInt(0, "snapshot_tab");
			Settings.save();
			View view = LayoutInflater.from(context).inflate(R.layout.view_draravik_snapshot_summary, null);
			contentContainer.addView(view);
			PriceRecord S = DraraVik.findRecord(symbol);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			if(S != null){
				String title;
				if(S.getName()!= null && S.getName().length() > 0){
					// E.g. symbol "ABC" with name "hose" and description "X Corp" gives "ABC
					// [HOSE] - X Corp"; an empty name drops the bracketed part.
					title = String.format("%s [%s] - %s", symbol, S.getName().toUpperCase(), S.getDescription());
					
				} else
					title = String.format("%s - %s", symbol, S.getDescription());
				tvTitle.setText(title);
			}else
				tvTitle.setText(symbol);
			// Both run after the summary layout is added to the frame, so ids inside it are
			// reachable through rootView.
			bindHeader();
			bindStatistics();
		} else if (tab == R.id.tab_1minute_chart) {
			//load 1 minute chart
			Settings.putInt(3, "snapshot_tab");
			Settings.save();
			if (chart1 == null) {
				chart1 = new HistoryChartWidget(activity);
			}
			chart1.clearChart();
			ShareData share = chart1.getShare();
			// A ShareData with room for 1000 entries is made only when the chart has none; later
			// visits retarget the existing one to the one-minute period and this symbol.
			if (share == null) {
				share = new ShareData();
				share.allocateLocal(1000);
			}
			share.setPeriod(ShareData.minutes1);
			share.setPeriodType(ShareData.MIN1_PERIOD);
			share.setNames(symbol, record.getName());
			chart1.setShare(share);
			contentContainer.addView(chart1);
		} else if (tab == R.id.tab_30minute_chart) {
			//load 30 minute chart
			Settings.putInt(2, "snapshot_tab");
			Settings.save();
			if (chart30 == null) {
				chart30 = new HistoryChartWidget(activity);
			}
			chart30.clearChart();
			ShareData share = chart30.getShare();
			if (share == null) {
				share = new ShareData();
				share.allocateLocal(1000);
			}
			share.setPeriod(ShareData.minutes30);
			share.setPeriodType(ShareData.MIN30_PERIOD);
			share.setNames(symbol, record.getName());
			chart30.setShare(share);
			contentContainer.addView(chart30);
		} else if (tab == R.id.tab_hischart) {
			Settings.putInt(1, "snapshot_tab");
			Settings.save();
			//load history chart
			if (chartHistory == null) {
				chartHistory = new HistoryChartWidget(activity);
			}
			// end_date is stored as 0 before the history chart loads; no period is set here, so
			// the chart keeps whatever its ShareData already holds.
			Settings.getInstance().putInt(0, "end_date");
			chartHistory.clearChart();
			ShareData mShare = chartHistory.getShare();
			if (mShare == null) {
				mShare = new ShareData();
				mShare.allocateLocal(1000);
			}
			mShare.setNames(symbol, record.getName());
			chartHistory.setShare(mShare);
			contentContainer.addView(chartHistory);
		}
	}

	/**
	 * The period reaches fullChartListener through the clicked view's tag: minutes30 for the
	 * 30-minute tab, and defaultPeriodSetting for every other tab, including the 1-minute one. The
	 * listener is the one show() stores.
	 */
	void onFullChartClick(View v) {
		if (selectedTab == R.id.tab_30minute_chart) {
			v.setTag(ShareData.minutes30);
			fullChartListener.onClick(v);
		} else {
			v.setTag(ShareData.defaultPeriodSetting);
			fullChartListener.onClick(v);
		}
	}

	void bindStatistics() {
		PriceRecord S = DraraVik.findRecord(symbol);
		if(S == null) return;
		TextView peRatio = (TextView) rootView.findViewById(R.id.info_pe);
		peRatio.setText(String.format("%.2f", S.getPeRatio()));
		TextView eps = (TextView) rootView.findViewById(R.id.info_eps);
		eps.setText(String.format("%.2f", S.getEps()));
		// Candles are read from a local file first, and ShareLoader is asked to fill 50 only if
		// none load.
		ShareData tmp = new ShareData();
		tmp.allocateLocal(100);
		tmp.setNames(symbol, S.getName());
		tmp.loadFromFile(true);
		if (tmp.getCandleCount() == 0) {
			ShareLoader.getInstance().fillSeries(tmp, 50);
		}
		if (tmp.getCandleCount() > 0) {
			TextView tv10vol = (TextView) rootView.findViewById(R.id.info_vol10);
			double v10vol = tmp.getAverageVolume(10) * 1000.0;
			tv10vol.setText(DataUtil.formatAbbreviated(v10vol));

			TextView tvVolPercent = (TextView) rootView.findViewById(R.id.info_vol10Percent);
			// A zero current volume counts as 1, and both volumes are scaled by 1000, e.g. volume
			// 5 against a 10-day average of 10000 gives 5000 / 10000 = 50.0%.
			double curr = DraraVik.findRecord(symbol).getVolume();
			if (curr == 0)
				curr = 1;
			curr *= 1000;
			double percent = 100 * curr / v10vol;
			tvVolPercent.setText(String.format("%.1f%%", percent));
		} else {
			((TextView) rootView.findViewById(R.id.info_vol10)).setText("-");
			((TextView) rootView.findViewById(R.id.info_vol10Percent)).setText("-");
		}
		TextView tvSector = (TextView) rootView.findViewById(R.id.sector);
		String sectorName;
		sectorName = S.getCategoryName();
		if (sectorName != null)
			tvSector.setText(sectorName);
		else
			tvSector.setText("-");
		// Market cap is scaled by one million before abbreviation.
		double vonhoa = 1000000.0 * S.getMarketCap();
		((TextView) rootView.findViewById(R.id.info_vonhoa)).setText(DataUtil.formatAbbreviated(vonhoa));
	}

	void bindHeader() {
		TextView tvSymbol = (TextView) rootView.findViewById(R.id.symbol);
		// Returns early when the current layout has no header views.
		if (tvSymbol == null)
			return;
		TextView tvPoint = (TextView) rootView.findViewById(R.id.point);
		TextView tvChange = (TextView) rootView.findViewById(R.id.change);
		TextView tvGTGD = (TextView) rootView.findViewById(R.id.GTGD);
		TextView tvVolume = (TextView) rootView.findViewById(R.id.Volume);
		PriceRecord S = DraraVik.findRecord(symbol);
		if(S == null) return;
		tvSymbol.setText(symbol);
		tvPoint.setText(String.format("%.2f", S.getHighPrice()));

		ChartSettings s = ChartSettings.peekInstance();
		int color = s.colorForValue(S.getPrevClose());
		tvChange.setText(String.format("%.2f (%.2f%%)", S.getPrevClose(), S.getAskPrice()));
		tvChange.setTextColor(color);
		tvPoint.setTextColor(color);
		// The volume is kept in thousands: traded value is volume × price × 1000, the volume field
		// volume × 1000.
		tvGTGD.setText(DataUtil.formatAbbreviated(S.getVolume() * S.getHighPrice() * 1000.0));
		tvVolume.setText(DataUtil.formatAbbreviated(S.getVolume() * 1000.0));
	}

	public void bind(String symbol, boolean removable, RemoveListener callback) {
		this.symbol = symbol;
		this.removable = removable;
		this.callback = callback;
		if (removable) {
			rootView.findViewById(R.id.btnRemove).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.btnRemove).setVisibility(View.GONE);
		}
		// The dismiss listener is replaced on each bind and hides whatever the overlay currently
		// shows.
		rootView.findViewById(R.id.btnDismiss).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.getInstance().hideActiveView();
			}
		});
		// The stored value 1 opens the history chart, 2 the 30-minute chart and 3 the 1-minute
		// chart. Anything else, including values outside 0..3, opens the summary.
		int tab = Settings.getInt("snapshot_tab", 1);
		if(tab <0 || tab >3) tab = 0;
		if(tab == 1)
			selectTab(R.id.tab_hischart);
		else if(tab == 2)
			selectTab(R.id.tab_30minute_chart);
		else if(tab == 3)
			selectTab(R.id.tab_1minute_chart);
		else 
			selectTab(R.id.tab_summary);

	}

	/**
	 * Listeners read symbol, callback and extra at click time, so a later bind changes what they
	 * act on without rewiring.
	 */
	void initViews(View rootView) {
		this.rootView = rootView;
		this.context = rootView.getContext();
		int tabIds[] = { R.id.tab_summary, R.id.tab_hischart, R.id.tab_30minute_chart, R.id.tab_1minute_chart, };
		for (int tabId : tabIds) {
			rootView.findViewById(tabId).setOnClickListener(tabClickListener);
		}
		rootView.findViewById(R.id.btnFullChart).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onFullChartClick(v);
			}
		});
		rootView.findViewById(R.id.btnRemove).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onRemove(symbol, extra);
				}
			}
		});
		// Adding to a watchlist needs a non-null callback, though the callback itself is not
		// called here.
		rootView.findViewById(R.id.btnAdd).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					addToWatchlist();
				}
			}
		});
		if (removable) {
			rootView.findViewById(R.id.btnRemove).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.btnRemove).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens AddToGroupDialog for the current symbol on the main activity.
	 */
	void addToWatchlist() {
		AddToGroupDialog dlg = new AddToGroupDialog();
		dlg.show(symbol, MainActivity.getInstance());
	}

}
