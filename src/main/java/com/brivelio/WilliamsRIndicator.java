/*
 * Plots Williams %R on a -100 to 0 scale with reference levels at -20, -50 and -80.
 * computeWilliamsR fills the static ShareData.williamsR array only when updateDataIfChanged
 * reports new input, and its visible slice is mapped into yBuffer as x,y pairs. Level positions
 * are recomputed on every frame. The shaded areas are drawn before the line, so the line stays on
 * top. getTitles shows the configured period and the value at the selected bar.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.ShareData;

public class WilliamsRIndicator extends StockChartView {
    public WilliamsRIndicator(Context context, ChartOptions options) {
        super(context, options);
        this.chartType = 33;
    }
    /**
     * Only three levels are used, so six of the ten slots are filled.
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
            // calculate Williams %R
            dataSet.computeWilliamsR();

            // Two floats per visible bar: 60 bars need 120 floats.
            int bufferSize = this.visibleCount * 2;
            this.yBuffer = ensureCapacity(this.yBuffer, bufferSize);
            // fill curve points
            fillLinePoints(ShareData.williamsR, dataSet.viewStart, this.yBuffer, this.visibleCount, -100, 0);
        }

        if (this.visibleCount == 0) return;

        if (this.animating) {
            this.drawGridLines(canvas);
        }

        // calculate and draw levels
        fillLinePoints(new float[]{-20f, -50f, -80f}, 0, this.levelPositions, 3, -100f, 0f);
        // The labels follow the order of the level values, so labels[i] matches the pair at i*2.
        String[] labels = {"-20", "-50", "-80"};
        for(int i=0; i<3; i++) {
            drawHLine(0, this.levelPositions[i*2+1], getAxisWidth(), canvas);
            canvas.setColor(this.getLabelColor());
            canvas.drawTextAligned(this.textPaint, labels[i], this.getW() - toPixels(4), this.levelPositions[i*2+1], 10);
        }

        // fill areas against the -20 and -80 levels
        this.drawAreaTop(canvas, this.yBuffer, this.visibleCount, this.levelPositions[1]);
        // Index 1 is the y of the first pair (-20) and index 5 the y of the third (-80). The -50
        // level at index 3 is not shaded.
        this.drawAreaMid(canvas, this.yBuffer, this.visibleCount, this.levelPositions[5]);

        canvas.setColor(this.getBorderColor());
        canvas.drawPolyline(this.yBuffer, this.visibleCount, 1.5f);

        this.drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);

        ShareData dataSet = this.getDataSet(3);
        if (dataSet != null) {
            int barIndex = dataSet.getSelectedIndex();
            // The value is read at the absolute selected bar index.
            float rValue = ShareData.williamsR[barIndex];

            String title = String.format("W%%R(%d)=%.1f", (int) this.settings.williamsPeriod, rValue);
            titles.add(new TitleEntry(title, this.getTextColor()));
        }

        return titles;
    }
}
