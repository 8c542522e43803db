package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garbenor.utils.SystemUtils;

/**
 * An on/off switch: a rounded track with a round knob, green and knob right when on. A tap flips
 * it and tells the listener; setChecked changes it without telling anyone.
 */
public class SlideSwitch extends View {

	public interface SlideListener {
		public void open(SlideSwitch switchView);

		public void close(SlideSwitch switchView);
	}

	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffdddddd;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();
	private boolean mChecked;
	private SlideListener mSlideListener;

	public SlideSwitch(Context context) {
		super(context);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlideListener(SlideListener listener) {
		mSlideListener = listener;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = SystemUtils.dipToPixel(getContext(), 50);
		int nHeight = SystemUtils.dipToPixel(getContext(), 30);
		setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec), resolveSize(nHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2f;
		mRect.set(0, 0, w, h);
		mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		float inset = h / 15f;
		mPaint.setColor(0xffffffff);
		float cx = mChecked ? w - radius : radius;
		canvas.drawCircle(cx, radius, radius - inset, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			performClick();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mSlideListener != null) {
			if (mChecked) {
				mSlideListener.open(this);
			} else {
				mSlideListener.close(this);
			}
		}
		return super.performClick();
	}
}
