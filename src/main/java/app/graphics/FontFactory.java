/*
 * Builds a ChartOptions from a style code and a size in scaled pixels; a size of 12 at a
 * scaledDensity of 2 becomes 24 pixels of text.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Makes the chart text styles: style 2 is bold, the others plain; size is in scaled pixels.
 */
public class FontFactory {
    public static ChartOptions create(Context context, int style, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style == 2 ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size * context.getResources().getDisplayMetrics().scaledDensity);
        return new ChartOptions(paint);
    }
}
