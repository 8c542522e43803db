package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.utils.SystemUtils;

/**
 * A row of page dots, centred, the current page in the select colour. Dots are 6dp wide with 6dp
 * between them, 2dp when there are more than 15 pages. Each setPageCount reports the new dot count,
 * spacing and start page, and the row's length in dp, to the change listener.
 */
public class PageIndicator extends View {

	public interface LineLengthChange {
		/**
		 * @param lineLength the dot row's length in dp
		 */
		public void onChangeLineLength(int lineLength);

		/**
		 * @param spaceLength the gap between dots in pixels
		 * @param startPagerPosition the pager page the first dot stands for, or -1 if unchanged
		 */
		public void onChangePagerCount(int pagerCount, int spaceLength, int startPagerPosition);
	}

	private static final int DOT_SIZE_DP = 6;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mSelectColor = 0xff999999;
	private int mNormalColor = 0xffeaeaea;
	private int mPageCount;
	private int mPageCurrent;
	private int mDotSize;
	private int mSpaceDp = DOT_SIZE_DP;
	private LineLengthChange mLineLengthChange;

	public PageIndicator(Context context) {
		super(context);
		mDotSize = SystemUtils.dipToPixel(context, DOT_SIZE_DP);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDotSize = SystemUtils.dipToPixel(context, DOT_SIZE_DP);
	}

	public void setSelectColor(int color) {
		mSelectColor = color;
		invalidate();
	}

	public void setNormalColor(int color) {
		mNormalColor = color;
		invalidate();
	}

	public void setPageCount(int nCount, int startPagerPosition) {
		mPageCount = nCount;
		mSpaceDp = nCount > 15 ? 2 : DOT_SIZE_DP;
		if (mLineLengthChange != null) {
			mLineLengthChange.onChangePagerCount(nCount,
					SystemUtils.dipToPixel(getContext(), mSpaceDp), startPagerPosition);
			mLineLengthChange.onChangeLineLength(nCount * (DOT_SIZE_DP + mSpaceDp));
		}
		// The row's width follows the count.
		requestLayout();
		invalidate();
	}

	public void setPageCurrent(int nPage) {
		mPageCurrent = nPage;
		invalidate();
	}

	public void onChangeLineLengthListener(LineLengthChange listener) {
		mLineLengthChange = listener;
	}

	public void removeChangeListener() {
		mLineLengthChange = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nSpace = SystemUtils.dipToPixel(getContext(), mSpaceDp);
		int nWidth = mPageCount * (mDotSize + nSpace) + getPaddingLeft() + getPaddingRight();
		int nHeight = mDotSize + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec), resolveSize(nHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int nSpace = SystemUtils.dipToPixel(getContext(), mSpaceDp);
		int nEach = mDotSize + nSpace;
		float x = getWidth() / 2f - mPageCount * nEach / 2f + nEach / 2f;
		float y = getHeight() / 2f;
		float radius = mDotSize / 2f;
		for (int i = 0; i < mPageCount; i++) {
			mPaint.setColor(i == mPageCurrent ? mSelectColor : mNormalColor);
			canvas.drawCircle(x + i * nEach, y, radius, mPaint);
		}
	}
}
