/*
 * Fills one reused list row from a PriceRecord and the StockEntry found on the board named by the
 * record's name, keyed by its code. Most views are looked up by id and written only if the layout
 * has them, so one binder serves row layouts that carry different sets of views. Views whose
 * visibility or content depends on the data are reset on every bind because rows are recycled.
 * Colours come from ChartSettings.peekInstance(), and the static helpers format numbers and set
 * text without failing on missing ids.
 */
package com.draravik;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.settings.ChartSettings;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.model.StockEntry;
import app.util.DataUtil;

import com.brivelio.DraravikView;
import com.gartevik.ShareThumbView;

import java.util.Locale;

import stockchart.framework.R;

public class DraravikRowBinder {

    /**
     * The StockEntry may be null; then the company name stays hidden and the sort cell is left as
     * it was.
     */
    public static void bindRow(View row, PriceRecord item) {
        StockEntry se = DraraVik.getBoard(item.getName()).getRow(item.getCode());

        // Both views are hidden before the check so a recycled row that showed a name for a '^'
        // code does not keep it for another code. The separator is assumed to exist whenever
        // tvCompanyName does.
        if (row.findViewById(R.id.tvCompanyName) != null) {
            row.findViewById(R.id.vCompanyNameSeperator).setVisibility(View.GONE);
            row.findViewById(R.id.tvCompanyName).setVisibility(View.GONE);
            // codes starting with '^' show the company name
            if (se != null && se.code.length() > 0 && se.code.charAt(0) == '^') {
                String description = item.getDescription();
                if (description != null) {
                    TextView tvCompanyName = (TextView) row.findViewById(R.id.tvCompanyName);
                    tvCompanyName.setVisibility(View.VISIBLE);
                    row.findViewById(R.id.vCompanyNameSeperator).setVisibility(View.VISIBLE);
                    tvCompanyName.setText(description);
                }
            }
        }
        TextView tvCode = (TextView) row.findViewById(R.id.row_code);
        if (tvCode != null) {
            tvCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            String code = item.getCode();
            // Only the part before the first dot is shown, e.g. "ABC.XY" shows "ABC"; with no dot,
            // or a dot at index 0, the full code is kept.
            if (code.indexOf('.') > 0)
                tvCode.setText(code.substring(0, code.indexOf('.')));
            else
                tvCode.setText(item.getCode());
        }

        TextView marketName = (TextView) row.findViewById(R.id.marketName);
        if (marketName != null) {
            marketName.setText(item.getName());
        }

        ViewGroup candleContainer = (ViewGroup) row.findViewById(R.id.row_candle);
        if (candleContainer != null) {
            DraravikView candleView;
            // The container's tag caches its single DraravikView, so reusing the row rebinds
            // that view instead of adding another one.
            if (candleContainer.getTag() != null) {
                candleView = (DraravikView) candleContainer.getTag();
            } else {
                candleView = new DraravikView(row.getContext());
                candleContainer.addView(candleView);
                candleContainer.setTag(candleView);
            }
            candleView.setDraravikItem(item);
        }

        // One colour, chosen by ChartSettings from getPrevClose, is shared by the price, change
        // and percent cells so the three always match.
        ChartSettings s = ChartSettings.peekInstance();
        int trendColor = s.colorForValue(item.getPrevClose());

        setTextAndColor(row, R.id.row_price, DataUtil.formatAdaptive(item.getHighPrice()), trendColor);
        setTextAndColor(row, R.id.row_inc_price, DataUtil.formatAdaptiveBy(item.getPrevClose(), item.getHighPrice()), trendColor);
        setTextAndColor(row, R.id.row_inc_percent, String.format(Locale.US, "%.2f%%", item.getAskPrice()), trendColor);

        if (row.findViewById(R.id.row_hi) != null) {
            // The high and low cells are coloured by their own value minus getRange, not by the
            // row's trend colour; row_lo is filled only when row_hi exists.
            int hiColor = ChartSettings.peekInstance().colorForValue(item.getPrice() - item.getRange());
            setTextAndColor(row, R.id.row_hi, formatChange(item.getPrice()), hiColor);
            int loColor = ChartSettings.peekInstance().colorForValue(item.getCurrentPrice() - item.getRange());
            setTextAndColor(row, R.id.row_lo, formatChange(item.getCurrentPrice()), loColor);
        }
        // Volume is scaled by 1000 before abbreviation, the same scaling the snapshot header uses.
        if (row.findViewById(R.id.row_volume) != null)
            setTextById(row, R.id.row_volume, DataUtil.formatAbbreviated(item.getVolume() * 1000.0));

        if (se != null && row.findViewById(R.id.row_sort_param) != null) {
            TextView tvSortParam = (TextView) row.findViewById(R.id.row_sort_param);
            // A null rankText clears the cell rather than leaving a recycled row's old text.
            String sortParam = se.rankText;
            if (sortParam != null)
                tvSortParam.setText(sortParam);
            else
                tvSortParam.setText("");
        }

        if (row.findViewById(R.id.row_history_snapshot) != null) {
            FrameLayout thumbHolder = (FrameLayout) row.findViewById(R.id.row_history_snapshot);
            // The thumbnail is rebuilt on every bind: any earlier ShareThumbView, found by its
            // defaultCode tag, is removed first so the holder never gains a second one, and the
            // new view is marked dirty.
            View oCurrentView = thumbHolder.findViewWithTag(ShareThumbView.defaultCode);
            if (oCurrentView != null) {
                thumbHolder.removeView(oCurrentView);
            }

            ShareThumbView histView = new ShareThumbView(thumbHolder.getContext());
            histView.setTag(ShareThumbView.defaultCode);
            histView.setData(item.getCode(), item.getName());
            histView.dirty = true;
            thumbHolder.addView(histView);
            // The new thumbnail becomes the holder's last child; bringing the volume view to the
            // front of its parent keeps it drawn above the other children there.
            View volume = row.findViewById(R.id.row_volume);
            if (volume != null) volume.bringToFront();
        }
    }

    /**
     * Chooses decimals from the first two fraction digits, truncated by the int cast and taken
     * from the absolute value: 12.0 gives sc 0 and "12", 12.5 gives sc 50 and "12.5", 12.34 gives
     * sc 34 and "12.34", and 12.01 gives sc 1 and "12.0".
     */
    static String formatChange(float value) {
        int sc = (int) Math.abs(value * 100) % 100;
        if (sc % 10 == 0)
            return sc > 0 ? String.format(Locale.US, "%.1f", value) : String.format(Locale.US, "%.0f", value);
        return sc > 1 ? String.format(Locale.US, "%.2f", value) : String.format(Locale.US, "%.1f", value);
    }

    /**
     * Does nothing when the layout has no view with that id, as setTextAndColor below also does.
     */
    static void setTextById(View container, int id, String text) {
        TextView tv = (TextView) container.findViewById(id);
        if (tv != null)
            tv.setText(text);
    }

    static void setTextAndColor(View container, int id, String text, int color) {
        TextView tv = (TextView) container.findViewById(id);
        if (tv != null) {
            tv.setText(text);
            tv.setTextColor(color);
        }
    }

}
