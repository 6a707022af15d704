/*
 * Settings panel for a signal filter group: it inflates the alarm-setting layout, lists the
 * group's conditions through a FilterSettingAdapter and lets the user rename the group from a
 * dialog. setFilterSet must run before the name frame is tapped or the list changes, because both
 * handlers use filterSet. The rename dialog also needs setActivity first, since only setActivity
 * assigns this.activity. Each change from the adapter replaces the group's conditions and
 * refreshes the list, saving only when autoSave is true, which it is not by default.
 */
package com.valbefen.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.filter.FilterCondition;
import app.filter.FilterGroup;

import java.util.Vector;

import stockchart.framework.R;

public class ViewSignalSetting extends FrameLayout{
	FilterGroup filterSet;
	FilterSettingAdapter adapter;
	Activity activity;
	boolean autoSave = false;

	public ViewSignalSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	} 

	public ViewSignalSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init(){
		ViewGroup groupView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_alarm_setting,null);
		this.addView(groupView);
		
		groupView.findViewById(R.id.filter_name_frame).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRenameDialog();				
			}
		});
		
		ListView listView = (ListView)groupView.findViewById(R.id.listview_signals);
		adapter = new FilterSettingAdapter();
		// The view's context is cast to Activity, so the panel must be created inside one.
		adapter.activity = (Activity) getContext();
		listView.setAdapter(adapter);
		adapter.listener = new FilterSettingAdapter.OnChangeListener() {
			
			@Override 
			public void onChanged(Vector<FilterCondition> items) {
				filterSet.setConditions(items);
				adapter.notifyDataSetChanged();
				if(autoSave) {
					filterSet.save();
				}
			}
		};
	}
	
	void showRenameDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder( this.activity);
		alert.setTitle("Đổi tên");
		final EditText input = new EditText(this.activity);
		
		input.setSingleLine();
		input.requestFocus();
		
		input.setText(filterSet.getName());
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				// Blank or whitespace-only input keeps the old name.
				if( value.length() > 0){
					filterSet.rename(value);
					(( TextView)  ViewSignalSetting.this.findViewById(R.id.filter_name)).setText(value);
				}
			}
		});

		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {dialog.cancel();}
		});

		AlertDialog dialog = alert.create();
		// Asks for the soft keyboard to show as the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Returns the adapter's checked items, which are read from the adapter rather than from
	 * filterSet.
	 */
	public Vector<FilterCondition> getUpdatedSignalItems() {
		return adapter.getCheckedItems();
	}

	public void setActivity(Activity a) {
		this.activity = a;
		this.adapter.activity = a;
	}

	public void setFilterSet(FilterGroup filterSet) {
		this.filterSet = filterSet;
		String nam = filterSet.getName();
		// A null name shows a fixed default title in the header, while the group's own name stays
		// null.
		if(nam == null)
			nam = "Cài đặt tín hiệu";
		(( TextView)  this.findViewById(R.id.filter_name)).setText(nam);

		// mergeItems brings the group's conditions into the adapter's list.
		adapter.mergeItems( filterSet.getConditions() );
	}

}
