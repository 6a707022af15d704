/*
 * Supplies the fixed action rows of a bottom sheet: three rows, each inflated from menu_body with
 * a title and an icon. Each row's view id is set to its action id, which SheetDialogHelper passes
 * to its listener when the row is tapped.
 */
package app.chart.config;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import stockchart.framework.R;

public class FixedMenuAdapter extends BaseAdapter{
    Activity activity;
    public FixedMenuAdapter(Activity activity){
        this.activity = activity;
    }

    static class FixedMenuViewHolder {
        TextView title;
        ImageView icon;
    }

    @Override
    public int getCount() {
        // Fixes the row count at three, so getView sees only positions 0 to 2: + Symbol, + Group
        // and - Group, in that order.
        return 3;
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
        FixedMenuViewHolder holder;
        // Rows are recycled: a new view stores its holder as the tag, and a reused view reads the
        // holder back from the tag instead of looking up its children again.
        if( convertView == null ){
            convertView = activity.getLayoutInflater().inflate(R.layout.menu_body,
                    parent,false );
            holder = new FixedMenuViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.text_view);
            holder.icon = (ImageView)convertView.findViewById(R.id.image_view );
            convertView.setTag( holder );
        }
        else{
            holder = (FixedMenuViewHolder) convertView.getTag();
        }

        if( position == 1 ){
            // The id is set on every call because a recycled view may have shown a different row
            // before.
            convertView.setId( R.id.id_add_group );
            holder.title.setText("+ Group");
            holder.icon.setImageResource( R.mipmap.add_group );
        }
        else if( position == 2 ){
            convertView.setId( R.id.id_remove_group );
            holder.title.setText("- Group");
            holder.icon.setImageResource(R.mipmap.delete_group);
        }
        else if( position == 3 ){
            convertView.setId( R.id.id_options );
            holder.title.setText("Options");
            holder.icon.setImageResource(R.mipmap.setting);
        }
        else if( position == 0 ){
            convertView.setId( R.id.id_add_symbol );
            holder.title.setText("+ Symbol");
            holder.icon.setImageResource(R.mipmap.add_share);
        }

        return convertView;
    }
}
