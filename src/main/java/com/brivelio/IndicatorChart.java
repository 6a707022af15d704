/*
 * Draws one lower-pane indicator chart (RSI, MFI, ADL, Chaikin, ROC, TRIX, PVI, NVI, PVT, CCI,
 * mass index, ATR) or a five-moving-average overlay, chosen in drawContent by the numeric
 * chartType, and builds matching title strings in getTitles. Each draw method follows one pattern.
 * When updateDataIfChanged reports new data, it asks ShareData to compute the series into static
 * arrays, finds a value range over the visible window and turns the visible values into cached
 * point buffers with fillLinePoints. Every call then draws reference lines, the cached polylines
 * and the axes. The point buffers, levelValues and minValue/maxValue are shared by all chart
 * types, so a frame without an update reuses whatever the last update left there.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.settings.ChartSettings;
import app.settings.Settings;
import app.settings.ShareData;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.CanvasPainter;
import app.view.ObjectList;

public class IndicatorChart extends StockChartView {
    /**
     * Point buffers are sized to two floats per visible candle, and the code reads the y of point
     * i at index 2*i+1. emaLine, auxLine1 and auxLine2 also serve as the third to fifth lines in
     * drawLegendSeries. emaOverlay holds the smoothed or signal line.
     */
    float[] emaLine; float[] auxLine1; float[] auxLine2; float[] emaOverlay;
    /**
     * Screen y positions of fixed reference levels, mapped by fillLinePoints for up to three
     * values (y at indices 1, 3 and 5). drawRsi, drawMfi and drawTrix all write it, and only
     * drawRsi rewrites it on every draw.
     */
    float[] levelValues;
    /**
     * Value range used by the last data update for scaling. It is kept between calls so reference
     * lines drawn on frames without an update match the cached buffers.
     */
    float maxValue, minValue;

    /**
     * Starts with an inverted sentinel range and chartType 1, a type for which drawContent draws
     * nothing and getTitles returns an empty list.
     */
    public IndicatorChart(Context context, ChartOptions options) {
        super(context, options);
        this.levelValues = new float[10];
        this.maxValue = -1.6777215E7f;
        this.minValue = 1.6777215E7f;
        this.chartType = 1;
        this.baseOffset = 1.5f;
    }

    /**
     * Plots the accumulation line and one signal line, both scaled to the range of the
     * accumulation line alone.
     */
    protected void drawAdl(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        // Recomputing and rescaling happen only when updateDataIfChanged reports a change;
        // otherwise the buffers filled by the last update are drawn again.
        if (this.updateDataIfChanged()) {
            ds.computeAccumulation();
            this.maxValue = -1.0E7f;
            this.minValue = 1.0E7f;
            int i = 0;
            // Walks the window relative to viewStart (i from 0 to visibleCount-1), so accumLine
            // must hold at least viewStart+visibleCount entries. The signal lines do not take part
            // in the range.
            while (i < this.visibleCount) {
                if (ShareData.accumLine[i + ds.viewStart] > this.maxValue) {
                    this.maxValue = ShareData.accumLine[i + ds.viewStart];
                }
                if (ShareData.accumLine[i + ds.viewStart] < this.minValue) {
                    this.minValue = ShareData.accumLine[i + ds.viewStart];
                }
                ++i;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
            this.emaLine = this.ensureCapacity(this.emaLine, this.visibleCount * 2);
            this.fillLinePoints(ShareData.accumLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
            this.fillLinePoints(ShareData.accumSignalA, ds.viewStart, this.zBuffer, this.visibleCount, this.minValue, this.maxValue);
            this.fillLinePoints(ShareData.accumSignalB, ds.viewStart, this.emaLine, this.visibleCount, this.minValue, this.maxValue);
        }
        if (this.animating) {
            this.drawGridLines(c);
        }
        c.setColor(this.getBorderColor());
        c.drawTextAligned(this.textPaint, "ADL ", this.toPixels(10.0f), this.toPixels(1.0f), 20);
        c.drawPolyline(this.yBuffer, this.visibleCount, 2.0f);
        // Night mode swaps the label colour for a fixed colour. The EMA period shown comes from
        // the second adlEmas entry, the one whose line is drawn.
        int n = this.isNightMode() ? 0xff6060ff : this.getLabelColor();
        c.setColor(n);
        String string = String.format("EMA(%d)", (int) settings.adlEmas[1]);
        c.drawTextAligned(this.textPaint, string, this.toPixels(110.0f), this.toPixels(1.0f), 20);
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.emaLine, this.visibleCount, 1.3f);
        this.title = null;
        this.footerText = null;
        this.drawAxes(c);
    }

    /**
     * Plots the ATR scaled to its own visible minimum and maximum, with an optional smoothed
     * overlay.
     */
    void drawAtr(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        if (this.updateDataIfChanged()) {
            ds.computeAtr();
            this.minValue = 2.6843546E8f;
            this.maxValue = -2.6843546E8f;
            // Unlike drawAdl, the scan walks absolute indices from viewStart to viewEnd inclusive.
            int i = ds.viewStart;
            while (i <= ds.viewEnd) {
                if (ShareData.atrLine[i] < this.minValue) {
                    this.minValue = ShareData.atrLine[i];
                }
                if (ShareData.atrLine[i] > this.maxValue) {
                    this.maxValue = ShareData.atrLine[i];
                }
                ++i;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.fillLinePoints(ShareData.atrLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
            // emaOverlay is filled only while settings.atrEma is positive. It is drawn
            // below when the ChartSettings value is positive, so both must agree for the overlay
            // to hold current points.
            if (settings.atrEma > 0) {
                this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
                // The smoothing covers every candle, not just the visible ones, and writes into
                // the shared ShareData.scratch array. The overlay is then scaled with the ATR's
                // range so both lines share one axis.
                ShareData.smoothedAverage(ShareData.atrLine, ds.getCandleCount(), settings.atrEma, ShareData.scratch);
                this.fillLinePoints(ShareData.scratch, ds.viewStart, this.emaOverlay, this.visibleCount, this.minValue, this.maxValue);
            }
        }
        if (this.animating) {
            this.drawGridLines(c);
        }
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.yBuffer, this.visibleCount, 1.5f);
        if (settings.atrEma > 0) {
            c.setColor(this.getVolumeColor());
            c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
        }
        this.footerText = null;
        this.drawAxes(c);
    }

    /**
     * Plots CCI on a scale clamped so the +100 and -100 levels always lie inside it, and shades
     * areas via drawAreaTop and drawAreaMid anchored at those two levels.
     */
    void drawCci(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        if (this.updateDataIfChanged()) {
            float[] data = null;
            ds.computeCci(data);
            // The inverted pair 300/-300 lets the first visible value set both ends.
            this.minValue = 300.0f;
            this.maxValue = -300.0f;
            int i = ds.viewStart;
            while (i <= ds.viewEnd) {
                if (ShareData.cciLine[i] < this.minValue) {
                    this.minValue = ShareData.cciLine[i];
                }
                if (ShareData.cciLine[i] > this.maxValue) {
                    this.maxValue = ShareData.cciLine[i];
                }
                ++i;
            }
            // After the clamps, maxValue lies in 100..300 and minValue in -300..-100. Example:
            // visible values -50..80 give a scale of -100..100, and values -400..250 give
            // -300..250.
            if (this.maxValue > 300.0f) {
                this.maxValue = 300.0f;
            }
            if (this.maxValue < 100.0f) {
                this.maxValue = 100.0f;
            }
            if (this.minValue < -300.0f) {
                this.minValue = -300.0f;
            }
            if (this.minValue > -100.0f) {
                this.minValue = -100.0f;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.fillLinePoints(ShareData.cciLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
        }
        // Reference levels are remapped on every draw with the stored range. The y of dashes[i] is
        // ys[2*i+1], so 100 (i=1) is read from ys[3] and -100 (i=3) from ys[7].
        float[] dashes = new float[]{150.0f, 100.0f, 0.0f, -100.0f, -150.0f};
        float[] ys = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.fillLinePoints(dashes, 0, ys, 5, this.minValue, this.maxValue);
        if (this.animating) {
            this.drawGridLines(c);
        }
        int i = 0;
        while (i < 5) {
            int j = i * 2 + 1;
            // Each level line stops toPixels(33) short of the right edge, the space where its
            // label is drawn at toPixels(4) from the edge.
            this.drawHLine(0.0f, ys[j], this.getW() - this.toPixels(33.0f), c);
            c.setColor(this.getLabelColor());
            String string = String.format("%.1f", dashes[i]);
            c.drawTextAligned(this.textPaint, string, this.getW() - this.toPixels(4.0f), ys[j], 10);
            ++i;
        }
        float upperY = ys[3];
        float lowerY = ys[7];
        this.drawAreaTop(c, this.yBuffer, this.visibleCount, upperY);
        this.drawAreaMid(c, this.yBuffer, this.visibleCount, lowerY);
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.yBuffer, this.visibleCount, 1.5f);
        this.footerText = null;
        this.drawAxes(c);
    }

	/**
	 * Plots one Chaikin series, or two when dirty is set, on a range symmetric about zero. It adds
	 * an optional smoothed overlay of the first series, a zero line, max/min labels and a value
	 * readout for the selected candle.
	 */
	protected void drawChaikin(CanvasPainter c) {
		ShareData shareData = getShare();
		if (shareData == null) {
			return;
		}
		if (updateDataIfChanged()) {
			// dirty enables a second series computed with index 1. chaikinComputed is cleared
			// between the two compute calls, the same pattern drawMfi, drawRsi and drawRoc follow
			// with their own flags.
			shareData.computeChaikin(0);
			if (dirty) {
				shareData.chaikinComputed = false;
				shareData.computeChaikin(1);
			}
			this.minValue = 10000.0f;
			this.maxValue = -10000.0f;
			int i = 0;
			// Both chaikinLine and chaikinSignal are scanned even when dirty is false, so both
			// arrays must cover the visible window either way.
			while (i < this.visibleCount) {
				if (ShareData.chaikinLine[i + shareData.viewStart] > this.maxValue) {
					this.maxValue = ShareData.chaikinLine[i + shareData.viewStart];
				}
				if (ShareData.chaikinLine[i + shareData.viewStart] < this.minValue) {
					this.minValue = ShareData.chaikinLine[i + shareData.viewStart];
				}
				if (ShareData.chaikinSignal[i + shareData.viewStart] > this.maxValue) {
					this.maxValue = ShareData.chaikinSignal[i + shareData.viewStart];
				}
				if (ShareData.chaikinSignal[i + shareData.viewStart] < this.minValue) {
					this.minValue = ShareData.chaikinSignal[i + shareData.viewStart];
				}
				i++;
			}
			// make the range symmetric around zero
			float absMax = DataUtil.absFloat(this.maxValue) > DataUtil.absFloat(this.minValue) ? this.maxValue : this.minValue;
			// The end with the larger magnitude sets both bounds. Example: min -3 and max 5 give
			// absMax 5 and a range of -5..5, while min -8 and max 2 give -8..8.
			this.minValue = -(this.maxValue = DataUtil.absFloat(absMax));
			this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
			this.fillLinePoints(ShareData.chaikinLine, shareData.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
			if (dirty) {
				this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
				this.fillLinePoints(ShareData.chaikinSignal, shareData.viewStart, this.zBuffer, this.visibleCount, this.minValue, this.maxValue);
			}
			if (settings.chaikinEma > 0) {
				this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
				// Smooths the first Chaikin line over all candles into the shared scratch array,
				// then scales it with the symmetric range.
				ShareData.smoothedAverage(ShareData.chaikinLine, shareData.getCandleCount(), (int) settings.chaikinEma, ShareData.scratch);
				this.fillLinePoints(ShareData.scratch, shareData.viewStart, this.emaOverlay, this.visibleCount, this.minValue, this.maxValue);
			}
		}
		if (this.animating) {
			this.drawGridLines(c);
		}
		// Runs on every draw, starting from the stored range, so it can only widen minValue or
		// maxValue. The result feeds the zero line and the max/min labels below, while the cached
		// buffers keep the range they were filled with.
		int i2 = 0;
		while (i2 < this.visibleCount) {
			if (ShareData.chaikinLine[i2 + shareData.viewStart] > this.maxValue) {
				this.maxValue = ShareData.chaikinLine[i2 + shareData.viewStart];
			}
			if (ShareData.chaikinLine[i2 + shareData.viewStart] < this.minValue) {
				this.minValue = ShareData.chaikinLine[i2 + shareData.viewStart];
			}
			if (ShareData.chaikinSignal[i2 + shareData.viewStart] > this.maxValue) {
				this.maxValue = ShareData.chaikinSignal[i2 + shareData.viewStart];
			}
			if (ShareData.chaikinSignal[i2 + shareData.viewStart] < this.minValue) {
				this.minValue = ShareData.chaikinSignal[i2 + shareData.viewStart];
			}
			i2++;
		}
		c.setColor(this.getLabelColor());
		float[] zeroArr = {0.0f};
		float[] tmp = new float[]{0.0f, 0.0f};
		// Maps a single zero value, giving the zero line's y in tmp[1].
		this.fillLinePoints(zeroArr, 0, tmp, 1, this.minValue, this.maxValue);
		this.drawHLine(0.0f, tmp[1], this.getW() - this.toPixels(20.0f), c);
		c.setColor(this.getLabelColor());
		this.drawLabel(c, "0", tmp[1]);
		// The max label sits at the top (y 0) and the min label one text height above the bottom.
		this.drawLabel(c, String.format("%.2f", this.maxValue), 0.0f);
		this.drawLabel(c, String.format("%.2f", this.minValue), this.getH() - this.textPaint.getHeight());
		c.setColor(this.getLabelColor());
		// The selected index is absolute into the ShareData arrays, not relative to viewStart.
		int idx = shareData.getSelectedIndex();
		String CHAIKIN_LABEL = String.format("Chaikin(%d,%d): %.1f", (int) settings.chaikinEma1[0], (int) settings.chaikinEma2[0], ShareData.chaikinLine[idx]);
		c.drawTextAligned(this.textPaint, CHAIKIN_LABEL, this.toPixels(2.0f), this.toPixels(1.0f), 20);
		c.setColor(this.getBorderColor());
		c.drawPolyline(this.yBuffer, this.visibleCount, 2.0f);
		if (settings.chaikinEma > 0) {
			// The EMA label and line use magenta in night mode and purple otherwise.
			int k = this.isNightMode() ? 0xffff00ff : 0xff800080;
			c.setColor(k);
			String SMA_LABEL = String.format("EMA(%d)", (int) settings.chaikinEma);
			c.drawTextAligned(this.textPaint, SMA_LABEL, this.toPixels(150.0f), this.toPixels(1.0f), 20);
			c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
		}
		if (dirty) {
			c.setColor(0xff2280ff);
			String CHAIKIN2_LABEL = String.format("Chaikin#2(%d,%d): %.1f", (int) settings.chaikinEma1[1], (int) settings.chaikinEma2[1], ShareData.chaikinSignal[idx]);
			c.drawTextAligned(this.textPaint, CHAIKIN2_LABEL, this.toPixels(200.0f), this.toPixels(1.0f), 20);
			c.drawPolyline(this.zBuffer, this.visibleCount, 1.5f);
		}
		this.footerText = null;
		this.drawAxes(c);
	}

	/**
	 * Plots MFI on a fixed 10..90 scale with 20, 50 and 80 reference lines and shaded areas. It
	 * adds an optional second series and an optional smoothed overlay.
	 */
	protected void drawMfi(CanvasPainter c) {
		if (this.updateDataIfChanged()) {
			float[] data = null;
			ShareData shareData = this.getShare();
			shareData.computeMfi(0);
			this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
			// The scale is fixed at 10..90 instead of following the data, so the series and the
			// levels keep the same screen positions across updates.
			this.fillLinePoints(ShareData.mfiLine, shareData.viewStart, this.yBuffer, this.visibleCount, 10, 90);
			data = new float[]{20.0f, 50.0f, 80.0f};
			// Maps the MFI levels only here, on data updates. levelValues[1], [3] and [5] then
			// hold the y of 20, 50 and 80.
			this.fillLinePoints(data, 0, this.levelValues, 3, 10, 90);
			if (dirty) {
				// mfiComputed is cleared before the second computation, as in drawChaikin.
				shareData.mfiComputed = false;
				shareData.computeMfi(1);
				this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
				this.fillLinePoints(ShareData.mfiLine2, shareData.viewStart, this.zBuffer, this.visibleCount, 10, 90);
			}
			if (settings.mfiEma > 0) {
				this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
				ShareData.smoothedAverage(ShareData.mfiLine, shareData.getCandleCount(), (int) settings.mfiEma, ShareData.scratch);
				this.fillLinePoints(ShareData.scratch, shareData.viewStart, this.emaOverlay, this.visibleCount, 10, 90);
			}
		}
		if (this.animating) {
			this.drawGridLines(c);
		}
		String[] ref = new String[]{"20", "50", "80"};
		// Level i is read from levelValues[2*i+1]. Because this method maps the levels only on
		// updates, a frame without one relies on levelValues still holding the MFI levels rather
		// than ones written by drawRsi or drawTrix.
		int i = 0;
		while (i < 3) {
			int j = i * 2 + 1;
			this.drawHLine(0.0f, this.levelValues[j], this.getW() - this.toPixels(20.0f), c);
			c.setColor(this.getLabelColor());
			c.drawTextAligned(this.textPaint, ref[i], this.getW() - this.toPixels(4.0f), this.levelValues[j], 10);
			++i;
		}
		// Shading is anchored at the 80 line (levelValues[5]) and the 20 line (levelValues[1]).
		this.drawAreaTop(c, this.yBuffer, this.visibleCount, this.levelValues[5]);
		this.drawAreaMid(c, this.yBuffer, this.visibleCount, this.levelValues[1]);
		c.setColor(this.getBorderColor());
		c.drawPolyline(this.yBuffer, this.visibleCount, 2.0f);
		if (dirty) {
			c.setColor(0xff2280ff);
			c.drawPolyline(this.zBuffer, this.visibleCount, 1.5f);
		}
		if (settings.mfiEma > 0) {
			c.setColor(this.getVolumeColor());
			c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
		}
		this.footerText = null;
		this.drawAxes(c);
	}

	@Override
	public void drawContent(CanvasPainter c) {
		// Dispatches on chartType once data set 3 exists. Type 4 draws the moving-average overlay
		// only, 20 and any unlisted value (including the initial 1) draw nothing, and each other
		// listed value draws one indicator.
		if (this.getDataSet(3) == null) {
			return;
		}
		if (this.chartType == 4) {
			this.drawLegendSeries(c);
		}
		if (this.chartType == 14) {
			this.drawRsi(c);
		} else if (this.chartType == 15) {
			this.drawMfi(c);
		} else if (this.chartType == 26) {
			this.drawAdl(c);
		} else if (this.chartType == 17) {
			this.drawChaikin(c);
		} else if (this.chartType == 18) {
			this.drawRoc(c);
		} else if (this.chartType != 20) {
			if (this.chartType == 25) {
				this.drawTrix(c);
			} else if (this.chartType == 29) {
				this.drawPvi(c);
			} else if (this.chartType == 30) {
				this.drawNvi(c);
			} else if (this.chartType == 31) {
				this.drawPvt(c);
			} else if (this.chartType == 32) {
				this.drawCci(c);
			} else if (this.chartType == 37) {
				this.drawMassIndex(c);
			} else if (this.chartType == 36) {
				this.drawAtr(c);
			}
		}
	}

    /**
     * Plots the mass index with reference lines at 27 and 26.5, keeping the top of the scale at
     * least 28.
     */
    void drawMassIndex(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        if (this.updateDataIfChanged()) {
            ds.computeMassIndex();
            this.minValue = 30000.0f;
            this.maxValue = -30000.0f;
            int i = ds.viewStart;
            while (i <= ds.viewEnd) {
                if (ShareData.massIndexLine[i] < this.minValue) {
                    this.minValue = ShareData.massIndexLine[i];
                }
                if (ShareData.massIndexLine[i] > this.maxValue) {
                    this.maxValue = ShareData.massIndexLine[i];
                }
                ++i;
            }
            // Example: visible values 22..26 raise maxValue to 28, so both levels fall inside the
            // scale, while minValue stays at the data minimum of 22.
            if (this.maxValue < 28.0f) {
                this.maxValue = 28.0f;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.fillLinePoints(ShareData.massIndexLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
        }
        float[] dashes = new float[]{27.0f, 26.5f};
        float[] ys = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.fillLinePoints(dashes, 0, ys, 2, this.minValue, this.maxValue);
        if (this.animating) {
            this.drawGridLines(c);
        }
        int i = 0;
        while (i < 2) {
            int j = i * 2 + 1;
            // Level lines run to getAxisWidth rather than to a fixed offset from the edge.
            this.drawHLine(0.0f, ys[j], this.getAxisWidth(), c);
            c.setColor(this.getLabelColor());
            String string = String.format("%.1f", dashes[i]);
            c.drawTextAligned(this.textPaint, string, this.getW() - this.toPixels(4.0f), ys[j], 10);
            ++i;
        }
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.yBuffer, this.visibleCount, 1.5f);
        this.footerText = null;
        this.drawAxes(c);
    }

    /**
     * Plots NVI and its signal on one range that spans both, with five labelled grid levels.
     */
    void drawNvi(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        if (this.updateDataIfChanged()) {
            ds.computeNvi();
            this.minValue = 20000.0f;
            this.maxValue = -20000.0f;
            int i = ds.viewStart;
            while (i <= ds.viewEnd) {
                if (ShareData.nviLine[i] < this.minValue) {
                    this.minValue = ShareData.nviLine[i];
                }
                if (ShareData.nviLine[i] > this.maxValue) {
                    this.maxValue = ShareData.nviLine[i];
                }
                ++i;
            }
            int n2 = ds.viewStart;
            // The second scan folds the signal into the same range, so both buffers share one
            // scale.
            while (n2 <= ds.viewEnd) {
                if (ShareData.nviSignal[n2] < this.minValue) {
                    this.minValue = ShareData.nviSignal[n2];
                }
                if (ShareData.nviSignal[n2] > this.maxValue) {
                    this.maxValue = ShareData.nviSignal[n2];
                }
                ++n2;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.fillLinePoints(ShareData.nviLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
            // The signal buffer is refilled on every update but drawn only when nviEma is
            // positive.
            this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
            this.fillLinePoints(ShareData.nviSignal, ds.viewStart, this.emaOverlay, this.visibleCount, this.minValue, this.maxValue);
        }
        int labelStep = this.getH() / 5;
        // Levels step by a fifth of the range, and the loop below maps and draws five of them.
        // Example: a range of 100..200 gives 100, 120, 140, 160 and 180.
        float range = (this.maxValue - this.minValue) / 5.0f;
        float[] dashes = new float[]{this.minValue, this.minValue + range, this.minValue + 2.0f * range, this.minValue + 3.0f * range, this.minValue + 4.0f * range, this.maxValue};
        float[] ys = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.fillLinePoints(dashes, 0, ys, 5, this.minValue, this.maxValue);
        if (this.animating) {
            this.drawGridLines(c);
        }
        int i = 0;
        while (i < 5) {
            int j = i * 2 + 1;
            this.drawHLine(0.0f, ys[j], this.getAxisWidth(), c);
            c.setColor(this.getLabelColor());
            String string = String.format("%.1f", dashes[i]);
            // Labels are lifted by a third of the text height above their line.
            c.drawTextAligned(this.textPaint, string, this.getW() - this.toPixels(4.0f), ys[j] - this.textPaint.getHeight() / 3, 10);
            ++i;
        }
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.yBuffer, this.visibleCount, 1.0f);
        if (settings.nviEma > 0.0f) {
            c.setColor(this.getVolumeColor());
            c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
        }
        this.footerText = null;
        this.drawAxes(c);
    }

    @Override
    public ObjectList getTitles() {
        // Builds title entries for the current chartType from values at the selected candle. Types
        // 1, 4, 20 and unlisted types give an empty list, and 17 and 26 do too because drawChaikin
        // and drawAdl draw their own labels.
        ObjectList items = new ObjectList(3);
        ShareData ds = this.getDataSet(3);
        if (ds == null) {
            return items;
        }
        int i = ds.getSelectedIndex();
        if (this.chartType == 1) {
            return items;
        }
        if (this.chartType == 14) {
            // Each period setting is cast to int for %d. When dirty enables the second series, its
            // value is appended after leading spaces.
            String RSI_LABEL = String.format("RSI(%d)=%.1f", (int) settings.rsiPeriods[0], ShareData.rsiLine[i]);
            if (dirty) {
                String RSI_LABEL2 = String.format("    RSI#2(%d)=%.1f", (int) settings.rsiPeriods[1], ShareData.rsiLine2[i]);
                RSI_LABEL = RSI_LABEL + RSI_LABEL2;
            }
            items.add(new TitleEntry(RSI_LABEL, this.getTextColor()));
        } else if (this.chartType == 15) {
            String MFI_LABEL = String.format("MFI(%d)=%.1f", (int) settings.mfiPeriods[0], ShareData.mfiLine[i]);
            if (dirty) {
                // The second MFI value is read from mfiLine2, the same array drawMfi plots for
                // the second series.
                String MFI_LABEL2 = String.format("    MFI#2(%d)=%.1f", (int) settings.mfiPeriods[1], ShareData.mfiLine2[i]);
                MFI_LABEL = MFI_LABEL + MFI_LABEL2;
            }
            items.add(new TitleEntry(MFI_LABEL, this.getTextColor()));
        } else if (this.chartType != 17) {
            if (this.chartType == 18) {
                String ROC_LABEL = String.format("ROC(%d): %.2f%%", (int) settings.rocPeriods[0], ShareData.rocLine[i]);
                if (dirty) {
                    String ROC_LABEL2 = String.format("    ROC#2(%d): %.2f%%", (int) settings.rocPeriods[1], ShareData.rocLine2[i]);
                    ROC_LABEL = ROC_LABEL + ROC_LABEL2;
                }
                items.add(new TitleEntry(ROC_LABEL, this.getTextColor()));
            } else if (this.chartType == 25) {
                // TRIX adds three separate entries: the periods, the line value and the signal
                // value.
                String TRIX_LABEL = String.format("TRIX(%d, %d)", (int) settings.trixPeriods[0], (int) settings.trixPeriods[1]);
                items.add(new TitleEntry(TRIX_LABEL, this.getTextColor()));
                TRIX_LABEL = String.format("%.2f", ShareData.trixLine[i]);
                items.add(new TitleEntry(TRIX_LABEL, this.getTextColor()));
                TRIX_LABEL = String.format("%.2f", ShareData.trixSignal[i]);
                items.add(new TitleEntry(TRIX_LABEL, this.getTextColor()));
            } else if (this.chartType != 26) {
                if (this.chartType == 29) {
                    String PVI_LABEL = String.format("PVI (EMA:%d): %.2f", (int) settings.pviEma, ShareData.pviLine[i]);
                    items.add(new TitleEntry(PVI_LABEL, this.getTextColor()));
                } else if (this.chartType == 30) {
                    String NVI_LABEL = String.format("NVI (EMA:%d): %.2f", (int) settings.nviEma, ShareData.nviLine[i]);
                    items.add(new TitleEntry(NVI_LABEL, this.getTextColor()));
                } else if (this.chartType == 31) {
                    // PVT values are formatted through DataUtil.formatGrouped instead of a fixed
                    // decimal pattern.
                    String PVT_VAL = DataUtil.formatGrouped(ShareData.pvtLine[i]);
                    String PVT_LABEL = String.format("PVT (EMA:%d): %s", (int) settings.pvtEma, PVT_VAL);
                    items.add(new TitleEntry(PVT_LABEL, this.getTextColor()));
                } else if (this.chartType == 32) {
                    String CCI_LABEL = String.format("CCI (k:%.3f, %d): %.1f", settings.cciConstant, (int) settings.cciPeriod, ShareData.cciLine[i]);
                    items.add(new TitleEntry(CCI_LABEL, this.getTextColor()));
                } else if (this.chartType == 37) {
                    // These settings are passed to %d without a cast, so they must be integral
                    // types, or String.format throws.
                    String MASS_LABEL = String.format("MASS (%d, %d): %.1f", settings.massIndexDiffPeriod, settings.massIndexSumPeriod, ShareData.massIndexLine[i]);
                    items.add(new TitleEntry(MASS_LABEL, this.getTextColor()));
                } else if (this.chartType == 36) {
                    String ATR_LABEL = String.format("ATR (%d): %.2f", settings.atrPeriod, ShareData.atrLine[i]);
                    items.add(new TitleEntry(ATR_LABEL, this.getTextColor()));
                }
            }
        }
        return items;
    }

    /**
     * Same layout as drawNvi for pviLine and pviSignal. The signal overlay is shown when pviEma is
     * positive.
     */
    void drawPvi(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        if (this.updateDataIfChanged()) {
            ds.computePvi();
            this.minValue = 20000.0f;
            this.maxValue = -20000.0f;
            int i = ds.viewStart;
            while (i <= ds.viewEnd) {
                if (ShareData.pviLine[i] < this.minValue) {
                    this.minValue = ShareData.pviLine[i];
                }
                if (ShareData.pviLine[i] > this.maxValue) {
                    this.maxValue = ShareData.pviLine[i];
                }
                ++i;
            }
            int n2 = ds.viewStart;
            while (n2 <= ds.viewEnd) {
                if (ShareData.pviSignal[n2] < this.minValue) {
                    this.minValue = ShareData.pviSignal[n2];
                }
                if (ShareData.pviSignal[n2] > this.maxValue) {
                    this.maxValue = ShareData.pviSignal[n2];
                }
                ++n2;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.fillLinePoints(ShareData.pviLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
            this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
            this.fillLinePoints(ShareData.pviSignal, ds.viewStart, this.emaOverlay, this.visibleCount, this.minValue, this.maxValue);
        }
        int labelStep = this.getH() / 5;
        float range = (this.maxValue - this.minValue) / 5.0f;
        float[] dashes = new float[]{this.minValue, this.minValue + range, this.minValue + 2.0f * range, this.minValue + 3.0f * range, this.minValue + 4.0f * range, this.maxValue};
        float[] ys = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.fillLinePoints(dashes, 0, ys, 5, this.minValue, this.maxValue);
        if (this.animating) {
            this.drawGridLines(c);
        }
        int i = 0;
        while (i < 5) {
            int j = i * 2 + 1;
            this.drawHLine(0.0f, ys[j], this.getAxisWidth(), c);
            c.setColor(this.getLabelColor());
            String string = String.format("%.1f", dashes[i]);
            c.drawTextAligned(this.textPaint, string, this.getW() - this.toPixels(4.0f), ys[j] - this.textPaint.getHeight() / 3, 10);
            ++i;
        }
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.yBuffer, this.visibleCount, 1.0f);
        if (settings.pviEma > 0.0f) {
            c.setColor(this.getVolumeColor());
            c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
        }
        this.footerText = null;
        this.drawAxes(c);
    }

    /**
     * Plots PVT and its signal with five grid levels like drawNvi. The range comes from the PVT
     * line alone, and the labels are not lifted.
     */
    void drawPvt(CanvasPainter c) {
        ShareData ds = this.getShare();
        if (ds == null) {
            return;
        }
        if (this.updateDataIfChanged()) {
            ds.computePriceVolumeTrend();
            // The range starts at 0..0 and is seeded from the data by the check below, not from a
            // fixed sentinel pair.
            this.minValue = 0.0f;
            this.maxValue = 0.0f;
            int i = ds.viewStart;
            while (i <= ds.viewEnd) {
                // seed the range with the first value
                if (!(this.minValue != 0.0f || this.maxValue != 0.0f)) {
                    this.minValue = ShareData.pvtLine[i];
                    this.maxValue = ShareData.pvtLine[i];
                }
                if (ShareData.pvtLine[i] < this.minValue) {
                    this.minValue = ShareData.pvtLine[i];
                }
                if (ShareData.pvtLine[i] > this.maxValue) {
                    this.maxValue = ShareData.pvtLine[i];
                }
                ++i;
            }
            this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
            this.fillLinePoints(ShareData.pvtLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
            this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
            // The signal is scaled with the PVT line's range, which the scan above did not widen
            // for it.
            this.fillLinePoints(ShareData.pvtSignal, ds.viewStart, this.emaOverlay, this.visibleCount, this.minValue, this.maxValue);
        }
        int labelStep = this.getH() / 5;
        float range = (this.maxValue - this.minValue) / 5.0f;
        float[] dashes = new float[]{this.minValue, this.minValue + range, this.minValue + 2.0f * range, this.minValue + 3.0f * range, this.minValue + 4.0f * range, this.maxValue};
        float[] ys = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.fillLinePoints(dashes, 0, ys, 5, this.minValue, this.maxValue);
        if (this.animating) {
            this.drawGridLines(c);
        }
        int i = 0;
        while (i < 5) {
            int j = i * 2 + 1;
            this.drawHLine(0.0f, ys[j], this.getAxisWidth(), c);
            c.setColor(this.getLabelColor());
            String string = String.format("%.1f", dashes[i]);
            c.drawTextAligned(this.textPaint, string, this.getW() - this.toPixels(4.0f), ys[j], 10);
            ++i;
        }
        c.setColor(this.getBorderColor());
        c.drawPolyline(this.yBuffer, this.visibleCount, 1.0f);
        if (settings.pvtEma > 0.0f) {
            c.setColor(this.getVolumeColor());
            c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
        }
        this.footerText = null;
        this.drawAxes(c);
    }

	/**
	 * Plots one ROC series, or two, on a range symmetric about zero and at least ±14. It draws
	 * -10, 0 and +10 reference lines and shaded areas anchored at ±10.
	 */
	protected void drawRoc(CanvasPainter c) {
		ShareData shareData = this.getShare();
		if (shareData == null) {
			return;
		}
		if (this.updateDataIfChanged()) {
			shareData.computeRoc(0);
			if (dirty) {
				// neverNo is cleared before the second computation, the same pattern as the other
				// two-series charts.
				shareData.neverNo = false;
				shareData.computeRoc(1);
			}
			// Starting from -14..14 rather than an inverted pair keeps the range at least that
			// wide, so the ±10 lines stay inside. Example: values -5..8 keep -14..14, while a
			// value of -20 gives absMax -20 and a range of -20..20.
			this.minValue = -14.0f;
			this.maxValue = 14.0f;
			int i = shareData.viewStart;
			while (i <= shareData.viewEnd) {
				if (ShareData.rocLine[i] < this.minValue) {
					this.minValue = ShareData.rocLine[i];
				}
				if (ShareData.rocLine[i] > this.maxValue) {
					this.maxValue = ShareData.rocLine[i];
				}
				// rocLine2 enters the range even when dirty is false, so it must cover the window
				// either way.
				if (ShareData.rocLine2[i] < this.minValue) {
					this.minValue = ShareData.rocLine2[i];
				}
				if (ShareData.rocLine2[i] > this.maxValue) {
					this.maxValue = ShareData.rocLine2[i];
				}
				i++;
			}
			float absMax = DataUtil.absFloat(this.minValue) > DataUtil.absFloat(this.maxValue) ? this.minValue : this.maxValue;
			this.minValue = -(this.maxValue = DataUtil.absFloat(absMax));
			this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
			this.fillLinePoints(ShareData.rocLine, shareData.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
			if (dirty) {
				this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
				this.fillLinePoints(ShareData.rocLine2, shareData.viewStart, this.zBuffer, this.visibleCount, this.minValue, this.maxValue);
			}
			if (settings.rocEma > 0) {
				this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
				ShareData.smoothedAverage(ShareData.rocLine, shareData.getCandleCount(), (int) settings.rocEma, ShareData.scratch);
				this.fillLinePoints(ShareData.scratch, shareData.viewStart, this.emaOverlay, this.visibleCount, this.minValue, this.maxValue);
			}
		}
		float[] data = new float[]{-10.0f, 0.0f, 10.0f};
		float[] tmp = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		String[] labels = new String[]{"-10", "0%", "+10"};
		// After mapping, tmp[1], tmp[3] and tmp[5] hold the y of -10, 0 and +10.
		this.fillLinePoints(data, 0, tmp, 3, this.minValue, this.maxValue);
		int gridRows = this.getH() / 5;
		if (this.animating) {
			this.drawGridLines(c);
		}
		int i2 = 0;
		while (i2 < 3) {
			int idx = i2 * 2 + 1;
			this.drawHLine(0.0f, tmp[idx], this.getAxisWidth(), c);
			c.setColor(this.getLabelColor());
			this.drawLabel(c, labels[i2], tmp[idx]);
			i2++;
		}
		c.setColor(this.getLabelColor());
		c.setColor(this.getBorderColor());
		c.drawPolyline(this.yBuffer, this.visibleCount, 2.0f);
		if (dirty) {
			c.setColor(0xff2280ff);
			c.drawPolyline(this.zBuffer, this.visibleCount, 1.5f);
		}
		if (settings.rocEma > 0) {
			c.setColor(this.getVolumeColor());
			c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
		}
		// The areas are drawn after the polylines, anchored at the -10 line (tmp[1]) and the +10
		// line (tmp[5]).
		this.drawAreaBottom(c, this.yBuffer, this.visibleCount, tmp[1]);
		this.drawAreaTopAlt(c, this.yBuffer, this.visibleCount, tmp[5]);
		this.footerText = null;
		this.drawAxes(c);
	}

	/**
	 * Same structure as drawMfi, with levels at 30, 50 and 70 on the fixed 10..90 scale.
	 * stochRsiComputed is the flag cleared before the second series.
	 */
	protected void drawRsi(CanvasPainter c) {
		if (this.updateDataIfChanged()) {
			float[] data = null;
			ShareData shareData = this.getShare();
			shareData.computeRsi(0);
			this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
			this.fillLinePoints(ShareData.rsiLine, shareData.viewStart, this.yBuffer, this.visibleCount, 10, 90);
			data = new float[]{30.0f, 50.0f, 70.0f};
			this.fillLinePoints(data, 0, this.levelValues, 3, 10, 90);
			if (dirty) {
				shareData.stochRsiComputed = false;
				shareData.computeRsi(1);
				this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
				this.fillLinePoints(ShareData.rsiLine2, shareData.viewStart, this.zBuffer, this.visibleCount, 10, 90);
			}
			if (settings.rsiEma > 0) {
				this.emaOverlay = this.ensureCapacity(this.emaOverlay, this.visibleCount * 2);
				ShareData.smoothedAverage(ShareData.rsiLine, shareData.getCandleCount(), (int) settings.rsiEma, ShareData.scratch);
				this.fillLinePoints(ShareData.scratch, shareData.viewStart, this.emaOverlay, this.visibleCount, 10, 90);
			}
		}
		if (this.animating) {
			this.drawGridLines(c);
		}
		String[] ref = new String[]{"30", "50", "70"};
		// Unlike drawMfi, the levels are remapped on every draw, so levelValues is right here even
		// after another chart type has overwritten it.
		float[] data = new float[]{30.0f, 50.0f, 70.0f};
		this.fillLinePoints(data, 0, this.levelValues, 3, 10, 90);
		int i = 0;
		while (i < 3) {
			int j = i * 2 + 1;
			this.drawHLine(0.0f, this.levelValues[j], this.getAxisWidth(), c);
			c.setColor(this.getLabelColor());
			c.drawTextAligned(this.textPaint, ref[i], this.getW() - this.toPixels(4.0f), this.levelValues[j], 10);
			++i;
		}
		// Shading is anchored at the 70 line (levelValues[5]) and the 30 line (levelValues[1]).
		this.drawAreaTop(c, this.yBuffer, this.visibleCount, this.levelValues[5]);
		this.drawAreaMid(c, this.yBuffer, this.visibleCount, this.levelValues[1]);
		c.setColor(this.getBorderColor());
		c.drawPolyline(this.yBuffer, this.visibleCount, 2.0f);
		if (dirty) {
			c.setColor(0xff2280ff);
			c.drawPolyline(this.zBuffer, this.visibleCount, 1.5f);
		}
		if (settings.rsiEma > 0) {
			c.setColor(this.getVolumeColor());
			c.drawPolyline(this.emaOverlay, this.visibleCount, 1.0f);
		}
		this.footerText = null;
		this.drawAxes(c);
	}

	/**
	 * Overlays up to five moving averages scaled to the current low and high of the data set, so
	 * they line up with the price scale, and stacks a label for each enabled one.
	 */
	protected void drawLegendSeries(CanvasPainter g) {
		int i;
		// Returns unless data set 2 exists. The averages themselves are read through getShare.
		ShareData dsMain = this.getDataSet(2);
		if (dsMain == null) {
			return;
		}
		ShareData ds = this.getShare();
		if (this.updateDataIfChanged()) {
			ds.computeMovingAverages();
			this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
			this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
			this.emaLine = this.ensureCapacity(this.emaLine, this.visibleCount * 2);
			this.auxLine1 = this.ensureCapacity(this.auxLine1, this.visibleCount * 2);
			this.auxLine2 = this.ensureCapacity(this.auxLine2, this.visibleCount * 2);
			// Zeroes the first point of every buffer before filling. A buffer skipped by the -1
			// checks below keeps these zeros in its first pair.
			this.yBuffer[0] = 0.0f;
			this.yBuffer[1] = 0.0f;
			this.zBuffer[0] = 0.0f;
			this.zBuffer[1] = 0.0f;
			this.emaLine[0] = 0.0f;
			this.emaLine[1] = 0.0f;
			this.auxLine1[0] = 0.0f;
			this.auxLine1[1] = 0.0f;
			this.auxLine2[0] = 0.0f;
			this.auxLine2[1] = 0.0f;
			// -1 in the first slot marks a moving average that was not computed
			if (ShareData.sma1[0] != -1.0f) {
				this.fillLinePoints(ShareData.sma1, ds.viewStart, this.yBuffer, this.visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
			}
			if (ShareData.sma2[0] != -1.0f) {
				this.fillLinePoints(ShareData.sma2, ds.viewStart, this.zBuffer, this.visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
			}
			if (ShareData.sma3[0] != -1.0f) {
				this.fillLinePoints(ShareData.sma3, ds.viewStart, this.emaLine, this.visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
			}
			if (ShareData.sma4[0] != -1.0f) {
				this.fillLinePoints(ShareData.sma4, ds.viewStart, this.auxLine1, this.visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
			}
			if (ShareData.sma5[0] != -1.0f) {
				this.fillLinePoints(ShareData.sma5, ds.viewStart, this.auxLine2, this.visibleCount, ds.getCurrentLow(), ds.getCurrentHigh());
			}
		}
		// Labels start toPixels-independent at 2dp across and 94dp down, and each enabled average
		// moves the next one down by the text height less 3dp.
		int labelX = (int) DataUtil.dpToPxRounded(2.0f);
		int labelY = (int) DataUtil.dpToPxRounded(94.0f);
		int labelSpacing = this.textPaint.getHeight() - DisplayUtil.dpToPx(3);
		float[][] series = new float[][]{this.yBuffer, this.zBuffer, this.emaLine, this.auxLine1, this.auxLine2};
		float[][] dataSets = new float[][]{ShareData.sma1, ShareData.sma2, ShareData.sma3, ShareData.sma4, ShareData.sma5};
		i = 0;
		// labelY advances only for enabled series, so the labels leave no gaps.
		while (i < 5) {
			int period = Settings.getMaPeriod(i);
			int colour = Settings.getMaColor(i);
			if (Settings.isMaEnabled(i)) {
				g.setColor(colour);
				g.drawPolyline(series[i], this.visibleCount, 1.0f);
				// The value shown is the average at the selected candle, indexed absolutely as in
				// getTitles.
				String SMA_LABEL = String.format("(%d): %.2f", period, dataSets[i][ds.getSelectedIndex()]);
				g.drawTextAligned(this.textPaint, SMA_LABEL, labelX, labelY, 0);
				labelY += labelSpacing;
			}
			i++;
		}
	}

	/**
	 * Plots TRIX and its signal on a range symmetric about zero with a 0% line. With fewer than
	 * five candles, nothing is drawn.
	 */
	protected void drawTrix(CanvasPainter c) {
		ShareData ds = this.getShare();
		if (ds == null) {
			return;
		}
		if (this.updateDataIfChanged()) {
			ds.computeTrix();
			// The inverted pair 100/-100 lets the visible data set both ends. Example: values
			// -0.4..0.9 give absMax 0.9 and a range of -0.9..0.9.
			this.minValue = 100.0f;
			this.maxValue = -100.0f;
			int i = ds.viewStart;
			while (i <= ds.viewEnd) {
				if (ShareData.trixLine[i] < this.minValue) {
					this.minValue = ShareData.trixLine[i];
				}
				if (ShareData.trixLine[i] > this.maxValue) {
					this.maxValue = ShareData.trixLine[i];
				}
				++i;
			}
			float absMax = DataUtil.absFloat(this.minValue) > DataUtil.absFloat(this.maxValue) ? this.minValue : this.maxValue;
			this.maxValue = DataUtil.absFloat(absMax);
			this.minValue = -this.maxValue;
			this.yBuffer = this.ensureCapacity(this.yBuffer, this.visibleCount * 2);
			this.fillLinePoints(ShareData.trixLine, ds.viewStart, this.yBuffer, this.visibleCount, this.minValue, this.maxValue);
			this.zBuffer = this.ensureCapacity(this.zBuffer, this.visibleCount * 2);
			this.fillLinePoints(ShareData.trixSignal, ds.viewStart, this.zBuffer, this.visibleCount, this.minValue, this.maxValue);
			float[] data = new float[]{0.0f};
			// Maps zero so levelValues[1] holds the y of the 0% line.
			this.fillLinePoints(data, 0, this.levelValues, 1, this.minValue, this.maxValue);
		}
		// The check follows the data update, so with fewer than five candles the computation still
		// runs, but neither the lines nor the axes are drawn.
		if (ds.getCandleCount() < 5) {
			return;
		}
		if (this.animating) {
			this.drawGridLines(c);
		}
		c.setColor(this.getLineColor());
		// The zero line uses drawLine with the line colour rather than drawHLine.
		c.drawLine(0.0f, this.levelValues[1], this.getAxisWidth(), this.levelValues[1]);
		c.setColor(this.getLabelColor());
		c.drawTextAligned(this.textPaint, "0%", this.getW() - this.toPixels(4.0f), this.levelValues[1], 10);
		c.setColor(this.getBorderColor());
		c.drawPolyline(this.yBuffer, this.visibleCount, 1.5f);
		c.setColor(this.getVolumeColor());
		c.drawPolyline(this.zBuffer, this.visibleCount, 1.5f);
		this.drawAxes(c);
	}

	@Override
	public void setChartType(int type) {
		super.setChartType(type);
	}
}
