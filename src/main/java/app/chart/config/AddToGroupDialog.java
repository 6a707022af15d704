/*
 * Lets the user put the symbol named by query into a watch-list group, or create a new group and
 * put it there. show lists the current group titles in a dialog, plus a create row while there are
 * fewer than 30 groups. Picking a group adds the entry to it; picking the create row opens a text
 * prompt handled by showCreateGroupDialog. Both paths save the group (the list itself when
 * isSpecial, otherwise the favorites through ChartSettings) and refresh the main stock list. show
 * must run first, because it sets the query and context fields that the prompt reads.
 */
package app.chart.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.settings.ChartSettings;
import app.settings.ShareLoader;
import app.settings.WatchList;
import app.draravik.DraraVik;

import com.selrivia.MainActivity;

import java.util.ArrayList;
import java.util.Vector;

import stockchart.framework.R;

public class AddToGroupDialog {

    /**
     * Holds the list dialog returned by showViewDialog, so the click handler can close it; it is
     * set to null again after a group is picked.
     */
    AlertDialog dialog;
    String query;
    Activity context;
    void showCreateGroupDialog(){
        DialogUtil.InputCallback cb = new DialogUtil.InputCallback() {
            @Override
            public void submit(String text) {
                // addGroup returns null on success and otherwise a message; that message is shown
                // as a toast and nothing is added.
                String found = ChartSettings.peekInstance().addGroup(text);
                if (found == null) {
                    // The new group is looked up by the same title. Unlike a pick from the list,
                    // the entry is added here without a findRecord check.
                    WatchList list = ChartSettings.peekInstance().findGroup(text);
                    if (list != null) {
                        list.addEntry(ShareLoader.getInstance().getEntry(query));
                        if (list.isSpecial()) list.save();
                        else {
                            ChartSettings.peekInstance().saveFavorites();
                        }

                        MainActivity.getInstance().refreshStockList();
                        Toast.makeText(context, context.getString(R.string.added), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, found, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void cancel() {

            }
        };

        DialogUtil.showInputDialog(context, "Add Group", "Add", "Cancel", cb);
    }
    public void show(final String query, final Activity context) {
        final ArrayList<String> groups = new ArrayList<String>();
        this.context = context;
        this.query = query;
        Vector<WatchList> favoriteWatches = ChartSettings.peekInstance().getGroups();
        for (int cc = 0; cc < favoriteWatches.size(); cc++) {
            groups.add(favoriteWatches.elementAt(cc).getTitle());
        }
        // The create row comes after the last group, so its position equals the group count. With
        // 30 or more groups there is no create row, and every row is a group.
        if( favoriteWatches.size() < 30 ) groups.add("***CREATE NEW GROUP");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_1, groups);
        ListView list = new ListView( context );
        list.setAdapter(arrayAdapter);
        list.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Groups are read again at click time, so a position matches its row only while
                // the group list is unchanged since show built the rows.
                Vector<WatchList> favoriteWatches = ChartSettings.peekInstance().getGroups();
                if( position == favoriteWatches.size() ) {
                    dialog.dismiss();
                    showCreateGroupDialog();
                }
                else {

                    WatchList lst = favoriteWatches
                            .elementAt(position);
                    dialog.dismiss();
                    try {
                        // The symbol is added only when findRecord knows it, but the toast below
                        // is shown either way.
                        if (DraraVik.findRecord(AddToGroupDialog.this.query) != null) {

                            lst.addEntry(ShareLoader.getInstance().getEntry(AddToGroupDialog.this.query));

                            if( lst.isSpecial() ) lst.save();
                            else
                                ChartSettings.peekInstance().saveFavorites();
                            MainActivity.getInstance().refreshStockList();

                        }
                        Toast.makeText(context, context.getString( R.string.added) , Toast.LENGTH_SHORT).show();
                    } catch (Throwable err) {

                    }
                    dialog = null;
                }
            }
        });

        String msg = String.format( context.getString( R.string.add_symbol_to_group), query );

        dialog = DialogUtil.showViewDialog( context, msg, list, null,null,null );


    }
}
