/*
 * Lets the user reorder and toggle the chart toolbar buttons in a drag list, saved in buttons.dat.
 * loadButtons reads the file or, when it is missing or has another format version, builds and
 * saves a default set. saveButtons writes version 4 and a count, then an id, checked flag and
 * label for each button. Icons are not stored and are rebuilt from the ids by iconForId. start
 * passes the listener through a static field, and Apply saves the buttons and reports result 1.
 */
package com.welnonex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;

import com.views.ButtonItem;

import java.util.ArrayList;

import libs.woxthebox.draglistview.DragListView;

import app.chart.config.DragListAdapter;
import app.settings.ChartSettings;
import app.settings.Constants;
import app.settings.Settings;

import stockchart.framework.R;

public class ActivityReorderButtons extends Activity {
	ArrayList<ButtonItem> buttons;

	/**
	 * The initial checked state comes from ChartSettings.isEnabled for the id.
	 */
	static void addButton(int id, String label, int image, ArrayList<ButtonItem> buttons) {
		ChartSettings chartSettings = ChartSettings.peekInstance();
		ButtonItem item = new ButtonItem();
		item.id = id;
		item.checked = chartSettings.isEnabled(id);
		item.label = label;
		item.icon = image;
		buttons.add(item);
	}

	public static void loadButtons(ArrayList<ButtonItem> buttons) {
		BinaryReader reader = FileStore.readFile(Constants.dataDir, "buttons.dat");

		// missing file or unknown format version: use the default buttons
		if (reader == null || reader.readInt() != 4) {
			addButton(2400, "LINE", R.drawable.candle0, buttons);
			addButton(2401, "BB", R.drawable.bb0, buttons);
			addButton(2403, "MA", R.drawable.sma0, buttons);
			addButton(2404, "PSAR", R.drawable.psar0, buttons);
			addButton(2410, "VSTOP", R.drawable.vstop0, buttons);
			addButton(2408, "MOKU", R.drawable.ichimoku0, buttons);
			addButton(2412, "PIVOT", R.drawable.pivotpoints0, buttons);
			addButton(2405, "DRAW", R.drawable.draw0, buttons);
			// This button has no icon, and iconForId has no case for 2406 either, so it stays 0
			// after a reload.
			addButton(2406, "ZiZAG", 0, buttons);
			addButton(2409, "ENVI", R.drawable.envelops0, buttons);
			addButton(2402, "V/P", R.drawable.vbp0, buttons);
			saveButtons(buttons);
			return;
		}
		
		int count = reader.readInt();

		for (int i = 0; i < count; ++i) {
			ButtonItem item = new ButtonItem();
			item.id = reader.readInt();
			item.checked = reader.readBoolean();
			item.label = reader.readString();
			item.icon = iconForId(item.id);
			// The drawing button's state comes from the showing_drawing_tool setting rather than
			// from the file.
			if (item.id == 2405) {
				item.checked = Settings.getInstance().getBoolean("showing_drawing_tool", false);
			}
			buttons.add(item);
		}
	}

	public static void saveButtons(ArrayList<ButtonItem> buttons) {
		// The field order here must match the reads in loadButtons.
		BinaryWriter writer = new BinaryWriter(4024);
		writer.writeInt(4);
		int count = buttons.size();
		// The count is written first so loadButtons knows how many records follow.
		writer.writeInt(count);
		for (int i = 0; i < count; ++i) {
			ButtonItem item = buttons.get(i);
			writer.writeInt(item.id);
			writer.writeBoolean(item.checked);
			writer.writeString(item.label);
		}
		FileStore.writeFile(writer, Constants.dataDir, "buttons.dat");
	}

	/**
	 * Unknown ids return 0, the same value the default list uses for a button without an icon.
	 */
	static int iconForId(int id) {
		if (id == 2400) {
			return R.drawable.candle0;
		} else if (id == 2401) {
			return R.drawable.bb0;
		} else if (id == 2403) {
			return R.drawable.sma0;
		} else if (id == 2404) {
			return R.drawable.psar0;
		} else if (id == 2410) {
			return R.drawable.vstop0;
		} else if (id == 2409) {
			return R.drawable.envelops0;
		} else if (id == 2408) {
			return R.drawable.ichimoku0;
		} else if (id == 2402) {
			return R.drawable.vbp0;
		} else if (id == 2412) {
			return R.drawable.pivotpoints0;
		} else if (id == 2405) {
			return R.drawable.draw0;
		}

		return 0;
	}

	/**
	 * Set by start, read by Apply and cleared after Apply.
	 */
	static ResultListener resultListener;

	public static void start(Activity activity, ResultListener resultListener) {
		ActivityReorderButtons.resultListener = resultListener;
		activity.startActivity(new Intent(activity, ActivityReorderButtons.class));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reorder_button);

		// The back image closes without saving.
		findViewById(R.id.imgBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvRightButton = (TextView) findViewById(R.id.tvRightButton);
		tvRightButton.setText("Apply");
		tvRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving and notifying happen only when a listener is set. Any exception is
				// swallowed, and the activity still closes.
				if (resultListener != null) {
					try {
						saveButtons(buttons);
						resultListener.onResult(1, null);
					} catch (Throwable e) {
					}
				}
				resultListener = null;
				finish();
			}
		});

		((TextView) findViewById(R.id.tvTitle)).setText("Hold & Drag to move");

		buttons = new ArrayList<ButtonItem>(15);

		loadButtons(buttons);

		// recycler view
		DragListView dragListView = (DragListView) findViewById(R.id.view_draglistview);

		dragListView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is built on this same list.
		DragListAdapter adapter = new DragListAdapter(buttons, R.layout.reorder_button, R.id.reorder_button_frame, true);
		dragListView.setAdapter(adapter, true);
		dragListView.setCanDragHorizontally(false);
		dragListView.setDisableReorderWhenDragging(true);
		final Drawable bar = getResources().getDrawable(R.drawable.bar);
		dragListView.setDropTargetDrawables(bar, bar);
		dragListView.setSnapDragItemToTouch(true);
	}
}
