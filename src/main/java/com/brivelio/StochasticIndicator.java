/*
 * Draws either a fast or a slow stochastic oscillator, chosen once by the constructor flag. K and
 * D are drawn as lines on a 0-100 scale with reference levels at 20, 50 and 80. On input change
 * the matching compute method runs, and the visible slices of static ShareData arrays are mapped
 * into kValues and dValues as x,y pairs. Fast mode uses rawStochPercent and smoothedStochK; slow
 * mode uses stochSlowK and stochSlowD. getTitles reads the same arrays as drawContent at the
 * selected bar, so both must branch on fastMode alike.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.ShareData;

public class StochasticIndicator extends StockChartView {
    public StochasticIndicator(Context context, ChartOptions options, boolean isFast) {
        super(context, options);
        // Fixed for the life of the view. It selects the compute call as well as which arrays are
        // plotted and titled.
        this.fastMode = isFast;
        this.chartType = 10;
    }

    boolean fastMode;
    float[] kValues;
    float[] dValues;
    /**
     * Three levels at two floats each fill all six slots.
     */
    float[] levelPositions = new float[6];

    @Override
    public void drawContent(CanvasPainter canvas) {
        this.getH();
        this.getW();
        if (this.isHiddenView()) {
            return;
        }
        ShareData dataSet = this.getDataSet(3);
        if (dataSet == null) {
            return;
        }
        // check if inputs changed
        if (this.updateDataIfChanged()) {
            if (this.fastMode) {
                dataSet.computeStochastic(); // populate stochK & stochD arrays
            } else {
                dataSet.computeStochSlow(); // populate stochK & stochD arrays
            }

            // Two floats per visible bar: 50 bars need 100 floats in each buffer.
            int bufferSize = this.visibleCount * 2;
            kValues = ensureCapacity(kValues, bufferSize);
            dValues = ensureCapacity(dValues, bufferSize);
            if (this.fastMode) {
                // Fast mode plots the raw %K as K and its smoothed series as D.
                fillLinePoints(ShareData.rawStochPercent, dataSet.viewStart, kValues, this.visibleCount, 0, 100);
                fillLinePoints(ShareData.smoothedStochK, dataSet.viewStart, dValues, this.visibleCount, 0, 100);
            } else {
                fillLinePoints(ShareData.stochSlowK, dataSet.viewStart, kValues, this.visibleCount, 0, 100);
                fillLinePoints(ShareData.stochSlowD, dataSet.viewStart, dValues, this.visibleCount, 0, 100);
            }

            // Stochastic level lines
            fillLinePoints(new float[]{20f, 50f, 80f}, 0, this.levelPositions, 3, 0f, 100f);
        }

        // Returns before drawing when no bars are visible; the data refresh above still runs.
        if (this.visibleCount == 0) return;

        if (this.animating) {
            this.drawGridLines(canvas);
        }

        String[] labels = {"20", "50", "80"};
        for (int i = 0; i < 3; i++) {
            drawHLine(0, this.levelPositions[i*2+1], getAxisWidth(), canvas);
            canvas.setColor(this.getLabelColor());
            canvas.drawTextAligned(this.textPaint, labels[i], this.getW() - toPixels(4), this.levelPositions[i*2+1], 10);
        }

        canvas.setColor(this.isNightMode() ? 0xC0FF00FF : 0xFFFF00FF);
        canvas.drawPolyline(kValues, this.visibleCount, 1.5f);

        canvas.setColor(this.isNightMode() ? 0xC0F08000 : 0xFFA06000);
        canvas.drawPolyline(dValues, this.visibleCount, 1.5f);

        // Clears the footer before drawAxes, so this chart shows none.
        this.footerText = null;
        this.drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ShareData dataSet = this.getDataSet(3);
        ObjectList titles = new ObjectList(3);

        if (dataSet != null) {
            // The selected index is used directly as an absolute array index.
            int barIndex = dataSet.getSelectedIndex();
            String title;
            if (this.fastMode) {
                float k = ShareData.rawStochPercent[barIndex];
                float d = ShareData.smoothedStochK[barIndex];
                title = String.format("Fast Stochastic (%d, %d) ",
                        (int) this.settings.fastStochK, (int) this.settings.fastStochD);
                titles.add(new TitleEntry(title, this.getTextColor()));

                // %% yields a literal percent sign, so the entry reads like %K=42.50.
                title = String.format("%%K=%.2f", k);
                titles.add(new TitleEntry(title, 0xFFFF00FF));

                title = String.format("%%D=%.2f", d);
                titles.add(new TitleEntry(title, 0xFFFF8000));
            } else {
                float k = ShareData.stochSlowK[barIndex];
                float d = ShareData.stochSlowD[barIndex];
                title = String.format("Slow Stochastic (%d, %d, %d) ",
                        (int) this.settings.fullStochK, (int) this.settings.fullStochD, (int) this.settings.fullStochSmooth);
                titles.add(new TitleEntry(title, this.getTextColor()));

                title = String.format("%%K=%.2f", k);
                titles.add(new TitleEntry(title, 0xFFFF00FF));

                title = String.format("%%D=%.2f", d);
                titles.add(new TitleEntry(title, 0xFFFF8000));
            }
        }

        return titles;
    }
}
