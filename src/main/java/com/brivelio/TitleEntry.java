/*
 * Holds one chart title line: its text and the colour to draw it in.
 */
package com.brivelio;

public class TitleEntry {
    public String text;
    public int color;

    public TitleEntry(String text, int color) {
        this.text = text;
        this.color = color;
    }
}
