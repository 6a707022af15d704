/*
 * Draws five Ichimoku lines over the price view. When the data changed, it recomputes them from
 * the three configured periods and maps each visible slice into screen points between the current
 * low and high, so the lines share the price bars' vertical scale. Every draw then strokes the
 * lines from the cached points, with the first two slightly thicker. When the title setting allows
 * and the selected candle is in range, it queues a title with the periods and the first two lines'
 * values at that candle, in the first line's color.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.ChartSettings;
import app.settings.Settings;
import app.settings.ShareData;
import app.view.CanvasPainter;

/**
 * Ichimoku Kinko Hyo behind the price bars: the conversion and base lines, the two cloud spans and
 * the lagging close, on the price chart's scale.
 */
public class IchimokuChart extends StockChartView {
    /**
     * Holds one cached point array per line, in the order of lines in drawContent, each with an x
     * and a y per visible candle.
     */
    float[][] points = new float[5][];

    public IchimokuChart(Context context, ChartOptions options) {
        super(context, options);
        setChartType(8);
    }

    @Override
    public void drawContent(CanvasPainter painter) {
        ShareData ds = getShare();
        if (ds == null) return;
        // This order must match colors and points: index 0 and 1 are drawn thicker, and index 0's
        // color is used for the title.
        float[][] lines = {ShareData.tenkanLine, ShareData.kijunLine, ShareData.spanA, ShareData.spanB, ShareData.chikouLine};
        if (updateDataIfChanged()) {
            ds.computeIchimoku((int) settings.ichimokuPeriod1, (int) settings.ichimokuPeriod2, (int) settings.ichimokuPeriod3);
            for (int k = 0; k < lines.length; k++) {
                points[k] = ensureCapacity(points[k], visibleCount * 2);
                fillLinePoints(lines[k], ds.viewStart, points[k], visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
            }
        }
        if (visibleCount == 0) return;
        int[] colors = {0xFF2060FF, 0xFFB00020, 0xFF00A040, 0xFFC04000, 0xFF808080};
        for (int k = 0; k < lines.length; k++) {
            painter.setColor(colors[k]);
            painter.drawPolyline(points[k], visibleCount, k < 2 ? 1.2f : 1.0f);
        }
        int i = ds.getSelectedIndex();
        // Both bounds are checked before the line arrays are indexed at i.
        if (Settings.getBoolean("ichi_show_title", true) && i >= 0 && i < ds.getCandleCount()) {
            ChartSettings.peekInstance().addPendingItem(String.format("#ICHI(%d,%d,%d) T:%s K:%s",
                    (int) settings.ichimokuPeriod1, (int) settings.ichimokuPeriod2, (int) settings.ichimokuPeriod3,
                    formatPrice(ShareData.tenkanLine[i]), formatPrice(ShareData.kijunLine[i])), colors[0]);
        }
    }
}
