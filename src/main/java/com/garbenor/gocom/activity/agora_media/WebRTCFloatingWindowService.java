/*
 * Keeps a call on screen as overlay windows. On start it reads the call parameters from the
 * intent, adds a full-screen WebRTCView above a black backdrop, starts a once-a-second call timer,
 * and registers with GCIMSystem and with receivers for home-key, headset and screen broadcasts.
 * The single mHandler runs all window changes on the main thread: shrinking the call to a 60dp
 * ball, updating the ball's mm:ss label from timer ticks, and tearing everything down on the close
 * message posted by closeFloatViewDisconnectting. Every window shares one static LayoutParams, so
 * each transition rewrites it before adding views. onDestroy removes any remaining views and
 * clears static call state in ChannelAgoraView and GroupChatActivity.
 */
package com.garbenor.gocom.activity.agora_media;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 音视频小窗口Service
 *
 */
public class WebRTCFloatingWindowService extends Service implements EventManager.OnEventListener, CloseFloatViewAction {

	/**
	 * 点击屏幕响应的间隔
	 */
	private static final long FAST_CLICK_DELAY_TIME = 1000;
	/**
	 * 打开小视频窗口
	 */
	public static final int SHOW_FLOATVIEW_WEBRTC = 1;
	/**
	 * 关闭小视频窗口
	 */
	public static final int CLOSE_WINDOWSERVICE_WEBRTC = 2;
	/**
	 * 计时小视频
	 */
	public static final int COUNT_AGORAVIEWTIMER_WEBRTC = 6;

	/**
	 * Message code that onEventRunEnd posts when the SHOW_AGORA_SERVICE event arrives.
	 */
	public static final int SHOW_CHANNELAGORAVIEW_WEBRTC = 5;
	
	/**
	 * Handler message that stops the ringtone and vibration through overSoundAndVibrate.
	 */
	public static final int JUST_OVER_SOUNDANDVIBRATE = 7;
	
	/**
	 * Handler message that starts ringing: arg1 == 1 rings without vibration, and any other arg1
	 * rings and vibrates.
	 */
	public static final int JUST_START_SOUNDANDVIBRATE = 8;
	
	/**
	 * Value of callingType set by addViewIntoWindow: vatype "video" in any letter case gives this
	 * value.
	 */
	public static final int CALLING_TYPE_VIDEO = 256;
	
	/**
	 * Any other vatype, null included, gives this value, so the ball shows the voice icon.
	 */
	public static final int CALLING_TYPE_AUDIO = 257;

	// 进出群成员Key
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";

	public static final String CREAT_OR_JOINER_TO_WANTJOINACTION = "CREAT_OR_JOINER_TO_WANTJOINACTION";

	public static final String EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";

	public static final String GROUP_ID = "GROUP_ID";

	public static final String EXTRA_LIST_DATA = "EXTRA_LIST_DATA";

	public static final String EXTRA_TYPE = "EXTRA_TYPE";

	private static final String EXTRA_NAME = "name";

	private static final String EXTRA_ID = "id";

	/**
	 * Static window manager assigned in onStart from the application context; every add and remove
	 * of the three views goes through it.
	 */
	public static WindowManager mWindowMangerWebRTC;

	/**
	 * One LayoutParams instance, mutated in place by arrangeWindowParam,
	 * transformToSmallViewSingle and onClickSmallBall and passed to every addView, so each view
	 * gets whatever size, flags and position were last written.
	 */
	private static WindowManager.LayoutParams mWindowParams;
	/**
	 * 关闭Service所需的标志位
	 */
	public static boolean closeServiceTag = false;

	private ArrayList<TalkState> myLIst;

	private static boolean uniqueAccessFlag = true;

	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();

	/**
	 * Seconds since the timer started; incremented on the Timer thread, formatted on the main
	 * thread, and reset to 0 by stopCountFloatViewTimer.
	 */
	private int time = 0;

	public TimerTask timeTask;

	public Timer timer;
	
	private WebRTCView webrtcView;

	private int windowWidth, windowHeight;

