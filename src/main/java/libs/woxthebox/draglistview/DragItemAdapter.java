/*
 * Keeps a RecyclerView adapter's backing list in step with drag and drop. moveItem, addItem and
 * removeItem edit the list and send the matching fine-grained change notice, while setItems and
 * moveItemAndRefresh rebind every row. The package-private setters let the owning drag logic
 * record which item id is being dragged and which is the drop target, and onBindViewHolder reads
 * the dragging id to hide that row. Each view holder wires either a long-click or a touch listener
 * on its handle, depending on the constructor flag, and asks the shared DragInterceptor first
 * whether the gesture is blocked. Ids come from getItemId, which RecyclerView's default answers
 * with NO_ID for every position.
 */
package libs.woxthebox.draglistview;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.DragItemViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Backing list, edited in place by the move, add and remove methods; null makes the adapter
     * empty, because getItemCount then returns 0.
     */
    protected List<T> items;
    /**
     * Every handle listener calls this directly, so it must be set before the first handle gesture
     * arrives.
     */
    private DragInterceptor dragInterceptor;
    /**
     * -1 means nothing is being dragged; a row whose id matches is bound invisible.
     */
    private long draggingItemId = -1L;
    /**
     * Stays -1 until the drag logic records a drop target through setDropItemId.
     */
    private long dropItemId = -1L;
    /**
     * Fixed at construction; it decides whether holders start on a long press of the handle or on
     * raw touch.
     */
    private boolean dragOnLongPress;

    public DragItemAdapter(boolean dragOnLongPress) {
        this.dragOnLongPress = dragOnLongPress;
    }

    /**
     * Remove-then-insert shifts the items in between by one: moving 0 to 2 in [A,B,C] removes A to
     * get [B,C], then inserts it at 2 to get [B,C,A]. If either index is not below size, nothing
     * changes and no notice is sent.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (this.items != null && this.items.size() > fromPosition && this.items.size() > toPosition) {
            T item = this.items.remove(fromPosition);
            this.items.add(toPosition, item);
            this.notifyItemMoved(fromPosition, toPosition);
        }
    }

    public long getDropItemId() {
        return this.dropItemId;
    }

    /**
     * Linear scan that compares each position's getItemId and returns the first match, or -1 when
     * no position has that id.
     */
    public int findPosition(long itemId) {
        int size = this.getItemCount();

        for(int i = 0; i < size; ++i) {
            if (itemId == this.getItemId(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An override that skips super leaves holder.itemId stale, so the interceptor would be asked
     * about an old id.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        long itemId = this.getItemId(position);
        // Stored on the holder so its listeners can pass the id to the interceptor without looking
        // up a position.
        holder.itemId = itemId;
        // the item currently being dragged stays hidden in the list
        holder.itemView.setVisibility(this.draggingItemId == itemId ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the removed element, or null when the list is null or the position is at or beyond
     * size.
     */
    public Object removeItem(int position) {
        Object removed = null;
        if (this.items != null && this.items.size() > position) {
            removed = this.items.remove(position);
            this.notifyItemRemoved(position);
        }

        return removed;
    }

    /**
     * Only rows bound afterwards see the new id; a rebind is needed before the hidden row changes.
     */
    void setDraggingItemId(long draggingItemId) {
        this.draggingItemId = draggingItemId;
    }

    void setDragInterceptor(DragInterceptor dragInterceptor) {
        this.dragInterceptor = dragInterceptor;
    }

    void setDropItemId(long dropTargetId) {
        this.dropItemId = dropTargetId;
    }

    /**
     * Keeps the caller's list reference instead of a copy, so the caller and this adapter edit the
     * same list.
     */
    public void setItems(List<T> itemList) {
        this.items = itemList;
        this.notifyDataSetChanged();
    }

    /**
     * Removes by value, not by index, so with duplicate elements the first equal one goes, which
     * may not be the one at fromPosition. It then rebinds all rows instead of animating a move.
     */
    public void moveItemAndRefresh(int fromPosition, int toPosition) {
        if (this.items != null && this.items.size() >= fromPosition && this.items.size() >= toPosition) {
            T item = this.items.get(fromPosition);
            this.items.remove(item);
            this.items.add(toPosition, item);
            this.notifyDataSetChanged();
        }

    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * A position equal to size appends; larger positions are ignored and send no notice.
     */
    public void addItem(int position, T item) {
        if (this.items != null && this.items.size() >= position) {
            this.items.add(position, item);
            this.notifyItemInserted(position);
        }

    }

    /**
     * Declared as an inner class so its listeners can read the adapter's dragOnLongPress flag and
     * its interceptor.
     */
    public abstract class DragItemViewHolder extends RecyclerView.ViewHolder {
        public long itemId;
        public View handleView;

        /**
         * handleResId must resolve inside itemView; findViewById also matches itemView itself,
         * which is the case where the handle is the whole item.
         */
        public DragItemViewHolder(final View itemView, int handleResId) {
            super(itemView);
            this.handleView = itemView.findViewById(handleResId);
            if (DragItemAdapter.this.dragOnLongPress) {
                this.handleView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A blocked long press is consumed by returning true, so onItemLongClick
                        // is not reached.
                        if (DragItemAdapter.this.dragInterceptor.shouldBlockLongPress(itemView, DragItemViewHolder.this.itemId)) {
                            return true;
                        } else {
                            // When the handle is a child view, a long press on it returns false
                            // here; the item-level listeners below handle that case.
                            return itemView == DragItemViewHolder.this.handleView ? DragItemViewHolder.this.onItemLongClick(v) : false;
                        }
                    }
                });
            } else {
                this.handleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN is checked against shouldBlockLongPress; a blocked down
                        // is consumed without reaching onItemTouch.
                        if (event.getAction() == MotionEvent.ACTION_DOWN && DragItemAdapter.this.dragInterceptor.shouldBlockLongPress(itemView, DragItemViewHolder.this.itemId)) {
                            return true;
                        } else {
                            // Any other event reaches onItemTouch only while isTouchBlocked is
                            // false and the handle is the item view itself.
                            return !DragItemAdapter.this.dragInterceptor.isTouchBlocked() && itemView == DragItemViewHolder.this.handleView ? DragItemViewHolder.this.onItemTouch(v, event) : false;
                        }
                    }
                });
            }

            // Clicks go to onItemClick in both modes.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DragItemViewHolder.this.onItemClick(v);
                }
            });
            // A separate handle leaves the item view free, so it gets its own long-click and touch
            // listeners that call the hooks with no interceptor check.
            if (itemView != this.handleView) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return DragItemViewHolder.this.onItemLongClick(v);
                    }
                });
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return DragItemViewHolder.this.onItemTouch(v, event);
                    }
                });
            }

        }

        public void onItemClick(View view) {
        }

        /**
         * The default returns false, so the event is not consumed; subclasses return true to claim
         * it.
         */
        public boolean onItemLongClick(View view) {
            return false;
        }

        public boolean onItemTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * shouldBlockLongPress is asked with the holder's itemView and id on a long press or a
     * touch-down. isTouchBlocked is asked before each touch event is forwarded in touch mode.
     */
    static interface DragInterceptor {
        boolean shouldBlockLongPress(View itemView, long itemId);

        boolean isTouchBlocked();
    }
}
