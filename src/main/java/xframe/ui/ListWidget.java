/*
 * Shows a fixed array of strings in a ListView and reports a tap to the widget's listener as code
 * 100, the widget's index and the tapped string. The constructor builds the list view with the
 * array as adapter data, and the factory sets the index, the extra ChartOptions and the size
 * afterwards. getItem reads the same array the adapter shows, so positions line up.
 */
package xframe.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.graphics.ChartOptions;
import app.view.ValueMatcher;
import stockchart.framework.R;

public class ListWidget extends WidgetItem {
    String[] items;
    ChartOptions itemListener;

    public ListWidget(Context context, ValueMatcher listener, String[] items) {
        super(context, listener);
        this.items = items;
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.xlist, items));
        // The divider height is in pixels.
        list.setDividerHeight(3);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemSelected(position);
            }
        });
        setView(list);
    }

    public static ListWidget createListWidget(Context ctx, ValueMatcher listener, int index, String[] items, int w, int h, ChartOptions itemListener) {
        ListWidget lw = new ListWidget(ctx, listener, items);
        lw.setIndex(index);
        lw.itemListener = itemListener;
        lw.setSize(w, h);
        return lw;
    }

    /**
     * Returns null for any position outside the array, and onItemSelected then reports nothing.
     */
    String getItem(int index) {
        if (index >= 0 && index < items.length) {
            return items[index];
        } else {
            return null;
        }
    }

    void onItemSelected(int position) {
        String name = getItem(position);
        if (name != null) {
            listener.match(this, 100, getIndex(), name);
        }
    }
}
