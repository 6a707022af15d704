/*
 * Custom view that hands painting to drawContent through a CanvasPainter created on first draw.
 * Touch input goes to single-pointer hooks or, when multiTouch is on, to a multi-pointer hook.
 * Subclasses override drawContent and the hooks. onTouchEvent always returns true, so the whole
 * gesture keeps arriving here whatever the hooks return.
 */
package xframe.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import app.util.DataUtil;
import app.view.CanvasPainter;
import app.view.ValueMatcher;

public class xDrawView extends View {
    CanvasPainter drawContext;
    protected ValueMatcher listener;

    @Override
    protected void onDraw(Canvas canvas) {
        // The painter is reused across frames and only rebound to each new canvas.
        if (drawContext == null) {
            drawContext = new CanvasPainter(getContext());
        }
        drawContext.setCanvas(canvas);
        // Errors thrown while drawing are printed and swallowed, so they do not propagate out of
        // onDraw.
        try {
            drawContent(drawContext);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean onTouchDown(int x, int y) {
        return false;
    }

    public boolean onTouchMove(int x, int y) {
        return false;
    }

    public boolean onTouchUp(int x, int y) {
        return false;
    }

    public boolean onTouchOutside(int x, int y) {
        return false;
    }

    /**
     * The first argument carries the phase, not a count: 0 when an extra pointer goes down, 1 on
     * move, 2 when a pointer goes up. points holds the positions of all pointers in the event.
     */
    public void onMultiTouch(int pointerCount, Vector<PointF> points) {

    }

    /**
     * Off by default; when it is set, events with two or more pointers take the multi-pointer
     * path.
     */
    public boolean multiTouch = false;
    SparseArray<PointF> touchPoints;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int actionCode = event.getActionMasked();
        DataUtil.logTrace(String.format("onTouchEvent action = %d, cnt: %d", actionCode, pointerCount));
        // The first finger's down and the last finger's up have one pointer, so they still go
        // through the single-pointer hooks even with multiTouch on.
        if (multiTouch && pointerCount > 1) {
            if (touchPoints == null) {
                touchPoints = new SparseArray<PointF>();
            }
            int pointIndex = event.getActionIndex();
            int pointId = event.getPointerId(pointIndex);
            Vector<PointF> points = new Vector<PointF>();
            // During ACTION_POINTER_UP, the lifting pointer is still included in these
            // coordinates.
            for (int i = 0; i < pointerCount; i++) {
                PointF p = new PointF();
                p.x = event.getX(i);
                p.y = event.getY(i);
                points.add(p);
            }
            switch (actionCode) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    onMultiTouch(0, points);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onMultiTouch(1, points);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    onMultiTouch(2, points);
                    break;
            }
        } else {
            // Only the first pointer's coordinates are used here.
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(x, y);
                    break;
                // ACTION_CANCEL matches no case here and calls no hook.
                case MotionEvent.ACTION_OUTSIDE:
                    onTouchOutside(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp(x, y);
                    break;
            }
        }
        return true;
    }

    public void setListener(ValueMatcher listener) {
        this.listener = listener;
    }

    public void drawContent(CanvasPainter context) {
    }

    public xDrawView(Context context) {
        super(context);
    }

    public xDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public xDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Return the laid-out size, which is zero before the first layout pass.
     */
    public int getH() {
        return getHeight();
    }

    public int getW() {
        return getWidth();
    }
}
