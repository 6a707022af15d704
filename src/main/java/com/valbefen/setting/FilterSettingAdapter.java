/*
 * Shows a list of filter conditions that the user can switch on and off, and opens a dialog chosen
 * by type to edit each condition's parameters. The list starts from SignalManager.buildSignals()
 * and can be overlaid with saved settings through mergeItems. Every row tap and every confirmed
 * dialog writes straight into the shared FilterCondition objects. After each change the adapter
 * hands the listener a new vector of the enabled conditions, so the host only has to react in
 * onChanged. The host must set activity before any setting dialog opens, because each dialog
 * inflates its layout and builds its AlertDialog from it.
 */
package com.valbefen.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.filter.FilterCondition;
import app.filter.SignalManager;

import app.params.ParamMap;

import app.util.DataUtil;

import com.selrivia.MainActivity;

import java.util.Vector;

import stockchart.framework.R;

/**
 * 
 *	List adapter for filter conditions, with a setting dialog per condition type
 *
 */

public class FilterSettingAdapter extends BaseAdapter {

	/**
	 * Built once when the adapter is created. Rows, getCheckedItems and mergeItems all work on
	 * these same objects, so values edited in dialogs are kept on them.
	 */
	Vector<FilterCondition> items = SignalManager.buildSignals();

	/**
	 * Host screen used to inflate dialog layouts, build AlertDialogs and show toasts; it must be
	 * assigned before showSettingDialog runs.
	 */
	public Activity activity;

	/**
	 * Callback given the currently enabled conditions after a row toggle or a confirmed dialog.
	 */
	public interface OnChangeListener {
		void onChanged(Vector<FilterCondition> filters);
	}

	/**
	 * May stay null; every place that notifies checks it first.
	 */
	public OnChangeListener listener;

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Collects the enabled conditions into a new vector in list order; an empty result means
	 * nothing is switched on. The vector is new, but the conditions in it are the adapter's own
	 * objects.
	 */
	public Vector<FilterCondition> getCheckedItems() {
		Vector<FilterCondition> ret = new Vector<FilterCondition>();
		for (FilterCondition item : items) {
			if (item.enabled)
				ret.add(item);
		}
		return ret;
	}

