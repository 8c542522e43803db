/*
 * Runs a call screen as system overlay windows. On start it reads the call parameters from the
 * intent, builds a full-screen ChannelAgoraView and a small FloatView ball, and starts a
 * one-second call timer. Every window change goes through mHandler: a Home or recent-apps press
 * during a call shrinks the screen to the ball, and a ball click or a SHOW_AGORA_SERVICE event
 * restores it. CLOSE_WINDOWSERVICE removes both views, may leave the RTC channel, and stops the
 * service. While the service runs, receivers for headset and screen changes adjust the
 * speakerphone and the video view; onDestroy unregisters them and resets the static call state.
 */
package com.garbenor.gocom.activity.agora_media;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.base.baseviews.FloatView;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.base.utils.NoDuplicateClickListener;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.presenter.interfaces.CloseFloatViewAction;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowService extends Service implements EventManager.OnEventListener, CloseFloatViewAction {

	/**
	 * Static, so the ball's one-second click guard holds across service instances.
	 */
	private static long lastClickTime;
	private static WindowManager mWindowManger;
	/**
	 * One LayoutParams object is shared by the full view and the ball, so each switch rewrites
	 * size and flags before it calls addView.
	 */
	private static LayoutParams mWindowParams;

	public Timer timer;
	public TimerTask timeTask;
	private TextView mTimerFloatView;
	private FloatView mFloatView;
	/** 唯一的悬浮窗口，这个窗口是一个全局变量，不是指函数里面的局部变量 */
	private ChannelAgoraView mChannelAgoraView;
	private int windowWidth;
	private int windowHeight;
	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();

	/** 呼叫名字 */
	private String groupName;
	/**
	 * Set by closeFloatViewDisconnectting and cleared in closeRtcServiceSupport; only when it is
	 * true does closing also leave the RTC channel.
	 */
	public static boolean closeServiceTag = false;
	public static boolean uniqueAccessFlag = true;
	/**
	 * Defaults to CALLING_TYPE_VIDEO when the intent has no EXTRA_TYPE.
	 */
	public int callingType;

	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_ID = "id";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final int CALLING_TYPE_VIDEO = 256;
	public static final int CALLING_TYPE_AUDIO = 257;

	/**
	 * Message codes handled by mHandler.
	 */
	public static final int SHOW_FLOATVIEW = 1;
	public static final int CLOSE_WINDOWSERVICE = 2;
	public static final int SHOW_CHANNELAGORAVIEW = 5;
	public static final int COUNT_AGORAVIEWTIMER = 6;

	private String userIdOfServer;
	private String userName;
	public static final String GROUP_ID = "GROUP_ID";
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";
	public static final String EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";
	public static final String EXTRA_LIST_DATA = "EXTRA_LIST_DATA";
	public static final String CREAT_OR_JOINER_TO_WANTJOINACTION = "CREAT_OR_JOINER_TO_WANTJOINACTION";
	private String groupId;
	private String creatorOrJoinerTag;
	private ArrayList<TalkState> myLIst;

	/**
	 * Elapsed call seconds, raised by the timer and reset to 0 by stopCountFloatViewTimer.
	 */
	private int time = 0;
	/**
	 * The ball's start position is set only on its first appearance, so later shrinks keep the
	 * place where it was left. CLOSE_WINDOWSERVICE resets this flag.
	 */
	private boolean firstOpenWindow = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 添加通话窗口，开始计时，并监听 EventCode.SHOW_AGORA_SERVICE 事件
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		mWindowManger = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// 给窗体设置一些属性
		mWindowParams = new WindowManager.LayoutParams();

		// A null intent throws here and is caught. The fields then stay null, so addViewIntoWindow
		// attaches nothing.
		try {
			callingType = intent.getIntExtra(EXTRA_TYPE, CALLING_TYPE_VIDEO);

			groupId = intent.getStringExtra(GROUP_ID);
			userIdOfServer = intent.getStringExtra(EXTRA_USER_ID);
			userName = intent.getStringExtra(EXTRA_USER_NAME);
			groupName = intent.getStringExtra(EXTRA_GROUP_NAME);
			creatorOrJoinerTag = intent.getStringExtra(CREAT_OR_JOINER_TO_WANTJOINACTION);
			myLIst = intent.getParcelableArrayListExtra(EXTRA_LIST_DATA);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// mWindowManger and mWindowParams must exist before this call, because addViewIntoWindow
		// fills in the params and adds the view.
		addViewIntoWindow();
		startCountFloatViewTime();
		GCIMSystem.setFloatViewAction(this);

		mEventManager.addEventListener(EventCode.SHOW_AGORA_SERVICE, this, false);
		// 注册Home键变量
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// Listens for headset plugging, Bluetooth headset changes and screen on/off.
		registerHeadsetPlugReceiver();

		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mEventManager.removeEventListener(EventCode.SHOW_AGORA_SERVICE, this);
		stopCountFloatViewTimer();

		// Removes a view only while it is shown, because removing a detached view throws.
		if (mChannelAgoraView != null && mChannelAgoraView.isShown()) {
			mChannelAgoraView.setVisibility(View.GONE);
			mWindowManger.removeViewImmediate(mChannelAgoraView);
		}
		if (mFloatView != null && mFloatView.isShown()) {
			mFloatView.setVisibility(View.GONE);
			mWindowManger.removeViewImmediate(mFloatView);
		}
		mChannelAgoraView = null;
		mFloatView = null;

		GCApplication.setLocalerTalkingPeriod(false);
		unregisterReceiver(mHomeKeyEventReceiver);
		unregisterReceiver(headsetPlugReceiver);

		GCIMSystem.setFloatViewAction(null);
		// Clears the static call state so the next call starts fresh.
		ChannelAgoraView.curFullScreenViewUserId = null;
		ChannelAgoraView.mUserIdWantJoinUnique = null;
		ChannelAgoraView.mRoomIdUnique = null;
		ChannelAgoraView.mGroupIdUnique = "";
		GroupChatActivity.userIdFromWantJoin = null;
		ChannelAgoraView.mFullScreenViewWithUserId = 0;

		return;
	}

	private void addViewIntoWindow() {
		// The window type must be set before the size and flags, and both before any view is
		// added.
		chooseVersionToBuildWindowType();
		arrangeWindowParam();

		mChannelAgoraView = new ChannelAgoraView(getApplication(), mHandler);
		// Nothing is added unless every extra is present and the list is non-empty; in that case
		// mFloatView also stays null.
		if (groupId != null && userIdOfServer != null && userName != null && groupName != null && myLIst != null && myLIst.size() != 0) {
			mChannelAgoraView.receiveParams(callingType, groupId, userIdOfServer, userName, groupName, myLIst, creatorOrJoinerTag);
			mChannelAgoraView.initAgora();

			// Builds the ball now so it shares the same params and window manager before the full
			// view goes up.
			composeFloatView();

			mWindowManger.addView(mChannelAgoraView, mWindowParams);
		}

	}

	/**
	 * 处理与窗户参数有关的设置
	 */
	private void arrangeWindowParam() {
		mWindowParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mWindowParams.width = LayoutParams.MATCH_PARENT;
		// For device identity value 1011 the height is the display height in pixels instead of
		// MATCH_PARENT.
		if (CommonUtils.cellphoneIdentityInit() == 1011) {
			mWindowParams.height = mWindowManger.getDefaultDisplay().getHeight();
		} else {
			mWindowParams.height = LayoutParams.MATCH_PARENT;
		}

	}

	private void composeFloatView() {
		mFloatView = (FloatView) View.inflate(this, R.layout.activity_channel_video_small, null);
		mFloatView.initFoatView(mWindowParams, mWindowManger);
		mFloatView.setNoDuplicateClickListener(new NoDuplicateClickListener() {
			@Override
			public void onNoDulicateClick(View v) {
				// 防止重复点击事件
				long curTime = Calendar.getInstance().getTimeInMillis();
				// Debounce: with clicks at 5000 ms and 5600 ms, the gap of 600 is not greater than
				// 1000, so the second click is ignored.
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					onClickSmallBall();
				}
			}
		});

		ImageView iconType = (ImageView) mFloatView.findViewById(R.id.icon_type);
		// Any type other than audio shows the video icon.
		if (callingType == CALLING_TYPE_AUDIO) {
			iconType.setImageResource(R.drawable.icon_yuyin);
		} else {
			iconType.setImageResource(R.drawable.icon_shipin);
		}
		mTimerFloatView = (TextView) mFloatView.findViewById(R.id.timer_float_ball);
	}

	/**
	 * 根据系统版本和机型选择悬浮窗口类型
	 */
	private void chooseVersionToBuildWindowType() {
		// 1.处理版本兼容问题
		if (Build.VERSION.SDK_INT >= 26) {
			// API 26 and up use the overlay type. API 19–25 use the toast type, except on identity
			// value 1013. All else falls back to the system-alert type.
			mWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else if (Build.VERSION.SDK_INT >= 19 && CommonUtils.cellphoneIdentityInit() != 1013) {
			mWindowParams.type = LayoutParams.TYPE_TOAST;
		} else {
			mWindowParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			// The static flag limits this toast to one per process.
			if (uniqueAccessFlag) {
				Toast.makeText(FloatingWindowService.this, R.string.alert_floatview_open, Toast.LENGTH_LONG).show();
				uniqueAccessFlag = false;
			}
		}
	}

	private void onClickSmallBall() {
		mWindowParams.width = LayoutParams.MATCH_PARENT;
		if (CommonUtils.cellphoneIdentityInit() == 1011) {
			mWindowParams.height = mWindowManger.getDefaultDisplay().getHeight();
		} else {
			mWindowParams.height = LayoutParams.MATCH_PARENT;
		}

		mWindowParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_TOUCH_MODAL;

		try {
			// The ball may not be attached, for example when the full view is already showing; the
			// resulting IllegalArgumentException is caught.
			mWindowManger.removeView(mFloatView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (mChannelAgoraView != null) {
			// The full-screen surface is shown only while the local camera status is on.
			if (mChannelAgoraView.mFullScreenSurfaceView != null && !ChannelAgoraView.mLocalCameraStatus) {
				mChannelAgoraView.mFullScreenSurfaceView.setVisibility(View.INVISIBLE);
			} else if (mChannelAgoraView.mFullScreenSurfaceView != null && ChannelAgoraView.mLocalCameraStatus) {
				mChannelAgoraView.mFullScreenSurfaceView.setVisibility(View.VISIBLE);
			}
			mWindowManger.addView(mChannelAgoraView, mWindowParams);
		}

	}

	/**
	 * Built in a field initializer on the thread that creates the service, so its messages run on
	 * that thread's looper.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_FLOATVIEW:

				transformToSmallViewSingle();
				// 检测是否在说话
				mEventManager.pushEvent(EventCode.CHECK_TALK_STATE_AGAIN);
				break;
			case CLOSE_WINDOWSERVICE:
				mEventManager.pushEvent(EventCode.GET_MESSAGES_FINISH, 0);

				ChannelAgoraView.mLocalCameraStatus = false;
				GCApplication.setTalkingGroupId(null);
				firstOpenWindow = true;
				// arg1 equal to 100 triggers a fresh talk-state check after cleanup.
				int type = msg.arg1;
				stopCountFloatViewTimer();

				// 如果有通话窗口的话，就删除，再置空
				if (mChannelAgoraView != null && mChannelAgoraView.getWindowToken() != null) {
					try {
						mWindowManger.removeViewImmediate(mChannelAgoraView);
						mChannelAgoraView = null;
					} catch (Exception e) {
						// A failed removal is rethrown instead of being logged.
						throw new IllegalArgumentException("mChannelAgoraView can not be removed!");
					}
				}
				// 删除小悬浮窗
				if (mFloatView != null && mFloatView.getWindowToken() != null) {
					try {
						mWindowManger.removeViewImmediate(mFloatView);
						mFloatView = null;
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException("mFloatView can not be removed!");
					}
				}
				GCApplication.setLocalerTalkingPeriod(false);

				if (type == 100) {
					mEventManager.pushEvent(EventCode.CHECK_TALK_STATE_AGAIN);
				}
				// Ends with stopSelf, which leads to onDestroy.
				closeRtcServiceSupport();
				break;
			case SHOW_CHANNELAGORAVIEW:
				onClickSmallBall();
				break;
			case COUNT_AGORAVIEWTIMER:
				if (mTimerFloatView != null) {
					// For example, time 125 gives "02:05" and time 6000 gives "100:00", because
					// %02d only sets a minimum width.
					mTimerFloatView.setText(String.format("%02d:%02d", time / 60, time % 60));
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	// 关闭RTC服务支撑
	private void closeRtcServiceSupport() {
		if (closeServiceTag) {
			RtcEngine rtcEngine = ((GCApplication) getApplication()).getRtcEngine();
			if (rtcEngine != null) {
				rtcEngine.leaveChannel();
			}
			closeServiceTag = false;
		}
		stopSelf();
	}

	@Override
	public void onEventRunEnd(Event event) {
		int eventCode = event.getEventCode();

		if (eventCode == EventCode.SHOW_AGORA_SERVICE) {
			mHandler.sendEmptyMessage(SHOW_CHANNELAGORAVIEW);
		}

		return;
	}

	/**
	 * Stores the display size in pixels for placing the ball.
	 */
	public void seizeWindowMatrics() {
		DisplayMetrics metric = new DisplayMetrics();
		mWindowManger.getDefaultDisplay().getMetrics(metric);
		windowWidth = metric.widthPixels; // 宽度（PX）
		windowHeight = metric.heightPixels; // 高度（PX）
	}

	/**
	 * 从单人变成小窗单人
	 */
	private void transformToSmallViewSingle() {
		// The ball is a 60 dp square.
		int smallWindow = CommonUtils.dip2px(FloatingWindowService.this, 60);
		int offsetValue = CommonUtils.dip2px(FloatingWindowService.this, 8);
		seizeWindowMatrics();
		mWindowParams.width = smallWindow;
		mWindowParams.height = smallWindow;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
		// With CENTER gravity, x and y are offsets from the screen centre.
		mWindowParams.gravity = Gravity.CENTER| Gravity.CENTER;
		if (firstOpenWindow) {
			// The expression is evaluated left to right in integers. On a 1080×1920 screen at
			// density 3: y = -(1920/2*2/3) = -640, and x = 540 - 90 - 24 = 426, which puts the
			// ball near the upper right.
			mWindowParams.y = -(windowHeight / 2 * 2 / 3);
			mWindowParams.x = windowWidth / 2 - (smallWindow / 2) - offsetValue;
			firstOpenWindow = false;
		}

		try {

			// The full view may already be detached; that exception is caught.
			mWindowManger.removeView(mChannelAgoraView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			// An attached ball is removed and added again so the new params take effect; a null
			// ball throws into the catch below.
			if (mFloatView.getWindowToken() != null) {
				mWindowManger.removeViewImmediate(mFloatView);
				mWindowManger.addView(mFloatView, mWindowParams);
			} else {
				mWindowManger.addView(mFloatView, mWindowParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels any earlier timer. The first tick comes after one second and then one every second;
	 * each tick raises time on the timer thread and posts the display update to mHandler.
	 */
	private void startCountFloatViewTime() {
		if (timer != null) {
			timer.cancel();
		}

		timeTask = new TimerTask() {
			@Override
			public void run() {
				new Runnable() {
					public void run() {
						time++;
						mHandler.sendEmptyMessage(COUNT_AGORAVIEWTIMER);
					}
				}.run();
			}
		};
		timer = new Timer();
		timer.schedule(timeTask, 1000, 1000);
	}

	/**
	 * Safe to call repeatedly: it resets the counter and drops both timer objects.
	 */
	public void stopCountFloatViewTimer() {
		time = 0;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timeTask != null) {
			timeTask.cancel();
			timeTask = null;
		}
		timer = null;
		timeTask = null;
	}

	// capture press Home
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		// Values of the "reason" extra that the system sends with ACTION_CLOSE_SYSTEM_DIALOGS.
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_RECENTAPPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Both the Home key and the recent-apps key shrink the call screen, but only while
				// a local talk period is active.
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					// 短按Home键
					if(GCApplication.isLocalerTalkingPeriod()){
						mHandler.sendEmptyMessage(SHOW_FLOATVIEW);
					}
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_RECENTAPPS)) {
					// 长按Home键 或者 activity切换键
					if(GCApplication.isLocalerTalkingPeriod()){
						mHandler.sendEmptyMessage(SHOW_FLOATVIEW);
					}
				}
			}
		}
	};

	/**
	 * 耳机插拔状态监测
	 */
	public static boolean earphoneStatus = false;
    private void registerHeadsetPlugReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(headsetPlugReceiver, intentFilter);
    }
	private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED) {
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				if (intent.hasExtra("state")) {
					// A state of 0 means unplugged and turns the speakerphone on, while 1 means
					// plugged in and turns it off. earphoneStatus changes only when an RTC engine
					// exists.
					if (intent.getIntExtra("state", 0) == 0) {
						// headset plugged out
						if(((GCApplication)getApplication()).getRtcEngine() != null){
							((GCApplication)getApplication()).getRtcEngine().setEnableSpeakerphone(true);
							earphoneStatus = false;
						}

					} else if (intent.getIntExtra("state", 0) == 1) {
						// headset plugged in
							if(((GCApplication)getApplication()).getRtcEngine() != null){
								((GCApplication)getApplication()).getRtcEngine().setEnableSpeakerphone(false);
								earphoneStatus = true;
							}
						}
					}
				}
			// keyguard lock logic
			else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Screen off sets cameraIsOn and screen on clears it, so for a video call
				// lockScreenHandle is called once on each change.
				if (callingType == CALLING_TYPE_VIDEO && cameraIsOn) {
					cameraIsOn = false;
					mChannelAgoraView.lockScreenHandle();
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (callingType == CALLING_TYPE_VIDEO && !cameraIsOn) {
					cameraIsOn = true;
					mChannelAgoraView.lockScreenHandle();
				}
			}
		}
	};

	/**
	 * Tracks whether the screen-off handling has run and still waits for a matching screen-on.
	 */
	private boolean cameraIsOn = false;

	@Override
	public void closeFloatViewDisconnectting() {
		closeServiceTag = true;
		Message message = new Message();
		message.what = CLOSE_WINDOWSERVICE;
		mHandler.sendMessage(message);
	}
}
