/*
 * Lists the stocks of the selected market under one of three filter modes: sector groups, basic
 * ranked categories, or user-defined technical filters. Market buttons and a market dialog choose
 * the market. loadMarketData then starts the board, hourly and, for intraday markets, half-hour
 * downloads, counting them in pendingLoads, and refreshAfterUpdate rebuilds the list for the
 * current filterMode once they finish. Each mode hands a Vector of WatchList to setFilterList,
 * which selects an entry and rebuilds the tab strip; tab taps call selectFilter, which fills the
 * price board through updateDraravik either directly, after a category load or after a
 * SignalManager scan. filterMode, selectedFilter and filters are shared by click listeners and
 * delayed Handler callbacks, so the mode must be set before a list is built.
 */
package com.selrivia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.filter.editor.FilterSetEditor;
import app.stock.feed.StatusCallback;
import app.settings.AppConfig;
import app.settings.ChartSettings;
import app.settings.ShareLoader;
import app.settings.Settings;
import app.settings.WatchList;
import app.draravik.DraraVik;
import app.model.StockEntry;
import app.filter.FilterCondition;
import app.filter.FilterGroup;
import app.filter.MarketRanker;
import app.filter.SignalManager;
import app.cache.halfhour.HalfHourCache;
import app.chart.config.SheetDialogHelper;
import app.chart.config.DialogUtil;
import app.chart.config.MenuAdapter;
import app.market.picker.MarketDialog;
import app.util.DataUtil;

import com.welnonex.ResultListener;
import com.draravik.ViewDraravikPortrait;
import com.viewlibs.ProgressOverlay;
import com.viewlibs.SlidingTabStrip;
import com.views.FloatingButton;

import java.util.ArrayList;
import java.util.Vector;

import stockchart.framework.R;

public class FilterFragment extends Fragment
{
    /**
     * Builds the view tree, wires the market selector, the three mode labels and the floating
     * filter button, and starts in sector mode with the condition list hidden. When the
     * MainActivity instance is already destroyed it finishes the host activity and returns null
     * before any field is set, so later methods would find rootView and handler still null.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    )
    {
        if(MainActivity.getInstance().isDestroyed()){
            getActivity().finish();
            return null;
        }

        // Created once here; showProgressDialog replaces this field with the result of renew, so
        // other code must read the field each time rather than keep its own reference.
        progressDialog = new ProgressOverlay(requireContext());

        // A Handler built without a Looper binds to the calling thread's looper, the main thread
        // here, so every postDelayed below runs its work on the UI thread in posting order.
        handler = new Handler();
        rootView = inflater.inflate(R.layout.fragment_filter, container, false);

        marketSelectorView = rootView.findViewById(R.id.marketSelectorView);
        marketButton = new FloatingButton(marketSelectorView, "market_sel");
        marketButton.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMarket();
            }
        });
        draravikFrame = rootView.findViewById(R.id.view_draravik_frame);

            // Must run after marketSelectorView is assigned, because the market buttons are looked
            // up inside that view.
            setupMarketButtons();

        filterButton = new FloatingButton(rootView.findViewById(R.id.floatingButton), "filters");
        tabStrip = rootView.findViewById(R.id.tabsFilterItems);
        filterProvider = new MarketRanker();

        draravik = rootView.findViewById(R.id.view_draravik);
        draravik.setDraravikType(true);

        // Sector mode is the starting mode; the condition list is made visible again only by
        // selectFilter in technical mode.
        filterMode = MODE_SECTOR;
        rootView.findViewById(R.id.filter_list).setVisibility(View.GONE);

        // The alpha byte of 0x00008000 is zero, so the strip background is fully transparent.
        tabStrip.setBackgroundColor(0x00008000);

        filterStore = MainActivity.getInstance().getSdkHelper();

        rootView.findViewById(R.id.filterSector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSectorFilterClick();
            }
        });

        rootView.findViewById(R.id.filterBasic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBasicFilterClick();
            }
        });

        rootView.findViewById(R.id.filterTechnical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTechnicalFilterClick();
            }
        });

        return rootView;
    }

    @Override
    public void onConfigurationChanged( @NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only recorded here; the price board follows the new orientation the next time
        // updateDraravik runs.
        this.orientation = newConfig.orientation;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * On becoming visible it opens the market dialog on the first visit or while no market is
     * selected, then, once per fragment instance, loads market data if the stored common_market_id
     * market is available. Leaving sets visible to false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        DataUtil.logTrace("FragmentFilterManager.setUserVisibleHint="+isVisibleToUser);


        if(isVisibleToUser) {
            boolean firstTime = Settings.getBoolean("first_filterscreen", true);
            if(firstTime || Settings.getSelectedMarket() == null) {
                selectMarket();
                // Cleared right after the dialog opens, so later visits prompt only while Settings
                // still has no selected market.
                Settings.putBoolean(false, "first_filterscreen");
                Settings.save();
            }
            // firstLoad is cleared before the check, so this path tries loadMarketData at most
            // once even when the market turns out to be unavailable.
            if( firstLoad) {
                firstLoad = false;
                String market = Settings.getString("common_market_id", null);
                if( AppConfig.getInstance().isAvailable(market)){
                    loadMarketData();
                }
            }
            visible = true;
        }
        else visible = false;
    }

    /**
     * Starts true and is updated by setUserVisibleHint and onPause.
     */
    boolean visible = true;
    boolean pending = false;

