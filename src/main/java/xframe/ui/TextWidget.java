/*
 * Sizes text lazily through a ChartOptions measurer. setText and setTextMode clear the measured
 * flag, and the next getWidth or getHeight runs measure once. Mode 0 fits a single line, and mode
 * 1 wraps the text to maxWidth and stacks the lines. measure pushes the result into the layout
 * through setSize, so a measurer must be set before any size is read.
 */
package xframe.ui;

import android.content.Context;

import java.util.Vector;

import app.graphics.ChartOptions;
import app.view.ValueMatcher;

public class TextWidget extends WidgetItem {
    protected String text;
    protected int textMode, textColor = 0x010101, backgroundColor = 0x010101, fontSize = 20, padding = 0,
            shadowColor = 0x010101, borderColor = 0xFF000000;
    protected short textWidth = 0;
    public int maxWidth = 0;
    protected boolean measured = false;
    protected ChartOptions textMeasurer;
    int lineGap = 0;            //extra gap

    protected Vector lines;

    public void setText(String t, ChartOptions tm) {
        text = t;
        textMeasurer = tm;
        measured = false;
        invalidateView();
    }

    public static TextWidget createTextWidget(Context ctx, String text, ChartOptions tm) {
        TextWidget tw = new TextWidget(ctx, null);
        tw.setText(text, tm);
        tw.setTextMode(0);
        return tw;
    }

    public void measure() {
        if (measured) {
            return;
        }
        measured = true;
        if (textMode == 0) {
            textWidth = (short) textMeasurer.measure(text);
            // A single line adjusts sizes only when at least one of them is unset (zero or
            // negative), and each one only grows. Example: unset sizes, text 80 wide, line height
            // 18 and lineGap 2 give 80x20.
            if (width <= 0 || height <= 0) {
                if (width < textWidth)
                    width = textWidth;
                int th = textMeasurer.getHeight() + lineGap;
                if (height < th)
                    height = th;
            }
        }
        if (textMode == 1) {
            // When maxWidth is unset, the current width caps the wrap.
            if (maxWidth <= 0)
                maxWidth = width;
            lines = textMeasurer.wrapText(text, maxWidth);
            // Example: 3 wrapped lines at line height 18 plus lineGap 2 give a height of 60.
            if (height <= 0)
                height = lines.size() * (textMeasurer.getHeight() + lineGap);
        }
        setSize(width, height);
    }

    public TextWidget(Context ctx, ValueMatcher listener) {
        super(ctx, listener, true);
        textMode = 0;
        measured = false;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setTextMode(int  mode){
        this.textMode = mode;
        measured = false;
    }
    @Override
    public int getHeight() {
        if (!measured) {
            measure();
        }
        return height;
    }
    @Override
    public int getWidth() {
        if (!measured) {
            measure();
        }
        return width;
    }
}
