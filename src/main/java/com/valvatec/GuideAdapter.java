/*
 * List adapter for guide topics: each row shows an item's title, orange when the item is selected
 * and white otherwise. GuideController calls notifyDataSetChanged after a selection so the rows
 * recolor.
 */
package com.valvatec;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import stockchart.framework.R;

public class GuideAdapter extends BaseAdapter {
    ArrayList<GuideItem> items;

    public void setItems(ArrayList<GuideItem> items)
    {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_item_adapter, null);
        }
        GuideItem item = (GuideItem)getItem(position);
        TextView tv = (TextView)view.findViewById(R.id.tvGuideItem);
        tv.setText(item.title);
        tv.setTextColor(item.selected ? 0xFFFF8000 : Color.WHITE);
        return view;
    }
}
