/*
 * Builds and runs the screen for a group audio or video call on the Agora RTC engine. It joins the
 * channel, shows either an avatar grid (audio) or a full-screen video plus a row of square tiles
 * (video), and keeps them in step with engine callbacks and app events. receiveParams must fill
 * the shared static call state before initAgora. initAgora then joins the channel, inflates the
 * layout for the call type, registers event listeners, the timer, the proximity sensor and the
 * phone listener. Engine callbacks, timer ticks and several event branches post Messages to
 * mHandler, whose switch does the view work on its looper; tiles are keyed by user id through
 * View.setId. Every exit path (exitTalking, closeTalking, exitTalkingByWeb) goes through
 * closeChannel, which tears the registrations down, leaves the channel and reports the close type
 * to the outer handler.
 */
package com.garbenor.gocom.activity.agora_media;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.base.utils.CalendarUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.adapter.UserAvatar;
import com.garbenor.gocom.adapter.VoiceAvatarAdapter;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PlayControllerView;
import com.garbenor.view.VideoTimeView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelAgoraView extends BaseEngineHandlerAgora implements
		EventManager.OnEventListener, SensorEventListener {

	
	/**
	 * Message codes for mHandler's switch. mHandler is also handed to playController.init. EXIT
	 * and CLOSE are different: closeChannel sends them as arg1 of a TIMER_TASK message to the
	 * outer handler.
	 */
	public static final int ERROR = 1;

	public static final int TIMER_TASK = 2;

	public static final int PLAY_VIDEO = 3;

	public static final int VIDEO_REMOVE_AVATAR = 5;
	public static final int VIDEOVIEW_SWITCH = 6;
	public static final int LEAVE_CHANNEL = 7;
	public static final int VIDEO_ADD_AVATAR = 9;
	public static final int SWITCH_CAMERA_AFTER = 11;
	public static final int SWITCH_CAMERA_BEFORE = 12;
	public static final int TIMER_TASK_SIX_HIDDEN = 13;
	public static final int VIDEO_MUTEABLE_AVATAR = 15;
	public static final int EXIT = 100;
	public static final int CLOSE = 200;
	public static final int CHANGE_VIDEO_LOADING_LATER = 1234;
	
	public static final String GROUP_ID = "GROUP_ID";
	public static final String EXTRA_LIST_DATA = "EXTRA_LIST_DATA";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";
	public static final String EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";

	public static final String CREAT_OR_JOINER_TO_WANTJOINACTION = "CREAT_OR_JOINER_TO_WANTJOINACTION";
	
	/**
	 * These statics are shared by every instance and hold the call's identity. receiveParams sets
	 * them and the GET_TALKING_DETAIL_INITIALDATA branch overwrites them. In mListUnique, entry 0
	 * carries room-level data (room id, key, creator id, media) and participants start at index 1,
	 * which is why every participant loop here starts at 1.
	 */
	public static String mGroupIdUnique = "";
	public static String mRoomIdUnique;
	public static String mUserIdWantJoinUnique;
	public static ArrayList<TalkState> mListUnique;

	/**
	 * Chooses between the audio and video paths everywhere. It is set by receiveParams and can
	 * change when the initial detail data reports a different media type.
	 */
	public int mCallingType; 
	public static final int CALLING_TYPE_VIDEO = 256;
	public static final int CALLING_TYPE_AUDIO = 257;
	
	/**
	 * Audio grid metrics. initAvatarViewAudio computes them from the display width and
	 * setAvatarValue reads them.
	 */
	private int maginWidth;
	private int nameHeight;
	private int displayWidth;
	private int totalWidth;
	private int cellWidth;
	/**
	 * One timer per process. setupTime replaces both fields, and the static stopTimer cancels
	 * whatever was scheduled last.
	 */
	public static TimerTask task;
	public static Timer timer;
	private RtcEngine rtcEngine;
	private View rootView;

	/**
	 * True once the local camera has been opened, either by the creator auto-open in JOIN_TALKING
	 * or elsewhere. VIDEO_REMOVE_AVATAR reads it to decide whether the local feed or the local
	 * avatar takes over the full screen. destroyDataWhenExit clears it.
	 */
	public static boolean mLocalCameraStatus = false; 
	/**
	 * Side length in pixels of each square mini tile. It stays 0 until initAgora converts 80dp.
	 */
	private  int mRemoteUserViewWidth = 0;
	private boolean mutesIsOn = false;
	private boolean mutesIsOnVideo = false;
	private boolean speakerIsOn = false; 

	/**
	 * Counts error 101 reports so that only the first one shows a toast. Later ones only increase
	 * the count.
	 */
	private int errorCount = 0;
	private TextView timerText;
	

	/**
	 * Tracks which way the next tap on the video container goes. True means the controls are
	 * hidden and the tap shows them; false means the tap hides them.
	 */
	private boolean isShow=false;
	

	private SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
	
	
	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();
	private Context context;
	
	private boolean isExitTalking = false;

	private String userName;
	private String groupName;
	private List<UserAvatar> mUserAvatarList = new ArrayList<UserAvatar>();
	private Handler handler;
	
	private  int mRepeatCountForSetupVideo;

	private Application application;
	
	private LinearLayout openCameraTip;
	public LinearLayout closeCameraBg;
	
	private VideoTimeView timeViewOfVideo;
	private PlayControllerView playController;
	
	
	
	/**
	 * Only this constructor sets context, handler and application, which almost every method uses.
	 * The cast requires an Application context. The outer handler receives what=1 for hide or
	 * back, and TIMER_TASK with the close type when the channel closes.
	 */
	public ChannelAgoraView(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
		application = (Application) context;
	}

	public ChannelAgoraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelAgoraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	
	
	/**
	 * The user shown in full screen, kept as an int and as a string. initVideoView,
	 * showOnFullScreenView and the VIDEO_REMOVE_AVATAR branch update both together.
	 */
	public static int mFullScreenViewWithUserId;
	public static String curFullScreenViewUserId;
	
	public  FrameLayout fullScreenView;
	private TextView fullScreenViewName;
	public  SurfaceView mFullScreenSurfaceView;
	
	private ImageView fullScreenViewAvatar;
	
	/**
	 * Debounce intervals in milliseconds. The mute and speaker buttons use INTERVAL_TIME, while
	 * tile clicks use a literal 3000. All of them share the static lastClickTime, so a click at
	 * 10000 ms followed by another button at 10800 ms is refused (800 is not greater than 1000)
	 * and only a toast is shown.
	 */
	private  static final int INTERVAL_TIME = 1000;
	private  static final int INTERVAL_TIME_2 = 3000;
	public static long lastClickTime=0;


	/**
	 * Static guard so the creator's camera is auto-opened at most once in JOIN_TALKING. Nothing in
	 * this file sets it back to true.
	 */
	public static boolean oneTimeOpenCreatorCamera = true;

	/**
	 * The first local full-screen load in CHANGE_VIDEO_LOADING_LATER reveals the video after a 500
	 * ms delay. Later loads reveal it immediately.
	 */
	private boolean mFirstCameraDelayOperation = true;
	
	
	/**
	 * Tile views and their user data for the video layout. Each tile's view id is its user's
	 * numeric id, and lookups such as validateViewsUnique and fetchMiniViewFromMiniScreenViewsList
	 * search by that id.
	 */
	private List<View> mMiniScreenViewsList = new ArrayList<View>();
	private List<UserAvatar> mMiniScreenAvatarsList = new ArrayList<UserAvatar>();
	private LinearLayout mMiniScreenViewsHolder;

	private AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
	
	/**
	 * Handler(Callback) binds to the looper of the thread that constructs this view. Engine
	 * callbacks and Timer ticks post here, so the view updates below run on that looper rather
	 * than on the posting thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_VIDEO://---------------------------------3------------------------------------------------------------
				// arg1 is the user whose video should play. It goes to the full-screen renderer if
				// that user is shown there, otherwise to their tile.
				final int mVideoWithUserId = msg.arg1;
				if(mFullScreenViewWithUserId == mVideoWithUserId){//全屏显示的是自己
					setupVideoForFullScreen(mVideoWithUserId);
				}else{//全屏显示的是小屏中的别人
					setupVideoMiniView(mVideoWithUserId);
				}
				break;
			case ERROR://---------------------------------1------------------------------------------------------------
				// Error codes come from onError; only code 101 is acted on.
				int error = msg.arg1;
				if (error == 101) {
					errorCount++;
					if (errorCount == 1) {
						Toast.makeText(context, R.string.error_101, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case VIDEOVIEW_SWITCH: {//---------------------------------6------------------------------------------------------------
				// Posted by onUserMuteVideo with the uid and its camera-muted flag. Tiles are
				// keyed by the absolute uid, the same key deleteVideoAvandarFromUserId uses.
				Bundle bundle = msg.getData();
				View miniScreenView = null;
				int uuId = Math.abs(bundle.getInt("uid"));
				boolean cameraMute = bundle.getBoolean("muted");
				// If a view field is null, a fresh copy of the video layout is inflated into
				// rootView so the lookups below get non-null views. The same fallback recurs
				// throughout this class.
				if(fullScreenView == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
				}
				int localViewTag = mFullScreenViewWithUserId;
				if(closeCameraBg == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
				}

				////只需判断被禁用摄像头的userId是不是正在全屏展示的userId就行了
				if (localViewTag == uuId) {//全屏正在展示的是被禁用摄像头的角色
					// Muted means the full-screen video is swapped for the avatar cover; unmuted
					// means the renderer is rebound for that uid.
					if(cameraMute){//禁用摄像头了
						closeCameraBg.setVisibility(View.VISIBLE);
						fullScreenView.setVisibility(View.INVISIBLE);
					}else{
						setupVideoForFullScreen(uuId);
					}
				}else{
					//在小屏幕中找到该userId对应的视图
					for(View view:mMiniScreenViewsList){
						if (view.getId() == uuId) {
							miniScreenView = view;
							break;
						}
					}
					
					if(miniScreenView != null){
						final RelativeLayout miniViewContainer = (RelativeLayout) miniScreenView.findViewById(R.id.remote_user_voice_container);
						// On a tile, the cover holds the avatar. Unmuting first binds a renderer
						// through setupVideoMiniView and then hides the cover.
						if(cameraMute){
							miniViewContainer.setVisibility(View.VISIBLE);
						}else{
							setupVideoMiniView(uuId);
							miniViewContainer.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			}
			case VIDEO_ADD_AVATAR://---------------------------------9------------------------------------------------------------
				// obj is the UserAvatar. arg1 of 1 opens video at once; any other value (0 or 2
				// from the senders) only shows the avatar tile.
				UserAvatar userAvatar = (UserAvatar) msg.obj;
				int arg1 = msg.arg1;
				addVideoAvandarFromUserId(userAvatar,arg1);
				break;
			case VIDEO_REMOVE_AVATAR://---------------------------------5------------------------------------------------------------
				// Removes a leaving user. If that user held the full screen, the local user takes
				// it over.
				int userid = msg.arg1;


				String localUserRealName = "";
				String localUserGocomId = "";
				String localUserId = "";
				
				// The four full-screen views are needed below. If any is null, all four are
				// re-looked-up from a newly inflated layout.
				if(closeCameraBg == null||fullScreenView == null||fullScreenViewName == null||fullScreenViewAvatar == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
		    		fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
		    		fullScreenViewName = (TextView) rootView.findViewById(R.id.local_video_user_name);
		    		fullScreenViewAvatar = (ImageView) rootView.findViewById(R.id.default_avatar);
				}
				
				// Finds the local user's name, gocom id and user id by matching the gocom id
				// against the local user. The loop does not break, so the last match wins; the
				// branch below relies on such an entry being present.
				for(UserAvatar user:mMiniScreenAvatarsList){
					if(user.getGocomId().equals(String.valueOf(GCApplication.getLocalUser()))){
						localUserRealName = user.getName();
						localUserGocomId = user.getGocomId();
						localUserId = user.getUserId();
					}
				}
				
				if(mFullScreenViewWithUserId == userid){//全屏摄像头对象正是要替换成自己,即取代时替换成自己,只需用到当前的用户名头像
					fullScreenViewName.setText(localUserRealName);
					fullScreenView.setTag(Integer.parseInt(localUserId));
					mFullScreenViewWithUserId = Integer.parseInt(localUserId);
					curFullScreenViewUserId = localUserId;
					// With the local camera off, the full screen shows the local avatar behind the
					// cover. With it on, the local feed is bound to full screen and the local tile
					// is covered by the avatar while the stream keeps running.
					if(!mLocalCameraStatus){
						avatarHttpPresenter.displayVideoImage(context, localUserGocomId, localUserRealName, fullScreenViewAvatar, true);
						closeCameraBg.setVisibility(View.VISIBLE);
						fullScreenView.setVisibility(View.INVISIBLE);
					}else{
						//替换自己到全屏摄像头,远端数据不管
						setupVideoForFullScreen(Integer.parseInt(mUserIdWantJoinUnique));
						
						for(View view:mMiniScreenViewsList){
							if(!localUserId.equals("") && view.getId() == Integer.parseInt(localUserId)){
								View localMiniView = view;
								RelativeLayout remoteViewContainer =  (RelativeLayout) localMiniView.findViewById(R.id.remote_user_voice_container);
								ImageView remoteImage = (ImageView) localMiniView.findViewById(R.id.remote_user_avatar);
								remoteViewContainer.setVisibility(View.VISIBLE);//更换自己为消失,但本地视音频流还是继续传输
								avatarHttpPresenter.displayVideoImage(context, localUserGocomId, localUserRealName, remoteImage, true);
							}
						}
					}
				}
				// Runs in every case, so the leaving user's tile and avatar entry are always
				// dropped.
				deleteVideoAvandarFromUserId(userid);
				break;
			case VIDEO_MUTEABLE_AVATAR://---------------------------------15------------------------------------------------------------
				int userId = msg.arg1;
				// arg2 is 1 for offline and 0 for online, as set by muteVideoAvatar. A null result
				// from CommonUtils.mutableDrawable leaves the current image in place.
				int mute = msg.arg2;
			    for(View miniScreenView:mMiniScreenViewsList){
			    	if(miniScreenView.getId() == userId){
			    		ImageView avatarImageView = (ImageView) miniScreenView.findViewById(R.id.remote_user_avatar);
			    		if(mute == 1){
			    			Drawable drawable = CommonUtils.mutableDrawable(avatarImageView.getDrawable(), 1);
				    		if(drawable != null){
				    			avatarImageView.setImageDrawable(drawable);
			    			}
				    	}else{
				    		Drawable drawable = CommonUtils.mutableDrawable(avatarImageView.getDrawable(), 0);
			    			if(drawable != null){
			    				avatarImageView.setImageDrawable(drawable);
							}
			    		}
			    	}
			    }
				break;
			case TIMER_TASK://---------------------------------2------------------------------------------------------------
				// time counts whole seconds and is shown as mm:ss, e.g. 125 gives "02:05". Minutes
				// are not wrapped at 60, so 3725 gives "62:05".
				if(timerText == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_audio, null);
	        		timerText = (TextView) rootView.findViewById(R.id.timer_text);
				}
				timerText.setText(String.format("%02d:%02d", time / 60,time % 60));
				break;
			case LEAVE_CHANNEL://---------------------------------7------------------------------------------------------------
				// Reached after onLeaveChannel and resets the application's channel flag and time.
				GCApplication app = (GCApplication) application;
				app.setIsInChannel(false);
				app.setChannelTime(0);
				
				break;
			case SWITCH_CAMERA_AFTER://---------------------------------11------------------------------------------------------------
				// The open-camera tip is shown only while the full screen shows the local user and
				// the local camera is off.
				if(openCameraTip == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					openCameraTip = (LinearLayout) rootView.findViewById(R.id.open_camera_tip);
				}
				
				if(mUserIdWantJoinUnique.equals(curFullScreenViewUserId)&&!mLocalCameraStatus){
					openCameraTip.setVisibility(View.VISIBLE);
				} 
				
				break;
			case SWITCH_CAMERA_BEFORE://---------------------------------12------------------------------------------------------------
				// Asks for the local camera mode to flip by pushing CHANGE_VIDEO_MODE with
				// !mLocalCameraStatus. It needs mListUnique to have an entry 0 for the room id.
				if(mFullScreenSurfaceView != null){
					mFullScreenSurfaceView.setVisibility(View.VISIBLE);
				}
				  mEventManager.pushEvent(EventCode.CHANGE_VIDEO_MODE, mGroupIdUnique, mListUnique.get(0).getRoomId(),GCApplication.getLocalUser(), mUserIdWantJoinUnique, !mLocalCameraStatus);
				break;
			case CHANGE_VIDEO_LOADING_LATER://---------------------------------1234------------------------------------------------------------
					// Sent by showVideoAtFullScreenView with the uid boxed in obj. Each time, the
					// old full-screen renderer is removed and a new one is created and added
					// before binding, so every swap starts on a fresh surface.
					int uidMsg = (Integer) msg.obj;
					
					if(closeCameraBg == null || fullScreenView == null){
						rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
						closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
			    		fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
					} 
					
					fullScreenView.removeView(mFullScreenSurfaceView);
					mFullScreenSurfaceView = RtcEngine.CreateRendererView(context);
					fullScreenView.addView(mFullScreenSurfaceView, new FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
					rtcEngine.enableVideo();
					
					
					final int code;
					if (isYourself(uidMsg)) {
						// 本地
						code = rtcEngine.setupLocalVideo(new VideoCanvas( mFullScreenSurfaceView));
						// On a failed bind the retry helper takes over and sets visibility later,
						// so the break skips the reveal below.
						if(code < 0){
							repeatSetupLocalVideo(closeCameraBg,fullScreenView);
							break;
						}
						
						// The first reveal is delayed 500 ms on the outer handler; later reveals
						// happen at once. The flag is cleared right after scheduling.
						if(mFirstCameraDelayOperation){

							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									fullScreenView.setVisibility(View.VISIBLE);
									closeCameraBg.setVisibility(View.INVISIBLE);
								}
							}, 500);
							mFirstCameraDelayOperation = false;
						}else{
							fullScreenView.setVisibility(View.VISIBLE);
							closeCameraBg.setVisibility(View.INVISIBLE);
						}

					} else {
						// 远端
						code = rtcEngine.setupRemoteVideo(new VideoCanvas( mFullScreenSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uidMsg));
						
						if(code < 0){
							repeatSetupVideo(uidMsg, closeCameraBg, fullScreenView);
							break;
						}
						fullScreenView.setVisibility(View.VISIBLE);
						closeCameraBg.setVisibility(View.INVISIBLE);
					}
					
				
				break;
			case TIMER_TASK_SIX_HIDDEN://---------------------------------13------------------------------------------------------------
				// sixSecond is counted once per second by the video-mode timer and reset by taps
				// on the video container. After 6 idle ticks the controls and time view are hidden
				// and the count starts over.
				if(timeViewOfVideo == null||playController == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					timeViewOfVideo = (VideoTimeView) rootView.findViewById(R.id.video_time_view);
					playController = (PlayControllerView) rootView.findViewById(R.id.scroll_layout);
				} 
				
				if(sixSecond >= 6){
					if(playController != null){
						playController.hideView();
					}
					
					if(timeViewOfVideo != null){
						timeViewOfVideo.hidenView();
					}
					sixSecond = 0;
				}
				
				break;
			}
			return true;
		}

		
	});
	


	/**
	 * 这个小视频控件的实体The shrink video surface view.
	 *
	 * @param uid
	 *            the uid
	 */
    private void setupVideoMiniView(int uid) {
		
		// Reuses the tile whose id equals uid, or creates one, records it and appends it to the
		// holder as a square of mRemoteUserViewWidth.
		View miniView =validateViewsUnique(mMiniScreenViewsList, uid);
		if(miniView == null){
			miniView = View.inflate(context,R.layout.viewlet_remote_user, null);
			mMiniScreenViewsList.add(miniView);
			
			if(mMiniScreenViewsHolder == null){
				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
				mMiniScreenViewsHolder = (LinearLayout) rootView.findViewById(R.id.user_remote_views);
			}
			
			mMiniScreenViewsHolder.addView(miniView,new LinearLayout.LayoutParams(mRemoteUserViewWidth, mRemoteUserViewWidth));
		}
		
        FrameLayout miniSurfaceViewContainer = (FrameLayout) miniView.findViewById(R.id.viewlet_remote_video_user);
        RelativeLayout miniViewBackGroud = (RelativeLayout) miniView.findViewById(R.id.remote_user_voice_container);
        
        // A renderer is attached only while the cover is showing, meaning the tile currently shows
        // the avatar; isShown also requires every ancestor to be visible. Otherwise the tile is
        // left as it is.
        if(miniViewBackGroud.isShown()){
        	
        	// Clears any earlier renderer so the container holds exactly one surface, which
        	// retrySurfaceView expects as child 0.
        	miniSurfaceViewContainer.removeAllViews();
            // 设置video view 的标签为uid，用于点击切换设置全屏
			miniSurfaceViewContainer.setTag(uid);
			
			SurfaceView miniSurfaceView = RtcEngine.CreateRendererView(context);
			miniSurfaceView.setId(uid);
			mMiniSurfaceViewList.add(miniSurfaceView);
			miniSurfaceViewContainer.addView(miniSurfaceView, new FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			// Puts the small surface above other surfaces in the window, such as the full-screen
			// renderer, so it draws over it.
			miniSurfaceView.setZOrderOnTop(true);
			miniSurfaceView.setZOrderMediaOverlay(true);
			
			rtcEngine.enableVideo();

			final int code;
			// The local user binds with setupLocalVideo and others with setupRemoteVideo. A
			// negative code hands off to a delayed retry, which flips the cover and surface when
			// it finishes.
			if (isYourself(uid)) {
				// 本地
				code = rtcEngine.setupLocalVideo(new VideoCanvas(miniSurfaceView));
				if(code < 0){
					repeatSetupLocalVideo(miniViewBackGroud, miniSurfaceView);
				}else{
					miniSurfaceView.setVisibility(View.VISIBLE);
					miniViewBackGroud.setVisibility(View.INVISIBLE);
				}
			} else {
				// 远端
				code = rtcEngine.setupRemoteVideo(new VideoCanvas(miniSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
				if(code < 0){
					repeatSetupVideo(uid, miniViewBackGroud, miniSurfaceView);
				}else{
					miniSurfaceView.setVisibility(View.VISIBLE);
					miniViewBackGroud.setVisibility(View.INVISIBLE);
				}
			}
			
			
        }
     

	}

    
    private boolean isYourself(int uid){
    	// Compares the decimal form of uid with mUserIdWantJoinUnique, e.g. 1234 matches "1234"
    	// but not "01234".
    	return String.valueOf(uid).equals(mUserIdWantJoinUnique);
    }
    

	/**
	 * 
	 * 最大的FR视频控件
	 *
	 * @param uid the uid
	 */
    private void  setupVideoForFullScreen(int uid){

    	
		// Reuses mFullScreenSurfaceView, which initVideoView normally created and added to
		// fullScreenView. A renderer is created here only if none exists yet.
		if(closeCameraBg == null||fullScreenView == null){
			rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
			closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
			fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
		}
    	
		if (mFullScreenSurfaceView == null) {
			mFullScreenSurfaceView = RtcEngine.CreateRendererView(context);
		}

		rtcEngine.enableVideo();

		final int code;
		if (isYourself(uid)) { 
			// 本地
			code = rtcEngine.setupLocalVideo(new VideoCanvas(mFullScreenSurfaceView));
			if(code < 0){
				repeatSetupLocalVideo(closeCameraBg, fullScreenView);
			}else{
				fullScreenView.setVisibility(View.VISIBLE);
				closeCameraBg.setVisibility(View.INVISIBLE);
			}
		} else {
			// 远端
			code = rtcEngine.setupRemoteVideo(new VideoCanvas(mFullScreenSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
			if(code < 0){
				repeatSetupVideo(uid, closeCameraBg, fullScreenView);
			}else{
				fullScreenView.setVisibility(View.VISIBLE);
				closeCameraBg.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 试错加载
	 */
	private void repeatSetupVideo(final int uid,
			final View viewCoverContainer,final View surfaceViewContainer) {
		// Retries the remote bind every 500 ms on a Handler for the calling thread's looper.
		// mRepeatCountForSetupVideo is shared with the local retry and reset on either outcome;
		// after five failed retries it gives up, hides the surface (GONE) and shows the cover,
		// about 2.5 s after the first failure.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				int code = rtcEngine.setupRemoteVideo(new VideoCanvas(retrySurfaceView(surfaceViewContainer), VideoCanvas.RENDER_MODE_HIDDEN, uid));
				if(code < 0){
					mRepeatCountForSetupVideo ++;
					if(mRepeatCountForSetupVideo < 5){
					repeatSetupVideo(uid, viewCoverContainer,surfaceViewContainer);
					}else{
						surfaceViewContainer.setVisibility(View.GONE);
						viewCoverContainer.setVisibility(View.VISIBLE);
						mRepeatCountForSetupVideo = 0;
					}
				}else{
					surfaceViewContainer.setVisibility(View.VISIBLE);
					viewCoverContainer.setVisibility(View.INVISIBLE);
					mRepeatCountForSetupVideo = 0;
				}
			}
		}, 500);
	}

	private void repeatSetupLocalVideo( final View viewCoverContainer,final View surfaceView) {
		// Same retry loop for the local preview, with the same shared counter and limit of five.
		// On giving up the surface is made INVISIBLE rather than GONE.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				int codeLocalVideo = rtcEngine.setupLocalVideo(new VideoCanvas(retrySurfaceView(surfaceView)));
				if(codeLocalVideo < 0){
					mRepeatCountForSetupVideo ++;
					if(mRepeatCountForSetupVideo < 5){
					repeatSetupLocalVideo(viewCoverContainer,surfaceView);
					}else{
						surfaceView.setVisibility(View.INVISIBLE);
						viewCoverContainer.setVisibility(View.VISIBLE);
						mRepeatCountForSetupVideo = 0;
					}
				}else{
					surfaceView.setVisibility(View.VISIBLE);
					viewCoverContainer.setVisibility(View.INVISIBLE);
					mRepeatCountForSetupVideo = 0;
				}
			}
		}, 500);
	}

	/**
	 * Renderer for a retry: the given surface itself, the surface inside a tile container, or the
	 * full-screen renderer for the full-screen container.
	 */
	private SurfaceView retrySurfaceView(View surfaceViewContainer) {
		if (surfaceViewContainer instanceof SurfaceView) {
			return (SurfaceView) surfaceViewContainer;
		}
		// fullScreenView is left out of the child lookup, so full-screen retries always bind
		// mFullScreenSurfaceView, the renderer the rest of the full-screen code uses.
		if (surfaceViewContainer != fullScreenView && surfaceViewContainer instanceof ViewGroup
				&& ((ViewGroup) surfaceViewContainer).getChildAt(0) instanceof SurfaceView) {
			return (SurfaceView) ((ViewGroup) surfaceViewContainer).getChildAt(0);
		}
		return mFullScreenSurfaceView;
	}

	public void receiveParams(int callingType, String groupId,
			String userIdOfServer,String userName,String groupName,ArrayList<TalkState> myLIst,String creatorOrJoinerTag) {
		
		// Must run before initAgora, which reads all of these. The assignments through this write
		// the static fields shared by all instances.
		this.mCallingType = callingType;
		this.mGroupIdUnique = groupId;
		this.mUserIdWantJoinUnique = userIdOfServer;
		this.userName = userName;
		this.groupName = groupName; 
		this.creatorOrJoinerTag = creatorOrJoinerTag;
		this.mListUnique  = myLIst;
		
	}
	
	private String callId;
	private VoiceAvatarAdapter mVoiceAvatarAdapter;
	private LinearLayout voiceController;
	private String creatorOrJoinerTag;
	private TextView introText;

	private GridView gridView;
	private LinearLayout fixGridLayout;


	/**
	 * The order matters. The engine is created and the channel joined first because initAudioView
	 * and initVideoView call rtcEngine. Listeners follow, then the timer, sensor and phone
	 * listener. Five seconds later a detail check fills in participants that joinChannel and
	 * JOIN_TALKING did not report.
	 */
	public void initAgora() {
		isExitTalking = false;
		
		// 80dp in pixels, e.g. 240 px at a display density of 3.
		mRemoteUserViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,getResources().getDisplayMetrics());

		setupRtcEngineAndSetupChannel();


		if (mCallingType == CALLING_TYPE_AUDIO) {
			initAudioView();
		} else if (mCallingType == CALLING_TYPE_VIDEO) {
			initVideoView();
		}


		addListener();


		setupTime();


		// 寻找默认输出设备
		initAudioSensors();
		
		registerTelephoneListener();
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mEventManager.pushEvent(EventCode.GET_TALKING_DETAIL_CHECK,
						mGroupIdUnique);
				
			}
		}, 5000);

	}

	
	
	/**
	 * 初始化音频传感器,感应听筒
	 */
	public void initAudioSensors() {
		// The proximity sensor is registered for both call types; onSensorChanged uses it to
		// switch between speaker and earpiece. closeChannel unregisters it.
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this,mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}


	/**
	 * Each code added here has a matching removal in removeListener; the two lists must stay
	 * identical so closeChannel detaches every listener.
	 */
	public void addListener() {
		mEventManager.addEventListener(EventCode.JOIN_TALKING, this, false);
		mEventManager.addEventListener(EventCode.EXIT_TALKING, this, false);
		mEventManager.addEventListener(EventCode.CLOSE_TALKING, this, false);
		mEventManager.addEventListener(EventCode.LOCAL_EXIT_TALKING, this, false);
		mEventManager.addEventListener(EventCode.LOCAL_CLOSE_TALKING, this, false);
		mEventManager.addEventListener(EventCode.HIDE_VIDEO, this, false);
		mEventManager.addEventListener(EventCode.JOIN_NOTICE, this, false);
		mEventManager.addEventListener(EventCode.EXIT_NOTICE, this, false);
		mEventManager.addEventListener(EventCode.FORCE_CLOSE, this, false);
		mEventManager.addEventListener(EventCode.PUSH_EXIT_TALKING, this, false);
		mEventManager.addEventListener(EventCode.FINISH_TALKING, this, false);
		mEventManager.addEventListener(EventCode.PRESENCE_OF_STATUS, this, false);
		mEventManager.addEventListener(EventCode.PRESENCE_NOTICE, this, false);
		mEventManager.addEventListener(EventCode.GET_TALKING_DETAIL_CHECK, this, false);
		mEventManager.addEventListener(EventCode.CHANGE_VIDEO_MODE_NOTICE, this, false);
		mEventManager.addEventListener(EventCode.GET_TALKING_DETAIL_INITIALDATA, this, false);
		mEventManager.addEventListener(EventCode.CHECK_TALK_STATE_SPECIAL, this, false);
	}

	private void removeListener() {
		mEventManager.removeEventListener(EventCode.JOIN_TALKING, this);
		mEventManager.removeEventListener(EventCode.EXIT_TALKING, this);
		mEventManager.removeEventListener(EventCode.CLOSE_TALKING, this);
		mEventManager.removeEventListener(EventCode.LOCAL_EXIT_TALKING, this);
		mEventManager.removeEventListener(EventCode.LOCAL_CLOSE_TALKING, this);
		mEventManager.removeEventListener(EventCode.HIDE_VIDEO, this);
		mEventManager.removeEventListener(EventCode.JOIN_NOTICE, this);
		mEventManager.removeEventListener(EventCode.EXIT_NOTICE, this);
		mEventManager.removeEventListener(EventCode.FORCE_CLOSE, this);
		mEventManager.removeEventListener(EventCode.PUSH_EXIT_TALKING, this);
		mEventManager.removeEventListener(EventCode.FINISH_TALKING, this);
		mEventManager.removeEventListener(EventCode.PRESENCE_OF_STATUS, this);
		mEventManager.removeEventListener(EventCode.PRESENCE_NOTICE, this);
		mEventManager.removeEventListener(EventCode.GET_TALKING_DETAIL_CHECK, this);
		mEventManager.removeEventListener(EventCode.CHANGE_VIDEO_MODE_NOTICE, this);
		mEventManager.removeEventListener(EventCode.GET_TALKING_DETAIL_INITIALDATA, this);
		mEventManager.removeEventListener(EventCode.CHECK_TALK_STATE_SPECIAL, this);
		
	}

		@Override
		public void onUserInteraction(final View view) {
			// The hide button asks the outer handler (what=1) to hide the call; hang up and close
			// map to exitTalking and closeTalking. Any other id goes to the base class.
			switch (view.getId()) {
			case R.id.voice_hide_btn_llayout://音频的隐藏
				handler.sendEmptyMessage(1);
				break;
			
			case R.id.voice_hung_up://音频的推出按钮
				exitTalking();				
				break;
			case R.id.voice_close://音频的关闭讨论组
				closeTalking();
				break;
			default:
				super.onUserInteraction(view);
				break;
			}
		}

		public void exitTalking() {
			
			// Set before leaving so presenceStatusPush, called from onLeaveChannel, skips the
			// offline push for a deliberate exit. The EXIT_TALKING push needs entry 0 of
			// mListUnique.
			isExitTalking = true;
			
			mEventManager.pushEvent(EventCode.EXIT_TALKING,
					mGroupIdUnique, groupName, mListUnique.get(0).getRoomId(),
					GCApplication.getLocalUser(), mUserIdWantJoinUnique,
					userName, mListUnique.get(0).getMedia());
			
			closeChannel(EXIT);
			
			destroyDataWhenExit();
		}
		
		
		/**
		 * Leaves without pushing EXIT_TALKING. EXIT_NOTICE uses it when the notice names the local
		 * user.
		 */
		public void exitTalkingByWeb(){
			isExitTalking = true;
			closeChannel(EXIT);
			destroyDataWhenExit();
		}
		

		private void destroyDataWhenExit() {
			// Only the audio avatar list and the static camera flag are reset; the video tile
			// lists are left as they are.
			mUserAvatarList.clear();
			mLocalCameraStatus = false;
			
		}

		/**
		 * Close my board room,同时关闭和全体退出
		 */
		public void closeTalking() {
			// Pushes CLOSE_TALKING and then EXIT_TALKING, so the room is closed for everyone and
			// the local user's exit is also reported, before closeChannel(CLOSE).
			isExitTalking = true;
			
			mEventManager.pushEvent(EventCode.CLOSE_TALKING, mGroupIdUnique, groupName,mListUnique.get(0).getRoomId(), GCApplication.getLocalUser(), mUserIdWantJoinUnique, userName,mListUnique.get(0).getMedia());
			
			mEventManager.pushEvent(EventCode.EXIT_TALKING,
					mGroupIdUnique, groupName, mListUnique.get(0).getRoomId(),
					GCApplication.getLocalUser(), mUserIdWantJoinUnique,
					userName, mListUnique.get(0).getMedia());
			
			closeChannel(CLOSE);
			
			destroyDataWhenExit();
		}

	    
		private void setupRtcEngineAndSetupChannel() {
			// 判空
			String stringCRKey = (String)SharedPreferenceManager.getSPValue("roomkey_encrypt", "roomkey", "");
			if(TextUtils.isEmpty(stringCRKey)){
				 stringCRKey = mListUnique.get(0).getRoomKey();
				if(TextUtils.isEmpty(stringCRKey)){
					Toast.makeText(context, R.string.service_params_incorrect, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			// 取得引擎实例
			((GCApplication) application).setRtcEngine(stringCRKey);
			// The engine is owned by the application, which builds it from the key; this view only
			// keeps a reference and registers itself as the engine's event handler.
			rtcEngine = ((GCApplication) application).getRtcEngine();
			
			((GCApplication) application).setEngineHandlerActivity(this);

			// 设置agora日志保存地址
			rtcEngine.setLogFile(((GCApplication)application).getPath() + "/AGORA_LOG:" + CalendarUtils.clockTimeOfCurrentMillis() +  ".txt");
			
			// Joining needs a room id and a numeric local user id. The uid passed to joinChannel
			// is parseInt(mUserIdWantJoinUnique), the same id isYourself compares against.
			if(mListUnique == null||mListUnique.size() == 0 ||mListUnique.get(0).getRoomId() == null||mUserIdWantJoinUnique == null ){
				return ;
			}
			// 加入频道
			rtcEngine.joinChannel(null, mListUnique.get(0).getRoomId(), "", Integer.parseInt(mUserIdWantJoinUnique));
		}

		/**
		 * 音频初始化入口
		 */
		public void initAudioView() {
			rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_audio, null);
			voiceController = (LinearLayout) rootView.findViewById(R.id.voice_controller);
			//魅族手机底部留出虚拟按钮的位置,占整个屏幕的8分之一
	        if(CommonUtils.cellphoneIdentityInit() == 1011){
				int meizuVrtualBtnHeightTry = getMeizuVrtualBtnHeightTry(context);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, meizuVrtualBtnHeightTry);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				voiceController.setLayoutParams(layoutParams);
				voiceController.setOrientation(LinearLayout.VERTICAL);
			}

			
			((TextView) rootView.findViewById(R.id.channel_id)).setText(groupName);
			introText = (TextView) rootView.findViewById(R.id.intro_text); 

			timerText = (TextView) rootView.findViewById(R.id.timer_text);
			
			//静音设置
			final ImageView muterBtn = (ImageView) rootView.findViewById(R.id.voice_muter_btn);
			LinearLayout muterBtnLayout = (LinearLayout) rootView.findViewById(R.id.voice_muter_btn_llayout);
			final TextView micText = (TextView) rootView.findViewById(R.id.voice_mic_tv);
			//如果梯度通话大于7人进来就设置静音为true,否则为false
			if(GroupChatActivity.infoOfJoinningStatus != null && GroupChatActivity.infoOfJoinningStatus.size() > 0){
				mutesIsOn = getCount() > 7 ? true : false;
				rtcEngine.muteLocalAudioStream(mutesIsOn);
			}
			
			muterBtn.setImageResource(mutesIsOn ? R.drawable.ic_room_mute_pressed : R.drawable.ic_room_mute);
			micText.setTextColor(getResources().getColor(mutesIsOn ? R.color.mid_gray:R.color.blue_font));
			muterBtnLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shared debounce: a second click within INTERVAL_TIME of any debounced click
					// only shows a toast.
					long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
					if(currentTimeMillis - lastClickTime > INTERVAL_TIME) {
						lastClickTime = currentTimeMillis;
						mutesIsOn = !mutesIsOn ? true : false;
						rtcEngine.muteLocalAudioStream(mutesIsOn);
						muterBtn.setImageResource(mutesIsOn ? R.drawable.ic_room_mute_pressed : R.drawable.ic_room_mute);
						micText.setTextColor(getResources().getColor(mutesIsOn ? R.color.mid_gray:R.color.blue_font));
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.clik_too_fast), Toast.LENGTH_SHORT).show();
					}
				}
			});


			final ImageView speakerBtn = (ImageView) rootView.findViewById(R.id.voice_speaker_btn);

			LinearLayout speakerBtnLayout = (LinearLayout) rootView.findViewById(R.id.voice_speaker_btn_llayout);
			final TextView speakerTV = (TextView) rootView.findViewById(R.id.void_speaker_tv);

			speakerBtn.setImageResource(speakerIsOn ? R.drawable.ic_room_loudspeaker : R.drawable.ic_room_loudspeaker_pressed);
			speakerBtnLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
					if(currentTimeMillis - lastClickTime > INTERVAL_TIME) {
						lastClickTime = currentTimeMillis;

						// speakerIsOn true mutes all remote audio; the icon and text colour follow
						// the same flag. It starts false, so remote audio plays at first.
						speakerIsOn = !speakerIsOn ? true : false;
						rtcEngine.muteAllRemoteAudioStreams(speakerIsOn);
						speakerBtn.setImageResource(speakerIsOn ? R.drawable.ic_room_loudspeaker : R.drawable.ic_room_loudspeaker_pressed);
						speakerTV.setTextColor(getResources().getColor(speakerIsOn ? R.color.blue_font : R.color.mid_gray));
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.clik_too_fast), Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Applies the initial speaker state to the engine before any click.
			rtcEngine.muteAllRemoteAudioStreams(speakerIsOn);


			rootView.findViewById(R.id.voice_hung_up).setOnClickListener(getViewClickListener());
			rootView.findViewById(R.id.voice_close).setOnClickListener(getViewClickListener());
			rootView.findViewById(R.id.voice_hide_btn_llayout).setOnClickListener(getViewClickListener());

			introText.setText("正在进行语音聊天");
			
			initAvatarViewAudio();
			

			// Audio calls turn video off in the engine and mute both local and remote video
			// streams.
			rtcEngine.disableVideo();
			rtcEngine.muteLocalVideoStream(true);
			rtcEngine.muteAllRemoteVideoStreams(true);
			rtcEngine.monitorHeadsetEvent(true);
			
			addView(rootView);

		}

		private void initVideoView() {
			
			// Looks up every view the video handlers use. The null checks in mHandler only
			// re-inflate when these lookups have not happened.
			rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
			//初始化视图找
			RelativeLayout fullScreenViewRound = (RelativeLayout) rootView.findViewById(R.id.video_container);
			closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
			openCameraTip = (LinearLayout) rootView.findViewById(R.id.open_camera_tip);
			
			timeViewOfVideo = (VideoTimeView) rootView.findViewById(R.id.video_time_view);
			//小屏的轮廓
			mMiniScreenViewsHolder= (LinearLayout) rootView.findViewById(R.id.user_remote_views);
			//全屏摄像头轮廓
			fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
			//全屏摄像头姓名
			fullScreenViewName = (TextView) rootView.findViewById(R.id.local_video_user_name);
			fullScreenViewAvatar = (ImageView) rootView.findViewById(R.id.default_avatar);
			//以插拔模式控制功能区域的显示
			playController = (PlayControllerView) rootView.findViewById(R.id.scroll_layout);


			// Same device check as the audio layout: the tile row gets the one-eighth bottom
			// margin, and the full-screen area is sized big for the creator and small for others.
			if(CommonUtils.cellphoneIdentityInit() == 1011){
				int meizuVrtualBtnHeightTry = getMeizuVrtualBtnHeightTry(context);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, meizuVrtualBtnHeightTry);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        LinearLayout miniScreenViewsRound = (LinearLayout) rootView.findViewById(R.id.smallvideoll);
				miniScreenViewsRound.setLayoutParams(layoutParams);
				miniScreenViewsRound.setOrientation(LinearLayout.VERTICAL);
				
				if(creatorOrJoinerTag != null && creatorOrJoinerTag.equals("creator")){
					adaptMeiZuVideoHeightToBig();
				}else{
					adaptMeiZuVideoHeightToSmall();
				}
			}


			timeViewOfVideo.initView(groupName,rtcEngine);
			timeViewOfVideo.showView();

			
			fullScreenViewRound.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any tap restarts the six-second hide count, then shows or hides the controls
					// according to isShow and flips it.
					sixSecond = 0;
					if(isShow){
						playController.showView();
						timeViewOfVideo.showView();
						isShow = isShow ? false : true;
					}else{
						playController.hideView();
						timeViewOfVideo.hidenView();
						isShow = isShow ? false : true;
					}
				}
			});
			
			
			settingOfHint4G();

			// The call starts with the full-screen video hidden and the local avatar on the cover,
			// matching muteLocalVideoStream(true) below.
			fullScreenView.setVisibility(View.INVISIBLE);
			closeCameraBg.setVisibility(View.VISIBLE);
			
			avatarHttpPresenter.displayVideoImage(context, GCApplication.getLocalUser(), GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser()), fullScreenViewAvatar,true);
			
			//如果梯度通话大于7人进来就设置静音为true,否则为false
			if(GroupChatActivity.infoOfJoinningStatus != null && GroupChatActivity.infoOfJoinningStatus.size() > 0){
				mutesIsOnVideo = getCount() > 7 ? true : false;
			}
			playController.init(rtcEngine, mCallingType, rootView, mHandler, mutesIsOnVideo);
			if(creatorOrJoinerTag != null && creatorOrJoinerTag.equals("creator")){
				playController.showEndBtn();
			}

			// The full-screen renderer is created once and bound to the local preview, so the
			// local user occupies the full screen at first.
			if(mFullScreenSurfaceView == null){
				mFullScreenSurfaceView = RtcEngine.CreateRendererView(context);
				fullScreenView.addView(mFullScreenSurfaceView, new FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				rtcEngine.enableVideo();
				rtcEngine.setupLocalVideo(new VideoCanvas(mFullScreenSurfaceView));
				curFullScreenViewUserId = mUserIdWantJoinUnique;
			}

			
			// The camera stream stays muted until the creator auto-open in JOIN_TALKING or a
			// camera toggle. Remote video is received from the start.
			rtcEngine.enableVideo();
			rtcEngine.muteLocalVideoStream(true);
			rtcEngine.muteLocalAudioStream(mutesIsOnVideo);
			rtcEngine.muteAllRemoteVideoStreams(false);
			rtcEngine.monitorHeadsetEvent(true);
			
			
			// The full-screen owner is taken from GroupChatActivity.userIdFromWantJoin and must be
			// numeric.
			fullScreenView.setTag(Integer.parseInt(GroupChatActivity.userIdFromWantJoin));
			mFullScreenViewWithUserId = Integer.parseInt(GroupChatActivity.userIdFromWantJoin);
			curFullScreenViewUserId = GroupChatActivity.userIdFromWantJoin;
		
			
			addView(rootView);

		}

		private void tipsShown(final int uid){
			
			// The open-camera tip is shown only when uid is the local user; for anyone else it is
			// removed with GONE.
			if(openCameraTip == null){
				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
				openCameraTip = (LinearLayout) rootView.findViewById(R.id.open_camera_tip);
			}
			
			if(mUserIdWantJoinUnique.equals(String.valueOf(uid))){
				openCameraTip.setVisibility(View.VISIBLE);
			}else{
				openCameraTip.setVisibility(View.GONE);
			}
		}
		
		
		private void settingOfHint4G(){
			
			// Falls back to a freshly inflated layout only when no layout has been inflated yet.
			if(rootView == null){
				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
			}
			
			TextView networkTip = (TextView) rootView.findViewById(R.id.network_tip);
			// The network tip shows whenever SystemUtils.isWifi reports false.
			if(SystemUtils.isWifi(context)){
				networkTip.setVisibility(View.INVISIBLE);
			} else {
				networkTip.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Counts re-requests for initial detail data. onJoinChannelSuccess resets it, and
		 * GET_TALKING_DETAIL_INITIALDATA re-requests at most 3 times.
		 */
		private int mJoinSuccessAgoraUIDCount;
		
		/**
		 * 最大化视频
		 */
		public void showVideoAtFullScreenView(final int uid) {
			// Waits 350 ms, then routes through CHANGE_VIDEO_LOADING_LATER, which replaces and
			// binds the full-screen renderer for uid.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Message msg = Message.obtain(mHandler);
					msg.what = CHANGE_VIDEO_LOADING_LATER;
					msg.obj = uid;
					mHandler.sendMessage(msg);
				}
			}, 350);
		}
		
		
		
		public  void lockScreenHandle() {
		}
		
		/**
		 * time counts call seconds in audio mode and sixSecond counts idle seconds in video mode.
		 * Both are incremented on the Timer thread and read on mHandler's looper.
		 */
		private int time = 0; 
		private int sixSecond = 0;
		
		private void deleteVideoAvandarFromUserId(int userid){
			if(mMiniScreenViewsHolder == null){
				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
				mMiniScreenViewsHolder = (LinearLayout) rootView.findViewById(R.id.user_remote_views);
			}
			// The tile is matched by the absolute id and removed from both the list and the
			// holder; the loop stops after the first match.
			for(int i = 0 ;i < mMiniScreenViewsList.size();i++ ){
				View view = mMiniScreenViewsList.get(i);
				if(view.getId() == Math.abs(userid)){
					mMiniScreenViewsList.remove(view);
					if(mMiniScreenViewsHolder != null){
						mMiniScreenViewsHolder.removeView(view);
					}
					break;
				}
			}
			
			// Avatar entries are matched by the exact decimal string, and i-- after each removal
			// keeps the scan going so duplicate entries for the same user are all removed.
			for(int i = 0 ;i < mMiniScreenAvatarsList.size();i++){
				UserAvatar userAvatar = mMiniScreenAvatarsList.get(i);
				if(userAvatar.getUserId().equals(String.valueOf(userid))){
					mMiniScreenAvatarsList.remove(i);
					i--;
				}
			}
			
		}
		
		/**
		 * 以uid作为唯一的关键字添加视频对象,当然自己也可以参与进来
		 * @param userAvatar
		 * @param mode 
		 */
		public void addVideoAvandarFromUserId( UserAvatar userAvatar, int mode){
			if(mMiniScreenViewsHolder == null){
				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
				mMiniScreenViewsHolder = (LinearLayout) rootView.findViewById(R.id.user_remote_views);
			}
			// Reuses an existing tile whose displayed name equals the avatar's name, so two users
			// with the same name end up sharing one tile. The tile's id is then set to this user's
			// id.
			View view = validateViewsUniqueWithName(mMiniScreenViewsList, userAvatar);
			if(view == null){
				view = View.inflate(context,R.layout.viewlet_remote_user, null);
				mMiniScreenViewsList.add(view);
				mMiniScreenViewsHolder.addView(view,new LinearLayout.LayoutParams(mRemoteUserViewWidth, mRemoteUserViewWidth));
			}
			ImageView userAvatarView = (ImageView) view.findViewById(R.id.remote_user_avatar);
			TextView userName = (TextView) view.findViewById(R.id.user_name);
			TextView userName_bg = (TextView) view.findViewById(R.id.user_name_bg);
			userName.setText(userAvatar.getName());
			userName_bg.setText(userAvatar.getName());
			
			
			avatarHttpPresenter.displayVideoImage(context, userAvatar.getGocomId(), userAvatar.getName(), userAvatarView,true);
			
			String mute = userAvatar.getMute();
			// A "offline" mute value marks the avatar through CommonUtils.mutableDrawable with
			// flag 1; a null result leaves the image unchanged.
			if(mute != null&&mute.equals("offline")){
				Drawable drawable = CommonUtils.mutableDrawable(userAvatarView.getDrawable(), 1);
	    		if(drawable != null){
	    			userAvatarView.setImageDrawable(drawable);
				}
			}
			// New or reused, the tile starts covered by the avatar. Video appears only after
			// setupVideoMiniView or showVideoForMiniView binds a renderer.
			view.findViewById(R.id.remote_user_voice_container).setVisibility(View.VISIBLE);
	        view.setId(Integer.parseInt(userAvatar.getUserId()));
	        view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
					// Tile taps use a 3000 ms debounce against the shared lastClickTime, so a tap
					// within 3 s of any debounced click is refused with a toast.
					if(currentTimeMillis - lastClickTime > 3000) {
						lastClickTime = currentTimeMillis;
						showOnFullScreenView(v);
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.clik_too_fast), Toast.LENGTH_SHORT).show();
					}
				}
			});
	        
			// Mode 1 (camera open) posts PLAY_VIDEO to bind video right away.
			if(mode == 1){
				openVideoWithUserId(Integer.parseInt(userAvatar.getUserId()));
			}
		}
		
		
	
	@Override
	public void onError(final int err) {
		// Engine callbacks do not run on mHandler's looper, so the error is passed to mHandler as
		// a message.
		Message msg = new Message();
		msg.what = ERROR;
		msg.arg1 = err;
		mHandler.sendMessage(msg);
	}




	@Override
	public void onNetworkQuality(final int quality) {
		super.onNetworkQuality(quality);
	}

	@Override
	public void onUserMuteVideo(int uid, boolean muted) {
		
		// Ensures the tile holder exists before the message is handled, then forwards uid and the
		// muted flag in a Bundle to VIDEOVIEW_SWITCH.
		if(mMiniScreenViewsHolder == null){
			rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
			mMiniScreenViewsHolder = (LinearLayout) rootView.findViewById(R.id.user_remote_views);
		}
		Message msg = new Message();
		msg.what = VIDEOVIEW_SWITCH;
		Bundle bundle = new Bundle();
		bundle.putInt("uid", uid);
		bundle.putBoolean("muted", muted);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

    private void setupTime() {
    // In audio mode each tick advances the call clock; in video mode it advances the idle count
    // that hides the controls. Runnable.run is called directly, so the body runs on the Timer
    // thread and only the message hops to mHandler.
    if(mCallingType == CALLING_TYPE_AUDIO){
		task = new TimerTask() {
			
			@Override
			public void run() {
				new Runnable() {
					
					@Override
					public void run() {
						time++;
						mHandler.sendEmptyMessage(TIMER_TASK);
					}
				}.run();
			}
		};
	}else{
		task = new TimerTask() {
			
			@Override
			public void run() {
				new Runnable() {
					
					@Override
					public void run() {
						sixSecond++;
						mHandler.sendEmptyMessage(TIMER_TASK_SIX_HIDDEN);
					}
				}.run();
			}
		};
	}
		
		// The first tick comes after one second and the next ones every second. Each call replaces
		// the static timer and task.
		timer = new Timer();
		timer.schedule(task, 1000, 1000);
    }
    

	private List<SurfaceView> mMiniSurfaceViewList = new ArrayList<SurfaceView>();
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private PhoneStateListener mPhoneCallListener;


	public void initAvatarViewAudio() {
		WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE);
		// cellWidth is one fifth of the display width minus 60dp, e.g. 1080 px at density 3 gives
		// margin 180, total 900 and cell 180.
		displayWidth = wm.getDefaultDisplay().getWidth();
		maginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,getResources().getDisplayMetrics());
		nameHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,getResources().getDisplayMetrics());
		totalWidth = displayWidth - maginWidth;
		cellWidth = totalWidth / 5;
		
		
		mVoiceAvatarAdapter = new VoiceAvatarAdapter(context);
		mVoiceAvatarAdapter.setCellWidth(cellWidth);
		
		gridView = new GridView(context);
		gridView.setVerticalSpacing(nameHeight/2);
		gridView.setGravity(Gravity.CENTER);
		gridView.setAdapter(mVoiceAvatarAdapter);
		
	}

	private void setAvatarValue() {
		
		// Rebuilds the grid from mUserAvatarList. Columns are the avatar count capped at 4, and
		// the width is totalWidth/4 per column, e.g. total 900 with 3 avatars gives 3 columns and
		// 675 px, and 6 avatars gives 4 columns and 900 px. An empty list gives 0 columns and 0
		// width.
		if(mUserAvatarList != null){
			
			if(mVoiceAvatarAdapter == null){
				
				mVoiceAvatarAdapter = new VoiceAvatarAdapter(context);
			}
			final int listSize = mUserAvatarList.size();//总头像数量
			LinearLayout.LayoutParams layoutParams ;
			
			if(gridView == null){
				gridView = new GridView(context);
				gridView.setVerticalSpacing(nameHeight/2);
				gridView.setGravity(Gravity.CENTER);
				gridView.setAdapter(mVoiceAvatarAdapter);
			}
			
			if(listSize < 4){
				gridView.setNumColumns(listSize);
				layoutParams = new LinearLayout.LayoutParams((totalWidth/4)*listSize,ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				 gridView.setNumColumns(4);
				layoutParams = new LinearLayout.LayoutParams((totalWidth/4)*4,ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			// The grid is removed and re-added to fix_grid_layout on every call. If rootView has
			// no such layout, only the adapter data is updated.
			fixGridLayout = (LinearLayout) rootView.findViewById(R.id.fix_grid_layout);
			if(fixGridLayout != null){
				fixGridLayout.removeAllViews();
				fixGridLayout.addView(gridView,layoutParams);
			}
			mVoiceAvatarAdapter.setListForGridView(mUserAvatarList);
		}
	}

	/**
	 * Ordered teardown: clear the global talking flag and media type, stop the timer, detach
	 * event, sensor and phone listeners and the controller's listeners, then leave the channel.
	 * The engine later calls onLeaveChannel. The outer handler receives TIMER_TASK with the close
	 * type (EXIT or CLOSE) in arg1. mSensorManager must have been set by initAudioSensors.
	 */
	private void closeChannel(int type) {
		//聊天详情中的加入按钮会判断当前用户的状态,如果状态为true就不让点击,此状态控制用这个静态参数
		GCApplication.setLocalerTalkingPeriod(false);
		GCApplication.setMediaType("");
		stopTimer();
		removeListener();//移除监听
		mSensorManager.unregisterListener(this);//取消接近光源传感器事件监听
		if(mPhoneCallListener != null){
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
		
		if(playController == null){
			rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
			playController = (PlayControllerView) rootView.findViewById(R.id.scroll_layout);
		}
		
		playController.removeListener();
		
		rtcEngine.leaveChannel();
		Message msg = new Message();
		msg.what = TIMER_TASK;
		msg.arg1 = type;
		handler.sendMessage(msg);
	}

	/**
	 * Static and unguarded: both fields must have been set by setupTime.
	 */
	public static void stopTimer() {
		timer.cancel();
		task.cancel();
	}

	// 返回键交给外部handler处理
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed and passed to the outer handler as what=1, the same message as the hide
		// button; other keys use the default dispatch.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			handler.sendEmptyMessage(1);
		} else {
			return super.dispatchKeyEvent(event);
		}

		return true;
	}

	/**
	 * Event-manager callback for every code registered in addListener; each branch matches one
	 * event code and reads its parameters by position.
	 */
	@Override
	public void onEventRunEnd(Event event) {

		if(event == null){
			return;
		}
		
		int code = event.getEventCode();
		// The join is confirmed, so the group is marked as the one in talk and the local talking
		// flag is set; closeChannel clears that flag again.
		if (code == EventCode.JOIN_TALKING) {
			
			GCApplication.setTalkingGroupId(mGroupIdUnique);
			GCApplication.setLocalerTalkingPeriod(true);

			if (mCallingType == CALLING_TYPE_AUDIO) {
				GCApplication.setMediaType("audio");
				// 音频会议
				if(!TextUtils.isEmpty(mListUnique.get(0).getCreatorId()) && GCApplication.getLocalUser().equals(mListUnique.get(0).getCreatorId())){
					rootView.findViewById(R.id.voice_close).setVisibility(View.VISIBLE);
				}else{
					rootView.findViewById(R.id.voice_close).setVisibility(View.GONE);
				}
				
				// Participants from index 1 are added unless an avatar with the same gocom id
				// already exists.
				for(int i = 1 ; i < mListUnique.size();i++){
					if(validateDataUnique(mUserAvatarList,mListUnique.get(i),null)){
						mUserAvatarList.add(new UserAvatar(mListUnique.get(i).getUserid(), mListUnique.get(i).getGocomid(),mListUnique.get(i).getName()));
					}
				}
		        setAvatarValue();

		    } else {
		        // 视频会议
		    	GCApplication.setMediaType("video");
		    	if(playController == null){
		    		rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					playController = (PlayControllerView) rootView.findViewById(R.id.scroll_layout);
				} 
			
		    	if(!TextUtils.isEmpty(mListUnique.get(0).getCreatorId()) && GCApplication.getLocalUser().equals(mListUnique.get(0).getCreatorId())){
		    		playController.showEndBtn();
		    		// The creator's camera is opened automatically, once per process, when this
		    		// view was created with the "creator" tag.
		    		if(oneTimeOpenCreatorCamera &&creatorOrJoinerTag.equals("creator")){
		    			if(playController == null){
		    				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
		    				playController = (PlayControllerView) rootView.findViewById(R.id.scroll_layout);
		    			} 
		    			playController.localCameraOpenStatus();
		    			rtcEngine.muteLocalVideoStream(false);
		    			oneTimeOpenCreatorCamera = false;
		    			mLocalCameraStatus = true;
		    		}
				}
				
		    	if(fullScreenViewName == null){
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					fullScreenViewName = (TextView) rootView.findViewById(R.id.local_video_user_name);
				} 
		    	fullScreenViewName.setText(userName);
		    	curFullScreenViewUserId = mUserIdWantJoinUnique;

		    	if(playController != null){
		    		playController.showView();
		    	}
				
				
				// Builds the tile data from participants, skipping duplicate gocom ids, then moves
				// "open" users to the front so their tiles are added first.
				for(int i = 1 ; i < mListUnique.size();i++){
					TalkState talkState = mListUnique.get(i);
					if(validateVideoAvatarUnique(mMiniScreenAvatarsList,talkState,0)){
						UserAvatar userAvatar = new UserAvatar(talkState.getUserid(), talkState.getGocomid(),talkState.getName());
						userAvatar.setMode(mListUnique.get(i).getMode());
						mMiniScreenAvatarsList.add(userAvatar);
					}
				}
				
				
				miniAvatarsListSortForVideoPre(mMiniScreenAvatarsList);
				
				for(int i = 0 ; i < mMiniScreenAvatarsList.size();i++){
					UserAvatar userAvatar = mMiniScreenAvatarsList.get(i);
					Message msg = new Message();
					msg.what = VIDEO_ADD_AVATAR;
					msg.obj = userAvatar;
					// arg1 stays 0 unless the user's camera mode is "open", in which case
					// VIDEO_ADD_AVATAR also starts their video.
					if(userAvatar.getMode()  != null&&userAvatar.getMode().equals("open")){
						msg.arg1 = 1;
					}
					mHandler.sendMessage(msg);
				}
		    }
			
			// Follows the join with a state check, which can trigger PUSH_EXIT_TALKING if the talk
			// has already ended.
			mEventManager.pushEvent(EventCode.CHECK_TALK_STATE_SPECIAL,mGroupIdUnique);

		} else if (code == EventCode.JOIN_NOTICE) {
			
			final String groupId = (String) event.getParamAtIndex(0);
			final String gocomId = (String) event.getParamAtIndex(1);
			final String userId = (String) event.getParamAtIndex(2);
			final String userName = (String) event.getParamAtIndex(3);
			final String media = (String) event.getParamAtIndex(4);
			final String mode = (String) event.getParamAtIndex(5);
			
			
			// Notices are positional: group, gocom id, user id, name, media, mode. Notices for
			// other groups are ignored.
			if(groupId != null && mGroupIdUnique.equals(groupId)) {
				
				if("audio".equals(media)){
					UserAvatar userAvatar = new UserAvatar(userId, gocomId,userName);
					userAvatar.setMute("online");
					// For audio, an existing entry with the same gocom id is replaced in place by
					// validateDataUnique, so a rejoining user is updated rather than duplicated.
					if(validateDataUnique(mUserAvatarList,null,userAvatar)){
						mUserAvatarList.add(userAvatar);
					}
					setAvatarValue();
				}else{
					UserAvatar userAvatar = new UserAvatar();
					userAvatar.setGocomId(gocomId);
					userAvatar.setUserId(userId);
					userAvatar.setName(userName);
					userAvatar.setMode(mode);
					// For video, the avatar is appended without a duplicate check. Mode "open"
					// plays video (arg1 1) and anything else shows the avatar (arg1 2).
					mMiniScreenAvatarsList.add(userAvatar);
					userAvatar.setMute("online");
					Message msg = new Message();
					msg.what = VIDEO_ADD_AVATAR;
					msg.obj = userAvatar;
					if(mode != null&&mode.equals("open")){
						msg.arg1 = 1;
					}else{
						msg.arg1 = 2;
					}
					mHandler.sendMessage(msg);
				}
			}
		} else if (code == EventCode.EXIT_NOTICE) {
			
			String guId = (String) event.getParamAtIndex(0);
	        String gocomId = (String) event.getParamAtIndex(1);
	        String userId = (String) event.getParamAtIndex(2);
	        String userName = (String) event.getParamAtIndex(3);
			
			// In video mode a notice naming the local user means this client has been removed, so
			// it leaves without pushing EXIT_TALKING; other users' tiles are removed.
			if(guId != null && mGroupIdUnique.equals(guId)) {
				if (mCallingType == CALLING_TYPE_AUDIO) {
					removeAudioAvatar(userId);
				}else{
					//因为被T,只能看本地视图的进程是否够存活所以对比下UserId
					if(userId.equals(mUserIdWantJoinUnique)){
						exitTalkingByWeb();
					}else{
						removeVideoAvatar(userId);
					}
				}
			}
		} else if (code == EventCode.EXIT_TALKING) {
			
		} else if (code == EventCode.FORCE_CLOSE) {
			// Guards against handling the same force-close event more than once; the flag is set
			// after exitTalking.
			if (event.isHaveBeenRun()) {
				return;
			}

			String rid = (String) event.getParamAtIndex(0);
			String gocomId = (String) event.getParamAtIndex(1);
			String userId = (String) event.getParamAtIndex(2);
			String userName = (String) event.getParamAtIndex(3);

			// 员工被超级管理员T，不能再看本地视图，
			exitTalking();
			event.setHaveBeenRun(true);

		} else if (code == EventCode.PUSH_EXIT_TALKING) {
			String guId = (String) event.getParamAtIndex(0);
			// Leaves only if the pushed group matches this call.
			if (mGroupIdUnique.equals(guId)) {
				exitTalking();
			}
			
		} else if (code == EventCode.CLOSE_TALKING) {
			
		} else if (code == EventCode.LOCAL_EXIT_TALKING) {
			exitTalking();
			
		} else if (code == EventCode.LOCAL_CLOSE_TALKING) {
			closeTalking();
			
		} else if (code == EventCode.HIDE_VIDEO) {
			handler.sendEmptyMessage(1);
			
		} else if (code == EventCode.FINISH_TALKING) {

			String reason = (String) event.getParamAtIndex(0);
			// A "loginout" reason always leaves; any other reason closes the room when the local
			// user is the creator, otherwise leaves.
			if ("loginout".equals(reason)) {
				exitTalking();
			} else {
				if(!TextUtils.isEmpty(mListUnique.get(0).getCreatorId()) && GCApplication.getLocalUser().equals(mListUnique.get(0).getCreatorId())){
					closeTalking();
				}else{
					exitTalking();
				}
			}
			
		} else if (code == EventCode.PRESENCE_OF_STATUS) {
			

		} else if (code == EventCode.PRESENCE_NOTICE) {
		
			String guid = (String) event.getParamAtIndex(0);
			String userId = (String) event.getParamAtIndex(1);
			String rid = (String) event.getParamAtIndex(2);
			String gocomId = (String) event.getParamAtIndex(3);
			String presence = (String) event.getParamAtIndex(4);
			
			// Presence notices update both the avatar marking and the stored mute value; a null
			// presence is ignored.
			if (presence != null) {
				makeUpAvatarStatus(userId, presence);
			}

		}else if(code == EventCode.GET_TALKING_DETAIL_CHECK){
			
			// The check requested 5 s after initAgora returns the full list; participants not yet
			// shown are added as online.
			@SuppressWarnings("unchecked")
			List<TalkState> listFromDetailCheck = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
			
			if (listFromDetailCheck == null||listFromDetailCheck.size() == 0) {
				return;
			}
			
			if(mCallingType == CALLING_TYPE_AUDIO){
				for(int i = 1 ; i < listFromDetailCheck.size();i++ ){
					if(validateDataUnique(mUserAvatarList,listFromDetailCheck.get(i),null)){
						UserAvatar userAvatar = new UserAvatar(listFromDetailCheck.get(i).getUserid(), listFromDetailCheck.get(i).getGocomid(),listFromDetailCheck.get(i).getName());
						userAvatar.setMute("online");
						mUserAvatarList.add(userAvatar);
					}
				}
		        setAvatarValue();
			}else{
				for(int i = 1 ; i < listFromDetailCheck.size();i++ ){
					
						TalkState talkState = listFromDetailCheck.get(i);
						if(validateVideoAvatarUnique(mMiniScreenAvatarsList,talkState,0)){
							UserAvatar userAvatar = new UserAvatar(talkState.getUserid(), talkState.getGocomid(),talkState.getName());
							userAvatar.setMute("online");//认为就是online
							userAvatar.setMode(talkState.getMode());
							mMiniScreenAvatarsList.add(userAvatar);
							
							Message msg = new Message();
							msg.what = VIDEO_ADD_AVATAR;
							msg.obj = userAvatar;
							// Mode "close" shows only the avatar (2); every other mode plays video
							// (1).
							if(talkState.getMode().equals("close")){
								msg.arg1 = 2;
							}else{
								msg.arg1 = 1;
							}
							mHandler.sendMessage(msg);
						}
				}
			}
			
		}else if(code == EventCode.CHANGE_VIDEO_MODE_NOTICE){
			
			// Positional parameters. Only the user id (index 3) and target mode (index 4) are
			// used, and both must be non-null.
			String groupId=(String) event.getParamAtIndex(0);
			String sdk = (String) event.getParamAtIndex(1);
			String rid = (String) event.getParamAtIndex(2);
			String userId = (String) event.getParamAtIndex(3);
			String tomode = (String) event.getParamAtIndex(4);
			String from = (String) event.getParamAtIndex(5);
			
			if(userId == null){
				return;
			}
			if(tomode == null){
				return;
			}
			
			if(closeCameraBg == null||fullScreenView == null||mMiniScreenViewsHolder == null){
				rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
				closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
				fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
				mMiniScreenViewsHolder = (LinearLayout) rootView.findViewById(R.id.user_remote_views);
			}

			// Mode "close" switches the user's video off: the full screen shows the cover if that
			// user is there; otherwise the user's tile, created if missing, shows its avatar
			// cover.
			if(tomode.equals("close")){//切换为不显示视频
				adaptMeiZuVideoHeightToSmall();
				
				if(curFullScreenViewUserId.equals(userId)){//全屏摄像头停止采集数据
					fullScreenView.setVisibility(View.INVISIBLE);
					closeCameraBg.setVisibility(View.VISIBLE);
				}else{//小屏只用远端数据不送达
					
					
					View miniView =validateViewsUnique(mMiniScreenViewsList, Integer.parseInt(userId));
					if(miniView == null){
						miniView = View.inflate(context,R.layout.viewlet_remote_user, null);
						mMiniScreenViewsList.add(miniView);
						mMiniScreenViewsHolder.addView(miniView,new LinearLayout.LayoutParams(mRemoteUserViewWidth, mRemoteUserViewWidth));
					}
					
					final RelativeLayout miniViewBackGroud = (RelativeLayout) miniView.findViewById(R.id.remote_user_voice_container);
					
					SurfaceView miniSurfaceView = RtcEngine.CreateRendererView(context);
					miniSurfaceView.setVisibility(View.INVISIBLE);
					miniViewBackGroud.setVisibility(View.VISIBLE);
				}
			}else{//切换为显示视频
				// Any other mode turns video on, binding it to the full screen when the user is
				// shown there and to their tile otherwise.
				if(curFullScreenViewUserId.equals(userId)){
					adaptMeiZuVideoHeightToBig();
					setupVideoForFullScreen(Integer.parseInt(userId));
				}else{
					setupVideoMiniView(Integer.parseInt(userId));
				}
			}
		}else if(code == EventCode.GET_TALKING_DETAIL_INITIALDATA){
			
			if(event != null){
			    
				@SuppressWarnings("unchecked")
				ArrayList<TalkState> listInfo = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
				
				
				// A list with only the room entry (size 1) or no data is re-requested up to 3
				// times, e.g. the counter goes 0, 1, 2, 3 and then the branch stops asking.
				if (listInfo == null||listInfo.size() <=1) {
					
					if(mGroupIdUnique!=null && mJoinSuccessAgoraUIDCount<3){
						mJoinSuccessAgoraUIDCount++;
						mEventManager.pushEvent(EventCode.GET_TALKING_DETAIL_INITIALDATA, mGroupIdUnique);
					}
					return;
				}
				
				TalkState talkState = listInfo.get(0);
				String groupId = talkState.getGuid();
				talkState.getSdk();
				String media = talkState.getMedia();
				talkState.getCreatorId();
				talkState.getCreatorName();
				String roomId = talkState.getRoomId();
				talkState.getCount();
				talkState.getRoomKey();
				talkState.getState();
				talkState.getCreateTime();
				talkState.getDuration();
				String groupName = talkState.getGroupName();
				talkState.getResult();
				
				String localUser = GCApplication.getLocalUser();
				String userTrueName = (String)SharedPreferenceManager.getSPValue("truename_encrypt", "truename", "");
				// Every field the JOIN_TALKING push needs must be present; otherwise nothing is
				// joined or updated.
				if(groupId == null||roomId == null||localUser == null||userTrueName == null||media == null||GroupChatActivity.userIdFromWantJoin == null||groupName== null){
					return ;
				}
				
				mRoomIdUnique = roomId;
				
				mEventManager.pushEvent(EventCode.JOIN_TALKING,groupId, roomId,
						localUser, userTrueName, media,
						GroupChatActivity.userIdFromWantJoin, "android", groupName);
				
				// The server's media type decides the calling type from now on; anything other
				// than "audio" is treated as video.
				if(media.equals("audio")){
					mCallingType = CALLING_TYPE_AUDIO;
				}else{
					mCallingType = CALLING_TYPE_VIDEO;
				}
				
				mGroupIdUnique = groupId;
				mUserIdWantJoinUnique = GroupChatActivity.userIdFromWantJoin;
				this.userName = userName;
				this.groupName = groupName;
				
				

			    // Stores the list with "open" participants moved right after the room entry.
			    mListUnique = talkStateListSortForVideoPre( listInfo);

			
			}
		
			
		}else if(code == EventCode.CHECK_TALK_STATE_SPECIAL){
			// Handled once per event. The talk is treated as over when entry 1's state is not
			// "talking" for this group while the local user is still marked as talking;
			// PUSH_EXIT_TALKING then makes this view exit.
			if(event.isHaveBeenRun()){
				return;
			}
			
			@SuppressWarnings("unchecked")
			List<TalkState> listState = (List<TalkState>) event.getReturnParamAtIndex(0);
			if (listState != null && listState.size() > 1) {
				String state = listState.get(1).getState();
				listState.get(1).getMedia();
				String groupId = listState.get(0).getGuid();
				if(!"talking".equals(state)){
					if(mGroupIdUnique == null || mGroupIdUnique.equals("") || !mGroupIdUnique.equals(groupId)){
						return;
					}
					//自己还在频道里面,而push了离开服务器离开频道
					if(GCApplication.isLocalerTalkingPeriod()){
						mEventManager.pushEvent(EventCode.PUSH_EXIT_TALKING, groupId);
					}
				}
			}
			
			event.setHaveBeenRun(true);
		}
	}
	
	
	/**
	 * Moves each "open" entry to index 1 while keeping the room entry at 0, so opens end up in
	 * reverse order. Trace: [R, a close, b open, c open] gives [R, b, a, c] at i=2 and [R, c, b,
	 * a] at i=3. getMode must be non-null.
	 */
	private ArrayList<TalkState> talkStateListSortForVideoPre(ArrayList<TalkState> listInfo) {
		
		if (listInfo != null) {
			if (listInfo.size() >= 2) {
				for(int i = 1 ;i < listInfo.size();i ++){
					 TalkState talkState = listInfo.get(i);
					 if(talkState.getMode().equals("open")){//open的放到数组第一位移除前面在移前
						 listInfo.remove(i);
						 listInfo.add(1, talkState);
					 }
				}
			}
		}
		
		  return listInfo;
	}
	
	
	/**
	 * Same reordering on the tile data from index 0, e.g. [a close, b open] gives [b, a].
	 */
	private List<UserAvatar> miniAvatarsListSortForVideoPre(List<UserAvatar> mMiniScreenAvatarsList) {
		
		if (mMiniScreenAvatarsList != null) {
			for(int i = 0 ;i < mMiniScreenAvatarsList.size();i ++){
				UserAvatar userAvatar = mMiniScreenAvatarsList.get(i);
				if(userAvatar.getMode().equals("open")){//open的放到数组第一位移除前面在移前
					mMiniScreenAvatarsList.remove(i);
					mMiniScreenAvatarsList.add(0, userAvatar);
				}
			}
		}
		
		return mMiniScreenAvatarsList;
	}

	/**
	 * Updates the stored mute value in the audio avatar list only. makeUpAvatarStatus calls it in
	 * video mode too.
	 */
	private void setPresenceStatusFromNotice(String userId, boolean isOff) {
		for (int i = 0; i < mUserAvatarList.size(); i++) {
			UserAvatar avatar = mUserAvatarList.get(i);
			if (avatar.getUserId().equals(userId)) {
				if (isOff) {
					avatar.setMute("offline");
				} else {
					avatar.setMute("online");
				}
			}
		}
	}

	/**
	 * 在ADD用户和voiceAvatar之前验证gocomid的唯一性
	 * 
	 * @param mUserAvatarList
	 * @param talkState
	 * @return
	 */
	public boolean validateDataUnique(List<UserAvatar> mUserAvatarList,TalkState talkState,UserAvatar userAvatarPush) {
		// The talkState path only detects a duplicate gocom id. The userAvatarPush path replaces
		// the duplicate at the same index and returns false. True means no match was found, or
		// both arguments were null.
		if(talkState != null){
			for (UserAvatar userAvatar : mUserAvatarList) {
				if (userAvatar.getGocomId().equals(talkState.getGocomid())) {
					return false;
				}
			}
		}
		
		if(userAvatarPush != null){
			for (int i=0;i<mUserAvatarList.size();i++) {
				UserAvatar userAvatarFromList = mUserAvatarList.get(i);
				if (userAvatarFromList.getGocomId().equals(userAvatarPush.getGocomId())) {
					mUserAvatarList.remove(i);
					mUserAvatarList.add(i,userAvatarPush);
					return false;
				}
			}
		}
		return true;
	}

	
	public View validateViewsUnique(List<View> mMiniScreenViewsList,int uid) {
		
		// uid 0 never matches; otherwise the first view whose id equals uid is returned.
		if(uid != 0){
			for (View view : mMiniScreenViewsList) {
				if (view.getId() == uid) {
					return view;
				}
			}
		}
		
		return null;
	}
	
	public View validateViewsUniqueWithName(List<View> mMiniScreenViewsList,UserAvatar userAvatar) {
		
		// Matches tiles by displayed name rather than id, so the first tile showing the same name
		// is returned.
		if(userAvatar != null){
			for (View view : mMiniScreenViewsList) {
				TextView text = (TextView) view.findViewById(R.id.user_name);
				String nameValue = text.getText().toString();
				if (nameValue.equals(userAvatar.getName())) {
					return view;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 在ADD用户和voiceAvatar之前验证gocomid的唯一性
	 * 
	 * @param mMiniScreenAvatarsList
	 * @param talkState
	 * @return
	 */
	public boolean validateVideoAvatarUnique(List<UserAvatar> mMiniScreenAvatarsList,TalkState talkState,int uid) {
		if(talkState != null){
			for (UserAvatar userAvatar : mMiniScreenAvatarsList) {
				if (userAvatar.getGocomId().equals(talkState.getGocomid())) {
					return false;
				}
			}
		}
		
		// This second pass runs only for a non-zero uid and repeats the gocom id comparison on
		// talkState; the callers here pass 0.
		if(uid != 0){
			for (UserAvatar userAvatar : mMiniScreenAvatarsList) {
				if (userAvatar.getGocomId().equals(talkState.getGocomid())) {
					return false;
				}
			}
		}
		return true;
	}

	
	private void removeVideoAvatar(String userId) {
		// userId must be a decimal integer; the handler does the view work.
		Message msg = new Message();
		msg.what = VIDEO_REMOVE_AVATAR;
		msg.arg1 = Integer.parseInt(userId);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Encodes the mute flag as arg2 (1 muted, 0 not) for VIDEO_MUTEABLE_AVATAR.
	 */
	private void muteVideoAvatar(String userId , boolean isMute) {
		Message msg = new Message();
		msg.what = VIDEO_MUTEABLE_AVATAR;
		msg.arg1 = Integer.parseInt(userId);
	    if(isMute){
	    	msg.arg2 = 1;
	    }else{
	    	msg.arg2 = 0;
	    }
	    
		mHandler.sendMessage(msg);
	}

	private void removeAudioAvatar(String userId) {


		// Breaking right after the removal keeps the for-each loop from continuing over the
		// changed list.
		for (UserAvatar userAvatar : mUserAvatarList) {
			if (userAvatar.getUserId().equals(userId)) {
				mUserAvatarList.remove(userAvatar);
				break;
			}
		}
		setAvatarValue();
	}
	
	private void muteAudioAvatar(String userId ,boolean isMute) {
		// The list index doubles as the adapter position, since setAvatarValue hands this same
		// list to the adapter.
		for(int i=0;i<mUserAvatarList.size();i++){
			UserAvatar userAvatar = mUserAvatarList.get(i);
			if (userAvatar.getUserId().equals(userId)) {
				if(mVoiceAvatarAdapter == null){
					mVoiceAvatarAdapter = new VoiceAvatarAdapter(context);
				}
				mVoiceAvatarAdapter.muteImage(i,isMute);
				break;
			}
		}
	}

	

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Acts only when FloatingWindowService.earphoneStatus is false. A reading equal to the
		// sensor's maximum range turns on the speakerphone; any smaller reading routes audio to
		// the earpiece.
		if (!FloatingWindowService.earphoneStatus) {
			float distance = event.values[0];
			if (distance == mSensor.getMaximumRange()) {
				rtcEngine.setEnableSpeakerphone(true);
			} else {
				rtcEngine.setEnableSpeakerphone(false);
			}
	    } 
	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Listens for call-state changes so the call is left when the phone rings; closeChannel stops
	 * the listening.
	 */
	private void registerTelephoneListener() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneCallListener = new MyPhoneCallListener();
        tm.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

	public class MyPhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing leaves the talk through exitTalking; off-hook and idle do nothing.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				
				exitTalking();
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;

			default:
				break;
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	}
	
	/**
	 * One eighth of the default display height, e.g. 1920 px gives 240 px.
	 */
	public static int getMeizuVrtualBtnHeightTry(Context context){
		
		 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 int realHeightTry = wm.getDefaultDisplay().getHeight();
		 
		 return realHeightTry/8;
	}

	/**
	 * Connection trouble is reported as offline unless the user already left on purpose.
	 */
	@Override
	public void onConnectionLost() {
		super.onConnectionLost();
		presenceStatusPush(false);
	}
	
	@Override
	public void onConnectionInterrupted() {
		super.onConnectionInterrupted();
		presenceStatusPush(false);
	}
	
	
	/**
	 * Reports offline, then lets mHandler reset the application's channel flags through
	 * LEAVE_CHANNEL.
	 */
	@Override
	public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
		presenceStatusPush(false);
		mHandler.sendEmptyMessage(LEAVE_CHANNEL);
	}

	private void presenceStatusPush(final boolean isAlive) {
		// Skipped after a deliberate exit, and when there is no room entry to read the room id
		// from.
		if(isExitTalking){//合法退出不再推送上下线
			return;
		}
		
        final String groupid = mGroupIdUnique ;
        
        if(mListUnique == null||mListUnique.size() == 0){
        	return;
        }
        
        final String roomid = mListUnique.get(0).getRoomId() ;
        final String gocomid = GCApplication.getLocalUser() ;
        final String userId = mUserIdWantJoinUnique ;
		final String presence = isAlive ? "online" : "offline";
		
		mEventManager.pushEvent(EventCode.PRESENCE_OF_STATUS,
				groupid, roomid, gocomid, userId,
				 presence);
	}
	
	
	@Override
	public void onJoinChannelSuccess(String channel, final int uid,
			int elapsed) {
		
		// After a join, the initial detail data is requested, the retry counter reset, and the
		// call id and quality report URL are stored with a "yyyy-MM-dd/HH:mm:ss" timestamp as
		// "date+url".
		if(mGroupIdUnique != null){
			mEventManager.pushEvent(EventCode.GET_TALKING_DETAIL_INITIALDATA, mGroupIdUnique);
			
			mJoinSuccessAgoraUIDCount = 0;
			((GCApplication)application).setIsInChannel(true);
			callId = rtcEngine.getCallId();
			((GCApplication)application).setCallId(callId);
			
            String date = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss").format(Calendar.getInstance().getTime());
            String call = rtcEngine.makeQualityReportUrl(channel, uid, 0, 0);
			
			((GCApplication)application).setRecordDate(callId, date+"+"+call);
			presenceStatusPush(true);
		}
		
	}

	
	/**
	 * Re-announces online after the engine rejoins by itself.
	 */
	@Override
	public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
		
		//在线状态会在网络波动较大的情况下出现断开并自动加入,所以再推一遍在线信息
		presenceStatusPush(true);
	}


	private void makeUpAvatarStatus(String userId,final String presence) {
				
		 // Presence "online" clears the avatar's mute mark and everything else sets it. Audio
		 // updates the grid adapter and video updates the tile; both also update the audio list's
		 // stored value.
		 if (mCallingType == CALLING_TYPE_AUDIO) {
			if (mCallingType == CALLING_TYPE_AUDIO) {
				if (presence.equals("online")) {
					muteAudioAvatar(userId, false);
					setPresenceStatusFromNotice(userId, false);
				} else {
					muteAudioAvatar(userId, true);
					setPresenceStatusFromNotice(userId, true);
				}
			}
	    }else{
			if (presence.equals("online")) {
				muteVideoAvatar(userId, false);
				setPresenceStatusFromNotice(userId, false);
			} else {
				muteVideoAvatar(userId, true);
				setPresenceStatusFromNotice(userId, true);
			}
	    }
	}

	@Override
	public void onFirstRemoteVideoFrame(int view, int uid, int width, int height,
			int elapsed) {
		
	}
	@Override
	public synchronized void onFirstRemoteVideoDecoded(int uid,
			int width, int height, int elapsed) {
		

	}

	
	
	/**
	 * Routes through PLAY_VIDEO so the bind runs on mHandler's looper.
	 */
	private void openVideoWithUserId(int uid) {
		Message msg = new Message();
		msg.what = PLAY_VIDEO;
		msg.arg1 = uid;
		mHandler.sendMessage(msg);
	}

	
	
	/**
	 * Swaps the tapped tile's user into the full screen. The previous full-screen user's tile gets
	 * video back if the full screen was showing video (cover hidden), otherwise it gets their
	 * avatar. A tapped tile whose cover was showing leaves only the avatar in full screen; a tile
	 * that was playing video loads it in full screen after 350 ms. The tapped tile is then
	 * covered, and both user-id fields record the new owner.
	 */
	public void showOnFullScreenView(final View view) { 
		
		if(view != null){
			String viewUserId = String.valueOf(view.getId());
			String gocomId = fetchGocomIdFromUserAvatarList(viewUserId);
			// Tapping the tile of the user already in full screen does nothing.
			if(viewUserId.equals(curFullScreenViewUserId)){
				return;
			}else{
				View miniViewBelongsFullScreenBefore = fetchMiniViewFromMiniScreenViewsList(curFullScreenViewUserId);
				
				
				if (closeCameraBg == null || fullScreenView == null|| mMiniScreenViewsHolder == null||fullScreenViewName == null) {
					rootView = LayoutInflater.from(context).inflate(R.layout.activity_channel_video, null);
					closeCameraBg = (LinearLayout) rootView.findViewById(R.id.close_camera_bg);
					fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
					mMiniScreenViewsHolder = (LinearLayout) rootView.findViewById(R.id.user_remote_views);
					fullScreenViewName = (TextView) rootView.findViewById(R.id.local_video_user_name);
				} 
				if(closeCameraBg.isShown()==false){
					if (miniViewBelongsFullScreenBefore != null) {
						showVideoForMiniView(miniViewBelongsFullScreenBefore);
					}
				}else{
					//上个全屏展示终端的小屏View显示头像
					alterMiniClickedViewToShowAvatar(miniViewBelongsFullScreenBefore);
				}
				
				TextView clickedMiniViewName = (TextView) view.findViewById(R.id.user_name);
				ImageView clickedMiniViewAvatar = (ImageView) view.findViewById(R.id.remote_user_avatar);
				RelativeLayout clickedMiniViewContainer = (RelativeLayout) view.findViewById(R.id.remote_user_voice_container);
				String remoteName = (String) clickedMiniViewName.getText();

				
				fullScreenViewName.setText(remoteName);
				
				avatarHttpPresenter.displayVideoImage(context, gocomId, remoteName, fullScreenViewAvatar,true);
				fullScreenViewAvatar.invalidate();
				if(clickedMiniViewContainer.isShown()){
					closeCameraBg.setVisibility(View.VISIBLE);
					tipsShown(Integer.parseInt(viewUserId));
					fullScreenView.setVisibility(View.INVISIBLE);
					adaptMeiZuVideoHeightToSmall();
				}else{
					adaptMeiZuVideoHeightToBig();
					closeCameraBg.setVisibility(View.VISIBLE);
					tipsShown(Integer.parseInt(viewUserId));
					fullScreenView.setVisibility(View.GONE);
					//最大化视频
					showVideoAtFullScreenView(Integer.parseInt(viewUserId));
				}

				
				avatarHttpPresenter.displayVideoImage(context, gocomId, remoteName, clickedMiniViewAvatar,true);
				clickedMiniViewName.setText(remoteName);
				clickedMiniViewContainer.setVisibility(View.VISIBLE);
				
				fullScreenView.setTag(Integer.parseInt(viewUserId));
				mFullScreenViewWithUserId = Integer.parseInt(viewUserId);
				
				curFullScreenViewUserId = viewUserId;
			}
		}
	}
	
	/**
	 * Covers a tile with its user's avatar and name, looked up by the tile id. The last matching
	 * avatar entry wins, and with no match the name and gocom id stay null.
	 */
	private void alterMiniClickedViewToShowAvatar(View miniViewBelongsFullScreenBefore) {
		if(miniViewBelongsFullScreenBefore != null){
			
			int uid = miniViewBelongsFullScreenBefore.getId();
			String miniGocomId = null;
			String miniNameValue = null;
			
			for(int i=0;i<mMiniScreenAvatarsList.size();i++){
				UserAvatar userAvatar = mMiniScreenAvatarsList.get(i);
				if (String.valueOf(uid).equals(userAvatar.getUserId())) {
					miniGocomId = userAvatar.getGocomId();
					miniNameValue = userAvatar.getName();
				}
			}

			ImageView miniAvatar = (ImageView) miniViewBelongsFullScreenBefore.findViewById(R.id.remote_user_avatar);
			TextView miniName = (TextView) miniViewBelongsFullScreenBefore.findViewById(R.id.user_name_bg);
			RelativeLayout viewCoverContainer = (RelativeLayout) miniViewBelongsFullScreenBefore.findViewById(R.id.remote_user_voice_container);

			
			avatarHttpPresenter.displayVideoImage(context, miniGocomId, miniNameValue, miniAvatar,true);
			miniName.setText(miniNameValue);
			
			viewCoverContainer.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Returns null when the id has no avatar entry.
	 */
	private String fetchGocomIdFromUserAvatarList(String remoteUserId) {
		for (UserAvatar userAvatar : mMiniScreenAvatarsList) {
			if (userAvatar.getUserId().equals(remoteUserId)) {
				return userAvatar.getGocomId();
			}
		}
		return null;
	}

	private View fetchMiniViewFromMiniScreenViewsList(String remoteUserId) {
		// remoteUserId must be a decimal integer; the first tile with that id is returned.
		int id = Integer.parseInt(remoteUserId);
		Iterator<View> iterator = mMiniScreenViewsList.iterator();
		while (iterator.hasNext()) {
			View view = iterator.next();
			if (view.getId() == id) {
				return view;
			}
		}
		return null;
	}

    /**
     * Shows a tile's user's video: the avatar cover is set first, then a new renderer replaces any
     * old one in the tile's container. The local user is bound as a preview and others as remote
     * streams, with the shared delayed retry on failure.
     */
    public void showVideoForMiniView(View remoteUserView) {
    	//以下是显示代表上个全屏展示用户的视频
		alterMiniClickedViewToShowAvatar(remoteUserView);
		
		final int uid = remoteUserView.getId();
		FrameLayout remoteVideoUser = (FrameLayout) remoteUserView.findViewById(R.id.viewlet_remote_video_user);
		final RelativeLayout viewCoverContainer = (RelativeLayout) remoteUserView.findViewById(R.id.remote_user_voice_container);

		
             remoteVideoUser.removeAllViews();
             remoteVideoUser.setTag(uid);
             
             rtcEngine.enableVideo();
             SurfaceView mMiniClickedSurfaceView = RtcEngine.CreateRendererView(context);
             
             if (isYourself(uid)) {

            	viewCoverContainer.setVisibility(View.INVISIBLE);
            	
     			remoteVideoUser.addView(mMiniClickedSurfaceView, new FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
     			mMiniClickedSurfaceView.setZOrderOnTop(true);
     			mMiniClickedSurfaceView.setZOrderMediaOverlay(true);
     			remoteVideoUser.setTag(mUserIdWantJoinUnique);
				// 本地
				final int codeLocalVideo;
				codeLocalVideo = rtcEngine.setupLocalVideo(new VideoCanvas(mMiniClickedSurfaceView));
				if(codeLocalVideo < 0){
					repeatSetupLocalVideo(viewCoverContainer, remoteVideoUser);
				}else{
					remoteVideoUser.setVisibility(View.VISIBLE);
					viewCoverContainer.setVisibility(View.INVISIBLE);
				}
			} else {
				// 远端
				remoteVideoUser.addView(mMiniClickedSurfaceView, new FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				mMiniClickedSurfaceView.setZOrderOnTop(true);
				mMiniClickedSurfaceView.setZOrderMediaOverlay(true);
				rtcEngine.enableVideo();
				final int successCode;
				successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(mMiniClickedSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
				if(successCode < 0){
					repeatSetupVideo(uid, viewCoverContainer, remoteVideoUser);
				}else{
					remoteVideoUser.setVisibility(View.VISIBLE);
					viewCoverContainer.setVisibility(View.INVISIBLE);
				}
			}

		}
	

	/**
	 * Counts entries from index 1 with a non-null gocom id other than the local user, e.g. the
	 * room entry plus 9 entries of which one is the local user gives 8.
	 */
	private int getCount() {
		int userCount =0;
		if(GroupChatActivity.infoOfJoinningStatus != null && GroupChatActivity.infoOfJoinningStatus.size() > 0){
			for (int i = 1; i < GroupChatActivity.infoOfJoinningStatus
					.size(); i++) {
				if (GroupChatActivity.infoOfJoinningStatus.get(i).getGocomid() != null
						&& !GroupChatActivity.infoOfJoinningStatus.get(i)
								.getGocomid()
								.equals(GCApplication.getLocalUser())) {
					userCount++;
				}
			}
		}
		return userCount;
	}
	
	public void adaptMeiZuVideoHeightToSmall(){
		// Under the 1011 device check the full-screen area gets a bottom margin of one eighth of
		// the screen height. It is looked up in the current rootView.
		if(CommonUtils.cellphoneIdentityInit() == 1011){
				int meizuVrtualBtnHeightTry = getMeizuVrtualBtnHeightTry(context);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, meizuVrtualBtnHeightTry);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				FrameLayout  fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
				fullScreenView.setLayoutParams(layoutParams);
		}
	}
	
	public void adaptMeiZuVideoHeightToBig(){
		// Under the same check the full-screen area is reset to no bottom margin.
		if(CommonUtils.cellphoneIdentityInit() == 1011){
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				FrameLayout  fullScreenView = (FrameLayout) rootView.findViewById(R.id.user_local_view);
				fullScreenView.setLayoutParams(layoutParams);
		}
		
	}
	

}
