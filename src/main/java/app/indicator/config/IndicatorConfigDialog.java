/*
 * Shows configuration dialogs for chart indicators, validates the typed values and writes the
 * accepted ones into the shared ChartSettings object. showConfig records the requested id in
 * pendingId and opens that indicator's dialog. showDialog builds a view with one to three EditText
 * fields through createDialogView, and the caller then fills those fields with the stored values.
 * When the user confirms, applyValues uses pendingId to choose which range checks to run. Settings
 * are then saved and the OnApplyListener is notified. The pivot-points dialog uses its own layout,
 * and its popup menus write their choices into the settings as soon as one is picked.
 */
package app.indicator.config;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.chart.config.DialogUtil;

import app.settings.ChartSettings;

import app.util.DataUtil;

import app.util.DisplayUtil;

import app.view.ValueMatcher;

import stockchart.framework.R;

import xframe.ui.DialogWrapper;

/**
 * Also acts as the ValueMatcher for the error dialog that applyValues opens, so that dialog's
 * events come back through match.
 */
public class IndicatorConfigDialog implements ValueMatcher {

	Context context;
	/**
	 * Id of the indicator whose dialog is open; applyValues picks its block from it. It is reset
	 * to -1 after applying and when the error dialog is dismissed, and -1 matches no block.
	 */
	int pendingId;
	/**
	 * Input fields of the current dialog, indexed as the layout's field0..field2. createDialogView
	 * assigns slots 0 to 2 only. A slot that the current layout does not fill keeps whatever an
	 * earlier dialog put there.
	 */
	EditText editFields[] = new EditText[]{null,null,null,null};
	DialogWrapper messageDialog = null;
	ChartSettings settings;
	int defaultPeriod;
	/**
	 * The AlertDialog shown most recently. The OK callbacks dismiss it through this field, which
	 * is assigned from showViewDialog before show() runs.
	 */
	AlertDialog dialog;
	OnApplyListener listener;
	
	public interface OnApplyListener {
		/**
		 * fromDialog is passed as true by every call in this class.
		 */
		public void onApply(boolean fromDialog);
	};
	
	public IndicatorConfigDialog(Context context, OnApplyListener listener) {
		this.context = context;
		this.listener = listener;		
		// Captured once at construction; applyValues and the OK callbacks save through this
		// reference.
		settings = ChartSettings.peekInstance();
		defaultPeriod = DisplayUtil.dpToPx(200);
	}

	/**
	 * Any failure gives 0: an empty or non-numeric text, or a null slot, since the
	 * NullPointerException is caught too. So "" reads as 0, which fails every check with a minimum
	 * above 0 but is stored where 0 is allowed.
	 */
	float readFloat(int idx) {
		float rv;
		try {
			rv = Float.parseFloat(editFields[idx].getText().toString());
		} catch(Throwable t) {
			rv = 0;
		}
		
		return rv;
	}

	/**
	 * Integer.parseInt rejects decimals, so "12.5" throws and the result is 0, which most checks
	 * then reject.
	 */
	int readInt(int idx) {
		int v;
		try {
			String str = editFields[idx].getText().toString();
			v = Integer.parseInt(str);
		} catch(Throwable t) {
			v = 0;
		}
		
		return v;
	}


