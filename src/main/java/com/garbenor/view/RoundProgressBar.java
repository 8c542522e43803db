package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.utils.SystemUtils;

/**
 * A ring that fills clockwise from the top with the progress, 0 to 100.
 */
public class RoundProgressBar extends View {

	private static final int MAX = 100;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private int mProgress;
	private int mRingWidth;

	public RoundProgressBar(Context context) {
		super(context);
		init();
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mRingWidth = SystemUtils.dipToPixel(getContext(), 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRingWidth);
	}

	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = mRingWidth / 2f;
		mOval.set(half, half, getWidth() - half, getHeight() - half);
		mPaint.setColor(0xffdddddd);
		canvas.drawOval(mOval, mPaint);
		mPaint.setColor(0xff3a8ee6);
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
	}
}