	/**
	 * The default top-right ball position is applied only on the first shrink; later shrinks reuse
	 * the x and y already in the shared params. The close message sets it back to true.
	 */
	private boolean firstOpenWindow = true;

	/**
	 * Full-screen black backdrop, added just before webrtcView with the same params so it sits
	 * beneath it.
	 */
	private ImageView imageViewBlack;

	private boolean onceCheckFlag;

	/**
	 * Label inside the ball that shows the elapsed call time.
	 */
	private TextView mTimerFloatView;

	private FloatView mFloatView;
	
	public String localUserId;
	/**
	 * 本人名字
	 */
	public String localUserName;
	/**
	 * 对方id
	 */
	public String otheruserid;
	/**
	 * 语音or视频标识
	 */
	public String vatype;
	
	public int callingType;
	
	public String type;
	
	public String sdp;
	
	public String sdptype;
	
	public String tag;

	/**
	 * Static, so the one-second click throttle on the ball holds across service instances.
	 */
	private static long lastClickTime = 0;
	
	private Vibrator vibrator;
	
	private MediaPlayer mMediaPlayer;
	
	/**
	 * Set true when a wired headset is plugged in and false when it is unplugged, in both cases
	 * only while the RTC engine exists.
	 */
	public static boolean earphoneStatus = false;
	
	/**
	 * During video calls this is true while the screen is off and false after it turns back on.
	 */
	private boolean cameraIsOn = false;
	

