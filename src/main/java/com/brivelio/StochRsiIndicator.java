/*
 * Draws the stochastic RSI as two lines, K and D, over a fixed range of -0.1 to 1.1, which leaves
 * a margin above and below the 0..1 oscillator. On input change, computeStochRsi fills the static
 * ShareData.stochK and stochD arrays. Their visible slices are mapped into yBuffer and zBuffer as
 * x,y pairs, along with five level positions. Later frames reuse these buffers. getTitles reports
 * K at the selected bar together with the configured period and SMA length.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.ShareData;

public class StochRsiIndicator extends StockChartView {
    public StochRsiIndicator(Context context, ChartOptions options) {
        super(context, options);
        this.chartType = 21;
    }
    /**
     * Five levels at two floats each fill all 10 slots. The positions are kept between frames
     * because they are only refreshed on data change.
     */
    float[] levelPositions = new float[10];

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
            dataSet.computeStochRsi(); // populate stochK & stochD arrays

            // Each visible bar needs an x,y pair, so 50 bars need 100 floats.
            yBuffer = ensureCapacity(yBuffer, this.visibleCount * 2);
            // fill curve points with negative padding for oscillator 0-1
            fillLinePoints(ShareData.stochK, dataSet.viewStart, yBuffer, this.visibleCount, -0.1f, 1.1f);

            // Stochastic level lines
            fillLinePoints(new float[]{0f, 0.2f, 0.5f, 0.8f, 1f}, 0, this.levelPositions, 5, -0.1f, 1.1f);

            // D-line points
            zBuffer = ensureCapacity(zBuffer, this.visibleCount * 2);
            // The D line uses the same -0.1..1.1 mapping as K and the levels, so all three share
            // one vertical scale.
            fillLinePoints(ShareData.stochD, dataSet.viewStart, zBuffer, this.visibleCount, -0.1f, 1.1f);
        }

        // Returns before drawing when no bars are visible; the refresh above has already run.
        if (this.visibleCount == 0) return;

        if (this.animating) {
            this.drawGridLines(canvas);
        }

        String[] labels = {"0.0", "0.2", "0.5", "0.8", "1.0"};
        for (int i = 0; i < 5; i++) {
            // Indices 0, 2 and 4 are the 0.0, 0.5 and 1.0 levels, which are drawn dashed. The 0.2
            // and 0.8 levels are drawn solid.
            if (i == 0 || i == 4 || i == 2) {
                canvas.setColor(this.getLineColor());
                canvas.drawDashedLine(0, this.levelPositions[i*2+1], this.getAxisWidth(), this.levelPositions[i*2+1], 0.5f);
            } else {
                canvas.setColor(this.getLineColor());
                canvas.drawLine(0, this.levelPositions[i*2+1], this.getAxisWidth(), this.levelPositions[i*2+1]);
            }

            canvas.setColor(this.getLabelColor());
            canvas.drawTextAligned(this.textPaint, labels[i], this.getW() - toPixels(4), this.levelPositions[i*2+1], 10);
        }

        canvas.setColor(0xFFFF8000); // k-line
        canvas.drawPolyline(yBuffer, this.visibleCount, 1.5f);

        canvas.setColor(0xFFB000B0); // d-line
        canvas.drawPolyline(zBuffer, this.visibleCount, 1.5f);

        this.drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);

        ShareData dataSet = this.getDataSet(3);
        if (dataSet != null) {
            int barIndex = dataSet.getSelectedIndex();
            // K is read at the absolute selected bar index.
            float k = ShareData.stochK[barIndex];
            String title = String.format("StochRSI(%d)=%.1f",
                    (int) this.settings.stochRsiPeriod // periods = rsi
                        , k);
            titles.add(new TitleEntry(title, 0xffff8000));

            // This entry shows only the configured SMA length, not a value.
            title = String.format("SMA(%d)", (int) this.settings.stochRsiSma);
            titles.add(new TitleEntry(title, 0xffff00ff));
        }

        return titles;
    }
}
