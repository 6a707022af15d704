/*
 * Manages one indicator chart drawn as an overlay on top of the history chart. Each overlay slot
 * is a full-size FrameLayout inside the shared container, paired by index with an entry in charts.
 * Whether a slot is on, and which indicator id it shows, is stored in Settings under keys built
 * from the slot index. The constructor and clearOverlays read these settings back, while
 * showOverlay writes them and builds the chart through createChart. refreshShare later pushes the
 * listener's current share data into the live chart.
 */
package com.lorbelix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.chart.config.IndicatorDialog;
import app.settings.ChartSettings;
import app.settings.Settings;

import com.brivelio.AdxView;
import com.brivelio.AroonView;
import com.brivelio.BankerChart;
import com.brivelio.CfmChart;
import com.brivelio.IndicatorChart;
import com.brivelio.MacdChart;
import com.brivelio.ObvChart;
import com.brivelio.PriceVolumeIndicator;
import com.brivelio.PvoChart;
import com.brivelio.RsChart;
import com.brivelio.StochRsiIndicator;
import com.brivelio.StochasticIndicator;
import com.brivelio.StockChartView;
import com.brivelio.VolumeIndicator;
import com.brivelio.WilliamsRIndicator;

import app.graphics.ChartOptions;

public class OverlayIndicatorPanel 
{
	/**
	 * Supplies the Activity for new chart views, the share data they draw, and the listener that
	 * every created chart reports to.
	 */
	HistoryChartWidget listener;
	/**
	 * Slot layers indexed by overlay number; only index 0 is filled, by the constructor, so
	 * showOverlay and clearOverlays rely on that slot existing.
	 */
	FrameLayout[] layouts={null, null,null,null};
	/**
	 * Chart currently shown in each slot, or null; showOverlay sets it and refreshShare reads it.
	 */
	StockChartView[] charts={null,null,null,null};
	FrameLayout container;
	public OverlayIndicatorPanel(FrameLayout container,HistoryChartWidget listener)
	{
		this.listener=listener;
		this.container=container;
		
		// The dark theme gets a translucent dark fill behind the overlay (alpha 0x44 out of 0xFF);
		// showOverlay applies the same rule again each time it runs.
		if( Settings.isDarkTheme())
			this.container.setBackgroundColor(0x44101010);
		else
			this.container.setBackgroundColor(Color.TRANSPARENT);
		// only the first overlay layer is in use
		for(int i=0;i<1;i++)
		{
			FrameLayout layout=new FrameLayout(container.getContext());
			// -1 is MATCH_PARENT for both width and height, so the layer covers the whole
			// container.
			layout.setLayoutParams( new FrameLayout.LayoutParams(-1,-1));
			// Layers start hidden; showOverlay is what makes one visible.
			layout.setVisibility( View.GONE);
			layouts[i]=layout;
			
			this.container.addView(layout);
			
			if(isOverlayEnabled(i))
			{
				// A stored id of 0, which is also the default, means no indicator was chosen, so
				// no chart is built.
				int charid=Settings.getInt(overlayCharIdKey(i), 0);
				if(charid>0)
				{
					StockChartView chart=createChart(charid);
					chart.setShare( listener.share);
					layouts[i].addView(chart);
				}
			}
		}
		// The slot-0 setting is read again and showOverlay rebuilds the layer, replacing any chart
		// added above and recording the new one in charts.
		if(isOverlayEnabled(0))
		{
			int chartID=Settings.getInt(overlayCharIdKey(0), 0);
			if(chartID>0)
			{
				showOverlay( 0, chartID);
			}
			
		}
		if(isOverlayEnabled(1))
		{
			int chartID=Settings.getInt(overlayCharIdKey(1), 1);
			if(chartID>0) {
				showOverlay(0, chartID);
			}

		}

	}
	/**
	 * Builds the view for an indicator id through a chain of id tests. Ids drawn by the generic
	 * IndicatorChart get the id passed as their chart type. Ids 38 and 43 go to AroonView with the
	 * id, and 10 and 11 pick StochasticIndicator with true and false. Any id without a branch,
	 * such as 12 from the menu, gets a VolumeIndicator.
	 */
	StockChartView createChart(int ChartID)
	{
		StockChartView chartView = null;
		
		// Every overlay chart uses the shared small-font chart options.
		ChartSettings prefs =  ChartSettings.peekInstance();

		ChartOptions options=prefs.getFontSmall();   
		Activity activity=listener.getActivity();



		if ((ChartID == 20) || (ChartID == 25))
		{ 				
			chartView=  new IndicatorChart(activity,options);

			chartView.setChartType(ChartID);
			chartView.showBaseline = true;
		}
		else if (ChartID == 24) {  // On Balance Volume  (OBV)
			chartView =new ObvChart(activity,options);

			chartView.showBaseline = true;
		}
		else if (ChartID == 9) {  // Moving Average convergence Divergence MACD
			chartView= new MacdChart(activity,options);
			chartView.showBaseline = true;
		}
		else if (ChartID == 52) {  // Banker Chart
			chartView= new BankerChart(activity,options);
			chartView.showBaseline = true;
		}
		else if (ChartID == 37) { // Mass Index
			chartView= new IndicatorChart(activity,options);
			chartView.setChartType(37);
			chartView.showBaseline = true;
		}
		else if (ChartID == 15) { // Money Flow
			chartView= new IndicatorChart(activity,options);
			chartView.setChartType(15);
			chartView.showBaseline = true;
		}
		else if (ChartID == 14) { // RSI Indicator
			
			chartView = new IndicatorChart(activity,options);
			chartView.setChartType(14);
			chartView.showBaseline = true;
		}
		else if (ChartID == 33) { // Williams %R
			chartView =new WilliamsRIndicator(activity,options);
			chartView.showBaseline = true;
		}
		else if (ChartID == 13) { // Average Directional Index ADX
			chartView= new AdxView(activity,options);
			chartView.showBaseline = true;
		}

		else if (ChartID == 10) { // Stochastic Fast  
			chartView= new StochasticIndicator(activity,options,true);
			chartView.showBaseline = true;
		}
		else if (ChartID == 11) {  // Stochastic Full     
			chartView= new StochasticIndicator(activity,options,false);
			chartView.showBaseline = true;
		}
		else if (ChartID == 26) {  // Accumulation/Distribution Line 
			chartView= new IndicatorChart(activity,options);
			chartView.setChartType(26);
			chartView.showBaseline = true;
		}
		else if (ChartID == 17) { // Chaikin Oscillator
			chartView= new IndicatorChart(activity,options);
			chartView.setChartType(17);
			chartView.showBaseline = true;
		}
		else if (ChartID == 39) {  // Chaikin Money Flow 
			
			chartView = new CfmChart(activity,options);
			chartView.showBaseline = true;
		}                   

		else if (ChartID == 18) {  // Rate of Change (ROC) 			
			chartView= new IndicatorChart(activity,options);
			chartView.setChartType(18);
			chartView.showBaseline = true;
		}
		else if (ChartID == 21) {  // StochRSI  
			
			chartView= new StochRsiIndicator(activity,options);   
			chartView.setChartType(21);
			chartView.showBaseline = true;
		}
		else if (ChartID == 29) {
			chartView= new IndicatorChart(activity,options);            
			chartView.setChartType(29);
			chartView.showBaseline = true;
		}
		else if (ChartID == 30) {
			
			chartView= new IndicatorChart(activity,options);            
			chartView.setChartType(30);

			chartView.showBaseline = true;
			
		}
		else if (ChartID == 31) {
			chartView= new IndicatorChart(activity,options); 
			chartView.setChartType(31);
			chartView.showBaseline = true;
		}
		else if (ChartID == 32) {
			chartView= new IndicatorChart(activity,options); 
			chartView.setChartType(32);
			chartView.showBaseline = true;
		}
		else if (ChartID == 34) 								
		{
			chartView=new PvoChart(activity,options);
			chartView.showBaseline=true; 
		}
		
		else if (ChartID == 36) 								
		 {
			
			chartView=new IndicatorChart(activity,options);     // ATR
			chartView.setChartType(36);
			chartView.showBaseline = true;
		}							
			
		else if ((ChartID == 38) || (ChartID == 43) ) 								
		{
			
			chartView=new AroonView(activity,options,ChartID);
			
			chartView.showBaseline = true;
			
		
		}

		else  if (ChartID == 41)
		{
			chartView = null;
		}

		else if (ChartID == 42)  // RS
		{
			chartView= new RsChart(activity,options); 
			chartView.showBaseline = true;
		}
		else if (ChartID == 50) {
			chartView = null;
		}
		else if (ChartID == 51) {
			chartView=new PriceVolumeIndicator(activity,options);// Price vs Volume
			chartView.showBaseline=true;
		}
		else {
			
			chartView= new VolumeIndicator(activity,options);
		}

		// This overrides the true set in each branch above, so overlay charts draw no baseline
		// whichever id was chosen.
		chartView.showBaseline = false; // no base line for HistoryChart

		chartView.animating = false;    // No animation for History chart
		chartView.showLabels = true;
		
		chartView.restoreScale();
		chartView.setListener(listener);

		return chartView;
	}
	/**
	 * A slot counts as enabled only if its flag was saved as true; a flag that was never saved
	 * reads as false.
	 */
	boolean isOverlayEnabled(int layout)
	{
		boolean enabled= Settings.getBoolean(overlayKey(layout), false);
		return enabled;
	}
	/**
	 * Example: slot 0 gives the key overlay_ind0, which holds the slot's on/off flag.
	 */
	String overlayKey(int layout)
	{
		return String.format("overlay_ind%d", layout);
	}
	/**
	 * Example: slot 0 gives overlay_ind0_charId, which holds the indicator id shown in that slot.
	 */
	String overlayCharIdKey(int layout)
	{
		return String.format("overlay_ind%d_charId", layout);
	}
	/**
	 * Resets slot 0 and rebuilds it from the stored settings. The layer is emptied and hidden, and
	 * its chart reference is dropped. An enabled slot with a stored id is then recreated through
	 * showOverlay, while an enabled slot with id 0 has its flag flipped off. The container stays
	 * visible when the slot was enabled and is hidden otherwise.
	 */
	void clearOverlays()
	{
		boolean allOff=true;
		for(int i=0;i<1;i++)
		{
			layouts[i].removeAllViews();
			layouts[i].setVisibility( View.INVISIBLE);
			charts[i]=null;
			if(isOverlayEnabled(i))
			{

				int charid=Settings.getInt(overlayCharIdKey(i), 0);
				if(charid==0)
					disableOverlay(i);
				else
					showOverlay( i, charid);
				allOff=false;
				
			}
		}

		container.setVisibility( allOff? View.INVISIBLE:View.VISIBLE);
		
	}
	// flips the stored enabled flag of the overlay
	void disableOverlay(int layout) {
		String key=overlayKey(layout);
		Settings.putBoolean( !Settings.getBoolean(key, false),key);
		Settings.save();
	}
	/**
	 * Turns an enabled overlay off and then rebuilds the panel, which hides the container. For a
	 * disabled overlay it only opens the picker; the overlay is switched on later by a long press
	 * there.
	 */
	void toggleOverlay(int layout)
	{
		if(isOverlayEnabled(layout))
		{
			disableOverlay(layout);
			clearOverlays();
		}
		else
			showIndicatorMenu(layout, container);
	}
	public void showIndicatorMenu(final int layout, View view)
	{
		// charIds, chartLabels and featured are parallel arrays: entries at the same index
		// describe one menu item, so all three must stay 25 long and in the same order. Example:
		// index 7 pairs id 32 with the CCI label, and the last entry pairs id 12 with Volume,
		// which createChart renders as a VolumeIndicator.
		int[] charIds = {26, 13, 38, 43, 36,
				17, 39, 32, 37, 15, 9, 52,
				24, 31, 18,
				14, 33, 10, 11, 21,
				25, 29,
				30, 34, 12};

		String[] chartLabels = {"Accumulation Distri Line (ADL)", "Average Directional Index (ADX)", "Aroon indicator", "Aroon Oscillator", "Average True Range (ATR)",
				"Chaikin Oscillator", "Chaikin Flow Money","Commodity Channel Index (CCI)","Mass Index", "Money Flow Index (MFI)","MACD",
				"MCDX","On Balance Volume (OBV)",
				"Price and Volume Trend (PVT)", "Rate of Change (ROC)","Relative Strength Index (RSI)","William %R" ,"Stochastic Fast",
				"Stochastic Full", "StochRSI", "Triple Exponential Average (TRIX)","Positive Volume Index (PVI)",
				"Negative Volume Index (NVI)","Percentage Volume Oscillator (PVO)",
				"Volume"};


		final IndicatorDialog menu=new IndicatorDialog("Indicator");

		boolean[] featured = {false, true, true, false, true,
				true,true,true, true, true,true,true,
				false, true, true, true, true, true, true,false,
				false, true, true, true, true};

		menu.addItems( charIds, chartLabels, featured);
		// A long press shows the chosen indicator in this slot and closes the dialog; id 41 goes
		// to onIndicatorSelected instead.
		menu.setListener( new IndicatorDialog.IndicatorSelectionListener() {
			@Override
			public void onItemLongPicked(int menuItemID) {

				if (menuItemID == 41 )
				{
					
					onIndicatorSelected(layout,menuItemID);
				}
				else
					showOverlay(layout,menuItemID);
				menu.dismiss();
			}
			@Override
			public void onItemPicked(int reportType) {

				// onIndicatorSelected has an empty body, so a plain tap changes nothing and
				// nothing here dismisses the dialog.
				onIndicatorSelected( layout, reportType);
			}		           
		});
		menu.show(this.listener.getActivity());
		
	}
	
