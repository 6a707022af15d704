/*
 * RelativeLayout that hosts WidgetItem views sized to its current width and height. It merges
 * repeated relayout requests into one onDelayedLayout call made 10 ms later, and calls
 * onLayoutReady after every size change; both hooks are empty here and meant to be overridden.
 */
package app.view;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import xframe.ui.WidgetItem;

public class ResizableLayout extends RelativeLayout {
    boolean relayoutPending = false;

    protected Context context;
    Context androidContext;
    protected int id, savedHeight, savedWidth;

    public ResizableLayout(Context context, int id) {
        super(context);
        this.context = context;
        this.androidContext = context;
        this.id = id;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public void addChild(WidgetItem widget) {
        super.addView(widget.getView());
        // Uses the layout's current size, so a child added before the first layout pass gets 0 by
        // 0.
        widget.getView().setLayoutParams(new RelativeLayout.LayoutParams(
                getW(), getH()));
        widget.setParentGroup(this);
    }

    public void removeChild(WidgetItem widget) {
        if (widget == null || widget.getView() == null) return;
        removeView(widget.getView());
    }

    public void requestLayoutDelayed() {
        // Requests made while the size is still zero are dropped, not deferred.
        if (getW() == 0 || getH() == 0) {
            return;
        }
        if (relayoutPending) return;
        // The flag merges requests, and it is cleared before the hook runs so the hook can queue
        // another pass. new Handler() binds to the calling thread's Looper, so this must run on a
        // Looper thread such as the UI thread.
        relayoutPending = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    relayoutPending = false;
                    // Any exception thrown by onDelayedLayout is discarded.
                    onDelayedLayout();
                } catch (Throwable tr) {

                }
            }
        }, 10);
    }

    public int getH() {
        return getScreenHeight();
    }

    public int getID() {
        return id;
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getW() {
        return getScreenWidth();
    }

    public void onDelayedLayout() {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Records the latest size, while getW and getH read the live getWidth and getHeight
        // instead.
        savedWidth = w;
        savedHeight = h;
        onLayoutReady();
    }

    public void onLayoutReady() {

    }
}
