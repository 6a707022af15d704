/*
 * Shows a settings dialog for one chart indicator, picked by a numeric id, and writes the edited
 * values back. openConfig stores the id in requestCode and calls the matching show method. That
 * method builds a view with one to three labelled text fields through showDialog, then fills them
 * from ChartSettings fields or Settings keys. On OK, applyDialogValues reads the same field
 * positions, range-checks each value, writes the accepted ones and clears requestCode; the OK
 * handler then saves options and reports through Callback. Pivot points use their own layout,
 * whose popup menus write ChartSettings directly.
 */
package app.chart.config;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.settings.ChartSettings;
import app.settings.Settings;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.ValueMatcher;
import stockchart.framework.R;
import xframe.ui.DialogWrapper;

/**
 * Passes itself as the ValueMatcher of the error dialog it opens, so that dialog's events come
 * back through match.
 */
public class IndicatorConfigDialog implements ValueMatcher {
    /**
     * The dialog now on screen; both OK handlers dismiss it, so it is assigned as soon as the
     * dialog helper returns it.
     */
    AlertDialog dialog;
    /**
     * Set back to null when match receives the dismiss action.
     */
    DialogWrapper popup = null;

    Context context;
    /**
     * Bound only when a three-field view is built; read after OK only for the Ichimoku request, id
     * 8.
     */
    CheckBox showTitleBox;

    /**
     * Receives true after OK values have been applied and saved.
     */
    Callback callback;
    /**
     * Shared settings instance, taken once at construction; most indicator values are read from
     * and written to its fields.
     */
    ChartSettings settings;

    /**
     * Pixel size of 200 dp for this device's screen density.
     */
    int maxBars;

    /**
     * Id of the open dialog; it selects which branch of applyDialogValues runs and is set to -1
     * once values are applied or the error dialog is dismissed.
     */
    int requestCode;

    /**
     * Views bound by createDialogView, by position: slot i holds the field under title i. A build
     * with n fields binds slots 0 to n-1 and leaves the other slots as they were.
     */
    EditText[] fields = new EditText[]{null, null, null, null};

    public interface Callback {
        void onDialogResult(boolean isOk);
    }

    public IndicatorConfigDialog(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // The same instance is saved with saveOptions after every OK.
        this.settings = ChartSettings.peekInstance();

        this.maxBars = DisplayUtil.dpToPx(200);
    }

    /**
     * Picks the one-, two- or three-field layout and binds the first n fields and their titles, so
     * titles needs at least n entries. Any n other than 1 or 2 inflates the three-field layout,
     * but only n equal to 3 binds its views.
     */
    View createDialogView(int n, String[] titles, Context context) {
        int layout = R.layout.dialog_config3;

        if (n == 1) {
            layout = R.layout.dialog_config1;
        }

        if (n == 2) {
            layout = R.layout.dialog_config2;
        }

        View view = LayoutInflater.from(context).inflate(layout, null);
        if (n == 1) {
            fields[0] = view.findViewById(R.id.field0);
            ((TextView) view.findViewById(R.id.title0)).setText(titles[0]);
        }

        if (n == 2) {
            fields[0] = view.findViewById(R.id.field0);
            ((TextView) view.findViewById(R.id.title0)).setText(titles[0]);

            fields[1] = view.findViewById(R.id.field1);
            ((TextView) view.findViewById(R.id.title1)).setText(titles[1]);
        }

        if (n == 3) {
            fields[0] = view.findViewById(R.id.field0);
            ((TextView) view.findViewById(R.id.title0)).setText(titles[0]);

            fields[1] = view.findViewById(R.id.field1);
            ((TextView) view.findViewById(R.id.title1)).setText(titles[1]);

            fields[2] = view.findViewById(R.id.field2);
            ((TextView) view.findViewById(R.id.title2)).setText(titles[2]);

            // The show-title check box is looked up only in the three-field layout.
            showTitleBox = view.findViewById(R.id.cbShowTitle);
        }
        return view;
    }

    /**
     * Returns 0 when the text does not parse, e.g. "abc" or an empty field. Every Throwable is
     * caught, so an unbound slot also gives 0. The range checks in applyDialogValues then decide
     * whether 0 is accepted.
     */
    float getFloatField(int index) {
        float n = 0;

        try {
            n = Float.parseFloat(fields[index].getText().toString());
        } catch (Throwable e) {
        }
        return n;
    }

    /**
     * Same fallback as getFloatField: "12" gives 12, while "12.5", "" or an unbound slot give 0,
     * which checks starting at 1 reject and checks starting at 0 accept.
     */
    int getIntField(int index) {
        int n = 0;

        try {
            n = Integer.parseInt(fields[index].getText().toString());
        } catch (Throwable e) {
        }
        return n;
    }

    /**
     * Parsing is handed to DataUtil.parseIntSafe; used for the MCDX show-RSI flag.
     */
    int getOptionField(int index) {
        return DataUtil.parseIntSafe(fields[index].getText().toString());
    }

