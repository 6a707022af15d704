/*
 * Base Android chart view that maps a share's prices and candle indexes onto pixels and draws
 * shared chart parts: area fills around a zero line, grids, price labels, a crosshair and titles.
 * Geometry runs through getH/getW, getDrawingH/W, getMarginY and getTranslateX, and each defers to
 * refChart when one is set, so linked charts share one layout. updateDataIfChanged caches a share
 * state hash and the visible span, and on change refreshes visibleCount and, through updateScale,
 * the five label prices and their y positions that the drawing methods read. Touch drags either
 * pan (moving the share cursor or the shared settings.pageMode offset) or, on the right strip,
 * change the stored vertical scale; a quick second tap is passed to the listener.
 */
package com.brivelio;

import android.content.Context;
import android.view.View;

import app.graphics.ChartOptions;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.ChartSettings;
import app.settings.Settings;
import app.settings.ShareData;
import stockchart.framework.R;
import xframe.ui.xDrawView;

/**
 * Base view for charts of a share.
 * Maps share values to screen coordinates, draws area fills, grids, labels and titles,
 * and handles dragging, vertical scaling and double taps.
 */
public class StockChartView extends xDrawView
{
    /**
     * A touch at or right of getZoomX starts vertical scaling and keeps only its y; any other
     * touch records the drag origin that onTouchMove moves forward and onTouchUp compares against
     * to detect a tap.
     */
    @Override
    public boolean onTouchDown(int x, int y) {
        if ( isBeyondZoom(x, y)) {
            isScaling = true;
            pinchStartY = y;
            return true;
        }
        touchDownX = x;
        touchDownY = y;
        isDragging = true;
        invalidate();
        return true;
    }

    /**
     * Drag origin in pixels; onTouchMove updates both, and drawAxes uses touchDownY as the
     * crosshair row and touchDownX as the footer text position.
     */
    protected float touchDownX;
    protected float touchDownY;
    /**
     * Last y seen while scaling; it is reset on every move so each move adds only its own
     * increment to the scale.
     */
    float pinchStartY;
    /**
     * Chooses which of the two keys scaleKey returns; restoreScale sets it and onTouchMove
     * persists the scale only when it is set.
     */
    boolean verticalScaleSet;
    protected int chartType;
    protected String title;
    protected String footerText;
    public boolean titlesHidden;
    protected ChartOptions textPaint;
    /**
     * When set, height, width, drawing size, vertical margin and horizontal translation are all
     * taken from this chart so both charts line up.
     */
    StockChartView refChart;
    public int candleGap;
    public int marginX;
    protected boolean locked;
    protected float[] labelValues;
    protected float[] valueBuffer;
    protected float[] linePoints;
    protected boolean renderCursor;
    /**
     * Set by setCursor; drawAxes draws the titles at anchorY.
     */
    int anchorX;
    int anchorY;
    /**
     * Used by getW and getH while the view still reports a size of zero or less, that is, before
     * layout; setSize copies them from another chart.
     */
    int fallbackWidth;
    int fallbackHeight;
    protected ShareData share;
    /**
     * High minus low of the share's current range; fillCandlePoints uses it for non-flipped values
     * so they match the priceToY scale.
     */
    protected float priceRange;
    protected boolean isReady;
    protected float baseValue;
    protected float valueOffset;
    public boolean autoScale;
    /**
     * Candles in view, capped at 10000 by updateDataIfChanged and drawCrossGrid; zero makes
     * getCandleW return 1 and pxToCandles return 0.
     */
    protected int visibleCount;
    /**
     * Cache for updateDataIfChanged: lastCount starts at -1 so the first check always differs, and
     * resetLastKey puts a sentinel into lastKey.
     */
    protected int lastCount;
    protected int lastKey;
    protected ChartSettings settings;
    protected boolean dirty=false;
    public boolean animating=false;
    public boolean invertedScale;
    public boolean showBaseline;
    public boolean needsRedraw;
    /**
     * Five label prices and their pixel rows, filled together by updateScale and read by
     * drawPriceLabels and drawCrossGrid.
     */
    protected float[]labelValues2= new float[5];
    protected float[]labelY=new float[5];
    StringBuilder textBuilder = new StringBuilder(30);
    boolean isDragging=false;
    boolean isScaling=false;
    /**
     * The pixel defaults below are overwritten by density-scaled values a few lines later, so only
     * the dp-based margin and gap take effect.
     */
    public StockChartView(Context context,ChartOptions textPaint) {
        super(context);
        this.candleGap=5;
        this.marginX=2;
        this.locked=false;

        this.marginX = (int) DataUtil.dpToPxRounded(2);
        this.candleGap = (int) DataUtil.dpToPxRounded(10);
        this.textPaint=textPaint;
        this.renderCursor=true;
        this.isReady=true;
        this.autoScale=true;
        this.lastCount=-1;

        // Shared settings; its pageMode is the horizontal pan offset that getTranslateX adds and
        // onTouchMove changes.
        settings= ChartSettings.peekInstance();
    }

