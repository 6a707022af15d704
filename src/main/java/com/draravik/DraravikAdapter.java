/*
 * Feeds a list of watch-list rows: a header row, one row per symbol of the current WatchList, and
 * optionally one ad banner row. notifyDataSetChanged rebuilds the rows vector from the group each
 * time. Every sort path therefore reorders the WatchList itself and then calls it, while
 * getItemViewType and getView read only rows. Header taps toggle direction flags and re-sort by
 * symbol, volume or ask price, and sortBy computes a sortValue and rankText per entry for
 * indicator or fundamental columns. The banner loads asynchronously and sets adLoaded and adIndex,
 * which the next rebuild uses to place the ad row.
 */
package com.draravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.settings.ChartSettings;
import app.settings.Settings;
import app.settings.ShareData;
import app.settings.ShareLoader;
import app.settings.WatchList;
import app.model.StockEntry;

import app.draravik.DraraVik;
import app.draravik.PriceRecord;

import app.util.DataUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorbelix.ActivityHistoryChart;
import com.selrivia.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

import stockchart.framework.R;

public class DraravikAdapter extends BaseAdapter {
	WatchList shareGroup;
	/**
	 * Position in rows of the highlighted row; -1 means none. It counts the header, so the first
	 * symbol is at 1.
	 */
	int selectedRow = -1;
	/**
	 * Direction flags for the three header sorts; each tap inverts its flag before sorting, so
	 * repeated taps alternate direction.
	 */
	boolean symbolSortFlipped = false;
	boolean volumeSortFlipped = false;
	boolean changeSortFlipped = false;
	Context context;

	ViewDraravikPortrait portrait;

	/**
	 * Row keys in display order: "cell_title" for the header, "cell_ads" for the banner, otherwise
	 * a symbol code. notifyDataSetChanged rebuilds it.
	 */
	Vector<String> rows = new Vector<>();

	public DraravikAdapter(Context context) {
		this.context = context;
		// The banner is inflated from MainActivity's instance, not from the context passed in.
		ready = true;
		loadAd(MainActivity.getInstance());
	}

	// target: 1 = symbol header, 2 = volume header, 14 = change header
	public void onSortHeaderClick(int target, Object clickedView) {
		// Every branch rewrites the order of shareGroup and then rebuilds rows from it; the symbol
		// sort is handed to WatchList.sort with the toggled flag.
		if (target == 1)
		{
			symbolSortFlipped = !symbolSortFlipped;
			shareGroup.sort(symbolSortFlipped);
			notifyDataSetChanged();
		}
		else if (target == 2)
		{
			volumeSortFlipped = !volumeSortFlipped;
			// Entries are copied out because the group is cleared and refilled in sorted order
			// below.
			ArrayList<StockEntry> sortedEntries = new ArrayList<StockEntry>();
			for (int i = 0; i < shareGroup.size(); i++) {
				sortedEntries.add(shareGroup.getEntry(i));
			}

			Collections.sort(sortedEntries, new Comparator<StockEntry>() {
				@Override
				public int compare(StockEntry entry1, StockEntry entry2) {
					// findRecord may return null. With one record missing, the subtraction below
					// gives 1 or -1; with both missing it gives 0.
					PriceRecord pr1 = DraraVik.findRecord(entry1.code);
					PriceRecord pr2 = DraraVik.findRecord(entry2.code);
					// Symbols without a price record go last.
					if (pr1 == null || pr2 == null) return (pr1 == null ? 1 : 0) - (pr2 == null ? 1 : 0);
					// The first tap sets the flag, so lower volumes come first; the next tap puts
					// higher volumes first.
					if (volumeSortFlipped) {
						if (pr1.getVolume() < pr2.getVolume()) return -1;
						else if (pr1.getVolume() > pr2.getVolume()) return 1;
						else return 0;
					} else {
						if (pr1.getVolume() < pr2.getVolume()) return 1;
						else if (pr1.getVolume() > pr2.getVolume()) return -1;
						else return 0;
					}
				}
			});

			shareGroup.clear();
			for (StockEntry entry : sortedEntries)
				shareGroup.addEntry(entry);
			notifyDataSetChanged();
		} else if (target == 14) {

			// This branch orders by getAskPrice. The first tap sets the flag and puts the highest
			// ask first; the next tap puts the lowest first.
			changeSortFlipped = !changeSortFlipped;
			ArrayList<StockEntry> sortedEntries = new ArrayList<StockEntry>();
			sortedEntries = new ArrayList<StockEntry>();
			for (int i = 0; i < shareGroup.size(); i++) {
				sortedEntries.add(shareGroup.getEntry(i));
			}

			Collections.sort(sortedEntries, new Comparator<StockEntry>() {
				@Override
				public int compare(StockEntry entry1, StockEntry entry2) {
					PriceRecord pr1 = DraraVik.findRecord(entry1.code);
					PriceRecord pr2 = DraraVik.findRecord(entry2.code);
					// Symbols without a price record go last.
					if (pr1 == null || pr2 == null) return (pr1 == null ? 1 : 0) - (pr2 == null ? 1 : 0);
					if (changeSortFlipped) {
						if (pr1.getAskPrice() < pr2.getAskPrice()) return 1;
						else if (pr1.getAskPrice() > pr2.getAskPrice()) return -1;
						else return 0;
					} else {

						if (pr1.getAskPrice() < pr2.getAskPrice()) return -1;
						else if (pr1.getAskPrice() > pr2.getAskPrice()) return 1;
						else return 0;
					}
				}
			});

			shareGroup.clear();
			for (StockEntry entry : sortedEntries)
				shareGroup.addEntry(entry);
			notifyDataSetChanged();
		}
	}

