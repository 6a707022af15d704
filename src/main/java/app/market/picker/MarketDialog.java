/*
 * Shows a dialog listing the configured markets with checkboxes, and MarketAdapter writes each
 * toggle straight into Settings. Pressing OK saves Settings and calls the listener with result 1
 * and no data.
 */
package app.market.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.settings.AppConfig;
import app.settings.Settings;

import com.welnonex.ResultListener;

import stockchart.framework.R;

public class MarketDialog {
	Activity activity;
	View view;
	public Dialog dialog;
	ListView listView;
	public ResultListener listener;
	MarketAdapter adapter;
	public MarketDialog(Activity activity) {
		this.activity=activity;
		view = LayoutInflater.from(activity).inflate(R.layout.dialog_search_market, null);
		
		listView = (ListView) view.findViewById(R.id.draravikNew);
		adapter = new MarketAdapter();
		// Markets are read from AppConfig once, at construction, so the list does not change while
		// the dialog is open.
		adapter.setMarkets(AppConfig.getInstance().getMarkets());
		listView.setAdapter(adapter);
	}
	
	public static void show(final Activity activity, final ResultListener listener) {
		
		final MarketDialog champ = new MarketDialog(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle("Select Exchange for filtering");
		
		builder.setView(champ.getView());
		// The OK handler uses the captured listener parameter, not this field.
		champ.listener = listener;
		
		// Add action buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