    public boolean showAxis=true;
    public boolean showLabels=true;
    public boolean showMarkers=true;
    public boolean showPriceLines=false;
    /**
     * Zero or less means getDrawingH applies the default factor 0.9; positive values replace that
     * factor.
     */
    public float verticalScale=0;
    /**
     * Base horizontal shift set by setTranslateX; getTranslateX adds settings.pageMode to it.
     */
    int translateBase=0;
    int reserved=0;

    // Point buffers of the subclasses, and the line width they draw with.
    protected float[] yBuffer, zBuffer;
    protected float baseOffset;
    // The price chart's bar style and its touch and cursor state.
    protected int chartStyle = 1;
    protected boolean touchActive, suppressCursor;
    public boolean barInfoEnabled = true, cursorEnabled = true;
    protected float scaleFactor;
    protected int paddingTop;

    /**
     * Fills the regions where the line, given as interleaved x,y pairs for npoint points, is at or
     * above zeroLine; screen y grows downward, so above means y <= zeroLine. Each run starts with
     * a vertex on the zero line halfway between the previous and current x, and ends with another
     * such midpoint before its polygon is filled. Example with zeroLine 100 and points
     * (0,120),(10,80),(20,90),(30,130): vertices (5,100),(10,80),(20,90), then (25,100) closes a
     * four-vertex polygon. The first point never becomes a vertex itself.
     */
    void drawAreaTop(CanvasPainter gc, float[] xpoint, int npoint, float zeroLine){
        // Room for every point plus the extra zero-line vertices; the buffer is shared by all four
        // area methods.
        linePoints = ensureCapacity(linePoints,npoint*2+20);
        float xprevious=xpoint[0];
        gc.setColor(0x6000ff00);

        //fill points at or above the zero line
        float x,y;
        int filled=0;
        int j;
        for(int i=1;i<npoint;i++){
            j=i*2;
            y=xpoint[j+1];
            x=xpoint[j];

            if (y<=zeroLine){
                if (filled==0){ //start with the mid point on the zero line
                    // Casting to short truncates the midpoint x to a whole pixel.
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                }
                linePoints[filled*2] = x;
                linePoints[filled*2+1] = xpoint[j+1];
                filled++;
            }else if (y>zeroLine){
                // A run closes only with at least two vertices collected; a shorter run is dropped
                // when filled resets.
                if (filled>=2){ //close with the mid point on the zero line
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                    gc.fillPolygon(linePoints,filled);
                }
                filled=0;
            }
            xprevious=x;
        } //for

        //dump rest
        if (filled>1 && npoint>2){
            linePoints[filled*2] = xpoint[(npoint-1)*2]; //lastx
            linePoints[filled*2+1] = (short)zeroLine;
            filled++;

            gc.fillPolygon(linePoints,filled);
        }
    }
    /**
     * Mirror of drawAreaTop: fills where the line is at or below zeroLine on screen (y >=
     * zeroLine), with the same midpoint vertices on the zero line at the start and end of each
     * run.
     */
    void drawAreaBottom(CanvasPainter gc, float[] xpoint, int npoint, float zeroLine){

        linePoints = ensureCapacity(linePoints,npoint*2+20);
        gc.setColor(0x6000ff00);

        //fill points at or below the zero line
        float y,x;
        float xprevious=xpoint[0];
        int filled=0;
        int j=0;
        for(int i=1;i<npoint;i++){
            j=i*2;
            x=xpoint[j];
            y=xpoint[j+1];
            if(y>=zeroLine){
                if (filled==0){ //start with the mid point on the zero line
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                }
                linePoints[filled*2] = x;
                linePoints[filled*2+1] = xpoint[j+1];
                filled++;
            }
            else if (y<zeroLine){
                if (filled>=2){
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                    gc.fillPolygon(linePoints,filled);
                }
                filled=0;
            }
            xprevious=x;
        }

        //dump rest
        if (filled>1 && npoint>2){
            linePoints[filled*2] = xpoint[(npoint-1)*2]; //lastx
            linePoints[filled*2+1] = (short)zeroLine;
            filled++;

            gc.fillPolygon(linePoints,filled);
        }

    }
    /**
     * Same selection and run closing as drawAreaBottom, filled in a different color.
     */
    void drawAreaMid(CanvasPainter gc, float[] xpoint, int npoint, float zeroLine){
        linePoints =ensureCapacity(linePoints,npoint*2+20);
        gc.setColor(-R.anim.abc_fade_in);

        //fill points at or below the zero line
        float x,y,xprevious=xpoint[0];
        int filled=0; //fill count
        int j=0;
        for(int i=1;i<npoint;i++){
            j=i*2;
            x=xpoint[j];
            y=xpoint[j+1];
            if(y>=zeroLine){
                if (filled==0){ //start with the mid point on the zero line
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                }
                linePoints[filled*2] = x;
                linePoints[filled*2+1] = xpoint[j+1];
                filled++;
            }
            else if (y<zeroLine){
                if (filled>=2){
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                    gc.fillPolygon(linePoints,filled);
                }
                filled=0;
            }
            xprevious=x;
        }
        //dump rest
        if (filled>1 && npoint>2){
            linePoints[filled*2] = xpoint[(npoint-1)*2]; //lastx
            linePoints[filled*2+1] = (short)zeroLine;
            filled++;

            gc.fillPolygon(linePoints,filled);
        }

    }
    /**
     * Same selection and run closing as drawAreaTop, filled in a different color.
     */
    void drawAreaTopAlt(CanvasPainter gc, float[] xpoint, int npoint,float zeroLine){

        linePoints =ensureCapacity(linePoints,npoint*2+20);
        //fill points at or above the zero line
        float x,y,xprevious=xpoint[0];
        int j;
        int filled=0;
        gc.setColor(-R.anim.abc_fade_in);
        for(int i=1;i<npoint;i++){
            j=i*2;
            y=xpoint[j+1];
            x=xpoint[j];
            if (y<=zeroLine){//above
                if (filled==0){ //start with the mid point on the zero line
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2));
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;
                }
                linePoints[filled*2] = x;
                linePoints[filled*2+1] = xpoint[j+1];
                filled++;
            }else if (y>zeroLine){
                if (filled>=2){
                    linePoints[filled*2] = (short)(xprevious+((x-xprevious)/2)); //backward one
                    linePoints[filled*2+1] = (short)zeroLine;
                    filled++;

                    gc.fillPolygon(linePoints,filled);
                }
                filled=0;
            }
            xprevious=x;
        } //for

        //dump rest
        if (filled>1 && npoint>2){
            linePoints[filled*2] = xpoint[(npoint-1)*2];  //lastx
            linePoints[filled*2+1] = (short)zeroLine;
            filled++;

            gc.fillPolygon(linePoints,filled);
        }
    }

    /**
     * Two decimals, formatted with the default locale, so the decimal separator follows the device
     * locale.
     */
    protected String formatPrice(float price) {
        return String.format("%.2f", price);
    }

    /**
     * Ignores the index and returns the current share; callers ask with 3 for the view range and
     * with 0 for the candle count and selection.
     */
    protected ShareData getDataSet(int i) {
        return share;
    }

    /**
     * Passing true makes drawTitles return without drawing anything.
     */
    public void setTitlesHidden(boolean visible){
        this.titlesHidden=visible;
        invalidate();
    }


    protected boolean isHiddenView(){
        return ( getVisibility()==View.INVISIBLE
                || getVisibility()==View.GONE);
    }

    public boolean isVerticalScaleSet(){ return verticalScaleSet;}

    /**
     * The zoom strip is the rightmost 30 dp of the view; a touch there scales instead of dragging.
     */
    protected boolean isBeyondZoom(int x, int y) {
        return x >= getZoomX();
    }

    public int toPixels(float value) {
        return DataUtil.roundToSystemPx(value);
    }

    /**
     * Maps price linearly so the current low lands at the bottom of the drawing area and the high
     * at its top. Example: low 10, high 20, drawing height 90, marginY 5, price 15 gives 45 px
     * from the bottom, so y = 5 + 90 - 45 = 50. It returns 0 when there is no data or the range is
     * not positive.
     */
    public int priceToY(float price) {
        getH();
        ShareData data = getDataSet(3);
        if (data == null) return 0;
        float currLow = data.getCurrentLow(),
                currHigh= data.getCurrentHigh();

        float range = currHigh - currLow;
        if (range<= 0) return 0;

        int y = (int)
                ( ((price - data.getCurrentLow())
                    * getDrawingH()) / range);

        y = getMarginY() + getDrawingH() - y;
        return y;
    }

    /**
     * Same mapping as priceToY but with bounds the caller supplies, for series that have their own
     * range.
     */
    public int valueToY(float value, float low, float high) {
        float range = high - low;
        if (range <= 0) return 0;

        int y = (int)
                (( (value - low) *
                        getDrawingH()) / range);
        y = getMarginY() + getDrawingH() - y;
        return y;
    }

    /**
     * Writes count x,y pairs into dst, which must hold 2*count floats, reading values from offset
     * on. The x values step evenly across the drawing width by the share's view span and are
     * shifted by marginX and the translation. The y values scale min..max over the drawing height
     * from its bottom edge.
     */
    protected void fillLinePoints(float[] values, int offset, float[] dst, int count, float min, float max) {
            ShareData d = getDataSet(3);
            if (d == null) return;

            getH();
            float r = max - min;
            float scale = (float)
                    getDrawingH()/ r;

            float xStep = (float)
                    getDrawingW()/ (d.viewEnd - d.viewStart + 1);

            for (int i = 0; i < count; i++) {
                dst[i*2] = (short)( marginX + (i * xStep)+ getTranslateX());
                dst[i*2+1] = (short) (getMarginY() + getDrawingH()- (values[i+offset] - min) * scale );
            }
    }

    /**
     * Like fillLinePoints, except that the y range comes from the values themselves when flip is
     * true, and from the share's low and priceRange otherwise so the points agree with priceToY.
     * Each x offset is truncated to a whole pixel before the margin and translation are added.
     */
    protected void fillCandlePoints(float[] values, int offset, float[] dst, int count,boolean flip ) {

        ShareData share = getDataSet(3);
        if (share == null) return;

        float high=0;
        float low=0;
        float range=0;
        if (flip){
            // The starting low and high lie outside ordinary prices, so the first value replaces
            // them.
            low=1.6777215E07F;
            high=-1.048575E06F;

            for (int i=0;i<count;i++){
                if ( values[i+offset]> high ) high=values[i+offset];
                if ( values[i+offset]< low) low=values[i+offset];
            }
            range=high-low;
        }else{
            range= priceRange;
            low= share.getCurrentLow();
        }

        float scale = (float)
                getDrawingH() / range;

        float xStep = (float) getDrawingW()
                / (share.viewEnd - share.viewStart + 1);

        getH();
        int i2;
        for (int i=0; i<count;i++) {
            i2 = (int)( i*xStep );
            dst[i*2] = (short)( marginX + i2+ getTranslateX() );
            dst[i*2+1] = (short)( getMarginY() + getDrawingH() - (int)((values[i+offset] - low) * scale) );
        }
    }

    /**
     * Draws a vertical dashed line at the selected candle when showBaseline is set. When
     * showLabels is set it draws a horizontal dashed line at the last touch row, an optional
     * footer box near the touch point, and the titles at anchorY.
     */
    protected void drawAxes(CanvasPainter gc){
        ShareData share = getDataSet(3);
        if (share == null) return;

        int j = share.getSelectedIndex();
        float x = indexToX(j);

        if(showBaseline){
            gc.setColor(getGridColor());
            gc.drawDashedLine(x, 0, x, getH(), 1);
        }

        if (showLabels) {
            gc.setColor(0xFF808080);
            gc.drawHDashedLine(0, touchDownY, getW(), 1);

            if (footerText != null) if (touchDownY!=0 & touchDownY!=0) {
                // The local x2 holds the touch row and y2 the touch column; near the top edge both
                // are shifted so the text box stays on screen.
                float x2=touchDownY;
                float y2=touchDownX;
                if (x2<12){ //below
                    x2+=12;
                    y2+=6;
                }
                gc.setColor(0xA0000000);
                gc.fillRect(y2, x2 - 12, DataUtil.measureText(footerText,settings.getFontSmall()), settings.getFontSmall().getHeight());
                gc.setColor(0xffff8000);
                gc.drawText(settings.getFontSmall(), footerText, y2, x2 - (toPixels(12)));
            }

            if (showLabels) drawTitles(gc, 2, anchorY);
        }
    }

    /**
     * Draws each title in its own color from left to right, advancing by its measured width plus
     * 20 px, and returns the x after the last one so the caller can continue the row. It returns x
     * unchanged when titles are hidden or getTitles returns null.
     */
    public int drawTitles(CanvasPainter gc, int x, int y) {

        if (titlesHidden) return x;

        ObjectList titles = getTitles();
        if (titles!=null)
        for(int i=0; i<titles.size();i++) {
            TitleEntry txtTitle = (TitleEntry) titles.get(i);
            gc.setColor(txtTitle.color);
            gc.drawText(textPaint, txtTitle.text, x, y);
            x += gc.measureText(textPaint, txtTitle.text) + 20;
        }

        return x;
    }

    /**
     * Preference key that includes chartType; the two forms keep a scale the user has fixed apart
     * from the one adjusted during a drag.
     */
    protected String scaleKey(){
        return (isVerticalScaleSet())?"scalling_o_"+chartType:"scalling_"+chartType;
    }

    /**
     * Selects the candle under x only when y lies strictly inside the view height; an index past
     * the last candle is clamped to the last one, and a negative index is ignored.
     */
    protected void selectIndex(int x, int y){ //mouse down as index
        int j, h = getH();
        ShareData share = getDataSet(3);
        if (share == null) return;

        //vertical
        if (y > 0 && y < h) {
            j = (int) xToIndex(x);

            if (j >= getDataSet(0).getCandleCount())
                j = getDataSet(0).getCandleCount() - 1;

            if (j < 0) return;
            getDataSet(0).setSelectedIndex(j);
        }
    }

    /**
     * Reads the stored scale with a default of 0.9 and applies it only within 0.10 to just under
     * 2, leaving verticalScale unchanged otherwise.
     */
    public void restoreScale(){
        verticalScaleSet=true;
        float scale =  Settings.getFloat(scaleKey(),0.90f);
        if (scale >=0.10 && scale<2) setVerticalScale( scale);
    }

    public void setCursor(int x, int y){ anchorX=x;anchorY=y;}

    public void setFallbackSize(int w, int h){ fallbackWidth=w;fallbackHeight=h;}

    public boolean isNightMode(){ return Settings.isDarkTheme();}

    /**
     * Inverse of indexToX: remove the translation and margin, divide by the candle width and
     * round. Example: translation 0, marginX 2, candle width 10, viewStart 100, x 57 gives 5.5,
     * rounded to 6, so index 106.
     */
    public float xToIndex(float xpx){
        ShareData share = getDataSet(3);
        if (share == null) return 0;
        float relativeX = xpx - getTranslateX()-marginX;
        return Math.round(share.viewStart + (relativeX / getCandleW()));
    }

    /**
     * View width less 20 dp.
     */
    protected int getAxisWidth(){ return getW()-toPixels(20); }

    /**
     * Inverse of priceToY. With low 10, high 20, drawing height 90 and marginY 5, y 50 is 45 px
     * above the bottom, so 10 + 45*10/90 = 15.
     */
    public float yToPrice(float ypx){
        getH();
        ShareData share = getDataSet(3);
        if (share == null) return 0;
        float range = (share.getCurrentHigh() - share.getCurrentLow());
        float distance=0+getDrawingH()+getMarginY()-ypx; //convert to reversed ylabels
        return share.getCurrentLow()+(distance*range)/getDrawingH();
    }
    /**
     * While scaling, moving up adds the moved fraction of the view height to the stored scale:
     * with height 1000, a 100 px move up turns 0.9 into 1.0. The scale is written to prefs on
     * every move so the next move builds on it, and it is saved through Settings only when it was
     * set explicitly.
     */
    @Override
    public boolean onTouchMove(int x, int y) {

        ShareData share = getShare();
        if (share == null) return false;

        if (isScaling) { //drag on the zoom area changes the vertical scale
            float dy = pinchStartY - y;
            float h = dy / getHeight();
            float scale = Settings.getPrefs().getFloat(scaleKey(), 0.90f) + h;
            setVerticalScale( scale);
            listener.match(this, 90, 0, null);
            Settings.getPrefs().put(scale, scaleKey());
            if (isVerticalScaleSet()) {
                Settings.putFloat(scale, scaleKey());
                Settings.save();
            }
            pinchStartY = y;
            return false;
        }

        if (!isDragging) return false;

        touchDownY = y;
        invalidate();

        //xpixels to candles
        float dpx = x - touchDownX;
        int d = pxToCandles(dpx);
        touchDownX= x - ( dpx - deltaToPx( d ));

        share.timestampOffset++;

        // pageMode is kept at zero or below; while it is negative the drag pans that offset,
        // otherwise the share cursor moves until it runs out of bars and further drag goes into
        // the offset.
        if (settings.pageMode>0){ settings.pageMode=0;}

        if (getShare() != null && d!=0) {
            if (settings.pageMode<0)  settings.pageMode+=dpx;
            else
            if ( getShare().hasMoreBars(-d)) {
                getShare().moveCursor(-d);
            } else {

                settings.pageMode+=dpx;
            }

            if (settings.pageMode>0){settings.pageMode=0;}

            if (dpx!=0 && listener!=null) listener.match(this, 90, 0, null);

        }

        return true;
    }

    /**
     * Ends scaling, or ends a drag and checks for a tap: a release within 10 dp of the touch
     * origin. A second tap within 300 ms near the stored first tap sends code 102 on the right
     * half or 103 on the left half to the listener; otherwise this tap's position and time are
     * stored as the first tap.
     */
    @Override
    public boolean onTouchUp(int x, int y) {

        if (isScaling) {isScaling = false;return true; }

        isDragging=false;

        //check tap displacement
        float dx=x-touchDownX;
        float dy=y-touchDownY;
        int diff = DisplayUtil.dpToPx(10);
        if (Math.abs(dx)<diff && Math.abs(dy)<diff) {
            long lastTapTime = Settings.getPrefs().getLong("touch_time_hit",0);
            long now = System.currentTimeMillis();
            if ((now- lastTapTime)< 300) { //second tap within 300 ms
                int x2 = Settings.getPrefs().getInt("touch_posX",0);
                int y2 = Settings.getPrefs().getInt("touch_posY",0);
                if (Math.abs(x - x2)<diff && Math.abs(y-y2)<diff) {
                    //if point is almost the same
                    if (x>getW()/2){
                        listener.match(this, 102, x, getShare());
                    }else{
                        listener.match(this, 103, x, getShare());
                    }
                }
            }else {
                Settings.getPrefs().put(x, "touch_posX");
                Settings.getPrefs().put(y, "touch_posY");
                Settings.getPrefs().put(now, "touch_time_hit");
            }
        }
        return true;
    }

    /**
     * Reuses arr when it already holds size floats; otherwise it returns a new array without
     * copying the old contents.
     */
    protected float[]ensureCapacity( float[] arr, int size){
        return (arr==null||arr.length<size)?new float[size]:arr;
    }


    /**
     * Drawing width divided evenly among the visible candles, e.g. 500 px for 50 candles gives 10
     * px each; an empty view gives 1.
     */
    float getCandleW(){
        int w = getInternalW()-marginX*2;
        return visibleCount==0?1:(float)w/(float)visibleCount;
    }
    public int getChartType(){return chartType;}

    /**
     * Height minus 5 dp, times verticalScale or 0.9. Example: height 400 and 5 dp = 10 px gives
     * 390 * 0.9 = 351, and getMarginY then centers it with (400 - 351) / 2 = 24.
     */
    public int getDrawingH() { //get drawing height
        if (refChart!=null) return refChart.getDrawingH();

        int marginTop=0;
        int marginBottom=0;
        float h= getH() -(marginTop+marginBottom+DisplayUtil.dpToPx(5));
        if (verticalScale > 0) return (int)(h*verticalScale);
        return  (int)(h * 0.9f);
    }

    public int getDrawingW() { //data width

        if (refChart!=null) return refChart.getDrawingW();


        return getInternalW()-marginX*2;
    }

    @Override
    public int getH(){
        if (refChart!=null) return refChart.getH();
        if (getHeight()<=0) return fallbackHeight; //before layout
        return getHeight();
    }

    /**
     * Leaves 22 dp on the right for the price labels.
     */
    public int getInternalW(){ //without axislabel
        return getW() -(int) DataUtil.dpToPxRounded(22);
    }

    /**
     * Half of the height not used for drawing, which centers the drawing area vertically.
     */
    public int getMarginY(){
        if (refChart!=null) return refChart.getMarginY();
        int h= getH() - getDrawingH();
        return h/2;
    }

    public ShareData getShare() { return share; }

    public String getTitle() {
        return title;
    }

    /**
     * The pan offset from settings is shared by every chart using the same settings instance.
     */
    public int getTranslateX(){
        if (refChart!=null) return refChart.getTranslateX();
        return translateBase+settings.pageMode;
    }

    @Override
    public int getW(){
        if (refChart!=null) return refChart.getW();
        if (getWidth()<=0) return fallbackWidth; //before layout
        return getWidth();
    }

    protected float getZoomX(){  return getW() -(DataUtil.dpToPxRounded(30)); }
    /**
     * Needs a share set. It builds five label levels: the step is a fifth of the range, and the
     * origin sits a tenth of a step below the low, truncated to 0, 1 or 2 decimals by magnitude.
     * Example: low 100, high 150 gives step 10 and origin 99; the step grows by 0.099 and rounds
     * back to 10.0, so the labels are 99, 109, 119, 129 and 139.
     */
    protected void updateScale(){ //after share ready
        ShareData data = getShare();

        priceRange=data.getCurrentHigh()-data.getCurrentLow();
        float low= data.getCurrentLow();
        getDrawingH();

        int labels=5;
        float labelHeight=priceRange/labels;

        //origin low+x*labelgap
        float origin = data.getCurrentLow() - (labelHeight/10);    //bit lower so all prices are within

        if(origin> 100) origin= (int)origin;
        else if (origin>10)origin= (int) (origin*10)/10F;
        else origin= (int) (origin*100)/100F;

        labelHeight+=origin/1000;

        int c=0;

         if (labelHeight> 1F) {
            // The integer division by 10 drops the last kept digit before rounding to two
            // decimals.
            labelHeight = Math.round( (int) (labelHeight*100) /10/10F*100 );
            labelHeight/=100;
        }
         else if (labelHeight> 0.1) {
             labelHeight = Math.round( (int)(labelHeight*1000) /10/100F*100 );
             labelHeight/=100;
         }
         else {
             labelHeight = Math.round( (int)(labelHeight*10000) /10/1000F*1000 );
             labelHeight/=1000;
         }

        //move origin down to the lowest price, at most 6 steps
        while(c<6 && origin>low){
             origin-=labelHeight;
             c++;
        }

        for (int i=0;i<labels;i++) {
            labelValues2[i]= origin+labelHeight*i;

            labelY[i]=priceToY(labelValues2[i]);
        }
     }

     /**
      * Returns the x of the candle at timeStamp, or 0 when the time is not found or its index is
      * past the last candle.
      */
     public float getValueAt(int timeStamp){
         int index = getShare().indexOfTime(timeStamp);
         if (index>=0 && index<getShare().getCandleCount())
         return indexToX(index);
         return 0;
     }

    @Override
    public void invalidate(){  //redraw once
        super.invalidate();
    }

    /**
     * Example: index 106, viewStart 100, candle width 10, marginX 2 and no translation give 2 + 60
     * = 62.
     */
    public float indexToX(int j) {
        if (getDataSet(3) ==null) return 0;
        float xpx = deltaToPx(j- getDataSet(3).viewStart);
        return marginX + xpx+ getTranslateX();
    }
    /**
     * Fills visibleCount from the share's view span when it is still zero, so the first conversion
     * does not fall back to a candle width of 1.
     */
    public float deltaToPx( int delta){
        if (visibleCount == 0) {
            ShareData data = getShare();
            if (data != null) visibleCount = data.viewEnd - data.viewStart + 1;
        }

        return delta*getCandleW();
    }

    /**
     * setShare calls this, and updateDataIfChanged does too while the drawing width is not
     * positive, so the next check recomputes the scale.
     */
    public void resetLastKey() {
        // set invalid value so that next draw wont
        //be using cached lastKey
        lastKey = 0x0fffffff;
    }

    /**
     * Returns the same color in both themes.
     */
    public int getGridColor(){ isNightMode(); return 0xc0909040; }
    public int getBorderColor(){return isNightMode() ? 0xf0a0a0a0 : 0xf0010101; }

    public int getLabelColor(){return isNightMode() ? 0x80e0e0e0: 0xf05050e0; } //ylabel text
    public int getLineColor(){return isNightMode()    ? 0x40e0e0e0 : 0x70101010; } //ylabel dashline
    public int getVolumeColor(){ return isNightMode() ? 0xa0ffff00 : 0xffd000a0; }
    public int getTextColor(){return isNightMode()    ? 0xffffffff : 0xff000000; }
    /**
     * Returns false without changes when the share's state hash, view span and identity all match
     * the cached values. Otherwise it records them, caps visibleCount at 10000 (lastCount keeps
     * the uncapped span), recomputes the labels and returns true. Drawing code that reads the
     * labels depends on this running first.
     */
    protected boolean updateDataIfChanged() {
        if (getDrawingW() <= 0)resetLastKey();
        getH();
        ShareData share = getDataSet(3);
        if (share == null) return false;
        int key = share.computeStateHash();
        int cnt = share.viewEnd - share.viewStart + 1;
        if (key == lastKey && cnt == lastCount && share == this.share) return false;
        lastKey = key;
        visibleCount = share.viewEnd - share.viewStart + 1;
        lastCount = share.viewEnd - share.viewStart + 1;
        if (visibleCount>10000)visibleCount=10000;
        updateScale();  //after share ready

        return true;
    }

    public void setChartType(int i){ chartType=i;}
    public void setRefChart(StockChartView chart){ refChart=chart;}
    public void setRenderCursor(boolean b){this.renderCursor=b; }
    public void setShare(ShareData share) { this.share = share; resetLastKey(); }
    /**
     * Copies another chart's current size as this view's fallback size for use before layout.
     */
    public void setSize(StockChartView chart){fallbackWidth = chart.getW(); fallbackHeight = chart.getH();}
    public void setTitle(String title){this.title=title; }
    public void setTranslateX(int value){translateBase=value;}
    public void setVerticalScale(float v){this.verticalScale=v;}

    /**
     * Right-aligns txt 2 dp from the right edge and raises it by a third of the text height so it
     * sits on the line at top.
     */
    protected void drawLabel(CanvasPainter gc, String txt, float top){
        float top2=top-textPaint.getHeight()/3; //baseline
        gc.drawTextAligned(textPaint,txt, getW()-toPixels(2), top2, 10);
    }
    protected void clearRedraw(CanvasPainter gc){ needsRedraw=false; }

    /**
     * Splits the view into tenths: nine horizontal dashed lines that stop 40 dp short of the right
     * edge, and nine vertical lines. Example: height 500 puts rows at 50 through 450.
     */
    public void drawGridLines(CanvasPainter gc ){
        gc.setColor(0x90525252);//grid color
        int h = getH();
        int w = getW();
        int segm = h/10;
        int vsegm = w/10;

        for (int i=0;i<9;i++) {
            gc.drawHDashedLine(0,segm+segm*i,getW()-toPixels(40),0.5f); //h
            gc.drawVLine(vsegm+vsegm*i,0,h);
        }
    }
    
    protected void drawHLine(float x,float y,float x2, CanvasPainter graphics){
        graphics.setColor(getLineColor());
        graphics.drawDashedLine(x, y,x2,y,0.5F);
    }

    /**
     * Draws a dashed line and a one-decimal price at each of the five rows from updateScale; views
     * under 100 dp tall skip the second and fourth rows.
     */
    protected void drawPriceLabels(CanvasPainter graphics) {
        if (getDataSet(3)==null) return;

        String t;

        graphics.setStrokeWidthDp(1);

        //hides inner labels on very small views
        boolean hideInnerLabels= getH() < DataUtil.dpToPxRounded(100);
        for (int k=0; k<5; k++){
            if (hideInnerLabels){
                if (k==1 || k==3) continue; // hides
            }
            //dashed line
            graphics.setColor(getLineColor());
            graphics.drawDashedLine(0, labelY[k], getInternalW(), labelY[k],0.5F);

            //labels
            t = String.format("%.1f", labelValues2[k]);
            graphics.setColor(getLabelColor());
            drawLabel(graphics, t, labelY[k]);
        }

        getH();

    }

    /**
     * Runs only when showPriceLines is set; it recomputes the span, range and labels itself, then
     * draws columns every 20 dp and rows spaced at half or a third of the label spacing, whichever
     * is nearer 20 dp. Example: label spacing 60 px with 20 dp = 40 px gives 30 px rows rather
     * than 20.
     */
    void drawCrossGrid(CanvasPainter gc) {
        if (!showPriceLines) return;

        int h = getH();
        ShareData share = getShare();
        if (share==null) return;

        visibleCount = share.viewEnd - share.viewStart+1;
        if (visibleCount>10000)visibleCount = 10000;

        priceRange = share.getCurrentHigh() - share.getCurrentLow();

        updateScale();

        float w = getW();
        h = getH();
        float cellWidth = DisplayUtil.dpToPxFloat(20);
        float cellHeight =  DisplayUtil.dpToPx(20);

        float sectionsY = h /cellHeight;
        float sectionsX = w /cellWidth;

        float gridSize=cellHeight;

        float[]dashes={DisplayUtil.dpToPx(2), DisplayUtil.dpToPx(2), -1 };

        if (isNightMode()) gc.setColor(0x30808080);
                else gc.setColor(0x30808080);
            float halfSpacing = labelY[0] - labelY[1];
        float thirdSpacing = labelY[0] - labelY[1];

        halfSpacing/=2;
        thirdSpacing/=3;

        //use the gap closest to the default grid size
        if (Math.abs(halfSpacing-gridSize)<Math.abs(thirdSpacing-gridSize)) gridSize=halfSpacing; else gridSize=thirdSpacing;

        //vertical lines
        if (invertedScale && labelY[0]>labelY[1]){
            for (int i=1;i<sectionsX;i++){
                gc.drawCustomDashedLine( i*cellWidth,0,i*cellWidth,getH(),dashes,0.5f);
            }
            //top down
            float y = labelY[0];
            for (int i=0;i<1000;i++){
                if (y>getH()) break;

                for (int k=0;k<5;k++)
                if (Math.abs(y-labelY[k])< DisplayUtil.dpToPx(3))
                { y=labelY[k];break;} //snap gridline to price line

                gc.drawCustomDashedLine(0,y,getW(),y,dashes,0.5f);
                y+=gridSize;
            }
            //bottom up
            y = labelY[0]-gridSize;
            for (int i=0;i<1000;i++){

                if (y < gridSize/2) break;
                for (int k=0;k<5;k++)
                if (Math.abs(y-labelY[k])<3) { y=labelY[k];break;} //snap gridline to price line

                gc.drawCustomDashedLine(0,y,getW(),y,dashes,0.5f);
                y-=gridSize;
            }


            return;
        }

        for (int i=1;i<sectionsX;i++){
            gc.drawCustomDashedLine( i*cellWidth,0,i*cellWidth,getH(),dashes,0.5f);
        }

        // In the normal layout rows start at the top and sit at multiples of gridSize, with their
        // count taken from the 20 dp cell height.
        for (int i=1;i<sectionsY;i++){
            float y = i*gridSize;
            gc.drawCustomDashedLine(0,y,getW(),y,dashes,0.5f);
        }
    }

    //dragfactor:candlecount
    public int pxToCandles(float pxValue){
        // Truncates toward zero, e.g. 500 px for 50 candles turns 27 px into 2 candles and -27 px
        // into -2.
        int w = getInternalW()-marginX*2; //w
        int count = visibleCount;
        return (int)(pxValue * (float)count /w) ;
    }

    /**
     * Returns no titles, so drawTitles draws nothing for this class; its entries are read as
     * TitleEntry.
     */
    public ObjectList getTitles() { return null; }

}
