/*
 * Draws pivot price levels for the latest period. When the data changes, drawContent scans back
 * from the last bar in view to the latest week or month boundary. computeRange reduces the
 * previous period's bars to four values, and one of five formulas, chosen by settings.pivotMethod,
 * fills a PivotLevels entry from them. Entries live in levelEntries and are redrawn every frame
 * until the next change clears them. Each level is drawn solid from the first bar of the latest
 * period to the view end, then dashed to near the right edge.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.BarRecord;
import app.settings.ChartSettings;
import app.settings.ShareData;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.CanvasPainter;

import java.util.Vector;

public class PivotChart extends StockChartView {

	/**
	 * Emptied by clearLevels and filled only in drawContent's rebuild step, but read by the
	 * drawing loop on every frame.
	 */
	Vector<PivotLevels> levelEntries = new Vector<PivotLevels>();
	/**
	 * startIndex to segmentStart, inclusive, is the previous period's bar range fed to
	 * computeRange. segmentEnd is the first bar of the latest period, and endIndex is the last bar
	 * in view. Only as many levelValues slots are drawn as drawLevels counts for the method.
	 */
	class PivotLevels
	{
		int startIndex;
		int segmentStart;
		int segmentEnd;
		int endIndex;
		float[] levelValues = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		String[] levelLabels = new String[] {"", "", "", "", "", "", "", ""};
	}
	
	/**
	 * Scratch bars that loadBar overwrites, so scans allocate nothing. The segment finders use
	 * currentBar and scanBar, and both the finders and computeRange overwrite neighborBar.
	 */
	BarRecord currentBar = new BarRecord();
	BarRecord scanBar = new BarRecord();
	BarRecord neighborBar = new BarRecord(); 
	
	public PivotChart(Context context, ChartOptions options) {
		super(context, options);
		
		setChartType(40);
	}
	
	/**
	 * Going by the fill calls, the method codes are 0 classic, 1 Camarilla, 2 Woodie, 3 DeMark and
	 * 4 Fibonacci. Any other code leaves levelValues at their zero defaults.
	 */
	void dispatchLevels(PivotLevels pivotLevels, float prevHigh, float prevLow, float prevClose, float prevOpen)
	{
		if (settings.pivotMethod == 0) {
			fillClassicLevels(pivotLevels, prevHigh, prevLow, prevClose);
		} 
		
		else if (settings.pivotMethod == 3) {
			fillDemarkLevels(pivotLevels, prevHigh, prevLow, prevClose);						
		} 
		
		else if (settings.pivotMethod == 1) {
			fillCamarillaLevels(pivotLevels, prevHigh, prevLow, prevClose, prevOpen);
		} 
		
		else if (settings.pivotMethod == 4) {
			fillFibonacciLevels(pivotLevels, prevHigh, prevLow, prevClose);
		} 
		
		else if (settings.pivotMethod == 2) {
			fillWoodieLevels(pivotLevels, prevHigh, prevLow, prevClose);
		}		
	}
	
	void clearLevels()
	{
		levelEntries.removeAllElements();
	}
	
	void drawLevels(CanvasPainter canvas, PivotLevels pivotLevels)
	{
		// The A0 alpha makes the resistance, support and fallback lines partly transparent, while
		// the pivot line is opaque.
		int resistanceColorSet = 0xA000FF00;
		int pivotColorSet = 0xFFFFFF00;
		int supportColorSet = 0xA0FF0000;
		int safeColorSet = 0xA0FF8000;
		
		ShareData data = getShare();
		
		// Lines start at segmentEnd, the first bar of the latest period, not at the previous
		// period whose values they show.
		int segmentStart = pivotLevels.segmentEnd;
		int endIndex = pivotLevels.endIndex;
		
		// Prices map linearly, with the current low at the bottom of the drawing area. With
		// drawingH 200, priceRange 20 and low 90, a level of 100 gives y = marginY + 200 - 10 * 10
		// = marginY + 100.
		float baseY = data.getCurrentLow(); 
		float scale = getDrawingH() / priceRange;
		// Bar k sits at marginX + (k - viewStart) * sepX plus the scroll translation. x2, at
		// viewEnd, is where value labels are anchored.
		float sepX = (float)getDrawingW() / visibleCount;
		
		float x0 = marginX + (segmentStart - data.viewStart) * sepX + getTranslateX();
		float x1 = marginX + (endIndex - data.viewStart) * sepX + getTranslateX();
		float x2 = marginX + (data.viewEnd - data.viewStart) * sepX + getTranslateX();
		
		int lv = 0;

		// lv is how many levelValues slots are drawn: 5 for classic, Woodie and Fibonacci, 2 for
		// Camarilla and 7 for DeMark. An unknown method leaves lv at 0, so the loop draws nothing.
		if (settings.pivotMethod == 0 || settings.pivotMethod == 2 || settings.pivotMethod == 4) {
			lv = 5;
		} else if (settings.pivotMethod == 1) {
			lv = 2;
		} else if (settings.pivotMethod == 3) {
			lv = 7;
		} else {
			canvas.setColor(safeColorSet);
		}
		
		for (int i = 0; i < lv; i++) {
			
			float levelAt = pivotLevels.levelValues[i];
			
			float y = getMarginY() + getDrawingH() - (levelAt - baseY) * scale;
			
			// Colors follow slot order from the top: for classic, Woodie and Fibonacci, slots 0
			// and 1 are resistance, 2 is the pivot and the rest are support. For DeMark, the four
			// lowest slots, R3 down to P, take the resistance color.
			if (settings.pivotMethod == 0 || settings.pivotMethod == 2 || settings.pivotMethod == 4) {
				if (i < 2)
					canvas.setColor(resistanceColorSet);
				else if (i == 2)
					canvas.setColor(pivotColorSet);
				else
					canvas.setColor(supportColorSet);
			} else if (settings.pivotMethod == 1) {
				if (i == 0)
					canvas.setColor(resistanceColorSet);
				else
					canvas.setColor(supportColorSet);
			} else if (settings.pivotMethod == 3) {
				if (i < 4)
					canvas.setColor(resistanceColorSet);
				else
					canvas.setColor(supportColorSet);
			}  else {
				canvas.setColor(safeColorSet);
			}
			
			canvas.drawLineNoAntiAlias(x0, y, x1, y, 1);
			
			// The dashed part carries the level on to 10 dp short of the view's right edge.
			canvas.drawDashedLine(x1, y, getW() - DataUtil.dpToPxRounded(10.0f), y, 1);
			
			// Level values are printed only while the shared ChartSettings instance has autoScroll
			// set.
			if (ChartSettings.peekInstance().autoScroll) {
				
				canvas.setColor(0xFFffffff);
				
				String txt = String.format("%.2f", levelAt);
				
				canvas.drawTextAligned(settings.getFontSmall(), txt, x2, y - DisplayUtil.dpToPx(4), 4);
			}
		}
	}
	
	// highest, lowest, last and first value of the bars in [start, end]
	void computeRange(ShareData dataset, 
			int start, int end,
			float[] high, float[] low, 
			float[] close, float[] open)
	{
		int startIndex = start;
		int viewEndIndex = end;
		
		// Results return through one-element arrays. If start is past end, the loop never runs and
		// the seeds come back unchanged: -1, 268435456, 0 and -1.
		float highest = -1;
		float lowest = +268435456;		
		float last = 0;
		float first = -1;
		
		
		int i = startIndex;
		while (i <= viewEndIndex) {
			
			dataset.loadBar(i, neighborBar);
			
			// -1 marks first as unset, so it takes the open of the first bar loaded.
			if (first == -1) {
				first = neighborBar.open;
			}
			
			if (neighborBar.low > highest) highest = neighborBar.low;
			if (neighborBar.close < lowest) lowest = neighborBar.close;
			
			last = neighborBar.high;
			
			i++;
		}	
		
		high[0] = highest;
		low[0] = lowest;
		close[0] = last;
		open[0] = first;
	}
	
	/**
	 * Scans back from viewEndIndex, grouping bars by getMiddleByte of their time. segmentEnd
	 * tracks the earliest bar of the current group. At the first bar of another group,
	 * segmentStart is that bar and startIndex walks back to that group's first bar.
	 */
	void findMonthSegment(int viewEndIndex,
			int[] startIndex, int[] segmentStart, int[] segmentEnd) {
		
		ShareData data = getShare();

		// Example: bars 0 to 4 fall in one period and 5 to 9 in the next, with viewEndIndex 9.
		// segmentEnd walks down to 5, bar 4 differs, so segmentStart is 4, and startIndex walks
		// down to 0 as the inner loop runs out. If no bar differs, only segmentEnd moves, ending
		// at the earliest bar not skipped.
		data.loadBar(viewEndIndex, currentBar);
		
		int month = DataUtil.getMiddleByte(currentBar.time);
		
		segmentEnd[0] = viewEndIndex;
		
		for (int i = viewEndIndex - 1; i >= 0; i--) {
		      
			data.loadBar(i, scanBar);
			
			// skip empty bars: no volume and the same prices as the previous bar
			if (scanBar.volume == 0 && i > 0) {

				data.loadBar(i - 1, neighborBar);
				
				if (neighborBar.open == scanBar.open && neighborBar.high == scanBar.high 
													 && neighborBar.low == scanBar.low && neighborBar.close == scanBar.close) {
					// A skipped bar leaves segmentEnd where it was.
					continue;
				}
			}
			
			int barMonth = DataUtil.getMiddleByte(scanBar.time);

			if (barMonth != month) {
			    segmentStart[0] = i;
		    	startIndex[0] = i;
		    	
		    	// walk back to the first bar of the previous period
		    	while (--i >= 0) {
		    		data.loadBar(i, scanBar);
		    		
		    		if (DataUtil.getMiddleByte(scanBar.time) != barMonth) {
		    			return;
		    		}
		    		
		    		startIndex[0] = i;
		    	}
		    	
		    	return;
			}
			
			segmentEnd[0] = i;
		}
	}

	/**
	 * Same scan as findMonthSegment, grouped by weekOfYear.
	 */
	void findWeekSegment(int viewEndIndex,			
			int[] startIndex, int[] segmentStart, int[] segmentEnd)
	{
		ShareData data = getShare();
		
		data.loadBar(viewEndIndex, currentBar);
		
		int week = DataUtil.weekOfYear(currentBar.time);
		
		segmentEnd[0] = viewEndIndex;
		
		for (int i = viewEndIndex - 1; i >= 0; i--) {
			
			data.loadBar(i, scanBar);
			
			// skip empty bars: no volume and the same prices as the previous bar
			if (scanBar.volume == 0 && i > 0) {
				data.loadBar(i - 1, neighborBar);
				
				if (neighborBar.open == scanBar.open && neighborBar.high == scanBar.high 
													 && neighborBar.low == scanBar.low && neighborBar.close == scanBar.close) {
					continue;
				}
			}
			
			int barWeek = DataUtil.weekOfYear(scanBar.time);
			
			if (barWeek != week) {
			    segmentStart[0] = i;
			    startIndex[0] = i;
			    
			    // walk back to the first bar of the previous week
			    while (--i >= 0) {
			    	data.loadBar(i, scanBar);
			    	
			    	// Stops at the first bar outside barWeek, leaving startIndex on the bar after
			    	// it.
			    	if (DataUtil.weekOfYear(scanBar.time) != barWeek) {
			    		return;
			    	}
			    	
			    	startIndex[0] = i;
			    }
			    
			    return;
			}
			
			segmentEnd[0] = i;
		}
	}
	
	/**
	 * Gives computeRange the previous period, startIndex to segmentStart inclusive, and passes its
	 * four outputs to dispatchLevels in the order dispatchLevels names them: high, low, close,
	 * open.
	 */
	void computeLevels(PivotLevels pivotLevels) {
		
		ShareData data = getShare();

		float[] high = {0};
		float[] low = {0};
		float[] close = {0};
		float[] open = {0};
		
		computeRange(data, pivotLevels.startIndex, pivotLevels.segmentStart, 
        			 high, low, close, open);
		
		dispatchLevels(pivotLevels, high[0], low[0], close[0], open[0]);
	}
	
	
	@Override
	public void drawContent(CanvasPainter canvas) {
		
		ShareData data = getShare();
		
		if (data == null) return;
		
		// The pivot period must be longer than the bar period. Weekly pivots (pivotPeriod 0) are
		// skipped on data at or above PERIOD_WEEKLY, and monthly ones (1) on data at or above
		// PERIOD_MONTHLY.
		if (data.periodSetting >= ShareData.PERIOD_WEEKLY && settings.pivotPeriod <= 0) return;
		if (data.periodSetting >= ShareData.PERIOD_MONTHLY && settings.pivotPeriod <= 1) return;
		
		if (updateDataIfChanged()) {
			
			// Levels are rebuilt only when updateDataIfChanged reports a change. On other frames,
			// the stored entries are drawn again.
			clearLevels();
			
			int tooOld = 60;
			
			// Example: viewStart 100 gives safeStart 40, and viewStart 30 clamps to 0.
			int safeStart = data.viewStart - tooOld;
			
			if (safeStart < 0) safeStart = 0;
			
			int endIndex = data.viewEnd;
			
			int[] startIndex = {0};
			int[] segmentStart = {0};
			int[] segmentEnd = {0};

			if (endIndex >= safeStart) {
				// For a pivotPeriod other than 0 or 1, neither scan runs, startIndex and
				// segmentEnd stay 0, and no entry is added.
				if ((settings.pivotPeriod) == 0) {
					findWeekSegment(endIndex, startIndex, segmentStart, segmentEnd);
				} else if ((settings.pivotPeriod) == 1) {
					findMonthSegment(endIndex, startIndex, segmentStart, segmentEnd);
				}

				// With no period boundary, segmentEnd walks down to 0, matching startIndex = 0,
				// so no level is added.
				if (startIndex[0] != -1 && startIndex[0] != segmentEnd[0]) {
					
					PivotLevels pivotLevels = new PivotLevels();
					
					pivotLevels.startIndex = startIndex[0];
					pivotLevels.segmentStart = segmentStart[0];
					pivotLevels.segmentEnd = segmentEnd[0];				
					pivotLevels.endIndex = endIndex;
					
					computeLevels(pivotLevels);
					
					
					levelEntries.addElement(pivotLevels);
					
					endIndex = segmentStart[0];

				} 
			}
		} 
		
		if (levelEntries.size() == 0) return;
		
		// The clip covers the whole view and is popped after the loop, so these two calls must
		// stay paired.
		canvas.pushClip(0, 0, getW(), getH(), true);
			
		for (int j = 0; j < levelEntries.size(); j++) {
			
			PivotLevels pivotLevels = levelEntries.elementAt(j);
		
			drawLevels(canvas, pivotLevels);			
		}
		
		canvas.popClip();
	}	
	
	/**
	 * Example with H 110, L 90 and C 100: diff is 20, R3 is 105.5, R2 about 103.67, R1 about
	 * 101.83, P 100, S1 about 98.17, S2 about 96.33 and S3 94.5.
	 */
	void fillDemarkLevels(PivotLevels pivotLevels, float prevHigh, float prevLow, float prevClose) {
		
		float diff = prevHigh - prevLow;
		pivotLevels.levelValues[0] = (float) (prevClose + diff * 1.1 / 4.0);
		pivotLevels.levelValues[1] = (float) (prevClose + diff * 1.1 / 6.0);
		pivotLevels.levelValues[2] = diff * 1.1f / 12.0f + prevClose;
		pivotLevels.levelValues[3] = (float) ((prevHigh + prevLow + prevClose) / 3.0);
		pivotLevels.levelValues[4] = (float) (prevClose - diff * 1.1 / 12.0);
		pivotLevels.levelValues[5] = (float) (prevClose - diff * 1.1 / 6.0);
		pivotLevels.levelValues[6] = (float) (prevClose - diff * 1.1 / 4.0);
		
		pivotLevels.levelLabels[0] = "R3";
		pivotLevels.levelLabels[1] = "R2";
		pivotLevels.levelLabels[2] = "R1";
		pivotLevels.levelLabels[3] = "P";
		pivotLevels.levelLabels[4] = "S1";
		pivotLevels.levelLabels[5] = "S2";
		pivotLevels.levelLabels[6] = "S3";
		
		/*R3 = C + RANGE*1.1/4.0 ; R2 = C + RANGE*1.1/6.0 ; R1 = C + RANGE*1.1/12.0
		P = (H+L+C)/3.0 
		S1 = C - RANGE*1.1/12.0 ; S2 = C - RANGE*1.1/6.0 ; S3 = C - RANGE*1.1/4.0
		where RANGE = H - L*/
	}
	
	/**
	 * The weighted sum doubles the close, the high or the low, depending on whether the close
	 * equals, beats or trails the open. The final else runs only when a value is NaN. Example with
	 * H 110, L 90 and C 100 above O 95: pivot is 410, R1 = 205 - 90 = 115 and S1 = 205 - 110 = 95.
	 */
	void fillCamarillaLevels(PivotLevels pivotLevels, float prevHigh, float prevLow, float prevClose, float prevOpen) {
		float pivot;
		
		if (prevClose == prevOpen) {
			pivot = prevHigh + prevLow + 2 * prevClose;
		} else if (prevClose > prevOpen) {
			pivot = 2 * prevHigh + prevLow + prevClose;
		} else if (prevClose < prevOpen) {
			pivot = prevHigh + 2 * prevLow + prevClose;
		} else {
			pivot = 0;
		}
		
		pivotLevels.levelValues[0] = pivot / 2.0f - prevLow;
		pivotLevels.levelValues[1] = pivot / 2.0f - prevHigh;
		
		pivotLevels.levelLabels[0] = "R1";
		pivotLevels.levelLabels[1] = "S1";
	}
	
	/**
	 * Slots run from the top: R2, R1, P, S1, S2. Example with H 110, L 90 and C 100: P is 100, R2
	 * 112.36, R1 107.64, S1 92.36 and S2 87.64.
	 */
	void fillFibonacciLevels(PivotLevels pivotLevel, float prevHigh, float prevLow, float prevClose) {
		// Fibonacci Pivot
		
		pivotLevel.levelValues[2] = (prevHigh + prevLow + prevClose) / 3.0f;
		
		// R1 = P + (H-L)*0.382
		// R2 = P + (H-L)*0.618

		// S1 = P - (H-L)*0.382
		// S2 = P - (H-L)*0.618

		pivotLevel.levelValues[3] = (float) (pivotLevel.levelValues[2] - (prevHigh - prevLow) * 0.382);
		pivotLevel.levelValues[4] = (float) (pivotLevel.levelValues[2] - (prevHigh - prevLow) * 0.618);
		
		pivotLevel.levelValues[0] = (float) (pivotLevel.levelValues[2] + (prevHigh - prevLow) * 0.618);
		pivotLevel.levelValues[1] = (float) (pivotLevel.levelValues[2] + (prevHigh - prevLow) * 0.382);
		
		pivotLevel.levelLabels[3] = "S1";
		pivotLevel.levelLabels[4] = "S2";		
		pivotLevel.levelLabels[2] = "P";
		pivotLevel.levelLabels[0] = "R2";
		pivotLevel.levelLabels[1] = "R1";
	}

	/**
	 * Example with H 110, L 90 and C 100: P is 100, R1 = 200 - 90 = 110, S1 = 200 - 110 = 90, R2
	 * is 120 and S2 is 80.
	 */
	void fillClassicLevels(PivotLevels pivotLevels, float prevHigh, float prevLow, float prevClose) {
		
		// Classic Pivot
		
		float pivot = (prevHigh + prevLow + prevClose) / 3.0f;
		
		pivotLevels.levelValues[2] = pivot;
		float p2 = pivot * 2.0f;
		pivotLevels.levelValues[1] = p2 - prevLow;
		pivotLevels.levelValues[3] = p2 - prevHigh;
		pivotLevels.levelValues[0] = pivot + (prevHigh - prevLow);
		pivotLevels.levelValues[4] = pivot - (prevHigh - prevLow);
		
		pivotLevels.levelLabels[0] = "R2";
		pivotLevels.levelLabels[1] = "R1";
		pivotLevels.levelLabels[2] = "P";
		pivotLevels.levelLabels[3] = "S1";
		pivotLevels.levelLabels[4] = "S2";
	}

	/**
	 * The close counts twice. H 110, L 90 and C 100 give P = 400 / 4 = 100, R1 110, R2 120, S1 90
	 * and S2 80.
	 */
	void fillWoodieLevels(PivotLevels pivotLevels, float prevHigh, float prevLow, float prevClose) {

		// Woodie Pivot
		float pivot = (prevHigh + prevLow + prevClose * 2.0f) / 4.0f;
		
		pivotLevels.levelValues[2] = pivot;
		pivotLevels.levelValues[1] = 2.0f * pivot - prevLow;
		pivotLevels.levelValues[0] = pivot + prevHigh - prevLow;
		
		pivotLevels.levelValues[3] = 2.0f * pivot - prevHigh;
		pivotLevels.levelValues[4] = pivot - prevHigh + prevLow;
		
		pivotLevels.levelLabels[2] = "P";
		pivotLevels.levelLabels[1] = "R1";
		pivotLevels.levelLabels[0] = "R2";
		pivotLevels.levelLabels[3] = "S1";
		pivotLevels.levelLabels[4] = "S2";
	}
	
}
