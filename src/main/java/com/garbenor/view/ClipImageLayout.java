package com.garbenor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbenor.utils.SystemUtils;

/**
 * Picture cropping: the picture can be moved with one finger and zoomed with two under a square
 * frame (20dp from each side, centred); clip returns the part inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {

	private ImageView mImageView;
	private Bitmap mBitmap;
	private Matrix mMatrix = new Matrix();
	private Paint mPaint = new Paint();
	private ScaleGestureDetector mScaleDetector;
	private int mHorizontalPadding;
	private float mLastX;
	private float mLastY;
	private boolean mMatrixSet;

	public ClipImageLayout(Context context) {
		super(context);
		init();
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		mHorizontalPadding = SystemUtils.dipToPixel(getContext(), 20);
		mImageView = new ImageView(getContext());
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
								detector.getFocusX(), detector.getFocusY());
						mImageView.setImageMatrix(mMatrix);
						return true;
					}
				});
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		mMatrixSet = false;
		requestLayout();
	}

	private int getSide() {
		return getWidth() - 2 * mHorizontalPadding;
	}

	private int getFrameTop() {
		return (getHeight() - getSide()) / 2;
	}

	/**
	 * At first the picture just covers the frame and is centred in it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!mMatrixSet && mBitmap != null && getWidth() > 0) {
			float side = getSide();
			float scale = Math.max(side / mBitmap.getWidth(), side / mBitmap.getHeight());
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
					(getHeight() - mBitmap.getHeight() * scale) / 2);
			mImageView.setImageMatrix(mMatrix);
			mMatrixSet = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				mImageView.setImageMatrix(mMatrix);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
			break;
		}
		return true;
	}

	/**
	 * Darkens everything outside the frame and draws the frame's border.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int side = getSide();
		int top = getFrameTop();
		int left = mHorizontalPadding;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xaa000000);
		canvas.drawRect(0, 0, getWidth(), top, mPaint);
		canvas.drawRect(0, top + side, getWidth(), getHeight(), mPaint);
		canvas.drawRect(0, top, left, top + side, mPaint);
		canvas.drawRect(left + side, top, getWidth(), top + side, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xffffffff);
		canvas.drawRect(left, top, left + side, top + side, mPaint);
	}

	/**
	 * The part of the picture inside the frame, at screen size.
	 */
	public Bitmap clip() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		mImageView.draw(new Canvas(bitmap));
		return Bitmap.createBitmap(bitmap, mHorizontalPadding, getFrameTop(), getSide(), getSide());
	}
}
