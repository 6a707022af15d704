/*
 * Plots the stock's relative strength against a market index loaded by name. On a data change,
 * drawContent reads the index series into reusable arrays, compresses them to match a weekly or
 * monthly period, has the data set compute rsLine and rsAverage, and converts both to pixel
 * points. Every frame then draws the 100 reference line and the two polylines from the stored
 * buffers.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.Settings;
import app.settings.ShareData;
import app.settings.ShareLoader;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * Plots ShareData.rsLine and rsAverage for the visible range, with a reference line at 100.
 * Both use the min and max of rsLine.
 */
public class RsChart extends StockChartView {

	/**
	 * These keep the last computed bounds, and the 100 reference line is scaled with them on every
	 * frame.
	 */
	float minRs = 0;
	float maxRs = 0;
	
	float scratch[] = new float[10];	  
	
	float[] high = null;
	float[] low = null;
	float[] open = null;
	float[] close = null;
	int[] times = null;
	int[] volume = null;
	
	public RsChart(Context context, ChartOptions options) {
		super(context, options);
		
		chartType = 42;
		
		// Allocated once at ShareData.maxCandles and reused by every reload, with the loaded count
		// tracked separately in recordCount.
		open = new float[ShareData.maxCandles];
		high = new float[ShareData.maxCandles];
		low = new float[ShareData.maxCandles];
		close = new float[ShareData.maxCandles];
		times = new int[ShareData.maxCandles];
		volume = new int[ShareData.maxCandles];
		
	}
	
	@Override
	public void drawContent(CanvasPainter g) {
		
		getH();
		getW();
		
		if (isHiddenView()) return;
		
		ShareData dataSet = getDataSet(3);
		
		if (dataSet == null) return;
		
		if (updateDataIfChanged()) {
			// 1. LOAD DATASET

			String indexName = "^VNINDEX";
			// The argument order is high, low, open, close, unlike the compress calls below.
			int recordCount = ShareLoader.getInstance().readSeries(indexName, 0, high, low, open, close, volume, times);

			if (dataSet.periodSetting == ShareData.PERIOD_WEEKLY) {
				// Each compress call returns the new bar count, which replaces recordCount for the
				// computation below.
				recordCount = ShareData.compressBars(low, high, close, open, times, volume, recordCount);
			} else if (dataSet.periodSetting == ShareData.PERIOD_MONTHLY) {
				recordCount = ShareData.compressByMonth(low, high, close, open, times, volume, recordCount);
			}

			// The rs_period setting, default 5, is read again in getTitles, so the title shows the
			// same length.
			int avgLength = Settings.getInt("rs_period", 5);
			dataSet.computeRelativeStrength(high, recordCount, avgLength);
			
			// Min and max are seeded from the first visible value. rsAverage is not included, so
			// its line can pass the bounds.
			for (int iy = dataSet.viewStart; iy <= dataSet.viewEnd; iy++) {
				if (iy == dataSet.viewStart) {
					minRs = maxRs = ShareData.rsLine[iy];
				}
				
				if (ShareData.rsLine[iy] < minRs) {
					minRs = ShareData.rsLine[iy];
				}
				
				if (ShareData.rsLine[iy] > maxRs) {
					maxRs = ShareData.rsLine[iy];
				}
			}
			
			yBuffer = ensureCapacity(yBuffer, 2 * visibleCount);
			zBuffer = ensureCapacity(zBuffer, 2 * visibleCount);
			
			fillLinePoints(ShareData.rsLine, dataSet.viewStart, yBuffer, visibleCount, minRs, maxRs);
			fillLinePoints(ShareData.rsAverage, dataSet.viewStart, zBuffer, visibleCount, minRs, maxRs);
		}
		
		if (visibleCount == 0) return;
		
		if (animating) drawGridLines(g);
		
		// A one-value series run through fillLinePoints gives one x and y pair. y[1] is the row
		// for 100, placed with the same bounds as the lines.
		float[] data = new float[]{100};
		float[] y = new float[]{0, 0};
		
		fillLinePoints(data, 0, y, 1, minRs, maxRs);	
		
		g.setColor(getLabelColor()); 
		drawHLine(0, y[1], getAxisWidth(), g);
		
		g.drawTextAligned(textPaint, "100", getAxisWidth(), y[1], 2);
		
		g.setColor(getBorderColor());
		g.drawPolyline(yBuffer, visibleCount, 1.5f);
		
		g.setColor(isNightMode() ? 0xFFFF00FF : 0xFF800080);
		g.drawPolyline(zBuffer, visibleCount, 1);
		
		drawAxes(g);
	}
	
	@Override
	public ObjectList getTitles() {
		
		ObjectList titles = new ObjectList(1);
		
		ShareData data = getDataSet(3);
		
		if (data != null && data.getSelectedIndex() >= 0) {
			int index = data.getSelectedIndex();
			// rsLine is indexed by the absolute selected bar, as in drawContent's scan.
			float percent = ShareData.rsLine[index];
			
			String text = String.format("RS(%d): %.4f", Settings.getInt("rs_period", 5), percent);
			
			titles.add(new TitleEntry(text, getTextColor()));
		}
		
		return titles;
	}
}
