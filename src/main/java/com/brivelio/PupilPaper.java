/*
 * Draws a faint dashed grid every 20 dp across the view, dimmer in the light theme. The lines
 * start one grid step in, so none is drawn on the left or top edge.
 */
package com.brivelio;

import android.content.Context;
import android.util.AttributeSet;

import app.util.DisplayUtil;
import app.view.CanvasPainter;

import app.settings.Settings;

import xframe.ui.xDrawView;

public class PupilPaper extends xDrawView {
	public PupilPaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PupilPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void drawContent(CanvasPainter g) {
		int h = getH();
		int w = getW();

		float pixelsPerGridX = DisplayUtil.dpToPxFloat(20);
		float pixelsPerGridY = DisplayUtil.dpToPx(20);
		// Example: 1000 px wide at 50 px per 20 dp gives 20, so the vertical lines fall at 50
		// through 950.
		float lineCountX = w / pixelsPerGridX;
		float lineCountY = h / pixelsPerGridY;

		float dashPattern[] = { DisplayUtil.dpToPx(2), DisplayUtil.dpToPx(2), -1 };
		int value = Settings.isDarkTheme() ? 0x33808080 : 0x25808080;
		g.setColor(value);

		for (int i = 1; i < lineCountX; ++i) {
			float x = i * pixelsPerGridX;
			g.drawCustomDashedLine(x, 0, x, getH(), dashPattern, 0.5f);
		}

		for (int i = 1; i < lineCountY; ++i) {
			float y = i * pixelsPerGridY;
			g.drawCustomDashedLine(0, y, getW(), y, dashPattern, 0.5f);
		}
	}

}
