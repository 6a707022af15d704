/*
 * Holds one guide topic: a title, an asset image path, step text, and a selected flag that starts
 * false and sets the row color.
 */
package com.valvatec;

public class GuideItem {
    public String title;
    public String imagePath;
    public String description;
    public boolean selected;
    public GuideItem(String title, String image, String description){
        this.title = title;
        this.imagePath = image;
        this.selected = false;
        this.description = description;
    }
}
