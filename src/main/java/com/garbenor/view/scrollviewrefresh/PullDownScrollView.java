/*
 * Opens a header above a ScrollView when it is pulled down from its top, and starts a refresh when
 * let go past the header's full height. setPullDownElastic must come first: it reads the elastic's
 * natural height and inserts its layout as child 0 at height zero, and setState and
 * setHeaderHeight rely on both. Lifting the finger either refreshes, pinning the header open with
 * pulls ignored until finishRefresh, or collapses it.
 */
package com.garbenor.view.scrollviewrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical layout around a ScrollView. When the ScrollView is at its top, pulling down opens the
 * elastic header above it; letting go once the header is fully shown runs the refresh listener, and
 * the header stays until finishRefresh.
 */
public class PullDownScrollView extends LinearLayout {

	public interface RefreshListener {
		public void onRefresh(PullDownScrollView view);
	}

	/**
	 * Pull states shared with PullDownElasticImp, which picks its hint and spinner from them.
	 */
	static final int STATE_NORMAL = 0;
	static final int STATE_PULL = 1;
	static final int STATE_RELEASE = 2;
	static final int STATE_REFRESHING = 3;

	private PullDownElasticImp mElastic;
	private View mHeader;
	private int mHeaderHeight;
	private RefreshListener mRefreshListener;
	private int mState = STATE_NORMAL;
	private float mDownY;
	private int mTouchSlop;

	public PullDownScrollView(Context context) {
		super(context);
		init();
	}

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setPullDownElastic(PullDownElasticImp elastic) {
		mElastic = elastic;
		mHeaderHeight = elastic.getElasticHeight();
		mHeader = elastic.getElasticLayout();
		addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	public void finishRefresh() {
		setState(STATE_NORMAL);
		setHeaderHeight(0);
	}

	private void setState(int state) {
		mState = state;
		mElastic.changeElasticState(state);
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}

	/**
	 * Checks only the first ScrollView child; with none, the view counts as at its top, so pulls
	 * are always allowed.
	 */
	private boolean isScrollAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ScrollView) {
				return child.getScrollY() == 0;
			}
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mElastic == null || mState == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture over only for a downward move beyond the touch slop while the
			// ScrollView shows its top; upward drags and small jitters stay with the child.
			return ev.getY() - mDownY > mTouchSlop && isScrollAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mElastic == null || mState == STATE_REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// The header grows at half the finger travel: with a 120 px header, a 300 px drag
			// gives 150 px, which reaches RELEASE; a drag back above the down point clamps to 0.
			int nHeight = (int) Math.max(0, (ev.getY() - mDownY) / 2);
			setHeaderHeight(nHeight);
			setState(nHeight >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				setHeaderHeight(mHeaderHeight);
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh(this);
				}
			} else {
				finishRefresh();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
