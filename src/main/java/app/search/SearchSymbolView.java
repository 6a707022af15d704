/*
 * Shows a symbol search panel. A text prompt collects a query, a stock API searches it behind a
 * cancellable progress dialog, and the results fill a list whose tapped entry goes to the
 * listener. Dismiss and Cancel report null instead. The results list is shared with the adapter,
 * so showResults refills it in place and notifies the adapter.
 */
package app.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.model.StockEntry;
import app.stock.feed.ListCallback;
import app.stock.feed.StockApi;
import app.stock.feed.StockApiFactory;
import app.util.DataUtil;

import app.overlay.OverlayView;
import app.symbol.search.SymbolAdapter;

import java.util.ArrayList;
import java.util.Vector;

import stockchart.framework.R;

public class SearchSymbolView extends LinearLayout implements OverlayView {
	public interface OnSymbolSelectedListener {
		public void onSymbolSelected(StockEntry stock);
	}

	public SearchSymbolView(Activity activity, OnSymbolSelectedListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		activity.getLayoutInflater().inflate(R.layout.search_symbol, this);

		ListView lvResult = (ListView) findViewById(R.id.search_symbol_list);
		// Field initializers run before this constructor body, so results is already non-null when
		// it is handed to the adapter.
		adapter = new SymbolAdapter();
		adapter.setItems(results);
		lvResult.setAdapter(adapter);
		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Any failure while reading the item or inside the listener is swallowed, so a tap
				// can do nothing without any sign.
				try {
					StockEntry selected = (StockEntry) adapter.getItem(position);
					if (results != null) {
						listener.onSymbolSelected(selected);
					}
				} catch (Throwable e) {
				}
			}
		});
		
		findViewById(R.id.btnDismiss).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSymbolSelected(null);
			}
		});
		findViewById(R.id.tvSeach).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchSymbolView.this.showSearchDialog();
			}
		});
	}

	Activity activity;
	OnSymbolSelectedListener listener;
	StockApi searchRequest;
	ProgressDialog progressDialog;
	String lastQuery;
	ArrayList<StockEntry> results = new ArrayList<StockEntry>(); 
	SymbolAdapter adapter;

	void showResults(ArrayList<StockEntry> r) {
		// Contents are replaced in place because the adapter wraps this same list. r must be
		// non-null.
		results.clear();
		results.addAll(r);
		final TextView tvSeachResult = (TextView) findViewById(R.id.tvSeachResult);
		tvSeachResult.setText(String.format("Result: %d", r.size()));
		adapter.notifyDataSetChanged();
	}
	
	void startSearch(String symbol) {
		// Null or empty queries return here, before any progress dialog is shown.
		if (DataUtil.isNullOrEmpty(symbol)) return;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only clears the stored request reference and does not touch the
				// callback passed to searchStocks.
				if (searchRequest != null) {
					searchRequest = null;//cancel
				}
			}			
		});
		progressDialog.show();
		searchRequest = StockApiFactory.createApi(0, activity);
		// The callback ignores ok and passes list straight to showResults, which needs it
		// non-null, then dismisses the progress dialog.
		searchRequest.searchStocks(symbol, new ListCallback() {
			@Override
			public void onListResult(boolean ok, ArrayList<StockEntry> list) {
				SearchSymbolView.this.showResults(list);
				progressDialog.dismiss();
			}
		});		
		progressDialog.show();
	}
	
	public void showSearchDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Search Symbol");
		// Edit Text
		final EditText input = new EditText(activity);
		input.setSingleLine();
		input.requestFocus();
		alert.setView(input);
		alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The entered text is kept in lastQuery even when it is empty and no search
				// starts.
				String value = input.getText().toString();// Get Edit Text value
				lastQuery = value;
				startSearch(value);
			}
		});
		// Cancel both closes the prompt and reports null, as the dismiss button does.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				listener.onSymbolSelected(null);
			}
		});
		AlertDialog two = alert.create();
		// The keyboard is requested visible so the single-line input can be typed into at once.
		two.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		two.show();
	}
}
