/*
 * Builds a horizontally scrolling row of text tabs inside one LinearLayout. setTabs rebuilds the
 * row and stores the listener, and every tap goes through selectTab, which recolours all tabs,
 * scrolls to the chosen one and passes its text on. Tabs are addressed by child index, so nothing
 * can be selected before setTabs has run.
 */
package com.viewlibs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * A row of named tabs; selecting one, by a tap or by selectTab, reports its name.
 */
public class SlidingTabStrip extends HorizontalScrollView {
    public interface OnTabSelectListener {
        void onTabSelected(String tabText);
    }

    /**
     * Holds one TextView per name in the order given; selectTab casts every child to TextView, so
     * nothing else may be added here.
     */
    final LinearLayout tabs;
    OnTabSelectListener listener;

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabs(Vector<String> names, OnTabSelectListener listener) {
        this.listener = listener;
        tabs.removeAllViews();
        // 12 dp in pixels: at density 2.0 each tab gets 24 px of padding on either side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < names.size(); i++) {
            // Copied into a final local so each click handler keeps its own position rather than
            // the loop's last value.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(names.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextColor(Color.WHITE);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void selectTab(int index) {
        // Out-of-range indexes, including any call on an empty strip, return without recolouring,
        // scrolling or notifying.
        if (index < 0 || index >= tabs.getChildCount()) return;
        // Every tab is repainted, so exactly one carries the highlight colour after the call.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == index ? 0xFFFF8000 : Color.WHITE);
        }
        TextView tab = (TextView) tabs.getChildAt(index);
        smoothScrollTo(tab.getLeft(), 0);
        // The listener gets the tab's text, not its index, so two tabs with the same name look
        // alike to it.
        if (listener != null) listener.onTabSelected(tab.getText().toString());
    }
}
