/*
 * Draws the Aroon indicator in one of two forms, picked by the chart type given to the
 * constructor. One form draws the up and down lines on a 0 to 100 scale. The other draws the
 * oscillator on a -100 to 100 scale, with filled areas about the zero level. Both paths call
 * computeAroon into full-length arrays only when updateDataIfChanged reports new data, then map
 * the visible part into point buffers; getTitles reads the same arrays at the selected candle.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;

import app.settings.ShareData;

/**
 * One view serves two chart types. Type 38 draws Aroon up and down, type 43 draws the oscillator,
 * and any other type draws nothing.
 */
public class AroonView extends StockChartView {
	/**
	 * Screen point buffers for the visible candles; levelY holds the x,y pairs of the reference
	 * levels.
	 */
	float[] aroonUp, aroonDown, levelY, aroonOscillator;
	float[] upValues, downValues, oscillatorValues;

	public AroonView(Context context, ChartOptions options, int type) {
		super(context, options);

		// Sized to maxCandles because getTitles indexes these arrays by candle, and until the
		// first update they hold zeros.
		upValues = new float[ShareData.maxCandles];
		downValues = new float[ShareData.maxCandles];
		oscillatorValues = new float[ShareData.maxCandles];
		// Room for five level points, of which three are used.
		levelY = new float[10];

		this.chartType = type;
		this.baseOffset = 1.5f;
	}

	protected void drawAroon(CanvasPainter g) {

		boolean updated = updateDataIfChanged();
		
		if (updated) {
			ShareData stockData = getShare();
			stockData.computeAroon(upValues, downValues, oscillatorValues, (int) settings.aroonPeriod);
			aroonUp = ensureCapacity(aroonUp, visibleCount * 2);
			aroonDown = ensureCapacity(aroonDown, visibleCount * 2);
			aroonOscillator = ensureCapacity(aroonOscillator, visibleCount * 2);
			fillLinePoints(upValues, stockData.viewStart, aroonUp, visibleCount, 0, 100);
			fillLinePoints(downValues, stockData.viewStart, aroonDown, visibleCount, 0, 100);

			float range = 100;

			float[] levels = { 30, 50, 70 };
			fillLinePoints(levels, 0, levelY, levels.length, 0, range);
		}

		if (animating) {
			drawGridLines(g);
		}
		
		// Level positions are recomputed on every frame, outside the update branch.
		String[] labels = { "30", "50", "70" };
		float[] levels = { 30, 50, 70 };
		fillLinePoints(levels, 0, levelY, levels.length, 0, 100);

		for (int i = 0; i < labels.length; ++i) {
			// The y of level i sits at index 2 * i + 1 of levelY.
			drawHLine(0, levelY[2 * i + 1], getW() - toPixels(20), g);

			g.setColor(getLabelColor());
			drawLabel(g, labels[i], levelY[2 * i + 1]);
		}

		g.setColor(isNightMode() ? 0xff00ff00 : 0xff00a000);
		g.drawPolyline(aroonUp, visibleCount, baseOffset);

		g.setColor(isNightMode() ? 0xffff00ff : 0xff800080);
		g.drawPolyline(aroonDown, visibleCount, baseOffset);
		footerText = null;
		drawAxes(g);
	}

	protected void drawAroonOscillator(CanvasPainter g) {
		boolean updated = updateDataIfChanged();
	
		if (updated) {

			ShareData stockData = getShare();
			stockData.computeAroon(upValues, downValues, oscillatorValues, (int) settings.aroonPeriod);
			aroonOscillator = ensureCapacity(aroonOscillator, visibleCount * 2);
			// The oscillator uses a symmetric -100 to 100 scale, so 0 sits midway between the
			// extremes.
			fillLinePoints(oscillatorValues, stockData.viewStart, aroonOscillator, visibleCount, -100, 100);
		}

		if (animating) {
			drawGridLines(g);
		}

		float[] levels = { -50, 0, 50 };
		String[] labels = { "-50", "0", "50" };
		fillLinePoints(levels, 0, levelY, levels.length, -100, 100);
		for (int i = 0; i < labels.length; ++i) {

			drawHLine(0, levelY[2 * i + 1], getAxisWidth(), g);

			g.setColor(getLabelColor());
			drawLabel(g, labels[i], levelY[2 * i + 1]);
		}

		// levelY[3] is the y of the middle level 0, and it is passed as the baseline to both area
		// fills.
		drawAreaTop(g, aroonOscillator, visibleCount, levelY[3]);
		drawAreaMid(g, aroonOscillator, visibleCount, levelY[3]);
		// draw aroonOscillator
		g.setColor(getBorderColor());
		g.drawPolyline(aroonOscillator, visibleCount, 2);
		footerText = null;
		drawAxes(g);
	}

	@Override
	public void drawContent(CanvasPainter g) {
		ShareData stockData = getDataSet(3);

		if (stockData == null)
			return;

		if (this.chartType == 38) {
			drawAroon(g);
		}
		if (this.chartType == 43) {
			drawAroonOscillator(g);
		}
	}

	@Override
	public ObjectList getTitles() {
		ObjectList list = new ObjectList(3);
		ShareData quote = getDataSet(3);
		// Returns an empty list, not null, when no data set is loaded.
		if (quote == null)
			return list;
		int quoteIndex = quote.getSelectedIndex();
		String title = "";
		if (chartType == 38) {
			// The title follows the chart type, and String.format here uses the default locale.
			title = String.format("Aroon(%d): Up: %.1f    Down: %.1f", (int) settings.aroonPeriod, upValues[quoteIndex], downValues[quoteIndex]);
			list.add(new TitleEntry(title, getTextColor()));
		} else if (chartType == 43) {
			title = String.format("AroonOscillator(%d): %.1f", (int) settings.aroonPeriod, oscillatorValues[quoteIndex]);
			list.add(new TitleEntry(title, getTextColor()));
		}
		
		return list;
	}
}
