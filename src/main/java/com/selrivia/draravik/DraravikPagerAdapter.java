/*
 * Supplies one DraravikFragment per market and rebuilds the watch list each one shows.
 * notifyDataSetChanged creates a fresh WatchList for every market, loads its saved entries and,
 * when the list is empty, seeds it from the market's board; getItem then pairs the cached fragment
 * at a position with the watch list at the same index. The markets list arrives through
 * setMarkets, which builds the pages straight away, and getCount reads it directly.
 */
package com.selrivia.draravik;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.settings.ChartSettings;
import app.settings.Market;
import app.settings.WatchList;
import app.model.StockEntry;

import com.draravik.DraravikFragment;

import java.util.ArrayList;
import java.util.Vector;

public class DraravikPagerAdapter extends FragmentPagerAdapter
{

    ArrayList<Market> markets;

    Vector<WatchList> pages = new Vector<WatchList>();

    /**
     * Fragments cached by page position, so a rebuild keeps the same instance and only swaps its
     * watch list.
     */
    DraravikFragment[] fragments = new DraravikFragment[100];

    ChartSettings dataManager = ChartSettings.peekInstance();

    public DraravikPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        return this.markets.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return getMarket(position).getName();
    }

    @Override
    public void notifyDataSetChanged()
    {
        pages.clear();
        for (Market market : markets)
        {
            WatchList page = new WatchList();
            page.type = 10;
            pages.add(page);
            page.setTitle(market.getName());
            page.load();
            DraraVik board = DraraVik.getBoard(market.getCode());
            board.loadCache();
            // an empty watch list is seeded with up to two traded symbols
            if (page.size() == 0)
            {
                Vector<StockEntry> stocks = board.getRows();
                if (stocks != null && stocks.size() > 0)
                {
                    // Only the first 100 rows are scanned; a row is taken when its price record
                    // has a high price above 0, and the scan stops once the page holds two
                    // entries. Example: rows with high prices 0, 5, 0, 8 add the second and fourth
                    // rows.
                    for (int j = 0, count = stocks.size() > 100 ? 100 : stocks.size(); j < count; j++)
                    {
                        StockEntry stock = stocks.elementAt(j);
                        PriceRecord p = board.getRecord(stock.code);
                        if (p != null && p.getHighPrice() > 0)
                        {
                            page.addEntry(stock);
                            if (page.size() >= 2)
                            {
                                break;
                            }
                        }
                    }
                }

                // For the crypto market the BTCUSD row is then added too, when the board has it,
                // so a seeded crypto page can hold three entries.
                if (market.getCode().equalsIgnoreCase("crypto"))
                {
                    StockEntry btcusdEntry = board.getRow("BTCUSD");
                    if (btcusdEntry != null)
                    {
                        page.addEntry(btcusdEntry);
                    }
                }
            }
        }

        // The base notification comes last so the pager only sees the rebuilt pages.
        super.notifyDataSetChanged();
    }

    /**
     * Creates and stores the fragment for a position on first use, binds the current watch list
     * when the fragment holds a different one, and refreshes it. Both the pager and the manager's
     * getCurrentPage call this, so each call also refreshes the page.
     */
    @Override
    public Fragment getItem(int position)
    {
        DraravikFragment f = fragments[position];
        Market market = getMarket(position);
        WatchList page = pages.elementAt(position);
        if (f == null)
        {
            f = DraravikFragment.newInstance();
            fragments[position] = f;
        }
        if (f.getShareGroup() != page)
        {
            f.setShareGroup(page);
        }
        f.refreshPortrait();
        return f;
    }

    /**
     * Returns null for a position past the end of the list.
     */
    Market getMarket(int position)
    {
        if (position < markets.size())
        {
            return markets.get(position);
        }
        return null;
    }

    /**
     * Keeps the caller's list by reference and rebuilds all pages at once.
     */
    public void setMarkets(ArrayList<Market> arr)
    {
        this.markets = arr;
        notifyDataSetChanged();
    }
}
