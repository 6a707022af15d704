/*
 * Draws MACD in its own panel. computeSeries runs only when the data changed: it computes the
 * three series on the shared data, then caches screen points for the line and signal, histogram
 * offsets, the zero line's y and the scale. drawContent then draws the zero line, one histogram
 * bar per candle from it, and the two lines on top. The scale fits the largest absolute value in
 * the visible range, so both positive and negative values fit around the middle.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.ShareData;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * MACD: the line, its signal and their difference as a histogram, around a zero line in the middle
 * of the view.
 */
public class MacdChart extends StockChartView {
    /**
     * Holds, per candle, an x and a height relative to zeroY rather than an absolute y.
     */
    float[] histogram;
    /**
     * zeroY is the panel's middle; scale is pixels per unit of MACD, and 0 when every visible
     * value is 0.
     */
    float zeroY, scale;

    public MacdChart(Context context, ChartOptions options) {
        super(context, options);
        chartType = 9;
    }

    void computeSeries() {
        ShareData ds = getShare();
        ds.computeMacd((int) settings.macdFast, (int) settings.macdSlow, (int) settings.macdSignal);
        float max = 0;
        for (int i = ds.viewStart; i <= ds.viewEnd; i++) {
            max = Math.max(max, Math.max(Math.abs(ShareData.macdLine[i]), Math.abs(ShareData.macdSignal[i])));
            max = Math.max(max, Math.abs(ShareData.macdHist[i]));
        }
        zeroY = getH() / 2f;
        // Each side of zero gets half the drawing height less an 18 pixel margin: with a drawing
        // height of 218 and a largest value of 2, scale is 50, so a value of 2 sits 100 above the
        // middle. A zero maximum gives scale 0, which flattens everything onto the zero line
        // instead of dividing by zero.
        scale = max == 0 ? 0 : (getDrawingH() - 18) / (2 * max);
        yBuffer = ensureCapacity(yBuffer, visibleCount * 2);
        zBuffer = ensureCapacity(zBuffer, visibleCount * 2);
        histogram = ensureCapacity(histogram, visibleCount * 2);
        // Each candle gets an equal slot across the drawing width; x is the slot's left edge,
        // shifted by the margin and the current translation.
        float sep = (float) getDrawingW() / visibleCount;
        for (int i = 0; i < visibleCount; i++) {
            float x = marginX + i * sep + getTranslateX();
            yBuffer[2 * i] = zBuffer[2 * i] = histogram[2 * i] = x;
            // Screen y grows downward, so positive values are subtracted to rise above zero.
            yBuffer[2 * i + 1] = zeroY - ShareData.macdLine[ds.viewStart + i] * scale;
            zBuffer[2 * i + 1] = zeroY - ShareData.macdSignal[ds.viewStart + i] * scale;
            // The negated value becomes fillRect's height from zeroY, so a positive histogram
            // value gives a negative height.
            histogram[2 * i + 1] = -ShareData.macdHist[ds.viewStart + i] * scale;
        }
    }

    @Override
    public void drawContent(CanvasPainter canvas) {
        if (isHiddenView() || getShare() == null) return;
        if (updateDataIfChanged()) computeSeries();
        if (visibleCount == 0) return;
        if (animating) drawGridLines(canvas);
        canvas.setColor(getLineColor());
        canvas.drawLine(0, zeroY, getAxisWidth(), zeroY);
        canvas.setColor(getLabelColor());
        drawLabel(canvas, "0", zeroY);
        float barWidth = (float) getDrawingW() / visibleCount * 2.0f / 3.0f;
        for (int i = 0; i < visibleCount; i++) {
            // A negative offset, meaning a positive histogram value, takes the first color; a
            // negative value takes the second.
            canvas.setColor(histogram[2 * i + 1] < 0 ? 0xFF00C020 : 0xFFFF0020);
            canvas.fillRect(histogram[2 * i], zeroY, barWidth, histogram[2 * i + 1]);
        }
        canvas.setColor(0xFF6060FF);
        canvas.drawPolyline(yBuffer, visibleCount, 2.0f);
        canvas.setColor(0xFFFF0000);
        canvas.drawPolyline(zBuffer, visibleCount, 1.3f);
        footerText = null;
        drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(3);
        int i = getDataSet(3).getSelectedIndex();
        if (i < 0) return titles;
        titles.add(new TitleEntry(String.format("MACD(%d,%d,%d) HIS=%.2f", (int) settings.macdFast, (int) settings.macdSlow,
                (int) settings.macdSignal, ShareData.macdHist[i]), getTextColor()));
        titles.add(new TitleEntry(String.format("MACD: %.2f", ShareData.macdLine[i]), 0xFF6060FF));
        titles.add(new TitleEntry(String.format("Sig: %.2f", ShareData.macdSignal[i]), 0xFFFF0000));
        return titles;
    }
}
