/*
 * Pairs an Android View with its own size, offset, index and ValueMatcher listener, so that
 * subclasses are placed by absolute offsets inside a parent layout. setSize, setOffset and
 * centerIn store values and then call applyLayout, which rebuilds layout params to match the
 * parent's type and moves the view with setX and setY. Views made by the three-argument
 * constructor are TouchViews, which route raw touch events through dispatchTouch to overridable
 * hooks. Clicks reach fireClick either from onTouchUp or from a ViewClickListener and are reported
 * as code 100 with the index and user data.
 */
package xframe.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.view.CanvasPainter;
import app.view.ValueMatcher;

public class WidgetItem {
    CanvasPainter drawContext = null;
    /**
     * Position inside the parent, in pixels, applied through setX and setY rather than through
     * layout rules.
     */
    int offsetX = 0, offsetY = 0;
    int index;
    /**
     * Both start as WRAP_CONTENT (-2). getLayoutWidth and getLayoutHeight turn any value of zero
     * or less into MATCH_PARENT, so a widget fills its parent until a positive size is set.
     */
    protected int width = 0, height = 0;
    protected ValueMatcher listener;
    protected Context context;
    /**
     * True only for TouchView-backed widgets; it decides how enableClick wires clicks.
     */
    boolean usesCustomView = false;
    protected boolean visible = true;
    boolean clickEnabled = false;
    ViewGroup parentGroup;
    Object userData;
    /**
     * The two-argument constructor leaves this null, so subclasses must call setView before any
     * size, offset or colour call, since those dereference it.
     */
    View view;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        applyLayout();
    }

    public void setView(View view) {
        this.view = view;
        // The tag lets code that holds only the View find its wrapping widget.
        view.setTag(this);
    }

    public WidgetItem(Context context, ValueMatcher listener) {
        this.listener = listener;
        this.context = context;
        this.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public WidgetItem(Context context, ValueMatcher listener, boolean usesCustomView) {
        this.listener = listener;
        this.context = context;
        this.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (usesCustomView) {
            // Assigned directly rather than through setView; TouchView sets the same tag itself.
            view = new TouchView(context, this);
            this.usesCustomView = true;
        }
    }

    /**
     * Example: centring a widget 40 wide in a width of 100 gives offsetX (100-40)/2 = 30.
     * MATCH_PARENT in either argument leaves that offset unchanged.
     */
    public void centerIn(int width, int height) {
        if (width != ViewGroup.LayoutParams.MATCH_PARENT) {
            offsetX = (width - this.width) / 2;
        }
        if (height != ViewGroup.LayoutParams.MATCH_PARENT) {
            offsetY = (height - this.height) / 2;
        }
        applyLayout();
    }

    /**
     * A TouchView's own listener consumes every touch, so for it the flag makes onTouchUp fire the
     * click. A plain view gets a standard click listener instead.
     */
    public void enableClick() {
        if (this.usesCustomView) {
            clickEnabled = true;
        } else {
            getView().setOnClickListener(new ViewClickListener(this));
        }
    }

    public int getBottom() {
        return offsetY + height;
    }

    public int getHeight() {
        return height;
    }

    public int getIndex() {
        return index;
    }

    int getLayoutHeight() {
        if (this.height <= 0)
            return ViewGroup.LayoutParams.MATCH_PARENT;
        else
            return height;
    }

    int getLayoutWidth() {
        if (this.width <= 0)
            return ViewGroup.LayoutParams.MATCH_PARENT;
        else
            return width;
    }

    public int getRight() {
        return offsetX + width;
    }

    public View getView() {
        return view;
    }

    public Object getUserData() {
        return userData;
    }

    public int getWidth() {
        return width;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void invalidateView() {
        if (view != null) {
            // postInvalidate allows this call from threads other than the UI thread; a null view
            // is skipped.
            view.postInvalidate();
        }
    }

    /**
     * Forces the view visible, then replaces its layout params with fresh ones of the same layout
     * family as the current ones, carrying over only width and height. Margins and rules in the
     * old params are dropped. Any failure is printed and ignored.
     */
    public void applyLayout() {
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams parent = view.getLayoutParams();
        try {
            if (parent instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams child = new RelativeLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
                view.setLayoutParams(child);
                view.setX(offsetX);
                view.setY(offsetY);
            } else if (parent instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams child = new LinearLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
                view.setLayoutParams(child);
                view.setX(offsetX);
                view.setY(offsetY);
            } else if (parent instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
                view.setLayoutParams(child);
                view.setX(offsetX);
                view.setY(offsetY);
            } else {
                try {
                    RelativeLayout.LayoutParams child = new RelativeLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
                    view.setLayoutParams(child);
                    view.setX(offsetX);
                    view.setY(offsetY);
                } catch (Throwable e2) {
                    ViewGroup.LayoutParams child = new ViewGroup.LayoutParams(getLayoutWidth(), getLayoutHeight());
                    view.setLayoutParams(child);
                    view.setX(offsetX);
                    view.setY(offsetY);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void fireClick() {
        if (listener != null) {
            // A null listener drops the click.
            listener.match(this, 100, getIndex(), getUserData());
        }
    }

    /**
     * Always returns true, so the view keeps receiving the rest of the gesture, and the hooks'
     * results are ignored. getAction is compared unmasked, so secondary-pointer actions match no
     * case.
     */
    public boolean dispatchTouch(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
            // An outside touch is handled the same as a cancel.
            case MotionEvent.ACTION_OUTSIDE:
                onTouchCancel(x, y);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                break;
        }
        return true;
    }

    public boolean onTouchCancel(int x, int y) {
        return false;
    }

    public boolean onTouchDown(int x, int y) {
        return false;
    }

    public boolean onTouchMove(int x, int y) {
        return false;
    }

    /**
     * Any lift counts, even after a move, but only when enableClick was called on a custom-view
     * widget.
     */
    public boolean onTouchUp(int x, int y) {
        if (clickEnabled) {
            fireClick();
            return true;
        }
        return false;
    }

    public void setBackgroundColor(int color) {
        view.setBackgroundColor(color);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setListener(ValueMatcher listener) {
        this.listener = listener;
    }

    public void setParentGroup(ViewGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        applyLayout();
    }

    class TouchForwarder implements View.OnTouchListener {
        WidgetItem owner;

        public TouchForwarder(WidgetItem owner) {
            this.owner = owner;
        }

        /**
         * Consuming the event skips the view's own onTouchEvent, so standard click listeners on a
         * TouchView never fire, and clicks there come only from onTouchUp.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            owner.dispatchTouch(event);
            return true;
        }
    }

    class TouchView extends View {
        WidgetItem owner;

        public TouchView(Context context, WidgetItem owner) {
            super(context);
            this.owner = owner;
            setOnTouchListener(new TouchForwarder(owner));
            setTag(owner);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
