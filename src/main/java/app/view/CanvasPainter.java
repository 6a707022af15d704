/*
 * Wraps an Android Canvas with chart drawing calls (solid and dashed lines, polylines, polygons,
 * ovals, sectors, rectangles and aligned text) that all share one Paint and one Path. setCanvas
 * must be called before any drawing, since every draw call uses the canvas field, which starts as
 * null. Many calls change the shared paint's style, path effect, antialiasing or stroke width.
 * savePaint and restorePaint bring back only the style and path effect, so stroke width,
 * antialiasing, cap and join stay as the last call left them. pushClip and popClip pair
 * canvas.save and canvas.restore with a stack of packed clip rectangles.
 */
package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;

import app.graphics.ChartOptions;
import app.util.DataUtil;
import app.util.DisplayUtil;

public class CanvasPainter {
    /**
     * Single slot written by savePaint and read by restorePaint; a second savePaint before the
     * matching restore overwrites the first saved state.
     */
    Paint.Style savedStyle;
    PathEffect savedEffect;

    private Canvas canvas = null;
    Context context;
    /**
     * -1 means no clip has been recorded yet; clipRight and clipBottom hold the width and height,
     * not the right and bottom edges, as pushClip computes them from the clip bounds.
     */
    int clipLeft = -1, clipTop = -1, clipRight = -1, clipBottom = -1;
    /**
     * One saved clip record per nesting depth, each int packing two 16-bit values, so at most 1000
     * pushClip calls can be nested.
     */
    int[] clipStackPos = new int[1000], clipStackSize = new int[1000];
    int clipDepth = 0;

    Paint paint = new Paint();
    Path path = new Path();

    DashPathEffect dashEffect;

    /**
     * Anchor point plus the size of the text box, moved by alignText before drawing.
     */
    class TextPosition {
        float x, y, width, height;

        TextPosition(float x1, float y1, float width1, float height1) {
            x = x1;
            y = y1;
            width = width1;
            height = height1;
        }

        void set(float x1, float y1, float width1, float height1) {
            x = x1;
            y = y1;
            width = width1;
            height = height1;
        }

        // shifts the anchor point according to the alignment bits
        void alignText(int alignmentFlags) {
            // Bits add up: 1 centres horizontally, 8 right-aligns, 0x10 moves down one height, 2
            // moves down half a height, 0x20 moves up one height; flags 1|2 with width 40 and
            // height 12 at (100, 50) give (80, 56).
            if ((alignmentFlags & 1) > 0) x -= width / 2;
            if ((alignmentFlags & 8) > 0) x -= width;
            if ((alignmentFlags & 0x10) > 0) y += height;
            if ((alignmentFlags & 2) > 0) y += height / 2;
            if ((alignmentFlags & 0x20) > 0) y -= height;
        }
    }

    TextPosition textOrigin = new TextPosition(0, 0, 0, 0);
    /**
     * Reused by drawText and drawTextAligned so that no object is allocated per call.
     */
    TextPosition textPos = new TextPosition(0, 0, 10, 10);
    Rect textBounds = new Rect();
    /**
     * The text paint comes from ChartOptions and is a separate Paint, so both text methods copy
     * this color into it before drawing.
     */
    int color;

