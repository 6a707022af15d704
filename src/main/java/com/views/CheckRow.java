/*
 * Builds a checkbox list row as a WidgetItem, sized to the given width and 40 dp high, with clicks
 * enabled.
 */
package com.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;

import app.util.DisplayUtil;
import app.view.ValueMatcher;

import xframe.ui.WidgetItem;

/**
 * A row with a check mark and a caption; a tap flips the mark and reports event 100 with the row's
 * id to the listener.
 */
public class CheckRow {
    public static WidgetItem createCheckRow(Context context, int id, String caption, boolean checked, ValueMatcher listener, int width) {
        WidgetItem row = new WidgetItem(context, listener);
        CheckBox box = new CheckBox(context);
        box.setText(caption);
        box.setTextColor(Color.WHITE);
        box.setChecked(checked);
        row.setView(box);
        // The row id is stored as the item's index, which lets one listener tell rows apart.
        row.setIndex(id);
        row.enableClick();
        row.setSize(width, DisplayUtil.dpToPx(40));
        return row;
    }
}
