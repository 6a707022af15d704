/*
 * Opens a DialogPlus bottom sheet that shows an adapter's rows with an optional header and footer,
 * and reports the tapped view's id to a SelectionListener. showSheet inflates the header and
 * footer from layout ids and hands them to showSheetWithViews, which builds the sheet. The adapter
 * must set each row's view id, as MenuAdapter and FixedMenuAdapter do, because that id is what
 * onSelect receives.
 */
package app.chart.config;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import stockchart.framework.R;

public class SheetDialogHelper {
    public interface SelectionListener{
        void onSelect( int menuId );
    }


    public static void showSheet(Activity parent, int title, BaseAdapter adapter, int headerId, int footerId, final SelectionListener listener){
        View header = null;
        // A headerId of 0 means no header. footerId has no such check and must name a layout.
        if( headerId != 0 ) header = parent.getLayoutInflater().inflate(headerId, null );
        View footer = parent.getLayoutInflater().inflate(footerId, null );
        showSheetWithViews(parent, title, adapter, header,footer,listener );
    }
    public static void showSheetWithViews(Activity parent, int title, BaseAdapter adapter, View header, View footer, final SelectionListener listener){
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus sheetDialog, View v) {
                // Clicks on header or footer views arrive here. action_cancel only closes the
                // sheet; any other id is reported before the sheet closes.
                if( v.getId() != R.id.action_cancel ){
                    listener.onSelect(v.getId());
                    sheetDialog.dismiss();
                }
                else{
                    sheetDialog.dismiss();
                }
            }
        };

        OnItemClickListener itemListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus sheetDialog, Object item, View view, int position) {
                // A row tap reports the row view's id, not its position.
                listener.onSelect(view.getId());
                sheetDialog.dismiss();
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(parent);
        builder.setContentHolder(new GridHolder(title));
        if( header != null ) builder.setHeader( header );
        if( footer != null ) builder.setFooter( footer );
        builder.setGravity(Gravity.BOTTOM);
        builder.setExpanded(false);
        // Because the sheet is cancelable, it can be closed without a tap, and then onSelect is
        // not called.
        builder.setCancelable(true);
        builder.setAdapter(adapter);
        builder.setOnClickListener(clickListener);
        builder.setOnItemClickListener(itemListener);
        builder.setContentWidth(GridLayout.LayoutParams.MATCH_PARENT);
        builder.setContentHeight(GridLayout.LayoutParams.WRAP_CONTENT);
        builder.setContentBackgroundResource(R.color.color_sheet_background );


        DialogPlus sheetmenu = builder.create();
        sheetmenu.show();
    }
}
