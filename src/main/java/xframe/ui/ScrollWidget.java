/*
 * Places one existing widget's view inside a ScrollView. On every scroll change it reports code
 * 109 and this widget's index to the listener, which stays null until setListener is called.
 */
package xframe.ui;

import android.widget.ScrollView;

public class ScrollWidget extends WidgetItem {
    ScrollView scrollView;
    WidgetItem content;

    public ScrollWidget(WidgetItem content) {
        super(content.context, null);
        scrollView = new ScrollHost();
        // The content's view must not already have a parent, or addView throws.
        scrollView.addView(content.getView());
        scrollView.setSmoothScrollingEnabled(true);
        setView(scrollView);
        this.content = content;
    }

    public static ScrollWidget createScrollWidget(WidgetItem w, int width, int height) {
        ScrollWidget sw = new ScrollWidget(w);
        sw.setSize(width, height);
        return sw;
    }

    class ScrollHost extends ScrollView {
        public ScrollHost() {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (listener != null) {
                listener.match(null, 109, ScrollWidget.this.getIndex(), null);
            }
        }
    }
}
