/*
 * Draws volume as vertical bars colored by whether the close rose, fell or held against the
 * previous bar. It can also draw an orange volume-average line, and it labels the top of the scale
 * with the max volume. On input change, drawContent scans the visible range for the maximum and
 * builds the label. It then writes each bar's left x and top y into yBuffer, maps the
 * ShareData.sma4Alt series into barHeights, and stores the bar width in baseValue. Later frames
 * reuse these cached values. getTitles formats the selected bar's volume.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.util.DataUtil;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.Settings;
import app.settings.ShareData;

public class VolumeIndicator extends StockChartView {
    public VolumeIndicator(Context context, ChartOptions options) {
        super(context, options);
    }
    float[] barHeights;
    String volumeText;

    @Override
    public void drawContent(CanvasPainter canvas) {
        if (this.isHiddenView()) {
            return;
        }
        ShareData dataSet = this.getDataSet(3);
        if (dataSet == null) {
            return;
        }

        ShareData share = this.getShare();
        int volume;
        if (this.updateDataIfChanged()) {
            volumeText = "";

            if (this.yBuffer == null) {
                // A fixed 20000 floats covers at most 10000 visible bars, since each bar takes an
                // x,y pair.
                this.yBuffer = new float[20000];
            }
            // find min-max
            this.maxVolume = 0;
            // -1 marks the minimum as unset, so the first visible volume seeds it.
            this.minVolume = -1;
            for (int i = share.viewStart; i <= share.viewEnd; i++) {
                volume = share.volumeAt(i);
                if (this.minVolume == -1) {
                    this.minVolume = volume; // init with first value
                }
                if (this.maxVolume < volume) {
                    // peakVolume is not reset here, so across refreshes it keeps the largest
                    // maximum that was later superseded.
                    if (this.peakVolume < this.maxVolume) {
                        this.peakVolume = this.maxVolume;
                    }
                    this.maxVolume = volume;
                }
                if (this.minVolume > volume) {
                    this.minVolume = volume;
                }
            }

            // An all-zero visible range returns before the scale is computed, which avoids a
            // division by zero. Nothing is drawn this frame.
            if (this.maxVolume == 0) {
                return;
            }

            // calculate labels
            StringBuffer sharedBuffer = DataUtil.getSharedBuffer();
            // Examples: 2,500,000 gives 2M, 45,000 gives 45KB, and 800 is appended as the double
            // 800.0.
            if (this.maxVolume < 1000) {
                sharedBuffer.append(this.maxVolume);
            } else if (this.maxVolume < 1000000) {
                sharedBuffer.append(String.format("%dKB", (int) (this.maxVolume / 1000)));
            } else {
                sharedBuffer.append(String.format("%dM", (int) (this.maxVolume / 1000000)));
            }
            volumeText = sharedBuffer.toString();

            this.minVolume = this.minVolume / 2;
            // minVolume ends at 0, so bars are scaled from zero rather than from the visible
            // minimum.
            this.minVolume = 0;

            // calculate height and width of each volume bar
            double y, height, volumeHeight = (float) this.getDrawingH() / (this.maxVolume - this.minVolume);
            double barDividerWidth = (float) this.getDrawingW() / this.visibleCount;
            // The bar takes two thirds of its slot. A drawing width of 300 over 100 bars gives a 3
            // px slot and a 2 px bar. Widths below 1 are raised to 1.
            this.baseValue = (float) this.getDrawingW() / this.visibleCount * 2 / 3; // use 1/3 space for gap
            if (baseValue < 1) {
                baseValue = 1; // use minimum bar width of 1px
            }
            // Shifts each bar left by half its width so it is centered on its slot position.
            float mx = baseValue / 2;

            // compute bar positions and the volume range
            this.getH();
            this.getDrawingH();
            // These bound the raw volumes array and scale only the average line.
            int maxVol = 0, minVol = 0xFFFFFF;
            int bufferIndex;
            for(int i=0; i<this.visibleCount; i++) {
                // Height is volumeHeight times volume. With a drawing height of 200 and a max of
                // 10000 each unit is 0.02 px, so 5000 draws 100 px tall.
                height = volumeHeight * (share.volumeAt(share.viewStart + i) - this.minVolume);
                // The bar top is the bottom of the drawing area minus the bar's height.
                y = this.anchorY + this.getMarginY() + this.getDrawingH() - height;

                bufferIndex = share.viewStart + i;

                this.yBuffer[i*2] = (float) (this.anchorX + this.marginX + i*barDividerWidth + this.getTranslateX() - mx);
                this.yBuffer[i*2+1] = (float) y;

                if (share.volumes[bufferIndex] > maxVol) {
                    maxVol = share.volumes[bufferIndex];
                }
                if (share.volumes[bufferIndex] < minVol) {
                    minVol = share.volumes[bufferIndex];
                }
            }
            // Sized for every candle, although only visibleCount pairs are filled.
            barHeights = ensureCapacity(barHeights, share.getCandleCount() * 2);
            share.getVolumeAverage(0, share.getCandleCount());
            // The average line is scaled to the raw volumes' own min and max, not to the
            // zero-based bar scale, so it need not meet the bar tops.
            fillLinePoints(ShareData.sma4Alt, share.viewStart, barHeights, this.visibleCount, minVol, maxVol);
        }

        // draw grid
        if (this.animating) {
            this.drawGridLines(canvas);
        }

        canvas.setColor(0xFF00FF00); // green bars (when up)

        int bottomY = this.anchorY + this.getDrawingH() + this.getMarginY();
        int alpha = (int)(this.getAlpha() * 255);

        // Keeps each color's RGB and replaces its alpha with the view's. At alpha 0.5, 127 << 24 |
        // 0xFFFFFF gives roughly half opacity.
        int alphaMask = alpha << 24 | 0xFFFFFF;
        int greenColor = (this.isNightMode() ? 0xFF00FF00 : 0xFF00B020) & alphaMask;
        int redColor = (this.isNightMode() ? 0xFFFF1212 : 0xFFFF0020) & alphaMask;

        for(int i=0; i<this.visibleCount; i++) {
            // The first bar of the data has no previous close, so it keeps the color set before
            // the loop, at full alpha.
            if (share.viewStart + i > 0) {
                if (share.closeAt(share.viewStart + i) > share.closeAt(share.viewStart + i - 1)) { // from previous candle
                    canvas.setColor(greenColor); // green price (when up)
                } else if (share.closeAt(share.viewStart + i) < share.closeAt(share.viewStart + i - 1)) {
                    canvas.setColor(redColor); // red bodies
                } else {
                    canvas.setColor(0xFFA08000 & alphaMask); // unchanged close
                }
            }
            // Each bar runs from its cached top y down to bottomY.
            canvas.fillRect(this.yBuffer[i * 2], this.yBuffer[i * 2 + 1], baseValue, bottomY - this.yBuffer[i * 2 + 1]);
        }

        // The line is drawn only when the vol_sma setting is positive, although barHeights is
        // computed either way.
        if (Settings.getInt("vol_sma", 0) > 0) {
            canvas.setColor(0xFFFF8000 & alphaMask); // volume sma
            canvas.drawPolyline(this.barHeights, this.visibleCount, 1);
        }

        // draw labels
        if (this.showLabels) {
            canvas.setColor(0xFFA0A0A0 & alphaMask); // gray texts
            // The max label sits at the top edge (anchorY) and "0" at the bottom edge (anchorY +
            // height).
            canvas.drawTextAligned(this.textPaint, this.volumeText, this.getW() - toPixels(2), this.anchorY, 8|16);
            canvas.drawTextAligned(this.textPaint, "0", this.getW() - toPixels(2), this.anchorY + this.getH(), 8|32);
        }

        this.footerText = null;
        this.drawAxes(canvas);
    }

    @Override
    public ObjectList getTitles() {
        ObjectList titles = new ObjectList(1);

        ShareData dataSet = this.getDataSet(3);
        if (dataSet != null) {
            double volume = dataSet.volumeAt(dataSet.getSelectedIndex());
            // When volumeDivisor is above 1 the value is multiplied by it before grouping. For
            // example, 1234 with a divisor of 1000 shows as 1234000 grouped.
            String volumeText = DataUtil.formatGrouped(dataSet.volumeDivisor > 1 ? volume * dataSet.volumeDivisor : volume);
            DataUtil.sharedBuffer.setLength(0);
            DataUtil.sharedBuffer.append(String.format("Vol: %s", volumeText));
            titles.add(new TitleEntry(DataUtil.sharedBuffer.toString(), this.getTextColor()));
        }
        return titles;
    }

    /**
     * The starting values match the unset markers used by the max/min scan.
     */
    double maxVolume = 0;
    double peakVolume = 0;
    double minVolume = -1;
}
