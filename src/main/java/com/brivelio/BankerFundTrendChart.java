/*
 * Computes and draws an oscillator on a fixed -10 to 100 scale. computeTrend turns each bar's
 * position in a 27-bar range into a double-smoothed trend line. It derives a signal line from a
 * weighted price's position in a 34-bar range and flags upward crossings. drawContent then paints
 * coloured bars between the two lines for the visible window. Results live in per-instance arrays
 * sized to ShareData.maxCandles, and several arrays are reused under different local names, so the
 * order of steps in computeTrend matters. drawContent calls computeTrend only when
 * updateDataIfChanged reports new data; otherwise it redraws from the stored arrays.
 */
package com.brivelio;

import android.content.Context;
import app.settings.BarRecord;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.view.CanvasPainter;
import app.view.ObjectList;

/**
 * Banker Fund Trend indicator: a smoothed trend line drawn against a
 * 13-period signal line. Upward crossings of the signal line while the
 * signal is below 25 are marked separately.
 */
public class BankerFundTrendChart extends StockChartView {
    /**
     * Holds x,y pairs for the three level lines at 0, 50 and 80; only the first six slots are
     * used.
     */
    float[] levelLines = new float[10];
    float[] trend;
    float[] signal;
    /**
     * True at a bar where trend crossed up through signal while signal was under 25; drawContent
     * marks those bars.
     */
    boolean[] crossFlags;
    /**
     * Work array that receives ShareData.rollingMean for the seed value in smoothSeries.
     */
    float[] scratch;
    /**
     * Holds the raw range percentage, then the first smoothed line in place, and finally the
     * weighted price; each use overwrites the one before.
     */
    float[] rawK;
    /**
     * Holds the second smoothed line until trend is built, then the 34-bar lower bounds, then the
     * percentage fed to the signal average.
     */
    float[] lows;
    float[] highs;
    float[] spare;

    public BankerFundTrendChart(Context context, ChartOptions opts) {
        super(context, opts);
        this.chartType = 56;
        // Every series is sized to ShareData.maxCandles, so the candle count must not exceed it.
        int n = ShareData.maxCandles;
        trend = new float[n];
        signal = new float[n];
        crossFlags = new boolean[n];
        scratch = new float[n];
        rawK = new float[n];
        lows = new float[n];
        highs = new float[n];
        spare = new float[n];
    }

