/*
 * Wraps an AlertDialog with a single positive button and reports its outcome to a ValueMatcher. A
 * button press sends code 125 with 1 for positive, 2 for negative or the raw button constant
 * otherwise, and then code 126 with 0. With a null listener nothing is reported. The dialog is
 * built once in the constructor, and show and dismiss act on that same instance.
 */
package xframe.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.util.DataUtil;
import app.view.ValueMatcher;

public class DialogWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    int result = 0;
    AlertDialog dialog;
    ValueMatcher listener;

    public DialogWrapper(Context context, ValueMatcher listener, String title, String message, String positiveName) {
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveName, this);
        builder.setOnCancelListener(this);
        dialog = builder.create();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        getDialog().dismiss();
    }

    public void show() {
        getDialog().show();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        DataUtil.logTrace("------onCancel(DialogInterface dialog)");
        if (listener != null) {
            // A cancel, for example through the back key, sends only the 126 report that also
            // follows every button press.
            listener.match(this, 126, 0, null);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null)
            return;
        DataUtil.logTrace("onDialogClicked 1: button=" + which);
        // DialogInterface button constants are negative, so they are mapped to 1 and 2 before
        // reporting.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.match(this, 125, 1, null);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.match(this, 125, 2, null);
        } else {
            listener.match(this, 125, which, null);
        }
        if (listener != null) {
            listener.match(this, 126, 0, null);
        }
    }
}
