/*
 * Draws the ADX line with +DI and -DI on one shared vertical scale. When updateDataIfChanged
 * reports new data, drawContent recomputes the indicator in ShareData and finds the highest of the
 * three series over the visible candles. It then maps each series to screen points and caches the
 * y of the 20 and 40 reference lines, and later frames reuse these buffers. getTitle and getTitles
 * read the same static arrays at the selected candle.
 */
package com.brivelio;

import android.content.Context;

import java.util.Locale;

import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;

import app.settings.ShareData;

/**
 * Draws ADX, +DI and -DI from the static ShareData arrays, recomputed through computeAdx
 * when the data changes.
 */
public class AdxView extends StockChartView {
	/**
	 * Pixel y of the 20 level, kept from the last recomputation until the data changes again.
	 */
	float line20Y;
	float line40Y;
	/**
	 * Point buffers for +DI and -DI, grown to two floats per visible candle.
	 */
	float [] plusDiValues,minusDiValues;

	public AdxView(Context context, ChartOptions options) {
		super(context, options);
		this.showBaseline = true;
		this.showLabels = true;
		this.chartType = 13;
	}

	@Override
	public void drawContent(CanvasPainter g) {
		final int h = getH();
		final int w = getW();
		if (isHiddenView())
			return;
		ShareData quote = getDataSet(3);
		if (quote == null)
			return;

		boolean updated = updateDataIfChanged();
		if (updated) {
			quote.computeAdx();
			// Each point takes two floats, so every buffer needs twice the visible candle count.
			final int needed = visibleCount * 2;
			this.yBuffer = ensureCapacity(yBuffer, needed);
			this.minusDiValues = ensureCapacity(minusDiValues, needed);
			this.plusDiValues = ensureCapacity(plusDiValues, needed);
			int viewStart = quote.viewStart;
			int viewEnd = quote.viewEnd;
			float adxPeak = 0;
			// viewEnd is inclusive, and the peak covers all three series so none of them is
			// clipped at the top.
			for (int i = viewStart; i <= viewEnd; ++i) {
				
				if (ShareData.plusDiLine[i] > adxPeak)
					adxPeak = ShareData.plusDiLine[i];
				if (ShareData.minusDiLine[i] > adxPeak)
					adxPeak = ShareData.minusDiLine[i];
				if (ShareData.adxLine[i] > adxPeak)
					adxPeak = ShareData.adxLine[i];
			}
			
			// Leaves 5 units of headroom above the peak, with a floor of 45 so the 40 line always
			// fits. A peak of 30 gives 45, and a peak of 60 gives 65.
			float topbound = adxPeak + 5;

			if (topbound < 45)
				topbound = 45;
			fillLinePoints(quote.plusDiLine, viewStart, plusDiValues, visibleCount, 0, topbound);
			fillLinePoints(quote.minusDiLine, viewStart, minusDiValues, visibleCount, 0, topbound);
			fillLinePoints(quote.adxLine, viewStart, yBuffer, visibleCount, 0, topbound);

			// Example: h = 450 with topbound 45 gives unit 10, so line20Y is 250 and line40Y is
			// 50.
			float unit = h / topbound;

			line20Y = (int) (h - unit * 20);
			line40Y = (int) (h - unit * 40);
		}

		// An empty view draws nothing, not even the reference lines.
		if (visibleCount == 0)
			return;
		if (animating) {
			drawGridLines(g);
		}

		g.setColor(getLabelColor());

		drawHLine(0, line20Y, w - toPixels(20), g);
		drawHLine(0, line40Y, w - toPixels(20), g);

		g.setColor(getLabelColor());
		drawLabel(g, "20", line20Y);

		drawLabel(g, "40", line40Y);

		g.setColor(getBorderColor());
		g.drawPolyline(yBuffer, visibleCount, 2);
		
		int pDiColor = isNightMode() ? 0xff00ff00 : 0xff00b020;
		int mDiColor = isNightMode() ? 0xffff1212 : 0xffff0020;

		g.setColor(pDiColor);
		g.drawPolyline(plusDiValues, visibleCount, 1.3f);

		g.setColor(mDiColor);
		g.drawPolyline(minusDiValues, visibleCount, 1.3f);

		footerText = null;
		drawAxes(g);
	}

	@Override
	public String getTitle() {
		ShareData quote = getDataSet(3);
		if (quote != null) {
			int quoteIndex = quote.getSelectedIndex();
			// Values come from the static arrays at the selected candle, and Locale.US keeps the
			// decimal point a dot.
			float adx = ShareData.adxLine[quoteIndex];
			float plus_di = ShareData.plusDiLine[quoteIndex];
			float minus_di = ShareData.minusDiLine[quoteIndex];

			return String.format(Locale.US, "ADX=%.1f; +DI=%.1f; -DI=%.1f", adx, plus_di, minus_di);
		}
		return "";
	}

	@Override
	public ObjectList getTitles() {
		ObjectList list = new ObjectList();
		ShareData quote = getShare();
		// Returns null when there is no share, where getTitle returns an empty string instead.
		if (quote == null)
			return null;
		int quoteIndex = quote.getSelectedIndex();
		float adx = ShareData.adxLine[quoteIndex];
		float plus_di = ShareData.plusDiLine[quoteIndex];
		float minus_di = ShareData.minusDiLine[quoteIndex];

		// The periods from settings are cast to int for display.
		String adxTitle = String.format(Locale.US, "ADX(%d)=%.1f", (int) settings.adxPeriod, adx);
		list.add(new TitleEntry(adxTitle, getTextColor()));
		
		String dmiTitle = String.format(Locale.US, "DMI(%d) +DI=%.1f", (int) settings.dmiPeriod, plus_di);
		list.add(new TitleEntry(dmiTitle, getTextColor()));
		
		String minusDiTitle = String.format(Locale.US, "-DI=%.1f", minus_di);
		list.add(new TitleEntry(minusDiTitle, getTextColor()));
		
		return list;
	}
}
