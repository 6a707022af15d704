/*
 * Hosts a ViewPager of boards, one per watch list group, under a tab strip, all wired in
 * onCreateView. Selecting a page or tapping the current tab refreshes the shown board's portrait,
 * and visibility changes are forwarded as onResume or onPause to that board. The floating button
 * opens a sheet menu whose chosen id goes through onOptionSelected to add a symbol, add a group or
 * remove a group. Group edits change ChartSettings and then notify the pager adapter so the tab
 * count follows the group list.
 */
package com.selrivia.watchlist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.chart.config.DialogUtil;
import app.chart.config.FixedMenuAdapter;
import app.chart.config.SheetDialogHelper;
import app.search.SearchSymbolView;
import app.settings.ChartSettings;
import app.settings.WatchList;
import app.model.StockEntry;
import app.util.DataUtil;

import com.selrivia.MainActivity;
import com.draravik.DraravikFragment;
import com.viewlibs.PagerSlidingTabStrip;
import com.views.FloatingButton;

import stockchart.framework.R;

/**
 * Hosts one DraravikFragment page per watch list group, with a tab strip and a floating button
 * that opens the add menu.
 */
public class WatchlistFragment extends Fragment {
	FloatingButton floatingButton;
	ViewPager pager;
	PagerSlidingTabStrip tabStrip;
	/**
	 * Set at the end of onCreateView from MainActivity; addGroup uses it, while the other group
	 * edits go through ChartSettings.peekInstance().
	 */
	ChartSettings store;

	private WatchlistPagerAdapter pagerAdapter = null;

	public WatchlistFragment() {
	}

