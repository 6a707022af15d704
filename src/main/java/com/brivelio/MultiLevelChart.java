/*
 * Draws up to seven dashed envelope lines around ShareData.envelopeMid: a middle line at 100% and
 * mirrored pairs above and below at the three configured percentages. On new data it computes the
 * envelopes and scales the midline slice by each percentage into the shared ShareData.scratch
 * buffer. It then maps that buffer to screen points on the price scale. Every draw shows the
 * middle line and each pair whose percentage is above zero.
 */
package com.brivelio;

import android.content.Context;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;

public class MultiLevelChart extends StockChartView{
    /**
     * Screen x,y points for each line; index 3 is the middle, and indices i and 6 - i form a
     * mirrored pair.
     */
    float[] seriesValues[] = new float[7][];

    public MultiLevelChart(Context context, ChartOptions opts) {
        super(context, opts);
        this.chartType = 28;
        for (int i = 0; i < seriesValues.length; i++) {
            seriesValues[i] = null;
        }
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
            ds.computeEnvelopes();
            float[] levels = new float[7];
            // Levels are percentages of envelopeMid. Example: threshold 5 on a trend of 200 gives
            // lines at 210 and 190.
            levels[0] = settings.envelopePercent3 + 100f;
            levels[1] = settings.envelopePercent2 + 100f;
            levels[2] = settings.envelopePercent1 + 100f;
            levels[3] = 100f;
            levels[4] = 100f - settings.envelopePercent1;
            levels[5] = 100f - settings.envelopePercent2;
            levels[6] = 100f - settings.envelopePercent3;
            // Shared static buffer, filled from index 0 for each line in turn and read by
            // fillLinePoints before the next line overwrites it.
            float[] buf = ShareData.scratch;
            float minY = ds.getCurrentLow();
            float maxY = ds.getCurrentHigh();
            for (int i = 0; i < 7; i++) {
                seriesValues[i] = ensureCapacity(seriesValues[i], visibleCount * 2 + 10);
                for (int j = 0; j < visibleCount; j++)
                    buf[j] = levels[i] * ShareData.envelopeMid[ds.viewStart + j] / 100;
                // buf starts at index 0, so the start argument is 0 rather than viewStart.
                fillLinePoints(buf, 0, seriesValues[i], visibleCount, minY, maxY);
            }
        }
        if (visibleCount == 0)
            return;
        // The colours mirror around the middle, so both lines of a pair share one colour.
        int[] colors = new int[]{
                                     0xffff00ff, 0xff00a000, 0xffa00000, 0xffff8000, 0xffa00000, 0xff00a000,
                                     0xffff00ff,
                   };
        boolean[] visible = new boolean[]{
                                     false, false, false,
                                     true,
                                     false, false, false,
                   };
        // A percentage of zero or less hides its pair; with all three off, only the middle line is
        // drawn.
        if (settings.envelopePercent1 > 0) {
            visible[4] = true;
            visible[2] = true;
        }
        if (settings.envelopePercent2 > 0) {
            visible[5] = true;
            visible[1] = true;
        }
        if (settings.envelopePercent3 > 0) {
            visible[6] = true;
            visible[0] = true;
        }
        for (int i = 0; i < 7; i++) {
            if (!visible[i])
                continue;
            painter.setColor(colors[i]);
            painter.drawDashedPolyline(seriesValues[i], visibleCount, 1.0f);
        }
    }
}
