/*
 * Plots parabolic SAR as one dot per visible bar: green while ShareData.sarTrend marks an up
 * trend, darker green by day, and red otherwise. The SAR values and pixel points are rebuilt only
 * when updateDataIfChanged reports a change, and later frames redraw the stored yBuffer. When
 * autoScale is set and a bar is selected, that bar's SAR value and the step settings are queued as
 * a pending title item in the same trend color.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.ChartSettings;
import app.settings.ShareData;
import app.util.DataUtil;
import app.view.CanvasPainter;

public class ParabolicChart extends StockChartView {
	public ParabolicChart(Context context, ChartOptions options) {
		super(context, options);
		
		setChartType(7);
	}
	
	@Override
	public void drawContent(CanvasPainter canvas) {
		
		if (getDataSet(3) == null) return;

		
		DataUtil.logTrace("----------------PARABOLLIC 1");
		
		ShareData data = getShare();
		
		if (updateDataIfChanged()) {
			// computeSar fills the static ShareData.sarLine, which fillCandlePoints reads on the
			// next line, so it must run first.
			data.computeSar();
			
			// Two floats per visible bar, an x and y pair, which is why drawing reads yBuffer[2 *
			// i] and yBuffer[2 * i + 1].
			yBuffer = ensureCapacity(yBuffer, 2 * visibleCount);
			fillCandlePoints(ShareData.sarLine, data.viewStart, yBuffer, visibleCount, false);
		}
		
		if (visibleCount == 0) return;
		
		float[] lineData = ShareData.sarLine;
		boolean[] trendData = ShareData.sarTrend;
		
		int nightUpColor = 0xFF00FF00;
		int dayUpColor = 0xFF006000;
		int nightDownColor = 0xFFFF0000;
		int dayDownColor = 0xFFFF0000;
		
		canvas.setColor(dayDownColor);
		DataUtil.dpToPxRounded(2.0f);
		for (int i = 0; i < visibleCount; i++) {
			
			// sarTrend and sarLine are indexed by absolute bar, so the visible index is offset by
			// viewStart here, while selIndex below is already absolute.
			if (trendData[i + data.viewStart]) { // up
				canvas.setColor(isNightMode() ? nightUpColor : dayUpColor);
			} else {
				canvas.setColor(isNightMode() ? nightDownColor : dayDownColor);
			}
			
			canvas.drawPoint(yBuffer[2 * i], yBuffer[2 * i + 1], 1.25f);
		}
		
		int selIndex = data.getSelectedIndex();

		if (autoScale && selIndex >= 0 && selIndex < data.getCandleCount()) {
			int textColor = dayDownColor;
			if (trendData[selIndex]) { // up
				textColor = isNightMode() ? nightUpColor : dayUpColor;
			} else {
				textColor = isNightMode() ? nightDownColor : dayDownColor;
			}
			
			String textValue = formatPrice(lineData[selIndex]);
			
			String outputText = String.format("#PSAR(%.2f,%.2f) %s", settings.sarStep, settings.sarMaxStep, textValue);
			
			ChartSettings.peekInstance().addPendingItem(outputText, textColor);
		}
	}
}
