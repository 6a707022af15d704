/*
 * Shows one tab page per market named in the app config list other_markets, each page a
 * DraravikFragment supplied by DraravikPagerAdapter, plus a floating button that adds a searched
 * symbol to the visible page. onCreateView wires tab strip, pager and adapter around the shared
 * markets list, then loadMarkets fills that list and makes the adapter rebuild its watch lists,
 * again after each stale market board finishes updating. Page selection, tab reselection and
 * visibility changes are passed on to the current page.
 */
package com.selrivia.draravik;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.settings.AppConfig;
import app.settings.ChartSettings;
import app.settings.Market;
import app.draravik.DraraVik;
import app.model.StockEntry;
import app.stock.feed.StatusCallback;
import app.symbol.search.SymbolSearchDialog;
import app.util.DataUtil;

import com.welnonex.ResultListener;
import com.selrivia.MainActivity;
import com.draravik.DraravikFragment;
import com.viewlibs.PagerSlidingTabStrip;
import com.views.FloatingButton;

import java.util.ArrayList;

import stockchart.framework.R;

public class DraravikManagerFragment extends Fragment
{
    public static DraravikManagerFragment newInstance()
    {
        DraravikManagerFragment f = new DraravikManagerFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("keyword", 124);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_draravik_manager, container, false);
        {
            floatingButton = new FloatingButton(v.findViewById(R.id.floatingButton), "draravik");
            floatingButton.setListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openSymbolSearch();
                }
            });
            // The same view backs the FloatingButton wrapper and is given the symbol search icon.
            ImageView icon = (ImageView) v.findViewById(R.id.floatingButton);
            icon.setImageResource(R.drawable.search_symbol);
        }

        tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.tabsFilterItems);
        pager = (ViewPager) v.findViewById(R.id.pager);
        adapter = new DraravikPagerAdapter(getChildFragmentManager());
        // The adapter keeps a reference to this fragment's markets list, not a copy, so later
        // changes made by loadMarkets are what the pager shows.
        adapter.setMarkets(markets);
        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int pos)
            {
                DataUtil.logTrace("select page: " + pos);
                // The newly selected page is refreshed; reselecting the current tab below does the
                // same.
                getCurrentPage().refreshPortrait();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // 4 dp converted to pixels for the current screen density, used as the gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setCurrentItem(0);

        tabStrip.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener()
        {
            @Override
            public void onTabReselected(int tabPosition)
            {
                DataUtil.logTrace("select tab: " + tabPosition);
                getCurrentPage().refreshPortrait();
            }
        });
        tabStrip.setBackgroundColor(0x8000);
        dataManager = MainActivity.getInstance().getSdkHelper();
        // Markets are loaded only after the adapter exists, because loadMarkets notifies it.
        loadMarkets();
        return v;
    }

    /**
     * Forwards visibility to the current page: its onResume when shown, its onPause when hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            // getCurrentPage returns null until onCreateView has built the pager, and this hint
            // can arrive before that.
            if (getCurrentPage() != null)
            {
                getCurrentPage().onResume();
            }
        }
        else
        {
            if (getCurrentPage() != null)
            {
                getCurrentPage().onPause();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Looks up the fragment for the pager's current index through adapter.getItem, which returns
     * the cached fragment for that position and also rebinds and refreshes its watch list.
     */
    DraravikFragment getCurrentPage()
    {
        if (pager == null)
        {
            return null;
        }
        int page = pager.getCurrentItem();
        return (DraravikFragment) adapter.getItem(page);
    }

    /**
     * Rebuilds markets from the other_markets string list; when the list is missing, the current
     * markets and pages stay as they are. Each market whose board cache is stale is updated, and
     * every finished update, whether it succeeded or not, triggers another adapter rebuild besides
     * the one at the end.
     */
    public void loadMarkets()
    {
        ArrayList<String> selectedMarkets = AppConfig.getInstance().getStringList("other_markets");
        if (selectedMarkets == null)
        {
            return;
        }
        markets.clear();
        for (String code : selectedMarkets)
        {
            Market market = AppConfig.getInstance().findMarket(code);
            markets.add(market);
            DraraVik board = DraraVik.getBoard(market.getCode());
            if (board.isCacheStale())
            {
                board.update(new StatusCallback()
                {
                    @Override
                    public void onResult(boolean result, String message)
                    {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Relies on the pager index matching the order of markets, which holds because the adapter
     * builds its pages from the same list.
     */
    Market getCurrentMarket()
    {
        int page = pager.getCurrentItem();
        return markets.get(page);
    }

    void openSymbolSearch()
    {
        // With no market there is nothing to search.
        if (markets.isEmpty()) return;
        // Searches within the visible market; action 0 delivers a StockEntry, which is added to
        // the current page's watch list, saved and shown straight away.
        SymbolSearchDialog.show(getCurrentMarket(), requireActivity(), new ResultListener()
        {
            @Override
            public void onResult(int action, Object data)
            {
                if (action == 0)
                {
                    StockEntry stock = (StockEntry) data;
                    getCurrentPage().getShareGroup().addEntry(stock);
                    getCurrentPage().getShareGroup().save();
                    getCurrentPage().refreshPortrait();
                }
            }
        });
    }

    /**
     * Shared with the adapter by reference; its order is the tab order.
     */
    ArrayList<Market> markets = new ArrayList<Market>();

    private DraravikPagerAdapter adapter;

    ViewPager pager;

    FloatingButton floatingButton;

    PagerSlidingTabStrip tabStrip;

    ChartSettings dataManager;
}
