/*
 * Builds a volume oscillator panel. computeSeries asks ShareData for the oscillator and signal
 * lines, writes their difference into the shared static histogram array, scales the visible window
 * around a fixed zero row and stores pixel arrays in fields. drawContent calls it only when
 * updateDataIfChanged reports a change and otherwise redraws the stored points. getTitles reads
 * the same static arrays at the selected bar.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.ShareData;
import app.util.DataUtil;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * Draws two lines from ShareData.pvoLine and ShareData.pvoSignalLine, plus a histogram of their
 * difference. All three sit around a horizontal zero line at half the view height.
 */
public class PvoChart extends StockChartView {
	
	float[] firstLinePoints;
	float[] secondLinePoints;
	float[] barPoints;
	float[] barHeights;
	/**
	 * Pixel row of value zero, shared by the zero line, the label and every histogram bar.
	 */
	float zeroY;
	float scale = 0.0f;
	float maxValue = -99999.0f;
	float minValue = 99999.0f;
	
	public PvoChart(Context context, ChartOptions options) {
		super(context, options);
		chartType = 34;
	}
	
	void computeSeries() {
		ShareData data = getShare();
		// The results are read below from the static arrays pvoHist, pvoLine and pvoSignalLine, so
		// this call must come first.
		data.computeVolumeOscillator((int)settings.pvoSignal, (int)settings.pvoFast, (int)settings.pvoSlow);
		
		float macdHisBuffer[] = ShareData.pvoHist;
		float macdLine[] = ShareData.pvoLine;
		float signalLine[] = ShareData.pvoSignalLine;
		// The histogram is filled for every candle, which covers any absolute index getTitles may
		// read.
		for (int i = 0; i < data.getCandleCount(); i++) {
			macdHisBuffer[i] = macdLine[i] - signalLine[i];
		}
				
		int volumeLinePointCount = visibleCount;
		
		firstLinePoints = ensureCapacity(firstLinePoints, 2 * volumeLinePointCount);
		secondLinePoints = ensureCapacity(secondLinePoints, 2 * volumeLinePointCount);
		barPoints = ensureCapacity(barPoints, 2 * volumeLinePointCount);
		barHeights = ensureCapacity(barHeights, 1 * volumeLinePointCount);
		
		float sep = (float)getDrawingW() / volumeLinePointCount;
		
		for (int i = 0; i < volumeLinePointCount; i++) {
			if (macdLine[i + data.viewStart] > maxValue) maxValue = macdLine[i + data.viewStart];
			if (macdLine[i + data.viewStart] < minValue) minValue = macdLine[i + data.viewStart];
		}
		
		for (int i = 0; i < volumeLinePointCount; i++) {
			if (signalLine[i + data.viewStart] > maxValue) maxValue = signalLine[i + data.viewStart];
			if (signalLine[i + data.viewStart] < minValue) minValue = signalLine[i + data.viewStart];
		}
		
		// Example: a visible max of 30 and min of -50 make minValue 50 and range 100, so scale is
		// drawingH / 100. A value of 50 then lands drawingH / 2 from the zero row.
		if (maxValue < 0) maxValue = 0;
		if (minValue < 0) minValue = -minValue;
		
		float range = DataUtil.absFloat(DataUtil.absFloat(maxValue) > DataUtil.absFloat(minValue) ? maxValue : minValue) * 2.0f;
		
		int drawingH = getDrawingH() - 18;
		
		int yMin = getH() / 2;
	
		// A range of 0 means every visible value is zero, so the points sit on the zero row
		// whatever scale holds.
		if (range != 0) {
			yMin = getH() / 2;
			scale = drawingH / range;
		}
		
		zeroY = yMin;
				
		for (int i = 0; i < volumeLinePointCount; i++) {
			float value = macdLine[i + data.viewStart];
			float value2 = signalLine[i + data.viewStart];
			// Casting to short truncates each pixel position toward zero.
			firstLinePoints[2 * i + 1] = (short)(yMin - value * scale);
			secondLinePoints[2 * i + 1] = (short)(yMin - value2 * scale);
		}
		
		for (int i = 0; i < volumeLinePointCount; i++) {
			firstLinePoints[2 * i]  = (short)(marginX + i * sep + getTranslateX());
			secondLinePoints[2 * i] = firstLinePoints[2 * i];
		}
		
		// ==== HIS
		
		{
			maxValue = 0.0f;
			
			for (int i = 0; i < volumeLinePointCount; i++) {
				if (DataUtil.absFloat(macdHisBuffer[i + data.viewStart]) > maxValue) maxValue = DataUtil.absFloat(macdHisBuffer[i + data.viewStart]);
			}
			
			float hisRange = maxValue * 2.0f;
			int halfDrawingH = getDrawingH() / 2;
			
			int sign = maxValue > 0 ? 1 : maxValue == 0 ? 0 : -1;
			
			for (int i = 0; i < volumeLinePointCount; i++) {
				if (hisRange != 0) {
					// Bars use the line scale, not hisRange, so they share the lines' units. A
					// positive histogram value gives a negative height, so the bar rises above the
					// zero row.
					barHeights[i] = (short)(-macdHisBuffer[i + data.viewStart] * scale);
				} else {
					barHeights[i] = 0;
				}
				
				// keep a visible one pixel bar for zero height
				if (barHeights[i] == 0) {
					if (macdHisBuffer[i + data.viewStart] > 0) {
						barHeights[i] = -1;
					} else {
						barHeights[i] = +1;
					}
				}
						
				barPoints[2 * i]  = (short)(marginX + i * sep + getTranslateX());				
				// Every bar starts on the zero row and extends by its signed height.
				barPoints[2 * i + 1] = (short)(yMin);
			}
		}
	}
	
