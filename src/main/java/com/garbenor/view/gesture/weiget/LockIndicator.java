package com.garbenor.view.gesture.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.utils.SystemUtils;

/**
 * A small 3x3 preview of a gesture above the gesture pad: the points of the path are filled.
 */
public class LockIndicator extends View {

	private static final int COLOR_NORMAL = 0xffcccccc;
	private static final int COLOR_SELECTED = 0xff3a8ee6;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mPath = "";

	public LockIndicator(Context context) {
		super(context);
	}

	public LockIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param path the gesture code, digits 1 to 9
	 * @param isVerify true on the checking screen, which shows no pattern: the points stay empty
	 */
	public void setPath(String path, boolean isVerify) {
		mPath = isVerify ? "" : path;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nSize = SystemUtils.dipToPixel(getContext(), 36);
		setMeasuredDimension(resolveSize(nSize, widthMeasureSpec), resolveSize(nSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float block = Math.min(getWidth(), getHeight()) / 3f;
		float radius = block / 3f;
		for (int i = 0; i < 9; i++) {
			boolean bSelected = mPath.indexOf((char) ('1' + i)) >= 0;
			mPaint.setColor(bSelected ? COLOR_SELECTED : COLOR_NORMAL);
			mPaint.setStyle(bSelected ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(block * (i % 3) + block / 2f, block * (i / 3) + block / 2f, radius, mPaint);
		}
	}
}
