/*
 * Draws the CFM line computed by ShareData.computeCmf, with fixed level lines and shaded areas
 * relative to the zero level. drawContent checks the data set and hands off to drawLines.
 * drawLines recomputes values, range and points only when updateDataIfChanged reports new data.
 * getTitles reads the same cfmValues array at the selected bar, so it shows values from the last
 * computation.
 */
package com.brivelio;

import android.content.Context;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * CFM indicator line, drawn with level lines from -0.2 to 0.2.
 */
public class CfmChart extends StockChartView {
    /**
     * One value per candle, indexed by absolute bar index.
     */
    float[] cfmValues;
    float minValue, maxValue;
    float[] levelY;

    public CfmChart(Context context, ChartOptions opts) {
        super(context, opts);
        this.chartType = 39;
        levelY = new float[10];
        cfmValues = new float[ShareData.maxCandles];
        // Sentinel bounds that any real value replaces on the first comparison of the range scan.
        maxValue = -1000000;
        minValue = 1000000;
        // Line width passed to drawPolyline for the CFM line.
        baseOffset = 1.5f;
    }

    protected void drawLines(CanvasPainter painter) {
        if (updateDataIfChanged()) {
            ShareData ds = getShare();
            ds.computeCmf(settings.cmfPeriod, cfmValues);
            maxValue = -1000000;
            minValue = 1000000;
            // This scan stops before viewEnd.
            for (int i = ds.viewStart; i < ds.viewEnd; i++) {
                if (cfmValues[i] > maxValue) maxValue = cfmValues[i];
                if (cfmValues[i] < minValue) minValue = cfmValues[i];
            }
            yBuffer = ensureCapacity(yBuffer, visibleCount * 2);
            fillLinePoints(cfmValues, ds.viewStart, yBuffer, visibleCount, minValue, maxValue);
        }
        if (animating)
            drawGridLines(painter);

        // Level lines from -0.2 to 0.2 in 0.1 steps.
        String[] labels = new String[]{"-0.2", "-0.1", "0.0", "0.1", "0.2"};
        float[] levels = new float[]{-0.2f, -0.1f, 0f, 0.1f, 0.2f};
        // Levels are mapped through the data's own range, so their heights move with the data.
        fillLinePoints(levels, 0, levelY, levels.length, minValue, maxValue);
        for (int i = 0; i < levels.length; i++) {
            float y = levelY[i * 2 + 1];
            drawHLine(0, y, getAxisWidth(), painter);
            painter.setColor(getLabelColor());
            drawLabel(painter, labels[i], levelY[i * 2 + 1]);
        }

        painter.setColor(isNightMode() ? 0xff00a000 : 0xe0000000);
        painter.drawPolyline(yBuffer, visibleCount, baseOffset);
        // levelY[5] is the y of the third level, 0.0, so both areas are drawn against the zero
        // line.
        drawAreaTop(painter, yBuffer, visibleCount, levelY[5]);
        drawAreaMid(painter, yBuffer, visibleCount, levelY[5]);
        footerText = null;
        drawAxes(painter);
    }

    @Override
    public void drawContent(CanvasPainter painter) {
        ShareData data = getDataSet(3);
        if (data == null)
            return;
        drawLines(painter);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(3);
        ShareData ds = getDataSet(3);
        if (ds != null) {
            // The selected index goes straight into cfmValues.
            int index = ds.getSelectedIndex();
            if (chartType == 39) {
                // Example: period 20 and a value of 0.1234 give "CFM(20): 0.12".
                String txt = String.format("CFM(%d): %.2f", settings.cmfPeriod, cfmValues[index]);
                titles.add(new TitleEntry(txt, getTextColor()));
            }
        }
        return titles;
    }
}
