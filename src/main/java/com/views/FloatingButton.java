/*
 * Pairs a view with a fixed string key; the view is used only to set or remove its click handler.
 */
package com.views;

import android.view.View;

/**
 * A floating button of a screen, named by its key; what a tap does can be set and cleared.
 */
public class FloatingButton {
    final View view;
    public final String key;

    public FloatingButton(View view, String key) {
        this.view = view;
        this.key = key;
    }

    public void setListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void clearListener() {
        view.setOnClickListener(null);
    }
}