	/**
	 * Returns null, so clients can start this service but not bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The window manager and the fresh params must exist before addViewIntoWindow, which reads
		// both. The timer starts whether or not any view was added.
		super.onStart(intent, startId);
		mWindowMangerWebRTC = (WindowManager) getApplicationContext().getSystemService("window");
		mWindowParams = new WindowManager.LayoutParams();
		addViewIntoWindow(intent);
		startCountFloatViewTime();
		GCIMSystem.setFloatViewAction(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeKeyEventReceiver, filter);
		registerHeadsetPlugReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mEventManager.removeEventListener(EventCode.SHOW_AGORA_SERVICE, this);
		overSoundAndVibrate();
		stopCountFloatViewTimer();
		// The full-screen pair is removed only while webrtcView is showing; after a shrink only
		// the ball is attached, and the next block handles it.
		if (webrtcView != null && imageViewBlack != null && webrtcView.isShown()) {
			webrtcView.setVisibility(View.GONE);
			imageViewBlack.setVisibility(View.GONE);
			mWindowMangerWebRTC.removeViewImmediate(webrtcView);
			mWindowMangerWebRTC.removeViewImmediate(imageViewBlack);
		}
		if (mFloatView != null && mFloatView.isShown()) {
			mFloatView.setVisibility(View.GONE);
			mWindowMangerWebRTC.removeViewImmediate(mFloatView);
		}
		webrtcView = null;
		imageViewBlack = null;
		mFloatView = null;
		GCApplication.setLocalerTalkingPeriod(false);
		// 注销Home键、多任务键及耳机监听
		unregisterReceiver(mHomeKeyEventReceiver);
		unregisterReceiver(headsetPlugReceiver);
		GCIMSystem.setFloatViewAction(null);
		// These static fields hold the current call's state; clearing them here lets the next call
		// start without values left over from this one.
		ChannelAgoraView.curFullScreenViewUserId = null;
		ChannelAgoraView.mUserIdWantJoinUnique = null;
		ChannelAgoraView.mRoomIdUnique = null;
		ChannelAgoraView.mGroupIdUnique = "";
		GroupChatActivity.userIdFromWantJoin = null;
		ChannelAgoraView.mFullScreenViewWithUserId = 0;
	}

	private void addViewIntoWindow(Intent intent) {
		try {
			localUserId = intent.getStringExtra("localUserId");
			localUserName = intent.getStringExtra("localUserName");
			otheruserid = intent.getStringExtra("otheruserid");
			vatype = intent.getStringExtra("vatype");
			// For example, vatype "VIDEO" gives CALLING_TYPE_VIDEO, while "audio" or a missing
			// extra gives CALLING_TYPE_AUDIO.
			callingType = "video".equalsIgnoreCase(vatype) ? CALLING_TYPE_VIDEO : CALLING_TYPE_AUDIO;
			type = intent.getStringExtra("type");
            sdp = intent.getStringExtra("sdp");
            sdptype = intent.getStringExtra("sdptype");
            tag = intent.getStringExtra("uuid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		/**
		 * 通过版本号选择Window类型
		 */
		chooseVersionToBuildWindowType();
		// The window type is chosen first, and then size and flags are set on the same params
		// before any view is added.
		arrangeWindowParam();
		webrtcView = new WebRTCView(getApplication(), mHandler);
		// Views are built and added only when all four of these extras are present. Otherwise
		// webrtcView exists but nothing is on screen, and mFloatView stays null.
		if (localUserId != null && localUserName != null && otheruserid != null && vatype != null) {
			webrtcView.receiveParams(localUserId, localUserName, otheruserid, vatype, type, sdp, sdptype, tag);
			webrtcView.initializeView();
			composeFloatView();
			imageViewBlack = new ImageView(this);
			imageViewBlack.setBackgroundColor(Color.BLACK);
			try {
				// The backdrop is added first so webrtcView stacks above it. A failure is only
				// logged, and the service keeps running without windows.
				mWindowMangerWebRTC.addView(imageViewBlack, mWindowParams);
				mWindowMangerWebRTC.addView(webrtcView, mWindowParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 全屏窗口参数
	private void arrangeWindowParam() {
		// Full-screen mode: opaque, keeps the screen on, lets touches outside pass through, and
		// lays out over the whole screen.
		mWindowParams.alpha = 1.0f;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		/**
		 * 特定机型下高度取屏幕实际高度
		 * @see CommonUtils#cellphoneIdentityInit()
		 */
		if (CommonUtils.cellphoneIdentityInit() == 1011) {
			// When cellphoneIdentityInit returns 1011, an explicit pixel height from the default
			// display replaces MATCH_PARENT.
			mWindowParams.height = mWindowMangerWebRTC.getDefaultDisplay().getHeight();
		} else {
			mWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		}
	}
	
	// SDK 19~24 且非特定机型时，将窗口类型调整为Toast形式，否则使用SYSTEM_ALERT
	private void chooseVersionToBuildWindowType() {
		// Worked cases: SDK 26 or higher uses APPLICATION_OVERLAY. SDK 21 gives TYPE_TOAST unless
		// cellphoneIdentityInit returns 1013. SDK 25, SDK 19 to 24 when it returns 1013, or SDK
		// below 19 gives TYPE_SYSTEM_ALERT.
		final int KITKAT = 19;
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= 26) {
			mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else if (currentapiVersion >= KITKAT && currentapiVersion <= 24 && CommonUtils.cellphoneIdentityInit() != 1013) {
			/**
			 * TYPE_SYSTEM_ALERT可以达到FULLSCREEN效果，但小悬浮球无法点击，
			 * 只能点WindowService的窗口才能恢复，所以改变TYPE
			 */
			mWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
	}

	/**
	 * 拼接悬浮球
	 */
	private void composeFloatView() {
		// Builds the ball from its layout and gives it the shared params and window manager. The
		// ball is not added to the window until transformToSmallViewSingle runs.
		mFloatView = (FloatView) View.inflate(this, R.layout.activity_channel_video_small, null);
		mFloatView.initFoatView(mWindowParams, mWindowMangerWebRTC);
		mFloatView.setNoDuplicateClickListener(new NoDuplicateClickListener() {
			
			@Override
			public void onNoDulicateClick(View view) {
				// Extra throttle on top of the listener: taps at 5000 ms and 5800 ms differ by 800
				// ms, so the second is ignored, while one at 6100 ms (1100 ms after 5000) expands
				// the call.
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if (currentTime - lastClickTime > FAST_CLICK_DELAY_TIME) {
					lastClickTime = currentTime;
					onClickSmallBall();
				}
			}
		});
		ImageView iconType = (ImageView) mFloatView.findViewById(R.id.icon_type);
		if (callingType == CALLING_TYPE_AUDIO) {
			iconType.setImageResource(R.drawable.icon_yuyin);
		} else {
			iconType.setImageResource(R.drawable.icon_shipin);
		}
		// Timer label that the COUNT_AGORAVIEWTIMER_WEBRTC handler case refreshes.
		mTimerFloatView = (TextView) mFloatView.findViewById(R.id.timer_float_ball);
	}

	/**
	 * Expands the ball back to full screen. Width, height and flags are rewritten, but gravity,
	 * format, x and y stay as the shrink left them, so the ball's position is kept for the next
	 * shrink.
	 */
	private void onClickSmallBall() {
		mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		if (CommonUtils.cellphoneIdentityInit() == 1011) {
			mWindowParams.height = mWindowMangerWebRTC.getDefaultDisplay().getHeight();
		} else {
			mWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		try {
			// If the ball is not attached, the IllegalArgumentException is caught and the
			// full-screen views are still re-added.
			mWindowMangerWebRTC.removeView(mFloatView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The close message nulls these views, so the checks stop re-adding after teardown.
		if (imageViewBlack != null) {
			mWindowMangerWebRTC.addView(imageViewBlack, mWindowParams);
		}
		if (webrtcView != null) {
			mWindowMangerWebRTC.addView(webrtcView, mWindowParams);
		}
	}

	private void closeRtcServiceSupport() {

	}

	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		// Hands the work to the main thread through mHandler instead of running it on the event
		// callback's thread.
		if (code == EventCode.SHOW_AGORA_SERVICE) {
			mHandler.sendEmptyMessage(SHOW_CHANNELAGORAVIEW_WEBRTC);
		}
	}

	/**
	 * 获得屏幕尺寸
	 */
	public void seizeWindowMatrics() {
		// Fills windowWidth and windowHeight in pixels; transformToSmallViewSingle uses them to
		// place the ball the first time.
		DisplayMetrics metric = new DisplayMetrics();
		mWindowMangerWebRTC.getDefaultDisplay().getMetrics(metric);
		windowWidth = metric.widthPixels; // 屏幕宽度（像素）
		windowHeight = metric.heightPixels; // 屏幕高度（像素）
	}

	/**
	 * 将WebRTC的Window转换为小悬浮球
	 */
	private void transformToSmallViewSingle() {
		// Ball side and edge gap are in dp and converted to pixels: at density 3 these are 180 px
		// and 24 px.
		int smallWindow = CommonUtils.dip2px(this, 60);// 小球的绝对素值
		final int offsetValue = CommonUtils.dip2px(this, 8);
		seizeWindowMatrics();
		mWindowParams.width = smallWindow;
		mWindowParams.height = smallWindow;
		// The small window does not take key focus, and touches outside it still reach the apps
		// below.
		mWindowParams.format = PixelFormat.TRANSPARENT;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mWindowParams.gravity = Gravity.CENTER;
		if (firstOpenWindow) {
			// With CENTER gravity, x and y are offsets from the screen centre. On a 1080x1920
			// screen with a 180 px ball, y = -(960*2/3) = -640 and x = 540 - 90 - 24 = 426, which
			// puts the ball near the top-right corner.
			mWindowParams.y = -(windowHeight/2 * 2 / 3);
			mWindowParams.x = windowWidth / 2 - smallWindow / 2 - offsetValue;
			firstOpenWindow = false;
		}
		try {
			// 视图可能未添加到窗口，移除时捕获异常
			mWindowMangerWebRTC.removeView(webrtcView);
			mWindowMangerWebRTC.removeView(imageViewBlack);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			// 悬浮球已在窗口上时先移除再重新添加
			if (mFloatView.getWindowToken() != null) {
				mWindowMangerWebRTC.removeViewImmediate(mFloatView);
				mWindowMangerWebRTC.addView(mFloatView, mWindowParams);
			} else {
				mWindowMangerWebRTC.addView(mFloatView, mWindowParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any earlier timer so only one keeps ticking. The first tick comes after 1000 ms and
	 * then one every 1000 ms on the Timer's background thread.
	 */
	private void startCountFloatViewTime() {
		if (timer != null) {
			timer.cancel();
		}
		timeTask = new TimerTask() {

			@Override
			public void run() {
				// The Runnable runs inline on the Timer thread. Only the label update is sent to
				// the main thread as a handler message.
				new Runnable() {
					public void run() {
						time++;
						mHandler.sendEmptyMessage(WebRTCFloatingWindowService.COUNT_AGORAVIEWTIMER_WEBRTC);
					}
				}.run();
			}
		};
		timer = new Timer();
		timer.schedule(timeTask, 1000, 1000);
	}

	public void stopCountFloatViewTimer() {
		// Resetting time to 0 makes the next call's label start again at 00:00.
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

	/**
	 * Created during field initialisation without an explicit Looper, so it uses the looper of the
	 * thread that builds the service.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_FLOATVIEW_WEBRTC:
				{
					transformToSmallViewSingle();// 切换为小窗
					break;
				}
				case COUNT_AGORAVIEWTIMER_WEBRTC:
				{
					if (mTimerFloatView != null) {
						// Example: time 125 shows "02:05". Minutes are not wrapped into hours, so
						// 3600 seconds shows "60:00".
						mTimerFloatView.setText(String.format("%02d:%02d", time / 60, time % 60));
					}
					break;
				}
				case CLOSE_WINDOWSERVICE_WEBRTC:
				{
					// Clears the shared call state and stops the timer before any window is
					// removed.
					ChannelAgoraView.mLocalCameraStatus = false;
					GCApplication.setTalkingGroupId(null);
					firstOpenWindow = true;
					stopCountFloatViewTimer();
					boolean windowIsShown = false;
					if (webrtcView != null) {
						// A non-null window token means webrtcView is attached, that is, the call
						// is in full-screen mode.
						windowIsShown = webrtcView.getWindowToken() != null;
					}
					if (webrtcView != null && imageViewBlack != null && windowIsShown) {
						try {
							mWindowMangerWebRTC.removeViewImmediate(webrtcView);
							mWindowMangerWebRTC.removeViewImmediate(imageViewBlack);
							webrtcView = null;
							imageViewBlack = null;
						} catch (Exception exception) {
							// A removal failure is rethrown as an IllegalArgumentException on the
							// main thread instead of being logged.
							throw new IllegalArgumentException("mChannelAgoraView can not be removed!");
						}
					}
					if (mFloatView != null && mFloatView.getWindowToken() != null) {
						try {
							mWindowMangerWebRTC.removeViewImmediate(mFloatView);
							mFloatView = null;
						} catch (IllegalArgumentException e) {
							throw new IllegalArgumentException("mFloatView can not be removed!");
						}
					}
					GCApplication.setLocalerTalkingPeriod(false);
					// stopSelf leads to onDestroy, which finds these views already null or
					// detached and skips removing them.
					stopSelf();
					break;
				}
				case JUST_OVER_SOUNDANDVIBRATE:{
					overSoundAndVibrate();
					break;
				}
				case JUST_START_SOUNDANDVIBRATE:{
					// arg1 == 1 selects ringing only; any other value also vibrates.
					if (1 == msg.arg1){
						startSoundAndVibrate(false);
					}else{
						startSoundAndVibrate(true);
					}
					break;
				}
			}
			return true;
		}
	});

	/**
	 * Listens for system dialogs closing and uses the "reason" extra to tell a Home press from the
	 * recent-apps key.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_RECENTAPPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The receiver is registered only for this action, so the check matches every
			// broadcast it gets.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// android.intent.action.CLOSE_SYSTEM_DIALOGS
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					// 表示按了home键,程序到了后台
					if (GCApplication.isLocalerTalkingPeriod()) {
						mHandler.sendEmptyMessage(SHOW_FLOATVIEW_WEBRTC);
					}
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_RECENTAPPS)) {
					// 表示长按home键,显示最近使用的程序列表
					if (GCApplication.isLocalerTalkingPeriod()) {
						mHandler.sendEmptyMessage(SHOW_FLOATVIEW_WEBRTC);
					}
				}
			}
		}
	};

	@Override
	public void closeFloatViewDisconnectting() {
		closeServiceTag = true;
		WebRTCView.mUniqueTalking = false;
		Message msg = new Message();
		msg.what = CLOSE_WINDOWSERVICE_WEBRTC;
		mHandler.sendMessage(msg);
	}

	/**
	 * 通过AppOpsManager反射检查悬浮窗权限
	 * @return 1有权限，0无权限，2检查失败
	 */
	public static int checkAlertWindowsPermission(Context context) {
		// Calls AppOpsManager.checkOp through reflection. A mode of 0 or 3 returns 1, any other
		// mode returns 0, and any exception (for example, the method not being found) leaves the
		// default of 2.
		int flag = 2;
		try {
			Object object = context.getSystemService("appops");
			if (object == null)
				return 0;
			Method method = object.getClass().getMethod("checkOp", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
			if (method == null)
				return 0;
			Object result = method.invoke(object, new Object[] { 24, Binder.getCallingUid(), context.getPackageName() });
			int mode = ((Integer) result).intValue();
			if (mode == 0 || mode == 3) {
				flag = 1;
			} else {
				flag = 0;
			}
		} catch (Exception e) {
		}
		return flag;
	}
	
	/**
	 * Can be called repeatedly, including from onDestroy. The player is released and nulled so the
	 * next PlaySound creates a new one, and an IllegalStateException drops the reference without
	 * releasing it.
	 */
	public void overSoundAndVibrate() {
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (IllegalStateException e) {
				mMediaPlayer = null;
			}
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
	
	/**
	 * 播放声音，按需震动
	 */
	public void startSoundAndVibrate(boolean vibrate) {
		// Forces the ringer into normal mode before playing the ringtone.
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		PlaySound(this);

		if (vibrate) {
			vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			// Pattern: wait 3000 ms, vibrate 3000 ms, then repeat from index 0 until
			// overSoundAndVibrate cancels it.
			vibrator.vibrate(new long[] { 3000, 3000 }, 0);
		}
	}

	public void PlaySound(Context context) {
		// Plays the default ringtone in a loop until overSoundAndVibrate stops it. Each listed
		// exception is only logged, so a failure leaves the call silent.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		try {
			mMediaPlayer.setDataSource(context, notification);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void registerHeadsetPlugReceiver() {
		// Registers wired-headset, Bluetooth headset state and screen on/off actions on one
		// receiver; onDestroy unregisters it.
		IntentFilter mIntentFilter2 = new IntentFilter();
		mIntentFilter2.addAction("android.intent.action.HEADSET_PLUG");
		mIntentFilter2.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		mIntentFilter2.addAction(Intent.ACTION_SCREEN_ON);
		mIntentFilter2.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(headsetPlugReceiver, mIntentFilter2);
	}
	
	private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context content, Intent intent) {
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// 蓝牙监听
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				int a2dp = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
				if (a2dp == BluetoothHeadset.STATE_DISCONNECTED) {
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// 有线耳机插拔：拔出时打开扬声器，插入时关闭扬声器
				if (intent.hasExtra("state")) {
					// A state of 0 (unplugged) turns the speakerphone on, and 1 (plugged in) turns
					// it off. Other values are ignored, and without an RTC engine nothing changes,
					// earphoneStatus included.
					if (intent.getIntExtra("state", 0) == 0) {
						if (((GCApplication)getApplication()).getRtcEngine() != null) {
							((GCApplication)getApplication()).getRtcEngine().setEnableSpeakerphone(true);
							earphoneStatus = false;
						}
					} else if (intent.getIntExtra("state", 0) == 1) {
						if (((GCApplication)getApplication()).getRtcEngine() != null) {
							((GCApplication)getApplication()).getRtcEngine().setEnableSpeakerphone(false);
							earphoneStatus = true;
						}
					}
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// 视频通话时亮屏，清除熄屏标记
				if (callingType == CALLING_TYPE_VIDEO) {
					if (cameraIsOn) {
						cameraIsOn = false;
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// 视频通话时熄屏，记录熄屏标记
				if (callingType == CALLING_TYPE_VIDEO) {
					if (!cameraIsOn) {
						cameraIsOn = true;
					}
				}
			}
		}

	};
}