	@Override
	public void drawContent(CanvasPainter canvas) {
		
		if (isHiddenView()) return;

		if (getDataSet(3) == null) return;
		
		if (updateDataIfChanged()) {
			computeSeries();
		}
		
		if (visibleCount == 0) return;
		
		if (animating) drawGridLines(canvas);
		
		canvas.setColor(getLineColor());
		canvas.drawLine(0, zeroY, getAxisWidth(), zeroY);
		
		canvas.setColor(getLabelColor());

		drawLabel(canvas, "0", zeroY);
		
		// draw bars
		
		float barWidth = (float)getDrawingW() / visibleCount * 2.0f / 3.0f;
		
		int dayUpColor = 0xff00b020;
		int dayDownColor = 0xffff0020;
		int nightUpColor = 0xff00ff00;
		int nightDownColor = 0xffff1212;
		
		int upColor = isNightMode() ? nightUpColor : dayUpColor;
		int downColor = isNightMode() ? nightDownColor : dayDownColor;
		for (int i = 0; i < visibleCount; i++) {
			// A negative height, which comes from a positive histogram value, picks the up color.
			if (barHeights[i] < 0) {
				canvas.setColor(upColor);
			} else {
				canvas.setColor(downColor);
			}
			
			canvas.fillRect(barPoints[2 * i], barPoints[2 * i + 1], barWidth, barHeights[i]);
		}

		// draw pvo line
		
		canvas.setColor(0xFF6060FF);
		canvas.drawPolyline(firstLinePoints, visibleCount, 2.0f);
		
		canvas.setColor(0xFFFF0000);
		canvas.drawPolyline(secondLinePoints, visibleCount, 1.3f);

		footerText = null;
		
		drawAxes(canvas);
	}

	@Override
	public ObjectList getTitles() {
		
		ObjectList titles = new ObjectList(5);
		StringBuffer sbuf = DataUtil.getSharedBuffer();
		
		// Returns an empty list when nothing is selected. The index is absolute and reads the
		// static arrays that computeSeries fills.
		int index = getDataSet(3).getSelectedIndex();
		if (index < 0) return titles;
		float macdHisValue = ShareData.pvoHist[index];
		float macdValue = ShareData.pvoLine[index];
		float signalValue= ShareData.pvoSignalLine[index];
		
		sbuf.append(String.format("PVO: (%d, %d, %d) HIS=%.2f", (int)settings.pvoFast, (int)settings.pvoSlow, (int)settings.pvoSignal, macdHisValue));
		titles.add(new TitleEntry(sbuf.toString(), getTextColor()));

		sbuf.setLength(0);
		sbuf.append(String.format("PVO: %.2f", macdValue));
		titles.add(new TitleEntry(sbuf.toString(), isNightMode() ? 0xFF6060FF : 0xFF0000FF));
		
		sbuf.setLength(0);
		sbuf.append(String.format("Sig: %.2f", signalValue));
		titles.add(new TitleEntry(sbuf.toString(), 0xFFFF0000));
		
		return titles;
	}

}
