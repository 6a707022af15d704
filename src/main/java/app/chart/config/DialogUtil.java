/*
 * Builds and shows AlertDialogs for the config screens: a one-line text prompt, a message with up
 * to two buttons, and a dialog wrapped around any given view. Button presses go back through
 * InputCallback or ActionCallback. The message and view dialogs also return the shown dialog, so
 * the caller can dismiss it from its own listeners, as the group and indicator dialogs do.
 */
package app.chart.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class DialogUtil {
    public static void showInputDialog(Activity parent, String title, String positiveText, String negativeText, InputCallback callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
        alertDialog.setTitle(title);

        final EditText input = new EditText(parent);
        input.setSingleLine();
        input.requestFocus();
        alertDialog.setView(input);

        alertDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, with no trimming; an empty field gives
                        // submit an empty string.
                        String content = input.getText().toString();
                        callback.submit(content);
                    }
                });

        alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // callback.cancel is reached only through this button. Closing the dialog with
                // back sets off no cancel listener, so cancel is not called then.
                dialog.cancel();
                callback.cancel();
            }
        });

        AlertDialog dlg = alertDialog.create();
        // Asks for the soft keyboard to show when the dialog window opens, so typing can start at
        // once.
        dlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    public static AlertDialog showMessageDialog(Context parent, String title, String message, final String positiveText, final String negativeText, final ActionCallback callback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // A null label leaves that button out. Passing null for both gives a dialog with no
        // buttons, which is closed by back or by the caller.
        if(positiveText != null){
            alertDialog.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            // A positive press reports 1 and a negative press reports 2; with a
                            // null callback the buttons only close the dialog.
                            if(callback != null)callback.select(1);
                        }
                    });
        }

        if(negativeText != null){
            alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(callback != null)callback.select(2);
                }
            });
        }

        AlertDialog dlg = alertDialog.create();
        dlg.show();
        return dlg;
    }
    /**
     * Follows the same button rules as showMessageDialog, but shows the content view where the
     * message would be.
     */
    public static AlertDialog showViewDialog(Context parent, String title, View content, final String positiveText, final String negativeText, final ActionCallback callback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
        alertDialog.setTitle(title);
        alertDialog.setView(content);
        if(positiveText != null){
            alertDialog.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            if(callback != null)callback.select(1);
                        }
                    });
        }

        if(negativeText != null){
            alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(callback != null)callback.select(2);
                }
            });
        }

        AlertDialog dlg = alertDialog.create();
        dlg.show();
        return dlg;
    }
    public interface InputCallback{
        void submit(String text);
        void cancel();
    }

    public interface ActionCallback{
        /**
         * button is 1 for the positive button and 2 for the negative one.
         */
        void select(int button);
    }
}