	/**
	 * Checks each field on its own and stores every value in range even when another field fails.
	 * msg and cap are overwritten on each failure, so only the last failing field's message
	 * appears. For example, Bollinger period 20 with deviation 0.05 stores the period and reports
	 * the deviation.
	 */
	void applyValues() {
		int id = pendingId;
		DataUtil.logTrace("onDialogClicked 4");
		String msg = null, cap = null;

		// ================ ADX ===================
		if(id == 13) {
			int v;

			// The upper bound is exclusive (>= 200), so 199 is the largest value accepted. A valid
			// ADX value clears any earlier message before the DMI value is checked.
			v = readInt(0);
			if( v < 1 || v >= 200) {
				cap = "ADX error";
				msg = "ADX value must be in range: 1 - 200";
				
			} else {
				msg = cap = null;
				settings.adxPeriod = v;
			}
			
			v = readInt(1);
			if( v < 1 || v >= 200) {
				cap = "ADX error";
				msg = "ADX value must be in range: 1 - 200";
			} else {
				settings.dmiPeriod = v;
			}
			
		} // END DMI/ADX
		
		// ================ AROON ===================
		if(id == 38) {
			// Accepts 1..199, since the upper test is >= 200.
			int v = readInt(0);

			if( v < 1 || v >= 200) {
				cap = "Aroon error";
				msg = "Loopback value must be in range: 1 - 200";
			} else {
				msg = cap = null;
				settings.aroonPeriod  = v;
			}
		} // END Aroon
		
		// ======================= BOLLINGER======================
		if(id == 6) {
			// The deviation is read as a float, so "2" and "2.0" are both accepted, while 0.05 or
			// 5.0 fall outside the half-open range [0.1, 5).
			int v = readInt(0);
			float f = readFloat(1);
			
			if( v < 1 || v >= 200) {
				cap = "Bollinger error";
				msg = "Bollinger period must be in range 1 - 200";
			} else
				settings.bollingerPeriod  = v;
			
			if( f >= 0.1 && f < 5)
				settings.bollingerDeviation = f;
			else {
				cap = "Bollinger error";
				msg = "Deviation must be in range: 0.1 - 5.0";
			}
		} // END Bollinger
		
		// ============================ Chaikin Oscillator=======        
		if(id == 17) {
			// Both EMA lengths accept 3..99 and are written into index 0 of their arrays.
			int v = readInt(0);

			if( v < 3 || v >= 100) {
				cap = "Chaikin error";
				msg = "EMA values must be in range: 3 - 100";
			} else
				settings.chaikinEma1[0]  = v;
			
			v = readInt(1);
			if( v < 3 || v >= 100) {
				cap = "Chaikin error";
				msg = "EMA values must be in range: 3 - 100";
			} else
				settings.chaikinEma2[0]  = v;
		} // END Chaikin Oscillator
		
		// ============================ Chaikin Money Flow=======        
		if(id == 39) {
			int v = readInt(0);

			if( v < 1 || v >= 200) {
				cap = "Chaikin Flow Money error";
				msg = "Period value must be in range: 1 - 200";
			} else
				settings.cmfPeriod  = v;
		} // END Chaikin Money Flow
		
		// ============================ Williams %R=======        
		if(id == 33) {
			int v = readInt(0);

			// Unlike most periods here, the bound is inclusive, so 200 itself is accepted.
			if( v < 1 || v > 200) {
				cap = "William &R error";
				msg = "Input value must be in range: 1 - 200";
			} else
				settings.williamsPeriod  = v;
			
		} // END WilliamsR
		
		// ============================ ICHIMOKU CLOUDS=======        
		if(id == 8) {
			// Each of the three periods has its own inclusive upper limit: 100, 300 and 400.
			int v = readInt(0);

			if( v < 1 || v > 100) {
				cap = "Ichimoku error";
				msg = "Period value must be in range: 1 - 100";
			} else
				settings.ichimokuPeriod1  = v;
			
			v = readInt(1);
			if( v < 1 || v > 300) {
				cap = "Ichimoku error";
				msg = "Period value must be in range: 1 - 300";
			} else
				settings.ichimokuPeriod2  = v;
			
			v = readInt(2);
			if( v < 1 || v > 400) {
				cap = "Ichimoku error";
				msg = "Period value must be in range: 1 - 400";
			} else
				settings.ichimokuPeriod3  = v;
		} // END Ichimoku
		
		
		// ============================ MACD=============================      
		if(id == 9) {
			int v = readInt(0);
			
			// cap is set before any test, but the error dialog opens only when msg is non-null, so
			// valid input shows nothing.
			cap = "MACD error";
			if( v < 1 || v > 100 ) {
				msg = "Fast loop back must be in range: 1 - 100";
			} else
				settings.macdFast  = v;

			v = readInt(1);
			if( v < 3 || v > 300) {
				cap = "MACD error";
				msg = "Slow loop back must be in range: 3 - 300";
			} else
				settings.macdSlow  = v;

			v = readInt(2);
			if( v < 3 || v > 100) {
				cap = "MACD error";
				msg = "Signal range should be: 1 - 100";
			} else
				settings.macdSignal  = v;
		} // END MACD
		
		// ============================ MFI=============================      
		if(id == 15) {
			// The period must be 1..200; the EMA may be 0, which an empty field also produces.
			int v0 = readInt(0);
			int v1 = readInt(1);
			
			if( v0 >= 1  && v0 <= 200 ) {
				settings.mfiPeriods[0] = v0;
			} else {
				cap = "MFI error";
				msg = "MFI period must be in range: 1 - 200";
			}

			if( v1 >= 0  && v1 <= 30 ) {
				settings.mfiEma = v1;
			} else {
				cap = "MFI error";
				msg = "EMA value must be in range: 0 - 30";
			}
		} // END MFI
		
	// ============================ PSAR =============================      
		if(id == 7) {
			float v0 = readFloat(0);
			float v1 = readFloat(1);
			
			// Float bounds are compared with float literals, so an entry such as 0.02 for the step
			// is accepted and 0.001 is rejected.
			if( v0 >= 0.002f  && v0 <= 0.1f ) {
				settings.sarStep = v0;
			} else {
				cap = "PSAR error";
				msg = "Step period must be in range: 0.002 - 0.1";
			}

			if( v1 >= 0.1f  && v1 <= 0.3f ) {
				settings.sarMaxStep = v1;
			} else {
				cap = "PSAR error";
				msg = "Max step deviation must be in range: 0.1 - 0.3";
			}
		} // END PSAR
		
	// ============================ ROC =============================      
		if(id == 18) {
			// Same pattern as MFI: only index 0 of rocPeriods is set, and the EMA accepts 0..30.
			int v0 = readInt(0);
			int v1 = readInt(1);
			
			if( v0 >= 1  && v0 <= 200 ) {
				settings.rocPeriods[0] = v0;
			} else {
				cap = "ROC error";
				msg = "ROS period must be in range: 1 - 200";
			}

			if( v1 >= 0  && v1 <= 30 ) {
				settings.rocEma = v1;
			} else {
				cap = "ROC error";
				msg = "EMA must be in range: 0 - 30";
			}
		} // END ROC
		
	// ============================ RSI =============================      
		if(id == 14) {
			// The period accepts 1..200; the EMA accepts 0..200, so an empty EMA field stores 0.
			int v0 = readInt(0);
			int v1 = readInt(1);
			
			if( v0 >= 1  && v0 <= 200 ) {
				settings.rsiPeriods[0] = v0;
			} else {
				cap = "RSI error";
				msg = "RSI loop back must be in range: 1 - 200";
			}

			if( v1 >= 0  && v1 <= 200 ) {
				settings.rsiEma= v1;
			} else {
				cap = "RSI error";
				msg = "EMA must be in range: 0 - 200";
			}
		} // END RSI
		
	// ============================ STOCHASTIC FAST=============================      
		if(id == 10) {
			// Both %K and %D accept 1..200 inclusive.
			int k = readInt(0);
			int d = readInt(1);
			
			if(k >= 1 && k <= 200) {
				settings.fastStochK = k;
			} else {
				msg = "Period %K must be in range: 1 - 200";
				cap = "StochasticF error";
			}

			if(d >= 1 && d <= 200) {
				settings.fastStochD = d;
			} else {
				msg = "%D must be in range: 1 - 200";
				cap = "StochasticF error";
			}
		} // END Stochastic Fast

	// ============================ STOCHASTIC FULL=============================      
		if(id == 11) {
			// Field 1 goes to fullStochSmooth and field 2 to fullStochD, matching the caption
			// order in showFullStochasticConfig.
			int k = readInt(0);
			int d = readInt(1);
			int sd = readInt(2);
			
			if(k >= 1 && k <= 200) {
				settings.fullStochK = k;
			} else {
				msg = "%K must be in range: 1 - 200";
				cap = "Full Stochastic error";
			}

			if(d >= 1 && d <= 200) {
				settings.fullStochSmooth = d;
			} else {
				msg = "%D must be in range: 1 - 200";
				cap = "Full Stochastic error";
			}

			if( sd >= 1 && sd <= 200) {
				settings.fullStochD = sd;
			} else {
				msg = "%D must be in range: 1 - 200";
				cap = "Full Stochastic error";
			}
		} // END Full Stochastic
		
	// ============================ PVI=============================      
		if(id == 29) {
			int e = readInt(0);

			// 0 is inside the range, so an empty or unparsable field is stored as an EMA of 0
			// without any message.
			if( e >= 0 && e <= 500) {
				settings.pviEma = e;
			} else {
				cap = "PVI property";
				msg = "EMA must be in range: 0 - 500";
			}
		} // END PVI

	// ============================ NVI=============================      
		if(id == 30) {
			int e = readInt(0);

			if( e >= 0 && e <= 500) {
				settings.nviEma = e;
			} else {
				cap = "NVI property";
				msg = "EMA must be in range: 0 - 500";
			}
		} // END NVI
		
	// ============================ PVT=============================      
		if(id == 31) {
			int e = readInt(0);

			if( e >= 0 && e <= 100) {
				settings.pvtEma = e;
			} else {
				cap = "PVT property";
				msg = "EMA must be in range: 0 - 100";
			}
		} // END PVT
		
	// ============================ CCI=============================      
		if(id == 32) {
			// The constant is parsed as a float, so values like 0.015 pass the 0..10 test; the
			// period accepts 0..150.
			float k = readFloat(0);
			int r = readInt(1);

			if( k >= 0 && k <= 10) {
				settings.cciConstant = k;
			} else {
				cap = "CCI property";
				msg = "The Constant mus be in range: 0 - 10";
			}

			if( r >= 0 && r <= 150) {
				settings.cciPeriod = r;
			} else {
				cap = "CCI property";
				msg = "Loop back period must be in range: 0 - 150";
			}
		} // END CCI
		
	// ============================ Mass Index=============================      
		if(id == 37) {
			// The difference period accepts 1..100 and the sum period 1..250.
			int k = readInt(0);
			int r = readInt(1);

			if( k >= 1 && k <= 100) {
				settings.massIndexDiffPeriod = k;
			} else {
				cap = "Mass Index property";
				msg = "Loopback for difference must be in range: 1 - 100";
			}

			if( r >= 1 && r <= 250) {
				settings.massIndexSumPeriod = r;
			} else {
				cap = "Mass Index property";
				msg = "Loopback for summary must be in range: 1 - 250";
			}
		} // END Mass Index
			
		// ============================ ATR=============================
		if(id == 36) {
			int loop         = readInt(0);
			int smoothPeriod = readInt(1);

			// Both bounds are strict, so 1..99 is accepted for each value.
			if( loop > 0  && loop < 100 ) {
				settings.atrPeriod = loop;
			}else {
				cap = "ATR error";
				msg = "Loopback value must be in range: 0 - 100";
			}
				
			if( smoothPeriod > 0  && smoothPeriod < 100 ) {
				settings.atrEma = smoothPeriod;				
			}else {
				cap = "ATR error";
				msg = "EMA's loopback value must be in range: 0 - 100";
			}

		} // END ATR
		
	 // ============================ VSTOP=============================      
		if(id == 35) {
			// The period is kept as a float here, so "20" and "20.0" both pass the half-open range
			// [0, 100).
			float v0 = readFloat(0);
			float v1 = readFloat(1);
			
			if( v0 >= 0  && v0 < 100 ) {
				settings.vstopPeriod = v0;
			} else {
				cap = "VSTOP error";
				msg = "Loopback value must be in range: 0 - 100";
			}

			if( v1 >= 0.1f  && v1 <= 10f ) {
				settings.vstopMultiplier= v1;
			} else {
				cap = "VSTOP error";
				msg = "Multiply value must be in rage: 0.1 - 10.0";
			}
		} // END VSTOP
		
		// ============================ PVO=============================      
		if(id == 34) {
			int v0 = readInt(0);
			int v1 = readInt(1);
			int v2 = readInt(2);
			
			// cap is set up front and only msg marks a failure. Slow accepts 3..300 and the other
			// two accept 1..100.
			cap = "PVO error";
			if( v0 < 1 || v0 > 100 ) {
				msg = "Fast loop back must be in range: 1 - 100";
			} else
				settings.pvoFast  = v0;

			if( v1 < 3 || v1 > 300) {
				msg = "Slow loop back must be in range: 3 - 100";
			} else
				settings.pvoSlow  = v1;

			if( v2 < 1 || v2 > 100) {
				msg = "Signal range should be:1  - 100";
			} else
				settings.pvoSignal  = v2;
		} // END PVO
		
		// ============================ ENVELOPES=============================      
		if(id == 28) {
			// Slot 3 is read even when the layout lacks it; a null slot makes readFloat return 0.
			// The period must be 1..199 and each percent must lie in [0, 30).
			int   v0 = readInt(0);
			float v1 = readFloat(1);
			float v2 = readFloat(2);
			float v3 = readFloat(3);
						
			if( v0 > 0  && v0 < 200 ) {
				settings.envelopePeriod = v0;
			} else {
				msg = "Period must be in range: 1-200";
				cap = "Envelopes error";
			}
			if( v1 >= 0  && v1 < 30 ) {
				settings.envelopePercent1 = v1;
			} else {
				msg = "%SMA of line-1 must be in range: 0-30";
				cap = "Envelopes error";
			}
			if( v2 >= 0  && v2 < 30 ) {
				settings.envelopePercent2 = v2;
			} else {
				msg = "%SMA of line-2 must be in range: 0-30";
				cap = "Envelopes error";
			}
			// Line 3 is taken only from a dialog that shows its field.
			if (editFields[3] != null) {
				if( v3 >= 0  && v3 < 30 ) {
					settings.envelopePercent3 = v3;
				} else {
					msg = "%SMA of line-3 must be in range: 0-30";
					cap = "Envelopes error";
				}
			}

		} // END ENVELOPES
		
		
		// Clearing the id here means a later call to applyValues with no new showConfig in between
		// changes no setting.
		pendingId = -1;

		// The error dialog opens with this object as its matcher, so its OK and dismiss events
		// reach match.
		if(msg!=null) {
			new DialogWrapper(context, this, cap, msg, "OK").show();
		}
	} // END applyValues()

