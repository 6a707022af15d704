/*
 * Reads the screen's DisplayMetrics on the first init call and keeps them in a static field. From
 * them it derives the xdpi scale factor and the width and height size buckets. Every getter and
 * conversion reads this cached state, so init must run before any of them.
 */
package app.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtil {
	public static int screenWidthBucket = 1, screenHeightBucket = 1;
	public static float xdpi = 1f, densityDpi = 1f;
	static DisplayMetrics metrics;
	
	public static int getHeightPixels() {
		return metrics.heightPixels;
	}

	public static int getWidthPixels() 	{
		return metrics.widthPixels;
	}

	public static int getHeightDp() {
		return (int) (metrics.heightPixels / metrics.density);
	}
	
	public static int getWidthDp() {
		float pixels = metrics.widthPixels, dpi = metrics.densityDpi;
		if (dpi == 0)
			dpi = 160f;

		// turns the raw xdpi into a scale factor relative to 163 dpi
		xdpi = metrics.xdpi / 163;

		return (int) (pixels / dpi * 160);
	}

	public static void init(Activity main) {
		initMetrics(main);
	}
	
	/**
	 * Later calls do nothing once metrics is set. xdpi is first stored raw, then getWidthDp turns
	 * it into the ratio that dpToPx and toScaledPx use. For example, 1080 px at 420 dpi is 411 dp,
	 * which falls in bucket 320.
	 */
	static void initMetrics(Activity activity) {
		if (metrics == null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			metrics = displayMetrics;
			DisplayUtil.densityDpi = metrics.densityDpi;
			DisplayUtil.xdpi = metrics.xdpi;
			int val = getWidthDp();
			if (val < 300)
				screenWidthBucket = 240;
			else if (val >= 300 && val <= 450)
				screenWidthBucket = 320;
			else if (val < 550)
				screenWidthBucket = 480;
			else if (val < 700)
				screenWidthBucket = 600;
			else if (val < 860)
				screenWidthBucket = 800;
			else
				screenWidthBucket = 1200;
			
			val = getHeightDp();
			if (val < 300)
				screenHeightBucket = 240;
			else if (val >= 300 && val <= 450)
				screenHeightBucket = 320;
			else if (val < 550)
				screenHeightBucket = 480;
			else if (val < 700)
				screenHeightBucket = 600;
			else if (val < 860)
				screenHeightBucket = 800;
			else
				screenHeightBucket = 1200;
		}
	}
	
	/**
	 * Adding 0.5 before the int cast rounds a non-negative result to the nearest pixel.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * xdpi + 0.5f);
	}

	public static float dpToPxFloat(float dp) {
		return dp * metrics.density + 0.5f;
	}

	public static float toScaledPx(float dp) {
		return dp * xdpi;
	}
}