	/**
	 * Overlays saved conditions onto the list by matching type. Each source is passed to copyFrom
	 * of every list entry of the same type, and sources whose type is not in the list are ignored.
	 * If the input holds two entries of one type, the later one wins because it is applied last.
	 * notifyDataSetChanged then redraws the rows with the new state.
	 */
	public void mergeItems(Vector<FilterCondition> filt) {
		for (FilterCondition src : filt) {
			for (FilterCondition dest : items) {
				if (dest.type == src.type) {
					dest.copyFrom(src);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when there is one; otherwise inflates a new row.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter_item, null);
		}
		final TextView titleView = (TextView) convertView.findViewById(R.id.alarm_title);
		final FilterCondition condition = (FilterCondition) getItem(position);
		String desc="";

		try {
			// Rows are numbered from 1; for example, position 0 shows "1: " followed by the
			// condition's description.
			desc = (position + 1) + ": " + condition.describe();
		} catch (Throwable e) {
			desc = (position + 1) + ": " + condition.describe();
		}
		titleView.setText(desc);

		final ImageView checkIcon = (ImageView) convertView.findViewById(R.id.alarm_option_check);

		// The check icon mirrors enabled. INVISIBLE keeps the icon's space, so the row text does
		// not shift.
		checkIcon.setVisibility(condition.enabled ? View.VISIBLE : View.INVISIBLE);
		// Tapping anywhere on the row flips enabled, updates the icon in place without redrawing
		// the list, and then reports the new enabled set. The listener is replaced on every
		// getView because a recycled row may now show a different condition.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				condition.enabled = !condition.enabled;
				checkIcon.setVisibility(condition.enabled ? View.VISIBLE : View.INVISIBLE);
				if (listener != null) {
					listener.onChanged(getCheckedItems());
				}
			}
		});

		// Descriptions containing "30m:" or "H1:" are drawn in orange. All others are set back to
		// white, which a recycled row needs because it may still carry the orange colour.
		if (desc.contains("30m:") || desc.contains("H1:")) {
			titleView.setTextColor(0xFFFF8000);
		} else {
			titleView.setTextColor(Color.WHITE);
		}
		// The settings button is visible only when reversed is set. Its click handler is rebound
		// on each call so that it opens the editor for this row's condition.
		convertView.findViewById(R.id.alarm_option_setting).setVisibility(condition.reversed ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.alarm_option_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(condition);
			}
		});
		return convertView;
	}

	/**
	 * Show config value dialog
	 */
	void showSettingDialog(final FilterCondition condition) {
		// Picks the editor by the condition's numeric type. Types 210, 310, 211 and 213 share the
		// two-average dialog, and 214, 701, 234 and 217 each have their own. The long list that
		// follows is tested only when the type is not 217.
		if (condition.type == 210 || condition.type == 310 || condition.type == 211 || condition.type == 213)
			showMaPairDialog(condition);
		if (condition.type == 214)
			showMaDialog(condition);
		if (condition.type == 701)
			showPercentValueDialog(condition);
		if (condition.type == 234)
			showMaRangeDialog(condition);
		if (condition.type == 217)
			showMa2Dialog(condition);

		else if (condition.type == 504 || condition.type == 400 || condition.type == 450 || condition.type == 401
				|| condition.type == 451 || condition.type == 402 || condition.type == 452 || condition.type == 403
				|| condition.type == 453 || condition.type == 522 || condition.type == 540 || condition.type == 541
				|| condition.type == 543 || condition.type == 235 || condition.type == 236 || condition.type == 526) {
			// Single-value dialog: the value field is always shown, and a days field is added for
			// some types.
			final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_alarm_setting_value1, null);
			final ParamMap params = condition.params;
			// Days (value2, default 0) is shown only for these types and hidden for the rest of
			// the list.
			if (condition.type == 400 || condition.type == 450 || condition.type == 401 || condition.type == 451 || condition.type == 522 || condition.type == 235 || condition.type == 236) {
				view.findViewById(R.id.inDaysFrame).setVisibility(View.VISIBLE);
				int defDays = params.getInt("value2", 0);
				((EditText) view.findViewById(R.id.editDays)).setText(defDays + "");
			} else
				view.findViewById(R.id.inDaysFrame).setVisibility(View.GONE);

			((TextView) view.findViewById(R.id.message)).setText(condition.describe());
			// 543 keeps a fractional value, shown with two decimals and defaulting to 0.5. The
			// other types are shown as whole numbers defaulting to 0.
			if (condition.type==510 || condition.type==543 ) {
				float recfloatValue = params.getFloat("value", 0.5f);
				((EditText) view.findViewById(R.id.value)).setText(String.format("%.2f", recfloatValue));
			}
			else {
				int recValue = params.getInt("value", 0);
				((EditText) view.findViewById(R.id.value)).setText(recValue + "");
			}
			String title = "Value";
			if (condition.type==543)
				title="Trading speed ratio";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title).setView(view);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String valStr = ((EditText) view.findViewById(R.id.value)).getText().toString();

						// The int parse is stored first for every type. For 543 and 236 it is then
						// overwritten with the float parse, so entering 1.25 for 543 leaves 1.25
						// in value.
						int val = DataUtil.parseIntSafe(valStr);
						condition.params.put(val , "value");

						if (condition.type == 510 || condition.type==543 || condition.type==236) {
							float valfloat = DataUtil.parseFloatSafe(valStr);
							condition.params.put(valfloat , "value");
						}
						
						// Keep this list in step with the one above, which decides whether the
						// days field is visible. value2 is read from that field only here.
						if (condition.type == 400 || condition.type == 450 || condition.type == 401 || condition.type == 451 || condition.type == 510
								|| condition.type == 522 || condition.type == 235 || condition.type == 236){
							int days = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editDays)).getText().toString());
							condition.params.put(days, "value2");
						}
						// Confirming switches the condition on even if it was off, so the listener
						// sees it among the checked items.
						condition.enabled = true;
						if (listener != null) {
							listener.onChanged(getCheckedItems());
						}
					} catch (Throwable e) {
						// A failure while reading the fields is only logged. The dialog has
						// already closed, and any keys written before the failure stay in params.
						e.printStackTrace();
					}

				}
			});
			// Cancel has no handler, so it only closes the dialog and params stay untouched.
			builder.setNegativeButton("Cancel", null);
			builder.create().show();
		} else if (condition.type == 542) {
			// 542 has two bounds, so it gets its own price-range dialog.
			showPriceRangeDialog(condition);
		}
		// Types 560 and 580 share one min/max-over-days dialog, and 571 uses a days-only dialog
		// with its own title.
		if(condition.type==560 || condition.type==580) {
			showDecreaseIncreaseDialog(condition);
		}
		if(condition.type==571) {
			showChangedDialog(condition);
		}

		// These types need only a look-back count of days, stored in value2.
		if (condition.type == 205 || condition.type == 243 || condition.type == 524 
				|| condition.type==510 || condition.type==237
				|| condition.type==232) {
			showDaysDialog(condition, "Days");
		}
		// These types share the dialog for three packed periods; 670 gets the PVO title.
		if (condition.type == 201 || condition.type == 670 || condition.type == 864) {
			showMacdDialog(condition);
		}
		
		// In this chain, 562 and 502 use the days dialog, 240 and 242 the band-width percentage
		// dialog, 860 and 861 the two-average dialog with a data-series choice, and the listed 86x
		// types the RSI data-series dialog.
		if (condition.type == 562 || condition.type==502) {
			showDaysDialog(condition, "Days");
		} else if (condition.type == 240 || condition.type == 242) {
			showCloudDialog(condition);
		} else if (condition.type == 860 || condition.type == 861) {
			showMaRtDialog(condition);
		} else if (condition.type == 864 || condition.type== 863 || condition.type==865 || condition.type==862) {
			showRsiDialog(condition);
		}

	}

	/**
	 * Edits a percentage threshold kept as a float in value; the default 3 is shown as "3.0".
	 */
	void showPercentValueDialog(final FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_get_1value, null);
		final float recValue = condition.params.getFloat("value", 3);

		((EditText) view.findViewById(R.id.editValue)).setText(String.format("%.1f", recValue));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Value (percent)").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue = ((EditText) view.findViewById(R.id.editValue)).getText().toString();
					float ma = DataUtil.parseFloatSafe(maValue);
					// Values up to and including 1 are refused: 1.0 shows the toast and keeps the
					// old value, while 1.5 is stored.
					if (ma <= 1.f) {
						showToast("Value is too small");
						return;
					}
					condition.params.put(ma, "value");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}

	void showRsiDialog(final FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_datatype_config_rt, null);
		
		// value_dt selects the data series. A stored 1 checks the 30m button; any other value,
		// including the default 2, checks H1.
		final int dataType = condition.params.getInt("value_dt", 2);

		final RadioButton rb30m = (RadioButton)view.findViewById(R.id.rb30m);
		final RadioButton rbH1 = (RadioButton)view.findViewById(R.id.rbh1);		
		if (dataType==1) {
			rb30m.setChecked(true);
			rbH1.setChecked(false);
		}
		else {
			rb30m.setChecked(false);
			rbH1.setChecked(true);
		}
		
		// Only 862 has a numeric threshold. Its field shows the stored value cut to a whole
		// number, so 70.6 appears as 70.
		if (condition.type==862) {
			view.findViewById(R.id.frmValue).setVisibility(View.VISIBLE);
			float rsi = condition.getFloatParam("value");
			((EditText)view.findViewById(R.id.edit1)).setText(""+(int)rsi);
			((TextView)view.findViewById(R.id.tvTitle1)).setText("RSI higher than");	
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Moving average").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Stores 1 when 30m is chosen and 2 otherwise, matching how the radio buttons
					// were filled.
					int dt= rb30m.isChecked()?1:2;
					
					if (condition.type==862) {
						float rsi = DataUtil.parseFloatSafe(((EditText) view.findViewById(R.id.edit1)).getText().toString());
						// The threshold is parsed as a float and truncated, so 70.9 is stored as
						// 70.
						condition.params.put((int)rsi, "value");
					}
					condition.params.put(dt, "value_dt");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}
	void showDaysDialog(final FilterCondition condition, String title) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_get_date, null);
		// Look-back days are kept in value2 with default 5. The entered number is saved without
		// bounds checks.
		final int daysValue = condition.params.getInt("value2", 5);

		((EditText) view.findViewById(R.id.editDays)).setText("" + daysValue);
		((TextView) view.findViewById(R.id.message)).setText(condition.describe());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int day = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editDays)).getText().toString());
					condition.params.put(day, "value2");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}

	void showCloudDialog(final FilterCondition condition) {

		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_alarm_setting_value1, null);

		final ParamMap params = condition.params;
		view.findViewById(R.id.inDaysFrame).setVisibility(View.GONE);

		// Width threshold in percent, kept as a float in value with default 10, which the field
		// shows as "10.0".
		final float recValue = params.getFloat("value", 10);
		((TextView) view.findViewById(R.id.message)).setText(condition.describe());
		((EditText) view.findViewById(R.id.value)).setText(recValue + "");

		// Only the title differs between types here: 240 keeps the Bollinger title and 242 gets
		// the cloud title.
		String title = "Bollinger smaller than (%)";
		if (condition.type == 242)
			title = "Moku cloud smaller than (%)";
		if (condition.type == 250)
			title = "Bollinger Bands is parallel";

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title).setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					float value = DataUtil.parseFloatSafe(((EditText) view.findViewById(R.id.value)).getText().toString());
					condition.params.put(value, "value");
					condition.enabled = true;

					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	void showMacdDialog(final FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_2value_1day, null);
		view.findViewById(R.id.value2_frame).setVisibility(View.GONE);
		final ParamMap params = condition.params;
		// packed signal/fast/slow periods, 9/12/26 by default
		int macdParams = params.getInt("value", 0x90c1a);
		// A stored value of zero or below falls back to the same default packing.
		if (macdParams <= 0)
			macdParams = 0x90c1a;
		// Unpacks three byte-wide periods, high byte first. The default 0x90c1a gives signal 9, fast
		// 12 and slow 26, shown as "9/12/26".
		int signal = (macdParams >> 16) & 255;
		int fast = (macdParams >> 8) & 255;
		int slow = macdParams & 255;

		((TextView) view.findViewById(R.id.tvValue1)).setText("Signal/Fast/Slow");
		// All three periods are shown in one slash-separated text field, so the user edits them
		// together.
		String value1 = String.format("%d/%d/%d", signal, fast, slow);
		((EditText) view.findViewById(R.id.editValue1)).setText(value1);
		// The second value row is hidden. The days field holds value2, default 5.
		final int daysValue = params.getInt("value2", 5);
		((EditText) view.findViewById(R.id.editDays)).setText("" + daysValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if (condition.type == 670)
			builder.setTitle("PVO setting");
		else
			builder.setTitle("MACD setting");
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The text must have three parts split on '/'. With fewer parts the indexing
					// throws and the catch logs it. Nothing is saved in that case, because value
					// is written only after all three parts are parsed.
					String[] values = ((EditText) view.findViewById(R.id.editValue1)).getText().toString().trim().split("[/]");
					int signalPeriod = DataUtil.parseIntSafe(values[0]);
					int fastPeriod = DataUtil.parseIntSafe(values[1]);
					int slowPeriod = DataUtil.parseIntSafe(values[2]);
					// Packs the periods back into the stored layout: 9/12/26 gives
					// (9<<16)|(12<<8)|26 = 592922. Each period must stay within 0..255, since
					// unpacking keeps only 8 bits per period.
					int packed = (signalPeriod << 16) | (fastPeriod << 8) | slowPeriod;
					condition.params.put(packed, "value");

					int days = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editDays)).getText().toString());
					condition.params.put(days, "value2");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	void showMaDialog(final FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_get_1value, null);

		// A single average length is kept in ma1, default 20. Zero or a negative number is refused
		// with a toast.
		final int recValue = condition.params.getInt("ma1", 20);

		((EditText) view.findViewById(R.id.editValue)).setText(recValue + "");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Moving average").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue = ((EditText) view.findViewById(R.id.editValue)).getText().toString();
					int ma = DataUtil.parseIntSafe(maValue);

					if (ma <= 0) {
						showToast("MA should be higher than 0.");
						return;
					}
					condition.params.put(ma, "ma1");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}
	

	void showMa2Dialog(FilterCondition condition){
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ma2_config, null);
		
		// Uses the pair layout with the second average and the days row hidden, so only ma1
		// (default 20) is edited.
		view.findViewById(R.id.ma2_frame).setVisibility(View.GONE);
		view.findViewById(R.id.dayFrame).setVisibility(View.GONE);
		
		final int recValue1 = condition.params.getInt("ma1", 20);
		((EditText) view.findViewById(R.id.editMA1)).setText(recValue1 + "");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Moving average").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue1 = ((EditText) view.findViewById(R.id.editMA1)).getText().toString();
					int ma1 = DataUtil.parseIntSafe(maValue1);

					// Rejects zero or negative ma1 and leaves params unchanged.
					if (ma1 <= 0) {
						showToast("MA1 must be positive; MA1 < Ma2");
						return;
					}
				
					condition.params.put(ma1, "ma1");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * Edits two average lengths, a lag in days and the average kind. A stored maType of 1 ticks
	 * the EMA box and any other value leaves it unticked; saving writes 1 or 0.
	 */
	void showMaPairDialog(FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ma2_config, null);
		final ParamMap params = condition.params;
		final int recValue1 = params.getInt("ma1", 9);
		final int recValue2 = params.getInt("ma2", 9);
		final int recLag = params.getInt("value2", 0);

		((EditText) view.findViewById(R.id.editMA1)).setText(recValue1 + "");
		((EditText) view.findViewById(R.id.editMA2)).setText(recValue2 + "");
		((EditText) view.findViewById(R.id.editDays)).setText(recLag + "");

		final int maType = condition.params.getInt("maType", 0);
		((CheckBox) view.findViewById(R.id.cbEMA)).setChecked(maType == 1);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Moving average").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue1 = ((EditText) view.findViewById(R.id.editMA1)).getText().toString();
					int ma1 = DataUtil.parseIntSafe(maValue1);
					if (ma1 <= 0) {
						showToast("MA1 should be higher than 0.");
						return;
					}
					String maValue2 = ((EditText) view.findViewById(R.id.editMA2)).getText().toString();
					int ma2 = DataUtil.parseIntSafe(maValue2);
					// ma2 must be at least 3. This toast goes through MainActivity rather than
					// through this adapter's activity.
					if (ma2 <= 2) {
						MainActivity.getInstance().showToast("MA2 too small.");
						return;
					}
					String dayValue = ((EditText) view.findViewById(R.id.editDays)).getText().toString();
					int days = DataUtil.parseIntSafe(dayValue);
					// A negative lag is clamped to 0 rather than refused.
					if (days < 0)
						days = 0;

					boolean cbEMA = ((CheckBox) view.findViewById(R.id.cbEMA)).isChecked();

					// All four keys are written together only after every check passes, so a
					// refused entry leaves the condition as it was.
					condition.params.put(ma1, "ma1");
					condition.params.put(ma2, "ma2");
					condition.params.put(days, "value2");
					condition.params.put(cbEMA ? 1 : 0, "maType");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * Edits the pair of average lengths without lag or EMA choice. Instead, value_dt picks the
	 * data series the same way as the RSI dialog.
	 */
	void showMaRtDialog(final FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ma2_config_rt, null);
		final ParamMap params = condition.params;
		final int recValue1 = params.getInt("ma1", 9);
		final int recValue2 = params.getInt("ma2", 9);
		final int dataType = params.getInt("value_dt", 2);

		((EditText) view.findViewById(R.id.editMA1)).setText(recValue1 + "");
		((EditText) view.findViewById(R.id.editMA2)).setText(recValue2 + "");
		
		final RadioButton rb30m = (RadioButton)view.findViewById(R.id.rb30m);
		final RadioButton rbH1 = (RadioButton)view.findViewById(R.id.rbh1);		
		if (dataType==1) {
			rb30m.setChecked(true);
			rbH1.setChecked(false);
		}
		else {
			rb30m.setChecked(false);
			rbH1.setChecked(true);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Moving average").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue1 = ((EditText) view.findViewById(R.id.editMA1)).getText().toString();
					int ma1 = DataUtil.parseIntSafe(maValue1);
					if (ma1 <= 0) {
						showToast("MA1 should be higher than 0.");
						return;
					}
					String maValue2 = ((EditText) view.findViewById(R.id.editMA2)).getText().toString();
					int ma2 = DataUtil.parseIntSafe(maValue2);
					if (ma2 <= 2) {
						MainActivity.getInstance().showToast("MA2 too small.");
						return;
					}

					int dataType = rb30m.isChecked()?1:2;

					condition.params.put(ma1, "ma1");
					condition.params.put(ma2, "ma2");
					condition.params.put(dataType, "value_dt");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}

	/**
	 * Edits a min and max percentage (value and value3, defaults 10 and 50) over a number of days
	 * in value2, default 66. All three fields are saved as parsed, without range checks.
	 */
	void showDecreaseIncreaseDialog(final  FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_2value_1day, null);
		final ParamMap params = condition.params;
		final int defValue1 = params.getInt("value", 10);
		final int defValue2 = params.getInt("value3", 50);
		final int defDays = params.getInt("value2", 66);
		((EditText) view.findViewById(R.id.editDays)).setText(defDays + "");
		((EditText) view.findViewById(R.id.editValue1)).setText(defValue1 + "");
		((EditText) view.findViewById(R.id.editValue2)).setText(defValue2 + "");

		((TextView) view.findViewById(R.id.tvValue1)).setText("Min (%)");
		((TextView) view.findViewById(R.id.tvValue2)).setText("Max (%)");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// 560 and 580 get their titles; any other type leaves the dialog without a title.
		if(condition.type==560)
			builder.setTitle("Decrease in (days)");
		else if(condition.type==580)
			builder.setTitle("Increase in (days)");
		
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int day = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editDays)).getText().toString());
					condition.params.put(day, "value2");

					int value1 = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editValue1)).getText().toString());
					condition.params.put(value1, "value");

					int value2 = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editValue2)).getText().toString());
					condition.params.put(value2, "value3");
					
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}

	/**
	 * Edits a pair of average lengths (defaults 17 and 35) with the days row hidden.
	 */
	void showMaRangeDialog(FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ma2_config, null);
		final ParamMap params = condition.params;

		final int recValue1 = params.getInt("ma1", 17);
		((EditText) view.findViewById(R.id.editMA1)).setText(recValue1 + "");
		
		final int recValue2 = params.getInt("ma2", 35);
		((EditText) view.findViewById(R.id.editMA2)).setText(recValue2 + "");

		view.findViewById(R.id.dayFrame).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Moving average").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue1 = ((EditText) view.findViewById(R.id.editMA1)).getText().toString();
					int ma1 = DataUtil.parseIntSafe(maValue1);

					String maValue2 = ((EditText) view.findViewById(R.id.editMA2)).getText().toString();
					int ma2 = DataUtil.parseIntSafe(maValue2);

					// Both lengths must be positive and ma1 may not exceed ma2; equal lengths such
					// as 20 and 20 are accepted.
					if (ma1 <= 0 || ma2 <= 0 || ma1 > ma2) {
						showToast("MA1 & MA2 must be positive; MA1 < Ma2");
						return;
					}

					condition.params.put(ma1, "ma1");
					condition.params.put(ma2, "ma2");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();

	}

	/**
	 * Edits a lowest and a highest price. They are read with getDouble, cast to float and shown
	 * with one decimal, then saved back as floats. With nothing stored, both fields show "0.0".
	 */
	void showPriceRangeDialog(FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_alarm_setting_value2, null);
		final ParamMap params = condition.params;
		
		final TextView tv1 = ((TextView) view.findViewById(R.id.message));
		final TextView tv2 = ((TextView) view.findViewById(R.id.message2));
		tv1.setText("Lowest price");
		tv2.setText("Highest price");
		
		final float recValue1 =(float) params.getDouble("value", 0);	
		final float recValue2 =(float) params.getDouble("value2", 0);	
		
		((EditText) view.findViewById(R.id.value)).setText(String.format("%.1f",recValue1));
		((EditText) view.findViewById(R.id.value2)).setText(String.format("%.1f",recValue2));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Price range").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String maValue_1 = ((EditText) view.findViewById(R.id.value)).getText().toString();
					String maValue_2 = ((EditText) view.findViewById(R.id.value2)).getText().toString();
					float ret1 = DataUtil.parseFloatSafe(maValue_1);
					float ret2 = DataUtil.parseFloatSafe(maValue_2);
					
					condition.params.put(ret1, "value");
					condition.params.put(ret2 , "value2");

					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	void showChangedDialog(final FilterCondition condition) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_get_date, null);
		// Days are kept in value2, default 66.
		final int daysValue = condition.params.getInt("value2", 66);

		((EditText) view.findViewById(R.id.editDays)).setText("" + daysValue);
		((TextView) view.findViewById(R.id.message)).setText(condition.describe());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The title follows the type; a type outside these three leaves the dialog untitled.
		if(condition.type==560)
			builder.setTitle("Decrease in (days)");
		else if(condition.type==580)
			builder.setTitle("Increase in (days)");
		else if(condition.type==571)
			builder.setTitle("Changed in (days)");
		
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int day = DataUtil.parseIntSafe(((EditText) view.findViewById(R.id.editDays)).getText().toString());
					condition.params.put(day, "value2");
					condition.enabled = true;
					if (listener != null) {
						listener.onChanged(getCheckedItems());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}
	
	/**
	 * Shows a short toast on the host activity for validation messages.
	 */
	void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

}
