/*
 * Draws a volatility-stop overlay as one dot per visible bar, green for an uptrend and red
 * otherwise. When updateDataIfChanged reports new input, the share's stop line is recomputed and
 * turned into screen points in yBuffer as x,y pairs. The dot loop then reads those pairs by view
 * position and looks up trend flags in the static ShareData arrays by absolute bar index. When
 * autoScale is on and a bar is selected, a title with period, multiplier and stop price is queued
 * on the shared ChartSettings instance.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.util.DataUtil;
import app.view.CanvasPainter;
import app.settings.ChartSettings;
import app.settings.ShareData;

/**
 * Plots computeVolatilityStop values as dots, green or red according to vstopTrend.
 */
public class ParabolicIndicator extends StockChartView {
    public ParabolicIndicator(Context context, ChartOptions options) {
        super(context, options);
        this.setChartType(35);
    }

    @Override
    public void drawContent(CanvasPainter canvas) {
        ShareData dataSet = this.getDataSet(3);
        if (dataSet == null) {
            return;
        }
        DataUtil.logTrace("----------------PARABOLLIC 1");

        ShareData share = this.getShare();
        if (this.updateDataIfChanged()) {
            share.computeVolatilityStop();
            // Each visible bar takes an x then a y, so the buffer must hold visibleCount*2 floats
            // before it is filled.
            yBuffer = ensureCapacity(yBuffer, this.visibleCount * 2);
            fillCandlePoints(ShareData.vstopLine, share.viewStart, yBuffer, this.visibleCount, false);
        }

        // The check comes after the refresh, so an empty view still updates its data but draws no
        // dots and queues no title.
        if (this.visibleCount == 0) return;

        canvas.setColor(0xFFFF0000);
        DataUtil.dpToPxRounded(2.0f);

        // One dot per visible bar. yBuffer is indexed relative to the view, while vstopTrend is
        // indexed absolutely at viewStart+i.
        for(int i=0; i<this.visibleCount; i++) {
            // Precondition: viewStart + visibleCount must not exceed the length of vstopTrend.
            if (ShareData.vstopTrend[share.viewStart + i]) { // green line (when uptrend)
                canvas.setColor(this.isNightMode() ? 0xFF00FF00 : 0xFF00A000);
            } else {
                canvas.setColor(this.isNightMode() ? 0xFFFF0000 : 0xFFFF0000);
            }
            canvas.drawPoint(yBuffer[i * 2], yBuffer[i * 2 + 1], 1.25f);
        }

        int currentIndex = share.getSelectedIndex();
        // The range check guards the absolute-index reads of vstopTrend and vstopLine, and a
        // negative selected index skips the title.
        if (this.autoScale && currentIndex >= 0 && currentIndex < share.getCandleCount()) {
            int color;
            if (ShareData.vstopTrend[currentIndex]) { // green line (when uptrend)
                color = this.isNightMode() ? 0xFF00FF00 : 0xFF00A000;
            } else {
                color = this.isNightMode() ? 0xFFFF0000 : 0xFFFF0000;
            }
            String price = formatPrice(ShareData.vstopLine[currentIndex]);

            String title = String.format("#VSTOP(%.2f,%.2f) %s", this.settings.vstopPeriod, this.settings.vstopMultiplier, price);
            ChartSettings.peekInstance().addPendingItem(title, color);
        }
    }
}
