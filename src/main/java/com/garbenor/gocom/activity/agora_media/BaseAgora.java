/*
 * A LinearLayout base that holds one click listener, handed out by getViewClickListener, which
 * forwards every click to onUserInteraction. That hook does nothing here, so subclasses override
 * it and attach the shared listener to their child views.
 */
package com.garbenor.gocom.activity.agora_media;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BaseAgora extends LinearLayout {

	@TargetApi(21)
	public BaseAgora(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public BaseAgora(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BaseAgora(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every constructor passes its arguments straight to the matching LinearLayout constructor.
	 */
	public BaseAgora(Context context) {
		super(context);
	}

	public static long lastClickTime;
	public long MIN_CLICK_DELAY_TIME = 1000L;
	
	public View.OnClickListener getViewClickListener(){
		return onClickListener;
	}
	private View.OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onUserInteraction(v);
		}
	};

	public void onUserInteraction(View v){};

}
