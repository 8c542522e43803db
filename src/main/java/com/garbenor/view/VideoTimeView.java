/*
 * Call header bar that shows the group name, a running mm:ss call timer and a camera-switch
 * button. initView inflates the layout, wires the switch to rtcEngine.switchCamera and starts the
 * timer at once. showView later adds the layout and slides it open through PullUpViewWrapper. The
 * timer ticks on a java.util.Timer thread, and the handler writes the text on the thread that
 * built this view.
 */
package com.garbenor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.garbenor.gocom.R;

import io.agora.rtc.RtcEngine;

import java.util.Timer;
import java.util.TimerTask;

/*视频连线
* 显示通话计时，并带有一个切换摄像头的按钮
*
* */
public class VideoTimeView extends LinearLayout {

	private View view;
	private PullUpViewWrapper wrapper = null;
	private Context context;
	private RtcEngine rtcEngine;
	private boolean cameraSwitcherIsOn = false;

	public VideoTimeView(Context context) {
		super(context);
		this.context = context;
	}
	public VideoTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Must run before showView, which adds the view created here.
	 */
	public void initView(String title,RtcEngine rtcEngine){
		this.rtcEngine = rtcEngine;
		view = LayoutInflater.from(getContext()).inflate(R.layout.video_timer_layout, null);
		ImageView cameraSwitch = (ImageView)view.findViewById(R.id.camera_switcher_btn);
		cameraSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraSwitcherIsOn = !cameraSwitcherIsOn;
				// Each tap flips between the engine's cameras.
				rtcEngine.switchCamera();
			}
		});
		((TextView)view.findViewById(R.id.group_name)).setText(title);
		((TextView)view.findViewById(R.id.intro_text_video)).setText("正在进行视频聊天");
		timerTextVideo = (TextView)view.findViewById(R.id.timer_text_video);
		// The count starts here, not when the bar is shown.
		setupTime();
	}

	public void showView(){
		if (wrapper == null){
			addView(view);
			wrapper = new PullUpViewWrapper(view);
		}
		wrapper.show(true);
	}

	public void hidenView(){
		if (wrapper != null){
			wrapper.hide(true);
		}
	}

	/**
	 * Animates the view's layout height with a Scroller, reposting run each frame until the scroll
	 * ends.
	 */
	protected class PullUpViewWrapper implements Runnable {

		public final View mView;
		public Scroller mScroller = new Scroller(getContext());
		public boolean mVisible;
		public int mHeight;

		public PullUpViewWrapper(View view) {
			mView = view;
			measureView(mView);
			mHeight = mView.getMeasuredHeight();
			mVisible = true;
		}

		public Runnable mRunnableDelayShow = new Runnable() {

            @Override
            public void run() {
                show(false);
            }
        };

		public void show(boolean bDelay) {
			if (bDelay) {
				postDelayed(mRunnableDelayShow, 200);
			} else {
				mVisible = true;
				mScroller.startScroll(0, mView.getHeight(), 0, -(mHeight - mView.getHeight()));
				post(this);
			}
		}

		public void hide(boolean bAnim) {
			removeCallbacks(mRunnableDelayShow);
			if (mVisible) {
				mVisible = false;
				if (bAnim) {
					// Scrolls from the current height down to 0.
					mScroller.startScroll(0, mView.getHeight(), 0, -mView.getHeight());
					post(this);
				} else {
					removeCallbacks(this);

					android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
					lp.height = 0;
					mView.setLayoutParams(lp);
				}
			}
		}

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
				lp.height = mScroller.getCurrY();
				mView.setLayoutParams(lp);
				post(this);
			}
		}
		/**
		 * With no params it uses MATCH_PARENT × WRAP_CONTENT and measures height UNSPECIFIED, so
		 * mHeight is the natural content height.
		 */
		private void measureView(View v) {
			ViewGroup.LayoutParams p = v.getLayoutParams();
			if (p == null) {
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			int nWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
			int nHeight = p.height;
			int nHeightSpec;
			if (nHeight > 0) {
				nHeightSpec = MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY);
			} else {
				nHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
			v.measure(nWidthSpec, nHeightSpec);
		}
	}

	/***
	 * 1.计时器部分
	 */
	private TextView timerTextVideo;
	/**
	 * Seconds elapsed. It is written on the Timer thread and read by mHandler.
	 */
	private int time = 0;
	/**
	 * Static, so each initView replaces timer and task for all instances.
	 */
	public static Timer timer;
	public static TimerTask task;
	/**
	 * First tick after 1000 ms, then one every 1000 ms.
	 */
	private void setupTime() {
		task = new TimerTask() {
			public void run() {
				// run() is called directly, so the increment runs on the Timer thread. Only the
				// text update is passed to mHandler.
				new Runnable() {
					public void run() {
						time = time + 1;
						mHandler.sendEmptyMessage(0);
					}
				}.run();
			}
		};
		timer = new Timer();
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that constructed this view. Minutes
	 * are not wrapped at 60: time = 75 shows "01:15" and time = 3725 shows "62:05".
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			timerTextVideo.setText(String.format("%02d:%02d",time/60,time%60));

		}
	};
}
