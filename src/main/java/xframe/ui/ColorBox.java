/*
 * Builds a plain solid-colour widget, backed by its own touch view, that is coloured and sized in
 * one factory call.
 */
package xframe.ui;

import android.content.Context;

import app.view.ValueMatcher;

public class ColorBox extends WidgetItem {
    public ColorBox(Context ctx, ValueMatcher listener) {
        super(ctx, listener, true);
    }

    public static ColorBox createColorBox(Context ctx, int width, int height, int color) {
        ColorBox box = new ColorBox(ctx, null);
        box.setBackgroundColor(color);
        box.setSize(width, height);
        return box;
    }
}
