/*
 * Forwards a view's click to its widget's fireClick for widgets without a custom touch view.
 */
package xframe.ui;

import android.view.View;

public class ViewClickListener implements View.OnClickListener {
    WidgetItem widget;
    public ViewClickListener(WidgetItem widget) {
        this.widget = widget;
    }
    @Override
    public void onClick(View v) {
        widget.fireClick();
    }
}
