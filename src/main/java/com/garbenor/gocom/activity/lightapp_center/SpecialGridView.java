package com.garbenor.gocom.activity.lightapp_center;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView as tall as all its rows. isOnMeasure is true while it measures, so its adapter can
 * hand out empty cells for measuring and bind data only for the cells that are laid out.
 */
public class SpecialGridView extends GridView {

	public boolean isOnMeasure;

	public SpecialGridView(Context context) {
		super(context);
	}

	public SpecialGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		isOnMeasure = true;
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		isOnMeasure = false;
		super.onLayout(changed, l, t, r, b);
	}
}
