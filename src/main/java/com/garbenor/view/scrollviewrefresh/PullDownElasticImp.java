package com.garbenor.view.scrollviewrefresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

/**
 * The header a PullDownScrollView shows while pulled: a hint that follows the pull state and a
 * spinner while refreshing.
 */
public class PullDownElasticImp {

	private LinearLayout mLayout;
	private ProgressBar mProgressBar;
	private TextView mTextViewTips;

	public PullDownElasticImp(Context context) {
		int nPadding = SystemUtils.dipToPixel(context, 12);
		mLayout = new LinearLayout(context);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setPadding(0, nPadding, 0, nPadding);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(View.GONE);
		mLayout.addView(mProgressBar);
		mTextViewTips = new TextView(context);
		mTextViewTips.setPadding(nPadding, 0, 0, 0);
		mTextViewTips.setText(R.string.pull_to_refresh);
		mLayout.addView(mTextViewTips);
	}

	public View getElasticLayout() {
		return mLayout;
	}

	/**
	 * The header's natural height: pulling this far and letting go refreshes.
	 */
	public int getElasticHeight() {
		mLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return mLayout.getMeasuredHeight();
	}

	/**
	 * @param state one of PullDownScrollView's STATE_ values
	 */
	public void changeElasticState(int state) {
		mProgressBar.setVisibility(state == PullDownScrollView.STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == PullDownScrollView.STATE_RELEASE) {
			mTextViewTips.setText(R.string.release_to_refresh);
		} else if (state == PullDownScrollView.STATE_REFRESHING) {
			mTextViewTips.setText(R.string.refreshing);
		} else {
			mTextViewTips.setText(R.string.pull_to_refresh);
		}
	}
}
