/*
 * Hosts a caller's View in a common activity layout and reports the outcome through a
 * ResultCallback. launch stores the view, title and callback in static fields and then starts the
 * activity. onCreate moves them into the new instance, clears the statics and calls onAttached,
 * where the caller can call configureButtons. Closing by back or by the back image reports result
 * 0 with null, unless a BackInterceptor is set.
 */
package com.welnonex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.DataUtil;

import stockchart.framework.R;

public class ActivityOfAView extends Activity {
	public static interface BackInterceptor {
		public boolean shouldInterceptBack();
	}

	public static interface ResultCallback {
		void onResult(int res, Object object);

		void onAttached(ActivityOfAView viewWrapper);
	}

	/**
	 * These statics hand data from launch to the next onCreate, and a second launch before that
	 * overwrites them.
	 */
	static ResultCallback pendingCallback; // temporarily data use when created activity
	static View pendingView;
	static String pendingTitle;
	ResultCallback callback;
	BackInterceptor backInterceptor;

	public static void launch(String title, View viewToAttach, Activity caller, ResultCallback callback) {
		pendingCallback = callback;
		pendingView = viewToAttach;
		pendingTitle = title;
		caller.startActivity(new Intent(caller, ActivityOfAView.class));
	}

	public void notifyResult(int res, Object objectReturn) {
		if (callback != null)
			callback.onResult(res, objectReturn);
		finish();
	}

	/**
	 * Needs the layout from onCreate, and a missing text or action hides the right button.
	 */
	public void configureButtons(String rightButtonText, OnClickListener rightButtonAction, OnClickListener backButtonAction,
					BackInterceptor backInterceptor) {
		// right button
		TextView tvRightButton = (TextView) findViewById(R.id.tvRightButton);
		if (DataUtil.isNullOrEmpty(rightButtonText) || rightButtonAction == null) {
			tvRightButton.setVisibility(View.INVISIBLE);
		} else {
			tvRightButton.setText(rightButtonText);
			tvRightButton.setOnClickListener(rightButtonAction);
		}
		// back button
		if (backButtonAction != null) {
			findViewById(R.id.imgBack).setOnClickListener(backButtonAction);
		} else
			findViewById(R.id.imgBack).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onResult(0, null);
					finish();
				}
			});
		this.backInterceptor = backInterceptor;
	}

	@Override
	public void onBackPressed() {
		// With an interceptor set, true swallows the back press and false closes without calling
		// the callback.
		if (backInterceptor != null) {
			if (backInterceptor.shouldInterceptBack()) {
				return;
			} else
				super.onBackPressed();
		} else {
			if (callback != null)
				callback.onResult(0, null);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		if (pendingView != null)
			((ViewGroup) findViewById(R.id.view_container)).addView(pendingView);

		// attach data temporarily store to the active instance
		this.callback = pendingCallback;
		setTitle(pendingTitle);

		pendingCallback = null;
		pendingView = null;
		pendingTitle = null;

		if (callback != null)
			callback.onAttached(this);
	}

	/**
	 * Writes the title into the layout's text view, so it works only after setContentView.
	 */
	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.tvTitle)).setText(title);
	}
}
