/*
 * A chart view that paints its base content and then a price thumbnail for the stored symbol
 * through the shared DrawChartDelegator. setData records the symbol and period for the next draw,
 * but only the symbol reaches the drawing.
 */
package com.gartevik;

import android.content.Context;
import android.util.AttributeSet;

import app.view.CanvasPainter;

import xframe.ui.xDrawView;

public class ShareThumbView extends xDrawView {	
	static public int defaultCode = 1155;
	String symbolName;
	String periodName;
	int paddingRight;
	public boolean dirty = false;
	
	public ShareThumbView(Context context) {
		super(context);
	}

	public ShareThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShareThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void drawContent(CanvasPainter canvas) {
		super.drawContent(canvas);
		DrawChartDelegator.drawThumb(symbolName, canvas, this);
	}
	
	public void setData(String symbol, String periodName) {
		this.symbolName = symbol;
		this.periodName = periodName;
	}
	
	public void setPaddingRight(int padding) {
		this.paddingRight = padding;
	}
	
}
