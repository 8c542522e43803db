package com.garbenor.base.utils;

import android.view.View;

/**
 * A click listener that passes on a click only when the previous one passed on is more than a
 * second old, so a quick double tap acts once.
 */
public abstract class NoDuplicateClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDulicateClick(v);
		}
	}

	public abstract void onNoDulicateClick(View v);
}
