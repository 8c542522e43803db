/*
 * Bottom control bar for a video call, built from the play_controler layout. init inflates that
 * layout and wires buttons for mic mute, camera, speaker, hang-up, close and hide. Mic and speaker
 * act on the RtcEngine at once. The camera button only sends message 12 to the handler. Camera
 * state changes arrive through the CHANGE_VIDEO_MODE event, which onEventRunEnd turns into a
 * switchLocalCamera call. showView adds the layout to this frame and slides it open through
 * PullUpViewWrapper. init must run before showView and the camera methods, which use the engine,
 * handler, root view and static views it stores.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.agora_media.ChannelAgoraView;
import com.garbenor.gocom.improtocol.TalkState;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.Calendar;

/*
  播放视频控制的底部控制View
 */
public class PlayControllerView extends FrameLayout implements EventManager.OnEventListener{

	private View mPlayControllerLayoutView;
	private RtcEngine rtcEngine;
	private Context context;
	private PullUpViewWrapper wrapper = null;
	/**
	 * Static, so it holds the camera icon from the most recent init of any instance; cameraIsonTV
	 * below is the same.
	 */
	private static ImageView cameraBtn;
	/**
	 * True means the local microphone stream is muted.
	 */
	private boolean mutesIsOn = false;
	/**
	 * True means all remote audio is muted; it starts false, so remote audio plays at first.
	 */
	private boolean speakerIsOn = false;
	private static TextView cameraIsonTV;
	private View rootView;
	private Handler mHandler;
	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();