	View adBannerView;
	boolean adLoaded = false;

	void loadAd(Activity activity) {
		// adLoaded stays false until the listener fires, so rebuilds before then leave out the ad
		// row.
		adLoaded = false;
		adBannerView = LayoutInflater.from(activity).inflate(R.layout.ad_banner, null);
		AdView mAdView = (AdView) adBannerView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adLoaded = true;

				if (shareGroup != null) {
					// The ad goes at a random index from 1 to min(size, 5). For example, 3 symbols
					// give adIndex 1, 2 or 3, each placing the banner before a symbol in rows of
					// size 4.
					int maxCount = shareGroup.size() > 5? 5 : shareGroup.size();
					if (maxCount > 0) {
						Random random = new Random();
						adIndex = random.nextInt(maxCount) + 1; // Index must not be 0, since 0 is the header title
					} else
						adIndex = 1;
				}
				else{
					// With no group, index 0 makes the rebuild append the ad instead of inserting
					// it.
					adIndex = 0;
				}

				// Rebuilds rows so the ad row appears now that adLoaded is true.
				DraravikAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Position in rows where the banner is inserted; 0 means append at the end.
	 */
	int adIndex;

	boolean isAdRow(String code){
		return code.equals("cell_ads");
	}

	boolean isTitleRow(String code){
		return code.equals("cell_title");
	}

	public void refreshRows() {
		// Does nothing until ChartSettings has an instance; notifyDataSetChanged applies the same
		// check.
		if (ChartSettings.peekInstance() == null)
			return;
		notifyDataSetChanged();
	}

	PriceRecord placeholderStock = new PriceRecord();
	PriceRecord scratchStock = new PriceRecord();

    final String rsiLabel = "RSI";
    final String mfiLabel = "MFI";
    final String marketCapLabel = "Market cap";
    final String tradingValueLabel = "Trading value";
    final String epsLabel = "EPS";
    final String peLabel = "PE";
    final String volumeChangedLabel = "Volume changed";
    final String mostIncreasedLabel = "Most increased";
    final String mostDecreasedLabel = "Most decreased";

    /**
     * Last column passed to sortBy; it starts at 5, market cap.
     */
    int sortColumn = 5;
    int sortVariant;
    /**
     * Header text for the extra sort column; sortBy sets it and the sort-mode header row shows it.
     */
    public String sortLabel;
	/**
	 * Picks the sort-mode row and header layouts only when a view is inflated; recycled views keep
	 * the layout they were made with.
	 */
	public boolean showSortColumns = false;

    // column: 3 RSI, 4 MFI, 5 market cap, 6 trading value, 7 EPS, 8 PE, 9 volume change
    public void sortBy(int column, int variant, boolean descending) {
		// An absent or empty group leaves sortColumn, sortLabel and the stored setting unchanged.
		if (shareGroup == null)
		    return;
		if (shareGroup.size() == 0)
		    return;
		this.sortColumn = column;
		this.sortVariant = variant;

        // Columns 10, 12 and 13 return here after sortColumn and sortVariant are already updated,
        // so the order stays as it was. Any other unlisted column clears the label and goes on.
        if (column == 3)
            sortLabel = rsiLabel;
        else if (column == 4)
            sortLabel = mfiLabel;
        else if (column == 5)
            sortLabel = "MarketCap";
        else if (column == 6)
            sortLabel = "TradeValue";
        else if (column == 7)
            sortLabel = epsLabel;
        else if (column == 8)
            sortLabel = peLabel;
        else if (column == 9)
            sortLabel = "Volume\n(%)";
        else if (column == 12
                || column == 13)
            return;
        else if (column == 10)
            return;
        else
            sortLabel = "";

		Settings.putInt(column, "custom_column" );
		ArrayList<StockEntry> sortedEntries = new ArrayList<StockEntry>();
		ShareLoader loader = ShareLoader.getInstance();
		loader.loadCommonData();
		ShareData data = new ShareData();
		// One ShareData is reused for every symbol; setNames repoints it before each load.
		data.allocateLocal(50);
		boolean smallFirst = false;
		for (int i = 0; i < shareGroup.size(); i++) {
			String code = shareGroup.getSymbol(i);
			StockEntry entry = ShareLoader.getInstance().getEntry(code);
			sortedEntries.add(entry);
			data.setNames(code, entry.market);
			PriceRecord record = DraraVik.getBoard(entry.market).getRecord(code);

			// Resetting first means a column with no branch below, or a column from 5 to 8 whose
			// board has no record, ranks with 0 and an empty label.
			entry.sortValue = 0;
			entry.rankText = "";

			if (column == 3) {
				// Candles come from the local file; with fewer than 3, the loader fills the series
				// with 40 before the indicator is computed.
				data.loadFromFile(true);
				if (data.getCandleCount() < 3)
					loader.fillSeries(data, 40);

				if (data.getCandleCount() > 0) {
					data.computeRsi(0);
					// The last RSI value is scaled by 1000 to keep three decimals in an int. For
					// example, 63.47 gives sortValue 63470 and rankText "63.5".
					entry.sortValue = (int)(ShareData.rsiLine[data.getCandleCount() - 1] * 1000.0f);
					entry.rankText = String.format("%.1f", ShareData.rsiLine[data.getCandleCount() - 1]);
				}
				else {
					entry.sortValue = 0;
					entry.rankText = "";
				}
			}
			else if (column == 4) {
				data.loadFromFile(true);
				if (data.getCandleCount() < 3)
					loader.fillSeries(data, 40);

				if (data.getCandleCount() > 0) {
					data.computeMfi(0);
					// MFI is ranked like RSI, from the last value of the shared mfiLine array
					// times 1000.
					entry.sortValue = (int)(ShareData.mfiLine[data.getCandleCount() - 1] * 1000.0f);
					entry.rankText = String.format("%.1f", ShareData.mfiLine[data.getCandleCount() - 1]);
				}
				else {
					entry.sortValue = 0;
					entry.rankText = "";
				}
			}
			else if (column == 5 && record != null) {
				// The market cap is scaled up by 1E06 for formatAbbreviated, and sortValue divides
				// that back out, truncating to int.
				double value = ((double)record.getMarketCap() * 1E06);
				entry.rankText = DataUtil.formatAbbreviated(value);
				entry.sortValue = (int)(value / 1E06);
			}
			else if (column == 6 && record != null) {
				// Trading value is high price × volume × 1000, and sortValue keeps whole millions.
				// For example, high 12.5 and volume 200 give 2,500,000 and sortValue 2.
				double value = record.getHighPrice() * (long) record.getVolume() * 1000.0;
				entry.rankText = DataUtil.formatAbbreviated(value);
				entry.sortValue = (int)(value / 1E06);
			}
			else if (column == 7 && record != null) {
				// Zero or negative EPS shows "-" and ranks as 0, below any positive EPS in a
				// descending sort.
				if (record.getEps() <= 0) {
					entry.sortValue = 0;
					entry.rankText = "-";
				}
				else {
					entry.sortValue = (int) (record.getEps() * 1000.0f);
					entry.rankText = String.format("%.1f", record.getEps());
				}

			}
			else if (column == 8 && record != null) {
				if (record.getPeRatio() <= 0) {
					// Zero or negative PE gets 10,000,000, so after the descending sort and the
					// reverse below it lands after every PE under 10,000.
					entry.sortValue = 10000000;
					entry.rankText = "-";
				}
				else {
					entry.sortValue = (int) (record.getPeRatio() * 1000.0f);
					entry.rankText = String.format("%.1f", record.getPeRatio());
				}
				// Lower PE ranks first
				smallFirst = true;
			}

		}

		// Only a descending request sorts; otherwise the group keeps its order but carries the
		// fresh values and labels.
		if (descending) {
            Collections.sort(sortedEntries, new Comparator<StockEntry>() {
                @Override
                public int compare(StockEntry entry1, StockEntry entry2) {
                    if (entry1.sortValue > entry2.sortValue)
                        return -1;
                    else if (entry1.sortValue == entry2.sortValue)
                        return 0;
                    return 1;
                }
            });
		    // For PE the descending list is reversed into ascending order. For example, PEs 8, 15
		    // and none become 8000, 15000 and 10000000, sorted descending, then reversed to 8, 15,
		    // none.
		    if (smallFirst)
		        Collections.reverse(sortedEntries);
        }

		// The group is refilled with the loader's entry for each code, which now carries the new
		// sortValue and rankText.
		shareGroup.clear();
		shareGroup.addEntries(sortedEntries);
		notifyDataSetChanged();
    }

	/**
	 * getView calls this for every symbol row it binds, so the click listener is replaced whenever
	 * a view moves to a new position.
	 */
	void bindRowListener(final View row, final int position)
	{
		// The symbol comes from the tag getView sets just before calling this.
		final String symbol = (String) row.getTag();

		View layout = row.findViewById(R.id.draravik_row);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting rebuilds rows and redraws them, so the highlight colour moves to this
				// position.
				selectedRow = position;
				notifyDataSetChanged();

				View.OnClickListener snapshotClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						// Snapshot buttons carry their period as an Integer tag. The daily period
						// uses open and every other period uses start, both with all the group's
						// symbols, and nothing opens if the symbol has no record.
						if ((Integer) v.getTag() == ShareData.DAILY_PERIOD) {
                            PriceRecord record = DraraVik.findRecord(symbol);
                            if (record != null)
                                ActivityHistoryChart.open(MainActivity.getInstance(), symbol, record.getName(), shareGroup.getSymbols(), showSortColumns);
                        }
                        else {
							PriceRecord record = DraraVik.findRecord(symbol);
                            if (record != null)
								ActivityHistoryChart.start(MainActivity.getInstance(), symbol, record.getName(), shareGroup.getSymbols(), showSortColumns);
                        }
					}
				};

