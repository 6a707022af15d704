/*
 * Plain mutable record; callers set and read its public fields directly.
 */
package com.views;

/**
 * One button of the chart toolbar: its command id, icon, label and on/off flag.
 */
public class ButtonItem {
    public int id;
    public int icon;
    public String label;
    public boolean checked;
}
