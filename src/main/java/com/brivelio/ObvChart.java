/*
 * Draws On Balance Volume. When the data changed, it recomputes the series, finds its minimum and
 * maximum over the visible candles and maps the slice into screen points between them, so the line
 * fills the panel height. Each draw strokes the cached points and the axes. The title shows the
 * value at the selected candle.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.ShareData;
import app.util.DataUtil;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * On Balance Volume, as a line scaled to its visible range.
 */
public class ObvChart extends StockChartView {
    public ObvChart(Context context, ChartOptions options) {
        super(context, options);
        chartType = 24;
    }

    @Override
    public void drawContent(CanvasPainter canvas) {
        ShareData ds = getShare();
        if (isHiddenView() || ds == null) return;
        if (updateDataIfChanged()) {
            ds.computeObv();
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int i = ds.viewStart; i <= ds.viewEnd; i++) {
                min = Math.min(min, ShareData.obvLine[i]);
                max = Math.max(max, ShareData.obvLine[i]);
            }
            // A flat range, such as a single candle or a constant series, is widened by one so the
            // mapping never divides by zero.
            if (max <= min) max = min + 1;
            yBuffer = ensureCapacity(yBuffer, visibleCount * 2);
            fillLinePoints(ShareData.obvLine, ds.viewStart, yBuffer, visibleCount, min, max);
        }
        if (visibleCount == 0) return;
        if (animating) drawGridLines(canvas);
        canvas.setColor(getBorderColor());
        canvas.drawPolyline(yBuffer, visibleCount, 1.5f);
        footerText = null;
        drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);
        int i = getDataSet(3).getSelectedIndex();
        // The value is passed multiplied by 1000, so a stored 12.5 is formatted from 12500.
        if (i >= 0) titles.add(new TitleEntry("OBV: " + DataUtil.formatGrouped(ShareData.obvLine[i] * 1000.0), getTextColor()));
        return titles;
    }
}
