package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

/**
 * A ListView that runs its listener when pulled down past 50dp while showing its first row (e.g. to
 * load older messages). A "loading" row shows at the top from then until endRun. The row is a
 * list header, so callers count it in getHeaderViewsCount.
 */
public class PulldownableListView extends ListView {

	public interface OnPullDownListener {
		public void onStartRun(PulldownableListView view);
	}

	private static final int PULL_DISTANCE_DP = 50;

	private OnPullDownListener mOnPullDownListener;
	private View mViewRunning;
	private boolean mCanRun = true;
	private boolean mRunning;
	private float mDownY;
	private int mPullDistance;

	public PulldownableListView(Context context) {
		super(context);
		init();
	}

	public PulldownableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context context = getContext();
		mPullDistance = SystemUtils.dipToPixel(context, PULL_DISTANCE_DP);
		int nPadding = SystemUtils.dipToPixel(context, 8);
		LinearLayout running = new LinearLayout(context);
		running.setGravity(Gravity.CENTER);
		running.setPadding(0, nPadding, 0, nPadding);
		ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		running.addView(pb);
		TextView tv = new TextView(context);
		tv.setText(R.string.loading);
		tv.setPadding(nPadding, 0, 0, 0);
		running.addView(tv);
		running.setVisibility(View.GONE);
		mViewRunning = running;
		// The wrapper stays in the list and collapses while its content is gone.
		FrameLayout header = new FrameLayout(context);
		header.addView(running, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	/**
	 * false stops pulling from doing anything, e.g. when nothing older is left.
	 */
	public void setCanRun(boolean bCanRun) {
		mCanRun = bCanRun;
	}

	public void endRun() {
		mRunning = false;
		mViewRunning.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCanRun && !mRunning && mOnPullDownListener != null
					&& ev.getY() - mDownY > mPullDistance && isAtTop()) {
				mRunning = true;
				mViewRunning.setVisibility(View.VISIBLE);
				mOnPullDownListener.onStartRun(this);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
