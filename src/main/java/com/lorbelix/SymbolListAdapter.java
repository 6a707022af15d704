/*
 * Shows a list of symbol strings in a RecyclerView, one inflated row per symbol, and reports taps
 * to a listener. Row colors depend on highlightSelected, selectedSymbol and textColor as they
 * stand when the row is bound.
 */
package com.lorbelix;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import stockchart.framework.R;

public class SymbolListAdapter extends RecyclerView.Adapter{
	ArrayList<String> symbols;
	OnSymbolSelectedListener listener;
	public String selectedSymbol;
	public int textColor;
	public boolean highlightSelected=false;

	public void setSelectedSymbol(String selected) {
		this.selectedSymbol = selected;
	}


	public static interface OnSymbolSelectedListener{
		public void onSymbolSelected(String symbol);
	}



	@Override
	public int getItemCount() {
		// symbols must be set through setSymbols before the list asks for its size.
		return symbols.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v=(View) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_asymbol, null);
		return new SymbolViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		((SymbolViewHolder)viewHolder).bind(symbols.get(i));
	}
	
	public void setOnSymbolSelectedListener(OnSymbolSelectedListener listener){
		this.listener=listener;
	}
	public void setSymbols(ArrayList<String> symbols){
		this.symbols=symbols;
	}
	class SymbolViewHolder extends RecyclerView.ViewHolder{
		public SymbolViewHolder(View v) {
			super(v);
		}
		public void bind(final String symbol){
			TextView tv=(TextView) itemView.findViewById(R.id.text);
			tv.setText(symbol);

			// Highlighting applies only when a selection exists. The match ignores case, and every
			// other row turns white instead of using textColor.
			if (highlightSelected)
			{
				if (selectedSymbol != null) {
					if (symbol.equalsIgnoreCase(selectedSymbol)) {
						// orange for the selected symbol
						tv.setTextColor(0xFFFF8000);
					} else {
						tv.setTextColor(Color.WHITE);
					}
				}
				else
				{
					tv.setTextColor(textColor);
				}
			}
			else
			{
				tv.setTextColor(textColor);
			}
			itemView.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Without a listener a tap does nothing, not even updating selectedSymbol.
					// With one, the tapped symbol becomes the selection before the listener is
					// called. Other rows keep their colors until they are bound again.
					if(listener!=null){
						listener.onSymbolSelected(selectedSymbol=symbol);
					}					
				}
			});
		}
	}
}
