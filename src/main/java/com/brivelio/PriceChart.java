/*
 * Draws a share's price series in one of five styles (line, candles, Heikin-Ashi and two kinds of
 * OHLC bars), with indicator views stacked beneath it in mainCharts, over it in overlayCharts,
 * plus an optional SMA overlay and a volume view in the lower half. Each draw routine refreshes
 * the data, gets the visible high and low from fillPriceRange, maps prices to y with one
 * pixels-per-price factor, then draws overlays and the cursor. drawCursor fills the bar-info texts
 * through refreshBarInfo and setBarInfo, and drawContent prints them on the next frame. Touch
 * handlers rescale the chart from its right edge, zoom by pinching, add drawings after a
 * two-finger hold and move the selected bar in select mode. saveCharts writes the set of attached
 * charts to a file that the constructor reads back through restoreCharts.
 */
package com.brivelio;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;

import app.graphics.ChartOptions;
import app.settings.ChartSettings;
import app.settings.Constants;
import app.settings.Settings;
import app.settings.ShareData;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.CanvasPainter;
import app.view.FileStore;
import app.view.ObjectList;
import app.view.ValueMatcher;

import java.util.Vector;

public class PriceChart extends StockChartView {
    /**
     * Left edge of the right-hand scaling zone, recomputed on every touch down as the width minus
     * 30 dp.
     */
    int scaleZoneX;
    /**
     * Where a scaling drag started; scaleTouchY is moved to the latest y on each move, so each
     * move applies only its own step.
     */
    int scaleTouchX;
    int scaleTouchY;
    /**
     * True while a drag that began in the right-hand zone is rescaling the chart; it is cleared as
     * soon as the finger moves left out of the zone.
     */
    boolean scalingChart;
    protected String timeText;
    protected String highText;
    protected String lowText;
    /**
     * Time of the two-finger down, used on release to tell a short touch from a hold.
     */
    long touchDownTime;
    /**
     * Candle steps applied during the current pinch; zero on release means the fingers never
     * zoomed, which is what allows a drawing to be added.
     */
    int pinchSteps;
    /**
     * False for 2.5 s after startReadyTimer, then true; a touch down also sets it at once.
     */
    boolean ready;
    /**
     * The SMA overlay, present only while toggled on; hasSma tests this field.
     */
    IndicatorChart smaChart;
    /**
     * Volume view laid over the lower half of the chart, created only by chart type 12 and kept
     * outside both chart lists.
     */
    VolumeIndicator midLine;
    /**
     * Drawing tool, created lazily and only used when isDemo is set.
     */
    DrawingManager drawer;
    public final int stateIdle;
    public final int stateActive;
    int touchX;
    int touchY;
    /**
     * Range selection state; the ends are -1 until set, and drawRangeSelection draws only when the
     * flag is on and both ends are at least 0.
     */
    boolean rangeSelecting;
    int rangeStartX;
    int rangeEndX;
    /**
     * Routes touches to the drawing manager first and draws its drawings.
     */
    public boolean isDemo;
    /**
     * Set while the drawing manager consumes a move, so updateDataIfChanged does not refresh
     * drawings under the finger; cleared on every touch up.
     */
    boolean drawerTouched;
    short[] shortBuffer;
    /**
     * Only the master chart handles title taps and drawer touch-ups itself; other charts pass
     * touch-up to the superclass.
     */
    boolean isMasterChart;
    /**
     * Indicator views drawn beneath the price series by drawCharts; overlayCharts are drawn on top
     * by drawOverlays. Both start with room for 10 entries.
     */
    public ObjectList mainCharts;
    public ObjectList overlayCharts;
    /**
     * Horizontal finger spread at the last applied zoom step; 0 means the current gesture has not
     * sampled it yet.
     */
    float pinchDistance;
    /**
     * Bar-info texts written by setBarInfo and printed in the top-left corner by drawContent.
     */
    protected String volumeText;
    protected String openText;
    protected String closeText;
    boolean selectMode;
    int sizeMode;

    /**
     * Sets defaults, starts the ready timer and restores the saved chart layout. Restored charts
     * get the share held at that moment; a later setShare passes the new share on to every main
     * chart, the SMA and the volume view, while overlays get it on each draw.
     */
    public PriceChart(Context context, boolean z, ChartOptions chartOptions) {
        super(context, chartOptions);
        this.stateIdle = 0;
        this.stateActive = 1;
        this.touchX = 0;
        this.touchY = 0;
        this.rangeSelecting = false;
        this.rangeStartX = -1;
        this.rangeEndX = -1;
        this.isDemo = false;
        this.drawerTouched = false;
        this.shortBuffer = new short[10];
        this.isMasterChart = false;
        this.mainCharts = new ObjectList(10);
        this.overlayCharts = new ObjectList(10);
        this.pinchDistance = 0.0f;
        this.chartStyle = 1;
        this.volumeText = "";
        this.openText = "";
        this.closeText = "";
        this.selectMode = false;
        this.scaleFactor = 1.0f;
        this.sizeMode = 1;
        // Reserve 20 dp at the top, where the info texts and chart titles are printed.
        this.paddingTop = (int) DataUtil.dpToPxRounded(20.0f);
        startReadyTimer();
        restoreCharts();
    }

