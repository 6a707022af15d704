/*
 * Keeps the user's drawings on a stock chart and handles their touch editing, painting and
 * storage. Each drawing holds up to three points, both as pixel coordinates (xs, ys) and as chart
 * anchors (candle time plus candle offset, and a price). onTouchDown, onTouchMove and onTouchUp
 * pick a drawing and one of its handles, move points in pixels, convert them back to anchors with
 * fromPixels and persist the list with saveDrawings. drawAll paints only from pixel coordinates,
 * which are rebuilt from the anchors only by toPixels through refreshAll. attach must run first:
 * it sets the view, series and text paint, then loads that symbol's drawings.
 */
package com.brivelio;

import android.graphics.PointF;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.settings.BarRecord;
import app.settings.ChartSettings;
import app.settings.Constants;
import app.settings.Settings;
import app.settings.ShareData;
import app.graphics.ChartOptions;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.CanvasPainter;
import app.view.FileStore;
import app.view.IntList;

import java.util.Random;
import java.util.Vector;

public class DrawingManager {
    /**
     * Y pixel that type 3 drawings are pinned to; attach resets it to 40dp. It is static, so every
     * instance shares it.
     */
    static int bottomPadding = 42;
    /**
     * Colour given to new drawings; it changes whenever a colour is picked from the menu or from
     * the colour hit boxes, and is shared by all instances.
     */
    static int defaultColor = 0xFFFF00FF;
    StockChartView view;
    int palette[] = {
            0xFF00B8B8,0xFFC70000,0xFF0000BD,0xFFCC5A00,
            0xFF00C200,0xFFD6D600,0xFF7A0094,0xFFB20036,
            0xFF3472E8,0xFF006400, 0xFFE300D1};
    /**
     * Paint order and hit-test order: findDrawingAt returns the earliest match, so an earlier
     * drawing wins over a later one that overlaps it.
     */
    Vector<DrawingObject> drawings = new Vector<DrawingObject>(10);
    /**
     * Previous pointer position during a drag; -1 means no move has been seen since the touch went
     * down.
     */
    int lastX,lastY;
    /**
     * handleIndex is the point of the selected drawing being dragged: 0, 1 or 2 for a single
     * point, 9 for the whole drawing, -1 for none. The offsets are added to the view size when
     * deciding whether a handle or level lies on screen.
     */
    int handleIndex = -1,leftOffset, topOffset;
    DrawingObject selected = null;
    boolean enabled = false;
    /**
     * Half the side of the square hit box around a point; the constructor replaces this value with
     * 20dp.
     */
    int tolerance = 7;
    long touchStartTime;
    /**
     * Sum of the squared per-move steps, not the squared straight-line distance; onTouchUp
     * compares its square root to a 5dp slop.
     */
    int dragDistance;
    // Whether the press landed on the drawing that was already selected, its delete cross shown.
    boolean pressedSelected;
    /**
     * Stroke width for addTrendLine and addSegment; a zero is turned into 1 before use.
     */
    float defaultStrokeWidth = 1;
    /**
     * Each entry packs the top-left corner of a hitBoxSize square, with x in the high 16 bits and
     * y in the low 16 bits. Candle entries map by index onto colorChoices, and line entries onto
     * the actions in onTouchUp.
     */
    IntList candleHitMap = new IntList(10);
    IntList lineHitMap = new IntList(10);
    /**
     * When false, loadDrawings and saveDrawings return at once, so edits stay in memory only.
     */
    boolean editable = true;
    ShareData series;
    ChartOptions textPaint;
    ChartSettings settings;
    /**
     * pendingAction holds findHitHandle's result during onTouchUp and goes back to -1 once
     * handled. colorChoices lines up index by index with the names in showColorMenu and with
     * candleHitMap entries.
     */
    int pendingAction = -1,colorChoices[]={
            0xFFFF0000, 0xFFFF8000,  0xFFFF00FF, 0xFFFFFF00,
            0xFF00FF00,	0xFFD0D0D0, 0xFF00FFFF};
    int smallSize = DisplayUtil.dpToPx(18),hitBoxSize = DisplayUtil.dpToPx(36),
            mediumSize = DisplayUtil.dpToPx(20);

    /**
     * Reads the small font from the shared chart settings and widens the hit tolerance to 20dp.
     */
    public DrawingManager() {
        settings = ChartSettings.peekInstance();
        textPaint =settings.getFontSmall();
        setEnabled(true);
        tolerance = DisplayUtil.dpToPx(20);
        if(Settings.isDarkTheme()){
            colorChoices = new int[]{
                    0xFFFF0000, 0xFFFF8000,  0xFFFF00FF, 0xFFFFFF00,
                    0xFF00FF00, 0xFFD0D0D0, 0xFF00FFFF};
        } else {
            colorChoices =  new int[]{
                    0xFFFF0000, 0xFFFF8000,  0xFFFF00FF, 0xFFFFFF00,
                    0xFF00FF00, 0xFFD0D0D0, 0xFF00FFFF};
        }
    }

    /**
     * Inclusive, so a distance exactly equal to the tolerance still counts as a hit.
     */
    boolean withinTolerance(float f1, float f2, float tolerance) {
        return ((Math.abs(f2-f1)<=tolerance));
    }

    /**
     * True when (x, y) lies in the square of side 2*tolerance centred on point 0; hitEnd and
     * hitThird do the same for points 1 and 2.
     */
    boolean hitStart(DrawingObject o, float x,float y) { return o!=null &&
            withinTolerance(x,o.xs[0], tolerance) && withinTolerance(y,o.ys[0], tolerance);
    }

    boolean hitEnd(DrawingObject o, float x,float y) { return o!=null &&
            withinTolerance(x,o.xs[1], tolerance) && withinTolerance(y,o.ys[1], tolerance);
    }

    boolean hitThird(DrawingObject o, float x,float y) { return o!=null &&
            withinTolerance(x,o.xs[2], tolerance) && withinTolerance(y,o.ys[2], tolerance);
    }

