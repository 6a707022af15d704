/*
 * Draws a small price thumbnail for one symbol. ShareLoader fills preallocated 1000-slot arrays
 * with the series, and computeRange finds a padded min and max of the values. drawVolumeBars then
 * paints volume bars in the bottom band of the view, and fillLinePoints turns the latest bars into
 * a polyline. draw stores the symbol, canvas and view in fields that the other methods read, so it
 * must set them before calling those methods. One instance is shared through Settings, so its
 * fields and buffers carry over from one thumbnail to the next.
 */
package com.gartevik;

import app.util.DataUtil;

import app.view.CanvasPainter;

import app.settings.Settings;
import app.settings.ShareData;
import app.settings.ShareLoader;

import xframe.ui.xDrawView;

public class DrawChartDelegator {
	float[] values;
	protected int visibleCount;
	/**
	 * Holds x,y pairs at even and odd slots; the volume bars and the polyline both write into it.
	 */
	protected float[] pointBuffer;
	float maxValue, minValue;
	float[] ranges, closes, highs;
	int startIndex, endIndex, count, barCount;
	xDrawView view;
	
	CanvasPainter canvas; 
	String symbol;
	
	public DrawChartDelegator() {
		allocateBuffers();
	}

	static public void drawThumb(String symbol, CanvasPainter canvas, xDrawView view) {
		// one shared instance is cached under a fixed key
		DrawChartDelegator dchart = (DrawChartDelegator) Settings.getInstance().getValue("DrawAChartDelegator");
		if(dchart == null){
			dchart = new DrawChartDelegator();
			Settings.getInstance().setValue( dchart, "DrawAChartDelegator");
		}
		dchart.draw(symbol, canvas, view);
	}
	
	void draw(String symbol, CanvasPainter canvas, xDrawView view) {
		this.symbol = symbol;
		this.canvas = canvas;
		this.view = view;
		// With 78 bars, up to 79 points are shown. For example, count 200 gives endIndex 199,
		// startIndex 121 and visibleCount 79, while count 50 gives startIndex 0 and visibleCount
		// 50.
		barCount = 78;
		visibleCount = barCount + 1;
		computeRange();
		count = ShareLoader.getInstance().readSeries(symbol, barCount, highs, ranges, closes, values, volumes, volumeBuffer);
		
		// With fewer than three loaded points, nothing is drawn.
		if(count < 3)
			return;
		endIndex = count - 1;
		startIndex = endIndex - barCount;
		if(startIndex < 0)
			startIndex = 0;
		visibleCount = endIndex - startIndex + 1;
		// The volume bars must be painted before fillLinePoints runs, since both use pointBuffer
		// and the line overwrites the bar coordinates.
		drawVolumeBars(canvas);
		canvas.setColor(0xffa0a0a0);

		fillLinePoints(values, startIndex, pointBuffer, visibleCount, minValue, maxValue);
		canvas.drawPolyline(pointBuffer, visibleCount, 1.5f);
	} 

	void computeRange() {
		maxValue = 0;
		minValue = Float.MAX_VALUE;
		count = ShareLoader.getInstance().readSeries(symbol, barCount, highs, ranges, closes, values, volumes, volumeBuffer);
		if (count < 3)
			return;
		endIndex = count - 1;
		startIndex = endIndex - 78;
		if (startIndex < 0)
			startIndex = 0;
		// The range spans every loaded value, not just the visible window.
		for (int i = 0; i < count; i++) {
			if (values[i] < minValue)
				minValue = values[i];

			if (values[i] > maxValue)
				maxValue = values[i];
		}
		// widen the range by a tenth on each side
		float delta = maxValue - minValue;
		// For example, values from 10 to 20 give delta 1 and a range of 9 to 21.
		delta /= 10;
		maxValue += delta;
		minValue -= delta;
	}

	public void allocateBuffers() {
		values = new float[1000];
		closes = new float[1000];
		highs = new float[1000];
		ranges = new float[1000];
		volumes = new int[1000];
		volumeBuffer = new int[1000];
		pointBuffer = new float[1000];
	}

	protected void fillLinePoints( float[] values, int valueIndex, float[] output, int count,
			float minValue, float maxValue) {
		// the scale is taken from the computed range fields
		float dy = view.getH() / (this.maxValue - this.minValue);

		// The x step divides the width, less a 1 dp pad, by the number of visible points, and the
		// short casts truncate coordinates to whole pixels. Example: height 100 and range 9 to 21
		// give dy of about 8.33, so value 15 lands at y 50.
		int pad = (int) DataUtil.dpToPxRounded(1);
		float w = view.getW() - pad;
		float stepX = w / (endIndex-startIndex+1);
		
		for (int i = 0; i < count; i++) {
			output[i * 2 + 0] = (short) (stepX * i);
			output[i * 2 + 1] = (short) ( view.getH() - (values[i + valueIndex] - this.minValue) * dy);
		}
	}

	int volumes[];
	int volumeBuffer[];

	void drawVolumeBars(CanvasPainter canvas) {
		// The volume band takes the bottom 1/3.3 of the height, and each bar is two thirds of a
		// step wide, centred on its point.
		int height = (int) (view.getH() / 3.3F);
		int colorUp = 0xff00c000;
		int colorDown = 0xffa00000;
		int pad = (int) DataUtil.dpToPxRounded(1);
		float w = view.getW() - pad;
		double dx = w / visibleCount;
		float barWidth = w / visibleCount * 2.0f / 3.0f;

		long maxValue = 0;
		long minValue = -1;
		for (int i = startIndex; i <= endIndex; i++) {
			int vol = volumes[i];
			if (minValue == -1) {
				minValue = vol;
			}
			if (maxValue < vol)
				maxValue = vol;
			if (minValue > vol)
				minValue = vol;
		}
		// If every volume in the window is zero, no bars are drawn.
		if (maxValue == 0)
			return;
		// Bar heights scale from the window's smallest volume to its largest, so the smallest
		// volume gets a zero-height bar.
		double dy = (float) height / (maxValue - minValue);

		// points:
		for (int i = 0; i < visibleCount; i++) {
			int dataIndex = startIndex + i;
			pointBuffer[i * 2] = (float)(dx * i - barWidth / 2);
			pointBuffer[i * 2 + 1] = (float)(height - (volumes[dataIndex] - minValue) * dy);
		}

		canvas.setColor(0xff00ff00);
		view.getH();
		int y0 = (int) (view.getH() - height);

		for (int i = 0; i < visibleCount; i++) {
			// A bar takes colorUp when the value rose from the previous one, colorDown when it
			// fell, and a third colour when unchanged. The first loaded bar keeps the colour set
			// above.
			if (startIndex + i > 0) {
				if (values[startIndex + i] > values[startIndex + i - 1])
					canvas.setColor(colorUp);
				else if (values[startIndex + i] < values[startIndex + i - 1])
					canvas.setColor(colorDown);
				else
					canvas.setColor(0xffa08000);
			}

			// The y values are relative to the band, so adding y0 places each bar's top, and
			// height minus y stretches it down to the view's bottom.
			canvas.fillRect(pointBuffer[i * 2 + 0], y0 + pointBuffer[i * 2 + 1], barWidth, height - pointBuffer[i * 2 + 1]);
		}
	}

}
