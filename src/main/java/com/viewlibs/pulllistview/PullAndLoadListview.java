/*
 * Turns vertical drags on a ListView into refresh and load-more requests. A downward drag from the
 * top stretches a text header added as the first row; releasing past the threshold calls onRefresh
 * and pins the header until stopRefresh collapses it. An upward drag past the threshold, released
 * while the last row shows, calls onLoadMore.
 */
package com.viewlibs.pulllistview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when pulled down from its top, and loads more when pulled up from its end.
 * Each can be switched on; stopRefresh ends a refresh.
 */
public class PullAndLoadListview extends ListView {
    public interface ListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    final TextView header;
    final float threshold;
    boolean pullRefreshEnable, pullLoadEnable, refreshing;
    /**
     * -1 marks that no ACTION_DOWN has been seen since the last release, so moves without one are
     * ignored.
     */
    float downY = -1;
    ListViewListener listener;

    public PullAndLoadListview(Context context) {
        super(context);
        // 60 dp in pixels, e.g. 180 px at density 3.0; a drag must exceed it to trigger either
        // request.
        threshold = 60 * getResources().getDisplayMetrics().density;
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        addHeaderView(header, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setListViewListener(ListViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        showHeader(1, "");
    }

    void showHeader(int height, String text) {
        header.setText(text);
        // Kept at least 1 px, so stopRefresh and short pulls shrink the header to a sliver.
        header.getLayoutParams().height = Math.max(height, 1);
        header.requestLayout();
    }

    boolean atTop() {
        // Position 0 is the header row, so this holds when the header is visible and not scrolled
        // above the list's top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    boolean atEnd() {
        // getCount includes the header row, so with an empty adapter the count is 1 and the list
        // counts as at its end.
        return getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float pulled = ev.getY() - downY;
                if (pullRefreshEnable && !refreshing && downY >= 0 && pulled > 0 && atTop()) {
                    // The header grows at half the drag: a 200 px pull gives a 100 px header, and
                    // against a 180 px threshold the text already reads release.
                    showHeader((int) (pulled / 2), pulled > threshold ? "Release to refresh" : "Pull to refresh");
                }
                break;
            case MotionEvent.ACTION_UP:
                float distance = ev.getY() - downY;
                downY = -1;
                if (pullRefreshEnable && !refreshing && distance > threshold && atTop()) {
                    refreshing = true;
                    showHeader((int) (threshold / 2), "Refreshing...");
                    if (listener != null) listener.onRefresh();
                } else if (!refreshing) {
                    showHeader(1, "");
                }
                // Checked on every release, whatever the refresh state, so each long upward drag
                // at the end calls onLoadMore again.
                if (pullLoadEnable && -distance > threshold && atEnd() && listener != null) listener.onLoadMore();
                break;
        }
        return super.onTouchEvent(ev);
    }
}