    public void computeTrend() {
        ShareData ds = getShare();
        // smoothed is the same array as rawK, so the percentages written below land in rawK and
        // are then smoothed in place.
        float[] smoothed = rawK;
        int count = ds.getCandleCount();
        BarRecord candle = new BarRecord();

        // Position of the close within the last 27 bars' range, in percent.
        for (int i = 0; i < count; i++) {
            ds.loadBar(i, candle);
            // The bounds start from bar i itself. The lower bound then tracks the smallest close
            // and the upper bound the largest low among bars i-26 to i, clipped at bar 0.
            float low = candle.close;
            float high = candle.low;

            int start = i - 27 + 1;
            for (int j = start; j <= i; j++) {
                if (j < 0) continue;
                ds.loadBar(j, candle);
                if (candle.close < low) low = candle.close;
                if (candle.low > high) high = candle.low;
            }
            float span = high - low;
            // A span of zero or less gives 0 instead of dividing.
            if (span > 0)
                smoothed[i] = (ds.closeAt(i) - low) * 100f / span;
            else
                smoothed[i] = 0;
        }

        // 5-period smoothing of the raw values -> first line
        smoothSeries(rawK, 5, count, 1.0f, smoothed);
        // 3-period smoothing of line1 -> second line
        smoothSeries(smoothed, 3, count, 1.0f, lows);

        // trend = ((line1 * 3 - line2 * 2) - 50) * 1.032 + 50
        for (int i = 0; i < count; i++) {
            // Here line1 is smoothed (rawK) and line2 is lows. Example: line1 60 and line2 55 give
            // 180 - 110 = 70, then (70 - 50) * 1.032 + 50 = 70.64.
            float mixed = smoothed[i] * 3f - lows[i] * 2f;
            trend[i] = (mixed - 50f) * 1.032f + 50f;
        }

        // Weighted price of each bar.
        float[] fast = rawK;
        // Reusing rawK works only because trend is already built; running this loop earlier would
        // overwrite line1 before use. Example: high 12, low 8, close 10, open 9 give (24 + 8 + 10
        // + 9) / 5 = 10.2.
        for (int i = 0; i < count; i++) {
            ds.loadBar(i, candle);
            fast[i] = (candle.high * 2 + candle.low + candle.close + candle.open) / 5;
        }

        // Lowest and highest values over the last 34 bars.
        float[] slowMA = lows;
        // slowMA and lowBuf are both lows, which also discards line2. The percentage loop reads
        // lowBuf[i] before writing slowMA[i], so each bound is used before it is replaced.
        float[] lowBuf = lows;
        float[] hiBuf = highs;
        for (int i = 0; i < count; i++) {
            ds.loadBar(i, candle);
            // Same bound rules as the 27-bar window above, over bars i-33 to i.
            float low = candle.close;
            float high = candle.low;
            int start = i - 34 + 1;
            for (int j = start; j <= i; j++) {
                if (j < 0) continue;
                ds.loadBar(j, candle);
                if (candle.close < low) low = candle.close;
                if (candle.low > high) high = candle.low;
            }
            lowBuf[i] = low;
            hiBuf[i] = high;
        }
        // Position of the weighted price within that range, in percent;
        // a flat range repeats the previous value.
        for (int i = 0; i < count; i++) {
            // Example: weighted price 10.2 with bounds 8 and 12 gives 2.2 / 4 * 100 = 55.
            if (hiBuf[i] - lowBuf[i] > 0)
                slowMA[i] = (fast[i] - lowBuf[i]) / (hiBuf[i] - lowBuf[i]) * 100f;
            else if (i > 0)
                slowMA[i] = slowMA[i - 1];
            else
                slowMA[i] = 0;
        }

        // 13-period average of that percentage is the signal line.
        ShareData.smoothedAverage(slowMA, count, 13, signal);
        // Bar 0 has no predecessor, so it can never be a crossing.
        crossFlags[0] = false;
        // All three tests are strict, so touching the signal does not count. Example: trend 20
        // then 24 against signal 22 then 23 is a crossing, since 20 < 22, 24 > 23 and 23 < 25.
        for (int i = 1; i < count; i++)
            crossFlags[i] = (trend[i] > signal[i])
                && (trend[i - 1] < signal[i - 1])
                && (signal[i] < 25);
    }

    /**
     * Sorting lo and hi lets callers pass signal and trend in either order. Both ends use the same
     * -10 to 100 scale as the lines, and the rectangle is w wide, centred on cx.
     */
    void drawRangeBar(CanvasPainter painter, float cx, float w, float lo, float hi, int c) {
        float a = Math.min(lo, hi);
        float b = Math.max(lo, hi);
        float y1 = valueToY(a, -10f, 100f);
        float y2 = valueToY(b, -10f, 100f);
        painter.setColor(c);
        painter.fillRect(cx - w / 2f, y2, w, y1 - y2);
    }

    /**
     * Works with input and output as the same array, because input[i] is read before output[i] is
     * written. Example with period 5 and weight 1: input 50 after an output of 40 gives (50 + 160)
     * / 5 = 42.
     */
    void smoothSeries(float[] input, int period, int count, float weight, float[] output) {
        // output[0] = rolling mean of input at 0; output[i] = (input[i]*w + output[i-1]*(p-w))/p
        float[] tmp = scratch;
        ShareData.rollingMean(input, count, period, tmp);
        output[0] = tmp[0];
        for (int i = 1; i < count; i++) {
            float v = input[i] * weight + output[i - 1] * (period - weight);
            output[i] = v / period;
        }
    }

