package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen picture that can be dragged with one finger and zoomed with two (1x to 3x); a tap
 * without moving closes the activity. The picture is kept from being dragged further than half the
 * screen size set by setScreen_W and setScreen_H.
 */
public class DragImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private Activity mActivity;
	private int mScreenW;
	private int mScreenH;
	private ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;
	private float mDownX;
	private float mDownY;
	private boolean mMoved;

	public DragImageView(Context context) {
		super(context);
		init();
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScaleX() * detector.getScaleFactor();
						scale = Math.max(1f, Math.min(MAX_SCALE, scale));
						setScaleX(scale);
						setScaleY(scale);
						mMoved = true;
						return true;
					}
				});
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int screenW) {
		mScreenW = screenW;
	}

	public void setScreen_H(int screenH) {
		mScreenH = screenH;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getRawX();
			mLastY = event.getRawY();
			mDownX = mLastX;
			mDownY = mLastY;
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				float dx = event.getRawX() - mLastX;
				float dy = event.getRawY() - mLastY;
				if (Math.abs(event.getRawX() - mDownX) > 10 || Math.abs(event.getRawY() - mDownY) > 10) {
					mMoved = true;
				}
				setTranslationX(limit(getTranslationX() + dx, mScreenW / 2f));
				setTranslationY(limit(getTranslationY() + dy, mScreenH / 2f));
			}
			mLastX = event.getRawX();
			mLastY = event.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getRawX() + (event.getX(remaining) - event.getX(0)) * getScaleX();
			mLastY = event.getRawY() + (event.getY(remaining) - event.getY(0)) * getScaleY();
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved && mActivity != null) {
				mActivity.finish();
			}
			break;
		}
		return true;
	}

	private float limit(float value, float max) {
		return Math.max(-max, Math.min(max, value));
	}
}
