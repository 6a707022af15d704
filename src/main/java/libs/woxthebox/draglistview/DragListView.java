/*
 * Wraps a RecyclerView with drag-to-reorder handling. The adapter's long press calls startDrag,
 * which snapshots the row and marks the adapter. While dragging, this layout takes every touch and
 * either moves the item live or records a drop target, committing the drop on release.
 * dispatchDraw paints the snapshot above the list; an item decoration paints the drop target
 * drawables. setAdapter must come first, since the drag code calls the adapter without a null
 * check.
 */
package libs.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows are dragged to a new place. A long press on a row's handle lifts the row; a
 * copy of it follows the finger, and on release the row moves to where it was dropped. While
 * reordering during a drag is disabled, the row under the finger is marked with the drop target
 * drawables instead.
 */
public class DragListView extends FrameLayout {
    /**
     * Fills this layout from its origin, so touch coordinates here serve directly as list
     * coordinates for findChildViewUnder.
     */
    final RecyclerView list;
    DragItemAdapter<?, ?> adapter;
    boolean dragging, canDragHorizontally = true, disableReorderWhenDragging, snapToTouch = true;
    /**
     * -1 means no row is being dragged; rowOf treats -1 as no row.
     */
    long draggingId = -1;
    Drawable dropBackground, dropForeground;
    Bitmap dragImage;
    /**
     * touch is the finger, grab the lifted row's top-left and startY the row's centre when lifted,
     * all in this layout's coordinates.
     */
    float touchX, touchY, grabX, grabY, startY;
    final Paint paint = new Paint();

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Alpha 180 of 255 draws the dragged copy at about 70% opacity.
        paint.setAlpha(180);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // onDraw runs before the rows draw, so the background drawable sits under the
                // target row; onDrawOver paints the foreground above it.
                drawDropTarget(c, dropBackground);
            }

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                drawDropTarget(c, dropForeground);
            }
        });
    }

    void drawDropTarget(Canvas c, Drawable d) {
        View target = adapter == null || d == null ? null : rowOf(adapter.getDropItemId());
        if (target == null) return;
        d.setBounds(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        d.draw(c);
    }

    View rowOf(long id) {
        // Only attached children are searched, so a target scrolled off screen gets no drawable.
        for (int i = 0; id != -1 && i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.getItemId(position) == id) return child;
        }
        return null;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        list.setLayoutManager(layout);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        this.adapter = adapter;
        adapter.setDragInterceptor(new DragItemAdapter.DragInterceptor() {
            @Override
            public boolean shouldBlockLongPress(View itemView, long itemId) {
                startDrag(itemView, itemId);
                return true;
            }

            @Override
            public boolean isTouchBlocked() {
                return dragging;
            }
        });
        list.setHasFixedSize(hasFixedItemSize);
        list.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean can) {
        canDragHorizontally = can;
    }

    public void setDisableReorderWhenDragging(boolean disable) {
        disableReorderWhenDragging = disable;
    }

    public void setDropTargetDrawables(Drawable background, Drawable foreground) {
        dropBackground = background;
        dropForeground = foreground;
    }

    public void setSnapDragItemToTouch(boolean snap) {
        snapToTouch = snap;
    }

    void startDrag(View row, long itemId) {
        dragging = true;
        draggingId = itemId;
        // A row not yet laid out has zero size and gets no snapshot; the drag still runs, with
        // nothing drawn under the finger.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragImage));
        }
        grabX = row.getLeft();
        grabY = row.getTop();
        // The press point isn't passed in, so the finger is taken to be at the row's centre until
        // the first touch event arrives.
        touchX = row.getLeft() + row.getWidth() / 2f;
        touchY = startY = row.getTop() + row.getHeight() / 2f;
        adapter.setDraggingItemId(itemId);
        adapter.notifyDataSetChanged();
        // Stops scrolling parents from taking over the gesture once the drag starts.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a drag every touch goes to this layout's onTouchEvent instead of to the rows.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        touchX = ev.getX();
        touchY = ev.getY();
        View under = list.findChildViewUnder(touchX, touchY);
        int target = under == null ? RecyclerView.NO_POSITION : list.getChildAdapterPosition(under);
        // Moves over a gap or off the list change neither the order nor the drop target.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && target != RecyclerView.NO_POSITION) {
            if (disableReorderWhenDragging) {
                adapter.setDropItemId(adapter.getItemId(target));
            } else {
                // Live reorder: each move over another row shifts the dragged item straight there,
                // e.g. from 2 to 5, then from 5 to 6.
                adapter.moveItem(adapter.findPosition(draggingId), target);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int from = adapter.findPosition(draggingId), to = adapter.findPosition(adapter.getDropItemId());
            // Skipped when either id has no position or the row is already in place.
            if (from >= 0 && to >= 0 && from != to) adapter.moveItem(from, to);
            dragging = false;
            draggingId = -1;
            dragImage = null;
            adapter.setDropItemId(-1);
            adapter.setDraggingItemId(-1);
            adapter.notifyDataSetChanged();
        }
        // The list redraws the decorations and this layout redraws the floating copy, so both are
        // invalidated.
        list.invalidate();
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragImage != null) {
            // With horizontal dragging the copy is centred on the finger; otherwise it keeps the
            // lifted row's left edge.
            float x = canDragHorizontally ? touchX - dragImage.getWidth() / 2f : grabX;
            // Snapped example: an 80 px copy with the finger at y 300 is drawn from y 260;
            // unsnapped, it follows the finger's travel since startY.
            float y = snapToTouch ? touchY - dragImage.getHeight() / 2f : grabY + touchY - startY;
            canvas.drawBitmap(dragImage, x, y, paint);
        }
    }

}