    /**
     * Tests the midpoint of points 0 and 1. For points (100,50) and (200,150) it tests (150,100),
     * where drawAll paints the delete cross.
     */
    boolean hitCenter(DrawingObject o, float x,float y) { return o!=null &&
            withinTolerance(x,o.xs[0]+(o.xs[1]-o.xs[0])/2, tolerance) &&
            withinTolerance(y,o.ys[0]+(o.ys[1]-o.ys[0])/2, tolerance);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Record layout, which must match saveDrawings exactly: int version, int count, then for each
     * drawing a byte type, int colour, float stroke width, three triples (int time, int offset,
     * float price), and a string payload for type 9 only.
     */
    void loadDrawings() {
        if(!editable) return;
        if(series == null) return;
        String fn = buildStorageKey();
        BinaryReader r = FileStore.readFile(Constants.dataDir, fn);
        // The list and selection are cleared before the version check, so a missing file or a file
        // of another version leaves no drawings.
        drawings.removeAllElements();
        selected = null;
        // only storage format version 5 is read
        if(r != null && r.readInt() == 5) {
            int count = r.readInt();
            for(int i = 0;  i < count; i++) {
                DrawingObject o = new DrawingObject();
                o.type = r.readByte();
                o.color = r.readInt();
                o.strokeWidth = r.readFloat();
                for(int j = 0; j < 3; j++) {
                    o.setIndex(r.readInt(), j);
                    o.setOffset(r.readInt(), j);
                    o.values[j] = r.readFloat();
                }
                // Only labels (type 9) carry text, so only they have a string after their points.
                if(o.type == 9) {
                    o.payload = r.readString();
                }
                drawings.addElement(o);
            }
            // Stored data has no pixel coordinates, so every drawing's pixels are rebuilt from its
            // anchors here.
            refreshAll();
        }
    }

    /**
     * Builds a popup of colour names whose positions match colorChoices. On a click the title is
     * matched back to its index, and that colour goes to the selected drawing (if any) and becomes
     * the default for new drawings.
     */
    public void showColorMenu(final View view) {
        String [] colorNames={"Đỏ","Cam","Tím","Vàng","Xanh lá","Xám","Xanh ngọc"};
            PopupMenu p = new PopupMenu(view.getContext(), view);
            for(int i = 0; i < 7; i++)
                p.getMenu().add(colorNames[i]);
            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String s = item.getTitle().toString();
                    for(int i = 0; i < colorNames.length; i++)
                        if(colorNames[i].compareTo(s) == 0) {
                            int c = colorChoices[i];
                            DrawingObject d = (DrawingObject) selected;
                            if(selected != null) d.color = c;
                            defaultColor = c;
                            // Repaints through the manager's chart view field, not through the
                            // view the menu was anchored to.
                            DrawingManager.this.view.invalidate();
                        }
                    return true;
                }
            });
            p.show();
    }

    /**
     * Starts a gesture: it clears the drag total, stamps the time and sets lastX to -1 so the
     * first move only records a base point. A hit changes the selection and handle. The return is
     * true whenever anything is selected, even if this touch missed every drawing.
     */
    public boolean onTouchDown(int x, int y) {
        dragDistance = 0;
        if(!enabled) return false;
        touchStartTime = System.currentTimeMillis();
        lastX = -1;
        int ret[] = new int[]{0};
        DrawingObject o = findDrawingAt(x, y, ret);
        // A touch on empty space also counts, so a quick tap on the cross of the already-selected
        // drawing can delete it in onTouchUp.
        pressedSelected = (o == null || o == selected);
        if(o != null) {
            selected = o;
            handleIndex = ret[0];
        }
        if(selected != null) return true;
        return false;
    }

    /**
     * Moves the chosen handle by the pointer's step since the last event, then re-anchors the
     * drawing at once. With handle 9 all three points shift by the same step, so the shape keeps
     * its form. It returns false when no handle is active.
     */
    public boolean onTouchMove(int x, int y) {
        if(!enabled) return false;
        if(selected == null) return false;
        if(lastX == -1) {
            lastX = x;
            lastY = y;
        }
        int dx = x-lastX,dy = y- lastY;
        // Two steps of (3,4) add 25 twice, giving 50. The square root, about 7.07, is then
        // compared with the slop, whereas the straight-line distance would be 10.
        if(dx != 0 || dy != 0) dragDistance += (dx*dx + dy*dy);
        lastX = x;
        lastY = y;
        if(handleIndex != -1) {
            switch(handleIndex) {
                case 0: {
                    selected.xs[0] += dx;
                    selected.ys[0] += dy;
                    break;
                }
                case 1: {
                    selected.xs[1] += dx;
                    selected.ys[1] += dy;
                    break;
                }
                case 2: {
                    selected.xs[2] += dx;
                    selected.ys[2] += dy;
                    break;
                }
                case 9: {
                    selected.xs[0] += dx;
                    selected.ys[0] += dy;
                    selected.xs[1] += dx;
                    selected.ys[1] += dy;
                    selected.xs[2] += dx;
                    selected.ys[2] += dy;
                    break;
                }
            }
            // Time lines (type 3) may only move sideways, so their y is forced back to the pinned
            // row after every step.
            if(selected.type == 3) {
                selected.ys[0] = selected.ys[1] = selected.ys[2] = bottomPadding;
            }
            fromPixels(selected);
            return true;
        }
        return false;
    }

    /**
     * Ends a gesture, checking in order: a quick tap on the selected drawing's centre cross
     * deletes it. Then a hit on a colour or line box runs that action. Otherwise the drag is
     * committed and saved, and a quick tap that lands on no drawing clears the selection.
     */
    public boolean onTouchUp(int x, int y) {
        if(!enabled) return false;
        float touchSlop = DisplayUtil.dpToPx(5);
        long duration = System.currentTimeMillis() - touchStartTime;
        // The tap must start on the already-selected drawing (or on nothing), move less than 5dp
        // in total and last under 500 ms.
        if(selected != null && pressedSelected && Math.sqrt(dragDistance) < touchSlop && duration < 500) {
            float touchRadius = DisplayUtil.dpToPx(10);
            DrawingObject dx = (DrawingObject)selected;
            float cx = (dx.xs[0] + dx.xs[1])/2;
            float cy = (dx.ys[0] + dx.ys[1])/2;
            // a short tap on the centre cross deletes the drawing
            if(cx-touchRadius <= x && x <= cx+touchRadius && cy-touchRadius <= y && y <= cy+touchRadius) {
                removeSelected();
                view.invalidate();
                return true;
            }
        }
        if(selected == null) return false;
        // Line boxes yield their index (0 delete, 1 add, 2 cycle). Candle boxes yield a colour,
        // and every colorChoices entry has alpha 0xFF, so as an int it is negative and never
        // equals 0, 1 or 2.
        pendingAction = findHitHandle(x, y);
        if(pendingAction != -1) {
            if(pendingAction == 0) {
                removeSelected();
            } else if(pendingAction == 1) {
                // Adds a type 0 segment in a random palette colour; addDrawing selects it and sets
                // handle 0.
                Random r = new Random();
                int i = r.nextInt(colorChoices.length);
                addDrawing(0, colorChoices[i], 1f);
            } else if(pendingAction == 2 && drawings.size() > 0) {
                if(selected == null) {
                    selected = drawings.firstElement();
                    handleIndex = 0;
                } else {
                    handleIndex++;
                    if(handleIndex > 1) {
                        int idx = drawings.indexOf(selected);
                        idx++;
                        if(idx >= drawings.size()) idx = 0;
                        selected = (DrawingObject)drawings.elementAt(idx);
                        handleIndex = 0;
                    }
                }
            } else {
                // Any other value is taken as a colour from the candle hit map.
                int c = pendingAction;
                selected.color = c;
                defaultColor = c;
            }
            pendingAction = -1;
            return true;
        }
        // Clearing the last position makes the next drag start from its own first move.
        lastY = lastX = -1;
        if(selected != null) fromPixels(selected);
        // Runs on every touch-up that gets this far, including plain taps, so the file is
        // rewritten even when nothing moved.
        saveDrawings();
        if(Math.sqrt(dragDistance) < touchSlop && duration < 500) {
            if(findDrawingAt(x, y, new int[]{-1}) == null) {
                selected = null;
                handleIndex = -1;
            }
        }
        return true;
    }

    /**
     * Steps the handle 0 then 1, then moves to the next drawing at handle 0, wrapping at the end.
     * With three drawings and the second at handle 1, it goes to the third at 0; from the third at
     * 1 it goes to the first at 0. Handle 2 is never reached this way.
     */
    public void cycleHandle() {
        if(drawings.size() > 0) {
            if(selected == null) {
                selected = drawings.firstElement();
                handleIndex = 0;
            } else {
                handleIndex++;
                if(handleIndex > 1) {
                    int idx = drawings.indexOf(selected);
                    idx++;
                    if(idx >= drawings.size()) idx = 0;
                    selected = (DrawingObject)drawings.elementAt(idx);
                    handleIndex = 0;
                }
            }
        }
    }

    public void deleteSelected() {
        removeSelected();
    }

    /**
     * Rebuilds the pixel coordinates of every drawing from its stored time, offset and price.
     */
    public void refreshAll() {
        for(int i = 0; i < drawings.size(); i++) {
            toPixels((DrawingObject)drawings.elementAt(i));
        }
    }

    /**
     * After a removal the last drawing in the list becomes selected, so repeated deletes work back
     * from the end. handleIndex is left as it was. Saving an empty list deletes the file.
     */
    public void removeSelected() {
        if(selected != null) {
            drawings.removeElement(selected);
            selected = null;
        }
        if(drawings.size() > 0) selected = drawings.lastElement();
        saveDrawings();
    }

    /**
     * For each drawing it paints the dashed base line between points 0 and 1, then the handle
     * squares, then the centre cross when selected, then the shape for its type. It ends with an
     * outline square around the active handle of the selected drawing.
     */
    public void drawAll(CanvasPainter g){
        if(!enabled) return;
        if(series == null) return;
        g.setStrokeWidthDp(1F);
        DrawingObject o;
        for(int i = 0; i < drawings.size(); i++) {
            o = (DrawingObject)drawings.elementAt(i);
            int c = 0xFFFF8000;
            g.setColor(fadeColor(c));
            if(o.type != 0) {
                c = 0xFF804000;
                g.setColor(fadeColor(c));
            }
            if(o.type == 0) {
                c = o.color;
                g.setColor(fadeColor(c));
            }
            // && binds tighter than ||, so types 6 to 10 show the base line only while selected,
            // and all other types always show it.
            if(o == selected || (o.type != 6 && o.type != 7 && o.type != 8 && o.type != 9) && o.type != 10 ) {
                c = o.color;
                g.setColor(fadeColor(c));
                g.drawDashedLine(o.xs[0], o.ys[0], o.xs[1], o.ys[1], o.strokeWidth);
            }
            // Type 2 also joins point 1 to point 2 with a solid line.
            if(o.type == 2) {
                g.drawLine(o.xs[1], o.ys[1], o.xs[2], o.ys[2]);
            }
            float s = DisplayUtil.dpToPx(2);
            if(selected == o){
                s = DisplayUtil.dpToPx(3);
                DisplayUtil.dpToPx(50);
            }
            g.setColor(0xFF00A0FF);
            // Point 0's square is skipped when it lies left of the chart, and points 1 and 2 are
            // skipped when they lie past its right edge.
            if(o.xs[0] >= leftOffset)
                g.fillRect(o.xs[0]-s, o.ys[0]-s, s*2, s*2);
            if(o.xs[1] < leftOffset + getViewWidth())
                g.fillRect(o.xs[1]-s, o.ys[1]-s, s*2, s*2);
            if((o.type == 2 || o.type == 7 || o.type == 8) && o.xs[2] < leftOffset + getViewWidth()) {
                g.setColor(0xFFFFFF00);
                g.fillRect(o.xs[2]-s, o.ys[2]-s, s*2, s*2);
            }
            // The cross sits at the same midpoint that onTouchUp tests for the delete tap.
            if(selected == o) {
                c = Settings.isDarkTheme() ? 0xFFFF00FF:0xFF800080;
                g.setColor(c);
                float x = DisplayUtil.dpToPx(8);
                float cx = (o.xs[0] + o.xs[1])/2;
                float cy = (o.ys[0] + o.ys[1])/2;
                g.drawLine(cx-x, cy-x, cx+x, cy+x);
                g.drawLine(cx-x, cy+x, cx+x, cy-x);
            }
            if(o.type == 0) {
                drawChannel(g, o);
            }
            if(o.type == 11) {
                drawArrow(g, o);
            } else if(o.type == 1) {
                drawPriceLevelsLeft(g, o);
            } else if(o.type == 2) {
                drawPriceLevels(g, o);
            } else if(o.type == 3) {
                drawTimeLevels(g, o);
            } else if(o.type == 4) {
                drawFibFan(g, o);
            } else if(o.type == 5) {
                drawFibCircles(g, o);
            } else if(o.type == 6) {
                drawRay(g, o);
            } else if(o.type == 7) {
                drawTriangle(g, o);
            } else if(o.type == 10) {
                drawBox(g, o);
            } else if(o.type == 9) {
                drawLabel(g, o);
            } else if(o.type == 8) {
                drawPitchfork(g, o);
            }
        }
        // The outline marks whichever point handleIndex names. Handle 9 falls through to point 0.
        if(selected == null || handleIndex == -1) return;
        g.setStrokeWidthDp(1F);
        float w = 0, h = 0;
        float x = selected.xs[0], y = selected.ys[0];
        if(handleIndex == 1) { x = selected.xs[1]; y = selected.ys[1]; }
        else if(handleIndex == 2) { x = selected.xs[2]; y = selected.ys[2]; }
        w = DisplayUtil.dpToPx(20);
        h = DisplayUtil.dpToPx(20);
        g.setColor(Settings.isDarkTheme()? 0xFFFFFF00:0xFF404000);
        float w2 = w/2;
        float h2 = h/2;
        g.drawRectStroke(x-w2, y-h2, w, h);
    }

    /**
     * In the dark theme the RGB is kept and the alpha is ANDed with 0x90, so opaque colours become
     * 0x90. In the light theme the seven palette colours map to fixed darker half-transparent
     * ones. Any other colour keeps 0.7 of its red and uses 0.7 of that for both green and blue,
     * with alpha ANDed with 0xD0. For example, 0xFF3472E8 gives red 36, green and blue 25, and
     * 0xD0241919.
     */
    int fadeColor(int c) {
        if(Settings.isDarkTheme())
            return c & 0x90FFFFFF; // Alpha value
        if(c == 0xFFFF0000) c = 0x90800000; // MC_RED
        else if(c == 0xFFFF8000) c = 0x90804001; //MC_ORANGE
        else if(c == 0xFFFF00FF) c = 0x90800080;
        else if(c == 0xFFFFFF00) c = 0x90404000; // MC_YELLOW
        else if(c == 0xFF00FF00) c = 0x9000A000; // MC_GREEN
        else if(c == 0xFFD0D0D0) c = 0x90505050; //MC_GRAY
        else if(c == 0xFF00FFFF) c = 0x90004040; // MC_CYAN
        else {
            int r = (int)(((c >> 16)&0xFF)*0.7);
            int g = (int)(r*0.7);
            int a = (c >> 24)&0xD0;
            c = r<<16 | a<<24 | g<<8 | g;
        }
        return c;
    }

    /**
     * Price Label
     **/
    public void drawPriceLevels(CanvasPainter g, DrawingObject o) {
        int c = fadeColor(o.color);
        g.setColor(c);
        float levels[] = {0, 23.6f, 38.2f, 50, 61.8f, 100, 161.8f};
        String labels[] = {"0", "23.6", "38.2", "50.0", "61.8", "100", "161.8"};
        float x0 = o.xs[0] < o.xs[1] ? o.xs[0] : o.xs[1];
        if(!(x0 < o.xs[2])) x0 = o.xs[2];
        if(!(o.xs[0] > o.xs[1])) DisplayUtil.dpToPx(30);
        float x1 = leftOffset + getViewWidth() - DisplayUtil.dpToPx(35);
        int y1 = topOffset + getViewHeight();
        y1 -= DisplayUtil.dpToPx(20);
        float h = o.ys[1] - o.ys[0];
        if(h < 0) h = -h;
        float y0 = o.ys[2];
        int dir = o.xs[0] < o.xs[1] && o.ys[0] > o.ys[1] ? -1 : 1;
        if(o.xs[0] > o.xs[1] && o.ys[0] > o.ys[1]) dir = 1;
        if(o.xs[0] > o.xs[1] && o.ys[0] < o.ys[1]) dir = -1;
        for(int i = 0; i < 7; i++) {
            int v = (int)(y0 + dir*levels[i]*h/100);
            if(v > y1 || v < 0) continue;
            g.setColor(c);
            // The 100% level is solid and the rest are dashed. Only 0, 50 and 100 get a price on
            // the right and a ratio on the left.
            if(i == 5){
                g.drawLine(x0-30, v, x1+30, v);
            }else {
                g.drawDashedLine(x0-30, v, x1+30, v, o.strokeWidth);
            }
            if(!(i == 0 || i == 3 || i == 5)) continue;
            int price = (int)view.yToPrice((float)v);
            String s = DataUtil.formatFixed(price, 10, 1);
            g.setColor(Settings.isDarkTheme()? 0xFFFFFFFF : 0xFF505050);
            g.drawTextAligned(textPaint,s, x1, v, 18);
            g.drawTextAligned(textPaint,labels[i], x0-DataUtil.roundToSystemPx(30F), v, 18);
        }
    }

    /**
     * Price Label
     **/
    void drawPriceLevelsLeft(CanvasPainter g, DrawingObject o) {
        int c = fadeColor(o.color);
        g.setColor(c);
        float x0 = o.xs[0] < o.xs[1] ? o.xs[0] : o.xs[1], x1;
        x1 = leftOffset + getViewWidth() - DisplayUtil.dpToPx(40);
        int y1 = topOffset + getViewHeight();
        float levels[] = {0, 23.6f, 38.2f, 50, 61.8f, 100, 161.8f};
        float y0, h;
        String labels[] = {"0", "23.6", "38.2", "50.0", "61.8", "100", "161.8"};
        h = o.ys[1] - o.ys[0];
        if(h < 0) h = -h;
        y0 = o.ys[0];
        // When point 0 is right of point 1 (or level with it), it is the base and dir points
        // toward point 1. The branch below swaps in point 1 as the base when it is on the right.
        int dir = o.ys[1] < o.ys[0] ? -1 : 1;
        if(o.xs[0] < o.xs[1]) {
            y0 = o.ys[1];
            dir = o.ys[1] < o.ys[0] ? 1 : -1;
        }
        for(int i = 0; i < 7; i++){
            int v = (int)(y0 + dir*levels[i]*h/100);
            if(v > y1 || v < 0) continue;
            g.setColor(c);
            if(i == 5) {
                g.drawLine(x0 - 30, v, x1, v);
            } else
                g.drawDashedLine(x0 - 30, v, x1, v, o.strokeWidth);
            if(i == 0 || i == 3 || i == 5) {
                String s = "" + DataUtil.formatFixed((int)this.view.yToPrice((float)v), 10, 1);
                g.setColor(0xFFFFFFFF);
                g.drawTextAligned(textPaint,s, x1, v, 18);
                g.drawTextAligned(textPaint,labels[i], x0-DataUtil.roundToSystemPx(30F), v, 18);
            }
        }
    }

    /**
     * Time Line
     **/
    void drawTimeLevels(CanvasPainter g, DrawingObject o) {
        int c = fadeColor(o.color);
        g.setColor(c);
        float levels[] = {0, 23.6f, 38.2f, 50, 61.8f, 100, 161.8f};
        String labels[] = {"0", "23.6", "38.2", "50", "61.8", "100", "161.8"};
        float w = DataUtil.absFloat(o.xs[1] - o.xs[0]);
        float x0 = leftOffset + o.xs[0];
        float x1 = leftOffset + getViewWidth();
        int dir = o.xs[0] > o.xs[1] ? -1 : 1;
        for(int i = 0; i < 7; i++) {
            int x = (int)(x0 + dir*levels[i]*w*2/100);
            if(x > x1 || x < 0) continue;
            g.setColor(c);
            if(i == 5){
                g.drawLine(x, o.ys[0], x, topOffset + getViewHeight() - bottomPadding);
            }else {
                g.drawDashedLine(x, o.ys[0], x, topOffset + getViewHeight() - bottomPadding, o.strokeWidth);
            }
            if(i == 0 || i == 3 || i == 5 || i == 6) {
                g.setColor(Settings.isDarkTheme()? 0xFFFFFFFF : 0xFF505050);
                g.drawTextAligned(textPaint,labels[i], x, o.ys[0], 0);
            }
        }
    }

    /**
     * Fills only the arrow head at point 1; the shaft is the base line from drawAll. The head's
     * base is 14px back along the line and 7px to each side. For a rightward line ending at
     * (200,100) the vertices are (186,93), (186,107) and (200,100).
     */
    void drawArrow(CanvasPainter g, DrawingObject o) {
        float w = o.xs[1] - o.xs[0];
        float h = o.ys[1] - o.ys[0];
        double d = Math.sqrt(w*w + h*h);
        double s = -14; // arrow head length, measured back from the tip
        double h2 = -7;
        double sr = (o.ys[1] - o.ys[0])/d;
        double cr = (o.xs[1] - o.xs[0])/d;
        float x1 = (int)(s*cr - h2*sr) + o.xs[1];
        float y1 = (int)(h2*cr + s*sr) + o.ys[1];
        float xs[] = new float[] {(short)(int)x1, y1,
                (int)(s*cr - sr*7) + o.xs[1], (int)(s*sr + 7*cr) + o.ys[1], o.xs[1],o.ys[1]};
        g.setColor(fadeColor(o.color));
        g.fillPolygon(xs, 3);
    }

    /**
     * Ratio
     **/
    void drawFibFan(CanvasPainter g, DrawingObject o) {
        g.setColor(fadeColor(o.color));
        float levels[] = {23.6f, 38.2f, 50, 61.8f};
        String labels[] = {"23.6", "38.2", "50", "61.8", "100", "161.8"};
        float h = o.ys[0] - o.ys[1];
        float w = o.xs[1] - o.xs[0];
        for(int i = 0; i < 4; i++) {
            float y2 = o.ys[0] - levels[i]*h/100;
            float x2 = o.xs[1] + 2*w;
            float dx = x2 - o.xs[0];
            float dy = y2 - o.ys[0];
            if(w != 0)
                y2 = o.ys[0] + dx*dy/w;
            g.drawDashedLine(o.xs[0], o.ys[0], x2, y2, o.strokeWidth);
            g.drawText(textPaint,labels[i], x2 - DataUtil.roundToSystemPx(30F), y2);
        }
    }

    /**
     * Ratio
     **/
    void drawFibCircles(CanvasPainter g, DrawingObject o) {
        int c = fadeColor(o.color);
        g.setColor(c);
        float levels[] = {23.6F, 38.2F, 50.0F, 61.8F, 100.0F, 161.8F};
        String labels[] = {"23.6", "38.2", "50", "61.8", "100", "161.8"};
        this.view.getH();
        DataUtil.dpToPxRounded(40F);
        double d = 2.0 * Math.sqrt((o.xs[0] - o.xs[1]) * (o.xs[0] - o.xs[1]) + (o.ys[0] - o.ys[1]) * (o.ys[0] - o.ys[1]));
        g.setColor(c);
        for(int i = 0; i < 6; i++) {
            int r = (int)(levels[i]*d) / 100;
            g.fillSector(o.xs[0], o.ys[0], r, 0.0F, 360.0F);
            g.drawText(textPaint,labels[i], o.xs[0] + r, o.ys[0]);
        }
    }

    /**
     * Triangle
     **/
    void drawTriangle(CanvasPainter g, DrawingObject o) {
        g.setColor(fadeColor(o.color));
        g.drawTriangle(o.xs[0], o.ys[0], o.xs[1], o.ys[1], o.xs[2], o.ys[2]);
    }

    /**
     * Pitchfork
     **/
    void drawPitchfork(CanvasPainter g, DrawingObject o) {
        g.setColor(fadeColor(o.color));
        g.drawTriangle(o.xs[0], o.ys[0], o.xs[1], o.ys[1], o.xs[2], o.ys[2]);
        float x = (o.xs[1] + o.xs[2])/2;
        float y = (o.ys[1] + o.ys[2])/2;
        // Shifts the midpoint 1px when it shares point 0's x, so the slope below is never a
        // division by zero.
        if(x == o.xs[0]) x = o.xs[0] + 1;
        float r = (y - o.ys[0])/(x - o.xs[0]);
        float b1 = o.ys[0] - r*o.xs[0];
        float b2 = o.ys[1] - r*o.xs[1];
        float b3 = o.ys[2] - r*o.xs[2];
        int xsp = (int)(x + (int)(getViewWidth() - x));
        int ys[] = {0, 0, 0};
        ys[0] = (int)(b1 + r*xsp);
        ys[1] = (int)(b2 + r*xsp);
        ys[2] = (int)(b3 + r*xsp);
        g.drawDashedLine(o.xs[1], o.ys[1], xsp, ys[1], o.strokeWidth);
        g.drawDashedLine(o.xs[0], o.ys[0], xsp, ys[0], o.strokeWidth);
        g.drawDashedLine(o.xs[2], o.ys[2], xsp, ys[2], o.strokeWidth);
    }

    /**
     * Label
     **/
    void drawLabel(CanvasPainter g, DrawingObject o) {
        String s = (String)o.payload;
        if(s != null) {
            g.setColor(fadeColor(o.color));
            g.drawText(textPaint,s, o.xs[0], o.ys[0]);
        }
    }

    /**
     * Oval
     **/
    void drawBox(CanvasPainter g, DrawingObject o) {
        g.setColor(fadeColor(o.color));
        float cx = o.xs[0];
        float cy = o.ys[0];
        float w,h;
        w = o.xs[1] - o.xs[0];
        h = o.ys[1] - o.ys[0];
        g.fillOval(cx, cy, w, h);
    }

    /**
     * Rectangle with measurement
     **/
    void drawRay(CanvasPainter g, DrawingObject o) {
        int c = fadeColor(o.color);
        g.setColor(c);
        float w = o.xs[1] - o.xs[0];
        float h = o.ys[1] - o.ys[0];
        g.drawRectStroke(o.xs[0], o.ys[0], w, h);
        drawMeasure(g, o);
    }

    /**
     * Segment extended past its end point
     **/
    void drawChannel(CanvasPainter g, DrawingObject o) {
        int c = fadeColor(o.color);
        g.setColor(c);
        // Extend the line beyond the second point
        float x0 = o.xs[0], x1 = o.xs[1];

        if(x0 < x1) {
            float xd = (x1 - x0);
            if(xd > 0) {
                float x2 = x0 + xd + 2*xd;
                float yd = (o.ys[1] - o.ys[0]);
                float y2 = o.ys[0] + yd + 2*yd;
                g.drawDashedLine(o.xs[1], o.ys[1], x2, y2, o.strokeWidth);
            }
        }
        drawMeasure(g, o);
    }

    /**
     * Price change, volume and bar count between the two end points
     **/
    void drawMeasure(CanvasPainter g, DrawingObject o) {
        ShareData series = this.series;
        int firstIndex = (int)view.xToIndex(o.xs[0]);
        int lastIndex = (int)view.xToIndex(o.xs[1]);
        if(firstIndex < 0 || firstIndex >= series.getCandleCount() || lastIndex < 0 || lastIndex >= series.getCandleCount()) return;
        BarRecord firstBar = new BarRecord(), lastBar = new BarRecord();
        series.loadBar(firstIndex, firstBar);
        series.loadBar(lastIndex, lastBar);
        float dp = view.yToPrice(o.ys[1]) - view.yToPrice(o.ys[0]);
        float dpct = 100f*dp/firstBar.high;
        double vol = 0;
        int s = firstIndex;
        int e = lastIndex;
        int p = e-s;
        for(int i = s; i <= e; i++) vol += series.volumeAt(i);
        String volStr = DataUtil.formatAbbreviated(vol);
        String label;
        // When selected, the full label is centred near the chart bottom; for example, a change of
        // 2.5 on a first high of 50 over 10 bars reads "+2.5(5.0%); v...; 10D". When not selected,
        // the short label is drawn only for type 6, above the lower of the two points.
        if(selected == o) {
            if(dp > 0) {
                label = String.format("+%.1f(%.1f%%); v%s; %dD", dp, dpct, volStr, p);
                g.setColor(0xFF00FF00);
            } else {
                label = String.format("%.1f(%.1f%%); v%s; %dD", dp, dpct, volStr, p);
                g.setColor(0xFFFF0000);
            }
            g.drawTextAligned(textPaint,label, view.getW() / 2, view.getH() - 30 - textPaint.getHeight(), 1);
        } else {
            if(dp > 0) {
                label = String.format("+%.1f%%(%dD)", dpct, p);
                g.setColor(0xFF00FF00);
            } else {
                label = String.format("%.1f%%(%dD)", dpct, p);
                g.setColor(0xFFFF0000);
            }
            float x = (o.xs[0] + o.xs[1])/2;
            float y = (o.ys[0] > o.ys[1] ? o.ys[0] : o.ys[1]);
            if(o.type == 6){
                g.drawTextAligned(textPaint,label, x, y - textPaint.getHeight(), 17);
            }
        }
    }

    /**
     * Writes the same layout that loadDrawings reads. An empty list deletes the file instead, so
     * loading later yields no drawings.
     */
    void saveDrawings() {
        if(!editable) {
            return;
        }
        if(series == null) return;
        String fn = buildStorageKey();
        if(drawings.size() == 0) {
            FileStore.delete(Constants.dataDir, fn);
            return;
        }
        byte version = 5;
        BinaryWriter w = new BinaryWriter(1000);
        w.writeInt((int) version);
        w.writeInt(drawings.size());
        for(int i = 0; i < drawings.size(); i++) {
            DrawingObject o = (DrawingObject)drawings.elementAt(i);
            w.writeByte(o.type);
            w.writeInt(o.color);
            w.writeFloat(o.strokeWidth);
            for(int j = 0; j < 3; j++) {
                w.writeInt(o.getIndex(j));
                w.writeInt(o.getOffset(j));
                w.writeFloat(o.values[j]);
            }
            if(o.type == 9) {
                w.writeString((String)o.payload);
            }
        }
        FileStore.writeFile(w, Constants.dataDir, fn);
    }

    public void setView(StockChartView view) {
        this.view = view;
    }

    public void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Turns pixel points into anchors: time and offset come from setFromX and the price from the
     * view's y scale. Point 2 is converted only for types 2, 7 and 8; other types keep its old
     * anchor.
     */
    void fromPixels(DrawingObject o) {
        for(int i = 0; i < 2; i++) {
            o.setFromX(o.xs[i], view, i);
            o.values[i] = view.yToPrice(o.ys[i]);
        }
        if(o.type == 2 || o.type == 7 || o.type == 8) {
            o.setFromX(o.xs[2], view, 2);
            o.values[2] = view.yToPrice(o.ys[2]);
        }
    }

    public void clearSelection() {
        selected = null;
        handleIndex = -1;
    }

    /**
     * Inverse of fromPixels: x comes from the stored time and offset, y from the stored price, and
     * type 3 is pinned back to bottomPadding.
     */
    void toPixels(DrawingObject o) {
        for(int i = 0; i < 2; i++) {
            o.xs[i] = o.getX(i, view);
            o.ys[i] = view.priceToY(o.values[i]);
        }

        if(o.type == 2 || o.type == 7 || o.type == 8) {
            o.xs[2] = o.getX(2, view);
            o.ys[2] = view.priceToY(o.values[2]);
        }
        if(o.type == 3) {
            o.ys[0] = o.ys[1] = o.ys[2] = bottomPadding;
        }
    }

    /**
     * Adds a type 6 rectangle with point 0 on the left, selects it at handle 0 and anchors it. It
     * does not save; the file is written on the next commit in onTouchUp or removeSelected.
     */
    public DrawingObject addTrendLine(PointF p1,PointF p2){
        DrawingObject obj;
        obj = new DrawingObject();
        if(defaultStrokeWidth == 0) defaultStrokeWidth = 1;
        obj.color = defaultColor;
        obj.strokeWidth = defaultStrokeWidth;
        obj.type = 6;
        if(p1.x<p2.x){
            obj.xs[0] = p1.x;
            obj.ys[0] = p1.y;
            obj.xs[1] = p2.x;
            obj.ys[1] = p2.y;
        }else{
            obj.xs[0] = p2.x;
            obj.ys[0] = p2.y;
            obj.xs[1] = p1.x;
            obj.ys[1] = p1.y;
        }

        drawings.addElement(obj);
        selected = obj;
        handleIndex = 0;
        fromPixels(obj);
        return obj;
    }

    /**
     * Same as addTrendLine but makes a type 0 segment. The left-to-right order is what lets
     * drawChannel draw its extension.
     */
    public DrawingObject addSegment(PointF p1,PointF p2){
        DrawingObject obj;
        obj = new DrawingObject();
        if(defaultStrokeWidth == 0) defaultStrokeWidth = 1;
        obj.color = defaultColor;
        obj.strokeWidth = defaultStrokeWidth;
        obj.type = 0;
        if(p1.x<p2.x){
            obj.xs[0] = p1.x;
            obj.ys[0] = p1.y;
            obj.xs[1] = p2.x;
            obj.ys[1] = p2.y;
        }else{
            obj.xs[0] = p2.x;
            obj.ys[0] = p2.y;
            obj.xs[1] = p1.x;
            obj.ys[1] = p1.y;
        }

        drawings.addElement(obj);
        selected = obj;
        handleIndex = 0;
        fromPixels(obj);
        return obj;
    }

    /**
     * Places a new drawing at a default spot and selects it. A colour of 0 means the default
     * colour and a width of 0 means 1. In an 800x400 view, x is 200, 400 and 600 and y is 100.
     * Most types then lift point 0 to 200, type 3 pins points 0 and 1 to bottomPadding, and types
     * 0 and 11 move point 1 to x 600.
     */
    public DrawingObject addDrawing(int type, int color, float strokeWidth){
        DrawingObject obj = new DrawingObject();
        if(color == 0) color = defaultColor;
        if(strokeWidth == 0) strokeWidth = 1;
        obj.color = color;
        obj.strokeWidth = strokeWidth;
        obj.type = type;
        int w = getViewWidth();
        int h = getViewHeight()/4;

        int xs[] = new int[3];
        xs[0] = w / 4;
        xs[1] = w / 2;
        xs[2] = xs[1] + xs[0];
        int ys[] = new int[]{h, h, h};
        if(type == 3) {
            ys[0] = ys[1] = bottomPadding;
        } else if(type == 0 || type == 11){
            xs[1] = xs[2];
        } else {
            ys[0] = getViewHeight() - 2*h;
        }
        for(int i = 0; i < 3; i++) {
            obj.xs[i] = xs[i];
            obj.ys[i] = ys[i];
        }
        drawings.addElement(obj);
        selected = obj;
        handleIndex = 0;
        fromPixels(obj);
        return obj;
    }

    /**
     * Candle boxes are checked first and return a colour, so candleHitMap must not hold more
     * entries than colorChoices. Line boxes return their index, and -1 means no box was hit. Edges
     * are exclusive, so a point exactly on a box border misses.
     */
    int findHitHandle(int x, int y) {
        int hitX,hitY;
        for(int i = 0; i < candleHitMap.size(); i++) {
            hitX = (candleHitMap.get(i) >> 16) & 0xFFFF;
            hitY = candleHitMap.get(i) & 0xFFFF;
            if(hitX < x && x < hitX+hitBoxSize && hitY < y && y < hitY+hitBoxSize)
                return colorChoices[i];
        }
        for(int i = 0; i < lineHitMap.size(); i++) {
            hitX = (lineHitMap.get(i) >> 16) & 0xFFFF;
            hitY = lineHitMap.get(i) & 0xFFFF;
            if(hitX < x && x < hitX+hitBoxSize && hitY < y && y < hitY+hitBoxSize)
                return i;
        }
        return -1;
    }

    /**
     * Tests each drawing in list order against point 0, then point 1, then the centre, then point
     * 2 for three-point types, and writes the handle code into ret[0]. Labels (type 9) can only be
     * grabbed by the centre, so they always move as a whole.
     */
    DrawingObject findDrawingAt(float x, float y, int ret[]) {
        for(int i = 0; i < drawings.size(); i++) {
            DrawingObject o = (DrawingObject)drawings.elementAt(i);
            if(hitStart(o, x,y) && o.type!=9) {
                ret[0] = 0;
                return o;
            }
            if(hitEnd(o, x,y) && o.type!=9) {
                ret[0] = 1;
                return o;
            }
            if(hitCenter(o, x,y)) {
                ret[0] = 9;
                return o;
            }
            if((o.type == 2 || o.type == 7 || o.type == 8) && hitThird(o, x,y)) {
                ret[0] = 2;
                return o;
            }
        }
        return null;
    }

    /**
     * Builds "draw_" plus the symbol with every '^' removed; a symbol of "^ABC" gives "draw_ABC".
     * It returns an empty string when no series is attached.
     */
    String buildStorageKey() {
        if(series == null) return "";
        DataUtil.sharedBuffer.setLength(0);
        DataUtil.sharedBuffer.append(String.format("draw_%s", series.getSymbol()));
        String s = DataUtil.sharedBuffer.toString();
        String buffer= s.replace("^", "");
        return buffer;
    }

    int getViewHeight() {
        return this.view.getH();
    }

    int getViewWidth() {
        return this.view.getW();
    }

    /**
     * Holds one drawing's points in three parallel forms: pixels (xs, ys), candle time plus extra
     * candles (indexes, offsets), and price (values). The indexes array stores times from timeAt,
     * not positions. payload carries the text of a label.
     */
    public class DrawingObject {
        public int type;
        public Object payload;
        public float[] xs = new float[]{0, 0, 0}, ys = new float[]{0, 0, 0};
        public int color = 0xFF0000FF;
        public float strokeWidth = 1.5f;
        private int indexes[] = new int[]{0, 0, 0};
        private int offsets[] = new int[]{0, 0, 0};
        public float[] values = new float[]{0, 0, 0};

        public DrawingObject() {
        }

        public int getIndex(int i) {
            return indexes[i];
        }

        public int getOffset(int i) {
            return offsets[i];
        }

        /**
         * The x of the stored time plus offset whole candles; with offset 3 and a candle width of
         * 8 that is 24px to the right.
         */
        public float getX(int i, StockChartView view) {
            return view.getValueAt(indexes[i]) + offsets[i]*view.getCandleW();
        }

        public void setIndex(int v, int id) {
            indexes[id] = v;
        }

        /**
         * Inside the data, the candle's time is stored with offset 0. For any index outside the
         * data, the time of timeAt(-1) is stored with offset index - (count - 1). With 100
         * candles, index 103 gives offset 4 and index -2 gives -101.
         */
        public void setFromX(float x, StockChartView view, int key) {
            int index = (int)view.xToIndex(x);
            if(index >= 0 && index < view.getShare().getCandleCount()) {
                indexes[key] = view.getShare().timeAt(index);
                offsets[key] = 0;
            } else {
                if(index < 0) {
                    indexes[key] = view.getShare().timeAt(-1);
                    offsets[key] = 0;
                }
                indexes[key] = view.getShare().timeAt(-1);
                offsets[key] = index - (view.getShare().getCandleCount() - 1);
            }
        }

        public void setOffset(int off, int id) {
            offsets[id] = off;
        }
    }

    /**
     * The order matters: loadDrawings returns early without a series and needs the view to rebuild
     * pixels, so both are set before it runs.
     */
    public void attach(StockChartView cp, ChartOptions _textPaint,ShareData ser){
        setView(cp);
        series = ser;
        textPaint=_textPaint;
        bottomPadding=DisplayUtil.dpToPx(40);
        cp.resetLastKey();
        loadDrawings();
    }
}
