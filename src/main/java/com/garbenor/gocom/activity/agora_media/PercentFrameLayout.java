package com.garbenor.gocom.activity.agora_media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the remote video of a call.
 */
public class PercentFrameLayout extends FrameLayout {

	public PercentFrameLayout(Context context) {
		super(context);
	}

	public PercentFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
