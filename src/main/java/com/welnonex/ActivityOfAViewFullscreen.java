/*
 * Shows the View held in the static pendingView inside the common layout and, if that view
 * implements FullscreenAttachable, hands it the activity. onCreate then clears pendingView, so the
 * next launch starts empty.
 */
package com.welnonex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import stockchart.framework.R;

public class ActivityOfAViewFullscreen extends Activity {
	public static interface FullscreenAttachable {
		void onAttach(ActivityOfAViewFullscreen activity);
	}

	static View pendingView; // temporarily data use when created activity

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		if (pendingView != null)
			((ViewGroup) findViewById(R.id.view_container)).addView(pendingView);

		if (pendingView instanceof FullscreenAttachable)
			((FullscreenAttachable) pendingView).onAttach(this);
		pendingView = null;
	}
}