    /**
     * Stores the given Vector itself as filters and mutates it, so an empty list from a caller
     * gains a placeholder WatchList and every mode ends up with at least one tab and a selected
     * filter. Selection happens before setupTabs, which then may reselect the remembered tab after
     * a delay.
     */
    private void setFilterList(Vector<WatchList> items) {
        this.filters = items;
        if( items.size() == 0) this.filters.add( new WatchList());
        // After the placeholder step the list has at least one element, so the first entry is
        // selected.
        if( filters.size() > 0) selectFilter(filters.elementAt(0) );
        else {
            if( filterMode == MODE_TECHNICAL){
                items.add( new WatchList("Filter"));
            }
            selectFilter(filters.firstElement());
        }
        // Rebuilds the tabs from filters and the current filterMode, so both must already hold the
        // new values.
        setupTabs();
    }

    /**
     * filterMode picks which list builder refreshAfterUpdate calls, how selectFilter loads a tab
     * and what the floating button does.
     */
    static final int MODE_SECTOR = 0;
    static final int MODE_BASIC = 1;
    static final int MODE_TECHNICAL = 2;
    int filterMode = 0;
    /**
     * Starts as portrait and changes only in onConfigurationChanged; updateDraravik reads it to
     * hide the board in landscape.
     */
    int orientation = Configuration.ORIENTATION_PORTRAIT;

    FloatingButton marketButton;
    /**
     * Set by updateDraravik: true when the floating button was given itemClickListener, false when
     * basic mode offered no period options.
     */
    boolean hasFilterItems;
    ChartSettings filterStore;
    View marketSelectorView;

