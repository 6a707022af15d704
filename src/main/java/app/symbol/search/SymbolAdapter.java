/*
 * List adapter that shows one StockEntry per row as market, symbol and title texts.
 */
package app.symbol.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.StockEntry;

import java.util.ArrayList;

import stockchart.framework.R;

public class SymbolAdapter extends BaseAdapter {

	
	/**
	 * Starts empty, so the adapter can be queried before setItems is called.
	 */
	ArrayList<StockEntry> items = new ArrayList<StockEntry>();
	public SymbolAdapter() {
		
	}
	
	/**
	 * Keeps the caller's list reference. Callers must call notifyDataSetChanged after replacing it
	 * while the list is on screen.
	 */
	public void setItems(ArrayList<StockEntry> items) {
		this.items=items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View  itemView= convertView;
		// Only a missing convertView inflates a new cell; a recycled cell has all three texts
		// overwritten below.
		if(convertView==null) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_search_symbol_market_cell, null);
		}
		
		final StockEntry item = items.get(position);
		
		
		TextView tv = (TextView) itemView.findViewById(R.id.marketName);
		tv.setText(item.market);
		
		tv = (TextView) itemView.findViewById(R.id.tvSymbol);
		tv.setText(item.symbol);

		tv = (TextView) itemView.findViewById(R.id.tvSymbolTitle);
		tv.setText(item.title);
		
		return itemView;
		
	}

}
