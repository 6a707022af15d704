/*
 * Draws the awesome oscillator as a histogram. computeValues reads two periods from Settings and
 * has ShareData fill values. drawContent scales the visible slice to its own range and colours
 * each bar green or red against the bar before. Scaling and bar positions are rebuilt only when
 * updateDataIfChanged reports new data.
 */
package com.brivelio;

import android.content.Context;
import app.settings.Settings;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * BW-Awesome histogram, coloured green when a bar rises against the previous
 * one and red when it falls.
 */
public class BwAwesomeChart extends StockChartView {
    float[] values;
    float maxValue, minValue;

    public BwAwesomeChart(Context context, ChartOptions opts) {
        super(context, opts);
        this.chartType = 53;
        values = new float[ShareData.maxCandles];
    }

    void computeValues() {
        ShareData ds = getShare();
        // Returns before reading Settings when there are no candles, leaving earlier values in
        // place.
        if (ds.getCandleCount() == 0)
            return;
        int p1 = Settings.getInt("bwawesome_period1", 5);
        int p2 = Settings.getInt("bwawesome_period2", 34);
        // A stored 0 falls back to the default period; any other value, negative ones included,
        // goes to computeAwesome unchanged.
        if (p1 == 0) p1 = 5;
        if (p2 == 0) p2 = 34;
        ds.computeAwesome(p1, p2, values);
    }

    @Override
    public void drawContent(CanvasPainter painter) {
        ShareData data = getDataSet(3);
        if (data == null)
            return;
        ShareData ds = getShare();
        anchorX = 0;

        if (updateDataIfChanged()) {
            if (yBuffer == null)
                yBuffer = new float[10000];
            computeValues();
            // The minimum and maximum cover viewStart to viewEnd inclusive.
            maxValue = values[ds.viewStart];
            minValue = values[ds.viewStart];
            for (int i = ds.viewStart; i <= ds.viewEnd; i++) {
                if (values[i] > maxValue) maxValue = values[i];
                if (values[i] < minValue) minValue = values[i];
            }

            // Pixels per unit of value; pw is pixels per candle slot.
            double ph = getDrawingH() / (maxValue - minValue);
            double pw = ((float) getDrawingW()) / visibleCount;
            // Example: 300 pixels over 50 candles gives 6 * 2 / 3 = 4 pixel bars, and anything
            // below 1 is raised to 1.
            baseValue = ((float) getDrawingW() / visibleCount) * 2 / 3;
            if (baseValue < 1)
                baseValue = 1;
            float halfBar = baseValue / 2;

            for (int i = 0; i < visibleCount; i++) {
                int idx = ds.viewStart + i;
                // Left edge of the bar, half a bar before the slot position.
                yBuffer[i * 2] = (float) (anchorX + marginX + i * pw + getTranslateX() - halfBar);
                // Values map linearly from minValue at the bottom to maxValue at the top of the
                // drawing area.
                yBuffer[i * 2 + 1] = (float) (getMarginY() + getDrawingH() -
                        (values[idx] - minValue) * ph);
            }
        }

        // Colored histogram: green for rising values, red for falling.
        int green = 0xff00b020;
        int red = 0xffff0020;
        if (isNightMode()) {
            green = 0x9000ff00;
            red = 0xa0ff1212;
        }
        painter.setColor(0xff00ff00);

        // Bars are filled between their own point and this zero line.
        float zeroY = valueToY(0, minValue, maxValue);

        painter.setColor(getLineColor());
        painter.drawHLine(0, zeroY, getW() - 20);

        int prevColor = green;
        for (int i = 0; i < visibleCount; i++) {
            int idx = ds.viewStart + i;
            // The series' first bar has no predecessor and is skipped.
            if (idx <= 0) continue;

            int curColor;
            // A tie stays green; only NaN comparisons fall through to the previous colour.
            if (values[idx] >= values[idx - 1]) {
                curColor = green;
                prevColor = green;
            } else if (values[idx] < values[idx - 1]) {
                curColor = red;
                prevColor = red;
            } else {
                curColor = prevColor;
            }
            painter.setColor(curColor);
            painter.fillRect(yBuffer[i * 2], yBuffer[i * 2 + 1],
                    baseValue, zeroY - yBuffer[i * 2 + 1]);
        }

        // Label
        if (showLabels) {
            painter.setColor(0xffa0a0a0);
            painter.drawTextAligned(textPaint, "0", getW() - toPixels(2), 0 + getH(), 40);
        }

        footerText = null;
        drawAxes(painter);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);
        titles.add(new TitleEntry("BW-Awesome 5/34", getTextColor()));
        return titles;
    }
}