	/**
	 * The argument bundle is never read in this class.
	 */
	public static WatchlistFragment newInstance() {
		WatchlistFragment topRankingFragment = new WatchlistFragment();
		Bundle args = new Bundle();
		args.putInt("keyword", 123);
		topRankingFragment.setArguments(args);
		return topRankingFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_draravik_manager,
				container, false);
		floatingButton = new FloatingButton(view.findViewById(R.id.floatingButton),"draravik");
		floatingButton.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddMenu();
			}
		});

		tabStrip = (PagerSlidingTabStrip) view
				.findViewById(R.id.tabsFilterItems);
		pager = (ViewPager) view.findViewById(R.id.pager);
	
		pagerAdapter = new WatchlistPagerAdapter(getChildFragmentManager());
		// The pager needs its adapter before tabStrip.setViewPager, since the strip builds its
		// tabs from the pager's pages.
		pager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(pager);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				DataUtil.logTrace("select page: " + position);
				currentDraravik().refreshPortrait();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Converts 4 dp to pixels for the display density, so at a density of 2.0 the margin is 8
		// px.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setCurrentItem(0);
		// ViewPager does not report onPageSelected when the already current item is picked again,
		// so this gives the same refresh on a second tap of a tab.
		tabStrip.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
			@Override
			public void onTabReselected(int position) {
				DataUtil.logTrace("select tab: " + position);
				currentDraravik().refreshPortrait();
			}
		});

		tabStrip.setBackgroundColor(32768);
		store = MainActivity.getInstance().getSdkHelper();

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Forward the visibility change to the board of the current page
		if (isVisibleToUser) {
			// currentDraravik() is null until onCreateView has set the pager.
			if (currentDraravik() != null) {
				currentDraravik().onResume();
			}
		} else {
			if (currentDraravik() != null) {
				currentDraravik().onPause();
			}
		}
	}

	/**
	 * Ids come from the sheet menu in showAddMenu; the remove-symbol, options and help ids only
	 * log a trace.
	 */
	void onOptionSelected(int id) {
		if (id == R.id.id_scan_system_for_trend) {
			scanSystemForTrend();
		} else if (id == R.id.id_add_symbol) {
			DataUtil.logTrace("id_add_symbol");
			addSymbol();
		} else if (id == R.id.id_remove_symbol) {
			DataUtil.logTrace("id_remove_symbol");
		} else if (id == R.id.id_add_group) {
			addGroup();
		} else if (id == R.id.id_remove_group) {
			confirmRemoveGroup();
		} else if (id == R.id.id_options) {
			DataUtil.logTrace("id_options");
		} else if (id == R.id.id_help) {
			DataUtil.logTrace("id_help");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	void scanSystemForTrend() {

	}

	/**
	 * Notifying lets getCount shrink to the remaining groups before the pager is moved back to the
	 * first page.
	 */
	void deleteGroup(WatchList group) {
		ChartSettings.peekInstance().removeGroup(group);
		pagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(0);
	}

	void addGroup() {
		DialogUtil.InputCallback inputListener = new DialogUtil.InputCallback() {
			@Override
			public void submit(String value) {
				// addGroup on the store returns null on success or a message to show; only success
				// refreshes the pager.
				String msgError = store.addGroup(value);
				if (msgError == null) {
					pagerAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(MainActivity.getInstance(), msgError, 0)
							.show();
				}
			}

			@Override
			public void cancel() {

			}
		};
		DialogUtil.showInputDialog(MainActivity.getInstance(), "Add Group", "Add",
				"Cancel", inputListener);
	}

	void addSymbol() {
		// With no groups, the dialog offers addGroup instead and the method returns before the
		// picker is opened.
		if (ChartSettings.peekInstance().groups.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(
					"You have no group. Tap on {Create Group} to create a group before adding symbol.")
					.setPositiveButton("Create Group",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									addGroup();
								}
							}).setNegativeButton("Close", null).show();
			return;
		}
		
		currentDraravik().getShareGroup();
		SearchSymbolView.OnSymbolSelectedListener listener = new SearchSymbolView.OnSymbolSelectedListener() {
			@Override
			public void onSymbolSelected(StockEntry stock) {
				// The stock goes to whichever board is current when the choice is made, and the
				// overlay is hidden even when no stock was chosen.
				if (stock!=null){
					currentDraravik().addStock(stock);
				}
				MainActivity.getInstance().hideActiveView();
			}
		};
		
		SearchSymbolView picker = new SearchSymbolView(getActivity(), listener);
		
		MainActivity.getInstance().showInOverlay(picker,pager);
		picker.showSearchDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	void confirmRemoveGroup() {
		// The group is read before the dialog opens, so confirming removes the group shown at that
		// moment even if the page changes meanwhile.
		WatchList group = currentDraravik().getShareGroup();
		if (group == null) {
			Toast.makeText(MainActivity.getInstance(),
					"Could not remove this group", 0).show();
			return;
		}

		String msg = group.getTitle();
		DialogUtil.ActionCallback listener = new DialogUtil.ActionCallback() {
			@Override
			public void select(int which) {
				if (which == 1) {
					deleteGroup(group);
				}
			}
		};
		DialogUtil.showMessageDialog(MainActivity.getInstance(), "Warning",
				"Do you really want to remove group: " + msg + "?", "Remove",
				"Cancel", listener);
	}

	/**
	 * Returns null until onCreateView sets pager; otherwise it goes through the adapter's getItem,
	 * which reuses the cached board for the current position, creating it if needed, and rebinds
	 * its group.
	 */
	DraravikFragment currentDraravik() {
		if (pager == null)
			return null;
		int idx = pager.getCurrentItem();
		DraravikFragment board = (DraravikFragment) pagerAdapter
				.getItem(idx);
		return board;
	}

	public void refresh() {
		pagerAdapter.notifyDataSetChanged();
	}

	void showAddMenu() {
		FixedMenuAdapter items = new FixedMenuAdapter(MainActivity.getInstance());
		// The chosen menu id is dispatched through onOptionSelected.
		SheetDialogHelper.showSheet(MainActivity.getInstance(), 3,
				items,
				0,
				R.layout.menu_footer, new SheetDialogHelper.SelectionListener() {
					@Override
					public void onSelect(int id) {
						onOptionSelected(id);
					}
				});
	}
}
