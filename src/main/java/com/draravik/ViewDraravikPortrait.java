/*
 * Shows a watch list group as a list inside a frame: the inflated layout supplies the frame, and
 * refreshAdapter fills it with a newly built pull-to-refresh list view and a DraravikAdapter bound
 * to the current group. Each change of the type flag rebuilds both, so the group and scroll
 * listener are kept in fields and reapplied to the replacement. Removing a symbol waits on a
 * confirmation dialog, then saves the group and deletes the symbol's history files.
 */
package com.draravik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.chart.config.DialogUtil;
import app.settings.ChartSettings;
import app.settings.ShareData;
import app.settings.WatchList;

import com.selrivia.MainActivity;
import com.viewlibs.pulllistview.PullAndLoadListview;

import stockchart.framework.R;

public class ViewDraravikPortrait extends FrameLayout {
	PullAndLoadListview listView;
	FrameLayout listFrame;
	public DraravikAdapter adapter;

	WatchList group;
	boolean draravikType = false;

	public ViewDraravikPortrait(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ViewDraravikPortrait(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Needs setSharegroup to have run first, since group is dereferenced; true only if the group
	 * holds the code and is either registered in the settings or special.
	 */
	public boolean containsSymbol(String code) {
		return group.containsSymbol(code) && (ChartSettings.peekInstance().containsGroup(group)
				|| group.isSpecial());
	}

	/**
	 * Both branches build a new adapter and differ only in showSortColumns; the old list view is
	 * removed and a new one created, so anything set on the old list view is gone except what this
	 * method reapplies.
	 */
	void refreshAdapter() {
		if (draravikType) {
			adapter = new DraravikAdapter(getContext());
			adapter.showSortColumns = true;
		}
		else {
			adapter = new DraravikAdapter(getContext());
			adapter.showSortColumns = false;
		}
		adapter.portrait = this;
		listFrame.removeAllViews();

		listView = new PullAndLoadListview(getContext());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// On the first build from initView this is still null, because the field is only set by
		// setOnScrollListener.
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listFrame.addView(listView);
		// Pushes the stored group into the new adapter; during construction the group is still
		// null here.
		setSharegroup(group);
	}

	/**
	 * The layout must be inflated before refreshAdapter, which adds the list into listFrame.
	 */
	void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_draravik_portrait, this);
		listFrame = (FrameLayout) findViewById(R.id.listViewFrame);

		refreshAdapter();
		setClickable(true);
	}

	/**
	 * Unlike notifyDataChanged, also ends the pull-refresh indicator on the list view.
	 */
	public void refreshList() {
		adapter.refreshRows();
		listView.stopRefresh();
	}

	public void notifyDataChanged() {
		adapter.refreshRows();
	}

	public void removeSymbol(final String symbol) {
		if (symbol == null) {
			return;
		}
		String msg = String.format(
				getContext().getString(R.string.remove_symbol_s), symbol);

		DialogUtil.ActionCallback listener = new DialogUtil.ActionCallback() {
			@Override
			public void select(int which) {
				// Only which == 1 acts; a special group saves itself, and any other group is
				// persisted through the settings' favorites.
				if (which == 1) {
					group.remove(symbol);
					if (group.isSpecial()) {
						group.save();
					} else {
						ChartSettings.peekInstance().saveFavorites();
					}
					ShareData.deleteHistoryFiles(symbol);
					// Clear the current row selection
					adapter.toggleSelection(-1);
					adapter.notifyDataSetChanged();
				}
			}

		};
		DialogUtil.showMessageDialog(
				MainActivity.getInstance(),
				getContext().getString(R.string.warning),
				msg,
				getContext().getString(R.string.remove),
				getContext().getString(R.string.cancel), listener);
	}

	/**
	 * Stored so refreshAdapter can attach the same listener to each replacement list view.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		listView.setOnScrollListener(listener);
		this.scrollListener = listener;
	}

	AbsListView.OnScrollListener scrollListener;

	public void setDraravikType(boolean draravikType) {
		this.draravikType = draravikType;
		refreshAdapter();
	}

	public static interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;

	/**
	 * Applies only to the current list view, so call after setDraravikType, which replaces it.
	 */
	public void setRefreshListener(final OnRefreshListener listener) {
		this.refreshListener = listener;
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(new PullAndLoadListview.ListViewListener() {
			@Override
			public void onRefresh() {
				refreshListener.onRefresh();
			}

			@Override
			public void onLoadMore() {

			}
		});
	}

	public void setSharegroup(WatchList group) {
		this.group = group;
		adapter.setShareGroup(group);
		notifyDataChanged();
	}

	/**
	 * Always sets sortVariant to 20 and stores the label; only a null label also calls sortBy.
	 */
	public void setShowSortParamDisplay(String label) {
		adapter.sortVariant = 20;
		adapter.sortLabel = label; 
		if (label==null){
			adapter.sortBy(5, 0, false);
		}

	}

}
