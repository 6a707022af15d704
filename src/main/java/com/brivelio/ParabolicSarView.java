/*
 * Draws a polyline through the turning points that ShareData.computeZigZag returns for the step in
 * settings.zigzagStep. Each point is placed at its candle's x and its closing price. The points
 * are recomputed only when updateDataIfChanged reports new data, and later frames redraw the
 * cached buffer of pointCount points.
 */
package com.brivelio;

import android.content.Context;
import android.graphics.Color;

import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.IntList;

import app.settings.ShareData;

public class ParabolicSarView extends StockChartView {
	float accelerationFactor;
	IntList sarPoints;
	int pointCount;

	public ParabolicSarView(Context context, ChartOptions options) {
		super(context, options);
		this.chartType = 19;
	}

	public void updateSar() {
		ShareData quote = getDataSet(3);
		if (quote == null)
			return;
		sarPoints = null;
		// The step comes from settings.zigzagStep, and the returned points are candle indices.
		accelerationFactor = settings.zigzagStep;
		sarPoints = quote.computeZigZag(accelerationFactor, false);
		return;
	}

	@Override
	public void drawContent(CanvasPainter g) {
		if (isHiddenView())
			return;
		ShareData quote = getDataSet(3);
		if (quote == null)
			return;

		boolean updated = updateDataIfChanged();
		if (updated)
			pointCount = 0;
		if (updated && visibleCount > 0) {
			updateSar();

			int needed = (visibleCount + 10) * 2;
			yBuffer = ensureCapacity(yBuffer, needed);
			visibleCount = 0;
			if (sarPoints == null || sarPoints.size() <= 0)
				;
			else {
				quote.getCurrentLow();
				getDrawingH();
				getDrawingW();

				// start from the point just before the first visible bar, or from the last point
				// when every point lies before the view
				int firstIdx = sarPoints.size() - 1;
				// Example: points at candles 3, 10 and 25 with viewStart 12 start drawing from 10,
				// so the line enters from the left edge.
				for (int i = 0; i < sarPoints.size(); ++i) {
					if (sarPoints.get(i) >= quote.viewStart) {
						firstIdx = i - 1;
						break;
					}
				}
				
				// A first point that is already visible leaves -1, which is clamped here.
				if (firstIdx < 0) {
					firstIdx = 0;
				}

				visibleCount = 0;
				for (int i = firstIdx; i < sarPoints.size(); ++i) {
					int sarPoint = sarPoints.get(i);
					float x = indexToX(sarPoint);
					yBuffer[2 * pointCount] = (short) x;
					float price = quote.closeAt(sarPoints.get(i));
					float y = priceToY(price);
					yBuffer[2 * pointCount + 1] = (short) y;
					++pointCount;
					// Stops after the first point past the right edge, so the line still runs
					// off-screen.
					if (yBuffer[2 * (pointCount - 1)] > getW())
						break;
				}
			}
		}

		if (pointCount > 0) {
			int clr = isNightMode() ? Color.CYAN : 0xff800080;
			g.setColor(clr);
			g.drawPolyline(yBuffer, pointCount, 1.5f);
		}
	}
}