				// The snapshot is told whether the portrait already holds the symbol. Its remove
				// callback drops the symbol, rebuilds rows and hides the active view.
				DraravikSnapshot.show(row, MainActivity.getInstance(), symbol, portrait.containsSymbol(symbol), new DraravikSnapshot.RemoveListener() {
					@Override
					public void onRemove(String code, Object targetRow) {
					    portrait.removeSymbol(code);
						DraravikAdapter.this.notifyDataSetChanged();
						MainActivity.getInstance().hideActiveView();
					}
				}, snapshotClickListener);
			}
		});
	}

	@Override public int getCount() {
		return rows.size();
	}

    static final Integer ONE = Integer.valueOf(1);

	@Override public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= rows.size())
            return null;
		return rows.elementAt(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

    public int getViewTypeCount() {
        // Four types match the values getItemViewType returns: 0 header, 1 symbol, 2 ad, and 3 for
        // a code starting with '^'.
        return 4;
    }

    boolean ready = false;
    @Override
    public int getItemViewType(int position) {
        String code = rows.elementAt(position);
        if (isTitleRow(code))
            return 0;
        else if (isAdRow(code))
            return 2;
        else if (code.length()  > 0 && code.charAt(0) == '^')
            return 3;
        // Type 3 only separates recycling pools; getView binds it the same way as type 1.
        return 1;
    }

	@Override public View getView(final int position, View convertView, ViewGroup parent) {

	    int viewType = getItemViewType(position);

	    // The header's listeners are set again on every bind: symbol sorts with target 1, the
	    // volume column with 2 and colChanged with 14.
	    if (viewType == 0) {
	        if (convertView == null) {
	            if (showSortColumns)
                    convertView = LayoutInflater.from(context).inflate(R.layout.draravik_row_title_sort, null);
	            else
                    convertView = LayoutInflater.from(context).inflate(R.layout.draravik_row_title, null);
            }
            View view = convertView.findViewById(R.id.symbol);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortHeaderClick(1, v);
                }
            });

            // In sort mode the extra column opens the sort menu and shows sortLabel, and the
            // volume sort moves to colPriceVol.
            if (showSortColumns) {
                convertView.findViewById(R.id.sortParamColumn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSortMenu(v);
                    }
                });
                TextView textView = (TextView) convertView.findViewById(R.id.sortParamColumn);
                textView.setText(sortLabel);

                convertView.findViewById(R.id.colPriceVol).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSortHeaderClick(2, v);
                    }
                });
            }
	        else
                convertView.findViewById(R.id.volume).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSortHeaderClick(2, v);
                    }
                });


            view = convertView.findViewById(R.id.colChanged);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortHeaderClick(14, v);
                }
            });
            return convertView;
        }

        // The ad row uses the single banner view made by loadAd; a recycled ad view is returned
        // unchanged.
        if (viewType == 2) {
            if (convertView == null)
                return adBannerView;
            return convertView;
        }

        if (convertView == null) {
			if (showSortColumns)
                convertView = LayoutInflater.from(context).inflate(R.layout.draravik_row_sort, null);
			else
                convertView = LayoutInflater.from(context).inflate(R.layout.draravik_row, null);
		}

		final String symbol = (String) getItem(position);

		convertView.setTag(symbol);

		bindRowListener(convertView, position);

		PriceRecord record = DraraVik.findRecord(symbol);

        // A symbol with no record is bound to a fresh placeholder that holds only its code, so the
        // row still shows.
        if (record == null) {
			record = new PriceRecord(true);
            record.setCode(symbol);
        }

		DraravikRowBinder.bindRow(convertView, record);

		// Only some layouts have these icons, hence the null checks; each icon opens the history
		// chart only if a record exists when it is tapped.
		if (convertView.findViewById(R.id.row_history_icon) != null)
			convertView.findViewById(R.id.row_history_icon).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PriceRecord record = DraraVik.findRecord(symbol);
					if (record != null)
					    ActivityHistoryChart.open(MainActivity.getInstance(), symbol, record.getName(), shareGroup.getSymbols(), showSortColumns);
				}
			});

		if (convertView.findViewById(R.id.row_history_snapshot_overlay) != null)
			convertView.findViewById(R.id.row_history_snapshot_overlay).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PriceRecord record = DraraVik.findRecord(symbol);
					if (record != null)
                        ActivityHistoryChart.open(MainActivity.getInstance(), symbol, record.getName(), shareGroup.getSymbols(), showSortColumns);
				}
			});

		int bgColor;
		// Both colours have alpha 0xA0; only the row at selectedRow gets the highlight value.
		if (selectedRow == position)
            bgColor = 0xA0306BFF;
		else
            bgColor = 0xA0404040;

		convertView.setBackgroundColor(bgColor & 0xffffffff);
		return convertView;
	}

	public void toggleSelection(int selectedRowIndex) {
		// Passing the selected index again clears the selection to -1; any other index becomes
		// selected.
		if (selectedRow == selectedRowIndex)
			selectedRow = -1;
		else
			selectedRow = selectedRowIndex;
		notifyDataSetChanged();
	}

	public void setShareGroup(WatchList shareGroup) {
		// The new group appears only once rows are rebuilt, which refreshRows skips until
		// ChartSettings has an instance.
		this.shareGroup = shareGroup;
		refreshRows();
	}

	public void showSortMenu(final View v) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);

		menu.getMenu().add(rsiLabel);
        menu.getMenu().add(mfiLabel);
		menu.getMenu().add(marketCapLabel);
		menu.getMenu().add(tradingValueLabel);
        menu.getMenu().add(epsLabel);
        menu.getMenu().add(peLabel);

        // The chosen title maps back to a column number, with market cap (5) when nothing matches,
        // and the list is sorted descending with variant 0.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String label = item.getTitle().toString();

                int column = 5;
                if (label.equalsIgnoreCase(rsiLabel))
                    column = 3;
                else if (label.equalsIgnoreCase(mfiLabel))
                    column = 4;
                else if (label.equalsIgnoreCase(marketCapLabel))
                    column = 5;
                else if (label.equalsIgnoreCase(tradingValueLabel))
                    column = 6;
                else if (label.equalsIgnoreCase(epsLabel))
                    column = 7;
                else if (label.equalsIgnoreCase(peLabel))
                    column = 8;
                else if (label.equalsIgnoreCase(volumeChangedLabel))
                    column = 9;
                else if (label.equalsIgnoreCase(mostIncreasedLabel)) {
                    showTopChangeDialog(true);
                    return true;
                } else if (label.equalsIgnoreCase(mostIncreasedLabel) || label.equalsIgnoreCase(mostDecreasedLabel)) {
                    showTopChangeDialog(false);
                    return true;
                }
                sortBy(column, 0, true);

                return true;
            }
        });

        menu.show();
    }

    void showTopChangeDialog(boolean increase) {
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_get_date, null);

		// The days field starts from the stored "top_change_days" value, or 22 if unset; the flag
		// only picks the title.
		int days = Settings.getInt("top_change_days", 22);

		EditText dateText = (EditText)dialogView.findViewById(R.id.editDays);
		dateText.setText("" + days);

		TextView messageText = (TextView)dialogView.findViewById(R.id.message);
		messageText.setText("In (days)");

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
		if (increase)
			ab.setTitle("Top increased");
        else
        	ab.setTitle("Top decreased");

        ab.setView(dialogView);
        ab.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            EditText dateText = (EditText)dialogView.findViewById(R.id.editDays);
                            int days = DataUtil.parseIntSafe(dateText.getText().toString());

                            // Only a positive result is stored and saved; zero or less leaves the
                            // setting alone, and any thrown error is printed.
                            if (days > 0)
                            {
                                Settings.putInt(days, "top_change_days");
                                Settings.save();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
        ab.setNegativeButton("Cancel", null);
        ab.create().show();
    }

	@Override
	public void notifyDataSetChanged() {
		// Without a ChartSettings instance, neither rows nor the list are updated.
		if (ChartSettings.peekInstance() == null)
			return;

		// Rows are rebuilt from scratch: the header at 0, then the symbols in group order, then
		// the ad.
		rows.removeAllElements();
		rows.add("cell_title");

		if (shareGroup != null)
			for (int i = 0; i < shareGroup.size(); i++) {
				String code = shareGroup.getSymbol(i);
				rows.add(code);
			}

		if (adLoaded) {
			// adIndex 0 appends the ad; any other index inserts it only if the index lies inside
			// rows. For example, an empty group leaves rows at size 1, so adIndex 1 adds no ad
			// row.
			if (adIndex == 0)
				rows.add("cell_ads");
			else if (adIndex < rows.size())
				rows.insertElementAt("cell_ads", adIndex);
		}

		super.notifyDataSetChanged();
	}

}
