/*
 * Turns three parallel arrays of view ids, titles and icons into rows of menu_body, one row per
 * id. create fills the arrays with the filter actions. Each row's view id is set from itemIds, so
 * SheetDialogHelper can report which action was tapped.
 */
package app.chart.config;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import stockchart.framework.R;

public class MenuAdapter extends BaseAdapter{
    Activity activity;
    int[] itemIds;
    String[] titles;
    int[] iconIds;
    /**
     * The arrays are kept as given. titles and iconIds must be at least as long as itemIds, which
     * sets the row count.
     */
    public MenuAdapter(Activity activity,int[] itemIds,
                       String[] titles,int[] iconIds){
        this.activity = activity;
        this.itemIds = itemIds;
        this.titles = titles;
        this.iconIds = iconIds;
    }

    static class MenuViewHolder{
        TextView title;
        ImageView icon;
    }
    public static MenuAdapter create(Activity activity){
        // Index i of all three arrays describes one row, so reordering one array means reordering
        // all three.
        int[] menuIds = new int[]{R.id.id_add_group,R.id.id_edit_group,R.id.id_remove_group};
        String[] menuTitles= {"Create Filter","Edit Filter","DeleteFilter"};

        int[] icons = new int[]{R.mipmap.add_group,R.mipmap.edit,R.mipmap.delete_group};

        MenuAdapter adapter = new MenuAdapter(activity,menuIds,menuTitles,icons);
        return adapter;
    }
    @Override
    public int getCount() {
        return itemIds.length;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;
        // A new view stores its MenuViewHolder as the tag, and a recycled view reads it back. In
        // both cases all three values are then set again for this position.
        if( convertView == null ){
            convertView = activity.getLayoutInflater().inflate(R.layout.menu_body,
                    parent,false );
            holder = new MenuViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.text_view);
            holder.icon = (ImageView)convertView.findViewById(R.id.image_view );
            convertView.setTag( holder );
        }
        else{
            holder = (MenuViewHolder)convertView.getTag();
        }

        convertView.setId( itemIds[position ] );
        holder.title.setText( titles[ position ]);
        holder.icon.setImageResource(iconIds[position]);



        return convertView;
    }
}
