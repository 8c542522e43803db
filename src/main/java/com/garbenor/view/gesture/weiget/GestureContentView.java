package com.garbenor.view.gesture.weiget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The square 3x3 gesture pad. It holds the GestureDrawline that draws and reads the gesture and is
 * put into its parent with setParentView.
 */
public class GestureContentView extends ViewGroup {

	private GestureDrawline mGestureDrawline;

	/**
	 * @param isVerify true to check each gesture against passWord, false to hand each gesture to
	 *            onGestureCodeInput only
	 * @param passWord the stored gesture, as digits 1 to 9
	 */
	public GestureContentView(Context context, boolean isVerify, String passWord,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		mGestureDrawline = new GestureDrawline(context, isVerify, passWord, callBack);
		addView(mGestureDrawline);
	}

	public void setParentView(ViewGroup parent) {
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Clears the drawn gesture after delayTime ms; until then the pad takes no new gesture.
	 */
	public void clearDrawlineState(long delayTime) {
		mGestureDrawline.clearDrawlineState(delayTime);
	}

	/**
	 * As wide as the parent allows and square, within the parent's height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nSide = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			nSide = Math.min(nSide, MeasureSpec.getSize(heightMeasureSpec));
		}
		int spec = MeasureSpec.makeMeasureSpec(nSide, MeasureSpec.EXACTLY);
		mGestureDrawline.measure(spec, spec);
		setMeasuredDimension(nSide, nSide);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nLeft = (r - l - mGestureDrawline.getMeasuredWidth()) / 2;
		mGestureDrawline.layout(nLeft, 0, nLeft + mGestureDrawline.getMeasuredWidth(),
				mGestureDrawline.getMeasuredHeight());
	}
}