    @Override
    public void drawContent(CanvasPainter painter) {
        ShareData data = getDataSet(3);
        if (data == null)
            return;
        ShareData ds = getShare();
        anchorX = 0;

        // Computation, buffers and bar width are rebuilt only on changed data; other calls redraw
        // from the stored values.
        if (updateDataIfChanged()) {
            computeTrend();

            if (yBuffer == null)
                yBuffer = new float[10000];
            yBuffer = ensureCapacity(yBuffer, visibleCount * 2);
            zBuffer = ensureCapacity(zBuffer, visibleCount * 2);

            getDrawingW();
            // Bars take two thirds of each candle's slot, at least 1 pixel. Example: 600 pixels
            // over 100 candles gives 6 * 2 / 3 = 4.
            baseValue = ((float) getDrawingW() / visibleCount) * 2 / 3;
            if (baseValue < 1)
                baseValue = 1;

            int start = ds.viewStart;
            // Both lines share the -10 to 100 scale used by drawRangeBar and the level lines, so
            // the bars line up with them.
            fillLinePoints(trend, start, yBuffer, visibleCount, -10, 100);
            fillLinePoints(signal, start, zBuffer, visibleCount, -10, 100);
        }

        String[] labels = new String[]{"0", "50", "80"};
        // Only the y of each pair, at odd indices, is used below.
        fillLinePoints(new float[]{0f, 50f, 80f}, 0, levelLines, 3, -10, 100);
        for (int i = 0; i < 3; i++) {
            painter.setColor(getLineColor());
            painter.drawLineNoAntiAlias(0, levelLines[i * 2 + 1], getAxisWidth(), levelLines[i * 2 + 1], 0.6f);
            painter.setColor(getLabelColor());
            painter.drawTextAligned(textPaint, labels[i], getW() - toPixels(4), levelLines[i * 2 + 1], 10);
        }

        // Starting at 1 keeps idx - 1 valid for the 5% drop test when viewStart is 0; the first
        // visible bar is not drawn.
        for (int i = 1; i < visibleCount; i++) {
            int idx = i + ds.viewStart;
            // The x slot of yBuffer is replaced by the bar centre for idx on every draw.
            yBuffer[i * 2] = indexToX(idx);
            // Crossing markers are painted first and span 0 to 50, so the later fills for the same
            // bar may cover part of them.
            if (crossFlags[idx]) {
                valueToY(0f, -10f, 100f);
                valueToY(50f, -10f, 100f);
                drawRangeBar(painter, yBuffer[i * 2], baseValue, 0, 50, 0xff404000);
            }
            // Later fills paint over earlier ones on the same span. Above the signal the bar is
            // green, or grey after a drop of more than 5%. Below it, blue replaces dark red unless
            // trend fell to 95% of the previous value or lower. Example: a previous trend of 60
            // sets the threshold at 57, so 56 under the signal ends dark red and 58 ends blue.
            if (trend[idx] > signal[idx]) {
                painter.setColor(0xff00a000);
                drawRangeBar(painter, yBuffer[i * 2], baseValue, signal[idx], trend[idx], 0xff00a000);
            }
            if (trend[idx] < (float) (trend[idx - 1] * 0.95))
                drawRangeBar(painter, yBuffer[i * 2], baseValue, signal[idx], trend[idx], 0xffa0a0a0);
            if (trend[idx] < signal[idx])
                drawRangeBar(painter, yBuffer[i * 2], baseValue, signal[idx], trend[idx], 0xff800000);
            if (trend[idx] < signal[idx]
                    && trend[idx] > (float) (trend[idx - 1] * 0.95))
                drawRangeBar(painter, yBuffer[i * 2], baseValue, signal[idx], trend[idx], 0xff0000ff);
        }

        drawAxes(painter);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);
        titles.add(new TitleEntry("Banker Fund Trend", getTextColor()));
        return titles;
    }
}