    public CanvasPainter(Context context) {
        this.context = context;
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * Switches to stroke and installs a 4dp-on, 4dp-off dash with phase 1, created once and then
     * cached; callers wrap it in savePaint and restorePaint to undo the change.
     */
    void applyDashStyle() {
        paint.setStyle(Paint.Style.STROKE);
        if (dashEffect == null) dashEffect = new DashPathEffect(new float[]{DisplayUtil.dpToPx(4), DisplayUtil.dpToPx(4)}, 1);
        paint.setPathEffect(dashEffect);
    }

    public void setStrokeWidthDp(float f) {
        paint.setStrokeWidth(DataUtil.dpToPxRounded(f));
    }

    /**
     * Moves the baseline down by the options offset and up by the font descent; an offset of 20
     * and a descent of 5 turn y = 100 into a baseline of 115.
     */
    void drawTextAt(String text, float x, float y, ChartOptions options) {
        if (text == null) return;
        options.getPaint().setColor(color);
        options.getPaint().getTextBounds(text, 0, text.length(), textBounds);
        y = y + options.getOffset() - options.getPaint().descent();
        canvas.drawText(text, x, y, options.getPaint());
    }

    /**
     * Angles in degrees. x = y = 100 with radius 20 gives bounds 80..120.
     */
    public void fillSector(float x, float y, float radius, float startAngle, float sweepAngle) {
        float left = x - radius, top = y - radius;
        RectF rect = new RectF(left, top, radius * 2 + left, radius * 2 + top);
        // applyDashStyle sets the stroke style, so the sector is drawn as a dashed outline that
        // includes its two radii, and the previous style is restored afterwards.
        savePaint();
        applyDashStyle();
        canvas.drawArc(rect, startAngle, sweepAngle, true, paint);
        restorePaint();
    }

    public void fillOval(float x, float y, float width, float height) {
        // Negative sizes are flipped so the rectangle is well ordered: x = 50 with width -20
        // becomes x = 30 with width 20, covering 30..50.
        if (height < 0) {
            y += height;
            height = -height;
        }
        if (width < 0) {
            x += width;
            width = -width;
        }
        RectF rect = new RectF(x, y, width + x, height + y);
        // Draws with the paint's current style, so the oval is filled only if the last call left
        // the style set to FILL.
        canvas.drawArc(rect, 0, 360, true, paint);
    }

    public void drawHLine(float x, float y, float length) {
        drawLine(x, y, x + length, y);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        if (x1 == x2 && y1 == y2) {
            // special case where a pixel is shown
            setStrokeWidthDp(1);
            canvas.drawRect(x1, y1, x2, y2, paint);
            return;
        }
        // Antialiasing stays off afterwards, and the width is always 1dp whatever was set before.
        paint.setAntiAlias(false);
        setStrokeWidthDp(1);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawLineNoAntiAlias(float x1, float y1, float x2, float y2, float width) {
        paint.setAntiAlias(false);
        setStrokeWidthDp(width);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawDashedLine(float x1, float y1, float x2, float y2, float width) {
        // The style and effect are saved twice, locally and through savePaint; the width and
        // antialiasing set below are not restored.
        savePaint();
        Paint.Style style = paint.getStyle();
        PathEffect effect = paint.getPathEffect();

        paint.setStyle(Paint.Style.STROKE);
        // Creates a new effect on each call with phase 0, unlike the cached phase-1 dash from
        // applyDashStyle.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{DataUtil.roundToSystemPx(4), DataUtil.roundToSystemPx(4)}, 0);
        paint.setPathEffect(dashPathEffect);
        setStrokeWidthDp(width);
        paint.setAntiAlias(false);
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        canvas.drawPath(path, paint);

        paint.setStyle(style);
        paint.setPathEffect(effect);
        restorePaint();
    }

    /**
     * The dash lengths go straight to DashPathEffect in pixels, not dp; Android needs an even
     * number of entries, at least two, alternating on and off lengths.
     */
    public void drawCustomDashedLine(float x1, float y1, float x2, float y2, float[] dashes, float width) {
        savePaint();
        Paint.Style style = paint.getStyle();
        PathEffect effect = paint.getPathEffect();

        paint.setStyle(Paint.Style.STROKE);
        DashPathEffect dashPathEffect = new DashPathEffect(dashes, 0);
        paint.setPathEffect(dashPathEffect);
        setStrokeWidthDp(width);
        paint.setAntiAlias(false);
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        canvas.drawPath(path, paint);

        paint.setStyle(style);
        paint.setPathEffect(effect);
        restorePaint();
    }

    public void drawHDashedLine(float x, float y, float length, float width) {
        drawDashedLine(x, y, x + length, y, width);
    }

    /**
     * Coordinates are interleaved x, y pairs, so point i is read from 2i and 2i+1 (point 3 reads
     * indexes 6 and 7); the array needs at least 2 * npoints entries and at least two. The style
     * is left as STROKE.
     */
    public void drawPolyline(float[] coords, int npoints, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        setStrokeWidthDp(width);
        Path thePath = new Path();
        thePath.moveTo(coords[0], coords[1]);
        for (int i = 1; i < npoints; i++) {
            int index = i << 1;
            thePath.lineTo(coords[index], coords[index + 1]);
        }
        canvas.drawPath(thePath, paint);
    }

    /**
     * Same coordinate layout as drawPolyline, but drawn with the cached dash; the style and effect
     * are restored, the width and antialiasing are not.
     */
    public void drawDashedPolyline(float[] coords, int npoints, float width) {
        savePaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(false);
        setStrokeWidthDp(width);
        applyDashStyle();
        Path thePath = new Path();
        thePath.moveTo(coords[0], coords[1]);
        for (int point = 1; point < npoints; point++) {
            int index = point << 1;
            thePath.lineTo(coords[index], coords[index + 1]);
        }
        canvas.drawPath(thePath, paint);

        restorePaint();
    }

    /**
     * A round cap turns the point into a dot of diameter 2 * width dp, so width works as a radius;
     * the width, cap and join stay changed.
     */
    public void drawPoint(float x, float y, float width) {
        savePaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setStrokeWidthDp(width * 2);
        canvas.drawPoint(x, y, paint);
        restorePaint();
    }

    /**
     * Leaves the shared style set to STROKE for later calls.
     */
    public void drawRectStroke(float x, float y, float width, float height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * The parameter named paint is the ChartOptions; only x and y of textPos are used, so the text
     * gets drawTextAt's descent-based baseline shift.
     */
    public void drawText(ChartOptions paint, String text, float x, float y) {
        if (text == null) return;
        textPos.set(x, y, measureText(paint, text), paint.getOffset());
        drawTextAt(text, textPos.x, textPos.y, paint);
    }

    /**
     * Unlike drawText, no descent adjustment is made; the final position comes only from the
     * alignment bits applied to the measured width and the offset as height.
     */
    public void drawTextAligned(ChartOptions paint, String text, float x, float y, int alignFlags) {
        if (text == null) return;
        paint.getPaint().setColor(color);
        textPos.set(x, y, measureText(paint, text), paint.getOffset());
        textPos.alignText(alignFlags);
        canvas.drawText(text, textPos.x, textPos.y, paint.getPaint());
    }

    /**
     * Every edge is drawn as a 1dp dashed line.
     */
    public void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        drawDashedLine(x1, y1, x2, y2, 1);
        drawDashedLine(x2, y2, x3, y3, 1);
        drawDashedLine(x3, y3, x1, y1, 1);
    }

    public void drawVLine(float x, float y, float height) {
        drawLine(x, y, x, y + height);
    }

    public void fillRect(float x, float y, float width, float height) {
        // The clip is set inside save and restore, so it holds only for this rectangle.
        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        // A negative height swaps the top and bottom: y = 100 with height -30 covers 70..100.
        if (height >= 0) {
            canvas.clipRect(x, y, x + width, y + height);
            canvas.drawRect(x, y, x + width, y + height, paint);
        } else {
            canvas.clipRect(x, height + y, x + width, y);
            canvas.drawRect(x, y + height, x + width, y, paint);
        }
        canvas.restore();
    }

    public void fillPolygon(float[] coords, int npoints) {
        savePaint();
        // Clamps the point count to the available pairs: 7 floats allow 3 points. An array with
        // fewer than two entries throws at coords[0].
        if (npoints > coords.length / 2) npoints = coords.length / 2;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        Path thePath = new Path();
        thePath.setFillType(Path.FillType.WINDING);
        float x1 = coords[0];
        float y1 = coords[1];
        thePath.moveTo(x1, y1);
        for (int i = 1; i < npoints; i++) {
            int index = i * 2;
            thePath.lineTo(coords[index], coords[index + 1]);
        }
        // Closes the outline back to the first point so the stroke part of FILL_AND_STROKE draws
        // the last edge.
        thePath.lineTo(x1, y1);
        canvas.drawPath(thePath, paint);

        restorePaint();
    }

    /**
     * Restores only what the most recent savePaint stored.
     */
    void restorePaint() {
		paint.setStyle(savedStyle);
		paint.setPathEffect(savedEffect);
	}

	void savePaint() {
		savedStyle = paint.getStyle();
		savedEffect = paint.getPathEffect();
	}

    public int measureText(ChartOptions paint, String text) {
        return paint.measure(text);
    }

    /**
     * Undoes the canvas state saved by the matching pushClip, then reloads that push's record into
     * the clip fields. With nothing pushed, the depth is clamped to 0 and the fields are left
     * alone.
     */
    public void popClip() {
        canvas.restore();
        // restore clipping
        --clipDepth;
        if (clipDepth < 0) {
            clipDepth = 0;
            return;
        }
        int packed = clipStackPos[clipDepth];
        // Masking with 0xffff limits each value to 0..65535; a packed (10 << 16) | 20 unpacks to
        // left 10 and top 20, while a stored -1 comes back as 65535.
        clipLeft = (packed >> 16) & 0xffff;
        clipTop = packed & 0xffff;

        packed = clipStackSize[clipDepth];
        clipRight = (packed >> 16) & 0xffff;
        clipBottom = packed & 0xffff;
        // clipRect intersects with the restored canvas clip, and the rectangle is treated as x, y,
        // width, height.
        applyClip(clipLeft, clipTop, clipRight, clipBottom);
    }

    /**
     * On the first call the clip fields are filled from the canvas clip bounds. The current clip
     * is then recorded at the present depth before the new one is applied, so popClip can bring it
     * back.
     */
    public void pushClip(int x, int y, int width, int height, boolean forceGlobal) {
        canvas.save();

        if (clipRight == -1) {
            Rect rect = canvas.getClipBounds();
            clipLeft = rect.left;
            clipTop = rect.top;
            clipRight = rect.right - clipLeft;
            clipBottom = rect.bottom - clipTop;
        }
        // position and size are packed as two 16-bit halves
        clipStackPos[clipDepth] = (clipLeft << 16) | clipTop;
        clipStackSize[clipDepth] = (clipRight << 16) | clipBottom;
        ++clipDepth;
        if (clipLeft == -1) {
            // no clip known yet: start from the requested rectangle
            clipLeft = x;
            clipTop = y;
            clipRight = width;
            clipBottom = height;
        }
        // With forceGlobal the fields are read back from the intersected canvas clip: a current
        // clip of 0..100 square and a request of (50, 50, 100, 100) leave 50, 50, 50, 50. Without
        // it the fields keep the request as given.
        if (forceGlobal) {
            canvas.clipRect(x, y, x + width, y + height);
            Rect rect = canvas.getClipBounds();
            clipLeft = rect.left;
            clipTop = rect.top;
            clipRight = rect.right - clipLeft;
            clipBottom = rect.bottom - clipTop;
        } else {
            clipLeft = x;
            clipTop = y;
            clipRight = width;
            clipBottom = height;
            canvas.clipRect(x, y, x + width, y + height);
        }
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Turns width and height into edges; the result intersects with the existing canvas clip.
     */
    public void applyClip(int x, int y, int width, int height) {
        canvas.clipRect(x, y, x + width, y + height);
    }

}