	public PlayControllerView(Context context) {
		super(context);
		this.context = context;
		addListener();
	}
	public PlayControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addListener();
	}
	//短时间内阻止连续点击的阈值
	private static final int INTERVAL_TIME_1 = 300;
	/**
	 * Applies to the camera button only; the other buttons use INTERVAL_TIME_1.
	 */
	private static final int INTERVAL_TIME_2 = 3000;

	//上一次的点击时间
	public static long lastClickTime = 0 ;
    /**
     * init inflates a new layout and replaces mPlayControllerLayoutView, so a visibility set here
     * before init lands on a layout that init throws away.
     */
    public void showEndBtn(){
		if (mPlayControllerLayoutView == null) {
			mPlayControllerLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.play_controler, null);
		}
		mPlayControllerLayoutView.findViewById(R.id.video_close).setVisibility(VISIBLE);
	}

	/**
	 * Runs from both constructors, so every instance listens for CHANGE_VIDEO_MODE until
	 * removeListener is called.
	 */
	public void addListener() {
		mEventManager.addEventListener(EventCode.CHANGE_VIDEO_MODE, this, false);
	}

	public void removeListener() {
		mEventManager.removeEventListener(EventCode.CHANGE_VIDEO_MODE, this);
	}

    /**
     * mutesIsOnVideo gives the mic state the call already has, so the icon, text colour and
     * mutesIsOn start out matching it.
     */
    public void init(RtcEngine rtcEngine, int callingType,View rootView, final Handler mHandler,boolean mutesIsOnVideo ){
		this.rtcEngine = rtcEngine;
		this.rootView = rootView;
		this.mHandler = mHandler;

		mPlayControllerLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.play_controler, null);
		// Semi-transparent black, with alpha 0xb0 in the top byte.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		mPlayControllerLayoutView.setBackgroundDrawable(dw);

		final ImageView muterBtn = (ImageView) mPlayControllerLayoutView.findViewById(R.id.muter_btn);
		LinearLayout muterBtnLayout = (LinearLayout) mPlayControllerLayoutView.findViewById(R.id.muter_btn_llayout);
		final TextView cameraMic = (TextView) mPlayControllerLayoutView.findViewById(R.id.camera_mic_tv);

		muterBtn.setImageResource(mutesIsOnVideo? R.drawable.icon_microphone_close_video:R.drawable.icon_microphone_open_video);
		cameraMic.setTextColor(getResources().getColor(mutesIsOnVideo? R.color.mid_gray:R.color.blue_font));

		//初始化时已静音，则同步静音状态
		if (mutesIsOnVideo){
			// mutesIsOn is false unless init has run before, so this sets it to true.
			mutesIsOn = !mutesIsOn;
		}

		muterBtnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // lastClickTime is static and shared by every button and every instance. For
                // example, a mic tap at 1000 ms followed by a speaker tap at 1200 ms gives 200 ≤
                // 300, so the second tap only shows a toast and does not move lastClickTime.
                if(currentTime - lastClickTime > INTERVAL_TIME_1) {
                    lastClickTime = currentTime;
                    mutesIsOn = !mutesIsOn;
                    // The icon and colour are updated after the engine call, so they follow the
                    // new mutesIsOn value.
                    rtcEngine.muteLocalAudioStream(mutesIsOn);
                    muterBtn.setImageResource(mutesIsOn? R.drawable.icon_microphone_close_video:R.drawable.icon_microphone_open_video);
                    cameraMic.setTextColor(getResources().getColor(mutesIsOn? R.color.mid_gray:R.color.blue_font));
                }else {
                   showTips();
                }
            }
        });


		cameraBtn = (ImageView) mPlayControllerLayoutView.findViewById(R.id.camera_btn);
		LinearLayout cameraBtnLayout = (LinearLayout) mPlayControllerLayoutView.findViewById(R.id.camera_btn_llayout);
		cameraIsonTV = (TextView) mPlayControllerLayoutView.findViewById(R.id.camera_tv);
		cameraBtn.setImageResource(ChannelAgoraView.mLocalCameraStatus? R.drawable.icon_camera_open:R.drawable.icon_camera_close);
		cameraBtnLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = Calendar.getInstance().getTimeInMillis();
				// The camera needs a 3000 ms gap. A camera tap at 3500 ms after a mic tap at 1000
				// ms gives 2500 ≤ 3000, so it is rejected.
				if(currentTime - lastClickTime > INTERVAL_TIME_2) {
					lastClickTime = currentTime;
					// The icon is not changed here. The camera UI changes only when
					// switchLocalCamera runs, which onEventRunEnd calls.
					mHandler.sendEmptyMessage(12);
				}else {
					showTips();
				}
			}
		});


		final ImageView speakerBtn = (ImageView) mPlayControllerLayoutView.findViewById(R.id.speaker_btn);
		LinearLayout speakerBtnLayout = (LinearLayout) mPlayControllerLayoutView.findViewById(R.id.speaker_btn_llayout);
		final TextView cameraSpeaker = (TextView) mPlayControllerLayoutView.findViewById(R.id.camera_speaker_tv);
		speakerBtn.setImageResource(speakerIsOn? R.drawable.icon_silent_open_video:R.drawable.icon_silent_close_video);
		speakerBtnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if(currentTime - lastClickTime > INTERVAL_TIME_1) {
                    lastClickTime = currentTime;
                    speakerIsOn = !speakerIsOn;
                    // speakerIsOn true mutes every remote stream; the "open" silent icon and blue
                    // text then mark the muted state.
                    rtcEngine.muteAllRemoteAudioStreams(speakerIsOn);
                    speakerBtn.setImageResource(speakerIsOn? R.drawable.icon_silent_open_video:R.drawable.icon_silent_close_video);
                    cameraSpeaker.setTextColor(getResources().getColor(speakerIsOn? R.color.blue_font:R.color.mid_gray));
                }else {
                    showTips();
                }
            }
        });
        // Pushes the starting speakerIsOn (false) to the engine, so remote audio is unmuted
        // whatever state the engine had before.
        rtcEngine.muteAllRemoteAudioStreams(speakerIsOn);

		//挂断
		mPlayControllerLayoutView.findViewById(R.id.video_hung_up).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if(currentTime - lastClickTime > INTERVAL_TIME_1) {
                    lastClickTime = currentTime;
                    // The call is ended by whoever handles LOCAL_EXIT_TALKING; this view only
                    // raises the event.
                    mEventManager.pushEvent(EventCode.LOCAL_EXIT_TALKING);
                }else {
                    showTips();
                }
            }
        });
		//关闭群组
		mPlayControllerLayoutView.findViewById(R.id.video_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if(currentTime - lastClickTime > INTERVAL_TIME_1) {
                    lastClickTime = currentTime;
                    mEventManager.pushEvent(EventCode.LOCAL_CLOSE_TALKING);
                }else {
                    showTips();
                }
            }
        });

		//隐藏视频
		mPlayControllerLayoutView.findViewById(R.id.video_hide_btn_llayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if(currentTime - lastClickTime > INTERVAL_TIME_1) {
                    lastClickTime = currentTime;
                    mEventManager.pushEvent(EventCode.HIDE_VIDEO);
                }else {
                    showTips();
                }
            }
        });
	}

	/**
	 * Uses the context stored by the constructor rather than getContext().
	 */
	public void showTips(){
            Toast.makeText(context,context.getResources().getString(R.string.clik_too_fast),Toast.LENGTH_SHORT).show();
	}
	/**
	 * 将camera按钮ui设为开启状态
	 */
	public void localCameraOpenStatus(){
		cameraBtn.setImageResource(R.drawable.icon_camera_open);
		cameraIsonTV.setTextColor(getResources().getColor(R.color.blue_font));
	}

	/**
	 * The UI is updated first, then the bottom margin of the local video, then video is enabled or
	 * disabled. muteLocalVideoStream(!localCameraStatus) then starts or stops sending, and message
	 * 11 tells the handler from init that the switch is done.
	 */
	public void switchLocalCamera(boolean localCameraStatus) {
		if (localCameraStatus) {
			cameraBtn.setImageResource(R.drawable.icon_camera_open);
			cameraIsonTV.setTextColor(getResources().getColor(R.color.blue_font));
			adaptMeiZuVideoHeightToBig();
			rtcEngine.enableVideo();
		} else {
			cameraBtn.setImageResource(R.drawable.icon_camera_close);
			cameraIsonTV.setTextColor(getResources().getColor(R.color.mid_gray));
			adaptMeiZuVideoHeightToSmall();
			rtcEngine.disableVideo();
		}
		rtcEngine.muteLocalVideoStream(!localCameraStatus);
		mHandler.sendEmptyMessage(11);
	}

	/**
	 * 因为魅族手机最后的底部虚拟导航键需要占用一个高度 所以当魅族手机时候减掉导航栏的高度
	 */
	public  void adaptMeiZuVideoHeightToSmall() {
		// Acts only when cellphoneIdentityInit returns 1011. The new RelativeLayout params replace
		// those of user_local_view, so its parent must be a RelativeLayout for the margin and
		// bottom rule to apply.
		int cellponeIdentity = CommonUtils.cellphoneIdentityInit();
		if (cellponeIdentity == 1011) {
			int meizuVrtualBtnHeight = ChannelAgoraView.getMeizuVrtualBtnHeightTry(context);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, meizuVrtualBtnHeight);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			FrameLayout fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
			fullScreenView.setLayoutParams(layoutParams);
		}
	}
	/**
	 * 魅族手机时恢复本地视频的底部边距
	 */
	public  void adaptMeiZuVideoHeightToBig() {
		// Same check and params as adaptMeiZuVideoHeightToSmall, but with zero margins so the
		// local video reaches the bottom edge again.
		int cellponeIdentity = CommonUtils.cellphoneIdentityInit();
		if (cellponeIdentity == 1011) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			FrameLayout fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
			fullScreenView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * On the first call the layout is added and the wrapper measures its natural height. Every
	 * call then schedules a slide-open after 200 ms.
	 */
	public void showView() {
		if (wrapper == null) {
			if (mPlayControllerLayoutView == null) {
				mPlayControllerLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.play_controler, null);
			}
			addView(mPlayControllerLayoutView);
			wrapper = new PullUpViewWrapper(mPlayControllerLayoutView);
		}
		wrapper.show(true);
	}

	public void hideView(){
		if (wrapper != null){
			wrapper.hide(true);
		}
	}

	/**
	 * Animates the wrapped view's layout height between its current value and either its measured
	 * height or 0. A Scroller supplies the values and run reposts itself each frame.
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

		/**
		 * Posted by show(true) and cancelled by hide, so a hide within 200 ms of showView stops
		 * the open.
		 */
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
				// Scrolls y from the current height to mHeight. For example, with current height 0
				// and mHeight 120 the call is startScroll(0, 0, 0, 120), which moves the height 0
				// → 120.
				mScroller.startScroll(0, mView.getHeight(), 0, mHeight - mView.getHeight());
				post(this);
			}
		}

		public void hide(boolean bAnim) {
			removeCallbacks(mRunnableDelayShow);
			if (mVisible) {
				mVisible = false;
				if (bAnim) {
					// Scrolls from the current height down to 0.
					mScroller.startScroll(0, mView.getHeight(), 0, 0 - mView.getHeight());
					post(this);
				} else {
					// Removes any queued animation frame before forcing the height to 0, so a
					// running open cannot grow it back.
					removeCallbacks(this);

					android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
					lp.height = 0;
					mView.setLayoutParams(lp);
				}
			}
		}

		@Override
		public void run() {
			// computeScrollOffset returns false once the scroll is done, which ends the repost
			// loop.
			if (mScroller.computeScrollOffset()) {
				android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
				lp.height = mScroller.getCurrY();
				mView.setLayoutParams(lp);
				post(this);
			}
		}

		/**
		 * A layout inflated with a null parent has no params, so the defaults MATCH_PARENT ×
		 * WRAP_CONTENT are used. Height is then measured UNSPECIFIED, which lets getMeasuredHeight
		 * report the natural content height. A positive fixed height is measured EXACTLY instead.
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

	/**
	 * Handles only CHANGE_VIDEO_MODE, and only once per event through isHaveBeenRun. A result of
	 * "ok" or the reason "video had opened" both flip the static camera status and apply it.
	 * "reach upper limit" only shows a toast. Any other failure shows "type:reason". A null or
	 * empty list changes nothing.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		if(code == EventCode.CHANGE_VIDEO_MODE){
			if (!event.isHaveBeenRun()) {
				@SuppressWarnings("unchecked")
				ArrayList<TalkState> list = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
				if (list != null && list.size() > 0) {
					if ("ok".equals(list.get(0).getResult())) {
						ChannelAgoraView.mLocalCameraStatus = !ChannelAgoraView.mLocalCameraStatus;
						switchLocalCamera(ChannelAgoraView.mLocalCameraStatus);
					} else {
						String reason = list.get(0).getFaildReason();
						String type = list.get(0).getType();
						if ("reach upper limit".equals(reason)) {
							Toast.makeText(context, R.string.exception_show_upperlimit, Toast.LENGTH_SHORT
							).show();
						} else if ("video had opened".equals(reason)) {
							ChannelAgoraView.mLocalCameraStatus = !ChannelAgoraView.mLocalCameraStatus;
							switchLocalCamera(ChannelAgoraView.mLocalCameraStatus);
						} else {
							Toast.makeText(context, type+":"+reason, Toast.LENGTH_SHORT
									).show();
						}
					}
				}
				// Set even when the list was empty, so this event is never processed again.
				event.setHaveBeenRun(true);
			}
		}
	}
}
