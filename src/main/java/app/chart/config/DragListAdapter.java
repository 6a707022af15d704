/*
 * Feeds a reorderable list of ButtonItems to the drag-list library. DragListAdapter inflates one
 * layout per row and keys each row by its button's id. DragViewHolder fills each row and toggles
 * its checked state on tap. Check toggles change the ButtonItem objects in the list passed to
 * setItems.
 */
package app.chart.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.util.DataUtil;

import com.views.ButtonItem;

import libs.woxthebox.draglistview.DragItemAdapter;

import stockchart.framework.R;

public class DragListAdapter extends DragItemAdapter<ButtonItem, DragListAdapter.DragViewHolder> {

    private int dragHandleId;
    private int layoutId;

    /**
     * grabHandleId is the id of the view inside layoutId that starts a drag; dragOnLongPress goes
     * to the library to choose how a drag begins.
     */
    public DragListAdapter(ArrayList<ButtonItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        super(dragOnLongPress);
        this.layoutId = layoutId;
        this.dragHandleId = grabHandleId;

        // Stable ids: each row is known by its button's id wherever it moves.
        setHasStableIds(true);
        setItems(list);
    }

    @Override
    public void onBindViewHolder(DragViewHolder holder, int position) {
        // The library's own binding runs first; then bind fills the row and points the holder at
        // this item.
        super.onBindViewHolder(holder, position);
        ButtonItem item = items.get(position);
        holder.bind(item);

        DataUtil.logTrace("setData");


    }

    @Override
    public DragViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new DragViewHolder(view);
    }

    @Override
    public long getItemId(int index) {
        // Ids must be unique across items, because RecyclerView uses these stable ids to follow
        // rows.
        return items.get(index).id;
    }

    public class DragViewHolder extends DragItemAdapter<ButtonItem, DragListAdapter.DragViewHolder>.DragItemViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView check;
        ButtonItem item;

        public DragViewHolder(View itemView) {
            super(itemView, dragHandleId);

            title = (TextView)itemView.findViewById(R.id.reoder_title);
            icon = (ImageView)itemView.findViewById(R.id.reorder_icon);
            check = (ImageView)itemView.findViewById(R.id.reorder_check);

            itemView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Acts on whichever item bind set last, so a recycled holder toggles the item
                    // it now shows, and the check icon follows the new value.
                    item.checked = !item.checked;
                    check.setVisibility(  item.checked?View.VISIBLE :View.INVISIBLE );
                }
            });
        }

        @Override
        public void onItemClick(View view) {
            Toast.makeText(view.getContext(), "Item clicked", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onItemLongClick(View view) {
            Toast.makeText(view.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();
            return true;
        }

        public void bind(ButtonItem item) {
            this.item = item;
            icon.setImageResource( item.icon );
            String tag = item.label;
            title.setText(tag);
            itemView.setTag(tag);
            // INVISIBLE keeps the check's space in the layout, so toggling it does not shift the
            // rest of the row.
            check.setVisibility(  item.checked?View.VISIBLE :View.INVISIBLE );
        }
    }
}
