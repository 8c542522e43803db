/*
 * Implements a pull-to-refresh header that holds one inflated child layout and shows only its
 * bottom part. The owning list view sets the header height through setHeaderHeight. Crossing the
 * child's measured height flips the arrow and tip text. startUpdate animates the height down to
 * that threshold with CloseTimer, and the state moves from READY to ING on the first height
 * change. finishUpdate waits until at least one second has passed since the refresh started, then
 * posts close, which collapses the header to zero and hands the next state to the list view when
 * the animation ends.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.gocom.R;

import java.util.Date;

public class ListHeaderView extends ViewGroup{
	
	private static final int UPDATE_IDLE = 0;
	private static final int UPDATE_READY = 1;
	private static final int UPDATE_ING = 2;
	private static final int UPDATE_FINISH = 3;
	
	private static final String UPDATE_TIME_SP_NAME = "pull2refresh_update_time";
	private static final int MAX_PULL_HEIGHT_DP = 200;
	
	private static final int MIN_UPDATE_TIME = 1000;
	private static final int MAX_DURATION = 350;

	private RotateAnimation mAnimationUP;
	private RotateAnimation mAnimationDown;
	
	private boolean mCanUpdate;
	private int mMaxPullHeight;
	
	private ProgressBar mPB;
	private TextView mTipsTV;
	private ImageView mArrowIV;
	private TextView mTimeTV;
	
	private MomentsPullToRefreshListView mListViewBase;
	private Context mContext;
	
	private int mHeight;
	private int mUpdateHeight;
	private int mState = UPDATE_IDLE;
	
	public ListHeaderView(Context context,MomentsPullToRefreshListView listview) {
		super(context);
		mListViewBase = listview;
		// Converts the cap from dp to pixels with rounding; at density 2.0 this gives 200 * 2 +
		// 0.5, which truncates to 400.
		mMaxPullHeight = (int)(context.getResources().getDisplayMetrics().density * MAX_PULL_HEIGHT_DP + 0.5f);
		// Each rotation turns the arrow about its centre over 200 ms, and fillAfter keeps the end
		// angle between pull and release.
		mAnimationDown = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimationDown.setFillAfter(true);
		mAnimationDown.setDuration(200);
		mAnimationDown.setInterpolator(new LinearInterpolator());
		mAnimationUP = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimationUP.setFillAfter(true);
		mAnimationUP.setDuration(200);
		mAnimationUP.setInterpolator(new LinearInterpolator());
		
		mContext = context;
		mSP = mContext.getSharedPreferences(UPDATE_TIME_SP_NAME, Context.MODE_PRIVATE);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View view = getChildView();
		if(view != null){
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			int viewheight = getMeasuredHeight();
			
			view.layout(0, viewheight - height, width, viewheight);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if(mHeight < 0){
			mHeight = 0;
		}
		setMeasuredDimension(width, mHeight);
		View view = getChildView();
		if(view != null){
			view.measure(widthMeasureSpec, heightMeasureSpec);
			mUpdateHeight = view.getMeasuredHeight();
		}
	}
	
	@Override
	public void addView(View child) {
		mTipsTV = (TextView)child.findViewById(R.id.pull_fresh_tipstv);
		mTipsTV.setText(R.string.pull_to_refresh);
		mTimeTV = (TextView)child.findViewById(R.id.pull_fresh_timetv);
		mArrowIV = (ImageView)child.findViewById(R.id.pull_fresh_arrowiv);
		mPB = (ProgressBar)child.findViewById(R.id.pull_fresh_pb);
		
		super.addView(child);
	}
	
	/**
	 * Returns null unless there is exactly one child, so measure and layout do nothing in any
	 * other case.
	 */
	private View getChildView(){
		if(getChildCount() != 1){
			return null;
		}
		return getChildAt(0);
	}
	
	public void setHeaderHeight(int height){
		// Ignores repeated zero heights and any pull above mMaxPullHeight, so the header stops
		// growing at the cap.
		if(mHeight == height && height == 0){
			return;
		}
		if(height > mMaxPullHeight){
			return;
		}
		int updateHeight = mUpdateHeight;
		mHeight = height;
		// While idle, the arrow flips only when the height crosses the threshold, once per
		// crossing; a height exactly equal to it changes nothing.
		if(mState == UPDATE_IDLE){
			if(height < updateHeight && mCanUpdate){
				mCanUpdate = false;
				onViewChanged();
			}else if(height > updateHeight && !mCanUpdate){
				mCanUpdate = true;
				onViewChanged();
			}
		}else if(mState == UPDATE_READY){
			onViewUpdating();
			mState = UPDATE_ING;
		}
		
		requestLayout();
		
		// This runs after the state branch, so the collapse animation in close reaching 0 always
		// returns the header to idle.
		if(height == 0){
			mState = UPDATE_IDLE;
			mCanUpdate = false;
		}
	}
	
	private void onViewChanged(){
		if(mCanUpdate){
			mArrowIV.clearAnimation();
			mArrowIV.startAnimation(mAnimationUP);
			mTipsTV.setText(mContext.getString(R.string.release_to_refresh));
		}else{
			mArrowIV.clearAnimation();
			mArrowIV.startAnimation(mAnimationDown);
			mTipsTV.setText(mContext.getString(R.string.pull_to_refresh));
		}
	}
	
	private void onViewStartFresh(){
		mPB.setVisibility(View.GONE);
		mArrowIV.clearAnimation();
		mArrowIV.setVisibility(View.VISIBLE);
		mTipsTV.setText(mContext.getString(R.string.pull_to_refresh));
	}
	
	
	private int mDistance;
	private int mInitHeight;
	private boolean mImediateUpdate = false;
	
	/**
	 * Without the one-shot flag, the result is true when the header is at least the child's
	 * height; for example 120 - 100 = 20 >= 0.
	 */
	public boolean isNeedUpdate(){
		boolean update = false;
		if(mImediateUpdate){
			update = true;
			mImediateUpdate = false;
		}else{
			int height = mHeight - mUpdateHeight;
			update = height >= 0;
		}
		return update;
	}
	
	/**
	 * The target height is the threshold. If the header is below it, the distance is negative and
	 * is replaced by the whole height, so the header collapses to 0. The duration is the distance
	 * in pixels used as milliseconds, capped at 350: 150 px takes 150 ms and 500 px takes 350 ms.
	 */
	public void startUpdate(){
		mState = UPDATE_READY;
		mInitHeight = mHeight;
		mDistance = mInitHeight - mUpdateHeight;
		if(mDistance < 0){
			mDistance = mInitHeight;
		}
		int duration = mDistance;
		if(duration > MAX_DURATION){
			duration = MAX_DURATION;
		}
		CloseTimer timer = new CloseTimer(duration);
		timer.startTimer();
	}
	/**
	 * startline is wall-clock milliseconds. If the refresh began 400 ms ago, the thread sleeps 600
	 * ms, then posts close to the list view's thread because close touches views.
	 */
	public void finishUpdate(final int nextState,final long startline,final ListView listview){
		Runnable update = new Runnable() {
			
			@Override
			public void run() {
				long elapsed = System.currentTimeMillis() - startline;
				if(elapsed < MIN_UPDATE_TIME){
					try{
						Thread.sleep(MIN_UPDATE_TIME - elapsed);
					}catch(InterruptedException e){
						Thread.currentThread().interrupt();
					}
				}
				listview.post(new Runnable() {
					
					@Override
					public void run() {
						ListHeaderView.this.close(nextState);
					}
				});
			}
		};
		Thread t = new Thread(update);
		t.start();
	}
	
	/**
	 * Each tick eases the elapsed fraction and sets the height. onFinish sets the exact end
	 * height, because ticks need not land on a fraction of 1.
	 */
	private class CloseTimer extends CountDownTimer{
		
		/**
		 * Integer arithmetic gives 1000 / 66 = 15 ms between ticks.
		 */
		private static final int COUNT_DOWN_INTERVAL = 1000/(1000/15); 
		private long mStart;
		private float mDurationReciprocal;
		
		public CloseTimer(long millisInFuture) {
			super(millisInFuture, COUNT_DOWN_INTERVAL);
			mDurationReciprocal = 1.0f / (float) millisInFuture;
		}
		
		public void startTimer(){
			mStart = AnimationUtils.currentAnimationTimeMillis();
			start();
		}
		
		@Override
		public void onFinish() {
			// -1 means no pending state; it is reset after being passed on, so each state set by
			// close is delivered once.
			if(mNextState != -1){
				mListViewBase.setState(mNextState);
				mNextState = -1;
			}
			setHeaderHeight((int)(mInitHeight - mDistance * 1.0f));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			int animationTime = (int) (AnimationUtils.currentAnimationTimeMillis() - mStart);
			float f = animationTime * mDurationReciprocal;
			f = mInterpolatot.getInterpolation(f);
			setHeaderHeight((int)(mInitHeight - mDistance * f));
		}
	}


	private void onViewUpdating(){
		mPB.setVisibility(View.VISIBLE);
		mArrowIV.clearAnimation();
		mArrowIV.setVisibility(View.GONE);
		mTipsTV.setText(R.string.refreshing);
	}
	
	private void onUpdateFinish(){
		mPB.setVisibility(View.GONE);
		mArrowIV.clearAnimation();
		mArrowIV.setVisibility(View.VISIBLE);
		mTipsTV.setText(R.string.pull_to_refresh);
		String date = new Date().toLocaleString();
		mTimeTV.setText(date);
	}

	/**
	 * Cubic ease-out (t - 1)^3 + 1: t = 0 gives 0, t = 0.5 gives 0.875, and t = 1 gives 1.
	 */
	private static final Interpolator mInterpolatot = new Interpolator() {
		
		@Override
		public float getInterpolation(float t) {
			t -= 1.f;
			return t * t * t + 1.0f;
		}
	};
	private int mNextState = -1;
	
	/**
	 * Collapses from the current height to 0 over height-in-ms, capped at 350, and resets the
	 * labels and time at once while the animation runs.
	 */
	public void close(int nextState){
		mState = UPDATE_IDLE;
		mInitHeight = mHeight;
		mDistance = mInitHeight;
		int duration = mDistance;
		if(duration > MAX_DURATION){
			duration = MAX_DURATION;
		}
		mNextState = nextState;
		CloseTimer timer = new CloseTimer(duration);
		timer.startTimer();
		
		onUpdateFinish();
	}
	
	private SharedPreferences mSP;
	private Activity mActivity;
	/**
	 * Shows the time saved under the activity's local class name, or the current time if none is
	 * saved. It does nothing until addView has set mTimeTV.
	 */
	public void setActivity(Activity activity){
		mActivity = activity;
		String date = new Date().toLocaleString();
		if(mTimeTV != null){
			mTimeTV.setText(mContext.getString(R.string.pull_to_refresh_update_time, mSP.getString(activity.getLocalClassName(), date)));
		}
	}
}
