/*
 * A FrameLayout with only the constructor that layout inflation uses, and no behavior of its own.
 */
package com.viewlibs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that a layout file declares.
 */
public class FrameLayoutAspect extends FrameLayout {
    public FrameLayoutAspect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
