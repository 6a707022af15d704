/*
 * Controls one sub-chart pane of the history chart, identified by position. changeSubChart is the
 * central path: it builds an indicator view through createSubChart, hands it the current share
 * data, stores the choice in ChartSettings, adds it to the container and raises the pane's buttons
 * above it. The indicator picker and the sub-count menu feed user choices back into
 * changeSubChart, ChartSettings and the HistoryChartWidget listener. updateHelpLink points the
 * help button at a page for the selected indicator. setShare must run before a chart is built for
 * that chart to receive data, and refresh needs a chart already in place.
 */
package com.lorbelix;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.chart.config.IndicatorConfigDialog;
import app.chart.config.IndicatorDialog;
import app.settings.ChartSettings;
import app.settings.ShareData;

import com.brivelio.AdxView;
import com.brivelio.AroonView;
import com.brivelio.BankerChart;
import com.brivelio.BankerFundTrendChart;
import com.brivelio.BwAcceleratorChart;
import com.brivelio.BwAwesomeChart;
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
import app.util.DataUtil;

import stockchart.framework.R;

public class SubChartController {
	/**
	 * Divider view that changeSubChart brings above each new chart.
	 */
	View divider;
	/**
	 * Index of this pane. It is the slot passed to ChartSettings.setIndicatorType, and only pane 0
	 * shows the theme and sub-count buttons.
	 */
	int position;
	/**
	 * Current indicator view, null until the first changeSubChart.
	 */
	StockChartView chart;
	ViewGroup container;
	Context context;
	HistoryChartWidget listener;
	/**
	 * Share data handed to every chart this controller creates.
	 */
	ShareData share;
	/**
	 * Passed through to ChartSettings.setIndicatorType whenever the indicator changes.
	 */
	public boolean reloadOnChange=false;
	/**
	 * Sets the final visibility of the sub-count button, after changeSubChart's own position-based
	 * setting.
	 */
	boolean subNumsVisible=false;
	public SubChartController(Context context, ViewGroup container, int position, HistoryChartWidget listener)
	{
		this.position=position;
		this.context = context;
		this.container = container;
		this.listener = listener;
	}

