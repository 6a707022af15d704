/*
 * Shows a titled list of MenuEntry rows and reports picks to an IndicatorSelectionListener.
 * Callers add rows with addItems, set the listener, then call show. The rows are drawn by
 * MenuDialogAdapter, which shares the items vector and the listener, and a pick closes the dialog
 * through dismiss.
 */
package app.chart.config;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import stockchart.framework.R;

public class IndicatorDialog {
    String title;
    Vector<MenuEntry> items;
    IndicatorSelectionListener listener;
    AlertDialog dialog;

    public IndicatorDialog(String title){
        this.title = title;
        items = new Vector<>();

    }

    public void addItems(int[] menuIds,String[] menuTitles, boolean[] checked){
        for(int i=0;i<menuIds.length;i++){
            boolean ischeck = false;
            // checked may be null, which leaves every row unchecked; otherwise checked, like
            // menuTitles, must be at least as long as menuIds.
            if( checked != null ) ischeck = checked[i];
            MenuEntry entry = new MenuEntry(menuIds[i], menuTitles[i],ischeck);
            items.add( entry );
        }
    }

    public void dismiss(){
        if(dialog != null ){
            dialog.dismiss();
            // Clearing the field makes any later dismiss call do nothing.
            dialog = null;
        }
    }
    public interface IndicatorSelectionListener{
        void onItemPicked(int itemId );
        void onItemLongPicked(int itemId );
    }

    public void setListener(IndicatorSelectionListener listener){
        this.listener = listener;
    }

    public void show(Context context){
        ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.simplelistview,null);
        // The adapter keeps the listener it is given here, so setListener must be called before
        // show.
        listView.setAdapter( new MenuDialogAdapter(items, listener ));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuEntry entry = items.elementAt(position);
                listener.onItemLongPicked(entry.id);
                dismiss();
            }
        });


        dialog = DialogUtil.showViewDialog(context,title,listView,null,null,null);
    }

}
