/*
 * Draws IndicatorDialog's MenuEntry rows and routes taps to its listener: a tap on the row calls
 * onItemLongPicked, and a tap on the row's menuConfig view calls onItemPicked. The vector is
 * shared with the dialog, and getCount reads its size each time, so entries added to it later
 * appear once the list redraws.
 */
package app.chart.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import stockchart.framework.R;

public class MenuDialogAdapter extends BaseAdapter{
    Vector<MenuEntry> items;
    IndicatorDialog.IndicatorSelectionListener listener;
    public MenuDialogAdapter (Vector<MenuEntry> items,  IndicatorDialog.IndicatorSelectionListener listener){
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(R.layout.row_dialog_menu_item, null);
        }
        final MenuEntry entry = (MenuEntry)getItem(position);
        ((TextView)row.findViewById(R.id.menuTitle)).setText(entry.title);
        // The menuConfig view is shown only for checked entries; INVISIBLE keeps its space in the
        // row.
        if( entry.checked ){
            row.findViewById(R.id.menuConfig).setVisibility(View.VISIBLE );
        }
        else {

            row.findViewById(R.id.menuConfig).setVisibility(View.INVISIBLE );
        }

        row.setTag(entry);
        // Both listeners are set again on each call, so a recycled row reports the entry at its
        // current position. Exceptions from the listener are printed and dropped.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onItemLongPicked(entry.id);
                }
                catch(Throwable e ){
                    e.printStackTrace();
                }
            }
        });

        row.findViewById(R.id.menuConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onItemPicked(entry.id);
                }
                catch(Throwable e ){
                    e.printStackTrace();
                }
            }
        });

        return row;
    }
}
