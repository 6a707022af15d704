/*
 * List adapter over market ParamMaps, where each row shows the market id and a checkbox titled
 * with the market name. The checkbox mirrors the selected-market list in Settings. Rows are
 * checked from that list when bound, and toggling a box adds or removes the id there at once,
 * without saving.
 */
package app.market.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.params.ParamMap;
import app.settings.Settings;

import java.util.ArrayList;

import stockchart.framework.R;

public class MarketAdapter extends BaseAdapter {

	
	ArrayList<ParamMap> markets;
	public MarketAdapter() {
		
	}
	
	/**
	 * Keeps the given list itself. It must be set before the list asks for rows, because markets
	 * starts out null.
	 */
	public void setMarkets(ArrayList<ParamMap> markets) {
		this.markets=markets;
	}
	
	@Override
	public int getCount() {
		return markets.size();
	}

	@Override
	public Object getItem(int position) {
		return markets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View  itemView= convertView;
		if(convertView==null) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_search_market_cell, null);
		}
		
		final ParamMap item = markets.get(position);
		final String id = item.getString( "id", "");
		String name = item.getString( "name", "");
		
		TextView tv = (TextView) itemView.findViewById(R.id.tvMarket);
		tv.setText(id);
		tv = (TextView) itemView.findViewById(R.id.tvMarketTitle);
		// The title view is the checkbox itself, so its text and its checked state live on one
		// widget.
		AppCompatCheckBox checkBox = (AppCompatCheckBox) tv;
		tv.setText(name);
		// A recycled row gets a new listener, so its toggles act on this row's id rather than the
		// previous one's.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked())
					Settings.addSelectedMarket(id);
				else 
					Settings.removeSelectedMarket(id);
			}
		});
		ArrayList<String> selectedMarkets = Settings.getSelectedMarkets();
		checkBox.setChecked(false);
		if(selectedMarkets==null)
			return itemView;
		
		// Matching ignores case, so a stored "abc" checks the row whose id is "ABC". A null
		// selection list leaves every row unchecked.
		for(String marketId: selectedMarkets) {
			if(marketId.equalsIgnoreCase(id)) {
				checkBox.setChecked(true);
				break;
			}
		}
		return itemView;
		
	}

}