    /**
     * Raw text, for values that are stored as strings or split into parts.
     */
    String getFieldText(int index) {
        return fields[index].getText().toString();
    }

    /**
     * Reads the fields of the dialog named by requestCode and checks each one against its own
     * range. Every value that passes is written, even when another field of the same dialog fails.
     * Each failure overwrites title and message, so only the last failing field is reported. Most
     * values go to ChartSettings fields and are persisted by the caller's saveOptions; some go
     * straight to Settings keys and are saved here.
     */
    void applyDialogValues() {
        DataUtil.logTrace("onDialogClicked 4");

        String title, message;
        title = message = null;

        if (requestCode == 13) {
            int n = getIntField(0);
            // Accepts 1 to 199 for both ADX periods; a blank field reads as 0 and is rejected.
            if (n < 1 || n >= 200) {
                title = "ADX error";
                message = "ADX value must be in range: 1 - 200";
            } else {
                this.settings.adxPeriod = n;
            }

            n = getIntField(1);
            if (n < 1 || n >= 200) {
                title = "ADX error";
                message = "ADX value must be in range: 1 - 200";
            } else {
                this.settings.dmiPeriod = n;
            }
        }

        if (requestCode == 19) {
            // Stored without a range check, so unparsable text sets the step to 0.
            float n = getFloatField(0);
            this.settings.zigzagStep = n;
        }

        if (requestCode == 38) {
            int n = getIntField(0);

            // Aroon period: 1 to 199.
            if (n < 1 || n >= 200) {
                title = "Aroon error";
                message = "Loopback value must be in range: 1 - 200";
            } else {
                this.settings.aroonPeriod = n;
            }
        }

        if (requestCode == 6) {
            int n = getIntField(0);
            float f = getFloatField(1);
            // Period accepts 1 to 199.
            if (n < 1 || n >= 200) {
                title = "Bollinger error";
                message = "Bollinger period must be in range 1 - 200";
            } else {
                this.settings.bollingerPeriod = n;
            }

            // The value 0.1 itself passes, because the float 0.1f widened to double is slightly
            // above the double 0.1. The upper bound is exclusive, so 5.0 is rejected.
            if (f < 0.1 || f >= 5) {
                title = "Bollinger error";
                message = "Deviation must be in range: 0.1 - 5.0";
            } else {
                this.settings.bollingerDeviation = f;
            }
        }

        if (requestCode == 17) {
            int n = getIntField(0);
            if (n < 3 || n >= 100) {
                title = "Chaikin error";
                message = "EMA values must be in range: 3 - 100";
            } else {
                // Only element 0 of each Chaikin EMA array is edited; both accept 3 to 99.
                this.settings.chaikinEma1[0] = n;
            }

            n = getIntField(1);
            if (n < 3 || n >= 100) {
                title = "Chaikin error";
                message = "EMA values must be in range: 3 - 100";
            } else {
                this.settings.chaikinEma2[0] = n;
            }
        }

        if (requestCode == 39) {
            int n = getIntField(0);
            if (n < 1 || n >= 200) {
                title = "Chaikin Flow Money error";
                message = "Period value must be in range: 1 - 200";
            } else {
                this.settings.cmfPeriod = n;
            }
        }

        if (requestCode == 33) {
            int n = getIntField(0);
            // Inclusive bounds here, so 200 is accepted.
            if (n < 1 || n > 200) {
                title = "William &R error";
                message = "Input value must be in range: 1 - 200";
            } else {
                this.settings.williamsPeriod = n;
            }
        }

        if (requestCode == 8) {
            int n = getIntField(0);
            // Each Ichimoku period has its own inclusive upper bound: 100, then 300, then 400.
            if (n < 1 || n > 100) {
                title = "Ichimoku error";
                message = "Period value must be in range: 1 - 100";
            } else {
                this.settings.ichimokuPeriod1 = n;
            }

            n = getIntField(1);
            if (n < 1 || n > 300) {
                title = "Ichimoku error";
                message = "Period value must be in range: 1 - 300";
            } else {
                this.settings.ichimokuPeriod2 = n;
            }

            n = getIntField(2);
            if (n < 1 || n > 400) {
                title = "Ichimoku error";
                message = "Period value must be in range: 1 - 400";
            } else {
                this.settings.ichimokuPeriod3 = n;
            }
        }

        if (requestCode == 9) {
            int n = getIntField(0);
            // MACD accepts fast 1 to 100, slow 3 to 300 and signal 3 to 100, all inclusive.
            if (n < 1 || n > 100) {
                title = "MACD error";
                message = "Fast loop back must be in range: 1 - 100";
            } else {
                this.settings.macdFast = n;
            }

            n = getIntField(1);
            if (n < 3 || n > 300) {
                title = "MACD error";
                message = "Slow loop back must be in range: 3 - 300";
            } else {
                this.settings.macdSlow = n;
            }

            n = getIntField(2);
            if (n < 3 || n > 100) {
                title = "MACD error";
                message = "Signal range should be: 1 - 100";
            } else {
                this.settings.macdSignal = n;
            }
        }

        if (requestCode == 15) {
            int n = getIntField(0);
            if (n < 1 || n > 200) {
                title = "MFI error";
                message = "MFI period must be in range: 1 - 200";
            } else {
                this.settings.mfiPeriods[0] = n;
            }

            n = getIntField(1);
            // A lower bound of 0 lets a blank EMA field store 0.
            if (n < 0 || n > 30) {
                title = "MFI error";
                message = "EMA value must be in range: 0 - 30";
            } else {
                this.settings.mfiEma = n;
            }
        }

        if (requestCode == 7) {
            float n = getFloatField(0);
            // The default 0.02 passes the 0.002 to 0.1 check; the max step must then fall within
            // 0.1 to 0.3.
            if (n < 0.002f || n > 0.1f) {
                title = "PSAR error";
                message = "Step period must be in range: 0.002 - 0.1";
            } else {
                this.settings.sarStep = n;
            }

            n = getFloatField(1);
            if (n < 0.1f || n > 0.3f) {
                title = "PSAR error";
                message = "Max step deviation must be in range: 0.1 - 0.3";
            } else {
                this.settings.sarMaxStep = n;
            }
        }

        if (requestCode == 18) {
            int n = getIntField(0);
            // Element 0 of rocPeriods takes 1 to 200; the ROC EMA takes 0 to 30.
            if (n < 1 || n > 200) {
                title = "ROC error";
                message = "ROS period must be in range: 1 - 200";
            } else {
                this.settings.rocPeriods[0] = n;
            }

            n = getIntField(1);
            if (n < 0 || n > 30) {
                title = "ROC error";
                message = "EMA must be in range: 0 - 30";
            } else {
                this.settings.rocEma = n;
            }
        }

        if (requestCode == 14) {
            int n = getIntField(0);
            // Element 0 of rsiPeriods takes 1 to 200; the RSI EMA takes 0 to 200.
            if (n < 1 || n > 200) {
                title = "RSI error";
                message = "RSI loop back must be in range: 1 - 200";
            } else {
                this.settings.rsiPeriods[0] = n;
            }

            n = getIntField(1);
            if (n < 0 || n > 200) {
                title = "RSI error";
                message = "EMA must be in range: 0 - 200";
            } else {
                this.settings.rsiEma = n;
            }
        }

        if (requestCode == 10) {
            int n = getIntField(0);
            // Fast stochastic %K and %D each take 1 to 200 inclusive.
            if (n < 1 || n > 200) {
                title = "StochasticF error";
                message = "Period %K must be in range: 1 - 200";
            } else {
                this.settings.fastStochK = n;
            }

            n = getIntField(1);
            if (n < 1 || n > 200) {
                title = "StochasticF error";
                message = "%D must be in range: 1 - 200";
            } else {
                this.settings.fastStochD = n;
            }
        }

        if (requestCode == 11) {
            int n = getIntField(0);
            // All three full-stochastic fields take 1 to 200; field 1 goes to fullStochSmooth and
            // field 2 to fullStochD.
            if (n < 1 || n > 200) {
                title = "Full Stochastic error";
                message = "%K must be in range: 1 - 200";
            } else {
                this.settings.fullStochK = n;
            }

            n = getIntField(1);
            if (n < 1 || n > 200) {
                title = "Full Stochastic error";
                message = "%D must be in range: 1 - 200";
            } else {
                this.settings.fullStochSmooth = n;
            }

            n = getIntField(2);
            if (n < 1 || n > 200) {
                title = "Full Stochastic error";
                message = "%D must be in range: 1 - 200";
            } else {
                this.settings.fullStochD = n;
            }
        }

        if (requestCode == 21) {
            // The single field holds four numbers separated by '/', e.g. "10/14/3/3" gives n=10,
            // k=14, d=3, dSlow=3; 14, 14, 3 and 3 are passed as each part's default. No range
            // check is made before packing.
            String s = getFieldText(0);
            int n = Settings.getPartAsInt(0, s, "[/]", 14);
            int k = Settings.getPartAsInt(1, s, "[/]", 14);
            int d = Settings.getPartAsInt(2, s, "[/]", 3);
            int dSlow = Settings.getPartAsInt(3, s, "[/]", 3);

            // Packed into one int stored under stochrsi_param; showStochasticRsiConfig unpacks it
            // with getByteAt positions 3 down to 0 in this same order.
            int p = DataUtil.packBytes(n, k, d, dSlow);
            Settings.putInt(p, "stochrsi_param");
            Settings.save();
        }

        if (requestCode == 52) {
            // Both strings are stored exactly as typed, without parsing.
            String s = getFieldText(0);
            Settings.putString(s, "banker_b_p_s");

            s = getFieldText(1);
            Settings.putString(s, "hotmoney_b_p_s");

            // The third field is stored as an integer flag.
            int opt = getOptionField(2);
            Settings.putInt(opt, "banker_show_rsi");
            Settings.save();
        }

        if (requestCode == 29) {
            int n = getIntField(0);
            // PVI EMA accepts 0 to 500 inclusive.
            if (n < 0 || n > 500) {
                title = "PVI property";
                message = "EMA must be in range: 0 - 500";
            } else {
                this.settings.pviEma = n;
            }
        }

        if (requestCode == 31) {
            int n = getIntField(0);
            // PVT EMA accepts 0 to 100 inclusive.
            if (n < 0 || n > 100) {
                title = "PVT property";
                message = "EMA must be in range: 0 - 100";
            } else {
                this.settings.pvtEma = n;
            }
        }

        if (requestCode == 32) {
            float f = getFloatField(0);
            // Constant accepts 0 to 10 inclusive, e.g. the 0.015 named in the dialog title.
            if (f < 0 || f > 10) {
                title = "CCI property";
                message = "The Constant mus be in range: 0 - 10";
            } else {
                this.settings.cciConstant = f;
            }

            int n = getIntField(1);
            // Period accepts 0 to 150 inclusive.
            if (n < 0 || n > 150) {
                title = "CCI property";
                message = "Loop back period must be in range: 0 - 150";
            } else {
                this.settings.cciPeriod = n;
            }
        }

        if (requestCode == 37) {
            int n = getIntField(0);
            // The difference period takes 1 to 100 and the sum period 1 to 250.
            if (n < 1 || n > 100) {
                title = "Mass Index property";
                message = "Loopback for difference must be in range: 1 - 100";
            } else {
                this.settings.massIndexDiffPeriod = n;
            }

            n = getIntField(1);
            if (n < 1 || n > 250) {
                title = "Mass Index property";
                message = "Loopback for summary must be in range: 1 - 250";
            } else {
                this.settings.massIndexSumPeriod = n;
            }
        }

        if (requestCode == 30) {
            int n = getIntField(0);
            // NVI EMA accepts 0 to 500 inclusive.
            if (n < 0 || n > 500) {
                title = "NVI property";
                message = "EMA must be in range: 0 - 500";
            } else {
                this.settings.nviEma = n;
            }
        }

        if (requestCode == 34) {
            int n = getIntField(0);
            // PVO accepts fast 1 to 100, slow 3 to 300 and signal 1 to 100.
            if (n < 1 || n > 100) {
                title = "PVO error";
                message = "Fast loop back must be in range: 1 - 100";
            } else {
                this.settings.pvoFast = n;
            }

            n = getIntField(1);
            if (n < 3 || n > 300) {
                title = "PVO error";
                message = "Slow loop back must be in range: 3 - 100";
            } else {
                this.settings.pvoSlow = n;
            }

            n = getIntField(2);
            if (n < 1 || n > 100) {
                title = "PVO error";
                message = "Signal range should be:1  - 100";
            } else {
                this.settings.pvoSignal = n;
            }
        }

        if (requestCode == 35) {
            float f = getFloatField(0);
            // The period is kept as a float, from 0 up to but not including 100.
            if (f < 0 || f >= 100) {
                title = "VSTOP error";
                message = "Loopback value must be in range: 0 - 100";
            } else {
                this.settings.vstopPeriod = f;
            }

            f = getFloatField(1);
            if (f < 0.1f || f > 10) {
                title = "VSTOP error";
                message = "Multiply value must be in rage: 0.1 - 10.0";
            } else {
                this.settings.vstopMultiplier = f;
            }
        }

        if (requestCode == 36) {
            int n = getIntField(0);
            // Strict bounds on both sides, so 1 to 99 is accepted for both ATR fields.
            if (n <= 0 || n >= 100) {
                title = "ATR error";
                message = "Loopback value must be in range: 0 - 100";
            } else {
                this.settings.atrPeriod = n;
            }

            n = getIntField(1);
            if (n <= 0 || n >= 100) {
                title = "ATR error";
                message = "EMA's loopback value must be in range: 0 - 100";
            } else {
                this.settings.atrEma = n;
            }
        }

        if (requestCode == 28) {
            int n = getIntField(0);
            // Period accepts 1 to 199, and each percentage from 0 up to but not including 30.
            if (n <= 0 || n >= 200) {
                message = "Period must be in range: 1-200";
                title = "Envelopes error";
            } else {
                this.settings.envelopePeriod = n;
            }

            float f = getFloatField(1);
            if (f < 0 || f >= 30) {
                message = "%SMA of line-1 must be in range: 0-30";
                title = "Envelopes error";
            } else {
                this.settings.envelopePercent1 = f;
            }

            f = getFloatField(2);
            if (f < 0 || f >= 30) {
                message = "%SMA of line-2 must be in range: 0-30";
                title = "Envelopes error";
            } else {
                this.settings.envelopePercent2 = f;
            }

            // Line 3 is read only from a dialog that shows its field.
            if (fields[3] != null) {
                f = getFloatField(3);
                if (f < 0 || f >= 30) {
                    message = "%SMA of line-3 must be in range: 0-30";
                    title = "Envelopes error";
                } else {
                    this.settings.envelopePercent3 = f;
                }
            }
        }

        if (requestCode == 12) {
            int n = getIntField(0);
            if (n < 0 || n > 100) {
                title = "L\u1ed7i SMA c\u1ee7a Volume";
                message = "SMA n\u1eb1m trong kho\u1ea3ng 0 -> 100";
            } else {
                // Written to a Settings key and saved at once rather than kept in ChartSettings; 0
                // to 100 accepted.
                Settings.putInt(n, "vol_sma");
                Settings.save();
            }
        }

        if (requestCode == 42) {
            int n = getIntField(0);
            // rs_period accepts 0 to 100 inclusive.
            if (n < 0 || n > 100) {
                title = "L\u1ed7i MA c\u1ee7a RS";
                message = "Period n\u1eb1m trong kho\u1ea3ng 0 -> 6*22";
            } else {
                Settings.putInt(n, "rs_period");
                Settings.save();
            }
        }

        if (requestCode == 50) {
            // Trailing days are stored without a range check, so a blank field stores 0.
            int trailingDays = getIntField(0);
            Settings.putInt(trailingDays, "g_trailing");
            Settings.save();
        }

        // Cleared before the error dialog opens, so a later call runs no branch until openConfig
        // sets a new id.
        requestCode = -1;

        // The error dialog gets this object as its ValueMatcher, so its events reach match.
        if (message != null)
            new DialogWrapper(context, this, title, message, "OK").show();
    }

