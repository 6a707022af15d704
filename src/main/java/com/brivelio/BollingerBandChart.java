/*
 * Draws Bollinger bands on the price scale. When data changes, it has ShareData compute the bands
 * into the static bollingerUpper and bollingerLower arrays. It maps the visible slice to screen
 * points and builds a midline and a closed fill polygon from them. Each draw fills the polygon,
 * then draws the dashed midline and both bands. When autoScale is on and a bar is selected, it
 * also queues a text item with that bar's band values.
 */
package com.brivelio;

import android.content.Context;
import app.settings.ChartSettings;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;

public class BollingerBandChart extends StockChartView {
    float[] midBand;
    int fillColor;
    float[] upperBand;
    float[] lowerBand;
    /**
     * Polygon outline as x,y pairs: upper band left to right, a joining point, then lower band
     * right to left.
     */
    float[] fillPoints;
    int fillCount;

    public BollingerBandChart(Context context, ChartOptions opts) {
        super(context, opts);
        this.setChartType(6);
        // Translucent fill used only in night mode; day mode uses a fainter fixed colour.
        fillColor = 0x20f8d4cf;
        upperBand = null;
        lowerBand = null;
        fillPoints = null;
        fillCount = 0;
    }

    @Override
    public void drawContent(CanvasPainter painter) {
        ShareData data = getDataSet(3);
        if (data == null)
            return;
        ShareData ds = getShare();
        if (ds == null)
            return;
        if (updateDataIfChanged()) {
            ds.computeBollinger();
            // Each band needs visibleCount x,y pairs; the extra 10 floats are slack, and
            // fillPoints holds both bands plus one joining point.
            upperBand = ensureCapacity(upperBand, visibleCount * 2 + 10);
            lowerBand = ensureCapacity(lowerBand, visibleCount * 2 + 10);
            midBand = ensureCapacity(midBand, visibleCount * 2 + 10);
            fillPoints = ensureCapacity(fillPoints, visibleCount * 4 + 10);
            // Both bands are mapped with the current price range, so they share the candle chart's
            // vertical scale.
            fillLinePoints(ShareData.bollingerUpper, ds.viewStart, upperBand, visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
            fillLinePoints(ShareData.bollingerLower, ds.viewStart, lowerBand, visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
            int numPoints = 0;
            for (int i = 0; i < visibleCount; i++) {
                fillPoints[numPoints++] = upperBand[i * 2];
                fillPoints[numPoints++] = upperBand[i * 2 + 1];
                // The midline reuses the lower band's x positions, and its y is the average of the
                // two band y values cut to a short. Example: 100.0 and 151.0 give 125.5, stored as
                // 125.
                midBand[i * 2] = lowerBand[i * 2];
                midBand[i * 2 + 1] = (short) ((upperBand[i * 2 + 1] + lowerBand[i * 2 + 1]) / 2);
            }
            if (visibleCount > 0) {
                // Joining point at the last bar: upper band x with lower band y, before the lower
                // band is walked back.
                fillPoints[numPoints++] = upperBand[(visibleCount - 1) * 2];
                fillPoints[numPoints++] = lowerBand[(visibleCount - 1) * 2 + 1];
            }
            for (int i = visibleCount - 1; i >= 0; i--) {
                fillPoints[numPoints++] = lowerBand[i * 2];
                fillPoints[numPoints++] = lowerBand[i * 2 + 1];
            }
            // Example: visibleCount 3 gives 3 + 1 + 3 = 7 points, 14 floats, within the 22
            // reserved.
            fillCount = numPoints / 2;
        }
        // With nothing visible, the buffers may still be rebuilt, but nothing is painted.
        if (visibleCount == 0)
            return;
        getW();
        getH();
        painter.setColor(isNightMode() ? fillColor : 0x10000000);
        painter.fillPolygon(fillPoints, fillCount);
        painter.setColor(0xa00080ff);
        painter.drawDashedPolyline(midBand, visibleCount, 0.7f);
        painter.setColor(isNightMode() ? 0xff253992 : 0x80000000);
        painter.drawPolyline(upperBand, visibleCount, 1.0f);
        painter.drawPolyline(lowerBand, visibleCount, 1.0f);
        int hotIndex = ds.getSelectedIndex();
        // The band arrays are indexed by absolute bar index, so the selection must lie within the
        // candle count.
        if (autoScale && hotIndex >= 0 && hotIndex < ds.getCandleCount()) {
            String topStr = formatPrice(ShareData.bollingerUpper[hotIndex]);
            String bottomStr = formatPrice(ShareData.bollingerLower[hotIndex]);
            // Period and deviation are cut to int for the label text.
            ChartSettings.peekInstance().addPendingItem(
                                                         String.format("#BB(%d,%d) U:%s L:%s", (int) settings.bollingerPeriod, (int) settings.bollingerDeviation, topStr, bottomStr),
                                                         isNightMode() ? 0xffb0b0b0 : 0xb0000000);
        }
    }
}
