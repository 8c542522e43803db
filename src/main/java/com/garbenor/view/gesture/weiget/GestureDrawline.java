package com.garbenor.view.gesture.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the nine gesture points, numbered 1 to 9 row by row, and the line through the points the
 * finger has touched. When the finger lifts, the touched numbers form the gesture code: in verify
 * mode it is handed to onGestureCodeInput and then compared with the password (checkedSuccess or
 * checkedFail, the path turning red on a failure); otherwise it only goes to onGestureCodeInput.
 * No new gesture is taken until clearDrawlineState.
 */
public class GestureDrawline extends View {

	public interface GestureCallBack {
		public void onGestureCodeInput(String inputCode);

		public void checkedSuccess();

		public void checkedFail();
	}

	private static final int COLOR_NORMAL = 0xffcccccc;
	private static final int COLOR_SELECTED = 0xff3a8ee6;
	private static final int COLOR_ERROR = 0xffff3153;

	private boolean mIsVerify;
	private String mPassWord;
	private GestureCallBack mCallBack;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Indexes 0 to 8 of the touched points, in order.
	 */
	private List<Integer> mListSelected = new ArrayList<Integer>();
	private float mFingerX;
	private float mFingerY;
	private boolean mTouching;
	private boolean mLocked;
	private boolean mError;

	public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
		super(context);
		mIsVerify = isVerify;
		mPassWord = passWord;
		mCallBack = callBack;
		mPaint.setStrokeWidth(SystemUtils.dipToPixel(context, 3));
	}

	private float getBlock() {
		return getWidth() / 3f;
	}

	private float getCenterX(int index) {
		return getBlock() * (index % 3) + getBlock() / 2f;
	}

	private float getCenterY(int index) {
		return getBlock() * (index / 3) + getBlock() / 2f;
	}

	private float getRadius() {
		return getBlock() / 4f;
	}

	private int findPoint(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - getCenterX(i);
			float dy = y - getCenterY(i);
			if (dx * dx + dy * dy <= getRadius() * getRadius()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLocked) {
			return true;
		}
		mFingerX = event.getX();
		mFingerY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mTouching = true;
			int nPoint = findPoint(mFingerX, mFingerY);
			if (nPoint >= 0 && !mListSelected.contains(nPoint)) {
				mListSelected.add(nPoint);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mTouching = false;
			if (mListSelected.isEmpty()) {
				invalidate();
				break;
			}
			mLocked = true;
			StringBuilder code = new StringBuilder();
			for (int index : mListSelected) {
				code.append(index + 1);
			}
			mCallBack.onGestureCodeInput(code.toString());
			if (mIsVerify) {
				if (code.toString().equals(mPassWord)) {
					mCallBack.checkedSuccess();
				} else {
					mError = true;
					mCallBack.checkedFail();
				}
			}
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Clears the drawn gesture after delayTime ms and takes gestures again.
	 */
	public void clearDrawlineState(long delayTime) {
		mLocked = true;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mListSelected.clear();
				mError = false;
				mLocked = false;
				invalidate();
			}
		}, delayTime);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int nColorPath = mError ? COLOR_ERROR : COLOR_SELECTED;
		mPaint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < 9; i++) {
			mPaint.setColor(mListSelected.contains(i) ? nColorPath : COLOR_NORMAL);
			canvas.drawCircle(getCenterX(i), getCenterY(i), getRadius(), mPaint);
		}
		mPaint.setColor(nColorPath);
		mPaint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < mListSelected.size(); i++) {
			int index = mListSelected.get(i);
			canvas.drawCircle(getCenterX(index), getCenterY(index), getRadius() / 3f, mPaint);
			if (i > 0) {
				int prev = mListSelected.get(i - 1);
				canvas.drawLine(getCenterX(prev), getCenterY(prev), getCenterX(index), getCenterY(index), mPaint);
			}
		}
		if (mTouching && !mListSelected.isEmpty()) {
			int last = mListSelected.get(mListSelected.size() - 1);
			canvas.drawLine(getCenterX(last), getCenterY(last), mFingerX, mFingerY, mPaint);
		}
	}
}
