/*
 * Wraps the platform progress dialog; renew builds a second overlay on the same context with a
 * fixed wait message and the given cancel setting, and shows it at once.
 */
package com.viewlibs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A busy dialog shown over a screen while data loads.
 */
public class ProgressOverlay extends ProgressDialog {
    public ProgressOverlay(Context context) {
        super(context);
    }

    /**
     * Shows a new overlay of the same screen, which the caller keeps in place of this one.
     */
    public ProgressOverlay renew(boolean cancelable) {
        // The call leaves this instance as it is, so dismissing the old overlay stays with the
        // caller.
        ProgressOverlay overlay = new ProgressOverlay(getContext());
        overlay.setMessage("Please wait...");
        overlay.setCancelable(cancelable);
        overlay.show();
        return overlay;
    }
}