	void onIndicatorSelected(int layout, int chart)
	{
		
	}
	
	/**
	 * Replaces whatever the slot held with a new chart for chartID and records it in charts. It
	 * then persists the slot as enabled with that id and saves, so the next constructor or
	 * clearOverlays call restores it. Settings.putBoolean and putInt take the value first and the
	 * key second.
	 */
	public void showOverlay(int layout, int chartID)
	{
		
		layouts[layout].removeAllViews();
		layouts[layout].setVisibility( View.VISIBLE);
		StockChartView chart=createChart(chartID);
		chart.setShare( listener.share);
		layouts[layout].addView(chart);
		charts[layout]=chart;
		
		Settings.putBoolean(true, overlayKey(layout));
		Settings.putInt(chartID, overlayCharIdKey(layout));
		Settings.save();
		container.setVisibility(View.VISIBLE);
		
		if( Settings.isDarkTheme())
			container.setBackgroundColor(0x44101010);
		else
			container.setBackgroundColor(Color.TRANSPARENT);
	}
	public void refreshShare()
	{
		// Only slot 0 is scanned. A null entry means no chart has been shown since the last clear,
		// so there is nothing to update.
		for(int i=0;i<1;i++)
		{
			if( charts[i]!=null)
			{
				charts[i].setShare( listener.share);
				// invalidate schedules a redraw so the new share data appears.
				charts[i].invalidate();
			}
		}
	}
}
