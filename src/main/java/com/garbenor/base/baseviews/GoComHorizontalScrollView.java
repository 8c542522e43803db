package com.garbenor.base.baseviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of tab views (the expression package tabs). It holds its own row; tabs are
 * added with addItemView and the strip can be scrolled to bring a tab to its left edge.
 */
public class GoComHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout mShowLinear;

	public GoComHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public GoComHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		mShowLinear = new LinearLayout(getContext());
		mShowLinear.setOrientation(LinearLayout.HORIZONTAL);
		addView(mShowLinear);
	}

	public void addItemView(View view, int index) {
		mShowLinear.addView(view, index);
	}

	public LinearLayout getmShowLinear() {
		return mShowLinear;
	}

	/**
	 * The current scroll offset in pixels.
	 */
	public int getmLeftX() {
		return getScrollX();
	}

	/**
	 * Scrolls so that the tab at this index starts at the left edge.
	 */
	public void onClicked(int index) {
		if (index >= 0 && index < mShowLinear.getChildCount()) {
			smoothScrollTo(mShowLinear.getChildAt(index).getLeft(), 0);
		}
	}
}