	SparseArray<PointF> touchPoints=null;
	float scale=0;
	boolean pinched=false;
	/**
	 * When true, the sub-count menu offers only counts 1 to 3 and drops the reload entry.
	 */
	boolean limitToThreeSubs;
	/**
	 * Maps an indicator id to a new chart view, with extra branches for BW Accelerator (55), BW
	 * Awesome (53) and the banker fund trend chart (56). Ids handled by IndicatorChart get the id
	 * as their chart type, so one class draws several indicators. Ids 41 and 50 set the view to
	 * null and, like ids with no branch, end up as the volume chart below, so the method never
	 * returns null. The baseline flags set here are kept.
	 */
	StockChartView createSubChart(int charid)
	{
		StockChartView chartView = null;
		ChartSettings prefs =  ChartSettings.peekInstance();
		ChartOptions options=prefs.getFontSmall();   
		if ((charid == 20) || (charid == 25))
		{ 				
			chartView=  new IndicatorChart(context,options);
			chartView.setChartType(charid);
			chartView.showBaseline = true;
		}
		else if(charid == 55)// BW Accelerator
		{
			chartView =new BwAcceleratorChart(context,options);
			chartView.showBaseline = true;
		}
		else if(charid == 53)// BW Awesome
		{
			chartView =new BwAwesomeChart(context,options);
			chartView.showBaseline = true;
		}
		else if (charid == 24) {  // On Balance Volume  (OBV)
			chartView =new ObvChart(context,options);
			chartView.showBaseline = true;
		}
		else if (charid == 9) {  // Moving Average convergence Divergence MACD
			chartView= new MacdChart(context,options);
			chartView.showBaseline = true;
		}
		else if (charid == 52) {  // Banker Chart
			chartView= new BankerChart(context,options);
			chartView.showBaseline = true;
		}
		else if (charid == 37) { // Mass Index
			chartView= new IndicatorChart(context,options);
			chartView.setChartType(37);
			chartView.showBaseline = true;
		}
		else if (charid == 15) { // Money Flow
			chartView= new IndicatorChart(context,options);
			chartView.setChartType(15);
			chartView.showBaseline = true;
		}
		else if (charid == 14) { // RSI Indicator
			chartView = new IndicatorChart(context,options);
			chartView.setChartType(14);
			chartView.showBaseline = true;
		}
		else if (charid == 33) { // Williams %R
			chartView =new WilliamsRIndicator(context,options);
			chartView.showBaseline = true;
		}
		else if (charid == 13) { // Average Directional Index ADX
			chartView= new AdxView(context,options);
			chartView.showBaseline = true;
		}

		else if (charid == 10) { // Stochastic Fast  
			chartView= new StochasticIndicator(context,options,true);
			chartView.showBaseline = true;
		}
		else if (charid == 11) {  // Stochastic Full     
			chartView= new StochasticIndicator(context,options,false);
			chartView.showBaseline = true;
		}
		else if (charid == 26) {  // Accumulation/Distribution Line 
			chartView= new IndicatorChart(context,options);
			chartView.setChartType(26);
			chartView.showBaseline = true;
		}
		else if (charid == 17) { // Chaikin Oscillator
			chartView= new IndicatorChart(context,options);
			chartView.setChartType(17);
			chartView.showBaseline = true;
		}
		else if (charid == 39) {  // Chaikin Money Flow 
			chartView = new CfmChart(context,options);
			chartView.showBaseline = true;
		}                   

		else if (charid == 18) {  // Rate of Change (ROC) 			
			chartView= new IndicatorChart(context,options);
			chartView.setChartType(18);
			chartView.showBaseline = true;
		}
		else if (charid == 21) {  // StochRSI  
			chartView= new StochRsiIndicator(context,options);   
			chartView.setChartType(21);
			chartView.showBaseline = true;
		}
		else if (charid == 29) {
			chartView= new IndicatorChart(context,options);            
			chartView.setChartType(29);
			chartView.showBaseline = true;
		}
		else if (charid == 30) {
			chartView= new IndicatorChart(context,options);            
			chartView.setChartType(30);
			chartView.showBaseline = true;
		}
		else if (charid == 31) {
			chartView= new IndicatorChart(context,options); 
			chartView.setChartType(31);
			chartView.showBaseline = true;
		}
		else if (charid == 32) {
			chartView= new IndicatorChart(context,options); 
			chartView.setChartType(32);
			chartView.showBaseline = true;
		}
		else if (charid == 34) 								
		{
			chartView=new PvoChart(context,options);
			chartView.showBaseline=true; 
		}
		else if (charid == 36) 								
		{
			chartView=new IndicatorChart(context,options);     // ATR
			chartView.setChartType(36);
			chartView.showBaseline = true;
		}							
			
		else if ((charid == 38) || (charid == 43) ) 								
		{
			chartView=new AroonView(context,options,charid);
			chartView.showBaseline = true;
		}

		else  if (charid == 41)
		{
			chartView = null;
		}

		else if (charid == 42)  // RS
		{
			chartView= new RsChart(context,options); 
			chartView.showBaseline = true;
		}
		else if (charid == 50) {
			chartView = null;
		}
		else if (charid == 51) {
			chartView=new PriceVolumeIndicator(context,options);// Price vs Volume
			chartView.showBaseline=true;
		}
		else if( charid==56) {
			chartView=new BankerFundTrendChart(context,options);
			chartView.showBaseline=true;
		}
		// unknown ids fall back to the volume chart
		if( chartView==null) {
			chartView = new VolumeIndicator(context, options);
			chartView.showBaseline=true;
		}
		// The HistoryChartWidget becomes the chart's listener.
		chartView.setListener(listener);
		return chartView;
	}
	/**
	 * Stores both flags for later changeSubChart and menu calls, hides the current chart's titles,
	 * and shows or hides the sub-count button at once.
	 */
	public void setSubOptionsVisible(boolean visible, boolean limitToThree) {
		this.subNumsVisible= visible;
		this.limitToThreeSubs=limitToThree;
		if (chart != null)
			chart.setTitlesHidden(true);

		container.findViewById(R.id.button_sub_nums).setVisibility( visible? View.VISIBLE:View.GONE);
	}

