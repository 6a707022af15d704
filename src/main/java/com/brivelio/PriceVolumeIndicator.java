/*
 * Plots two series from computeVolumeRatio, price and volume, each scaled to its own min and max
 * over the visible range. It also draws reference levels at -10, 0 and 10 on the price scale.
 * drawContent rebuilds both series and their screen buffers only when updateDataIfChanged reports
 * new input. Otherwise it redraws the cached yBuffer (price) and zBuffer (volume). getTitles reads
 * the same cached arrays at the selected bar.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.Settings;
import app.settings.ShareData;

public class PriceVolumeIndicator extends StockChartView {

    public PriceVolumeIndicator(Context context, ChartOptions options) {
        super(context, options);
        this.chartType = 0;
        this.showLabels = true;

        // The series are indexed by absolute bar number, so they are sized for every candle, not
        // just the visible ones.
        int candleCount = ShareData.maxCandles;
        this.volumes = new float[candleCount];
        this.prices = new float[candleCount];
        this.levelPositions = new float[10];
    }
    /**
     * These are filled by computeVolumeRatio with period 14. priceMin and priceMax also place the
     * level lines on every frame, so they persist between refreshes.
     */
    float[] volumes, prices, levelPositions;
    float volumeMin, volumeMax, priceMin, priceMax;

    @Override
    public void drawContent(CanvasPainter canvas) {
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) return;

        ShareData share = this.getShare();
        if (share == null) return;

        if (updateDataIfChanged()) {
            Settings.getInt("g_trailing", 10);
            share.computeVolumeRatio(14, volumes, prices);

            // calculate min/max of prices first
            this.priceMin = 20000;
            this.priceMax = -20000;
            // The starting bounds of 20000 and -20000 are replaced by real values only while the
            // series stays inside that range. The scan includes viewEnd.
            for (int i = share.viewStart; i <= share.viewEnd; i++) {
                if (prices[i] < this.priceMin) this.priceMin = prices[i];
                if (prices[i] > this.priceMax) this.priceMax = prices[i];
            }
            // Two floats per visible bar: 40 bars need an 80-float buffer.
            yBuffer = ensureCapacity(yBuffer, this.visibleCount * 2);
            fillLinePoints(prices, share.viewStart, yBuffer, this.visibleCount, priceMin, priceMax);

            // calculate min/max volume
            this.volumeMin = 20000;
            this.volumeMax = -20000;
            for (int i=share.viewStart; i<=share.viewEnd; i++) {
                if (volumes[i] < this.volumeMin) this.volumeMin = volumes[i];
                if (volumes[i] > this.volumeMax) this.volumeMax = volumes[i];
            }

            zBuffer = ensureCapacity(zBuffer, this.visibleCount * 2);
            fillLinePoints(volumes, share.viewStart, zBuffer, this.visibleCount, volumeMin, volumeMax);
        }

        // level lines
        String[] labels = {"-10", "0.0", "10"};
        // The levels share the price scale, so they line up with the price line. Only the y of
        // each pair (index i*2+1) is used for the line and label.
        fillLinePoints(new float[]{-10f, 0f, 10f}, 0, this.levelPositions, 3, priceMin, priceMax);
        for(int i=0; i<3; i++) {
            drawHLine(0, this.levelPositions[i*2+1], getAxisWidth(), canvas);
            canvas.setColor(this.getLabelColor());
            drawLabel(canvas, labels[i], this.levelPositions[i*2+1]);
        }

        canvas.setColor(this.isNightMode() ? 0xFF00FF00 : 0xFF00A000);
        canvas.drawPolyline(yBuffer, this.visibleCount, 1.5f);

        canvas.setColor(this.isNightMode() ? 0xFFFF00FF : 0xFF800080);
        canvas.drawPolyline(zBuffer, this.visibleCount, 1.5f);
        this.drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList();

        int barIndex = getShare().getSelectedIndex();
        // Keeps the absolute index inside the arrays. With no selection the list comes back empty.
        if (barIndex >= 0 && barIndex < getShare().getCandleCount()) {
            String title = String.format("Price: %.1f", this.prices[barIndex]);
            titles.add(new TitleEntry(title, this.isNightMode() ? 0xFF00FF00 : 0xFF00A000));

            title = String.format("Vol: %.1f", this.volumes[barIndex]);
            titles.add(new TitleEntry(title, this.isNightMode() ? 0xFFFF00FF : 0xFF800080));
        }

        return titles;
    }
}