    // fragment to switch between custom filters
    public static FilterFragment newInstance() {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt("keyword", 123);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For an available market it posts the overlay at 50 ms and the load at 60 ms, so the overlay
     * is queued to appear before loading begins; any error thrown by the load is swallowed. An
     * unavailable market opens the market dialog instead.
     */
    void refreshMarketData(){
        String market = Settings.getSelectedMarket();
        if( AppConfig.getInstance().isAvailable(market)){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog();
                        }
                    }, 50);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String market = Settings.getSelectedMarket();
                                // Points the hourly share loader at the market before
                                // loadMarketData, which sets the same symbol again.
                                ShareLoader.getInstance().setSymbol(market);
                                loadMarketData();
                            }catch(Throwable tx){
                            }
                        }
                    }, 60);
            }
            else{
            selectMarket();
        }
    }

    // filter data provider and cache
    MarketRanker filterProvider;

    WatchList selectedFilter;
    ViewDraravikPortrait draravik;
    /**
     * Reads filterMode and selectedFilter at click time: nothing happens in sector mode, basic
     * mode opens the period popup for the selected filter, and technical mode opens the add, edit
     * and remove sheet.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( filterMode == MODE_SECTOR);//do nothing
            else if( filterMode == MODE_BASIC ) showSortMenu(selectedFilter, v);
            else if( filterMode == MODE_TECHNICAL){
                showFilterMenu(v);
            }
        }
    };
    ViewGroup draravikFrame;


    /**
     * Hands the result to the price board, sets the sort-column label in basic mode, hides the
     * board in landscape, and binds or clears the floating button. Every step except the last is
     * skipped while draravik is null.
     */
    void updateDraravik( WatchList filterResult)
    {
        if( draravik != null) draravik.setSharegroup(filterResult);

        if( draravik != null) // set extraFields to display
        {
            if (filterMode == MODE_BASIC)
            {
                // Titles are matched against fixed labels; for example both "Increase %" and
                // "Decrease %" map to the two-line header "Change\n%", and a title matching none
                // of them gets a null label.
                if( filterResult.getTitle() == "Increase %" || filterResult.getTitle() == "Decrease %")
                    draravik.setShowSortParamDisplay("Change\n%");
                else if( filterResult.getTitle() == "EPS") draravik.setShowSortParamDisplay("EPS");
                else if( filterResult.getTitle() == "PE") draravik.setShowSortParamDisplay("PE");
                else if( filterResult.getTitle() == "Vol changed") draravik.setShowSortParamDisplay("%");
                else if( filterResult.getTitle() == "MarketCap") draravik.setShowSortParamDisplay("MarketCap");
                else if( filterResult.getTitle() == "TradeValue") draravik.setShowSortParamDisplay("TradeValue");
                else if( filterResult.getTitle() == "Hi price") draravik.setShowSortParamDisplay("Expensive");
                else if( filterResult.getTitle() == "Low price") draravik.setShowSortParamDisplay("Cheap");
                else if( filterResult.getTitle() == "Top Vol") draravik.setShowSortParamDisplay("Top vol");
                else draravik.setShowSortParamDisplay(null);
            }
            else{
                draravik.setShowSortParamDisplay(null);
            }
        }

        if( draravik != null){
            if( orientation == Configuration.ORIENTATION_LANDSCAPE) draravik.setVisibility(View.GONE);
            else draravik.setVisibility(View.VISIBLE);
        }

        // In basic mode the button does something only when MarketRanker offers period options for
        // this result; with null options the listener is cleared and taps do nothing.
        if( filterMode == MODE_BASIC){
            hasFilterItems = true;
            Vector<String> items = filterProvider.periodOptions(filterResult);
            if( items == null){
                hasFilterItems = false;
                filterButton.clearListener();
            }
            else filterButton.setListener(itemClickListener);
        }
        else {
            // Sector and technical results both bind the listener here; for sector mode
            // selectFilter clears it again right after this call.
            hasFilterItems = true;
            filterButton.setListener(itemClickListener);
        }
    }


    /**
     * Fills the five fixed condition slots with the group's conditions in order, each prefixed
     * with a bullet. Conditions beyond the fifth are not shown and unused slots are hidden.
     * Intraday conditions on a market without intraday support hide their slot: with three
     * conditions where the second is intraday, slots 1 and 3 show and slots 2, 4 and 5 are gone.
     */
    void showFilterItems( FilterGroup group){
        View filterList = rootView.findViewById(R.id.filter_list);
        Vector<FilterCondition> items = group.getConditions();

        int[] subViews =
                {R.id.filter_1, R.id.filter_2, R.id.filter_3, R.id.filter_4, R.id.filter_5};
        String market = Settings.getSelectedMarket();

        // The bound of 5 matches the length of subViews.
        for( int j = 0; j < 5; j++) {
            View itemView = filterList.findViewById(subViews[j]);
            if (j < items.size()) {
                itemView.setVisibility(View.VISIBLE);
                TextView alarm_title = ((TextView)(itemView.findViewById(R.id.alarm_title)));
                FilterCondition cond = items.get(j);
                if( cond.isIntraday()) {
                    if( AppConfig.getInstance().supportsIntraday(market) ){
                        alarm_title.setText("•" + cond.describe());
                    }
                    else itemView.setVisibility(View.GONE);
                }
                else {
                    alarm_title.setText("•" + cond.describe());
                }
            }
            else {
                itemView.setVisibility(View.GONE);
            }
        }
    }


    SlidingTabStrip tabStrip;
    ProgressOverlay progressDialog;
    View rootView;
    Handler handler;
    boolean firstLoad = true;

    /**
     * The four market slots all route to onMarketClick, which reads the market from the button's
     * tag; the More button opens the market dialog. Labels and tags are then filled by
     * updateMarketButtons.
     */
    void setupMarketButtons()
    {
        int[] buttonIds = new int[]{
          R.id.btnMarket1, R.id.btnMarket2, R.id.btnMarket3, R.id.btnMarket4
        };

        for( int j = 0; j < 4; j++) {
            marketSelectorView.findViewById(buttonIds[j]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMarketClick(v);
                }
            });
        }

        marketSelectorView.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMarket();
            }
        });

        updateMarketButtons();
    }


    /**
     * Builds tab titles in list order and, in basic or technical mode, finds the tab whose title
     * equals the remembered filter_basic or filter_tech preference; with duplicate titles the last
     * match wins, and with no match the index stays -1.
     */
    void setupTabs()
    {
        if( tabStrip != null)
        {
            Vector<String> items = new Vector<String>();

            int selectedIndex = -1;
            String basic = Settings.getPrefs().getString("filter_basic", "");
            String tech = Settings.getPrefs().getString("filter_tech", "");
            for( int j = 0; j < filters.size(); j++) {
                WatchList item = filters.elementAt(j);
                items.add( item.getTitle());
                // compareTo here is an exact, case-sensitive match, while the tab listener below
                // matches titles ignoring case.
                if( filterMode == MODE_BASIC && item.getTitle().compareTo(basic) == 0)
                    selectedIndex = j;
                else if( filterMode == MODE_TECHNICAL && item.getTitle().compareTo(tech) == 0)
                    selectedIndex = j;
            }

            tabStrip.setTabs(items, new SlidingTabStrip.OnTabSelectListener()
            {
                @Override
                public void onTabSelected(String tabText) {

                    // Looks up the filter by tab text ignoring case; if no title matches, the loop
                    // ends holding the last element, and that filter is used.
                    WatchList filter = null;
                    for( int j = 0; j < filters.size(); j++) {
                        filter = filters.elementAt(j);
                        if (filter.getTitle().equalsIgnoreCase(tabText) ) break;
                    }

                    if( filter != null) {
                        if (filterMode == MODE_SECTOR) {
                            selectFilter(filter);
                        }
                        else if (filterMode == MODE_BASIC) {
                            // Remembers the chosen title under filter_basic so a later setupTabs
                            // can restore this tab; technical mode does the same under
                            // filter_tech.
                            Settings.getPrefs().put(filter.getTitle(), "filter_basic");
                            // The overlay is shown first and the category load is deferred 100 ms
                            // so it can appear; dismissProgressAfter(10) then runs on the UI
                            // thread.
                            showProgressDialog();
                            WatchList filterItem = filter;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectFilter(filterItem);
                                    dismissProgressAfter(10);
                                }
                            }, 100);
                        }
                        else if (filterMode == MODE_TECHNICAL) {
                            Settings.getPrefs().put(filter.getTitle(), "filter_tech");
                            selectFilter(filter);
                        }
                    }
                }
            });

            // Sector mode always reselects the first tab, and the other modes their remembered tab,
            // 200 ms later, after the strip has laid out its new tabs.
            final int reselected = filterMode == MODE_SECTOR ? 0 : selectedIndex;
            // In basic and technical modes an index of 0 or -1 posts nothing, leaving the tab the
            // strip selects itself.
            if( filterMode == MODE_SECTOR || selectedIndex > 0){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabStrip.selectTab(reselected);
                    }
                }, 200);
            }
        }
    }

    /**
     * Shows the MenuAdapter entries in a bottom sheet and passes the chosen position to
     * onFilterMenuItem.
     */
    void showFilterMenu( View anchorView){
        BaseAdapter adapter = MenuAdapter.create(getActivity());
        SheetDialogHelper.showSheet(MainActivity.getInstance(), adapter.getCount(),
                adapter, 0, R.layout.menu_footer, new SheetDialogHelper.SelectionListener() {
                    @Override
                    public void onSelect(int position) {
                        onFilterMenuItem(position);
                    }
                });
    }


    /**
     * Reloads the technical list from SignalManager, which also switches filterMode to technical
     * and reselects and rescans its first filter.
     */
    void refreshFilters(){
        showTechnicalFilters();
    }

    /**
     * firstTime is taken before the dialog opens. If no market was selected, the first chosen
     * market becomes the selection, is saved, and its data is loaded; otherwise only the buttons
     * are relabelled, and data for another market loads when its button is tapped.
     */
    void selectMarket(){
        boolean firstTime = DataUtil.isNullOrEmpty(Settings.getSelectedMarket());

        MarketDialog.show(getActivity(), new ResultListener() {
            @Override
            public void onResult(int status, Object data) {
                if( firstTime){
                    // market viewLayout update
                    if( Settings.getSelectedMarkets().size() > 0) {
                        Settings.setSelectedMarket(Settings.getSelectedMarkets().get(0));
                        Settings.save();
                        updateMarketButtons();
                        refreshMarketData();
                    }
                }
                else {
                    // update market buttons
                    updateMarketButtons();
                }
            }
        });
    }



    /**
     * Does nothing for a null result or outside basic mode. It lists MarketRanker's period options
     * in a popup; a choice reloads that category and refreshes the board list. With no options the
     * anchor button is made invisible.
     */
    void showSortMenu(final WatchList filterResult, View v){
        if( filterResult == null) return;

        PopupMenu popup = null;
        if( filterMode == MODE_BASIC) {
            Vector<String> items = filterProvider.periodOptions(filterResult);
            if (items != null) {
                popup = new PopupMenu(getActivity(), v);
                for (int j = 0; j < items.size(); j++) {
                    String item = items.elementAt(j);
                    popup.getMenu().add(item);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        filterProvider.loadCategory(filterResult, item.getTitle().toString(), getActivity(), new ResultListener() {
                            @Override
                            public void onResult(int status, Object data) {
                                draravik.refreshList();
                            }
                        });
                        return true;
                    }
                });
                popup.show();
            }
            else {
                v.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Does nothing when the overlay is missing or already showing; otherwise renew(false) supplies
     * the overlay object that is stored back. Any exception is swallowed.
     */
    public void showProgressDialog() {
        try {
            if (progressDialog == null || progressDialog.isShowing())
                return;
            progressDialog = progressDialog.renew(false);
        }
        catch(Throwable t){
        }

    }

    Vector<WatchList> filters;

    /**
     * Hides the active view and the condition list, stores the selection and queues the overlay at
     * 10 ms, then loads by mode. Unless a technical scan is outstanding, a check at 500 ms
     * dismisses the overlay, but only when no market downloads are pending.
     */
    void selectFilter(WatchList filter)
    {
        MainActivity.getInstance().hideActiveView();
        rootView.findViewById(R.id.filter_list).setVisibility(View.GONE);
        selectedFilter = filter;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        }, 10 );

        if( filterMode == MODE_SECTOR){
            updateDraravik(selectedFilter);
            filterButton.clearListener();
        }
        else if( filterMode == MODE_BASIC) {
                // The button stays cleared until the category load calls back, when updateDraravik
                // binds it again if period options exist.
                filterButton.clearListener();
                Vector<String> items = filterProvider.periodOptions(filter);
                String cat = null;
                // The first period option is the default category; it stays null when the filter
                // has no options.
                if (items != null) cat = items.firstElement();
                filterProvider.loadCategory(filter,cat, getActivity(), new ResultListener() {
                    @Override
                    public void onResult(int status, Object data) {
                        // Reads selectedFilter when the load finishes, so a tab chosen in the
                        // meantime is the one displayed.
                        updateDraravik(selectedFilter);
                    }
                });
        }
        else if( filterMode == MODE_TECHNICAL){
            filterButton.setListener(itemClickListener);
            FilterGroup filterGroup = getCurrentFilter();
            rootView.findViewById(R.id.filter_list).setVisibility(View.VISIBLE);

            showFilterItems( filterGroup);
            showProgressDialog();
            // Set before the scan starts and cleared by onFilterLoaded; while true, selectFilter
            // skips its 500 ms dismissal so the overlay stays up until the scan result arrives.
            awaitingFilterResult = true;
            SignalManager.scan(filterGroup, new ResultListener() {
                @Override
                public void onResult(int count, Object data) {
                    onFilterLoaded(count, data);
                }
            });
        }

        // This also returns early when an earlier technical scan has not yet reported back,
        // whatever mode is now active.
        if( awaitingFilterResult) return;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( pendingLoads == 0) {
                    dismissProgressDialog();
                }
            }
        }, 500 );
    }


    // construct a list of filters grouped by sectors
    void showSectorFilters()
    {
        // Builds one WatchList per sector of the market board, holding the share loader entries
        // whose board record has that category name, compared ignoring case. Only sectors with
        // more than five stocks are kept, so a sector of 5 is dropped and one of 6 kept. Titles
        // replace spaces with newlines, so "Real Estate" becomes "Real\nEstate".
        ArrayList<String> sectors =
                DraraVik.getBoard(Settings.getSelectedMarket()).sectors;
        Vector<WatchList> filters = new Vector<>();

        ShareLoader hourlyCache = ShareLoader.getInstance();
        // This local shadows the draravik view field for the rest of the method.
        DraraVik draravik = hourlyCache.store;
        Vector<StockEntry> symbols = hourlyCache.getEntries(); // all symbols

        for( String sector: sectors){
            WatchList filter = new WatchList();
            filter.setTitle(sector.replace(" ","\n") );

            //find all stocks in this sector
            for( int j = 0; j < symbols.size(); j++){
                if( sector.equalsIgnoreCase(draravik.getRecord(symbols.elementAt(j).symbol).getCategoryName())){
                    filter.addEntry(symbols.elementAt(j));
                }
            }

            if( filter.size() > 5)
                filters.add(filter);
        }

        setFilterList(filters);
    }



    // technical filters
    void showTechnicalFilters()
    {
        // switch to manage technial filters
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( rootView != null) {
                    ((TextView) rootView.findViewById(R.id.filterBasic)).setTextColor(Color.WHITE);
                    ((TextView) rootView.findViewById(R.id.filterTechnical)).setTextColor(0xFFFF8000);
                }
            }
        });

        // The mode is set before setFilterList because selectFilter and setupTabs both branch on
        // it.
        filterMode = MODE_TECHNICAL;
        SignalManager filterdb = SignalManager.getInstance();
        Vector<WatchList> items = filterdb.getFilters();
        setFilterList(items);
    }

    void showBasicFilters()
    {
        // Set before the list is built, for the same reason as in showTechnicalFilters.
        filterMode = MODE_BASIC;
        // manage basic stock filters
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( rootView != null) {
                    ((TextView) rootView.findViewById(R.id.filterBasic)).setTextColor(0xFFFF8000);
                    ((TextView) rootView.findViewById(R.id.filterTechnical)).setTextColor(Color.WHITE);
                }
            }
        });

        setFilterList(filterProvider.categories());
    }

    /**
     * A null market list is seeded from the single selected market. One market shows only the
     * first button, highlighted, and makes it the selection. Several markets fill up to four
     * buttons, cyan for the selected one and gray for the rest, hiding unused ones. No markets
     * shows a single "Select" button with a null tag, so onMarketClick opens the dialog.
     */
    void updateMarketButtons(){
        ArrayList<String> markets = Settings.getSelectedMarkets();

        if( markets == null) {

            String market = Settings.getSelectedMarket();
            if( market != null && market.length() > 0){
                Settings.addSelectedMarket(market);
                markets = Settings.getSelectedMarkets();
            }
            if( markets == null) markets = new ArrayList<String>();
        }

        int[] buttonIds = new int[]{
                R.id.btnMarket1, R.id.btnMarket2, R.id.btnMarket3, R.id.btnMarket4
        };
        View btn1 = marketSelectorView.findViewById(R.id.btnMarket1);
        View btn2 = marketSelectorView.findViewById(R.id.btnMarket2);
        View btn3 = marketSelectorView.findViewById(R.id.btnMarket3);
        View btn4 = marketSelectorView.findViewById(R.id.btnMarket4);

        if( markets.size() == 1){
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            ((TextView)btn1.findViewById(R.id.tvExchange)).setText(markets.get(0));
            // With one market, that market replaces any other stored selection; this method does
            // not save Settings.
            Settings.setSelectedMarket(markets.get(0));
            btn1.setBackground( requireContext().getDrawable(R.drawable.round_button_cyan));
            btn1.setTag(markets.get(0));
        }
        else if( markets.size() > 1){
            for( int j = 0; j < 4; j++){
                View btn = marketSelectorView.findViewById( buttonIds[j]);
                // Falls back to the first market when nothing is selected; after the first pass
                // the selection is set, so later passes skip this.
                if (Settings.getSelectedMarket() == null) Settings.setSelectedMarket(markets.get(0));

                if( j < markets.size()) {
                    String market = markets.get(j);
                    ((TextView)btn.findViewById(R.id.tvExchange)).setText(market);
                    btn.setTag( market);
                    // The match ignores case; if the selection is not among the listed markets,
                    // every shown button is gray.
                    if( Settings.getSelectedMarket().equalsIgnoreCase(market)) {
                        btn.setBackground
                               (requireContext().getDrawable(R.drawable.round_button_cyan));
                    }
                    else
                        btn.setBackground
                                (requireContext().getDrawable(R.drawable.round_button_gray));

                    btn.setVisibility(View.VISIBLE);
                }
                else btn.setVisibility(View.GONE);
            }
        }
        else {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            ((TextView)marketSelectorView.findViewById(R.id.tvExchange)).setText("Select");
            btn1.setTag(null);
            btn1.setBackground( requireContext().getDrawable(R.drawable.round_button_cyan));
        }
    }

    /**
     * Counts downloads started by loadMarketData that have not yet called back; each callback
     * decrements it and the one that reaches zero refreshes the list. While it is above zero,
     * loadMarketData returns at once and selectFilter keeps the overlay up.
     */
    int pendingLoads = 0;

    /**
     * Returns early when the fragment is detached, no market is selected, the market is
     * unavailable, or earlier downloads are still pending. It then starts the board, hourly and
     * half-hour downloads that are needed and refreshes the list when they finish.
     */
    void loadMarketData(){
        if( getActivity() == null) return;
        final String market = Settings.getSelectedMarket();
        if( market == null || market.length() == 0) return;

        if( !AppConfig.getInstance().isAvailable(market)) return;

        if( pendingLoads > 0) {
            DataUtil.logTrace(".........downloading database");
            return;
        }

        DraraVik draravik = DraraVik.getBoard(market);

        // A board whose cache is not too large gets a full update counted in pendingLoads.
        // Otherwise the cached copy is loaded, and a stale one is updated without being counted,
        // so that update does not hold the overlay and refreshes the list on its own.
        if( draravik.isCacheTooLarge() == false) {
            pendingLoads++;
            draravik.update(new StatusCallback() {
                @Override
                public void onResult(boolean ok, String status) {
                    if( --pendingLoads == 0) refreshAfterUpdate();
                }
            });
        }
        else {
            draravik.loadCache();
            if( draravik.isCacheStale()){
                draravik.update(new StatusCallback() {
                    @Override
                    public void onResult(boolean ok, String status) {
                        refreshAfterUpdate();
                    }
                });
            }
        }

        // hourly cache
        ShareLoader hourlyCache = ShareLoader.getInstance();
        hourlyCache.setSymbol(market);
        // Hourly data reloads only when isExpired reports it older than the 3600 limit; the
        // half-hour cache below uses a limit of 300.
        if (hourlyCache.isExpired(3600)){
            pendingLoads++;
            hourlyCache.loadHistorical(new StatusCallback() {
                @Override
                public void onResult(boolean ok, String status) {
                    if( --pendingLoads == 0) refreshAfterUpdate();
                }
            });
        }

        // half-hour cache, only for markets with intraday data
        if( AppConfig.getInstance().supportsIntraday(market) ) {
            HalfHourCache halfHourCache = HalfHourCache.getInstance();
            halfHourCache.setSymbol(market);
            if (halfHourCache.isExpired(300))
            {
                pendingLoads++;
                halfHourCache.loadHistorical(new StatusCallback() {
                    @Override
                    public void onResult(boolean ok, String status) {
                        if (--pendingLoads == 0) refreshAfterUpdate();
                    }
                });
            }
        }


        // With nothing started the list is rebuilt at once. Otherwise the overlay shows, and a
        // refresh after 100 ms displays the cached data while downloads run; the last download
        // callback refreshes again.
        if( pendingLoads == 0) refreshAfterUpdate();
        else{
            showProgressDialog();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAfterUpdate();
                }
            }, 100);
        }
    }

    /**
     * Posts to the handler so the rebuild runs on the UI thread even when called from a download
     * callback. It reloads the share loader, rebuilds the list for the current mode, prints any
     * error, and dismisses the overlay in every case.
     */
    void refreshAfterUpdate()
    {
        handler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    ShareLoader.getInstance().reload();
                    if( filterMode == MODE_SECTOR) showSectorFilters();
                    else if( filterMode == MODE_TECHNICAL) showTechnicalFilters();
                    else showBasicFilters();
                }
                catch (Throwable e){
                    e.printStackTrace();
                } finally {
                    dismissProgressDialog();
                }
            }
        });
    }

    FloatingButton filterButton;

    /**
     * The mode label colours are set after the list is built: the active mode is orange 0xFFFF8000
     * and the others white. showBasicFilters colours only the basic and technical labels, so the
     * sector label is handled here.
     */
    void onBasicFilterClick(){
        filterMode = MODE_BASIC;
        showBasicFilters();
        ((TextView)rootView.findViewById(R.id.filterSector)).setTextColor(Color.WHITE);
        ((TextView)rootView.findViewById(R.id.filterBasic)).setTextColor(0xFFFF8000);
        ((TextView)rootView.findViewById(R.id.filterTechnical)).setTextColor(Color.WHITE);
    }

    void onTechnicalFilterClick()
    {
        filterMode = MODE_TECHNICAL;
        showTechnicalFilters();
        ((TextView)rootView.findViewById(R.id.filterSector)).setTextColor(Color.WHITE);
        ((TextView)rootView.findViewById(R.id.filterBasic)).setTextColor(Color.WHITE);
        ((TextView)rootView.findViewById(R.id.filterTechnical)).setTextColor(0xFFFF8000);
    }

    /**
     * The tag was set by updateMarketButtons; a null tag, as on the "Select" button, opens the
     * market dialog. Otherwise the market is saved as the selection, the buttons are relabelled
     * and its data is reloaded.
     */
    void onMarketClick( View v)
    {
        String market = (String)v.getTag();
        if( market == null) {
            selectMarket();
            return;
        }
        Settings.setSelectedMarket(market);
        Settings.save();
        updateMarketButtons();
        refreshMarketData();
    }

    void onSectorFilterClick(){
        filterMode = MODE_SECTOR;
        showSectorFilters();
        ((TextView)rootView.findViewById(R.id.filterSector)).setTextColor(0xFFFF8000);
        ((TextView)rootView.findViewById(R.id.filterBasic)).setTextColor(Color.WHITE);
        ((TextView)rootView.findViewById(R.id.filterTechnical)).setTextColor(Color.WHITE);
    }

    /**
     * onFilterMenuItem compares its argument against these three values.
     */
    final int ID_ADD_FILTER = R.id.id_add_group;
    final int ID_EDIT_FILTER = R.id.id_edit_group;
    final int ID_REMOVE_FILTER = R.id.id_remove_group;

    boolean awaitingFilterResult = false;

    /**
     * Add asks for a name; an empty trimmed name or one that addFilter rejects shows a toast, and
     * a new group opens in the editor as a new filter. Remove asks for confirmation, then removes,
     * saves and reloads the technical list. Edit opens the editor for the current group, only in
     * technical mode.
     */
    void onFilterMenuItem(int itemid){
        if( itemid == ID_ADD_FILTER){
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alarm_setting_value1, null);

            ((TextView)dialogView.findViewById(R.id.message)).setText("Filter name");
            ((EditText)dialogView.findViewById(R.id.value)).setText("");
            // The shared value dialog also carries a days field, which is hidden because only a
            // name is needed.
            dialogView.findViewById(R.id.inDaysFrame).setVisibility(View.GONE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Create new filter").setView(dialogView);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                    // Any exception while creating the filter is printed and the dialog still
                    // closes.
                    try {
                        String title = ((EditText) dialogView.findViewById(R.id.value)).getText().toString().trim();
                        if (title.equals("")) {
                            MainActivity.getInstance().showToast("Filter name is invalid");
                            return;
                        }

                        boolean created = SignalManager.getInstance().addFilter(title);
                        if (!created) {
                            MainActivity.getInstance().showToast("Error! A filter with this name is already created");
                            return;
                        }

                        FilterGroup filterGroup = SignalManager.getInstance().findFilter(title);
                        editFilter(filterGroup, true);
                    }
                    catch(Throwable t){
                        t.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton("Cancel", null);

            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
        else if( itemid == ID_REMOVE_FILTER){
            String title;

            // Without a selected filter there is nothing to remove.
            if( selectedFilter == null) return;
            title = selectedFilter.getTitle();

            DialogUtil.showMessageDialog(MainActivity.getInstance(), "Warning", "Remove filter: " +
                    title + "?", "Remove", "Cancel", new DialogUtil.ActionCallback() {
                @Override
                public void select(int buttonId) {
                    // Only buttonId 1 removes; any other value leaves the filter in place.
                    if( buttonId == 1){
                        // The group is resolved by the selected title when the user confirms; if
                        // no group has that title, getCurrentFilter returns a fresh unsaved group,
                        // and that is what is passed to removeFilter.
                        FilterGroup filterGroup = getCurrentFilter();
                        SignalManager.getInstance().removeFilter( filterGroup);
                        SignalManager.getInstance().save();
                        refreshFilters();
                    }
                }
            });
        }
        else if( itemid == ID_EDIT_FILTER){
            String title;
            if( filterMode == MODE_TECHNICAL){
                title = selectedFilter.getTitle();
                FilterGroup filterGroup = getCurrentFilter();
                editFilter(filterGroup, false);
            }
        }
    }

    /**
     * Saves all filters when the editor reports a saved group. A new filter, or one flagged as
     * modified, has its flag reset and the whole technical list reloaded; otherwise only this
     * group is rescanned and its result shown on the board.
     */
    void editFilter(FilterGroup filterGroup, boolean newFilter){
        FilterSetEditor.show(getActivity(), filterGroup, new FilterSetEditor.FilterSetListener() {
            @Override
            public void onFilterSetSaved(FilterGroup group) {
                SignalManager.getInstance().save();

                if( newFilter || group.modified) {
                    group.modified = false;
                    refreshFilters();
                }
                else{
                    showProgressDialog();
                    SignalManager.scan(group, new ResultListener() {
                        @Override
                        public void onResult(int count, Object data) {
                            onFilterLoaded(count, data);
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the waiting flag and the overlay first. A count of 1 is taken as a result: data is
     * cast to a Vector of StockEntry, replaces the entries of selectedFilter and is redrawn. Any
     * other count leaves the board as it was.
     */
    void onFilterLoaded(int count, final Object data){
        awaitingFilterResult = false;
        dismissProgressDialog();

        if( count == 1){
            Vector<StockEntry> items = (Vector<StockEntry>) data;
            selectedFilter.clear();
            for( StockEntry entry : items) selectedFilter.addEntry(entry);
            updateDraravik(selectedFilter);
        }
    }

    /**
     * Dismisses only while the overlay is showing, and swallows any exception, so it can be called
     * whether or not the overlay is up.
     */
    public void dismissProgressDialog(){
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch(Throwable t){
        }
    }

    /**
     * Thread.sleep blocks the calling thread, the UI thread when posted through the handler, for
     * the given number of milliseconds before dismissing. Exceptions, including interruption, are
     * ignored.
     */
    public void dismissProgressAfter( int duration){
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                Thread.sleep(duration);
                progressDialog.dismiss();
            }
        }
        catch (Throwable t){
        }
    }

    /**
     * Finds the SignalManager group whose title matches selectedFilter; a missing one yields a new
     * group titled "Filter", so the result is never null. selectedFilter must already be set.
     */
    FilterGroup getCurrentFilter()
    {
        String filterTitle = selectedFilter.getTitle();
        FilterGroup group = SignalManager.getInstance().findFilter(filterTitle);
        if( group == null) group = new FilterGroup("Filter");

        return group;
    }
}