	/**
	 * Picks a help page for charId. Ids with no page, such as 52, 53, 55 and any id not listed,
	 * leave the link null and hide the help button. Ids 10 and 11 share one page, as do 38 and 43.
	 */
	void updateHelpLink(int charId)
	{

		String twlink=null;
		if (charId == 25) {  // Triple Exponential    
			twlink="https://www.barchart.com/education/technical-indicators/triple_exponential";
		} else if( charId==55 ||charId==53) {// BW Accelerator, BW Awesome
			// no help page
		}
		else if (charId == 24) {  // On Balance Volume  (OBV)
			twlink="https://www.barchart.com/education/technical-indicators/on_balance_volume";
		}
		else if (charId == 9) {  // Moving Average convergence Divergence MACD
			twlink="https://school.stockcharts.com/doku.php?id=technical_indicators:moving_average_convergence_divergence_macd";
			
		}
		else if (charId == 52) {  // Banker Chart
			twlink=null;
		}
		else if (charId == 37) { // Mass Index
			twlink="https://www.barchart.com/education/technical-indicators/mass_index";               
		} else if (charId == 15) { // Money Flow
			twlink="https://www.barchart.com/education/technical-indicators/money_flow_index";
		} else if (charId == 14) { // RSI Indicator				
			twlink="https://www.barchart.com/education/technical-indicators/relative_strength_index";
	} else if (charId == 33) { // Williams %R
			twlink="https://school.stockcharts.com/doku.php?id=technical_indicators:williams_r";
			
		} else if (charId == 13) { // Average Directional Index ADX
			twlink="https://www.barchart.com/education/technical-indicators/average_directional_index";
		}

		else if (charId == 10) { // Stochastic Fast  
			twlink="https://www.barchart.com/education/technical-indicators/stochastic_slow";
		}
		else if (charId == 11) {  // Stochastic Full     
			twlink="https://www.barchart.com/education/technical-indicators/stochastic_slow";
		}
		else if (charId == 26) {  // Accumulation/Distribution Line 
			twlink="https://school.stockcharts.com/doku.php?id=technical_indicators:accumulation_distribution_line";
		} else if (charId == 17) { // Chaikin Oscillator
			twlink="https://www.barchart.com/education/technical-indicators/chaikin_oscillator";
		} else if (charId == 39) {  // Chaikin Money Flow                    
			twlink = "https://www.barchart.com/education/technical-indicators/chaikin_money_flow";
		}

		else if (charId == 18) {  // Rate of Change (ROC) 
			twlink = "https://www.barchart.com/education/technical-indicators/rate_of_change";
		} else if (charId == 21) {  // StochRSI  
			twlink = "https://www.barchart.com/education/technical-indicators/stochastic_rsi";
		} else if (charId == 29) {
			twlink = "https://www.barchart.com/education/technical-indicators/positive_volume_index";
		} else if (charId == 30) {
			twlink = "https://www.barchart.com/education/technical-indicators/negative_volume_index";
		} else if (charId == 31) {
			twlink = "https://www.investopedia.com/terms/p/pvi.asp";
		} else if (charId == 32) {  // CCI
			twlink = "https://www.barchart.com/education/tips-on-technicals/tot_cci";
		}
		else if (charId == 34) 								
		{
			twlink = "https://www.barchart.com/education/technical-indicators/percentage_volume_oscillator";
		}
		else if (charId == 36) 								
		 {
			twlink = "https://www.barchart.com/education/technical-indicators/average_true_range";
		}							
			
		else if ((charId == 38) || (charId == 43) ) 								
		{
			twlink="https://www.barchart.com/education/technical-indicators/aroon_up_down";
			
		}

		View button= container.findViewById(R.id.button_Help);
		if(twlink!=null) {
			button.setVisibility(View.VISIBLE);
			// The link is stored on the view's tag, so the click handler reads whichever link was
			// set last, even though a new listener is attached on each call.
			button.setTag(twlink);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening the page is left to the listener.
					listener.notifyChart((String)v.getTag());
				}
			});
		}
		else{
			button.setVisibility(View.GONE);
		}
	}
	/**
	 * Redraws the current chart. Call this only after changeSubChart, since chart is null before
	 * that.
	 */
	public void refresh()
	{
		chart.invalidate();
	}
	/**
	 * Keeps share for charts built later, and also passes it to the current chart if there is one.
	 */
	public void setShare(ShareData share) {
		this.share=share;
		if( chart!=null)
			chart.setShare( this.share);
	}
	/**
	 * Swaps this pane's indicator. The old view is removed first so only one chart occupies the
	 * pane. The new one gets the stored share, and the choice is written to ChartSettings for this
	 * position and saved before the view is added.
	 */
	public void changeSubChart(int charId)
	{

		if( chart!=null)
			container.removeView(chart);
		StockChartView view=createSubChart(charId);
		view.setShare( share);
		

		DataUtil.logTrace(String.format("mOptSubChart2: setSubchart %d = %d",position, charId ));
		ChartSettings.peekInstance().setIndicatorType( position, charId, reloadOnChange);
		
		ChartSettings.peekInstance().saveOptions0();

		chart=view;
		
		// addView draws the chart above the existing children, so the divider and button views are
		// brought to the front afterwards to stay visible and clickable.
		container.addView(chart);
		container.bringChildToFront(divider);
		container.bringChildToFront(container.findViewById(R.id.button_changeSubChart));
		View button= container.findViewById(R.id.button_changeSubChart);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIndicatorPicker(v);
			}
		});
		container.bringChildToFront(container.findViewById(R.id.frameButtons));
		// Only the top pane carries the theme toggle and the sub-indicator count button, whose
		// label shows the current count.
		if(position==0) {
			container.findViewById(R.id.button_changeTheme).setVisibility(View.VISIBLE);
			container.bringChildToFront(container.findViewById(R.id.button_changeTheme));
			container.findViewById(R.id.button_changeTheme).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.toggleTheme();
				}
			});

			container.findViewById(R.id.button_sub_nums).setVisibility(View.VISIBLE);
			container.bringChildToFront(container.findViewById(R.id.button_sub_nums));
			container.findViewById(R.id.button_sub_nums).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSubCountMenu(v);
				}
			});
			((TextView)container.findViewById(R.id.button_sub_nums)).setText(""+ChartSettings.peekInstance().getIndicatorCount(null));
		}
		else {
			container.findViewById(R.id.button_changeTheme).setVisibility(View.GONE);
			container.findViewById(R.id.button_sub_nums).setVisibility(View.GONE);
		}

		updateHelpLink( charId);

		// This last step overrides the visibility set above, so for every position the sub-count
		// button follows subNumsVisible.
		container.findViewById(R.id.button_sub_nums).setVisibility( subNumsVisible? View.VISIBLE:View.GONE);
	}
	/**
	 * Opens the parameter dialog for charType. On its result callback it sends event 90 to the
	 * listener, whether or not the changes were applied.
	 */
	void showParameterDialog(int charType)
	{


		new IndicatorConfigDialog(context, new IndicatorConfigDialog.Callback() {
			@Override
			public void onDialogResult(boolean applied) {
				listener.handleEvent(this,90,0,null);
			}
		}).openConfig( charType);
	}
	/**
	 * Builds a popup of sub-indicator counts plus a reload entry. With limitToThreeSubs only the
	 * first three titles are added; otherwise all seven are.
	 */
	void showSubCountMenu( View toolbarButton)
	{
		String[] m={"1 sub-indicator","2 sub-indicators","3 sub-indicators","4 sub-indicators","5 sub-indicators","6 sub-indicators","Reload historical data"};
		  
		  
		final PopupMenu menu=new PopupMenu(toolbarButton.getContext(),toolbarButton);
		int lim=limitToThreeSubs? 3:7;
		for( int i=0;i<lim;i++)
			menu.getMenu().add(m[i]);
		
		menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int n=3;
				// The clicked item is matched back to m by its title text. Example: picking the
				// second title gives n=2, and a title that matches nothing keeps the default of 3.
				String title=item.getTitle().toString();
				if(title.equals(m[0]))
					n=1;
				else if( title.equals(m[1]))
					n=2;
				else if( title.equals(m[2]))
					n=3;
				else if( title.equals(m[3]))
					n=4;
				else if( title.equals(m[4]))
					n=5;
				else if( title.equals(m[5]))
					n=6;
				else if( title.equals(m[6]))
				{
					// Reload skips the count change: it reloads the history data and returns
					// without saving settings.
					listener.loadChartData(true,true);
					return true;
				}
				
				// The new count is saved first, then the listener rebuilds its views and redraws,
				// so the number of panes matches the count.
				ChartSettings.peekInstance().setIndicatorNums(n);
				ChartSettings.peekInstance().saveOptions();
				listener.initViews();
				listener.refreshChart();
				return true;
			}
		});
		menu.show();		
	}
	/**
	 * Shows the indicator dialog for this pane. A long press on an item switches the pane to that
	 * indicator and saves the settings again; for id 41 it opens the parameter dialog instead. A
	 * plain tap opens the parameter dialog for the tapped id without changing the chart.
	 */
	public void showIndicatorPicker(View self) {
		

		// charIds, chartLabels and featured are parallel arrays of 27 entries each, matched by
		// index, so a new item must go into all three at the same place. Example: index 5 is id
		// 55, labelled BW Accelerator and not featured. The last entry, id 12 labelled Volume,
		// falls through createSubChart to the volume chart.
		int[] charIds={26, 13, 38, 43, 36,
				55, 53,
				17, 39, 32, 37, 15, 9, 52,
				24, 31, 18,
				14, 33, 10, 11, 21,
				25,
				29, 30, 34,
				12
		};

		String[] chartLabels = {"Accumulation Distri Line (ADL)", "Average Directional Index (ADX)", "Aroon indicator", "Aroon Oscillator", "Average True Range (ATR)",
				"BW Accelerator", "BW Awesome",
				"Chaikin Oscillator", "Chaikin Flow Money","Commodity Channel Index (CCI)","Mass Index", "Money Flow Index (MFI)","MACD",
				"MCDX","On Balance Volume (OBV)",
				"Price and Volume Trend (PVT)", "Rate of Change (ROC)","Relative Strength Index (RSI)","William %R" ,"Stochastic Fast",
				"Stochastic Full", "StochRSI", "Triple Exponential Average (TRIX)","Positive Volume Index (PVI)",
				"Negative Volume Index (NVI)","Percentage Volume Oscillator (PVO)",
				"Volume"};


		final IndicatorDialog menu=new IndicatorDialog("Indicator");

		boolean[] featured = {false, true, true, false, true,
				false,false,
				true, true,true,true,
				true,true,true, false, true, true, true, true,true,
				true, true, false, true, true, true, true};

		menu.addItems( charIds, chartLabels, featured);
		menu.setListener( new IndicatorDialog.IndicatorSelectionListener() {
			@Override
			public void onItemLongPicked(int menuItemID) {


				if (menuItemID == 41 )
				{
					showParameterDialog( menuItemID );
				}
				else
				{
					changeSubChart(menuItemID);
					ChartSettings.peekInstance().saveOptions();
				}
				
				// The dialog is dismissed after either long-press path.
				menu.dismiss();
			}

			@Override
			public void onItemPicked(int reportType) {
				showParameterDialog( reportType);
			}
		});
		menu.show( this.context);

	}					
	
}
