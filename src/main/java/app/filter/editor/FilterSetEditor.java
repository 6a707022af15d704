/*
 * Edits the conditions of a FilterGroup on a hosted screen. show inflates a ViewSignalSetting
 * bound to the group and launches it through ActivityOfAView. Once the host attaches, attachTo
 * wires a Done button to save. save copies the edited conditions back into the group, tells the
 * FilterSetListener, and reports result 0 to the host. The editor object stays reachable through
 * the callbacks it registers, not through any field.
 */
package app.filter.editor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import app.filter.FilterCondition;
import app.filter.FilterGroup;

import com.welnonex.ActivityOfAView;
import com.valbefen.setting.ViewSignalSetting;

import java.util.Vector;

import stockchart.framework.R;

public class FilterSetEditor {

	ViewSignalSetting signalSetting;
	FilterSetListener listener;
	FilterGroup filterSet;
	ActivityOfAView activity;
	
	/**
	 * Builds the view and starts the host screen at once. activity stays null until the onAttached
	 * callback runs attachTo.
	 */
	FilterSetEditor(Activity activity, FilterGroup exgSignalData, FilterSetListener listener) {
		this.listener = listener;
		this.filterSet = exgSignalData;
		View view = LayoutInflater.from(activity).inflate(R.layout.view_new_filterset, null);
		signalSetting = (ViewSignalSetting) view.findViewById(R.id.viewAlarmSetting);
		signalSetting.setFilterSet(exgSignalData);
		ActivityOfAView.launch("Edit filter", view, activity, new ActivityOfAView.ResultCallback() {
			@Override
			public void onAttached(ActivityOfAView a) {
				attachTo(a);
			}
			@Override
			public void onResult(int resultType, Object data) {
				onDismiss();
			}
		});
	}
	
	void onDismiss() {
		
	}
	
	public static void show(Activity activity, FilterGroup exgSignalData, FilterSetListener listener) {
		// The local is never used again; the launch callbacks keep their own reference to the
		// editor.
		FilterSetEditor vPopup = new FilterSetEditor(activity, exgSignalData, listener);
	}

	void attachTo(ActivityOfAView activity) {
		this.activity = activity;
		signalSetting.setActivity(activity);
		activity.configureButtons("Done", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		}, null, null);

	}

	/**
	 * Depends on attachTo having run, since activity is set there. If any step throws, the later
	 * steps are skipped and nothing is reported.
	 */
	void save() {
		try {
			Vector<FilterCondition> data = signalSetting.getUpdatedSignalItems();
			filterSet.setConditions(data);
			listener.onFilterSetSaved(filterSet);
			activity.notifyResult(0, null);
		} catch (Throwable e) {
		}
	}
	public interface FilterSetListener {
		void onFilterSetSaved(FilterGroup exgSignalData);
	}
	
}
