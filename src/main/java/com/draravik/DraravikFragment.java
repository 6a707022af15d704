/*
 * Hosts a ViewDraravikPortrait for a WatchList and keeps its quotes current. requestPrices joins
 * the group's codes into one comma-separated string, asks a StockApi for quotes, and tells the
 * portrait to refresh from the callback. The group can be set before or after the view exists;
 * onCreateView and setShareGroup each pass it on once the portrait is there.
 */
package com.draravik;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.settings.ChartSettings;
import app.settings.RefreshTarget;
import app.settings.WatchList;
import app.model.StockEntry;

import app.stock.feed.StatusCallback;
import app.stock.feed.StockApi;
import app.stock.feed.StockApiFactory;

import com.selrivia.MainActivity;

import stockchart.framework.R;

/**
 * Shows a watch list in portrait. Quote refreshes are posted through a Handler that exists only
 * between onResume and onPause.
 */
public class DraravikFragment extends Fragment implements RefreshTarget {
    View rootView;
    ViewDraravikPortrait portrait;
    WatchList shareGroup;

    public static DraravikFragment newInstance() {
        DraravikFragment fragment = new DraravikFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_a_draravik, container, false);
        portrait = (ViewDraravikPortrait) rootView.findViewById(R.id.apriceboard);

        if (shareGroup != null)
            portrait.setSharegroup(shareGroup);

        // A refresh from the portrait requests prices at once, without going through the handler.
        portrait.setRefreshListener(new ViewDraravikPortrait.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DraravikFragment.this.onRefresh();
            }
        });
        refreshPortrait();

        return rootView;
    }

    void schedulePriceRefresh(int delay) {
        // Posting stops once onPause has cleared the handler. A request posted earlier still runs and
        // relies on the rootView check in requestPrices.
        if (detached)
            return;
        if (handler == null)
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DraravikFragment.this.requestPrices();
            }
        }, delay);
    }

    Handler handler;
    /**
     * detached is set and the handler cleared together, so either check alone stops posting while
     * paused.
     */
    boolean detached;
    /**
     * Holds only the latest request; each call to requestPrices replaces it.
     */
    StockApi priceRequest;

    @Override
    public void onPause() {
        super.onPause();
        detached = true;
        handler = null;
    }

    void requestPrices() {
        // Returns early if the view has not been created yet.
        if (rootView == null)
            return;

        // Comma-separated list of all symbols in the group
        String codes = null;
        // For example, codes A and B give "A,B", while an empty group leaves codes null.
        for (int i = 0; i < shareGroup.size(); i++) {
            StockEntry entry = shareGroup.getEntry(i);
            if (codes == null)
                codes = entry.code;
            else
                codes += "," + entry.code;
        }

        priceRequest = StockApiFactory.createApi(1, MainActivity.getInstance());
        priceRequest.loadQuote(codes, new StatusCallback() {
            @Override
            public void onResult(boolean success, String errorMessage) {
                // The portrait refreshes whether or not the request succeeded.
                DraravikFragment.this.portrait.refreshList();
            }
        } );
    }

    public void addStock(StockEntry info) {
        shareGroup.addEntry(info);

        // Special groups save themselves; others are saved through ChartSettings' favorites.
        // Quotes are then fetched after 1 ms so the new symbol gets a price.
        if (shareGroup.isSpecial())
            shareGroup.save();
        else
            ChartSettings.peekInstance().saveFavorites();

        schedulePriceRefresh(1);
    }

    void onRefresh() {
        requestPrices();
    }

    public WatchList getShareGroup() {
        return shareGroup;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new handler is made on each resume, and a quote request follows after 1 ms.
        handler = new Handler();
        detached = false;
        schedulePriceRefresh(1);
    }

    public void refreshPortrait() {
        if (portrait != null)
            portrait.notifyDataChanged();
    }
    public void setShareGroup(WatchList shares) {
        this.shareGroup = shares;
        if (portrait != null) {
            portrait.setSharegroup(shares);
            portrait.notifyDataChanged();
        }
    }
}
