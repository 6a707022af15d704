/*
 * Draws the MCDX panel. When the data changed, it recomputes the banker and hot-money series on
 * the shared data and maps the visible slice of each into screen points on a fixed 0 to 20 scale.
 * It then fills one bar per candle from each point down to the zero line. The hot-money bar is
 * drawn before the banker bar in the same place, so the banker bar covers it wherever both reach.
 * The optional RSI line is recomputed and mapped on every draw, on a 0 to 100 scale.
 */
package com.brivelio;

import android.content.Context;

import app.graphics.ChartOptions;
import app.settings.Settings;
import app.settings.ShareData;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * MCDX: the banker and hot-money strength, 0 to 20, as bars from the bottom, with the RSI of the
 * banker period as a line when "banker_show_rsi" is 1.
 */
public class BankerChart extends StockChartView {
    public BankerChart(Context context, ChartOptions options) {
        super(context, options);
        chartType = 52;
    }

    @Override
    public void drawContent(CanvasPainter canvas) {
        ShareData ds = getShare();
        if (isHiddenView() || ds == null) return;
        if (updateDataIfChanged()) {
            ds.computeBanker();
            // Each visible candle takes an x and a y, hence twice visibleCount floats.
            yBuffer = ensureCapacity(yBuffer, visibleCount * 2);
            zBuffer = ensureCapacity(zBuffer, visibleCount * 2);
            fillLinePoints(ShareData.bankerLine, ds.viewStart, yBuffer, visibleCount, 0, 20);
            fillLinePoints(ShareData.hotMoneyLine, ds.viewStart, zBuffer, visibleCount, 0, 20);
        }
        if (visibleCount == 0) return;
        // Bars take two thirds of each candle's slot: with a drawing width of 300 and 50 candles,
        // each bar is 4 wide.
        float bottom = valueToY(0, 0, 20), width = (float) getDrawingW() / visibleCount * 2.0f / 3.0f;
        for (int i = 0; i < visibleCount; i++) {
            canvas.setColor(0xFFFFFF00);
            canvas.fillRect(zBuffer[2 * i], zBuffer[2 * i + 1], width, bottom - zBuffer[2 * i + 1]);
            canvas.setColor(0xFFFF2020);
            canvas.fillRect(yBuffer[2 * i], yBuffer[2 * i + 1], width, bottom - yBuffer[2 * i + 1]);
        }
        if (Settings.getInt("banker_show_rsi", 0) == 1) {
            // Unlike the bars, the RSI is computed and mapped on every draw, not only when the
            // data changed.
            ds.computeRsi(0);
            float[] rsi = ensureCapacity(null, visibleCount * 2);
            fillLinePoints(ShareData.rsiLine, ds.viewStart, rsi, visibleCount, 0, 100);
            canvas.setColor(0xFF00C0FF);
            canvas.drawPolyline(rsi, visibleCount, 1.0f);
        }
        footerText = null;
        drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(2);
        // Titles read both series at the selected candle; with no selection the list is returned
        // empty.
        int i = getDataSet(3).getSelectedIndex();
        if (i < 0) return titles;
        titles.add(new TitleEntry(String.format("MCDX Banker: %.1f", ShareData.bankerLine[i]), 0xFFFF2020));
        titles.add(new TitleEntry(String.format("Hot money: %.1f", ShareData.hotMoneyLine[i]), 0xFFFFFF00));
        return titles;
    }
}