    /**
     * Stores the chosen method's position in pivotMethod, so saved settings depend on this list's
     * order; it must match the methods list in showPivotPointsDialog, which reads pivotMethod back
     * as an index.
     */
    void showMethodMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        String[] options = new String[]{"Traditional (floor)", "Camarilla", "Woodie", "DeMark", "Fibonacci"};

        for (int i = 0; i < options.length; i++) {
            popup.getMenu().add(options[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String s = item.getTitle().toString();
                // Menu items carry only their title, so the chosen index is recovered by comparing
                // titles.
                for (int i = 0; i < options.length; i++) {
                    if (s.compareTo(options[i]) == 0) {
                        // Written straight to the shared instance when picked, before OK or
                        // Cancel; the button label is then read back from the stored value.
                        ChartSettings.peekInstance().pivotMethod = i;
                        ((Button) v).setText(options[ChartSettings.peekInstance().pivotMethod]);
                    }
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Same scheme as showMethodMenu: pivotPeriod holds 0 for "1 week" or 1 for "1 month", matching
     * the options list in showPivotPointsDialog.
     */
    void showPeriodMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        String[] options = new String[]{"1 week", "1 month"};

        for (int i = 0; i < options.length; i++) {
            popup.getMenu().add(options[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String s = item.getTitle().toString();
                // This loop stops at the first match; the titles are distinct, so the result is
                // the same as the method menu's full scan.
                for (int i = 0; i < options.length; i++) {
                    if (s.compareTo(options[i]) == 0) {
                        ChartSettings.peekInstance().pivotPeriod = i;
                        ((Button) v).setText(options[ChartSettings.peekInstance().pivotPeriod]);
                        break;
                    }
                }
                return true;
            }
        });

        popup.show();
    }

    void setFieldFloat(int index, float n) {
        // String concatenation uses Float.toString, e.g. 0.02f shows as "0.02" and 2.0f as "2.0".
        String s = "" + n;
        fields[index].setText(s);
    }

    void setFieldInt(int index, int n) {
        fields[index].setText("" + n);
    }

    void setFieldText(int index, String text) {
        fields[index].setText(text);
    }

    /**
     * Sets requestCode before the view is built so that OK runs the matching branch. Ids 19 and 13
     * are tested alone and the rest in two else-if chains; all ids differ, so at most one show
     * method runs. An id with no show method opens nothing but still replaces requestCode.
     */
    public void openConfig(int dialogId) {
        requestCode = dialogId;

        if (dialogId == 19) {
            showZigzagConfig();
        }

        if (dialogId == 13) {
            showAdxConfig();
        }

        if (dialogId == 38) {
            showAroonConfig();
        } else if (dialogId == 6)
            showBollingerConfig();
        else if (dialogId == 17)
            showChaikinOscillatorConfig();
        else if (dialogId == 39) {
            showChaikinMoneyFlowConfig();
        } else if (dialogId == 33)
            showWilliamsRConfig();
        else if (dialogId == 8)
            showIchimokuConfig();
        else if (dialogId == 9)
            showMacdConfig();
        else if (dialogId == 15)
            showMfiConfig();
        else if (dialogId == 7)
            showPsarConfig();
        else if (dialogId == 18)
            showRocConfig();
        else if (dialogId == 14)
            showRsiConfig();
        else if (dialogId == 10)
            showStochasticFastConfig();
        else if (dialogId == 11)
            showFullStochasticConfig();
        else if (dialogId == 21)
            showStochasticRsiConfig();
        else if (dialogId == 52)
            showMcdxConfig();
        else if (dialogId == 29)
            showPviConfig();
        else if (dialogId == 30)
            showNviConfig();
        else if (dialogId == 31)
            showPvtConfig();
        else if (dialogId == 32)
            showCciConfig();

        // Second chain, separate from the first; none of its ids appears above.
        if (dialogId == 36)
            showAtrConfig();
        else if (dialogId == 37)
            showMassIndexConfig();
        else if (dialogId == 35)
            showVolatilityStopConfig();
        else if (dialogId == 34)
            showPvoConfig();
        else if (dialogId == 28)
            showEnvelopesConfig();
        else if (dialogId == 40)
            showPivotPointsDialog();
        else if (dialogId == 12)
            showSmaConfig();
        else if (dialogId == 42)
            showRsConfig();
        else if (dialogId == 50)
            showTrailingConfig();
    }

    /**
     * Builds and shows the field dialog; the fields are bound when this returns, so each show
     * method fills them afterwards.
     */
    void showDialog(String title, int count, String[] titles, Context ctx) {
        View view = createDialogView(count, titles, ctx);
        DialogUtil.ActionCallback cb = new DialogUtil.ActionCallback() {
            @Override
            public void select(int result) {
                if (result == 1) {
                    // Copied because applyDialogValues resets requestCode to -1, and the Ichimoku
                    // check below still needs the old id.
                    int tmpRequestCode = requestCode;
                    applyDialogValues();
                    // Saved even when a value was rejected, so the accepted fields of the same
                    // dialog persist.
                    settings.saveOptions();
                    if (tmpRequestCode == 8) {
                        // Only the Ichimoku show method makes the box visible and sets its state.
                        boolean isShowTitle = showTitleBox.isChecked();
                        Settings.putBoolean(isShowTitle, "ichi_show_title");
                        Settings.save();
                    }

                    callback.onDialogResult(true);
                    // The config dialog closes even when an error dialog was just opened for a
                    // rejected value.
                    dialog.dismiss();
                }
            }
        };
        dialog = DialogUtil.showViewDialog(ctx, title, view, "OK", "Cancel", cb);
        dialog.show();
    }

    void showZigzagConfig() {
        showDialog("Zigzag config", 1, new String[]{"Zigzag step (%)"}, context);
        // Fields are filled only after showDialog, because that call binds them.
        setFieldFloat(0, this.settings.zigzagStep);
    }

    void showAdxConfig() {
        showDialog("ADX config", 2, new String[]{"ADX loop back", "DMI loop back"}, context);
        setFieldInt(0, (int) this.settings.adxPeriod);
        setFieldInt(1, (int) this.settings.dmiPeriod);
    }

    void showAroonConfig() {
        showDialog("Aroon config", 1, new String[]{"Aroon period"}, context);
        setFieldInt(0, (int) this.settings.aroonPeriod);
    }

    void showBollingerConfig() {
        showDialog("Bollinger config (14/2.0)", 2, new String[]{"Period", "Deviation"}, context);
        setFieldInt(0, (int) this.settings.bollingerPeriod);
        setFieldFloat(1, this.settings.bollingerDeviation);
    }

    void showChaikinOscillatorConfig() {
        showDialog("Chaikin Oscillator (3/5)", 2, new String[]{"EMA1 of ADL", "EMA2 of ADL"}, context);
        setFieldInt(0, (int) this.settings.chaikinEma1[0]);
        setFieldInt(1, (int) this.settings.chaikinEma2[0]);
    }

    void showChaikinMoneyFlowConfig() {
        showDialog("Chaikin Flow Money (14)", 1, new String[]{"CFM period"}, context);
        setFieldInt(0, this.settings.cmfPeriod);
    }

    void showWilliamsRConfig() {
        showDialog("William %R config (14)", 1, new String[]{"Period"}, context);
        setFieldInt(0, (int) this.settings.williamsPeriod);
    }

    void showIchimokuConfig() {
        showDialog("Ichimoku Kinko Hyo", 3, new String[]{"Period 1 (9)", "Period 2 (26)", "Period 3 (52)"}, context);
        // Only this dialog makes the check box visible; its checked state is saved under
        // ichi_show_title on OK.
        showTitleBox.setVisibility(View.VISIBLE);
        boolean isShowTitle = Settings.getBoolean("ichi_show_title", true);
        showTitleBox.setChecked(isShowTitle);

        setFieldInt(0, (int) this.settings.ichimokuPeriod1);
        setFieldInt(1, (int) this.settings.ichimokuPeriod2);
        setFieldInt(2, (int) this.settings.ichimokuPeriod3);
    }

    void showMacdConfig() {
        showDialog("MACD (12/26/9)", 3, new String[]{"MACD Fast", "MACD Slow", "MACD Signal"}, context);
        setFieldInt(0, (int) this.settings.macdFast); // 12
        setFieldInt(1, (int) this.settings.macdSlow); // 26
        setFieldInt(2, (int) this.settings.macdSignal); // 9
    }

    void showMcdxConfig() {
        showDialog("MCDX", 3, new String[]{"Period/Base/Sensitivity Banker", "Period/Base/Sensitivity HotMoney", "Show RSI (1: show; 0: hide)"}, context);
        String s = Settings.getString("banker_b_p_s", "50/50/1.5");
        setFieldText(0, s);

        s = Settings.getString("hotmoney_b_p_s", "40/30/0.7");
        setFieldText(1, s);

        int opt = Settings.getInt("banker_show_rsi", 0);
        // Shown as a number so getOptionField can read it back on OK.
        setFieldInt(2, opt);
    }

    void showMfiConfig() {
        showDialog("MFI config (14)", 2, new String[]{"Period", "EMA of MFI"}, context);
        setFieldInt(0, (int) this.settings.mfiPeriods[0]);
        setFieldInt(1, (int) this.settings.mfiEma);
    }

    void showPsarConfig() {
        showDialog("PSAR (0.02/0.2)", 2, new String[]{"Step period", "Max step deviation"}, context);
        setFieldFloat(0, this.settings.sarStep);
        setFieldFloat(1, this.settings.sarMaxStep);
    }

    void showPviConfig() {
        showDialog("PVI property", 1, new String[]{"EMA of PVI"}, context);
        setFieldInt(0, (int) this.settings.pviEma);
    }
    void showPvtConfig() {
        showDialog("VPT property", 1, new String[]{"EMA of PVT"}, context);
        setFieldInt(0, (int) this.settings.pvtEma);
    }
    void showNviConfig() {
        showDialog("NVI property", 1, new String[]{"EMA of NVI"}, context);
        setFieldInt(0, (int) this.settings.nviEma);
    }
    void showPvoConfig() {
        showDialog("PVO (12/26/9)", 3, new String[]{"Fast EMA", "Slow EMA", "PVO Signal"}, context);
        setFieldInt(0, (int) this.settings.pvoFast); // 12
        setFieldInt(1, (int) this.settings.pvoSlow); // 26
        setFieldInt(2, (int) this.settings.pvoSignal); // 9
    }
    void showVolatilityStopConfig() {
        showDialog("Volatility STOP (20/2.0)", 2, new String[]{"Average True Range Loopback", "Multiply ATR by"}, context);
        // Both values are float settings, so the period shows with a decimal, e.g. "20.0".
        setFieldFloat(0, this.settings.vstopPeriod);
        setFieldFloat(1, this.settings.vstopMultiplier);
    }


    void showAtrConfig() {
        showDialog("ATR property (14/5)", 2, new String[]{"Loop back period", "EMA period"}, context);
        setFieldInt(0, this.settings.atrPeriod);
        setFieldInt(1, this.settings.atrEma);
    }
    void showCciConfig() {
        showDialog("CCI property (0.015 / 20)", 2, new String[]{"Constant", "Loop back period"}, context);
        setFieldFloat(0, this.settings.cciConstant);
        setFieldInt(1, (int) this.settings.cciPeriod);
    }
    void showMassIndexConfig() {
        showDialog("Mass Index (9, 25)", 2, new String[]{"Loopback for difference", "Loopback for summary"}, context);
        setFieldInt(0, this.settings.massIndexDiffPeriod);
        setFieldInt(1, this.settings.massIndexSumPeriod);
    }
    /**
     * Uses its own layout with no text fields, and OK skips applyDialogValues. Period and method
     * change when picked from their menus; OK applies only the toggle, then saves and notifies.
     */
    void showPivotPointsDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_config_pivotpoints, null);

        // period
        final Button btn = view.findViewById(R.id.pp_period);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPeriodMenu(view);
            }
        });

        String[] options = new String[]{"1 week", "1 month"};
        // Stored values outside the list are reset to 0 before they index options, avoiding an
        // ArrayIndexOutOfBoundsException.
        if (ChartSettings.peekInstance().pivotPeriod < 0 || ChartSettings.peekInstance().pivotPeriod > 1)
            ChartSettings.peekInstance().pivotPeriod = 0;
        btn.setText(options[ChartSettings.peekInstance().pivotPeriod]);

        // Method
        final Button btnMethod = view.findViewById(R.id.pp_method);
        btnMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMethodMenu(view);
            }
        });

        String[] methods = new String[]{"Traditional (floor)", "Camarilla", "Woodie", "DeMark", "Fibonacci"};
        // Same guard for the five methods: any stored value outside 0 to 4 becomes 0.
        if (ChartSettings.peekInstance().pivotMethod < 0 || ChartSettings.peekInstance().pivotMethod > 4)
            ChartSettings.peekInstance().pivotMethod = 0;
        btnMethod.setText(methods[ChartSettings.peekInstance().pivotMethod]);

        // show label
        final ToggleButton lineLabel = view.findViewById(R.id.pp_line_label);
        // The toggle shows and edits ChartSettings.autoScroll.
        lineLabel.setChecked(ChartSettings.peekInstance().autoScroll);
        lineLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // done
        DialogUtil.ActionCallback cb = new DialogUtil.ActionCallback() {
            @Override
            public void select(int result) {
                if (result == 1) {

                    boolean isChecked = lineLabel.isChecked();
                    // Only the toggle is applied here; period and method were already written when
                    // chosen.
                    ChartSettings.peekInstance().autoScroll = isChecked;

                    settings.saveOptions();
                    callback.onDialogResult(true);
                    dialog.dismiss();
                }
            }
        };
        dialog = DialogUtil.showViewDialog(context, "Pivot Points", view, "OK", "Cancel", cb);
        dialog.show();
    }
    void showEnvelopesConfig() {
        showDialog("Moving Average Envelopes", 3, new String[]{"SMA period (14)", "%SMA of line 1 (2.5)", "%SMA of line 2 (5.0)"}, context);
        setFieldInt(0, (int) this.settings.envelopePeriod);
        setFieldFloat(1, this.settings.envelopePercent1);
        setFieldFloat(2, this.settings.envelopePercent2);
    }
    void showRsConfig() {
        // The count is 1, so only the first title is shown and bound.
        showDialog("RS config", 1, new String[]{"Period", "Period of MA"}, context);
        int rsPeriod = Settings.getInt("rs_period", 5);
        setFieldInt(0, rsPeriod);
    }

    void showSmaConfig() {
        showDialog("Draw SMA", 1, new String[]{"SMA (0: draw SMA)"}, context);
        int n = Settings.getInt("vol_sma", 0);
        setFieldInt(0, n);
    }
    void showTrailingConfig() {
        showDialog("Gravity energy setting", 1, new String[]{"Trailing days"}, context);
        int n = Settings.getInt("g_trailing", 10);
        setFieldInt(0, n);
    }

    void showRocConfig() {
        showDialog("ROC config (12)", 2, new String[]{"Period", "EMA of ROC"}, context);
        setFieldInt(0, (int) this.settings.rocPeriods[0]);
        setFieldInt(1, (int) this.settings.rocEma);
    }

    void showRsiConfig() {
        showDialog("RSI config (14)", 2, new String[]{"Period", "EMA of RSI"}, context);
        setFieldInt(0, (int) this.settings.rsiPeriods[0]);
        setFieldInt(1, (int) this.settings.rsiEma);
    }

    void showStochasticFastConfig() {
        showDialog("Stochastic Fast", 2, new String[]{"Look-back period %K (default 14)", "SMA period of fast %K (default 3)"}, context);
        setFieldInt(0, (int) this.settings.fastStochK);
        setFieldInt(1, (int) this.settings.fastStochD);
    }

    void showFullStochasticConfig() {
        showDialog("Full Stochastic", 3, new String[]{"Look-back period of %K (default: 14)", "Smooth %K with period (default 3)", "SMA of smoothed %K (default 3)"}, context);
        setFieldInt(0, (int) this.settings.fullStochK); // 14
        setFieldInt(1, (int) this.settings.fullStochSmooth); // 3
        setFieldInt(2, (int) this.settings.fullStochD); // 3
    }

    void showStochasticRsiConfig() {
        showDialog("Stochastic RSI", 1, new String[]{"14/14/3/3"}, context);

        // Falls back to a packed 14/14/3/3 when nothing is stored. Byte 3 is read as n and byte 0
        // as dSlow, so text saved as "10/14/3/3" is shown again as "10/14/3/3".
        int p3a = Settings.getInt("stochrsi_param", DataUtil.packBytes(14, 14, 3, 3));
        int n = DataUtil.getByteAt(p3a, 3);
        int k = DataUtil.getByteAt(p3a, 2);
        int d = DataUtil.getByteAt(p3a, 1);
        int dSlow = DataUtil.getByteAt(p3a, 0);

        // Rebuilds the slash-separated text that applyDialogValues splits on OK.
        String s = String.format("%d/%d/%d/%d", n, k, d, dSlow);

        setFieldText(0, s);
    }

    /**
     * Handles events from the error dialog. Action 125 with n of 1 applies, saves and notifies as
     * OK does; while requestCode is -1, as it is after applyDialogValues, no branch runs, so only
     * the save and the callback take effect. Action 126 clears requestCode and popup. Returns 0 in
     * every case.
     */
    @Override
    public int match(Object source, int action, int n, Object data) {
        if (action == 125 && n == 1) {
            applyDialogValues();
            settings.saveOptions();
            callback.onDialogResult(true);
        }

        if (action == 126) {
            DataUtil.logTrace("------dismiss dialog");
            requestCode = -1;
            popup = null;
        }

        return 0;
    }
}