    /**
     * Handles two-finger gestures: action 0 starts one, action 1 zooms while the fingers move,
     * action 2 may add a drawing when they lift.
     */
    @Override
    public void onMultiTouch(int action, Vector<PointF> points) {
        // Any event with a pointer count other than two is ignored, including the release.
        if (points.size() != 2) return;
        if (action == 0) {
            this.touchDownTime = System.currentTimeMillis();
            this.pinchSteps = 0;
            this.pinchDistance = 0.0f;
            if (this.drawer != null) this.drawer.clearSelection();
        } else {
            if (action == 1) {
                // Only the horizontal spread counts, so moving the fingers apart vertically does
                // not zoom.
                float distance = Math.abs(points.get(0).x - points.get(1).x);
                // The first move only records a baseline, so it yields a delta of 0.
                if (this.pinchDistance == 0.0f) {
                    this.pinchDistance = distance;
                }
                // Fingers moving closer give a positive delta and so more candles in view.
                // Example: baseline 300 px, spread now 260 px, delta 40, converted by pxToCandles.
                // The baseline moves to 260 only when that gives a whole step, so smaller
                // movements add up until they reach one.
                int delta = (int) (this.pinchDistance - distance);
                if (delta != 0) {
                    int steps = pxToCandles(delta);
                    if (steps != 0) {
                        this.pinchSteps = this.pinchSteps + steps;
                        this.pinchDistance = distance;
                    }
                    // The time range only changes when the result stays above 5, so pinching out
                    // cannot take the view below six bars by this path; a zero step just re-stores
                    // the same range.
                    int timeRange = this.share.getTimeRange() + steps;
                    if (timeRange > 5) {
                        this.share.setTimeRange(timeRange);
                    }
                    invalidate();
                }
            } else {
                if (action == 2) {
                    // A two-finger touch that never zoomed becomes a drawing on a chart with a
                    // drawer. Held over 1.1 s it adds a trend line from the leftmost to the
                    // rightmost pointer. Held between 0.5 and 1.1 s it adds a segment in pointer
                    // order. A shorter touch adds nothing.
                    if (this.pinchSteps == 0 && this.drawer != null) {
                        long elapsed = System.currentTimeMillis() - this.touchDownTime;
                        DataUtil.logTrace(String.format("multi touch up, elapsed = %.1f", elapsed / 1000.0f));
                        if (elapsed > 1100L) {
                            // Both ends start at the first pointer and the loop moves them to the
                            // smallest and largest x. Example: pointers at x 300 and 100 give p1
                            // at 100 and p2 at 300; equal x values leave both on the first
                            // pointer.
                            PointF p1 = points.get(0);
                            PointF p2 = points.get(0);
                            for (PointF point : points) {
                                float x = point.x;
                                if (x < p1.x) {
                                    p1 = point;
                                }
                                if (x > p2.x) {
                                    p2 = point;
                                }
                            }
                            this.getDrawer().addTrendLine(p1, p2);
                            invalidate();
                        } else if (elapsed > 500L) {
                            // The segment keeps the pointers in their given order rather than
                            // sorting them by x.
                            this.getDrawer().addSegment(points.get(0), points.get(1));
                            invalidate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Select mode is only ever switched on; once set, every touch down and move reselects the bar
     * under the finger.
     */
    public void enableSelectMode() {
        this.selectMode = true;
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        this.touchX = x;
        this.touchY = y;
        this.ready = true;
        ShareData share = getShare();
        if (share == null) {
            return false;
        }
        // touches along the right edge rescale the chart vertically
        if (x > (this.scaleZoneX = getW() - DisplayUtil.dpToPx(30))) {
            this.scalingChart = true;
            this.scaleTouchX = x;
            this.scaleTouchY = y;
            return true;
        }
        // Touches in the scaling zone never set touchActive, so onTouchMove treats them by the
        // scalingChart branch alone.
        this.touchActive = true;
        // In demo mode the drawing manager gets the touch first; when it takes it, the listener is
        // told with code 90 and the selection logic is skipped.
        if (this.isDemo) {
            DrawingManager drawer = this.drawer;
            if (drawer != null && drawer.isEnabled() && this.drawer.onTouchDown(x, y)) {
                ValueMatcher valueMatcher = this.listener;
                if (valueMatcher != null) {
                    valueMatcher.match(this, 90, 0, null);
                }
                return true;
            }
        }
        if (this.selectMode) {
            // The old index is kept so the listener hears only of real changes in the selected
            // bar.
            int selectedIndex = share.getSelectedIndex();
            selectIndex(x, y);
            if (share.getSelectedIndex() != selectedIndex) {
                ValueMatcher valueMatcher = this.listener;
                if (valueMatcher != null) {
                    valueMatcher.match(this, 90, 0, null);
                }
            }
        }
        return true;
    }

    /**
     * Each known type builds a view, sizes it to this chart, gives it this chart's share and
     * stores it. Types 6 and 8 go to the front of mainCharts, so they draw before the others, and
     * type 19 to the front of overlayCharts; the rest are appended. Unknown types add nothing but
     * still trigger a redraw. Duplicates are not checked here; restoreCharts and toggleChart look
     * for them first.
     */
    public void addChartOfType(int chartType) {
        Context context = getContext();
        if (40 == chartType) {
            StockChartView pivotChart = new PivotChart(context, textPaint);
            pivotChart.setSize(this);
            pivotChart.setShare(share);
            this.mainCharts.add(pivotChart);
        }
        if (28 == chartType) {
            StockChartView multiLevelChart = new MultiLevelChart(context, textPaint);
            multiLevelChart.setSize(this);
            multiLevelChart.setShare(share);
            this.mainCharts.add(multiLevelChart);
        }
        if (23 == chartType) {
            StockChartView volumeProfileIndicator = new VolumeProfileIndicator(context, textPaint);
            volumeProfileIndicator.setSize(this);
            volumeProfileIndicator.setShare(share);
            this.mainCharts.add(volumeProfileIndicator);
        }
        if (19 == chartType) {
            StockChartView parabolicSarView = new ParabolicSarView(context, textPaint);
            parabolicSarView.setSize(this);
            parabolicSarView.setShare(share);
            this.overlayCharts.insert(parabolicSarView, 0);
        }
        if (6 == chartType) {
            StockChartView bollingerBandChart = new BollingerBandChart(context, textPaint);
            bollingerBandChart.setCursor(0, 0);
            bollingerBandChart.setSize(this);
            bollingerBandChart.setShare(share);
            this.mainCharts.insert(bollingerBandChart, 0);
        }
        if (8 == chartType) {
            StockChartView ichimokuChart = new IchimokuChart(context, textPaint);
            ichimokuChart.setSize(this);
            ichimokuChart.setShare(share);
            this.mainCharts.insert(ichimokuChart, 0);
        }
        if (7 == chartType) {
            DataUtil.logTrace("----------------PARABOLLIC 011111");
            StockChartView parabolicChart = new ParabolicChart(context, textPaint);
            parabolicChart.setSize(this);
            parabolicChart.setShare(share);
            this.mainCharts.add(parabolicChart);
            DataUtil.logTrace("----------------PARABOLLIC 00000");
        }
        if (35 == chartType) {
            DataUtil.logTrace("----------------PARABOLLIC 011111");
            StockChartView parabolicIndicator = new ParabolicIndicator(context, textPaint);
            parabolicIndicator.setSize(this);
            parabolicIndicator.setShare(share);
            this.mainCharts.add(parabolicIndicator);
            DataUtil.logTrace("----------------PARABOLLIC 00000");
        }
        // Type 12 replaces the volume view instead of joining a list, so hasChartType never
        // reports it and saveCharts never stores it.
        if (12 == chartType) {
            VolumeIndicator volumeIndicator = new VolumeIndicator(context, textPaint);
            // The volume view starts at half height and spans the full width and half the height;
            // onSizeChanged applies this layout again.
            volumeIndicator.setCursor(0, getH() / 2);
            volumeIndicator.setFallbackSize(getW(), getH() / 2);
            this.midLine = volumeIndicator;
            volumeIndicator.setAlpha(0.3f);
        }
        invalidate();
    }

    @Override
    public boolean onTouchMove(int x, int y) {
        if (this.scalingChart) {
            // Leaving the zone ends the rescale, but the move is still consumed.
            if (x < getW() - DisplayUtil.dpToPx(30)) {
                this.scalingChart = false;
                return true;
            }
            // Dragging up raises the vertical scale by the dragged fraction of the height.
            // Example: height 1000, y from 600 to 500, delta 0.1, so a stored 0.6 becomes 0.7. The
            // stored value is not clamped here; getDrawingH clamps it when reading.
            float delta = (float) (this.scaleTouchY - y) / getH();
            float scale = Settings.getInstance().getFloat("kScaleVOfChart", 0.6f) + delta;
            Settings.getInstance().putFloat(scale, "kScaleVOfChart");
            this.scaleTouchY = y;
            // Clears the share's cached hash and redraws, so the new scale shows at once.
            this.resetShareSeed();
            return true;
        }
        if (!this.touchActive) {
            return false;
        }
        this.touchX = x;
        this.touchY = y;
        ShareData share = getShare();
        if (share == null) {
            return false;
        }
        // When the drawing manager takes the move, drawerTouched is set and false is returned
        // after notifying the listener.
        if (this.isDemo) {
            DrawingManager drawer = this.drawer;
            if (drawer != null && drawer.isEnabled() && this.drawer.onTouchMove(x, y)) {
                this.drawerTouched = true;
                ValueMatcher valueMatcher = this.listener;
                if (valueMatcher != null) {
                    valueMatcher.match(this, 90, 0, null);
                }
                return false;
            }
        }
        // In select mode a changed selection is reported to the listener; an unchanged one only
        // redraws, so the cursor line follows the finger.
        if (this.selectMode) {
            int selectedIndex = share.getSelectedIndex();
            selectIndex(x, y);
            if (share.getSelectedIndex() != selectedIndex) {
                ValueMatcher valueMatcher = this.listener;
                if (valueMatcher != null) {
                    valueMatcher.match(this, 90, 0, null);
                }
            } else {
                invalidate();
            }
        }
        return true;
    }

    /**
     * Writes the visible high to fArr[0] and the low to fArr[1], and stores their difference in
     * priceRange, which every draw routine divides the drawing height by. It also grows yBuffer to
     * one x,y pair per visible bar for drawLineChart.
     */
    void fillPriceRange(float[] fArr) {
        ShareData dataSet = getDataSet(3);
        int size = this.visibleCount * 2;
        this.yBuffer = ensureCapacity(this.yBuffer, size);
        float currentLow = dataSet.getCurrentLow();
        float currentHigh = dataSet.getCurrentHigh();
        fArr[0] = currentHigh;
        fArr[1] = currentLow;
        this.priceRange = currentHigh - currentLow;
    }

    /**
     * Updates the bar-info texts only when the cursor and bar info are enabled, not suppressed,
     * and the selected bar lies inside the visible range.
     */
    protected void refreshBarInfo(CanvasPainter painter) {
        if (this.suppressCursor) {
            return;
        }
        if (!this.barInfoEnabled) {
            return;
        }
        if (!this.cursorEnabled) {
            return;
        }
        getH();
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) {
            return;
        }
        int selectedIndex = dataSet.selectedIndex;
        if (selectedIndex >= dataSet.viewStart && selectedIndex <= dataSet.viewEnd) {
            setBarInfo(selectedIndex);
        }
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        this.touchX = x;
        this.touchY = y;
        this.drawerTouched = false;
        invalidate();
        if (!this.isMasterChart) {
            return super.onTouchUp(x, y);
        }
        this.touchActive = false;
        if (getShare() == null) {
            return false;
        }
        // a tap on the title area toggles the overlay titles
        if (y < DataUtil.dpToPxRounded(50.0f)) {
            boolean titleOn = Settings.getInstance().getBoolean("overlay_title_on_off", true);
            Settings.getInstance().putBoolean(!titleOn, "overlay_title_on_off");
            invalidate();
            return true;
        }
        if (this.isDemo) {
            DrawingManager drawer = this.drawer;
            if (drawer != null && drawer.isEnabled() && this.drawer.onTouchUp(x, y)) {
                ValueMatcher valueMatcher = this.listener;
                if (valueMatcher != null) {
                    valueMatcher.match(this, 90, 0, null);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: data refresh, optional price labels, clearing, main charts beneath, candles,
     * overlays and cursor last so they sit on top.
     */
    protected void drawCandles(CanvasPainter painter) {
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) {
            return;
        }
        updateDataIfChanged();
        if (this.invertedScale) {
            drawPriceLabels(painter);
        }
        clearRedraw(painter);
        drawCharts(painter);
        // Body width is two-thirds of the bar spacing. Example: drawing width 600 and 60 bars give
        // 10 px spacing and a 6.67 px body; a body of exactly 6 px becomes 7 so it has a centre
        // column for the wick.
        float bodyWidth = (float) getDrawingW() / this.visibleCount * 2.0f / 3.0f;
        if (bodyWidth % 2.0f == 0.0f) {
            bodyWidth += 1.0f;
        }
        float halfWidth = bodyWidth / 2.0f;
        // With this offset the wick sits at left plus halfWidth, the body's horizontal centre.
        float wickOffset = halfWidth + 1.0f;
        ShareData share = getShare();
        int index = share.viewStart;
        int viewEnd = share.viewEnd;
        int upColor = isNightMode() ? 0xff00ff00 : 0xff00b020;
        int downColor = isNightMode() ? 0xffff1212 : 0xffff0020;
        float[] fArr = {0.0f, 0.0f};
        fillPriceRange(fArr);
        float maxPrice = fArr[0];
        float minPrice = fArr[1];
        // Example: drawing height 400 px over a price range of 20 gives 20 px per price unit.
        float pxPerPrice = getDrawingH() / this.priceRange;
        float barSpacing = (float) getDrawingW() / this.visibleCount;
        int selectedIndex = share.selectedIndex;
        // Rising bodies are capped at half the drawing height.
        float maxBody = getDrawingH() / 2;
        float cursorY = 0.0f;
        int column = 0;
        float cursorX = 0.0f;
        for (; index <= viewEnd; index++) {
            float open = dataSet.openAt(index);
            float close = dataSet.closeAt(index);
            float high = dataSet.highAt(index);
            float low = dataSet.lowAt(index);
            float bodyHeight = (close - open) * pxPerPrice;
            if (bodyHeight > maxBody) {
                bodyHeight = maxBody;
            }
            // A bar with close equal to open gets height 1 and so counts as rising and takes the
            // up colour.
            if (bodyHeight == 0.0f) {
                bodyHeight = 1.0f;
            }
            int color;
            float bodyTop;
            // A negative height means close below open: the height is flipped, the top is taken
            // from open and the down colour is used. Prices map as marginY + drawingH - (price -
            // min) * pxPerPrice; example marginY 100, drawingH 400, min 50, price 60, 20 px per
            // unit gives y 300.
            if (bodyHeight < 0.0f) {
                int top = getMarginY();
                int drawingH = getDrawingH();
                bodyHeight = -bodyHeight;
                bodyTop = top + drawingH - (open - minPrice) * pxPerPrice;
                color = downColor;
            } else {
                bodyTop = getMarginY() + getDrawingH() - (close - minPrice) * pxPerPrice;
                color = upColor;
            }
            // Column positions start at marginX, are shifted left by half a body so the body
            // centres on the column, and move with the horizontal scroll.
            float left = this.marginX + column * barSpacing - halfWidth + getTranslateX();
            float wickHeight = (high - low) * pxPerPrice;
            float wickTop = getMarginY() + getDrawingH() - (high - minPrice) * pxPerPrice;
            int wickColor;
            if (isNightMode()) {
                wickColor = -1;
            } else {
                wickColor = 0xff202030;
            }
            painter.setColor(wickColor);
            float wickX = left + wickOffset - 1.0f;
            painter.drawLine(wickX, wickTop, wickX, wickHeight + wickTop);
            // The cursor is placed just above the selected bar's wick.
            if (index == selectedIndex) {
                cursorY = wickTop - 1.0f;
                cursorX = left;
            }
            painter.setColor(color);
            // Bodies are drawn at least 1.2 dp tall so flat bars stay visible.
            if (bodyHeight < DisplayUtil.dpToPxFloat(1.2f)) {
                bodyHeight = DisplayUtil.dpToPxFloat(1.2f);
            }
            painter.fillRect(left, bodyTop, bodyWidth, bodyHeight);
            column++;
        }
        drawOverlays(painter);
        int selected = dataSet.selectedIndex;
        if (selected >= dataSet.viewStart && selected <= dataSet.viewEnd) {
            drawCursor(painter, cursorX, cursorY);
        }
    }

    /**
     * Draws the grid, the chosen series style, any drawings, the six info lines at top left and a
     * row of chart titles led by the share's symbol.
     */
    @Override
    public void drawContent(CanvasPainter painter) {
        if (isHiddenView()) {
            return;
        }
        if (this.showPriceLines) {
            drawCrossGrid(painter);
        }
        // recreate the SMA overlay once it was laid out with no width
        if (getW() > 0 && hasSma() && this.smaChart.getW() == 0) {
            this.smaChart = null;
            toggleSma();
        }
        // Styles above 30 fall back to the line chart; other styles outside 1, 2, 3, 22 and 27
        // draw no series but still draw the texts.
        if (this.chartStyle > 30) {
            this.chartStyle = 1;
        }
        if (getDataSet(3) == null) {
            return;
        }
        // The pending label lists are cleared before the series and indicators draw, and copied
        // further down.
        ChartSettings.peekInstance().clearPending();
        int style = this.chartStyle;
        if (style == 1) {
            drawLineChart(painter);
        } else if (style == 2) {
            drawCandles(painter);
        } else if (style == 27) {
            drawHeikinAshi(painter);
        } else if (style == 3) {
            drawBarsBothTicks(painter);
        } else if (style == 22) {
            drawBarsRightTick(painter);
        }
        if (this.isDemo) {
            // The drawing manager is created here as well, so drawings draw even if setShare never
            // made one.
            if (this.drawer == null) {
                this.drawer = new DrawingManager();
            }
            this.drawer.drawAll(painter);
        }
        painter.setColor(getLabelColor());
        painter.setColor(isNightMode() ? 0xffff8000 : 0xff804001);
        // The six info lines stack from y 0 with 85% of the text height between them, in the order
        // close, open, low, high, volume, time.
        float textX = toPixels(2.0f);
        float textY = 0;
        painter.drawText(this.textPaint, this.closeText, textX, textY);
        textY = (int) (textY + this.textPaint.getHeight() * 0.85f);
        painter.drawText(this.textPaint, this.openText, textX, textY);
        textY = (int) (textY + this.textPaint.getHeight() * 0.85f);
        painter.drawText(this.textPaint, this.lowText, textX, textY);
        textY = (int) (textY + this.textPaint.getHeight() * 0.85f);
        painter.drawText(this.textPaint, this.highText, textX, textY);
        textY = (int) (textY + this.textPaint.getHeight() * 0.85f);
        painter.drawText(this.textPaint, this.volumeText, textX, textY);
        textY = (int) (textY + this.textPaint.getHeight() * 0.85f);
        painter.drawText(this.textPaint, this.timeText, textX, textY);
        boolean titleOn = Settings.getInstance().getBoolean("overlay_title_on_off", true);
        // Titles start to the right of the info column, whose width is taken from a sample text
        // plus 4 dp.
        int startX = this.textPaint.measure("C/O:123.33") + (int) DataUtil.dpToPxRounded(4.0f);
        getW();
        DataUtil.dpToPxRounded(4.0f);
        Vector labels = new Vector<>(ChartSettings.peekInstance().pendingLabels);
        Vector colors = new Vector<>(ChartSettings.peekInstance().pendingValues);
        // The symbol is always the first label with its own color. labels and colors are parallel
        // lists of text and color and must stay the same length.
        labels.insertElementAt(String.format("{%s} ", getShare().getSymbol()), 0);
        colors.insertElementAt(-49152, 0);
        int labelX;
        // With titles off only the symbol is shown, right-aligned 5 dp from the right edge.
        if (!titleOn) {
            labels.removeAllElements();
            colors.removeAllElements();
            labels.insertElementAt(String.format("{%s} ", getShare().getSymbol()), 0);
            colors.insertElementAt(-49152, 0);
            labelX = getW() - (int) DataUtil.dpToPxRounded(5.0f) - this.textPaint.measure((String) labels.firstElement());
        } else {
            labelX = startX;
        }
        // The title row starts 1 dp above the top.
        float labelY = -DataUtil.dpToPxRounded(1.0f);
        int maxX = getW() - (int) DataUtil.dpToPxRounded(4.0f);
        // Each label gets a trailing space. With titles on, a label that would cross maxX wraps to
        // a new row 0.9 text heights lower at startX; example startX 120, maxX 700, labelX 650 and
        // width 80 give 730, so it wraps.
        for (int i = 0; i < labels.size(); i++) {
            String str = (String) labels.get(i) + " ";
            int width = this.textPaint.measure(str);
            if (titleOn && labelX + width > maxX) {
                labelY = (float) (labelY + this.textPaint.getHeight() * 0.9);
                labelX = startX;
            }
            painter.setColor((Integer) colors.get(i));
            painter.drawTextAligned(this.textPaint, str, labelX, labelY, 20);
            labelX += width;
        }
    }

    /**
     * Heikin-Ashi: each body runs from haOpen, the mean of the previous haOpen and previous
     * haClose, to haClose, the mean of the bar's four prices. prevAverage carries the previous
     * haClose.
     */
    protected void drawHeikinAshi(CanvasPainter painter) {
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) {
            return;
        }
        updateDataIfChanged();
        if (this.invertedScale) {
            drawPriceLabels(painter);
        }
        clearRedraw(painter);
        drawCharts(painter);
        float bodyWidth = (float) getDrawingW() / this.visibleCount * 2.0f / 3.0f;
        if (bodyWidth % 2.0f == 0.0f) {
            bodyWidth += 1.0f;
        }
        float halfWidth = bodyWidth / 2.0f;
        float wickOffset = halfWidth + 1.0f;
        ShareData share = getShare();
        int viewStart = share.viewStart;
        int viewEnd = share.viewEnd;
        int upColor = isNightMode() ? 0xff00ff00 : 0xff00b020;
        int downColor = isNightMode() ? 0xffff1212 : 0xffff0020;
        float[] fArr = {0.0f, 0.0f};
        fillPriceRange(fArr);
        float maxPrice = fArr[0];
        float minPrice = fArr[1];
        float pxPerPrice = getDrawingH() / this.priceRange;
        float barSpacing = (float) getDrawingW() / this.visibleCount;
        int selectedIndex = share.selectedIndex;
        float maxBody = getDrawingH() / 2;
        // start a few bars early so the averages are settled when drawing begins
        int index = viewStart - (viewStart - 4 < 0 ? viewStart : 4);
        int column = 0;
        float cursorY = 0.0f;
        float prevAverage = -1.0f;
        float haOpen = -1.0f;
        float cursorX = 0.0f;
        while (index <= viewEnd) {
            float open = dataSet.openAt(index);
            float close = dataSet.closeAt(index);
            float high = dataSet.highAt(index);
            float low = dataSet.lowAt(index);
            // The first bar seeds both values with its own average. Example O 10, H 12, L 9, C 11
            // gives 10.5 for both, a flat body of height 1.
            if (prevAverage == -1.0f) {
                prevAverage = (open + close + high + low) / 4.0f;
                haOpen = prevAverage;
            }
            float haClose = (open + high + low + close) / 4.0f;
            haOpen = (haOpen + prevAverage) / 2.0f;
            // The wick's top is raised to haOpen when the high lies below it.
            if (!(high > haOpen)) {
                high = haOpen;
            }
            int lowCompare = low < haOpen ? -1 : low == haOpen ? 0 : 1;
            // Warm-up bars update the averages but are not drawn and do not advance the column.
            if (index >= viewStart) {
                float bodyHeight = (haClose - haOpen) * pxPerPrice;
                if (bodyHeight > maxBody) {
                    bodyHeight = maxBody;
                }
                if (bodyHeight == 0.0f) {
                    bodyHeight = 1.0f;
                }
                int color;
                float bodyTop;
                if (bodyHeight < 0.0f) {
                    int top = getMarginY();
                    int drawingH = getDrawingH();
                    bodyHeight = -bodyHeight;
                    bodyTop = top + drawingH - (haOpen - minPrice) * pxPerPrice;
                    color = downColor;
                } else {
                    bodyTop = getMarginY() + getDrawingH() - (haClose - minPrice) * pxPerPrice;
                    color = upColor;
                }
                float left = this.marginX + column * barSpacing - halfWidth + getTranslateX();
                float wickHeight = (high - low) * pxPerPrice;
                float wickTop = getMarginY() + getDrawingH() - (high - minPrice) * pxPerPrice;
                int wickColor;
                if (isNightMode()) {
                    wickColor = -1;
                } else {
                    wickColor = 0xff000000;
                }
                painter.setColor(wickColor);
                float wickX = left + wickOffset - 1.0f;
                painter.drawLine(wickX, wickTop, wickX, wickHeight + wickTop);
                if (index == selectedIndex) {
                    cursorY = wickTop - 1.0f;
                    cursorX = left;
                }
                painter.setColor(color);
                if (bodyHeight < DisplayUtil.dpToPxFloat(1.2f)) {
                    bodyHeight = DisplayUtil.dpToPxFloat(1.2f);
                }
                painter.fillRect(left, bodyTop, bodyWidth, bodyHeight);
                column++;
            }
            index++;
            prevAverage = haClose;
        }
        drawOverlays(painter);
        int selected = dataSet.selectedIndex;
        if (selected >= dataSet.viewStart && selected <= dataSet.viewEnd) {
            drawCursor(painter, cursorX, cursorY);
        }
    }

    /**
     * Points are recomputed only when updateDataIfChanged reports a change and bars are visible;
     * otherwise the previous frame's points are drawn again, and nothing is drawn before the
     * buffer exists.
     */
    protected void drawLineChart(CanvasPainter painter) {
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) {
            return;
        }
        if (updateDataIfChanged() && this.visibleCount > 0) {
            float[] fArr = {0.0f, 0.0f};
            fillPriceRange(fArr);
            float maxPrice = fArr[0];
            float minPrice = fArr[1];
            float pxPerPrice = getDrawingH() / this.priceRange;
            float barSpacing = (float) getDrawingW() / this.visibleCount;
            for (int i = 0; i < this.visibleCount; i++) {
                float closeAt = dataSet.closeAt(dataSet.viewStart + i);
                float[] points = this.yBuffer;
                // The buffer interleaves coordinates: bar i has x at index 2i and y at 2i+1.
                int offset = i * 2;
                points[offset] = this.marginX + i * barSpacing + getTranslateX();
                this.yBuffer[offset + 1] = getMarginY() + getDrawingH() - (closeAt - minPrice) * pxPerPrice;
            }
        }
        if (this.yBuffer == null) {
            return;
        }
        if (this.invertedScale) {
            drawPriceLabels(painter);
        }
        clearRedraw(painter);
        drawCharts(painter);
        if (isNightMode()) {
            painter.setColor(0xffa0a0a0);
        } else {
            painter.setColor(0xff2c2a8d);
        }
        // A time range over 600 bars uses a 1 px line, otherwise 2 px.
        float lineWidth = dataSet.getTimeRange() > 600 ? 1.0f : 2.0f;
        painter.drawPolyline(this.yBuffer, this.visibleCount, lineWidth);
        drawOverlays(painter);
        int selectedIndex = dataSet.selectedIndex;
        int viewStart = dataSet.viewStart;
        if (selectedIndex >= viewStart && selectedIndex <= dataSet.viewEnd) {
            float[] points = this.yBuffer;
            // The cursor sits on the selected bar's point, found from its offset from viewStart.
            int offset = (selectedIndex - viewStart) * 2;
            drawCursor(painter, points[offset], points[offset + 1]);
        }
    }

    public DrawingManager getDrawer() {
        return this.drawer;
    }

    /**
     * The height is the view height less 10 dp, scaled. A positive verticalScale overrides the
     * stored setting; otherwise the stored scale, 0.6 by default, is clamped to 0.25 to 2.0.
     * Example: 1000 px available and a stored 0.7 give 700; a stored 3 gives 2000.
     */
    @Override
    public int getDrawingH() {
        float available = getH() - DisplayUtil.dpToPx(10);
        float scale = this.verticalScale;
        if (scale > 0.0f) {
            return (int) (scale * available);
        }
        float storedScale = Settings.getInstance().getFloat("kScaleVOfChart", 0.6f);
        if (storedScale < 0.25f) {
            storedScale = 0.25f;
        }
        return (int) (available * (storedScale > 2.0f ? 2.0f : storedScale));
    }

    @Override
    public int getMarginY() {
        // Centres the drawing area vertically. Example: height 1010 and drawing height 700 give a
        // margin of 155; a scale above 1 makes the margin negative and the series overflows both
        // edges.
        return (getH() - getDrawingH()) / 2;
    }

    /**
     * OHLC bars with a close tick only: a vertical high-low line and a horizontal tick at the
     * close, coloured by direction, with equal open and close in a separate colour.
     */
    protected void drawBarsRightTick(CanvasPainter painter) {
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) {
            return;
        }
        updateDataIfChanged();
        if (this.invertedScale) {
            drawPriceLabels(painter);
        }
        clearRedraw(painter);
        drawCharts(painter);
        float barWidth = (float) getDrawingW() / this.visibleCount * 2.0f / 3.0f;
        // Half the bar width, made odd first as in the candle styles, plus 1. Example: 10 px
        // spacing gives a 6.67 px bar and a tick width of about 4.33.
        float tickWidth = (barWidth % 2.0f == 0.0f ? barWidth + 1.0f : barWidth) / 2.0f + 1.0f;
        ShareData share = getShare();
        int index = share.viewStart;
        int viewEnd = share.viewEnd;
        int upColor;
        if (isNightMode()) {
            upColor = 0xff00ff00;
        } else {
            upColor = 0xff1f2dce;
        }
        int downColor = isNightMode() ? 0xffff1212 : 0xffff0020;
        float[] fArr = {0.0f, 0.0f};
        fillPriceRange(fArr);
        float maxPrice = fArr[0];
        float minPrice = fArr[1];
        float pxPerPrice = getDrawingH() / this.priceRange;
        float barSpacing = (float) getDrawingW() / this.visibleCount;
        int selectedIndex = share.selectedIndex;
        int halfHeight = getDrawingH() / 2;
        int column = 0;
        float cursorX = 0.0f;
        float cursorY = 0.0f;
        for (; index <= viewEnd; index++) {
            float open = dataSet.openAt(index);
            float close = dataSet.closeAt(index);
            float high = dataSet.highAt(index);
            float low = dataSet.lowAt(index);
            int color = close < open ? downColor : upColor;
            if (close == open) {
                color = isNightMode() ? 0xffffff00 : 0xff404000;
            }
            // Bars are centred on their column using half the spacing rather than half the body.
            float left = this.marginX + column * barSpacing - barSpacing / 2.0f + getTranslateX();
            float top = getMarginY() + getDrawingH() - (high - minPrice) * pxPerPrice;
            painter.setColor(color);
            float wickX = left + tickWidth;
            painter.drawLine(wickX, top, wickX, (high - low) * pxPerPrice + top);
            if (index == selectedIndex) {
                cursorY = top - 1.0f;
                cursorX = left;
            }
            // The close tick starts 1 px right of the bar's left edge and spans twice the tick
            // width less 1.
            painter.drawHLine(left + 1.0f, getMarginY() + getDrawingH() - (close - minPrice) * pxPerPrice, tickWidth * 2.0f - 1.0f);
            column++;
        }
        drawOverlays(painter);
        int selected = dataSet.selectedIndex;
        if (selected >= dataSet.viewStart && selected <= dataSet.viewEnd) {
            drawCursor(painter, cursorX, cursorY);
        }
    }

    /**
     * OHLC bars with both ticks: the open tick runs from the bar's left edge to the wick, and the
     * close tick from just right of the wick, each one tick width long.
     */
    protected void drawBarsBothTicks(CanvasPainter painter) {
        ShareData dataSet = getDataSet(3);
        if (dataSet == null) {
            return;
        }
        updateDataIfChanged();
        if (this.invertedScale) {
            drawPriceLabels(painter);
        }
        clearRedraw(painter);
        drawCharts(painter);
        float barWidth = (float) getDrawingW() / this.visibleCount * 2.0f / 3.0f;
        float tickWidth = (barWidth % 2.0f == 0.0f ? barWidth + 1.0f : barWidth) / 2.0f + 1.0f;
        ShareData share = getShare();
        int index = share.viewStart;
        int viewEnd = share.viewEnd;
        int upColor;
        if (isNightMode()) {
            upColor = 0xff00ff00;
        } else {
            upColor = 0xff1f2dce;
        }
        int downColor = isNightMode() ? 0xffff1212 : 0xffff0020;
        float[] fArr = {0.0f, 0.0f};
        fillPriceRange(fArr);
        float maxPrice = fArr[0];
        float minPrice = fArr[1];
        float pxPerPrice = getDrawingH() / this.priceRange;
        float barSpacing = (float) getDrawingW() / this.visibleCount;
        int selectedIndex = share.selectedIndex;
        int halfHeight = getDrawingH() / 2;
        int column = 0;
        float cursorX = 0.0f;
        float cursorY = 0.0f;
        for (; index <= viewEnd; index++) {
            float open = dataSet.openAt(index);
            float close = dataSet.closeAt(index);
            float high = dataSet.highAt(index);
            float low = dataSet.lowAt(index);
            int color = close < open ? downColor : upColor;
            if (close == open) {
                color = isNightMode() ? 0xffffff00 : 0xff404000;
            }
            float left = this.marginX + column * barSpacing - barSpacing / 2.0f + getTranslateX();
            float top = getMarginY() + getDrawingH() - (high - minPrice) * pxPerPrice;
            painter.setColor(color);
            float wickX = left + tickWidth;
            painter.drawLine(wickX, top, wickX, (high - low) * pxPerPrice + top);
            if (index == selectedIndex) {
                cursorY = top - 1.0f;
                cursorX = left;
            }
            painter.drawHLine(left, getMarginY() + getDrawingH() - (open - minPrice) * pxPerPrice, tickWidth);
            painter.drawHLine(wickX + 1.0f, getMarginY() + getDrawingH() - (close - minPrice) * pxPerPrice, tickWidth);
            column++;
        }
        drawOverlays(painter);
        int selected = dataSet.selectedIndex;
        if (selected >= dataSet.viewStart && selected <= dataSet.viewEnd) {
            drawCursor(painter, cursorX, cursorY);
        }
    }

    /**
     * The Handler is created without a Looper argument, so this must run on a thread that has one,
     * as the constructor's view thread does. After 2.5 s the chart is marked ready and redrawn.
     */
    public void startReadyTimer() {
        this.ready = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PriceChart chart = PriceChart.this;
                chart.ready = true;
                chart.invalidate();
            }
        }, 2500L);
    }

    /**
     * While a touch is active, draws a percent scale at the left edge, with the price at the touch
     * y as 0% and each step 1% of that price, and a bar-offset axis along the bottom around the
     * touched bar.
     */
    void drawPriceScale(ShareData shareData, CanvasPainter painter) {
        ChartOptions font = settings.getFontSmall();
        float price = yToPrice(this.touchY);
        if (this.touchActive) {
            float scaleX = DisplayUtil.dpToPx(4);
            float step = price / 100.0f;
            int edge = DisplayUtil.dpToPx(16);
            int topTries = 0;
            int top;
            // Search downward from +200% for the highest step whose y is at least 16 dp below the
            // top, and upward from -200% for the lowest step above the bottom margin; each search
            // is capped at 200 tries.
            for (top = 200; topTries < 200 && priceToY(top * step + price) < edge; top--, topTries++) {
            }
            int bottomTries = 0;
            int bottom;
            for (bottom = -200; bottomTries < 200 && priceToY(bottom * step + price) > getH() - edge; bottom++, bottomTries++) {
            }
            // Scale lines are drawn only when some steps fit between the edges; the dashed line is
            // clamped to the 16 dp margins.
            if (bottom < top) {
                float topPrice = top * step + price;
                int bottomY = priceToY(bottom * step + price);
                int lineBottom = bottomY > getH() - edge ? getH() - edge : bottomY;
                int topY = priceToY(topPrice);
                int lineTop = topY >= edge ? topY : edge;
                painter.setColor(isNightMode() ? 0xff808080 : 0xff505050);
                painter.drawDashedLine(scaleX, lineTop, scaleX, lineBottom, 1.0f);
                // The start is rounded down to a multiple of 5; since Java's % keeps the sign, -7
                // goes to -10 and 7 to 5.
                for (; bottom % 5 != 0; bottom--) {
                }
                // Spans over 50 steps tick every 5 steps and label every 10th; shorter spans tick
                // every step and label every 5th. Only the 0 label carries a percent sign.
                int increment = top - bottom > 50 ? 5 : 1;
                for (; bottom <= top; bottom += increment) {
                    int tickY = priceToY(bottom * step + price);
                    float y = tickY;
                    painter.drawLineNoAntiAlias(scaleX, y, scaleX + DisplayUtil.dpToPx(16), y, 0.5f);
                    if (increment == 1 ? bottom % 5 == 0 : bottom % 10 == 0) {
                        painter.drawLineNoAntiAlias(scaleX, y, scaleX + DisplayUtil.dpToPx(16), y, 1.0f);
                        int labelY = tickY - DisplayUtil.dpToPx(5);
                        if (bottom == 0) {
                            painter.drawTextAligned(font, String.format("%d%%", bottom), scaleX + DisplayUtil.dpToPx(16), labelY, 2);
                        } else {
                            painter.drawTextAligned(font, String.format("%d", bottom), scaleX + DisplayUtil.dpToPx(16), labelY, 2);
                        }
                    }
                }
            }
            // The axis step grows with the bars in view; example 120 bars give 12, so labels fall
            // every 20 bars. At 5000 or more bars no axis is drawn.
            int span = this.visibleCount / 10;
            int stepBars;
            if (span < 1) {
                stepBars = 1;
            } else if (span < 5) {
                stepBars = 5;
            } else if (span < 10) {
                stepBars = 10;
            } else if (span < 20) {
                stepBars = 20;
            } else if (span < 50) {
                stepBars = 50;
            } else if (span < 100) {
                stepBars = 100;
            } else if (span < 200) {
                stepBars = 200;
            } else {
                if (span >= 500) {
                    return;
                }
                stepBars = 500;
            }
            // From the touched bar, walk left in whole steps until the next would be off-screen,
            // and likewise right, each walk capped at 100 steps.
            int baseIndex = (int) xToIndex(this.touchX);
            int first = 0;
            for (int n = 0; n < 100; n++) {
                first -= stepBars;
                if (indexToX(baseIndex + first) < 0.0f) {
                    first += stepBars;
                    break;
                }
            }
            int last = 0;
            for (int n = 0; n < 100; n++) {
                last += stepBars;
                if (indexToX(baseIndex + last) > getW()) {
                    last -= stepBars;
                    break;
                }
            }
            int labelTop = getH() - DisplayUtil.dpToPx(12);
            float tickLength = DisplayUtil.dpToPx(8);
            for (; first <= last; first += stepBars) {
                float x = indexToX(baseIndex + first);
                float y = labelTop;
                painter.drawLine(x, y, x, y + tickLength);
                String label = String.format("%d", first);
                // Labels are offsets in bars from the touched bar, centred over each tick.
                painter.drawTextAligned(font, label, x - font.measure(label) / 2, labelTop - DisplayUtil.dpToPx(17), 16);
            }
        }
    }

    /**
     * Zeroes the share's cached hash, draws a new random timestamp offset from two DataUtil random
     * ints, and redraws.
     */
    void resetShareSeed() {
        ShareData share = getShare();
        if (share != null) {
            share.cachedHash = 0;
            share.timestampOffset = DataUtil.randomInt(10000) + DataUtil.randomInt(1000);
        }
        invalidate();
    }

    /**
     * Checks both chart lists; the SMA and the volume view are not in either, so they are never
     * found here.
     */
    public boolean hasChartType(int chartType) {
        for (int i = 0; i < this.mainCharts.size(); i++) {
            if (((StockChartView) this.mainCharts.get(i)).getChartType() == chartType) {
                return true;
            }
        }
        for (int i = 0; i < this.overlayCharts.size(); i++) {
            if (((StockChartView) this.overlayCharts.get(i)).getChartType() == chartType) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSma() {
        return this.smaChart != null;
    }

    /**
     * Reads the layout saveCharts writes. Nothing is restored when the file is missing or its
     * version is not 1. Each type is added only if no chart of that type is already in the list
     * being checked, and more than nine overlays makes the overlay part be skipped.
     */
    public void restoreCharts() {
        BinaryReader reader = FileStore.readFile(Constants.dataDir, "attached");
        // stored layout: version, main chart types, SMA flag, overlay chart types
        if (reader != null && reader.readInt() == 1) {
            int mainCount = reader.readInt();
            for (int n = 0; n < mainCount; n++) {
                int type = reader.readInt();
                int i = 0;
                boolean found;
                while (true) {
                    if (i >= this.mainCharts.size()) {
                        found = false;
                        break;
                    }
                    if (((StockChartView) this.mainCharts.get(i)).getChartType() == type) {
                        found = true;
                        break;
                    }
                    i++;
                }
                if (!found) {
                    addChartOfType(type);
                }
            }
            // Clearing the field first makes toggleSma create a new SMA rather than remove one.
            if (reader.readBoolean()) {
                this.smaChart = null;
                toggleSma();
            }
            int overlayCount = reader.readInt();
            if (overlayCount < 10) {
                for (int n = 0; n < overlayCount; n++) {
                    int type = reader.readInt();
                    int i = 0;
                    boolean found;
                    while (true) {
                        if (i >= this.overlayCharts.size()) {
                            found = false;
                            break;
                        }
                        if (((StockChartView) this.overlayCharts.get(i)).getChartType() == type) {
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if (!found) {
                        addChartOfType(type);
                    }
                }
            }
            // toggleSma saved the layout before the overlays were read, so it is saved whole again.
            if (hasSma()) saveCharts();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (this.mainCharts == null) {
            return;
        }
        for (int i = 0; i < this.mainCharts.size(); i++) {
            ((StockChartView) this.mainCharts.get(i)).setSize(this);
        }
        StockChartView sma = this.smaChart;
        if (sma != null) {
            sma.setSize(this);
        }
        StockChartView line = this.midLine;
        if (line != null) {
            line.setFallbackSize(getW(), getH() / 2);
            this.midLine.setCursor(0, getH() / 2);
        }
    }

    /**
     * Fills the bar-info texts for bar index. Out of range, all prices read "0" but timeText keeps
     * its last value.
     */
    protected void setBarInfo(int index) {
        ShareData share = getShare();
        if (share == null) {
            return;
        }
        // Volume is scaled by 1000 before being abbreviated; prices use the adaptive format.
        if (index < share.getCandleCount()) {
            float currentClose = share.getCurrentClose();
            int closeCompare = currentClose < 10.0f ? -1 : currentClose == 10.0f ? 0 : 1;
            this.volumeText = String.format("V:%s", DataUtil.formatAbbreviated(share.volumeAt(index) * 1000.0));
            this.openText = "O:" + DataUtil.formatAdaptive(share.openAt(index));
            this.closeText = "C:" + DataUtil.formatAdaptive(share.closeAt(index));
            this.highText = "H:" + DataUtil.formatAdaptive(share.highAt(index));
            this.lowText = "L:" + DataUtil.formatAdaptive(share.lowAt(index));
            int timeAt = share.timeAt(index);
            String text;
            // Daily bars pack the year above bit 16, the month in bits 8 to 15 and the day in the
            // low byte; the year is cut to two digits and printed as yy/MM/dd.
            if (share.getPeriodType() == ShareData.DAILY_PERIOD) {
                int year = (timeAt >> 16) % 100;
                text = String.format("%02d/%02d/%02d", (year < 100 ? year + 2000 : year) % 100,
                        (timeAt >> 8) & 0xff, timeAt & 0xff);
            } else {
                // Intraday bars show month/day and hour:minute from the separate date and time
                // parts.
                int date = ShareData.toDate(timeAt);
                int clock = ShareData.toTime(timeAt);
                DataUtil.getHighWord(date);
                int month = DataUtil.getMiddleByte(date);
                int day = DataUtil.getLowByte(date);
                int hour = DataUtil.getByte2(clock);
                int minute = DataUtil.getByte1(clock);
                text = String.format("%02d/%02d %02d:%02d", month, day, hour, minute);
            }
            this.timeText = text;
        } else {
            this.volumeText = "0";
            this.openText = "0";
            this.closeText = "0";
            this.highText = "0";
            this.lowText = "0";
        }
    }

    /**
     * Each main chart is pointed at this chart for its scaling just before drawing; unlike
     * overlays, they keep whatever share they were given.
     */
    void drawCharts(CanvasPainter painter) {
        if (this.mainCharts != null) {
            for (int i = 0; i < this.mainCharts.size(); i++) {
                StockChartView chartIndicator = (StockChartView) this.mainCharts.get(i);
                chartIndicator.setRefChart(this);
                chartIndicator.drawContent(painter);
            }
        }
    }

    /**
     * Draws dashed crosshairs at the selected bar and the touch y. When a touch x is known and its
     * bar is in view, it adds the percent scale, a price label at the right edge and, for an
     * active touch past bar 1, the bar's change and ratios, plus the time at the bottom.
     */
    void drawCursorInfo(CanvasPainter painter) {
        if (this.suppressCursor) {
            return;
        }
        painter.setColor(getGridColor());
        ShareData share = getShare();
        int selectedIndex = share.getSelectedIndex();
        float cursorX = indexToX(selectedIndex);
        painter.drawDashedLine(cursorX, 0.0f, cursorX, getH(), 1.0f);
        painter.drawDashedLine(0.0f, this.touchY, getW(), this.touchY, 1.0f);
        if (this.touchX != 0) {
            ChartOptions font = settings.getFontSmall();
            float price = yToPrice(this.touchY);
            int touchIndex = (int) xToIndex(this.touchX);
            if (touchIndex >= share.viewStart && touchIndex <= share.viewEnd) {
                drawPriceScale(share, painter);
                // Prices use two decimals when the current close is under 10, otherwise one.
                String priceText = share.getCurrentClose() < 10.0f ? String.format("%.2f", price)
                        : String.format("%.1f", price);
                painter.setColor(0xa0000000);
                int textWidth = DataUtil.measureText(priceText, settings.getFontSmall());
                float labelX = getW() - (int) DataUtil.dpToPxRounded(2.0f);
                float labelY = this.touchY - settings.getFontSmall().getHeight() / 2;
                painter.fillRect(labelX, labelY, textWidth, settings.getFontSmall().getHeight());
                painter.setColor(0xffff8000);
                painter.drawTextAligned(settings.getFontSmall(), priceText, labelX, labelY, 8);
                float lineHeight = font.getHeight() * 0.8f;
                if (this.touchActive && touchIndex > 1) {
                    float prevClose = this.share.closeAt(touchIndex - 1);
                    // Change from the previous close with its percent, 0 when that close is not
                    // positive; example 50 to 51 prints "1.0/2.0%".
                    float change = this.share.closeAt(touchIndex) - prevClose;
                    float percent;
                    if (prevClose > 0.0f) {
                        percent = change * 100.0f / prevClose;
                    } else {
                        percent = 0.0f;
                    }
                    float baseY = lineHeight * 2.0f + DataUtil.dpToPxRounded(1.0f);
                    // On views more than twice as wide as tall the figures move 20 dp lower.
                    float textY = getW() > getH() * 2 ? baseY + DisplayUtil.dpToPx(20) : baseY;
                    if (percent >= 0.0f) {
                        painter.setColor(isNightMode() ? 0xff00ff00 : 0xff00a000);
                    } else {
                        painter.setColor(isNightMode() ? 0xffff0000 : 0xff800000);
                    }
                    painter.drawTextAligned(font, String.format("%.1f/%.1f%%", change, percent), cursorX, textY, 8);
                    float coY = textY + lineHeight;
                    float close = share.closeAt(touchIndex);
                    if (close > 0.0f) {
                        // Close-to-open and high-to-low ranges as percent of the close, shown only
                        // when the close is positive.
                        float coPercent = (close - share.openAt(touchIndex)) * 100.0f / close;
                        if (coPercent >= 0.0f) {
                            painter.setColor(isNightMode() ? 0xff00ff00 : 0xff00a000);
                        } else {
                            painter.setColor(isNightMode() ? 0xffff0000 : 0xff800000);
                        }
                        painter.drawTextAligned(font, String.format("CO: %.1f%%", coPercent), cursorX, coY, 8);
                        float hlY = coY + lineHeight;
                        float hlPercent = (share.highAt(touchIndex) - share.lowAt(touchIndex)) * 100.0f / close;
                        if (hlPercent >= 0.0f) {
                            painter.setColor(isNightMode() ? 0xff00ff00 : 0xff00a000);
                        } else {
                            painter.setColor(isNightMode() ? 0xffff0000 : 0xff800000);
                        }
                        painter.drawTextAligned(font, String.format("HL: %.1f%%", hlPercent), cursorX, hlY, 8);
                    }
                } else {
                    getH();
                    DataUtil.dpToPxRounded(2.0f);
                }
                float timeY = getH() - DataUtil.dpToPxRounded(2.0f) - lineHeight;
                float timeX = indexToX(selectedIndex);
                painter.drawTextAligned(settings.getFontSmall(), this.timeText, timeX, timeY, 8);
            }
        }
    }

    @Override
    protected boolean updateDataIfChanged() {
        boolean changed = super.updateDataIfChanged();
        if (changed && this.isDemo) {
            DrawingManager drawer = this.drawer;
            if (drawer != null && !this.drawerTouched) {
                drawer.setView(this);
                this.drawer.refreshAll();
            }
        }
        return changed;
    }

    /**
     * Cursor info and bar info need a visible selected bar; the range selection is drawn whenever
     * the cursor is enabled and not suppressed.
     */
    protected void drawCursor(CanvasPainter painter, float x, float y) {
        if (this.suppressCursor) {
            return;
        }
        if (!this.cursorEnabled) {
            return;
        }
        ShareData share = getShare();
        if (share == null) {
            return;
        }
        int selectedIndex = share.selectedIndex;
        if (selectedIndex >= share.viewStart && selectedIndex <= share.viewEnd) {
            drawCursorInfo(painter);
            refreshBarInfo(painter);
        }
        drawRangeSelection(painter);
    }

    @Override
    public void setChartType(int style) {
        this.chartStyle = style;
    }

    public void setIsMasterChart(boolean isMaster) {
        this.isMasterChart = isMaster;
    }

    @Override
    public void setShare(ShareData share) {
        super.setShare(share);
        if (this.isDemo) {
            if (this.drawer == null) {
                this.drawer = new DrawingManager();
            }
            this.drawer.attach(this, settings.getFontSmall(), share);
        }
        for (int i = 0; i < this.mainCharts.size(); i++) {
            ((StockChartView) this.mainCharts.get(i)).setShare(share);
        }
        StockChartView sma = this.smaChart;
        if (sma != null) {
            sma.setShare(share);
        }
        StockChartView line = this.midLine;
        if (line != null) {
            line.setShare(share);
        }
    }

    /**
     * Drawn in this order: overlays, each given this chart and its current share, then the SMA,
     * then the volume view on top.
     */
    void drawOverlays(CanvasPainter painter) {
        if (this.overlayCharts != null) {
            for (int i = 0; i < this.overlayCharts.size(); i++) {
                StockChartView chartIndicator = (StockChartView) this.overlayCharts.get(i);
                chartIndicator.setRefChart(this);
                chartIndicator.setShare(getShare());
                chartIndicator.drawContent(painter);
            }
        }
        StockChartView sma = this.smaChart;
        if (sma != null) {
            sma.setRefChart(this);
            this.smaChart.drawContent(painter);
        }
        VolumeIndicator line = this.midLine;
        if (line != null) {
            line.drawContent(painter);
        }
    }

    /**
     * Shades the selected range full height and prints the two ends' time bytes with the bar
     * count, the close change with its percent, and the summed volume.
     */
    void drawRangeSelection(CanvasPainter painter) {
        if (this.rangeSelecting) {
            int startX = this.rangeStartX;
            if (startX >= 0) {
                int endX = this.rangeEndX;
                if (endX >= 0) {
                    int left;
                    // The ends may be dragged either way, so they are sorted into left and right.
                    if (startX < endX) {
                        left = startX;
                    } else {
                        left = endX;
                    }
                    int right = startX;
                    if (startX <= endX) {
                        right = endX;
                    }
                    painter.setColor(1619013632);
                    float leftX = left;
                    painter.fillRect(leftX, 0.0f, right - left, getH());
                    int fromIndex = (int) xToIndex(leftX);
                    int toIndex = (int) xToIndex(right);
                    ShareData share = getShare();
                    if (share != null) {
                        int viewEnd = share.viewEnd;
                        // The right end is clamped to the last visible bar.
                        if (toIndex > viewEnd) {
                            toIndex = viewEnd;
                        }
                        float fromClose = share.closeAt(fromIndex);
                        int fromTime = share.timeAt(fromIndex);
                        float toClose = share.closeAt(toIndex);
                        int toTime = share.timeAt(toIndex);
                        float change = toClose - fromClose;
                        float percent;
                        if (fromClose != 0.0f) {
                            percent = 100.0f * change / fromClose;
                        } else {
                            percent = 0.0f;
                        }
                        StringBuffer sharedBuffer = DataUtil.getSharedBuffer();
                        ChartOptions font = settings.getFontSmall();
                        int selectionEndX = this.rangeEndX;
                        int textY = this.touchY - 50;
                        int textX = selectionEndX + 160 > getW() ? getW() - 160 : selectionEndX;
                        painter.setColor(0xffff8000);
                        sharedBuffer.append(String.format("ng\ufffdy: %2d/%d - %2d/%d (%d)", DataUtil.getLowByte(fromTime),
                                DataUtil.getMiddleByte(fromTime), DataUtil.getLowByte(toTime),
                                DataUtil.getMiddleByte(toTime), toIndex - fromIndex));
                        String dateLine = sharedBuffer.toString();
                        float x = textX;
                        painter.drawText(font, dateLine, x, textY);
                        // The shared buffer is emptied between lines, since each line is built in
                        // it.
                        sharedBuffer.setLength(0);
                        if (change > 0.0f) {
                            sharedBuffer.append(String.format("price: +%1f (%1f%%)", change / 10.0f, percent));
                        } else {
                            sharedBuffer.append(String.format("price: %1f (%1f%%)", change / 10.0f, percent));
                        }
                        textY += 15;
                        painter.drawText(font, sharedBuffer.toString(), x, textY);
                        int volume = 0;
                        // Volume is summed over both ends inclusive.
                        for (; fromIndex <= toIndex; fromIndex++) {
                            volume += share.volumeAt(fromIndex);
                        }
                        String volumeLabel = DataUtil.formatGrouped(volume);
                        sharedBuffer.setLength(0);
                        StringBuffer volumeLine = sharedBuffer.append(String.format("vol: %s", volumeLabel));
                        textY += 15;
                        painter.drawText(font, volumeLine.toString(), x, textY);
                    }
                }
            }
        }
    }

    /**
     * Layout format: version 1, main count and types, SMA flag, overlay count and types.
     * restoreCharts reads the same order; the volume view is not stored.
     */
    void saveCharts() {
        BinaryWriter writer = new BinaryWriter(1000);
        writer.writeInt(1);
        writer.writeInt(this.mainCharts.size());
        int i = 0;
        for (int n = 0; n < this.mainCharts.size(); n++) {
            writer.writeInt(((StockChartView) this.mainCharts.get(n)).getChartType());
        }
        writer.writeBoolean(hasSma());
        writer.writeInt(this.overlayCharts.size());
        for (; i < this.overlayCharts.size(); i++) {
            writer.writeInt(((StockChartView) this.overlayCharts.get(i)).getChartType());
        }
        FileStore.writeFile(writer, Constants.dataDir, "attached");
    }

    /**
     * Type 19 is looked for among the overlays and every other type among the main charts; the
     * first match is removed, otherwise a new chart is added, and the layout is saved either way.
     */
    public void toggleChart(int chartType) {
        if (getShare() == null) {
            return;
        }
        int i = 0;
        if (chartType == 19) {
            for (; i < this.overlayCharts.size(); i++) {
                if (((StockChartView) this.overlayCharts.get(i)).getChartType() == chartType) {
                    this.overlayCharts.removeAt(i);
                    saveCharts();
                    invalidate();
                    return;
                }
            }
        } else {
            for (; i < this.mainCharts.size(); i++) {
                if (((StockChartView) this.mainCharts.get(i)).getChartType() == chartType) {
                    this.mainCharts.removeAt(i);
                    saveCharts();
                    invalidate();
                    return;
                }
            }
        }
        addChartOfType(chartType);
        saveCharts();
    }

    /**
     * Flips the SMA overlay, creating it sized, with the share and type 4, and saves the layout on
     * every call.
     */
    public void toggleSma() {
        if (this.smaChart != null) {
            this.smaChart = null;
        } else {
            this.smaChart = new IndicatorChart(getContext(), textPaint);
            this.smaChart.setSize(this);
            this.smaChart.setShare(this.share);
            this.smaChart.setChartType(4);
            DataUtil.logTrace("---------------SMA is ON");
        }
        saveCharts();
        invalidate();
    }

    @Override
    public String getTitle() {
        return "";
    }
}