	/**
	 * The position of the chosen title in items becomes pivotMethod. This list must keep the same
	 * order as the methods array in showPivotPointsConfig, which turns the index back into text.
	 */
	void showMethodMenu(final View v) {
		// The menu item titles are the strings themselves, so the click handler finds the index by
		// comparing text.
		PopupMenu menu = new PopupMenu(context, v);
		
		final String items[] = new String[] { 
			"Traditional (floor)",
			"Camarilla",
			"Woodie",
			"DeMark",
			"Fibonacci"
		};
		
		for(int i=0; i<5; i++)
			menu.getMenu().add(items[i]);
		
		menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {

			@Override public boolean onMenuItemClick(MenuItem item) {
				String str = item.getTitle().toString();
				
				// Titles are unique, so at most one index matches. The button shows the text read
				// back from the settings, which reflects the value just stored.
				for(int i=0; i<items.length; ++i) {
					if(str.compareTo(items[i]) == 0) {
						ChartSettings bin = ChartSettings.peekInstance();
						bin.pivotMethod = i;
						Button b = (Button)v;
						b.setText(items[ChartSettings.peekInstance().pivotMethod]);
					}
				}
				// Returning true marks the click as handled.
				return true;
			}
			
		});
		menu.show();
		
	}

	/**
	 * Same scheme as showMethodMenu. The index is stored in pivotPeriod and must match the order of
	 * the period array in showPivotPointsConfig.
	 */
	void showPeriodMenu(final View anchor) {
		
		// Works like showMethodMenu, with two entries mapped to index 0 and 1.
		PopupMenu menu = new PopupMenu(context, anchor);
		
		final String items[] = new String[] { "1 week", "1 month" };
		for(int i=0; i<2; i++)
			menu.getMenu().add(items[i]);
		
		menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {

			@Override public boolean onMenuItemClick(MenuItem item) {
				String str = item.getTitle().toString();
				
				// The index is written straight into ChartSettings without saving; it is saved
				// only when the pivot dialog's OK path calls saveOptions.
				for(int i=0; i<items.length; ++i) {
					if(str.compareTo(items[i]) == 0) {
						ChartSettings bin = ChartSettings.peekInstance();
						bin.pivotPeriod = i;
						Button b = (Button)anchor;
						b.setText(items[ChartSettings.peekInstance().pivotPeriod]);
					}
				}
				return true;
			}
			
		});
		menu.show();
	}

	/**
	 * Shows the value as it is stored, e.g. 0.015 stays "0.015" in any locale. The stored setting
	 * is replaced by the parsed text only when OK is pressed.
	 */
	void setFloatField(int id, float value) {
		String str  = "" + value;
		editFields[id] .setText(str);
	}
	
	/**
	 * String concatenation uses Integer.toString, so 14 shows as "14", which readInt parses back
	 * unchanged.
	 */
	void setIntField(int id, int value) {
		editFields[id].setText("" + value);
	}

	/**
	 * The id is stored before dispatch, so even an id with no matching branch leaves pendingId
	 * set, and a later applyValues then changes nothing. The ids are split over three separate
	 * if-chains, but each id appears once, so at most one dialog opens.
	 */
	public void showConfig(int id) {		
		pendingId = id;
		
		if(id == 13) {
			showAdxConfig();
		}
		
		if(id == 38) {
			showAroonConfig();
		}
		
		else if(id == 6) {
			showBollingerConfig();
		} 

		else if(id == 17) {
			showChaikinOscillatorConfig();
		} 
		
		else if(id == 39) {
			showChaikinFlowConfig();
		} 
		
		else if(id == 33) {
			showWilliamsRConfig();
		} else if(id == 8) {
			showIchimokuConfig();
		}
		
		else if(id == 9) {
			showMacdConfig();
		 } else if(id == 15) {
			 showMfiConfig();
		 } else if(id == 7) {
			 showPsarConfig();
		}
		 
		else if(id == 18) {
			showRocConfig();
		}

		else if(id == 14) {
			showRsiConfig();
		} 
		 
		else if(id == 10) {
			showStochasticFastConfig();
		} 

		else if(id == 11) {
			showFullStochasticConfig();
		}
		else if(id == 29) {
			showPviConfig();
		} else if(id == 30) {
			showNviConfig();
		} else if(id == 31) {
			showVptConfig();
		} else if(id == 32) {
			showCciConfig();
		}
		
		// Id 40 opens the pivot dialog, which never reads editFields and saves through its own
		// callback instead of applyValues.
		if(id == 36) {
			showAtrConfig();
		} else if(id == 37) {
			showMassIndexConfig();
		} else if(id == 35) {
			showVstopConfig();
		} else if(id == 34) {
			showPvoConfig();
		} else if(id == 28) {
			showEnvelopesConfig();
		} else if(id == 40) {
			showPivotPointsConfig();
		}
	}

	/**
	 * nFields selects the layout and how many captions are used, so captions must hold at least
	 * nFields entries.
	 */
	void showDialog(String title, int nFields, String[] captions, Context context) {
		// Assigns editFields before returning, so the caller's setIntField and setFloatField calls
		// that follow reach the new views.
		View view = createDialogView(nFields, captions, context);

		dialog = DialogUtil.showViewDialog(context, title, view, "OK", "Cancel", new DialogUtil.ActionCallback(){

			@Override public void select( int which ) {
				// Only a select value of 1 applies, saves and notifies. Applying must come before
				// saveOptions so the saved options include the accepted values, and the listener
				// runs after both.
				if(which == 1) {
					applyValues();
					settings.saveOptions();
					listener.onApply(true);
					dialog.dismiss();
				}
			}
		});

		// Fields are filled after this returns, by the calling show method.
		dialog.show();
	}

	/**
	 * Handles events from the error dialog and always returns 0.
	 */
	@Override public int match(Object sender, int message, int arg1, Object arg2) {
		// Repeats the apply, save and notify sequence. Since applyValues has already set pendingId
		// to -1, the repeated call matches no block, and the existing settings are saved again and
		// the listener notified.
		if(message == 125 && arg1 == 1) {
			applyValues();
			settings.saveOptions();
			listener.onApply(true);
		}
		// Clears the pending id and the stored messageDialog reference.
		if(message == 126) {
			DataUtil.logTrace("------dismiss dialog");
			pendingId = -1;
			messageDialog = null;
		}
		return 0;
	}

	/**
	 * The captions and title here, like those of the other show methods, name the indicator. The
	 * parenthesised numbers in many titles and captions are display text only and are not used as
	 * values.
	 */
	void showAdxConfig() {	
		String captions[] = new String[]{ "ADX loop back", "DMI loop back" };
		showDialog("ADX config", 2, captions, context);
		setIntField(0, (int)settings.adxPeriod);
		setIntField(1, (int)settings.dmiPeriod);
		
	}
	
	/**
	 * The title shows 14/5 but the fields show the stored values; applyValues accepts 1..99 for
	 * both.
	 */
	void showAtrConfig() {
		String captions[] = new String[]{ "Loop back period", "EMA period" };
		showDialog("ATR property (14/5)", 2, captions, context);
		
		setIntField(0, settings.atrPeriod);
		setIntField(1, settings.atrEma);		
	}
		
	void showAroonConfig() {
		String captions[] = new String[]{ "Aroon period" };
		showDialog("Aroon config", 1, captions, context);
		setIntField(0, (int)settings.aroonPeriod);
	}
	
	void showBollingerConfig() {
		String captions[] = new String[]{ "Period", "Deviation" };
		showDialog("Bollinger config (14/2.0)", 2, captions, context);
		setIntField(0, (int)settings.bollingerPeriod);
		setFloatField(1, settings.bollingerDeviation);
	}

	void showCciConfig() {
		String captions[] = new String[]{ "Constant", "Loop back period" };
		showDialog("CCI property (0.015 / 20)", 2, captions, context);
		setFloatField(0, settings.cciConstant);
		setIntField(1, (int)settings.cciPeriod);
	}
	
	void showChaikinFlowConfig() {
		String captions[] = new String[]{ "CFM period" };
		showDialog("Chaikin Flow Money (14)", 1, captions, context);
		setIntField(0, settings.cmfPeriod);
	}
	void showChaikinOscillatorConfig() {
		String captions[] = new String[]{ "EMA1 of ADL", "EMA2 of ADL" };
		showDialog("Chaikin Oscillator (3/5)", 2, captions, context);
		setIntField(0, (int)settings.chaikinEma1[0]);
		setIntField(1, (int)settings.chaikinEma2[0]);
	}
	
	/**
	 * Only three fields are built, so the line-3 percent has no input, slot 3 is not assigned by
	 * createDialogView, and applyValues skips that value.
	 */
	void showEnvelopesConfig() {
		String captions[] = new String[]{ "SMA period (14)", "%SMA of line 1 (2.5)", "%SMA of line 2 (5.0)" };
		showDialog("Moving Average Envelopes", 3, captions, context);
		setIntField(0, (int)settings.envelopePeriod); // SMA period
		setFloatField(1,settings.envelopePercent1);	// %SMA of band 1
		setFloatField(2,settings.envelopePercent2);	// %SMA of band 2
	}
	
	void showIchimokuConfig() {
		String captions[] = new String[]{ "Period 1 (9)", "Period 2 (26)", "Period 3 (52)" };
		showDialog("Ichimoku Kinko Hyo", 3, captions, context);
		setIntField(0, (int)settings.ichimokuPeriod1);
		setIntField(1, (int)settings.ichimokuPeriod2);
		setIntField(2, (int)settings.ichimokuPeriod3);
	}
	
	void showMacdConfig() {
		String captions[] = new String[]{ "MACD Fast", "MACD Slow", "MACD Signal" };
		showDialog("MACD (12/26/9)", 3, captions, context);
		setIntField(0, (int)settings.macdFast);
		setIntField(1, (int)settings.macdSlow);
		setIntField(2, (int)settings.macdSignal);
	}
	
	void showMfiConfig() {
		String captions[] = new String[]{ "Period", "EMA of MFI" };
		showDialog("MFI config (14)", 2, captions, context);
		setIntField(0, (int)settings.mfiPeriods[0]);
		setIntField(1, (int)settings.mfiEma);
	}
	
	void showMassIndexConfig() {
		String captions[] = new String[]{ "Loopback for difference", "Loopback for summary" };
		showDialog("Mass Index (9, 25)", 2, captions, context);
		setIntField(0, settings.massIndexDiffPeriod);
		setIntField(1, settings.massIndexSumPeriod);
	}

	void showNviConfig() {
		String captions[] = new String[]{ "EMA of NVI" };
		showDialog("NVI property", 1, captions, context);
		setIntField(0, (int)settings.nviEma);
	}

	void showPsarConfig() {
		String captions[] = new String[]{ "Step period", "Max step deviation" };
		showDialog("PSAR (0.02/0.2)", 2, captions, context);
		setFloatField(0, settings.sarStep);
		setFloatField(1, settings.sarMaxStep);
	}

	void showPviConfig() {
		String captions[] = new String[]{ "EMA of PVI" };
		showDialog("PVI property", 1, captions, context);
		setIntField(0, (int)settings.pviEma);
	}

	void showPvoConfig() {
		String captions[] = new String[]{ "Fast EMA", "Slow EMA", "PVO Signal"};
		showDialog("PVO (12/26/9)", 3, captions, context);
		setIntField(0, (int)settings.pvoFast);
		setIntField(1, (int)settings.pvoSlow);
		setIntField(2, (int)settings.pvoSignal);
	}

	void showVptConfig() {
		String captions[] = new String[]{ "EMA of PVT" };
		showDialog("VPT property", 1, captions, context);
		setIntField(0, (int)settings.pvtEma);
	}

	/**
	 * Uses the dialog_config_pivotpoints layout instead of createDialogView, so editFields and
	 * pendingId play no part in applying it.
	 */
	void showPivotPointsConfig() {
		LayoutInflater i = LayoutInflater.from(context);	
		final View view = i.inflate(R.layout.dialog_config_pivotpoints, null);
		final Button    btnPeriod  = (Button)view  .findViewById(R.id.pp_period);
		final Button    btnMethod  = (Button)view  .findViewById(R.id.pp_method);
		final ToggleButton btnShowLabel = (ToggleButton)view.findViewById(R.id.pp_line_label);
		
		btnPeriod.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showPeriodMenu(v);
			}
		});
		
		final String period[] = new String[] { "1 week", "1 month" };
		// Clamps a stored index outside 0..1 back to 0 before it indexes the array, so an
		// out-of-range setting cannot throw ArrayIndexOutOfBoundsException.
		if(ChartSettings.peekInstance().pivotPeriod < 0 || ChartSettings.peekInstance().pivotPeriod > 1)
			ChartSettings.peekInstance().pivotPeriod = 0;		
		btnPeriod.setText(period[ChartSettings.peekInstance().pivotPeriod]);

		
		btnMethod.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showMethodMenu(v);
			}
		});
		
		final String methods[] = new String[] { 
				"Traditional (floor)",
				"Camarilla",
				"Woodie",
				"DeMark",
				"Fibonacci"
			};

		// The same clamp for the five methods: any value outside 0..4 becomes 0.
		if(ChartSettings.peekInstance().pivotMethod < 0 || ChartSettings.peekInstance().pivotMethod > 4)
			ChartSettings.peekInstance().pivotMethod = 0;

		btnMethod.setText(methods[ChartSettings.peekInstance().pivotMethod]);

		// The toggle is loaded from autoScroll. Its click listener does nothing, so its state is
		// read only when OK is pressed.
		btnShowLabel.setChecked(ChartSettings.peekInstance().autoScroll);
		btnShowLabel.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
			}
		});


		
		// OK stores only the toggle, because period and method were already written by the popup
		// menus. Pressing Cancel therefore leaves those menu choices in ChartSettings unsaved,
		// without undoing them.
		dialog = DialogUtil.showViewDialog(context, "Pivot Points", view, "OK", "Cancel", new DialogUtil.ActionCallback(){
			@Override public void select( int which ) {
				if(which == 1) {
					ChartSettings.peekInstance().autoScroll = btnShowLabel.isChecked();					
					settings.saveOptions();
					listener.onApply(true);
					dialog.dismiss();
				}
			}
		});
		dialog.show();		
	} // END showPivotPointsConfig()
	

	void showRocConfig() {
		String captions[] = new String[]{ "Period", "EMA of ROC" };
		showDialog("ROC config (12)", 2, captions, context);
		setIntField(0, (int)settings.rocPeriods[0]);
		setIntField(1, (int)settings.rocEma);
	}

	void showRsiConfig() {
		String captions[] = new String[]{ "Period", "EMA of RSI" };
		showDialog("RSI config (14)", 2, captions, context);
		setIntField(0, (int)settings.rsiPeriods[0]);
		setIntField(1, (int)settings.rsiEma);
	}

	void showStochasticFastConfig() {
		String captions[] = new String[]{ "Look-back period %K (default 14)", 
				"SMA period of fast %K (default 3)"};
		showDialog("Stochastic Fast", 2, captions, context);
		setIntField(0, (int)settings.fastStochK); // %K period
		setIntField(1, (int)settings.fastStochD); // SMA of %K at %D
	}
	
	void showFullStochasticConfig() {
		String captions[] = new String[]{ "Look-back period of %K (default: 14)", 
				"Smooth %K with period (default 3)", "SMA of smoothed %K (default 3)"};
		showDialog("Full Stochastic", 3, captions, context);
		setIntField(0, (int)settings.fullStochK); // %K
		setIntField(1, (int)settings.fullStochSmooth); // SMA of %K at %D
		setIntField(2, (int)settings.fullStochD); // %D SMA
	}

	/**
	 * Both values go through setFloatField because vstopPeriod is written as a float in
	 * applyValues, so a stored 20 shows as "20.0" and readFloat accepts it back.
	 */
	void showVstopConfig() {
		String captions[] = new String[]{ "Average True Range Loopback", "Multiply ATR by" };
		showDialog("Volatility STOP (20/2.0)", 2, captions, context);
		setFloatField(0, settings.vstopPeriod);
		setFloatField(1, settings.vstopMultiplier);
	}
	
	void showWilliamsRConfig() {
		String captions[] = new String[]{ "Period"};
		showDialog("William %R config (14)", 1, captions, context);
		setIntField(0, (int)settings.williamsPeriod); // period
	}
	
	/**
	 * Any nFields other than 1 or 2 gets the three-field layout, but fields and captions are bound
	 * only when nFields is 1, 2 or 3. For example, nFields = 2 inflates dialog_config2 and fills
	 * slots 0 and 1 from captions[0] and captions[1].
	 */
	View createDialogView(int nFields, String[]captions, Context context) {
		int layoutId;

		if(nFields==1)
			layoutId = R.layout.dialog_config1;
		else if(nFields==2)
			layoutId = R.layout.dialog_config2;
		else
			layoutId = R.layout.dialog_config3;

		LayoutInflater i = LayoutInflater.from(context);
		View view = i.inflate(layoutId, null);

		// Each branch binds the caption text and stores the EditText so readInt and readFloat can
		// find it by index.
		if(nFields==1) {
			editFields[0] = (EditText) view.findViewById(R.id.field0);
			((TextView) view.findViewById(R.id.title0)).setText(captions[0]);			
		}

		if(nFields==2) {
			editFields[0] = (EditText) view.findViewById(R.id.field0);
			((TextView) view.findViewById(R.id.title0)).setText(captions[0]);
	
			editFields[1] = (EditText)view.findViewById(R.id.field1);
			((TextView)view.findViewById(R.id.title1)).setText(captions[1]);
	
		}
		
		if(nFields==3) {
			editFields[0] = (EditText) view.findViewById(R.id.field0);
			((TextView) view.findViewById(R.id.title0)).setText(captions[0]);
	
			editFields[1] = (EditText)view.findViewById(R.id.field1);
			((TextView)view.findViewById(R.id.title1)).setText(captions[1]);
	
			editFields[2] = (EditText)view.findViewById(R.id.field2);
			((TextView)view.findViewById(R.id.title2)).setText(captions[2]);
		}		
		
		return view;
	}

}
