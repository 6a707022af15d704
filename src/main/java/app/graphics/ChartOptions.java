/*
 * Wraps a Paint and turns its float font metrics into whole-pixel measures for laying out chart
 * text; every measure rounds up, so a box sized from them is never smaller than what the Paint
 * reports.
 */
package app.graphics;

import android.graphics.Paint;

import java.util.Vector;

/**
 * A text style of the charts and widgets: the Paint that draws the text, and the measures that
 * laying the text out needs.
 */
public class ChartOptions {
    final Paint paint;

    public ChartOptions(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * From the top of a line to its baseline.
     */
    public int getOffset() {
        // ascent is negative above the baseline, so it is negated first; an ascent of -11.2 gives
        // 12.
        return (int) Math.ceil(-paint.ascent());
    }

    /**
     * The height of one line of text.
     */
    public int getHeight() {
        return (int) Math.ceil(paint.descent() - paint.ascent());
    }

    /**
     * The width of the text in pixels.
     */
    public int measure(String text) {
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a word wider than that stands on a
     * line of its own.
     */
    public Vector<String> wrapText(String text, int width) {
        Vector<String> lines = new Vector<String>();
        String line = "";
        for (String word : text.split(" ")) {
            // Consecutive spaces yield empty words, which are kept, and empty text yields a single
            // empty line.
            String longer = line.length() == 0 ? word : line + " " + word;
            // A non-empty line is pushed out only when the next word would overflow it, so a first
            // word always stays, even when it is wider than width.
            if (line.length() > 0 && measure(longer) > width) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        lines.add(line);
        return lines;
    }
}
