/*
 * Draws the accelerator oscillator as a histogram. computeValues reads three periods from Settings
 * and has ShareData fill values. drawContent scales the visible slice between its own minimum and
 * maximum into bar positions, then colours each bar by comparing it with the bar before. Values,
 * range and positions are recomputed only when updateDataIfChanged reports new data; colours and
 * the zero line are worked out on every draw.
 */
package com.brivelio;

import android.content.Context;
import app.settings.BarRecord;
import app.settings.Settings;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * BW-Accelerator histogram. A bar is drawn in the rising colour when its value
 * is not below the previous bar's value, and in the falling colour otherwise.
 */
public class BwAcceleratorChart extends StockChartView {
    /**
     * One value per candle, sized to ShareData.maxCandles and indexed by absolute bar index.
     */
    float[] values;
    /**
     * Range of the visible values, set on each data change and reused every draw to place the zero
     * line.
     */
    float maxValue, minValue;

    public BwAcceleratorChart(Context context, ChartOptions opts) {
        super(context, opts);
        this.chartType = 55;
        values = new float[ShareData.maxCandles];
    }

    void computeValues() {
        ShareData ds = getShare();
        // With no candles, values keeps whatever the previous computation left.
        if (ds.getCandleCount() == 0)
            return;

        int count = ds.getCandleCount();
        float[] acValues = ShareData.scratchB;
        float[] prevGradient = ShareData.scratchC;
        float[] gradientValues = ShareData.scratchD;
        BarRecord candle = new BarRecord();

        for (int i = 0; i < count; i++) {
            ds.loadBar(i, candle);
            acValues[i] = (candle.low + candle.close) / 2f;
        }

        int p1 = Settings.getInt("bw_ac_period1", 5);
        int p2 = Settings.getInt("bw_ac_period2", 34);
        int p3 = Settings.getInt("bwaac_period3", 5);
        // A stored period of 0 falls back to its default, so 0 never reaches computeAccelerator;
        // negative values are passed through.
        if (p1 == 0) p1 = 5;
        if (p2 == 0) p2 = 34;
        if (p3 == 0) p3 = 5;

        ds.computeAccelerator(p1, p2, p3, values);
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
            // The range scan runs from viewStart through viewEnd inclusive and is seeded from the
            // first visible value.
            maxValue = values[ds.viewStart];
            minValue = values[ds.viewStart];
            for (int i = ds.viewStart; i <= ds.viewEnd; i++) {
                if (values[i] > maxValue) maxValue = values[i];
                if (values[i] < minValue) minValue = values[i];
            }

            // ph is pixels per unit of value and pw is pixels per candle slot.
            double ph = getDrawingH() / (maxValue - minValue);
            double pw = ((float) getDrawingW()) / visibleCount;
            // Bars are two thirds of a slot wide, at least 1 pixel.
            baseValue = ((float) getDrawingW() / visibleCount) * 2 / 3;
            if (baseValue < 1)
                baseValue = 1;
            float halfBar = baseValue / 2;

            for (int i = 0; i < visibleCount; i++) {
                int idx = ds.viewStart + i;
                // Left edge of the bar, shifted half a bar so the bar centres on the slot
                // position.
                yBuffer[i * 2] = (float) (anchorX + marginX + i * pw + getTranslateX() - halfBar);
                // The minimum maps to the bottom of the drawing area and the maximum to its top.
                // Example: height 200 and range -2 to 2 give ph 50, so value 1 sits 150 pixels
                // above the bottom, at marginY + 50.
                yBuffer[i * 2 + 1] = (float) (getMarginY() + getDrawingH() -
                        (values[idx] - minValue) * ph);
            }
        }

        int accelColor = 0xff00b020; // green - rising
        int decelColor = 0xffff0020; // red   - falling
        if (isNightMode()) {
            accelColor = 0x9000ff00;
            decelColor = 0xa0ff1212;
        }
        painter.setColor(0xff00ff00);

        // Each bar is filled between its own point and this zero line.
        float zeroY = valueToY(0, minValue, maxValue);

        painter.setColor(getLineColor());
        painter.drawHLine(0, zeroY, getW() - 20);

        int prevColor = accelColor;
        for (int i = 0; i < visibleCount; i++) {
            int idx = ds.viewStart + i;
            // A bar with no previous value to compare against is skipped.
            if (idx <= 0) continue;

            int curColor;
            // Equal values count as rising. The final branch is reached only when a comparison
            // involves NaN, and it then reuses the last colour.
            if (values[idx] >= values[idx - 1]) {
                curColor = accelColor;
                prevColor = accelColor;
            } else if (values[idx] < values[idx - 1]) {
                curColor = decelColor;
                prevColor = decelColor;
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
            // The 0 label is drawn at the right edge, level with the bottom of the view.
            painter.drawTextAligned(textPaint,"0",getW() - toPixels(2), 0 + getH(), 40);
        }

        footerText = null;
        drawAxes(painter);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);
        titles.add(new TitleEntry("BW-Accelerator 5/34", getTextColor()));
        return titles;
    }
}
