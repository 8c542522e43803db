package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.ExpressionEntryActivity;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.VoiceMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.utils.HttpUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener,
        AbsListView.OnScrollListener, PulldownableListView.OnPullDownListener,
        IMMessageViewProvider.OnViewClickListener, AdapterView.OnItemLongClickListener,
        SensorEventListener {
	
	/**
	 * Per-screen settings; mIdListView defaults to R.id.lv.
	 */
	public static class ChatAttribute {
		public String mFromId;
		public int mIdListView = R.id.lv;
	}
	
	protected static final int BADGE_IMPORT_MESSAGE = 5;
	protected static final int MENUID_ADD_EMOTION = 7;
	protected static final int MENUID_COPYMESSAGE = 2;
	protected static final int MENUID_DELETEMESSAGE = 1;
	protected static final int MENUID_EARPHONE = 8;
	protected static final int MENUID_INTRANSITMESSAGE = 0;
	protected static final int MENUID_PHOTO_CAMERA = 1;
	protected static final int MENUID_PHOTO_FILE = 2;
	protected static final int MENUID_RETURNMESSAGE = 12;
	protected static final int MENUID_REVOKEMESSAGE = 4;
	protected static final int MENUID_SHAREMESSAGE = 3;
	protected static final int MENUID_SPEAKER = 9;
	protected static final int MENUID_VIDEO_CAMERA = 1;
	protected static final int MENUID_VIDEO_FILE = 2;
	protected static final int MENUID_WORKPLACETOOLS = 6;
	public static final String RETURNMESSAGE_SPLIT = "$^~~~~~_!*@";
	public static final int interval_time = 3000;
	public static ReplyModel mReplyModel;
	public static boolean photoNeedMaxHeight;
	public static boolean tagOfNotClick;
	public int ExerciseRequestCode;
	public int NotifyRequestCode;
	public int WishRequestCode;
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;
	private RelativeLayout chatLayout;
	private ContextMenuManager contextMenuManager;
	private String fileContent;
	private String fileType;
	protected boolean isHideLight;
	private long lastTime;
	private LayoutInflater layoutInflater;
	private XMessage m;
	protected List<AppExt> mChannelAppExtList;
	private ChatAttribute mChatAttribute;
	private int mChooseFileRequestCode;
	private int mChoosePhotoDialogId;
	private int mChooseVideoDialogId;
	private int mDialogIdReSend;
	protected XChatEditView mEditView;
	protected int mFirstReadPosition;
	protected boolean mFromChannel;
	protected List<AppExt> mGroupAppExtList;
	private InputMethodManager mInputMethodManager;
	private boolean mIsCheckRepeat;
	protected boolean mIsReaded;
	protected int mLastReadPosition;
	protected XChatListView mListView;
	protected IMMessageAdapter mMessageAdapter;
	protected String mMsgId;
	public int mShowPhotoRequestCode;
	public int mUnreadPositionOfWhole;
	private PopupWindow popupWindow;
	private TextView showTitle;
	private TextView showWarning;
	public boolean SHOWDIALOG = false;
	protected boolean mVAWhiteList = true;
	protected int mPosition = -1;
	protected int mMsgCount = 0;
	protected int mMessageCount = 0;
	protected Map<String, String> atMapKeyToUserid = new ConcurrentHashMap<>();
	/**
	 * Soft references may be cleared under memory pressure, so get() can return null for a cached
	 * url.
	 */
	public HashMap<String, SoftReference<Drawable>> urlToDrawable = new HashMap<>();
	protected int mInitReadCount = 0;
	public int nUnreadMessageCount = 0;
	public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", 0);
	public ArrayList<TalkState> myList = new ArrayList<>();
	public long lastClickTime = 0L;
	protected boolean isManager = false;
	protected boolean isClickAddEmotion = false;
	private boolean showTransfer = false;
	private CompositeMsgItem compositeItem = null;
	private Map map = null;
	private int mChooseType = 1;
	public boolean isSelfInGroup = false;
	private boolean imageUploadTag = false;
	public boolean isChannel = false;
	
	// 1: camera result after restore, 2: file download failed, 3: file upload failed, 4: show file content
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
				{
					ChatActivity.this.mIsCameraVideo = false;
					ChatActivity.this.onCameraResult(null);
					break;
				}
				case 2:
				{
					XMessage faileDownloadMsg = (XMessage) msg.obj;
					// The failure notice is a new local message with a fresh id, addressed to the
					// same user or group as the failed one. It goes through onReceiveMessageForDB
					// so it appears in the chat, is saved, and updates the recent-chat list.
					GCMessage faileGm = new GCMessage(XMessage.buildMessageId(), 10);
					// fromType 1 copies the single-user identity. Every other value is treated as
					// a group chat, and the notice is stored with fromType 2.
					if (faileDownloadMsg.getFromType() == 1) {
						faileGm.setFromType(1);
						faileGm.setUserId(faileDownloadMsg.getUserId());
						faileGm.setUserName(faileDownloadMsg.getUserName());
					} else {
						faileGm.setFromType(2);
						faileGm.setGroupId(faileDownloadMsg.getGroupId());
						faileGm.setGroupName(faileDownloadMsg.getGroupName());
					}
					faileGm.setSendTime(System.currentTimeMillis());
					faileGm.setContent("\u6587\u4ef6\u63a5\u6536\u5931\u8d25");
					ChatActivity.this.onReceiveMessageForDB(faileGm);
					break;
				}
				case 3:
				{
					XMessage faileUploadMsg = (XMessage) msg.obj;
					GCMessage gm = new GCMessage(XMessage.buildMessageId(), 10);
					if (faileUploadMsg.getFromType() == 1) {
						gm.setFromType(1);
						gm.setUserId(faileUploadMsg.getUserId());
						gm.setUserName(faileUploadMsg.getUserName());
					} else {
						gm.setFromType(2);
						gm.setGroupId(faileUploadMsg.getGroupId());
						gm.setGroupName(faileUploadMsg.getGroupName());
					}
					gm.setSendTime(System.currentTimeMillis());
					gm.setContent("\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25");
					ChatActivity.this.onReceiveMessageForDB(gm);
					break;
				}
				case 4:
					// fileType chooses how fileContent is shown: toast, text dialog or web page.
					// Any other value, including null, shows nothing.
					if ("toast".equals(ChatActivity.this.fileType)) {
						ChatActivity.this.mToastManager.show(ChatActivity.this.fileContent);
						break;
					}
					if ("text".equals(ChatActivity.this.fileType)) {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// -1 is DialogInterface.BUTTON_POSITIVE, the only button this
								// dialog has.
								if (which == -1) {
									dialog.dismiss();
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
						builder.setMessage(ChatActivity.this.fileContent).setPositiveButton(R.string.ok, listener)
								.create().show();
						break;
					}
					if ("url".equals(ChatActivity.this.fileType)) {
						NetAppWebViewActivity.launch(ChatActivity.this, "", ChatActivity.this.fileContent);
					}
					break;
				default:
					break;
			}
			// Returning false lets the Handler's own handleMessage run too; this Handler is not
			// subclassed, so nothing more happens.
			return false;
		}
	});
	private Map<String, XMessage> addMemberCheckMap = new HashMap<>();
	public boolean seeHimRefrshOnceAtSendingMsg = false;
	private boolean alwaysScrollTag = false;
	public int countFinishTag = 0;
	private boolean onLySendOnce = true;
	
	//audio
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private int currVolume;
	
	public boolean isSelfInGroup() {
		return isSelfInGroup;
	}
	
	public void setSelfInGroup(boolean selfInGroup) {
		isSelfInGroup = selfInGroup;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		mNotifyConnection = true;
		super.onCreate(savedInstanceState);
		// The proximity listener registered here is removed again in onDestroy.
		initAudioSensors();
		if (savedInstanceState != null) {
			// When the activity is rebuilt with the "imageUpload" flag set, the camera result is
			// delivered again after 2500 ms through message 1 of mHandler.
			boolean imageUpload = (Boolean)savedInstanceState.get("imageUpload");
			if(imageUpload) {
				mHandler.sendEmptyMessageDelayed(1, 2500);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mListView.setAdapter(null);
		mListView.setOnPullDownListener(null);
		mEditView.setOnEditListener(null);
		mEditView.setOnEditFocusListener(null);
		mMessageAdapter.clear();
		mMessageAdapter.clearIMMessageViewProvider();
		VoiceMessageUploadProcessor.getInstance().clearWaitUpload();
		VoiceMessageDownloadProcessor.getInstance().clearWaitDownload();
		mSensorManager.unregisterListener(this);
		removeEventListenerRequair();
		
		HttpUtils.mProgresssLoadingMap.clear();
		// mReplyModel is static and outlives this activity, so it is cleared here or the next chat
		// would see a stale reply.
		ChatActivity.mReplyModel=null;
	}
	
	protected boolean  mCanSend;
	/**
	 * The message is handled as received first, then saved, then passed to the recent-chat list,
	 * in that order.
	 */
	protected void onReceiveMessageForDB(XMessage xm) {
		mEventManager.runEvent(EventCode.IM_ReceiveMessage, xm);
		mEventManager.runEvent(EventCode.DB_SaveMessage, xm);
		mEventManager.runEvent(EventCode.HandleRecentChat, xm);
	}

	private void removeEventListenerRequair() {
		mEditView.removeXBizListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// True only between onResume and onPause.
		mIsReaded = true;
		MessageActivity.isFromChat = true;
		ChatActivity.photoNeedMaxHeight = true;
		
		// Dropped on every resume so the app extension lists are built again with current data.
		if(mGroupAppExtList != null){
			mGroupAppExtList = null;
		}
		if(mChannelAppExtList != null){
			mChannelAppExtList = null;
		}
		if(ExpressionEntryActivity.mChangEditView){
			ExpressionEntryActivity.mChangEditView = false;
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		VoicePlayProcessor.getInstance().stop();
		mEditView.hideInputMethod();
		mIsReaded = false;
	}

	/**
	 * All chat setup hangs off setContentView. chatLayout is looked up first, and a fresh
	 * ChatAttribute is handed to onInitChatAttribute before onInit. mListView must be set by the
	 * time the background and context menu are applied.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		chatLayout=(RelativeLayout) findViewById(R.id.chatLayout);
		onInitChatAttribute(mChatAttribute = new ChatAttribute());
		onInit();
		
		// Layouts without a chatLayout view get the chat background on the list view instead.
		if (chatLayout != null) {
			ChatBackgroundProvider.setBackground(chatLayout);
		} else {
			ChatBackgroundProvider.setBackground(mListView);	
		}
		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
	}
	
	public void initAudioSensors(){
		audioManager = (AudioManager) ChatActivity.this.getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	};
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * 监测接近管理器的状态
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// When the stored earphone-mode preference is on, proximity readings never change the
		// audio route.
		boolean isEarPhoneMode = (Boolean)SharedPreferenceManager.getSPValue("is_earphone_mode",
				"is_earphone_mode", false);
		if(!isEarPhoneMode) {
			float range = event.values[0];
			if (VoicePlayProcessor.getInstance().isPlaying(m)) {
				// Routing only changes while m is playing. A reading at the sensor's maximum range
				// or above 4.0 switches to the loudspeaker; anything closer switches to the
				// earpiece.
				if (range == mSensor.getMaximumRange()) {
					//播放模式：外放
					restorePlayMode();
				}else if(range != mSensor.getMaximumRange() && range > 4.0f){
					//播放模式：外放
					restorePlayMode();
				}else {
					//模式：听筒
					checkAndSetPlayMode();
				}
			}
		}
	}
	
	
	
	public void adapterHuaweiP9(){
		
		String model = Build.MODEL;
		if (model == null) {
			model = "";
		}
		int ver = CommonUtils.cellphoneIdentityInit();
		if (ver == 1017 && model.toUpperCase().equals("EVA-AL00")) {
		}
		
	}
	
	
	//外放 跟 声音模式设为：AudioManager.MODE_NORMAL
	 protected void restorePlayMode() {
		audioManager.setSpeakerphoneOn(true);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	//听筒播放，声音模式设为：AudioManager.MODE_IN_CALL 或 AudioManager.MODE_IN_COMMUNICATION
	    protected void checkAndSetPlayMode() {
	    	// Playback is stopped before the route and mode change, then m is played again through
	    	// the earpiece.
	    	VoicePlayProcessor.getInstance().stop();
			audioManager.setSpeakerphoneOn(false);
			if (adapterMeizuAndXiaomi()) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);   
			} else {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		    VoicePlayProcessor.getInstance().playEarPhone(m);
	 }
	  
	private AudioManager audioManager;
	
	public boolean adapterMeizuAndXiaomi() {
		String brand = android.os.Build.BRAND.toLowerCase();
		String model = android.os.Build.MODEL.toLowerCase();
		if((brand.equals("meizu") && model.equals("m2")) || !brand.equals("xiaomi") || !model.equals("mi-4c")){
			
		}
		return false;
	}
	public void OpenSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			// The voice-call volume is saved before it is raised to maximum, so CloseSpeaker can
			// put it back.
			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
				// Flags 0: the volume is changed without showing any system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void CloseSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
					// Restores the volume saved by OpenSpeaker. currVolume starts at 0, so this
					// value only reflects the user's volume after OpenSpeaker has run.
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume,
							0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
