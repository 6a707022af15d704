/*
 * Shows a searchable list of symbols for one market. The constructor fills the list from the
 * market's board using an empty query, sorted by symbol. Each edit of the text box queries the
 * board again with the typed text and replaces the list. Tapping a row passes its StockEntry to
 * the listener with result 0 and dismisses the dialog. The Cancel button saves Settings and
 * reports result 1 with no data.
 */
package app.symbol.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.settings.Market;
import app.settings.Settings;
import app.draravik.DraraVik;
import app.model.StockEntry;

import com.welnonex.ResultListener;

import stockchart.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SymbolSearchDialog {
    Activity activity;
    View view;
    ListView listView;
    public Dialog dialog;
    public ResultListener listener;
    SymbolAdapter adapter;
    Market source;

    public SymbolSearchDialog(Market source, Activity activity) {
        this.source = source;
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_search_symbol_market, null);
        listView = (ListView) view.findViewById(R.id.listview);

        adapter = new SymbolAdapter();
        // The board is looked up by the market's code. The empty query passes 1000 here, while
        // typed queries in filterSymbols pass 40.
        ArrayList<StockEntry> items = DraraVik.getBoard(source.getCode()).search("", 1000);
        // String.compareTo is case-sensitive, so a symbol "B" sorts before "a".
        Collections.sort(items, new Comparator<StockEntry>() {
            @Override
            public int compare(StockEntry lhs, StockEntry rhs) {
                return lhs.symbol.compareTo(rhs.symbol);//Ascending
            }
        });
        adapter.setItems(items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row is read from the adapter, so the index refers to whichever list is
                // current, whether the sorted one or a filtered one.
                StockEntry e = (StockEntry) adapter.getItem(i);
                // show assigns listener and dialog before the dialog is displayed, so both are set
                // by the time a row can be tapped.
                listener.onResult(0, e);
                ((AlertDialog) dialog).dismiss();
            }
        });



        final EditText edittext = (EditText) view.findViewById(R.id.edtSymbol);
        edittext.addTextChangedListener(new TextWatcher() {

            // Runs after every edit, so each keystroke triggers a new board search.
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                filterSymbols(input);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    void filterSymbols(String symbolPrefix) {
        ArrayList<StockEntry> items = DraraVik.getBoard(source.getCode()).search(symbolPrefix, 40);
        // A null result keeps the previous rows. Filtered results are shown in the board's order
        // and are not sorted again.
        if (items != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    public static void show(final Market source, final Activity activity, final ResultListener listener) {

        final SymbolSearchDialog champ = new SymbolSearchDialog(source, activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Search: " + source.getName());

        builder.setView(champ.getView());
        champ.listener = listener;

        // Add action buttons
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Settings.save();
                listener.onResult(1, null);
            }
        });
        AlertDialog dialog = builder.create();
        champ.dialog = dialog;
        dialog.show();
    }

    public View getView() {
        return view;
    }
}
