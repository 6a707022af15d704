/*
 * Keeps a scrolling row of text tabs in step with a ViewPager. setViewPager registers for adapter
 * and page changes, then builds the first set of tabs. buildTabs rebuilds every tab from the
 * adapter's titles whenever the adapter reports a change. markSelected recolors the tabs and
 * scrolls the open one into view after each page change. Both methods read the pager, so
 * setViewPager has to come before either can run.
 */
package com.viewlibs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page title of a ViewPager; a tap opens the page, and a tap on the page
 * already open is reported to the reselect listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * Holds only TextViews, one per page in adapter order, so a child's index is its page
     * position.
     */
    final LinearLayout tabs;
    ViewPager pager;
    OnTabReselectedListener reselectedListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        reselectedListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The adapter must be set before this call, and only that adapter's changes are observed.
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                buildTabs();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected();
            }
        });
        buildTabs();
    }

    void buildTabs() {
        tabs.removeAllViews();
        // Converts 12 dp to pixels for each tab's side padding.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy of the index, for the click listener to capture.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check runs before setCurrentItem, so it compares against the page that
                    // was open at the moment of the tap.
                    if (pager.getCurrentItem() == position && reselectedListener != null) {
                        reselectedListener.onTabReselected(position);
                    }
                    pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        markSelected();
    }

    void markSelected() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == pager.getCurrentItem() ? 0xFFFF8000 : Color.WHITE);
        }
        // getChildAt gives null when the current item has no tab, as with an empty adapter, and
        // the scroll is then skipped.
        View current = tabs.getChildAt(pager.getCurrentItem());
        // Scrolls so that the open tab's left edge lines up with the strip's left edge.
        if (current != null) smoothScrollTo(current.getLeft(), 0);
    }
}
