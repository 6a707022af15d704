/*
 * Holds child widgets in a RelativeLayout. With autoResize on, the container grows its own size to
 * cover each added child's right and bottom edges.
 */
package xframe.ui;

import android.content.Context;
import android.widget.RelativeLayout;

import app.view.ValueMatcher;

public class RelativeContainer extends WidgetItem {
    protected boolean autoResize = false;

    public RelativeContainer(Context context, ValueMatcher listener) {
        super(context, listener);
        setView(new RelativeLayout(context));
        autoResize = true;
        index = -1;
        this.listener = listener;
    }

    public void addChild(WidgetItem item) {
        getContainer().addView(item.getView());
        item.setParentGroup(getContainer());
        if (autoResize) {
            // Example: a 100x50 container and a child at offset (80,10) sized 40x60 give r=120 and
            // b=70, so the container becomes 120x70. Sizes only grow, never shrink.
            int r = item.getOffsetX() + item.getWidth();
            int b = item.getOffsetY() + item.getHeight();
            if (width < r || height < b) {
                if (width < r)
                    width = r;
                if (height < b)
                    height = b;
                setSize(width, height);
            }
        }
    }

    RelativeLayout getContainer() {
        return (RelativeLayout) getView();
    }
}
