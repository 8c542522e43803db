/*
 * Runs a chat screen that pages stored messages into an IMMessageAdapter behind an XChatListView,
 * builds and sends the local user's messages, and reacts to app-wide events in onEventRunEnd. Each
 * send goes onNewMessageEdited (stamps sender and time, appends a time separator and the message
 * to the adapter), then saveAndSendMessage (stores it and updates recent chats), then
 * onSendMessage (hands media to an upload processor or pushes IM_SendMessage). Upload, download,
 * send-success and revoke results come back as events; the handlers look up the adapter's item by
 * id and redraw it. The message last clicked or long-pressed is kept as the activity tag, and the
 * popup menu, resend dialog and forwarding handlers read it from there, so the tag must be set
 * before they run. Subclasses supply the conversation through onInitChatAttribute,
 * onLoadOnePageMessage and the getters that return null here.
 */
package com.garbenor.gocom.activity.message_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.appsee.Appsee;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.CameraActivity;
import com.garbenor.gocom.activity.EditExpressionActivity;
import com.garbenor.gocom.activity.ExpressionEntryActivity;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.POIAroundSearchActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.activity.ShowPhotoActivity;
import com.garbenor.gocom.activity.agora_media.WebRTCView;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.activity.personal_center.PersonalInformationActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentActivity;
import com.garbenor.gocom.adapter.MenuItemAdapter;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.Btns;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.MessageFilter;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.im.messageviewprovider.BizViewProvider;
import com.garbenor.im.messageviewprovider.PhotoViewLeftProvider;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.parse.AmrParse;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.FileSizeUtils;
import com.garbenor.utils.GoComToast;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.OpenFileUtils;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;
import com.garbenor.utils.WarningToast;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;
import com.garbenor.view.sendmorephoto.PhotoSelectorActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*------------------------------------------------------------------------------
 **     Description:
 **      聊天界面
 **
 **------------------------------------------------------------------------------
 */
/**
 * Chat screen base shared by its subclasses. The conversation getters below return null here, so
 * the chat-specific values come only from subclass overrides.
 * <p>
 * Chat screen: sending photos, locations and videos, camera results and the resend dialog.
 * <p>
 * Chat screen base that builds, stores and sends the local user's messages and logs each send to
 * analytics.
 * <p>
 * Chat screen base that reacts to finished events in onEventRunEnd, dispatching on the event code.
 * Exactly one branch runs per event.
 */
public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener,
        AbsListView.OnScrollListener, PulldownableListView.OnPullDownListener,
        IMMessageViewProvider.OnViewClickListener, AdapterView.OnItemLongClickListener,
        SensorEventListener {
	
	/**
	 * Per-screen settings that a subclass fills in onInitChatAttribute; setContentView creates it
	 * and hands it over before onInit reads it, so changing it after setContentView has no effect
	 * on the list or the receive listener.
	 */
	public static class ChatAttribute {
		/**
		 * Conversation id: MessageFilter.accept uses it to pick incoming messages, onInit
		 * registers the receive listener only when it is non-empty, and the DB_DeleteMessage
		 * branch calls equals on it, so it is expected to be non-null when that event arrives.
		 */
		public String mFromId;
		public int mIdListView = R.id.lv; // 设定了ListView的id，实用于一页中含有多个ListView的情境（设定不同ListView的id即可）
	}
	
	/**
	 * Same value as the literal 5 that onContextMenu and onContextItemSelected use as the menu id
	 * of the group headline item.
	 */
	protected static final int BADGE_IMPORT_MESSAGE = 5;
	protected static final int MENUID_ADD_EMOTION = 7;
	protected static final int MENUID_COPYMESSAGE = 2;
	/**
	 * MENUID_DELETEMESSAGE shares the value 1 with MENUID_PHOTO_CAMERA and MENUID_VIDEO_CAMERA;
	 * the photo and video ids only fill the chooser dialog adapters in onCreateDialog, while the
	 * message ids only fill the long-press menu, so the two sets never meet in one menu.
	 */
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
	/**
	 * Extension items use ids built as "20" followed by the extension id, for example 207 for
	 * extension 7, so they stay apart from these small fixed ids.
	 */
	protected static final int MENUID_WORKPLACETOOLS = 6;
	public static final String RETURNMESSAGE_SPLIT = "$^~~~~~_!*@";
	/**
	 * Minimum gap in milliseconds between two accepted audio or video call button presses in
	 * onSendPlugin, measured against lastClickTime.
	 */
	public static final int interval_time = 3000;
	/**
	 * Static, so it outlives the activity; onDestroy and the forward menu item both reset it to
	 * null.
	 */
	public static ReplyModel mReplyModel;
	/**
	 * Set to true on every resume and every received message.
	 */
	public static boolean photoNeedMaxHeight;
	/**
	 * Static flag set to true each time onContextMenu builds a long-press menu.
	 */
	public static boolean tagOfNotClick;
	/**
	 * This and the next two request codes stay 0 until onSendPlugin first needs them and calls
	 * generateRequestCode.
	 */
	public int ExerciseRequestCode; //运动跳报code
	public int NotifyRequestCode; // 通知
	public int WishRequestCode; // 发祝福的请求码
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder; //语音或视频弹出确认框
	private RelativeLayout chatLayout;
	/**
	 * Rebuilt on every long press, so it only ever holds the items of the message being pressed.
	 */
	private ContextMenuManager contextMenuManager;
	/**
	 * This field and fileType are written by the background thread in handleResult just before it
	 * posts handler message 4, which reads both on the handler's thread.
	 */
	private String fileContent;
	private String fileType;
	protected boolean isHideLight;
	/**
	 * Time of the last START_WEBVIEW event seen; used for the one-second debounce in
	 * onEventRunEnd.
	 */
	private long lastTime;
	private LayoutInflater layoutInflater;
	/**
	 * Message last passed to onViewClicked; onSensorChanged and checkAndSetPlayMode use it to
	 * decide whether playback is running and what to replay on the earpiece.
	 */
	private XMessage m;
	/**
	 * Channel extensions offered in the long-press menu; onResume drops this list and
	 * mGroupAppExtList, and until they are set again setExpandType adds no extension items.
	 */
	protected List<AppExt> mChannelAppExtList;
	private ChatAttribute mChatAttribute;
	/**
	 * Dialog ids and this request code are 0 until first use, then generated once and reused, so
	 * onCreateDialog can match the id it receives against them.
	 */
	private int mChooseFileRequestCode;
	private int mChoosePhotoDialogId;
	private int mChooseVideoDialogId;
	private int mDialogIdReSend;
	protected XChatEditView mEditView;
	/**
	 * Stored-history position of the next older page to load; once it goes below 0 the pull-down
	 * is disabled.
	 */
	protected int mFirstReadPosition;
	protected boolean mFromChannel;
	protected List<AppExt> mGroupAppExtList;
	private InputMethodManager mInputMethodManager;
	/**
	 * True for one second after onInit when a conversation id is set; during that time an incoming
	 * message that the adapter already holds is dropped.
	 */
	private boolean mIsCheckRepeat;
	protected boolean mIsReaded;
	/**
	 * Advanced by one for every message sent (onSendMessage) and received (onReceiveMessage), and
	 * by the page size on each newer-page load; incoming messages are shown live only while it is
	 * at least mMessageCount.
	 */
	protected int mLastReadPosition; // 最后一条已读消息
	protected XChatListView mListView;
	protected IMMessageAdapter mMessageAdapter; // 消息适配器
	protected String mMsgId;
	public int mShowPhotoRequestCode; //查看已选照片的请求码
	/**
	 * Adapter index of the first unread message; onScroll compares the first visible row against
	 * it (plus header count) to hide the unread mark.
	 */
	public int mUnreadPositionOfWhole;
	private PopupWindow popupWindow;
	private TextView showTitle; //弹框中显示标题
	private TextView showWarning; //弹框中显示警告信息
	public boolean SHOWDIALOG = false;
	protected boolean mVAWhiteList = true;
	/**
	 * Stays -1 unless a subclass sets it; any other value makes the first edited message reload
	 * the newest page via loadLastPage.
	 */
	protected int mPosition = -1;
	protected int mMsgCount = 0;
	/**
	 * Total stored messages of the conversation; loadLastPage starts the newest page at
	 * mMessageCount - 1.
	 */
	protected int mMessageCount = 0;
	/**
	 * Mention candidates: the code iterates the keys as user ids and treats the values as display
	 * names to look for in the sent text; onSendText clears it after every send.
	 */
	protected Map<String, String> atMapKeyToUserid = new ConcurrentHashMap<>();
	public HashMap<String, SoftReference<Drawable>> urlToDrawable = new HashMap<>();
	protected int mInitReadCount = 0;
	/**
	 * Unread count used on first entry to find where the first unread message sits in the first
	 * page.
	 */
	public int nUnreadMessageCount = 0;
	public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
	public ArrayList<TalkState> myList = new ArrayList<>();
	public long lastClickTime = 0L; //语音或视频按钮的防止快速点击
	protected boolean isManager = false;
	/**
	 * Set only when the user adds an emotion from the long-press menu, so the add result toasts
	 * appear for that action only; each result handler resets it.
	 */
	protected boolean isClickAddEmotion = false;
	/**
	 * Whether the last opened web view was told to offer forwarding; recomputed on every
	 * START_WEBVIEW that is acted on.
	 */
	private boolean showTransfer = false;
	/**
	 * Last composite item received; read when forwarding a type 11 message.
	 */
	//记录当前的对象
	private CompositeMsgItem compositeItem = null;
	/**
	 * Last payload of GET_COMPOSITE_ITEM, holding the message under "gc" and the composite item
	 * under "cmi".
	 */
	private Map map = null;
	/**
	 * Passed to RecentUserActivity when forwarding.
	 */
	private int mChooseType = 1;
	/**
	 * Gates the group headline item, the revoke item and the group status-button action.
	 */
	public boolean isSelfInGroup = false;
	/**
	 * True from the moment the photo chooser launches the camera until onCameraResult has sent the
	 * photo; onSaveInstanceState stores it so a recreated activity can finish the send.
	 */
	private boolean imageUploadTag = false;
	/**
	 * When true, isShowRevoke never offers revoke.
	 */
	public boolean isChannel = false;
	
	// 1: camera result after restore, 2: file download failed, 3: file upload failed, 4: show file content
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The handler is built in a field initializer, so it is bound to the looper of the
			// thread that constructs the activity; background work in handleResult posts message 4
			// here to reach the UI.
			switch (msg.what) {
				case 1:
				{
					// Forces the photo branch of onCameraResult; data is null because that branch
					// reads the captured image from FilePaths.getCameraSaveFilePath rather than
					// from the intent.
					ChatActivity.this.mIsCameraVideo = false;
					ChatActivity.this.onCameraResult(null);
					break;
				}
				case 2:
				{
					// msg.obj must be the failed message; the prompt copies its single or group
					// addressing so it lands in the same conversation.
					XMessage faileDownloadMsg = (XMessage) msg.obj;
					GCMessage faileGm = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
					if (faileDownloadMsg.getFromType() == XMessage.FROMTYPE_SINGLE) {
						faileGm.setFromType(XMessage.FROMTYPE_SINGLE);
						faileGm.setUserId(faileDownloadMsg.getUserId());
						faileGm.setUserName(faileDownloadMsg.getUserName());
					} else {
						faileGm.setFromType(XMessage.FROMTYPE_GROUP);
						faileGm.setGroupId(faileDownloadMsg.getGroupId());
						faileGm.setGroupName(faileDownloadMsg.getGroupName());
					}
					faileGm.setSendTime(System.currentTimeMillis());
					// The prompt is not sent: onReceiveMessageForDB shows and stores it exactly
					// like an incoming message.
					faileGm.setContent("\u6587\u4ef6\u63a5\u6536\u5931\u8d25");
					ChatActivity.this.onReceiveMessageForDB(faileGm);
					break;
				}
				case 3:
				{
					XMessage faileUploadMsg = (XMessage) msg.obj;
					GCMessage gm = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
					if (faileUploadMsg.getFromType() == XMessage.FROMTYPE_SINGLE) {
						gm.setFromType(XMessage.FROMTYPE_SINGLE);
						gm.setUserId(faileUploadMsg.getUserId());
						gm.setUserName(faileUploadMsg.getUserName());
					} else {
						gm.setFromType(XMessage.FROMTYPE_GROUP);
						gm.setGroupId(faileUploadMsg.getGroupId());
						gm.setGroupName(faileUploadMsg.getGroupName());
					}
					gm.setSendTime(System.currentTimeMillis());
					// Same flow as case 2 with the upload-failure text; onSendMessage posts this
					// case when a file is sent while the IM connection is down.
					gm.setContent("\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25");
					ChatActivity.this.onReceiveMessageForDB(gm);
					break;
				}
				case 4:
					// Shows the extension result that handleResult fetched in the background,
					// choosing toast, dialog or web view by fileType.
					if ("toast".equals(ChatActivity.this.fileType)) {
						ChatActivity.this.mToastManager.show(ChatActivity.this.fileContent);
						break;
					}
					if ("text".equals(ChatActivity.this.fileType)) {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// -1 is DialogInterface.BUTTON_POSITIVE.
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
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing for a plain Handler.
			return false;
		}
	});
	private Map<String, XMessage> addMemberCheckMap = new HashMap<>();
	public boolean seeHimRefrshOnceAtSendingMsg = false;
	private boolean alwaysScrollTag = false;
	public int countFinishTag = 0;
	//图片是否常传一张，当接收第二张图片时不在向上拉动
	private boolean onLySendOnce = true;
	
	//audio
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private int currVolume;
	
	/**
	 * Plain accessors for the group-membership flag; see the field for where it is read.
	 */
	public boolean isSelfInGroup() {
		return isSelfInGroup;
	}
	
	public void setSelfInGroup(boolean selfInGroup) {
		isSelfInGroup = selfInGroup;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mNotifyConnection = true;
		super.onCreate(savedInstanceState);
		// The proximity listener is registered here and unregistered only in onDestroy, so it
		// stays active while the screen is paused.
		initAudioSensors();
		if (savedInstanceState != null) {
			// The key is written by onSaveInstanceState; if a camera capture was in progress when
			// the activity was destroyed, handler message 1 sends the captured photo 2.5 seconds
			// after the activity is recreated.
			boolean imageUpload = (Boolean)savedInstanceState.get("imageUpload");
			if(imageUpload) {
				mHandler.sendEmptyMessageDelayed(1, 2500);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Assumes setContentView has run, since mListView, mEditView and mMessageAdapter are only
		// created in onInit.
		mListView.setAdapter(null);
		mListView.setOnPullDownListener(null);
		mEditView.setOnEditListener(null);
		mEditView.setOnEditFocusListener(null);
		mMessageAdapter.clear();
		mMessageAdapter.clearIMMessageViewProvider();
		// The upload and download processors are singletons; clearing their queues and handlers
		// stops them from calling back into this destroyed screen.
		VoiceMessageUploadProcessor.getInstance().clearWaitUpload();
		VoiceMessageDownloadProcessor.getInstance().clearWaitDownload();
		FileMessageUploadProcessor.getInstance().setHandler(null);
		FileMessageDownloadProcessor.getInstance().setHandler(null);
		mSensorManager.unregisterListener(this);
		removeEventListenerRequair();
		
		// Static map shared across the app, emptied whenever any chat screen is destroyed.
		HttpUtils.mProgresssLoadingMap.clear();
		ChatActivity.mReplyModel=null;
	}
	
	protected boolean  mCanSend;
	/**
	 * Injects locally built prompt messages into the same path as real incoming ones:
	 * IM_ReceiveMessage reaches onEventRunEnd and the adapter if the filter accepts it, then the
	 * message is stored and the recent-chat list is updated, in that order.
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
		// While true, onReceiveMessage marks unread incoming messages as read; onPause clears it.
		mIsReaded = true;
		MessageActivity.isFromChat = true;
		ChatActivity.photoNeedMaxHeight = true;
		
		// Both extension lists are dropped on every resume; setExpandType adds no extension items
		// until they are set again.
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
		// Leaving the screen stops voice playback, closes the keyboard and stops marking new
		// messages read.
		VoicePlayProcessor.getInstance().stop();
		mEditView.hideInputMethod();
		mIsReaded = false;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		chatLayout=(RelativeLayout) findViewById(R.id.chatLayout);
		onInitChatAttribute(mChatAttribute = new ChatAttribute());
		onInit();
		
		// The chat background goes on chatLayout when the layout has one, otherwise on the list
		// itself.
		if (chatLayout != null) {
			ChatBackgroundProvider.setBackground(chatLayout);
		} else {
			ChatBackgroundProvider.setBackground(mListView);	
		}
		// onCreateContextMenu is empty, so the visible menu always comes from the popup built in
		// the long-press handlers.
		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
	}
	
	public void initAudioSensors(){
		// Stores the AudioManager used by restorePlayMode and checkAndSetPlayMode, so this must
		// run before the first sensor event.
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
		
		// With earphone mode chosen in preferences the sensor is ignored and playback keeps its
		// chosen route.
		boolean isEarPhoneMode = (Boolean)SharedPreferenceManager.getSPValue("is_earphone_mode",
				"is_earphone_mode", false);
		if(!isEarPhoneMode) {
			// For a proximity sensor values[0] is the distance; at the maximum range or above 4.0
			// the phone counts as away from the ear and playback goes to the speaker, otherwise it
			// switches to the earpiece. Example: a sensor with a 5.0 maximum reading 5.0 restores
			// the speaker, reading 0.0 moves to the earpiece. Only applies while the last clicked
			// message is playing.
			float range = event.values[0];
			if (VoicePlayProcessor.getInstance().isPlaying(m)) {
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
		// Speaker route in normal mode, undoing checkAndSetPlayMode.
		audioManager.setSpeakerphoneOn(true);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	//听筒播放，声音模式设为：AudioManager.MODE_IN_CALL 或 AudioManager.MODE_IN_COMMUNICATION
	    protected void checkAndSetPlayMode() {
	    	// Playback is stopped first, the route is switched to the earpiece and the same
	    	// message m is played again with playEarPhone, so the sensor handler only needs to
	    	// call this once per switch.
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
	/**
	 * Saves the current voice-call volume in currVolume, then, if the speaker was off, turns it on
	 * at the maximum voice-call volume; exceptions are only printed.
	 */
	public void OpenSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores the volume saved by OpenSpeaker, and only when the speaker is on; called without an
	 * earlier OpenSpeaker, currVolume is still 0 and the voice-call volume is set to 0.
	 */
	public void CloseSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume,
							0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onInit() {
		// An edit view already assigned, for example by refreshChatEditView, is kept.
		if (mEditView == null) {
			mEditView = (XChatEditView) findViewById(R.id.chatEditView);
		}
		mEditView.setOnEditListener(this);
		mListView = (XChatListView) findViewById(mChatAttribute.mIdListView);
		// The adapter captures mMsgId and isHideLight now, so subclasses must set them before
		// calling setContentView.
		mMessageAdapter = new IMMessageAdapter(this, mMsgId, isHideLight);
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TextViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TextViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TimeViewProvider());
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VoiceViewLeftProvider(
						this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VoiceViewRightProvider(
						this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.PhotoViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.PhotoViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VideoViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VideoViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.FileViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.FileViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.PromptViewProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.LocationViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.LocationViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.EmotionViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.EmotionViewRightProvider(
						this));
		// Registered as the adapter's default provider; it is a separate instance from the left
		// text provider added above.
		mMessageAdapter
				.setDefaultIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TextViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new BizViewProvider(this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.EnhanceMsgViewProvider(
						this));
		mMessageAdapter
		.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.InfoViewLeftProvider(this, this));
		mMessageAdapter
		.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.InfoViewRightProvider(this, this));
		// The list starts by always following new rows; loadOnePage and the scroll listener later
		// switch it to NORMAL or DISABLED.
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setEditView(mEditView);
		mListView.setOnScrollListener(this);
		mListView.setOnPullDownListener(this);
		mListView.setAdapter(mMessageAdapter);
		mListView.setSelection(mListView.getBottom());
		// Screens without a conversation id never register for incoming messages, so they never
		// show them live.
		if(!TextUtils.isEmpty(mChatAttribute.mFromId)){
			addAndManageEventListener(EventCode.IM_ReceiveMessage);
			// For the first second, an incoming message that the adapter already holds is dropped,
			// so one that was both loaded from storage and delivered live appears once.
			mIsCheckRepeat = true;
			mListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mIsCheckRepeat = false;
				}
			}, 1*1000);
		}
		
		// Each code registered from here on has a branch in onEventRunEnd; a code's branch there
		// only runs for codes this screen listens to.
		addAndManageEventListener(EventCode.IM_SENDSPORTMSG);
		addAndManageEventListener(EventCode.DB_DeleteMessage);
		addAndManageEventListener(EventCode.UploadChatVoice);
		addAndManageEventListener(EventCode.UploadChatPhoto);
		addAndManageEventListener(EventCode.UploadChatVideo);
		addAndManageEventListener(EventCode.DownloadChatVoice);
		addAndManageEventListener(EventCode.DownloadChatVideoThumb);
		addAndManageEventListener(EventCode.DownloadChatVideo);
		addAndManageEventListener(EventCode.VoicePlayStarted);
		addAndManageEventListener(EventCode.VoicePlayErrored);
		addAndManageEventListener(EventCode.VoicePlayCompletioned);
		addAndManageEventListener(EventCode.VoicePlayStoped);
		addAndManageEventListener(EventCode.UploadChatPhotoPercentChanged);
		addAndManageEventListener(EventCode.DownloadChatThumbPhoto);
		addAndManageEventListener(EventCode.DownloadChatThumbPhotoPercentChanged);
		addAndManageEventListener(EventCode.UploadChatVideoPercentChanged);
		addAndManageEventListener(EventCode.DownloadChatVideoPerChanged);
		addAndManageEventListener(EventCode.DownloadChatVideoThumbPerChanged);
		addAndManageEventListener(EventCode.UploadChatFilePerChanged);
		addAndManageEventListener(EventCode.UploadChatFile);
		addAndManageEventListener(EventCode.DownloadChatFile);
		addAndManageEventListener(EventCode.DownloadChatFilePerChanged);
		addAndManageEventListener(EventCode.IM_SendMessage);
		addAndManageEventListener(EventCode.IM_SendMessageStart);
		addAndManageEventListener(EventCode.IM_SendMessageSuccess);
		addAndManageEventListener(EventCode.INFO_DownloadImage);
		addAndManageEventListener(EventCode.START_WEBVIEW);
		addAndManageEventListener(EventCode.INTRANSIT_FROMSINGLE);
		addAndManageEventListener(EventCode.INTRANSIT_FROMGROUP);
		addAndManageEventListener(EventCode.LARGE_INTRANSIT_FROMSINGLE);
		addAndManageEventListener(EventCode.LARGE_INTRANSIT_FROMGROUP);
		addAndManageEventListener(EventCode.APPLY_SENDINFO);
		addAndManageEventListener(EventCode.RETURN_PHOTO);
		addAndManageEventListener(EventCode.GET_GROUP_APP_TOKEN);
		addAndManageEventListener(EventCode.MENU_EVENT_GETTOKEN);
		addAndManageEventListener(EventCode.P2P_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.GROUP_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.PUSH_P2P_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.PUSH_GROUP_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.GET_COMPOSITE_ITEM);
		addAndManageEventListener(EventCode.GET_COMPOSITE_HEAD);
		addAndManageEventListener(EventCode.NOTIFY_CHAT_AVATAR);
		addAndManageEventListener(EventCode.NOTIFY_CHAT_ADAPTER);
		addAndManageEventListener(EventCode.ADD_TOP_MESSAGE);
		addAndManageEventListener(EventCode.CHECK_NOTIFY);
		addAndManageEventListener(EventCode.CHECK_RESULT_NOTIFY);
		addAndManageEventListener(EventCode.NOTIFY_UI_DELETE_ENHANCE_MESSAGE);
		addAndManageEventListener(EventCode.CLEAR_EDITE_DRAFT);
		addAndManageEventListener(EventCode.UNREADMARKGONE);
		addAndManageEventListener(EventCode.ADD_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_GROUP_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.ADD_GROUP_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.ADD_EMOTION);
		addAndManageEventListener(EventCode.SEND_GROUP_STATUS_EXT);
		addAndManageEventListener(EventCode.SEND_BIZ_STATUS_EXT);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		// Requests the keyword list, passing the version the application currently holds.
		mEventManager.pushEvent(EventCode.GC_GetKeyWords, GCApplication
				.getInstance().getKeyVersion());
	}

	/**
	 * Hook for subclasses to set mFromId and mIdListView; it runs inside setContentView before
	 * onInit.
	 */
	protected void onInitChatAttribute(ChatAttribute attr) {
		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys always step STREAM_MUSIC with the system volume bar and a sound,
		// whatever route voice playback is using, and return true so the key is consumed; every
		// other key goes to the base class.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mAudioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager2.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND); 
		} else {
			b =super.onKeyDown(keyCode, event);
		}
		return b;
	}

	

	/**
	 * Jumps to the newest page when it is not already loaded. Example: mMessageCount 120 and
	 * mLastReadPosition 60 give mFirstReadPosition 119 and mLastReadPosition 120; a page is read
	 * backwards from 119, the adapter is cleared and refilled, and onOnePageLoaded then lowers
	 * mFirstReadPosition by the page size, to 104 for 15 messages.
	 */
	public void loadLastPage() {
		if (mLastReadPosition != mMessageCount - 1) {
			mFirstReadPosition = mMessageCount - 1;
			mLastReadPosition = mMessageCount;
			List<XMessage> listMessage = new LinkedList<XMessage>();
			onLoadOnePageMessage(listMessage, mFirstReadPosition, true);
			List<XMessage> listTemp = addGroupTimeMessage(listMessage);
			mMessageAdapter.clear();
			mMessageAdapter.addAllItem(0, listTemp);
			onOnePageLoaded(listMessage.size(), true);
		}
	}

	/**
	 * @return 本次加入列表的条目数（含时间消息）
	 */
	protected int loadOnePage(boolean isPullDown, String firstEntry) {
		// Pull-down prepends an older page read backwards from mFirstReadPosition; pull-up appends
		// a newer page from mLastReadPosition. The return value counts inserted rows including
		// time separators, which onStartRun uses to keep the scroll position.
		PhotoViewLeftProvider.mNoRefresh = false;
		if (isPullDown) {
			if (mFirstReadPosition >= 0) {
				// NORMAL transcript mode keeps the list from jumping to the bottom while rows are
				// inserted at the top.
				mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				List<XMessage> listMessage = new LinkedList<XMessage>();
				onLoadOnePageMessage(listMessage, mFirstReadPosition,
						isPullDown);
				List<XMessage> listTemp = addGroupTimeMessage(listMessage);
				mMessageAdapter.addAllItem(0, listTemp);
				onOnePageLoaded(listMessage.size(), isPullDown);
				// On first entry the first unread row is located in the page. Example: a
				// 15-message page with 4 unread gives listMessage index 11, and indexOf in
				// listTemp converts that to the adapter row, which also counts the separators;
				// counts of 0 or 15 and more fall back to row 0.
				if (firstEntry != null && firstEntry.equals("firstEntry")) {
					if(nUnreadMessageCount < 15 && nUnreadMessageCount > 0){
						int firstUnreadeIndex = listMessage.size() - nUnreadMessageCount;
						if(firstUnreadeIndex<0){
							mUnreadPositionOfWhole = 0;
						}else{
							XMessage xMessage = listMessage
									.get(firstUnreadeIndex);
							mUnreadPositionOfWhole = listTemp.indexOf(xMessage);
						}
					}else{
						mUnreadPositionOfWhole = 0;
					}
					// One-shot listener: after the adapter reports the change it scrolls to the
					// last row and unregisters itself.
					mListView.registerDataChangedListener(new XChatListView.DataChangedListener() {
								
								@Override
								public void onSuccess() {
									mListView.setSelection(mListView.getAdapter().getCount() - 1);
									mListView.unRegisterDataChangedListener();
								}
							});
				}
				return listTemp.size();
			} else {
				// No older history is left, so the pull-down gesture is switched off.
				mListView.setCanRun(false);
				return 0;
			}
		} else {
			List<XMessage> listMessage = new LinkedList<XMessage>();
			onLoadOnePageMessage(listMessage, mLastReadPosition, isPullDown);
			List<XMessage> listTemp = addGroupTimeMessage(listMessage);
			if (listMessage.size() > 0) {
				// DISABLED stops the list from scrolling to the newly appended rows while the user
				// is reading.
				mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				mMessageAdapter.addAllItem(listTemp);
				onOnePageLoaded(listMessage.size(), isPullDown);
			}
			return listTemp.size();
		}

	}

	/**
	 * Hook that fills listMessage with one page starting at nPosition in the given direction; the
	 * base fills nothing, so page loads add no rows.
	 */
	protected void onLoadOnePageMessage(List<XMessage> listMessage,
			int nPosition, boolean isPullDown) {

	}

	/**
	 * Rebuilds a page with time separators in message order; the first message is compared against
	 * null (send time 0), so it always gets a separator. Example: messages at 10:00, 10:01 and
	 * 10:05 become [time, 10:00, 10:01, time, 10:05].
	 */
	protected List<XMessage> addGroupTimeMessage(List<XMessage> listMessage) {
		List<XMessage> listTemp = new ArrayList<XMessage>();
		XMessage lastMessage = null;
		for (XMessage message : listMessage) {
			XMessage current = message;
			XMessage timeMessage = checkOrCreateTimeMessage(current,
					lastMessage);
			if (timeMessage != null) {
				listTemp.add(timeMessage);
			}
			listTemp.add(message);
			lastMessage = current;
		}
		return listTemp;
	}

	/**
	 * @param nCount
	 *            加载数量
	 */
	protected void onOnePageLoaded(int nCount, boolean isPullDown) {
		// Example: mFirstReadPosition 10 and a 15-message pull-down page leave -5, which disables
		// the pull-down; a pull-up page instead advances mLastReadPosition by the count.
		if (isPullDown) {
			mFirstReadPosition -= nCount;
			if (mFirstReadPosition < 0) {
				mListView.setCanRun(false);
			}
		} else {
			mLastReadPosition += nCount;
		}
	}

	@Override
	public void onRecordFail(boolean bFailByNet) {
		// Failures caused by the network are not reported here.
		if ( !bFailByNet) {
			mToastManager.show(R.string.prompt_record_fail);
		}
	}

	@Override
	public boolean onSendCheck() {
		// Sending is allowed only while the IM connection is up.
		return GCApplication.isIMConnectionSuccess();
	}

	public void onSendInformation(String title, String description, String url,
			String thumb, String sourceid, String source, String memo,
			String webUrl, String androidUrl, String iosUrl, String isFromShare, XMessage resendMsg) {
		// A live business chat screen, held in a static field, is closed before the info message
		// is sent.
		if(BusinessChatActivity.sInstance != null){
			BusinessChatActivity.sInstance.finish();
		}
		GCMessage message;
		// A resend keeps the failed message's id and is marked with resend count "1";
		// saveAndSendMessage then replaces the old row.
		if (resendMsg == null) {
			message = new GCMessage(XMessage.buildMessageId(),
					XMessage.TYPE_INFO);
		} else {
			message = new GCMessage(resendMsg.getId(),
					XMessage.TYPE_INFO);
			message.setResendTimes("1");
		}
		// The ext string slots are filled in a fixed order, 0 title, 1 description, 2 source id, 3
		// source, 4 memo, 5 share flag; the resend dialog and the forwarding branches read them
		// back by these indexes, so the order must not change.
		message.setExtString(title == null ? "" : title);
		message.setExtStringNext(description == null ? "" : description);
		message.setExtStringNext(sourceid == null ? "" : sourceid);
		message.setExtStringNext(source == null ? "" : source);
		message.setExtStringNext(memo == null ? "" : memo);
		message.setExtStringNext(isFromShare);
		// The second ext string list gets the android url (only when non-empty) followed by the
		// thumbnail; getTransferedUrl02 only turns "&amp;" back into "&".
		if(!TextUtils.isEmpty(androidUrl)){
			message.setExtString2(getTransferedUrl02(androidUrl));
		}
		message.setWebUrl(getTransferedUrl02(webUrl));
		message.setAndroidUrl(getTransferedUrl02(androidUrl));
		message.setIosUrl(getTransferedUrl02(iosUrl));
		message.setExtString2Next(thumb == null ? "" : thumb);
		// The content is the preview text: notifications get the notify label prefix, everything
		// else a link prefix, both followed by the title.
		if(sourceid!= null && sourceid.equals("notification")){
			message.setContent("["+getResources().getString(R.string.notify)+"]"+title);
		}else{
			message.setContent("[链接]"+title);
		}
		onNewMessageEdited(message, true, 0);
		saveAndSendMessage(message, resendMsg);
	}

	/**
	 * Builds a text message, passes the text through doReturnMessageAdding (identity here), and
	 * adds it to the adapter before mentions are appended; the adapter holds the same object, so
	 * the later setContent also changes the shown row.
	 */
	@Override
	public void onSendText(final CharSequence s, XMessage msg) {
		GCMessage message;
		if (msg == null) {
			message = new GCMessage(XMessage.buildMessageId(),
					XMessage.TYPE_TEXT);
		} else {
			message = new GCMessage(msg.getId(), XMessage.TYPE_TEXT);
			message.setResendTimes("1");
		}
		String content = String.valueOf(s);
		content = doReturnMessageAdding(content);
		message.setContent(content);
		onNewMessageEdited(message, true, 0);
		
		// Every mapped user whose name occurs in the text is mentioned. Example: {u1: "Ann", u2:
		// "Bob"} with text "hi Ann" gives "hi Ann!*~*!u1"; reply JSON instead gets the suffix
		// inside its content field. The copy and forward code cuts the text at "!*~*!".
		if(!atMapKeyToUserid.isEmpty()){
			String usersId = "";
			for(String userid : atMapKeyToUserid.keySet()){
				String userName = atMapKeyToUserid.get(userid);
				if(content.contains(userName)){
					usersId += userid+",";
				}
			}
			if(!TextUtils.isEmpty(usersId)){
				// Removes the trailing comma left by the loop, so "u1,u2," becomes "u1,u2".
				usersId = usersId.substring(0, usersId.lastIndexOf(","));
				if(!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)){
					Gson gson = new Gson();
					ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
					String tempContent = "";
					if(!TextUtils.isEmpty(replyModel.getContent())){
						tempContent = replyModel.getContent();
					}else{
						tempContent = content;
					}
					tempContent += "!*~*!"+usersId;
					replyModel.setContent(tempContent);
					content = gson.toJson(replyModel);
				}else{
					content = content +"!*~*!"+usersId;
				}
				message.setContent(content);
			}
			// The mention map is cleared after every send, even when no name matched.
			atMapKeyToUserid.clear();
		}
		saveAndSendMessage(message, msg);
		// Subclass hook run after each text send.
		replySendingOver();
	}

	protected void replySendingOver() {
		
	}

	protected String doReturnMessageAdding(String content) {
		return content;
	}

	
	/**
	 * The content is the emotion name in brackets, or a fixed dynamic-emotion label when the name
	 * is empty; id, icon and name are kept so the emotion can be resent or forwarded.
	 */
	protected void onSendEmotion(Emotion emotion, XMessage resendMsg) {
		GCMessage message;
		if (resendMsg == null) {
			message = new GCMessage(XMessage.buildMessageId(),
					XMessage.TYPE_EMOTION);
		} else {
			message = new GCMessage(resendMsg.getId(),
					XMessage.TYPE_EMOTION);
			message.setResendTimes("1");
		}
		
		if(TextUtils.isEmpty(emotion.getName())){
			message.setContent("[动态表情]");
		}else{
			message.setContent("["+emotion.getName()+"]");
		}
		message.setEmotionId(emotion.getId());
		message.setEmotionIcon(emotion.getIcon());
		message.setExtString2(emotion.getName());
		onNewMessageEdited(message, true, 0);
		saveAndSendMessage(message, resendMsg);
	}

	@Override
	public void onSendVoice(String strPathName, XMessage resendMsg) {
		GCMessage m;
		if(resendMsg == null){
			m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_VOICE);
		}else{
			m = new GCMessage(resendMsg.getId(), XMessage.TYPE_VOICE);
			m.setResendTimes("1");
		}
		// The frame count is parsed from the recorded AMR file; 0 frames means nothing usable was
		// recorded, so a failure toast is shown and nothing is added or sent.
		m.setVoiceFrameCount(AmrParse.parseFrameCount(strPathName));
		
		int nFrameCount = m.getVoiceFrameCount();
		if(nFrameCount == 0){
			mToastManager.show(R.string.prompt_record_fail);
		}else{
			onNewMessageEdited(m, true, 0);
			// Only a new recording is copied into the message's own voice path; a resend already
			// points at that path.
			if(resendMsg == null){
				FileHelper.copyFile(m.getVoiceFilePath(), strPathName);
			}
			saveAndSendMessage(m, resendMsg);
		}
	}

	/**
	 * 聊天界面->群应用
	 *
	 * @param obj 群应用项
	 */
	@Override
	public void onSendPlugin(Object obj) {
		// Dispatches the tapped group app by its local type; photo and video open chooser dialogs,
		// file, wish and notify open screens for a result handled in onActivityResult, and the
		// remaining types open pages or start calls.
		builder = new AlertDialog.Builder(this);
		layoutInflater = LayoutInflater.from(this);
		GroupApp item = (GroupApp) obj;
		int appType = item.getLocaltionType();
		if (appType == GroupApp.PHOTO) {
			// Dialog ids are generated once and reused so onCreateDialog can recognise them.
			if (mChoosePhotoDialogId == 0) {
				mChoosePhotoDialogId = generateDialogId();
			}
			showDialog(mChoosePhotoDialogId);
		} else if (appType == GroupApp.VIDEO) {
			if (mChooseVideoDialogId == 0) {
				mChooseVideoDialogId = generateDialogId();
			}
			showDialog(mChooseVideoDialogId);
		} else if (appType == GroupApp.FILE) {
			if (mChooseFileRequestCode == 0) {
				mChooseFileRequestCode = generateRequestCode();
			}
			ChooseFileActivity.launchForResult(this, mChooseFileRequestCode);
		} else if (appType == GroupApp.LOCATION_SHARE) {//位置分享
			// Location sharing needs the network; the search screen is told it is sharing and
			// which chat class started it.
			boolean isNetWorkConnect = SystemUtils.isNetworkAvailable(this) ;
			if(isNetWorkConnect){
				Intent intent = new Intent(this,POIAroundSearchActivity.class);
				//标识位 是否是分享地理位置
				intent.putExtra("location_share",true) ;
				intent.putExtra("sourceClass",getClass().getName()) ;
				startActivity(intent);
			}else{
				mToastManager.show(R.string.toast_network_disconnect) ;
			}
		} else if(appType == GroupApp.WISH){  //发祝福
			if (WishRequestCode == 0) {
				WishRequestCode = generateRequestCode();
			}
			SendWishesActivity.launchForResult(this, WishRequestCode);
		} else if(appType == GroupApp.NOTIFY){  //通知
			if (NotifyRequestCode == 0) {
				NotifyRequestCode = generateRequestCode();
			}
			NotifyActivity.launchForResult(this, NotifyRequestCode);
		} else if(appType == GroupApp.EXERCISE){    //运动跳报
			// The sport page URL carries the local user and the group id; an exception from
			// getGroupId leaves guid null, which then appears in the URL as "null".
			String guid = null;
			String userid = GCApplication.getLocalUser();
			if (ExerciseRequestCode == 0) {
				ExerciseRequestCode = generateRequestCode();
			}
			try {
				guid = getGroupId();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			String strUrl = GCApplication.getAsUrlPrefix() + "WebApp/sportsPunchAction_userPunchPage.do?userid=" + userid + "&guid=" + guid;
			NetAppWebViewActivity.launchForSport(this, "", strUrl, guid, userid);
			
		} else if(appType == GroupApp.POST) {
			// 友盟
			Map<String, String> map_value = new HashMap<String, String>();
			// Entering the group moments page is logged to both analytics libraries before it
			// opens.
			map_value.put("key", "default");
			MobclickAgent.onEvent(this, "EnterCircle", map_value);
			// Appsee
			Map<String, Object> appsee_value = new HashMap<String, Object>();
			appsee_value.put("key", "default");
			Appsee.addEvent("EnterCircle", appsee_value);
			
			String groupId = getGroupId();
			String name = getName();
			MomentActivity.launch(this, groupId, name);
		} else if(appType == GroupApp.ADD) {
			String groupId = getGroupId();
			GroupAppActivity.launch(this, groupId, GCApplication.getLocalUser());
		} else if(appType == GroupApp.AUDIO){
			Calendar calendar_now = Calendar.getInstance();
			long currentTime = calendar_now.getTimeInMillis();
			// Calls are handled only while the local user is in a talking period or no call bar is
			// shown; otherwise the tap does nothing at all.
			if(GCApplication.isLocalerTalkingPeriod() || !GroupChatActivity.isBlueBarShow){
				// Debounce: with lastClickTime 8000 a press at 10000 is 2000 ms later, under 3000,
				// so it only shows the too-fast toast and lastClickTime stays 8000 until a press
				// is accepted.
				if(currentTime - lastClickTime > interval_time){
					lastClickTime = currentTime;
					String mStates = getStates();
					// During an active talking period, a "talking" state for this group reopens
					// the floating call window, a call in another group gets a toast, and any
					// other state is reported as a network problem.
					if(!"closing".equals(mStates) && !"none".equals(mStates) && GCApplication.isLocalerTalkingPeriod()){
						if("talking".equals(mStates)){
							String mGroupId = getGroupId();
							String gid = GCApplication.getTalkingGroupId();
							// getGroupId returns null in this base class, so this branch relies on
							// a subclass returning a non-null group id.
							if(mGroupId.equals(gid)){
								mEventManager.pushEvent(EventCode.SHOW_AGORA_SERVICE); //弹出通话悬浮窗口
							}else{
								Toast.makeText(ChatActivity.this, R.string.talkstatus_talking_anothergroup, Toast.LENGTH_SHORT).show();
							}
						}else{
							mToastManager.show("网络异常");
						}
					}else if(!GCApplication.isLocalerTalkingPeriod() && !WebRTCView.mUniqueTalking){
						if (SystemUtils.isNetworkAvailable(this)) {
							View myLoginView = layoutInflater
									.inflate(R.layout.mydialog, null);//this 的context
							showTitle = (TextView) myLoginView
									.findViewById(R.id.textView_title_mydialog);//重新设置标题
							showTitle.setText(getResources().getString(R.string.sure_voice));

							builder.setView(myLoginView);
							builder.setPositiveButton( R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														int which) {
											dialog.dismiss();
											String groupId = getGroupId();
											String name = getName();
											String media = "audio";
											String creatorId = GCApplication.getLocalUser();
											String creatorName = (String)SharedPreferenceManager.getSPValue("truename_encrypt","truename", "");
											mEventManager.pushEvent(EventCode.OPEN_TALKING, groupId, name, media,creatorId,creatorName);
										}
									});
							builder.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}else{
							mToastManager.show("无网络，请检查网络设置");
						}
					}else{
						mToastManager.show("通话中，请结束通话后重试");
					}
				}else{
					mToastManager.show(R.string.clik_too_fast);
				}
			}
		} else if(appType == GroupApp.VIDEO_FREQUENCY){
			// Same flow as the audio branch, but the dialog also warns about data use when the
			// device is not on Wi-Fi and OPEN_TALKING carries "video".
			if(GCApplication.isLocalerTalkingPeriod() || !GroupChatActivity.isBlueBarShow) {
				Calendar calendar = Calendar.getInstance();
				long lClickTime = calendar.getTimeInMillis();
				if(lClickTime - lastClickTime > interval_time){
					lastClickTime = lClickTime;
					String mStates = getStates();
					if(!"closing".equals(mStates) && !"none".equals(mStates) && GCApplication.isLocalerTalkingPeriod()){
						if("talking".equals(mStates)){
							String mGroupId = getGroupId();
							String gid = GCApplication.getTalkingGroupId();
							if(mGroupId.equals(gid)){
								mEventManager.pushEvent(EventCode.SHOW_AGORA_SERVICE); //弹出通话悬浮窗口
							}else{
								Toast.makeText(ChatActivity.this,R.string.talkstatus_talking_anothergroup, Toast.LENGTH_SHORT).show();
							}
						}else{
							mToastManager.show("网络异常");
						}
					}else if(!GCApplication.isLocalerTalkingPeriod() && !WebRTCView.mUniqueTalking){
						if (SystemUtils.isNetworkAvailable(this)) {
							View myLoginView = layoutInflater
									.inflate(R.layout.mydialog, null);//this 的context
							showTitle = (TextView) myLoginView
									.findViewById(R.id.textView_title_mydialog);//重新设置标题
							showWarning = (TextView) myLoginView
									.findViewById(R.id.textView_mydialog);//警告信息
							showTitle.setText(getResources().getString(R.string.sure_vedio));//标题
							// On Wi-Fi the warning line is left empty.
							if(SystemUtils.isWifi(this)){
								showWarning.setText("");
							}else{
								showWarning.setText(getResources().getString(R.string.notusewifi));
							}

							builder.setView(myLoginView);
							builder.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											String groupId = getGroupId();
											String name = getName();
											String media = "video";
											String creatorId = GCApplication.getLocalUser();
											String creatorName = (String)SharedPreferenceManager.getSPValue("truename_encrypt","truename", "");
											mEventManager.pushEvent(EventCode.OPEN_TALKING, groupId, name, media,creatorId,creatorName);
										}
									});
							builder.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}else{
							mToastManager.show("无网络，请检查网络设置");
						}
					}else{
						mToastManager.show("通话中，请结束通话后重试");
					}
				}else{
					mToastManager.show(R.string.clik_too_fast);
				}
			}
		} else {
			String strType = item.getType();
			// Any other app type is logged as domain:id:name before it opens.
			String strFlag = GCApplication.getGoComIMConfig().getDomain() + ":" + item.getId() + ":" + item.getName();
			Map<String, String> map_value = new HashMap<String, String>();
			map_value.put("app", strFlag);
			MobclickAgent.onEvent(this, "GroupAppClick", map_value);
			
			Map<String, Object> appsee_value = new HashMap<String, Object>();
			appsee_value.put("app", strFlag);
			Appsee.addEvent("GroupAppClick", appsee_value);
			
			// "view" apps always fetch a token first; the GET_GROUP_APP_TOKEN branch of
			// onEventRunEnd fills the placeholders and opens the page.
			if ("view".equals(strType)) {
				mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, item);
			} else {
				String strUrl = item.getKey();
				String strTitle = item.getName();
				if(!TextUtils.isEmpty(strUrl)){
					// The group id is appended with "&", continuing the query string already in
					// the key; an empty key opens nothing.
					String url = strUrl + "&groupid=" + getGroupId();
					// A token or smart-id placeholder sends a copy of the app through
					// GET_GROUP_APP_TOKEN so the placeholders can be filled; otherwise the page
					// opens directly.
					if(url.contains("%token%") || url.contains("%smartid%")){
						GroupApp gApp = new GroupApp();
						gApp.setmId(item.getId());
						gApp.setKey(url);
						gApp.setName(strTitle);
						mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
					}else{
						AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,strTitle, url);
					}
				}
			}
		}
	}

	
	/**
	 * An empty result marks a one-to-one chat for isShowRevoke and the revoke menu item, and the
	 * info click analytics run only when it is non-null.
	 */
	protected String getGroupId() {
		return null;
	}

	
	protected String getChnnelId() {
		return null;
	}

	
	protected String getName() {
		return null;
	}

	protected String getReceiverId(){
		return null;
	}

	/**
	 * onSendPlugin compares this against "closing", "none" and "talking".
	 */
	protected String getStates(){
		return null;
	}

	protected String getMedia(){
		return null;
	}

	protected String getServiceNumberId(){
		return null;
	}

	protected String getServiceNumberName(){
		return null;
	}

	/**
	 * Only RESULT_OK results are handled; each request code chosen in onSendPlugin has its own
	 * branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if(requestCode == mChooseFileRequestCode){
				if(data != null){
					// The chooser returns a serialized list of FileItem under "choose_file_items";
					// every item becomes one file message and the input panels are collapsed.
					@SuppressWarnings("unchecked")
					ArrayList<FileItem> fileItems = (ArrayList<FileItem>)data.getSerializableExtra("choose_file_items");
					buildFileMsg(fileItems);
					mEditView.hideAllPullUpView(true);
					mEditView.isShowMoreSet = false;
					mEditView.isHide = true;
				}
			} else if(requestCode == WishRequestCode) {//发送祝福
				// The wish branch reads extras without a null check on data; the flower button
				// sends a fixed flower card with the user name, the wish button sends the typed
				// wish, both tagged with the current province.
				String strCity = data.getExtras().getString("currentprovince");
				final String strWhichbtn = data.getExtras().getString("whichbtntoclick");
				if(strWhichbtn != null){
					if(strWhichbtn.equals("clickflobtn")){
						final String strUserName = data.getExtras().getString("strUserName");
						onSendInformation("示例公司16周年", strUserName + "为示例公司送上一束鲜花" + "\n[来自" + strCity + "]",
								"", "blessflower.png", "", "", "", "", "",
								"", "false", null);
					}else if(strWhichbtn.equals("clickwishbtn")){
						final String strWishcontent = data.getExtras().getString("wishcontent");
						data.getExtras().getString("strUserName");
						onSendInformation("示例公司16周年", strWishcontent + "\n[来自" + strCity + "]",
								"","blessgift.png","","","","",
								"","","false",null);
					}
				}
			} else if(requestCode == NotifyRequestCode) {//发送通知
				// The notification URL is passed both as url and as web url, and the source id
				// "notification" makes onSendInformation use the notify prefix.
				String strTitle = data.getExtras().getString("notifytitle");
				String strContent = data.getExtras().getString("notifycontent");
				String strUrl = data.getExtras().getString("notifyurl");
				onSendInformation(strTitle, strContent, strUrl,
							"", "notification","通知","",
							strUrl,"","","false",null);
			}
		}
	}

	
	/**
	 * Each chosen file becomes its own message with an MD5-based tag name, then is copied into the
	 * message's file path and sent.
	 */
	protected void buildFileMsg(ArrayList<FileItem> fileItems) {
		for(FileItem fileItem : fileItems){
			// Items of type 3 fall back to a .jpg extension and type 4 to .mp4. Example: a type 3
			// "IMG_1.png" gets tag name md5 + ".png", a type 3 "scan" becomes display name
			// "scan.jpg" with tag md5 + ".jpg", and ".hidden" (dot at index 0) takes the fallback
			// too.
			if(fileItem.getFileType() == 3){
				GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_FILE);
				onNewMessageEdited(m, true, 0);
				if(fileItem.getName().lastIndexOf(".") > 0){
					m.setDisplayName(fileItem.getName());
					File file = new File(fileItem.getPath());
					if(file.exists()){
						String tagName = Encrypter.getFileMD5(file);
						String stFileType = fileItem.getName().substring(fileItem.getName().lastIndexOf(".")+1);
						tagName = tagName + "."+ stFileType;
						// The tag name is only set when the source file exists.
						m.setFileTagName(tagName);
					}
				}else{
					m.setDisplayName(fileItem.getName() + ".jpg");
					File file = new File(fileItem.getPath());
					if(file.exists()){
						m.setFileTagName(Encrypter.getFileMD5(file) + ".jpg");
					}
				}
				m.setFileSize(fileItem.getFileSize());
				FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
				saveAndSendMessage(m, null);
			}else if(fileItem.getFileType() == 4){
				GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_FILE);
				onNewMessageEdited(m, true, 0);
				if(fileItem.getName().lastIndexOf(".") > 0){
					m.setDisplayName(fileItem.getName());
					File file = new File(fileItem.getPath());
					if(file.exists()){
						String stFileType = fileItem.getName().substring(fileItem.getName().lastIndexOf(".")+1);
						m.setFileTagName(Encrypter.getFileMD5(file) + "."+ stFileType);
					}
				}else{
					m.setDisplayName(fileItem.getName() + ".mp4");
					File file = new File(fileItem.getPath());
					if(file.exists()){
						m.setFileTagName(Encrypter.getFileMD5(file) + ".mp4");
					}
				}
				m.setFileSize(fileItem.getFileSize());
				FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
				saveAndSendMessage(m, null);
			}else{
				// Other file types keep their name as is and the tag name is the bare MD5.
				GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_FILE);
				onNewMessageEdited(m, true, 0);
				m.setDisplayName(fileItem.getName());
				File file = new File(fileItem.getPath());
				if(file.exists()){
					m.setFileTagName(Encrypter.getFileMD5(file));
				}
				m.setFileSize(fileItem.getFileSize());
				FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
				saveAndSendMessage(m, null);
			}
		}
	}

	/**
	 * Turns a picked or cropped picture into a path and opens the preview screen, whose result
	 * uses mShowPhotoRequestCode.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		if(data!=null){
			Uri uri = data.getData();
			// A content uri is resolved through the media store to its file path and display name.
			if(uri != null){
				Cursor cursor = managedQuery(uri, new String[]{
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA,
				}, null, null, null);
				if(cursor!=null && cursor.moveToFirst()){
					String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					ShowPhotoActivity.launch(this, path, displayName, mShowPhotoRequestCode);
				}
			}else{
				// Without a uri, the crop output file written through onSetCropExtra is used;
				// failing that, a bitmap returned under "data" is saved to that same file first.
				File file = new File(FilePaths.getChatPictureChooseFilePath());
				if(file.exists()){
					ShowPhotoActivity.launch(this, FilePaths.getChatPictureChooseFilePath(), null, mShowPhotoRequestCode);
				}else{
					Object obj = data.getParcelableExtra("data");
					if(obj!=null && obj instanceof Bitmap){
						Bitmap bmp = (Bitmap)obj;
						FileHelper.saveBitmapToFile(FilePaths.getChatPictureChooseFilePath(), bmp);
						ShowPhotoActivity.launch(this, FilePaths.getChatPictureChooseFilePath(), null, mShowPhotoRequestCode);
					}
				}
			}
		}
	}


	/**
	 * Sends a photo from a file path; isIntransit (forwarding) skips compression, and a non-null
	 * msg resends that message using its existing file.
	 */
	protected void sendPhoto(String path, String displayName,
			boolean isIntransit, XMessage msg) {
		// Everything after the last dot is the extension; GIFs larger than 1 MiB (1048576 bytes)
		// are refused.
		String ext = path.substring(path.lastIndexOf(".") + 1);
		if(!TextUtils.isEmpty(ext)&&"gif".equals(ext.toLowerCase(Locale.ROOT))&&new File(path).length()>1024*1024){
			mToastManager.show("图片过大，无法发送");
			return;
		}
		
		// A bounds-only decode checks that the file is an image at all; BitmapFactory leaves
		// outWidth at -1 when it cannot decode.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth < 0) {
			mToastManager.show(R.string.toast_cannot_send_photo);
			return;
		}

		GCMessage m;
		// New ids carry a file extension, taken from the display name or ".jpg" when there is
		// none.
		if (!TextUtils.isEmpty(displayName)) {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId()
						+ "."
						+ displayName.substring(displayName.lastIndexOf(".") + 1),
						XMessage.TYPE_PHOTO);
			} else {
				m = new GCMessage(msg.getId(), XMessage.TYPE_PHOTO);
				m.setResendTimes("1");
			}
		} else {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId() + ".jpg",
						XMessage.TYPE_PHOTO);
			} else {
				m = new GCMessage(msg.getId(), XMessage.TYPE_PHOTO);
				m.setResendTimes("1");
			}
		}
		// Only the last path segment is kept, so "/sdcard/DCIM/a.png" becomes "a.png".
		if (!TextUtils.isEmpty(displayName)) {
			if (displayName.contains("/"))
				displayName = displayName.substring(displayName
						.lastIndexOf("/") + 1);
			m.setDisplayName(displayName);
		}
		onNewMessageEdited(m, true, 0);

		// Only new photos are written into the message's photo path; a resend reuses the file
		// already there.
		if (msg == null) {
			String choosePicPath = path;
			int rotate = 0;
			try {
				// The EXIF orientation is turned into 0, 90, 180 or 270 degrees of rotation; read
				// errors leave 0.
				ExifInterface exifInterface = new ExifInterface(choosePicPath);
				int ori = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180)
					rotate = 180;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_270)
					rotate = 270;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_90)
					rotate = 90;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String strPhotoPath = m.getPhotoFilePath();
			try {
				// With compression on and not forwarding, the image is decoded scaled against an
				// 800 by 600 bound and rotated; GIFs and photos chosen as originals are still
				// copied unchanged, everything else is saved from the rotated bitmap. Compression
				// off or forwarding copies the file as is.
				if (ConfigManager.getInstance()
						.isPictureTransferCompressed() && !isIntransit) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					Bitmap bmpOld = ImageResizer.decodeScaledBitmapFromFile(
							choosePicPath, 800, 600, false);
					Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
							bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
					String str=strPhotoPath.substring(strPhotoPath.lastIndexOf(".")+1);
					if(!TextUtils.isEmpty(str)&&"gif".equals(str.toLowerCase(Locale.ROOT))){
						FileHelper.copyFile(strPhotoPath, choosePicPath);
					}else{
						//原图不压缩
						if(PhotoSelectorActivity.mOriginPhotoTag){
							FileHelper.copyFile(strPhotoPath, choosePicPath);
						}else{
							FileHelper.saveBitmapToFile(strPhotoPath, bmpNew, false);
						}
					}
					
				} else {
					FileHelper.copyFile(strPhotoPath, choosePicPath);
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding falls back to a plain copy.
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
		}
		saveAndSendMessage(m, msg);
		// Records the sent photo with kind 3 for the saved-files list; onVideoChoose uses 4 for
		// videos.
		mEventManager.pushEvent(EventCode.DB_SaveToFolder,
				m.getPhotoFilePath(), m.getDisplayName(), 3, m.getUserName(),
				String.valueOf(m.getSendTime()));
		// 图片传输后，隐藏键盘以及其他view
		mEditView.hideAllPullUpView(true);
		// Flags are reset together with hideAllPullUpView so the edit view treats its panels as
		// closed.
		mEditView.isShowMoreSet = false;
		mEditView.isHide = true;
		return;
	}

	// 发送位置方法
	protected void sendLocation(String path, String displayName, double x,
			double y, String locationTitle, String locationAdr, float zoom,
			boolean isIntransit, XMessage msg) {
		// Same checks as sendPhoto; the map snapshot is copied unchanged, and a resend takes the
		// coordinates, scale and address from the original message rather than from the arguments.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth < 0) {
			mToastManager.show(R.string.toast_cannot_send_photo);
			return;
		}

		GCMessage m;
		if (!TextUtils.isEmpty(displayName)) {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId()
						+ "."
						+ displayName.substring(displayName.lastIndexOf(".") + 1),
						XMessage.TYPE_LOCATION);
				m.setLatitude_x(x);
				m.setLongitude_y(y);
				m.setMap_scale(zoom);
				// The title and address are stored together, separated by "||".
				m.setLocationAdress(locationTitle + "||" + locationAdr);
			} else {
				m = new GCMessage(msg.getId(), XMessage.TYPE_LOCATION);
				m.setLatitude_x(msg.getLatitude_x());
				m.setLongitude_y(msg.getLongitude_y());
				m.setMap_scale(msg.getMap_scale());
				m.setLocationAdress(msg.getLocationAdress());
				m.setResendTimes("1");
			}
		} else {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId() + ".png",
						XMessage.TYPE_LOCATION);
				m.setLatitude_x(x);
				m.setLongitude_y(y);
				m.setMap_scale(zoom);
				m.setLocationAdress(locationTitle + "||" + locationAdr);
			} else {
				m = new GCMessage(msg.getId(), XMessage.TYPE_LOCATION);
				m.setLatitude_x(msg.getLatitude_x());
				m.setLongitude_y(msg.getLongitude_y());
				m.setMap_scale(msg.getMap_scale());
				m.setLocationAdress(msg.getLocationAdress());
				m.setResendTimes("1");
			}
		}
		if (!TextUtils.isEmpty(displayName)) {
			if (displayName.contains("/"))
				displayName = displayName.substring(displayName
						.lastIndexOf("/") + 1);
			m.setDisplayName(displayName);
		}
		onNewMessageEdited(m, true, 0);
		if (msg == null) {
			String choosePicPath = path;
			String strPhotoPath = m.getPhotoFilePath();
			try {
				// The out-of-memory catch retries the same copy once.
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			} catch (OutOfMemoryError e) {
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
		}
		saveAndSendMessage(m, msg);

		// 位置传输后，隐藏键盘以及其他view
		mEditView.hideAllPullUpView(true);
		// Collapses the input panels after the location is sent.
		mEditView.isShowMoreSet = false;
		mEditView.isHide = true;
	}

	@Override
	protected void onVideoChooseResult(Intent data) {
		// Content uris go to the base class; file paths are looked up in the media store for the
		// duration in milliseconds, then passed to onVideoChoose. Any exception, for example from
		// a null intent, is only printed.
		try {
			String url = data.getDataString();
			if (url != null) {
				if (url.contains("content")) {
					super.onVideoChooseResult(data);
				} else {
					if (url.contains("file:"))
						url = url.substring(7);
					Cursor cursor = managedQuery(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Video.Media.DURATION },
							MediaStore.Video.Media.DATA + "=?",
							new String[] { url }, null);
					long duration = 0;
					if (cursor != null && cursor.moveToFirst()) {
						duration = cursor
								.getLong(cursor
										.getColumnIndex(MediaStore.Video.Media.DURATION));
					}

					// For file uris the decoded uri path replaces the string form before sending.
					if ("file".equalsIgnoreCase(data.getData().getScheme())) {
						url = data.getData().getPath();
					}

					onVideoChoose(url, duration);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onVideoChoose(String videoPath, long duration) {
		super.onVideoChoose(videoPath, duration);

		// runEvent records the video with kind 4 once sendVideo has returned the message.
		XMessage xm = sendVideo(videoPath, duration, false, null);
		mEventManager.runEvent(EventCode.DB_SaveToFolder,
				xm.getVideoFilePath(), xm.getDisplayName(), 4,
				xm.getUserName(), String.valueOf(xm.getSendTime()));

		// 视频传输后，隐藏键盘以及其他view
		mEditView.hideAllPullUpView(true);
		// Collapses the input panels after the video is sent.
		mEditView.isShowMoreSet = false;
		mEditView.isHide = true;
	}

	/**
	 * The video is not copied: the message points at the original path. A resend passes seconds
	 * already stored, a new video passes milliseconds. Example: 125400 ms gives (int) 125400 /
	 * 1000 = 125 seconds.
	 */
	protected XMessage sendVideo(String videoPath, long duration,
			boolean isResend, XMessage msg) {
		GCMessage m;
		if (msg == null) {
			m = new GCMessage(XMessage.buildMessageId(),
					XMessage.TYPE_VIDEO);
		} else {
			m = new GCMessage(msg.getId(), XMessage.TYPE_VIDEO);
			m.setResendTimes("1");
		}
		onNewMessageEdited(m, true, 0);
		m.setVideoFilePath(videoPath);
		if (isResend) {
			m.setVideoSeconds((int) duration);
		} else {
			m.setVideoSeconds((int) duration / 1000);
		}
		// A thumbnail is saved only when one can be extracted from the video.
		Bitmap bmp = SystemUtils.getVideoThumbnail(videoPath);
		if (bmp != null) {
			FileHelper.saveBitmapToFile(m.getVideoThumbFilePath(), bmp);
		}
		
		saveAndSendMessage(m, msg);
		
		return m;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// In the chooser dialogs "which" is the row position (0 camera, 1 album), not the MENUID
		// value attached to the row.
		if (id == mChoosePhotoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_CAMERA, R.string.photograph));
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_FILE, R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// The camera is blocked during a call; imageUploadTag is raised before
						// launching so a restart during capture can still finish the send. The
						// album row opens the custom picker with a limit of 9.
						if (GCApplication.isLocalerTalkingPeriod()) {
							mToastManager.show("通话中，请结束通话后重试");
						} else {
							//上传图片开始
							imageUploadTag=true;
							launchCamera(false);
						}
					} else if (which == 1) {
						// 直接使用自定义的图片选择器
						PhotoSelectorActivity.launch(ChatActivity.this, 9);
					}

				}
			});
			dialog = builder.create();
		} else if (id == mChooseVideoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_VIDEO_CAMERA, R.string.shoot_video));
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_VIDEO_FILE, R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						if (GCApplication.isLocalerTalkingPeriod()) {
							mToastManager.show("通话中，请结束通话后重试");
						} else {
							launchCamera(true);
						}
					} else if (which == 1) {
						launchVideoChoose();
					}

				}
			});
			dialog = builder.create();
		} else if (id == mDialogIdReSend) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button uses the same listener and does nothing; OK reissues the
					// tagged message through the sender for its type, passing the message so its
					// id is reused.
					if (which == Dialog.BUTTON_POSITIVE) {
						Object tag = getTag();
						if (tag != null) {
							if (tag instanceof XMessage) {
								XMessage msg = (XMessage) tag;
								if (msg.getType() == XMessage.TYPE_TEXT) {
									onSendText(msg.getContent(), msg);
								} else if (msg.getType() == XMessage.TYPE_VOICE) {
									onSendVoice(msg.getVoiceFilePath(), msg);
								} else if (msg.getType() == XMessage.TYPE_PHOTO) {
									sendPhoto(msg.getPhotoFilePath(),
											msg.getDisplayName(), false, msg);
								} else if (msg.getType() == XMessage.TYPE_LOCATION) {
									// The zero coordinates and null texts are not used on resend,
									// because sendLocation copies them from the message itself.
									sendLocation(msg.getPhotoFilePath(),
											msg.getPhotoFilePath(), 0, 0, null,
											null, 0, false, msg);
								} else if (msg.getType() == XMessage.TYPE_VIDEO) {
									// isResend true makes sendVideo treat the stored value as
									// seconds.
									sendVideo(msg.getVideoFilePath(),
											msg.getVideoSeconds(), true, msg);
								} else if (msg.getType() == XMessage.TYPE_INFO) {
									// Info messages are rebuilt from the ext slots filled by
									// onSendInformation, 0 to 5 and the second list's 0 and 1.
									String title = ((GCMessage) msg)
											.getExtString(0);
									String description = ((GCMessage) msg)
											.getExtString(1);
									String sourceid = ((GCMessage) msg)
											.getExtString(2);
									String source = ((GCMessage) msg)
											.getExtString(3);
									String memo = ((GCMessage) msg)
											.getExtString(4);
									String isFromShare = ((GCMessage) msg)
											.getExtString(5);
									String url = ((GCMessage) msg)
											.getExtString2(0);
									String thumb = ((GCMessage) msg)
											.getExtString2(1);
									String webUrl = msg.getWebUrl();
									String androidUrl = msg.getAndroidUrl();
									String iosUrl = msg.getIosUrl();
									onSendInformation(title, description, url,
											thumb, sourceid, source, memo,
											webUrl, androidUrl, iosUrl,
											isFromShare, msg);
								} else if (msg.getType() == XMessage.TYPE_EMOTION) {
									Emotion emotion = new Emotion(msg.getEmotionId(), msg.getEmotionIcon());
									onSendEmotion(emotion, msg);
								}
							}
						}
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.is_resend)
					.setPositiveButton(R.string.ok, listener)
					.setNegativeButton(R.string.cancel, listener);
			// Create the AlertDialog object and return it
			return builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onlaunchVideoCapture() {
		// Video capture uses the app's own CameraActivity with the base class's request code.
		CameraActivity.launchForResult(this, mRequestCodeLaunchCamera);
	}

	@Override
	protected void onCameraResult(Intent data) {
		// Video results take the chooser path; photos are read from the camera's fixed save path,
		// rotated and downscaled in place, then sent.
		if(mIsCameraVideo){
			onVideoChooseResult(data);
		}else{
			int rotate = 0;
			try {
				ExifInterface exifInterface = new ExifInterface(
						FilePaths.getCameraSaveFilePath());
				int ori = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180)
					rotate = 180;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_270)
					rotate = 270;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_90)
					rotate = 90;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 只读取尺寸，尽量节省内存
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Images up to 512 by 512 are only decoded fully when they need rotating; an
			// out-of-memory error there is ignored and the unrotated file is sent.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath(), op);
			if (op.outWidth <= 512 && op.outHeight <= 512) {
				if (rotate != 0) {
					// 旋转图片
					try {
						Bitmap bmpOld = BitmapFactory
								.decodeFile(FilePaths.getCameraSaveFilePath());
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
								bmpOld.getWidth(), bmpOld.getHeight(), matrix,
								true);
						FileHelper.saveBitmapToFile(
								FilePaths.getCameraSaveFilePath(), bmpNew);
					} catch (java.lang.OutOfMemoryError e) {
						// 由于图片较小，这里如果内存溢出也不会处理处理它继续执行，以免漏接代码
					}
				}
			} else {
				// Larger images are decoded with a sample size from calculateSampleSize, rotated
				// if needed and written back over the same file before sendPhoto reads it.
				int sizeResult = calculateSampleSize(op.outWidth, op.outHeight);
				op.inSampleSize = sizeResult;
				op.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(
						FilePaths.getCameraSaveFilePath(), op);
				if (rotate != 0) {
					// 旋转图片
					try {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
								bmp.getHeight(), matrix, true);
					} catch (java.lang.OutOfMemoryError e) {
					}
				}
				if (bmp != null) {
					FileHelper.saveBitmapToFile(
							FilePaths.getCameraSaveFilePath(), bmp);
				}
			}
			// Sent as a new photo with no display name, so the id gets ".jpg"; the upload flag is
			// cleared afterwards.
			sendPhoto(FilePaths.getCameraSaveFilePath(), null, false, null);
			// 聊天图片上传结束
			imageUploadTag=false;
		}
	}

	/**
	 * Picks the sample size from whole megapixels, rounded down. Example: 4000 x 3000 = 12000000 /
	 * 1048576 = 11 gives 4; 2000 x 1500 gives 2 and 1; 3 or less gives 1; 4 to 9 gives 2; 10 to 12
	 * gives 4; 13 to 18 gives 6; 19 to 27 gives 8; anything larger gives 16. The decoder itself
	 * only honours powers of two, so 6 acts as 4.
	 */
	private int calculateSampleSize(int outWidth, int outHeight) {
		int sizeResult = 1;
		int totalSize = (outWidth * outHeight) / (1024 * 1024);
		if (totalSize <= 3) {
			sizeResult = 1;
		} else if (totalSize > 3 && totalSize <= 9) {
			sizeResult = 2;
		} else if (totalSize > 9 && totalSize <= 12) {
			sizeResult = 4;
		} else if (totalSize > 12 && totalSize <= 18) {
			sizeResult = 6;
		} else if (totalSize > 18 && totalSize <= 27) {
			sizeResult = 8;
		} else
			sizeResult = 16;
		return sizeResult;
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		// The crop result is written as JPEG to the same file that onPictureChooseResult falls
		// back to when no uri comes back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	/**
	 * The first message edited while mPosition is not -1 reloads the newest page once, so the new
	 * message lands after the latest history; onLySendOnce keeps this to one reload.
	 */
	protected void onNewMessageEdited(XMessage m,boolean bScrollToBottom,long serverTime){
		if(onLySendOnce&&mPosition!=-1){
			onLySendOnce=false;
			loadLastPage();
		}
		onInitMessage(m,serverTime);
		if(bScrollToBottom){
			mListView.setTranscriptMode(XChatListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		// The separator is decided against the adapter's last row, then the message itself is
		// appended.
		XMessage timeMessage = checkOrCreateTimeMessage(m);
		if (timeMessage != null) {
			mMessageAdapter.addItem(timeMessage);
		}
		mMessageAdapter.addItem(m);
	}

	
	/**
	 * The last adapter row may itself be a time row; its send time is what the new message is
	 * compared with.
	 */
	protected XMessage checkOrCreateTimeMessage(XMessage m){
		int nItemCount = mMessageAdapter.getCount();
		return checkOrCreateTimeMessage(m, nItemCount > 0 ? (XMessage) mMessageAdapter.getItem(nItemCount - 1) : null);
	}

	
	
	/**
	 * A null previous message counts as time 0. Example: previous row at 10:00:00, new message at
	 * 10:01:59 is 119000 ms later, under 120000, so no separator; at 10:02:00 one is created.
	 */
	protected XMessage checkOrCreateTimeMessage(XMessage message,XMessage lastMessage){
		long time = lastMessage == null ? 0 : lastMessage.getSendTime();
		XMessage item = null;
		 // 类型 7、8、9 总是带时间消息，其他类型间隔两分钟以上才带
		 if(message.getType() == XMessage.TYPE_BIZ_HTML 
				 || message.getType() == XMessage.TYPE_BIZ_IMAGE 
				 || message.getType() == XMessage.TYPE_BIZ_TEXT){
			 item = GCMessage.createTimeMessage(message.getSendTime());
		} else if (Math.abs(message.getSendTime() - time) >= 2 * 60 * 1000) {
			item = GCMessage.createTimeMessage(message.getSendTime());
		}
		 return item;
	}

	
	/**
	 * On resend the old row is removed if still present, with isResend true so its files are kept
	 * for reuse, and the new message is registered by id; then the message is stored, the recent
	 * chat updated and the send started, in that order.
	 */
	protected void saveAndSendMessage(XMessage msg,XMessage resendMsg){
		if (resendMsg != null 
                && mMessageAdapter.containIMMessage(resendMsg)) {
            onDeleteMessage(resendMsg, true);
            mMessageAdapter.addItemId(msg);
        }
		mEventManager.runEvent(EventCode.DB_SaveMessage, msg);
		mEventManager.pushEvent(EventCode.HandleRecentChat, msg);
		onSendMessage(msg);
	}

	
	/**
	 * Counting own messages in mLastReadPosition keeps the newer-page offset in step with storage.
	 * While connected each type is logged and handed to its processor or pushed as IM_SendMessage;
	 * while disconnected the message is marked sent and failed.
	 */
	protected void onSendMessage(XMessage msg){
		mLastReadPosition ++;
		if(GCApplication.isIMConnectionSuccess()){
			switch (msg.getType()) {
			case XMessage.TYPE_VOICE: {														//发送语音
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendAudio", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendAudio", appsee_value);
				
				// Voice goes to the voice upload processor, which later reports UploadChatVoice.
				VoiceMessageUploadProcessor.getInstance().requestUpload(msg);
				redrawMessage(msg);
			} break;
			case XMessage.TYPE_PHOTO:										//发送图片
			{
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendPic", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendPic", appsee_value);
				
				// Group-specific events are logged only while GroupChatActivity's group entry flag
				// is set.
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupPic", mapGroupValue);
					Map<String, Object> appsee_mapGroupValue = new HashMap<String, Object>();
					appsee_mapGroupValue.put("key", "default");
					Appsee.addEvent("GroupPic", appsee_mapGroupValue);
				}
				
				PhotoMessageUploadProcessor.getInstance().requestUpload(msg);
				redrawMessage(msg);
			}break;
			case XMessage.TYPE_LOCATION:	                                //发送位置信息
			{
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendLocation", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendLocation", appsee_value);
				
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupLocation", mapGroupValue);
					Map<String, Object> appsee_groupValue = new HashMap<String, Object>();
					appsee_groupValue.put("key", "default");
					Appsee.addEvent("GroupLocation", appsee_groupValue);
				}
				
				// Locations use the photo upload processor, since they carry the map snapshot
				// image.
				PhotoMessageUploadProcessor.getInstance().requestUpload(msg);
				redrawMessage(msg);
			}break;
			case XMessage.TYPE_VIDEO: {														//发送视频
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendVideo", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendVideo", appsee_value);
				
				// Videos above 20 in FileSizeUtils unit 3 are not uploaded: the message is marked
				// sent and failed and a too-large toast is shown.
				if(FileSizeUtils.getFileOrFilesSize(msg.getVideoFilePath(),3) <= 20){
					VideoMessageUploadProcessor.getInstance().requestUpload(msg);
					redrawMessage(msg);
				}else{
					msg.setSended();
					msg.setUploadSuccess(false);
					msg.updateDB();
					mToastManager.show("视频文件过大，无法发送");
				}
			}break;
			case XMessage.TYPE_FILE: 												//发送文件
			{
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendFile", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendFile", appsee_value);
				
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupFile", mapGroupValue);
					Map<String, Object> appsee_groupValue = new HashMap<String, Object>();
					appsee_groupValue.put("key", "default");
					Appsee.addEvent("GroupFile", appsee_groupValue);
				}
				
				FileMessageUploadProcessor.getInstance().requestUpload(msg);
				// The upload processor gets this screen's handler so it can post messages to it;
				// onDestroy sets it back to null.
				FileMessageUploadProcessor.getInstance().setHandler(mHandler);
				redrawMessage(msg);
			}break;
			case XMessage.TYPE_INFO: {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("ContentView", appsee_value);
				
				// Info messages are pushed right away and a thumbnail download is requested for
				// their image.
				PhotoMessageDownloadProcessor.getInstance().requestDownload(msg, true);
				redrawMessage(msg);
				mEventManager.pushEvent(EventCode.IM_SendMessage, msg);
			}break;
			case XMessage.TYPE_EMOTION: {
				// Emotions need no upload and are pushed directly.
				redrawMessage(msg);
				mEventManager.pushEvent(EventCode.IM_SendMessage, msg);
			} break;
			default: {
				
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendMsg", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendMsg", appsee_value);
				
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupMsg", mapGroupValue);
					Map<String, Object> appsee_groupValue = new HashMap<String, Object>();
					appsee_groupValue.put("key", "default");
					Appsee.addEvent("GroupMsg", appsee_groupValue);
				}
				
				mEventManager.pushEvent(EventCode.IM_SendMessage, msg);
			}break;
			}
		}else{
			msg.setSended();
			msg.setUploadSuccess(false);
			// A file that could not start sending also gets an upload-failure prompt through
			// handler message 3.
			if (msg.getType() == XMessage.TYPE_FILE) {
				Message message = mHandler.obtainMessage();
				message.what = 3;
				message.obj = msg;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Fills in what every outgoing message needs; a non-zero time (server time from revokes)
	 * overrides the local clock.
	 */
	protected void onInitMessage(XMessage msg,long time){
		msg.setFromSelf(true);
		if(time != 0){
			msg.setSendTime(time);
		}else{
			msg.setSendTime(System.currentTimeMillis());
		}
		msg.setUserId(GCApplication.getLocalUser());
		msg.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser()));
		
		// Offline messages are marked sent and failed at once, which makes the warning icon and
		// resend dialog available.
		if(!GCApplication.isIMConnectionSuccess()) {
			msg.setSended();
			msg.setSendSuccess(false);
		}
	}

	/**
	 * Exactly one branch runs per event; most look up the adapter's own item by id, update it,
	 * then redraw.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int nCode = event.getEventCode();
		if (nCode == EventCode.IM_ReceiveMessage) {
			XMessage message = (XMessage) event.getParamAtIndex(0);
			// Incoming messages must belong to this conversation; during the check window
			// duplicates are dropped, and they are added only while the newest page is loaded,
			// otherwise a later page load brings them in.
			if (MessageFilter.accept(
					mChatAttribute.mFromId, message)) {
				if (!mIsCheckRepeat || !mMessageAdapter.containIMMessage(message)) {
					if (mLastReadPosition >= mMessageCount) {
						onReceiveMessage(message);
					}
				}
			}
		} else if (nCode == EventCode.UploadChatVoice
				|| nCode == EventCode.UploadChatVideo
				|| nCode == EventCode.UploadChatPhoto
				|| nCode == EventCode.UploadChatFile) {
			if (event.isSuccess()) {
				XMessage xm = (XMessage) event.getParamAtIndex(0);
				if (xm != null) {
					// The adapter's item with the same id is marked uploaded; the adapter is
					// notified even on failure so the failed state redraws.
					XMessage old = mMessageAdapter.findItem(xm.getId());
					if (old != null) {
						old.setUploadSuccess(true);
					}
				}
			}
			mMessageAdapter.notifyDataSetChanged();
		} else if (nCode == EventCode.DownloadChatFile) {
			mMessageAdapter.notifyDataSetChanged();
			if (event.isSuccess()) {
				// A finished file download is re-broadcast as ReceiveChat_File.
				AndroidEventManager.getInstance().pushEvent(EventCode.ReceiveChat_File,
						event.getParamAtIndex(0));
			}
		} else if (nCode == EventCode.DownloadChatVoice
				|| nCode == EventCode.DownloadChatVideo
				|| nCode == EventCode.DownloadChatVideoThumb) {
			mMessageAdapter.notifyDataSetChanged();
		} else if (nCode == EventCode.VoicePlayStarted
				|| nCode == EventCode.VoicePlayErrored
				|| nCode == EventCode.VoicePlayCompletioned
				|| nCode == EventCode.VoicePlayStoped) {
			// Voice playback state changes redraw only that message's row when it is visible.
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.UploadChatPhotoPercentChanged
				|| nCode == EventCode.DownloadChatThumbPhotoPercentChanged
				|| nCode == EventCode.UploadChatVideoPercentChanged
				|| nCode == EventCode.DownloadChatVideoPerChanged
				|| nCode == EventCode.DownloadChatVideoThumbPerChanged
				|| nCode == EventCode.BIZ_DownloadImage
				|| nCode == EventCode.INFO_DownloadImage
				|| nCode == EventCode.BIZ_DownloadItemImage) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.UploadChatFilePerChanged
				|| nCode == EventCode.DownloadChatFilePerChanged
				|| nCode == EventCode.DownloadChatThumbPhoto) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.IM_SendMessageSuccess) {
			XMessage xm = null;
			xm = (XMessage) event.getParamAtIndex(0);
			if (xm != null) {
				// The server-side id is copied onto the adapter's item and indexed with
				// addTargetXMessage; revoke pushes and enhance deletes later find rows by that id.
				XMessage xmOld = mMessageAdapter.findItem(xm.getId());
				if(xmOld != null){
					xmOld.setSendSuccess(true);
					xmOld.setMsgIdOfServer(xm.getMsgIdOfServer());
					mMessageAdapter.addTargetXMessage(xmOld);
				}
				redrawMessage(xmOld);
			}
			
			// With right "10" in the stored rights list, a one-to-one send pushes MODIFYWHITELIST
			// with the receiver's id.
			String rightString = (String) SharedPreferenceManager.getSPValue(
					"rights_encrypt", "rights", "");
			List whiltelist = Arrays.asList(rightString.split(","));
			if (whiltelist.contains("10") && xm != null && !xm.isFromGroup()) {
				ArrayList<String> idList = new ArrayList<String>();
				if (!idList.contains(xm.getUserId())) {
					idList.add(xm.getUserId());
					AndroidEventManager.getInstance().pushEvent(EventCode.MODIFYWHITELIST, idList,
							null);
				}
			}

		} else if (nCode == EventCode.IM_SendMessage
				|| nCode == EventCode.IM_SendMessageStart
				|| nCode == EventCode.IM_ConnectionInterrupt) {
			redrawMessage(null);
		} else if (nCode == EventCode.DB_DeleteMessage) {
			// Param 0 is the conversation id and param 1 a message id; a null message id means the
			// whole conversation was deleted, so the adapter is cleared. Single deletions from the
			// menu pass a message id and leave it alone.
			String id = (String) event.getParamAtIndex(0);
			if (mChatAttribute.mFromId.equals(id)) {
				if (event.getParamAtIndex(1) == null) {
					mMessageAdapter.clear();
				}
			}
		} else if (nCode == EventCode.Download_BIZ_IMAGE) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		}

		/**
		 * 启动http://地址
		 */
		else if (nCode == EventCode.START_WEBVIEW) {
			// Only the first listener to see the event opens the page, since it marks the event as
			// run. lastTime is updated on every event, opened or not, so with events at 0, 800 and
			// 1600 ms after a long pause only the first opens.
			if(!event.isHaveBeenRun()){
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastTime > 1000) {
					String url = (String) event.getParams()[1];
					String isShowTransfer = (String) event.getParamAtIndex(2);
					// A third param "showTransfer" lets the web view offer forwarding.
					if (!TextUtils.isEmpty(isShowTransfer)&&isShowTransfer.equals("showTransfer")) {
						showTransfer = true;
					}else {
						showTransfer = false;
					}
					 NetAppWebViewActivity.launch(this, (String)
					 event.getParams()[0], url, showTransfer);
					event.setHaveBeenRun(true);
				}
				lastTime = currentTime;
			}
			
		} else if (nCode == EventCode.INTRANSIT_FROMSINGLE) {
			// Forwards the tagged message to a one-to-one chat; params 0 and 1 of the event
			// identify the target and are passed on unchanged.
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				String textContent = ((XMessage) getTag()).getContent();
				if (!TextUtils.isEmpty(textContent)) {
					// Outside reply JSON, the mention suffix after "!*~*!" is cut before
					// forwarding.
					if (textContent.contains("!*~*!")
							&& (TextUtils.isEmpty(textContent) || !TextViewLeftProvider
									.isGoodJson(textContent))) {
						textContent = textContent.substring(0,
								textContent.indexOf("!*~*!"));
					}
				}
				if(m.getType() == XMessage.TYPE_TEXT){
					SingleChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], textContent,
							m.getType(), false, "", "", "", "", "",
							"", "", "", "", true, "", "",
							"", "false", null);
				}else if(m.getType() == XMessage.TYPE_PHOTO){
					// Own photos forward the original file; others use the original, else the
					// thumbnail, and when neither exists a full download is requested and the
					// original path is sent.
					if(m.isFromSelf()){
						SingleChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], m.getPhotoFilePath(),
								m.getType(), true, "", "", "", "", "",
								"", "", "", "", true, "", "", "",
								"false", m.getPhotoDownloadUrl());
					}else{
						String path = m.getPhotoFilePath();
						if(!new File(path).exists()){
							path = m.getThumbPhotoFilePath();
						}
						if(!new File(path).exists()){
							PhotoMessageDownloadProcessor.getInstance()
							.requestDownload(m, false);
							path = m.getPhotoFilePath();
						}
						SingleChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], path,
								m.getType(), false, "", "", "", "", "",
								"", "", "", "", true, "", "", "",
								"false", m.getPhotoDownloadUrl());
					}
				
				}else if (m.getType() == XMessage.TYPE_LOCATION) {
					SingleChatActivity.launchIntransitForLocation(this,
									(String) event.getParams()[0],
									(String) event.getParams()[1], m);
				} else if (m.getType() == XMessage.TYPE_BIZ_COMPOSITE) {
					String title = "";
					String description = "";
					String appUrl = "";
					String androidUrl = "";
					String iosUrl ="";
					String thumb = "";
					// Composite links take their fields from compositeItem, set by the last long
					// press or GET_COMPOSITE_ITEM/GET_COMPOSITE_HEAD, and re-escape the urls with
					// getTransferedUrl.
					if(compositeItem != null){
						title = compositeItem.getTitle();
						description = compositeItem.getBody();
						appUrl = compositeItem.getUrl();
						androidUrl = compositeItem.getAndroidUrl();
						iosUrl = compositeItem.getIosUrl();
						thumb = compositeItem.getImageurl();
					}

					appUrl = getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb = getTransferedUrl(thumb);
					// The source id is read from index 1, unlike the 7/8/9/15 branch below, which
					// reads it from index 2; source and memo come from 3 and 4 in every branch.
					String sourceid = ((GCMessage) m).getExtString(1);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from = ((GCMessage) m).getUserName();
					String appId = ((GCMessage) m).getUserId();
					SingleChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from, memo, appId, true, appUrl, androidUrl, iosUrl, "false",
							m.getPhotoDownloadUrl());
				} else if (m.getType() == XMessage.TYPE_BIZ_HTML
						|| m.getType() == XMessage.TYPE_BIZ_IMAGE
						|| m.getType() == XMessage.TYPE_BIZ_TEXT
						|| m.getType() == XMessage.TYPE_INFO) {
					String title = ((GCMessage) m).getExtString(0);
					String description = ((GCMessage) m).getExtString(1);
					String appUrl = ((GCMessage) m).getExtString2(0);
					String thumb = ((GCMessage) m).getExtString2(1);
					String sourceid = ((GCMessage) m).getExtString(2);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from;
					String appId;
					String isFromShare = ((GCMessage) m).getExtString(5);
					// Messages shared by the local user are forwarded with the local user's name
					// as sender.
					if ("true".equals(isFromShare)) {
						from = GCUserBaseInfoProvider.getInstance()
								.loadUserName(GCApplication.getLocalUser());
						appId = ((GCMessage) m).getUserId();
					} else {
						from = ((GCMessage) m).getUserName();
						appId = ((GCMessage) m).getUserId();
					}
					String WebUrl = ((GCMessage) m).getWebUrl();
					String androidUrl = ((GCMessage) m).getAndroidUrl();
					String iosUrl = ((GCMessage) m).getIosUrl();
					WebUrl = getTransferedUrl(WebUrl);
					appUrl =  getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb = getTransferedUrl(thumb);
					SingleChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from, memo, appId, true, WebUrl, androidUrl, iosUrl, "false",
							m.getPhotoDownloadUrl());
				} else if (m.getType() == XMessage.TYPE_EMOTION) {
					SingleChatActivity.launchIntransitForEmotion(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], m);
				} else if (m.getType() == XMessage.TYPE_FILE) {
					// Files are forwarded as a one-item FileItem list with the type detected from
					// the path.
					ArrayList<FileItem> list = new ArrayList<FileItem>();
					int fileType = SystemUtils.getFileType(m.getFilePath());
					FileItem fi = new FileItem(m.getFilePath(),
							m.getDisplayName(), fileType);
					list.add(fi);
					SingleChatActivity.launchIntransitForFile(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], list);
				}
			}
		} else if (nCode == EventCode.INTRANSIT_FROMGROUP) {
			// Mirrors the one-to-one branch for a group target; the group launcher takes the three
			// urls before the boolean, so the argument order differs from the single-chat calls.
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				
				String textContent = ((XMessage) getTag()).getContent();
				if (!TextUtils.isEmpty(textContent)) {
					if (textContent.contains("!*~*!")
							&& (TextUtils.isEmpty(textContent) || !TextViewLeftProvider
									.isGoodJson(textContent))) {
						textContent = textContent.substring(0,
								textContent.indexOf("!*~*!"));
					}
				}
				if(m.getType() == XMessage.TYPE_TEXT){

					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], textContent,
							m.getType(), false, "", "", "", "", "",
							"", "", "", "", "", "","", 
							true, "flase", m.getPhotoDownloadUrl());
				}else if(m.getType() == XMessage.TYPE_PHOTO){
					if(m.isFromSelf()){
						GroupChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], m.getPhotoFilePath(),
								m.getType(), true, "", "", "", "", "",
								"", "", "", "", "", "","", 
								true, "false", m.getPhotoDownloadUrl());
					}else{
						String path = m.getPhotoFilePath();
						if(!new File(path).exists()){
							path = m.getThumbPhotoFilePath();
						}
						if(!new File(path).exists()){
							PhotoMessageDownloadProcessor.getInstance()
							.requestDownload(m, false);
							path = m.getPhotoFilePath();
						}
						GroupChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], path,
								m.getType(), false, "", "", "", "", "",
								"", "", "", "", "","",
								"", true, "false", m.getPhotoDownloadUrl());
					}
					
				}else if (m.getType() == XMessage.TYPE_LOCATION) {
					GroupChatActivity
							.launchIntransitForLocation(this,
									(String) event.getParams()[0],
									(String) event.getParams()[1], m);
				} else if (m.getType() == XMessage.TYPE_BIZ_COMPOSITE) {

					String title = "";
					String description = "";
					String appUrl = "";
					String androidUrl = "";
					String iosUrl ="";
					String thumb = "";
					if(compositeItem != null){
						title = compositeItem.getTitle();
						description = compositeItem.getBody();
						appUrl = compositeItem.getUrl();
						androidUrl = compositeItem.getAndroidUrl();
						iosUrl = compositeItem.getIosUrl();
						thumb = compositeItem.getImageurl();
					}

					appUrl = getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb =  getTransferedUrl(thumb);
					String sourceid = ((GCMessage) m).getExtString(1);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from = ((GCMessage) m).getUserName();
					String appId = ((GCMessage) m).getUserId();
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from,memo ,appId, appUrl, androidUrl, iosUrl, true, "false",
							m.getPhotoDownloadUrl());
				} else if (m.getType() == XMessage.TYPE_BIZ_HTML
						|| m.getType() == XMessage.TYPE_BIZ_IMAGE
						|| m.getType() == XMessage.TYPE_BIZ_TEXT
						|| m.getType() == XMessage.TYPE_INFO) {
					String title = ((GCMessage) m).getExtString(0);
					String description = ((GCMessage) m).getExtString(1);
					String appUrl = ((GCMessage) m).getExtString2(0);
					String thumb = ((GCMessage) m).getExtString2(1);
					String sourceid = ((GCMessage) m).getExtString(2);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from;
					String appId;
					String isFromShare = ((GCMessage) m).getExtString(5);
					if ("true".equals(isFromShare)) {
						from = GCUserBaseInfoProvider.getInstance()
								.loadUserName(GCApplication.getLocalUser());
						appId = ((GCMessage) m).getUserId();
					} else {
						from = ((GCMessage) m).getUserName();
						appId = ((GCMessage) m).getUserId();
					}
					String WebUrl = ((GCMessage) m).getWebUrl();
					String androidUrl = ((GCMessage) m).getAndroidUrl();
					String iosUrl = ((GCMessage) m).getIosUrl();
					WebUrl = getTransferedUrl(WebUrl);
					appUrl =  getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb = getTransferedUrl(thumb);
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from, memo, appId, WebUrl, androidUrl, iosUrl, true, "false", m.getPhotoDownloadUrl());
				} else if (m.getType() == XMessage.TYPE_EMOTION) {
					GroupChatActivity.launchIntransitForEmotion(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], m);
				} else if (m.getType() == XMessage.TYPE_FILE) {
					ArrayList<FileItem> list = new ArrayList<FileItem>();
					int fileType = SystemUtils.getFileType(m.getFilePath());
					FileItem fi = new FileItem(m.getFilePath(),
							m.getDisplayName(), fileType);
					list.add(fi);
					GroupChatActivity.launchIntransitForFile(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], list);
				}
			}
		} else if (nCode == EventCode.LARGE_INTRANSIT_FROMSINGLE) {
			// Large forwards carry the content path in param 2 and use type 0.
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				SingleChatActivity.launchIntransit(this,
						(String) event.getParams()[0], (String) event
								.getParams()[1], (String) event.getParams()[2],
						0, false, "", "", "", "", "", "", "",
						"", "", true, "", "", "", "false",
						m.getPhotoDownloadUrl());
			}
		} else if (nCode == EventCode.LARGE_INTRANSIT_FROMGROUP) {
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				GroupChatActivity.launchIntransit(this,
						(String) event.getParams()[0], (String) event
								.getParams()[1], (String) event.getParams()[2],
						0, true, "", "", "", "", "", "", "",
						"", "", "", "", "", true, "false",
						m.getPhotoDownloadUrl());
			}
			// 从拍摄跳到选择图片后
		} else if (nCode == EventCode.RETURN_PHOTO) {
			FileHelper.deleteFile(FilePaths.getChatPictureChooseFilePath());
			launchPictureChoose(true);
		}
		/**
		 * 在onSendInformation发送体育跑步信息
		 */
		else if (nCode == EventCode.IM_SENDSPORTMSG) {
			// Params 0 to 4 are title, body, url, source id and source, sent as an info message.
			String title = (String) event.getParamAtIndex(0);
			String body = (String) event.getParamAtIndex(1);
			String sportUrl = (String) event.getParamAtIndex(2);
			String sourceId = (String) event.getParamAtIndex(3);
			String source = (String) event.getParamAtIndex(4);
			onSendInformation(title, body, sportUrl, "", sourceId, source, "",
					"", "", "", "false", null);
		}
		/**
		 * 群应用点击事件，开始获取token(url和token拼接后再去加载网页)
		 */
		else if (nCode == EventCode.GET_GROUP_APP_TOKEN) {
			// Fills placeholders in order: smart id (left in place if building it throws), token,
			// then group id, and opens the page under the app's name.
			if (event.isSuccess()) {
				GroupApp item = (GroupApp) event.getParamAtIndex(0);
				String token = (String) event.getReturnParamAtIndex(0);
				String url = item.getKey();
				String name = item.getName();
				String smartId;
				if (url.contains("%smartid%")) {
					try {
						smartId = CharactorUtils.compositeSmartIdForUrlEncode();
						url = url.replace("%smartid%", smartId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (url.contains("%token%")) {
					url = url.replace("%token%", token);
				}
				if (url.contains("%groupid%")) {
					url = url.replace("%groupid%", getGroupId());
				}
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, name, url);
			} else {
				mToastManager.show("token获取失败！");
			}
		}
		/**
		 * 获取当前token
		 */
		else if (nCode == EventCode.MENU_EVENT_GETTOKEN) {
			// Return params are token, url, id, click type and app id; the event is handled once.
			// "infoclick" fills the url, "viewclick" uses whichever of id or url holds "http" (id
			// first), and other types also push MENU_EVENT_VIEW.
			if (event.isSuccess() && !event.isHaveBeenRun()) {
				String token = (String) event.getReturnParamAtIndex(0);
				String url = (String) event.getReturnParamAtIndex(1);
				String gId = (String) event.getReturnParamAtIndex(2);
				String type = (String) event.getReturnParamAtIndex(3);
				if ("infoclick".equals(type)) {
					if (url.contains("%token%")) {
						url = url.replace("%token%", token);
					}
					if (url.contains("%smartid%")) {
						String smartId = CharactorUtils
								.compositeSmartIdForUrlEncode();
						url = url.replace("%smartid%", smartId);
					}
					if (url.contains("%groupid%")) {
						url = url.replace("%groupid%", gId);
					}
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
				} else if ("viewclick".equals(type)) {
					String urlSite = "";
					if (gId.contains("http")) {
						urlSite = gId;
					} else if (url.contains("http")) {
						urlSite = url;
					}
					if (urlSite.contains("%token%")) {
						urlSite = urlSite.replace("%token%", token);
					}
					if (urlSite.contains("%smartid%")) {
						String smartId = CharactorUtils
								.compositeSmartIdForUrlEncode();
						urlSite = urlSite.replace("%smartid%", smartId);
					}
					if (urlSite.contains("%groupid%")) {
						urlSite = urlSite.replace("%groupid%", gId);
					}
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "",
							urlSite);
				} else {
					String appId = (String) event.getReturnParamAtIndex(4);
					if (gId.contains("?")) {
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_VIEW,
								type, gId + "&token=" + token, appId);
					} else {
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_VIEW,
								type, gId + "?token=" + token, appId);
					}
					String urlSite = "";
					if (gId.contains("http") || gId.contains("local")) {
						urlSite = gId;
					} else if (url.contains("http") || url.contains("local")) {
						urlSite = url;
					}
					if (urlSite.contains("%token%")) {
						urlSite = urlSite.replace("%token%", token);
					}
					if (urlSite.contains("%smartid%")) {
						String smartId = CharactorUtils
								.compositeSmartIdForUrlEncode();
						urlSite = urlSite.replace("%smartid%", smartId);
					}
					if (urlSite.contains("%groupid%")) {
						urlSite = urlSite.replace("%groupid%", gId);
					}
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "",
							urlSite);
				}
				event.setHaveBeenRun(true);
			}
		}
		/**
		 * 单聊撤回该条消息
		 */
		else if (nCode == EventCode.P2P_MESSAGE_REVOKE) {
			// The reply's tag is the local message id; on "ok" the row is removed, a revoked
			// prompt is shown and stored with the server time, and the chosen-file list is
			// refreshed.
			if (event.isSuccess()) {
				MsgRevoke msgRevoke = (MsgRevoke) event.getReturnParamAtIndex(0);
				if ("ok".equals(msgRevoke.getResult())) {
					XMessage xmsg = mMessageAdapter.findItem(msgRevoke
							.getTag());
					if (xmsg != null) {
						onDeleteMessage(xmsg, false);
						showAndSavaRevokeMessage(msgRevoke, false,
								msgRevoke.getTime());
						mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
					}

				} else {
					mToastManager.show("撤回失败！");
				}
			} else {
				mToastManager.show("撤回失败！");
			}
		}
		/**
		 * 群聊撤回该条消息
		 */
		else if (nCode == EventCode.GROUP_MESSAGE_REVOKE) {
			// Same as the one-to-one revoke, but the prompt carries the group id.
			if (event.isSuccess()) {
				MsgRevoke msgRevoke = (MsgRevoke) event.getReturnParamAtIndex(0);
				if ("ok".equals(msgRevoke.getResult())) {
					XMessage xmsg = mMessageAdapter.findItem(msgRevoke
							.getTag());
					if (xmsg != null) {
						onDeleteMessage(xmsg, false);
						showAndSavaRevokeMessage(msgRevoke, true,
								msgRevoke.getTime());
						mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
					}

				} else {
					mToastManager.show("撤回失败！");
				}
			} else {
				mToastManager.show("撤回失败！");
			}
		}
		/**
		 * 单聊撤回该条消息推送
		 */
		else if (nCode == EventCode.PUSH_P2P_MESSAGE_REVOKE) {
			// Revokes pushed from the server find the row by server id and show the prompt message
			// delivered with the push.
			MsgRevoke msgRevoke = (MsgRevoke) event.getParamAtIndex(0);
			XMessage m = (XMessage) event.getParamAtIndex(1);
			XMessage xmsg = mMessageAdapter.findTargetItem(msgRevoke
					.getTarget());

			if (xmsg != null) {
				onDeleteMessage(xmsg, false);
				showRevokeMessage(m);
				mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
			}
		}
		/***
		 * 群聊撤回该条消息推送
		 */
		else if (nCode == EventCode.PUSH_GROUP_MESSAGE_REVOKE) {
			MsgRevoke msgRevoke = (MsgRevoke) event.getParamAtIndex(0);
			XMessage m = (XMessage) event.getParamAtIndex(1);
			XMessage xmsg = mMessageAdapter.findTargetItem(msgRevoke
					.getTarget());
			if (xmsg != null) {
				onDeleteMessage(xmsg, false);
				showRevokeMessage(m);
				mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
			}
		}
		/**
		 * 单聊天页面消息转发
		 */
		else if (nCode == EventCode.GET_COMPOSITE_ITEM) {
			// The payload map carries the message under "gc" and its composite item under "cmi";
			// the message becomes the tag so the forward handlers act on it.
			map  = (HashMap) event.getParamAtIndex(0);
			GCMessage gc = (GCMessage) 
					map.get("gc");
			compositeItem = (CompositeMsgItem) 
					map.get("cmi");
			setTag(gc);
		} else if (nCode == EventCode.GET_COMPOSITE_HEAD) {
			compositeItem = (CompositeMsgItem) event.getParamAtIndex(0);
		} else if (nCode == EventCode.NOTIFY_CHAT_AVATAR
				|| nCode == EventCode.NOTIFY_CHAT_ADAPTER) {
			mMessageAdapter.notifyDataSetChanged();

		}

		else if (nCode == EventCode.ADD_TOP_MESSAGE) {
			// Each result string of the headline request gets its own toast; success also pushes
			// SHOW_IMPORT_MSG_ICON.
			if (event.isSuccess()) {
				String result = (String) event.getReturnParamAtIndex(0);
				if ("ok".equals(result)) {
					GoComToast.makeText(ChatActivity.this, "已添加到群头条", Toast.LENGTH_SHORT, 0).show();
					mEventManager.pushEvent(EventCode.SHOW_IMPORT_MSG_ICON);
				} else if ("msg is none".equals(result)) {
					mToastManager.show("该消息不存在！");
				} else if ("duplicate msg".equals(result)) {
					mToastManager.show("已被标记为群头条");
				} else if ("no".equals(result)) {
					mToastManager.show("群头条添加失败");
				}
			} else {
				mToastManager.show("群头条添加失败");
			}
		}

		else if (nCode == EventCode.NOTIFY_UI_DELETE_ENHANCE_MESSAGE) {
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			// The row is removed only when the adapter holds a message with that server id.
			if (mMessageAdapter.findTargetItem(xm.getMsgIdOfServer()) != null)
				onDeleteMessage(xm, false);
		} else if (nCode == EventCode.CLEAR_EDITE_DRAFT) {
			mEditView.clearEditeText();
		} else if (nCode == EventCode.SEND_GROUP_STATUS_EXT
				|| nCode == EventCode.SEND_BIZ_STATUS_EXT) {
			// The progress dialog shown by onStatusMsgButtonClicked is closed first; a group
			// action is refused while isSelfInGroup is false.
			dissmissCustomProgressDialog();
			if (nCode == EventCode.SEND_GROUP_STATUS_EXT && !isSelfInGroup) {
				mToastManager.show("无法完成该操作");
			} else {
				if (event.isSuccess()) {
					AppExtResult result = (AppExtResult) event
							.getReturnParamAtIndex(0);
					handleResult(result, null);
				} else {
					WarningToast.makeText(ChatActivity.this, "连接超时",
							0, 2).show();
				}
			}
		} else if (nCode == EventCode.ADD_EMOTION_SUCCESS) {
			// Personal emotion changes refresh board 1, group emotion changes board 0.
			mEditView.refreshEmotionAdapterWholeBoard(1);
			if(isClickAddEmotion){
				GoComToast.makeText(ChatActivity.this, "添加成功", Toast.LENGTH_SHORT, 0).show();
				isClickAddEmotion = false;
			}
		} else if (nCode == EventCode.DELETE_EMOTION_SUCCESS) {
			mEditView.refreshEmotionAdapterWholeBoard(1);
		} else if (nCode == EventCode.DELETE_GROUP_EMOTION_SUCCESS
				|| nCode == EventCode.ADD_GROUP_EMOTION_SUCCESS) {
			mEditView.refreshEmotionAdapterWholeBoard(0);
		} else if (nCode == EventCode.ADD_EMOTION) {
			Sys result = (Sys) event.getReturnParamAtIndex(0);
			// A null reply or result "no" counts as failure, reported only when the user started
			// the add.
			if (result == null
					|| "no".equals(result.mAttris.getAttributeValue("result"))) {
				if(isClickAddEmotion){
					mToastManager.show("添加失败");
					isClickAddEmotion = false;
				}
			}
		}
	}

	
	/**
	 * Acts only when there is no reason and some content. File extensions check the file URL on a
	 * background thread and pass the result to handler message 4; toast, text and url results are
	 * shown right away. onEventRunEnd passes a null appExt, so there the file branch never runs.
	 */
	protected void handleResult(final AppExtResult result , final AppExt appExt) {
		if (TextUtils.isEmpty(result.getReason())) { 
			if (!TextUtils.isEmpty(result.getContent())) {
				// 优先判断是否为文件
				if (appExt != null && "file".equals(appExt.getMsgType())) {
					new Thread(){
						public void run() {
							super.run();
							try {
								boolean isFileExits = HttpUtils.isFileExits(appExt.getFileUrl());
								if (isFileExits) {
									fileContent = result.getContent();
									fileType = result.getResultType();
									mHandler.sendEmptyMessage(4);
								}else {
									mToastManager.show("该文件链接已经失效");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					
				}else if ("toast".equals(result.getResultType())) {
					mToastManager.show(result.getContent());
				}else if ("text".equals(result.getResultType())) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.dismiss();
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(result.getContent())
					.setPositiveButton(R.string.ok, listener)
					.create().show();
				}else if ("url".equals(result.getResultType())) {
					NetAppWebViewActivity.launch(this, "", result.getContent());
				}
			}else {
				mToastManager.show("无法完成该操作");
			}
		}else {
			mToastManager.show("无法完成该操作");
		}
	}

	
	
	/**
	 * Decodes the five XML entities, then encodes them again, so raw and escaped input end up
	 * escaped once. Example: "a&amp;b&c" becomes "a&b&c" and then "a&amp;b&amp;c".
	 */
	protected String getTransferedUrl(String surl) {
		String url = surl;
		if (!TextUtils.isEmpty(url)) {
			url = url.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'")//先处理带编码的字符串
					.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");//再处理实体的字符串
		}
		return url;
	}

	
	/**
	 * Only "&amp;" is restored, so "a&amp;b" becomes "a&b".
	 */
	protected String getTransferedUrl02(String surl) {
		String url = surl;
		if (!TextUtils.isEmpty(url)) {
			url = url.replace("&amp;", "&");//取请求地址时 先还原编码
		}
		return url;
	}

	
	/**
	 * Ignores messages already in the adapter; otherwise appends a separator if needed and the
	 * message, advances mLastReadPosition, marks it read while in the foreground and starts the
	 * downloads its type needs.
	 */
	protected void onReceiveMessage(XMessage m) {
		photoNeedMaxHeight = true;
		XMessage xmOld = mMessageAdapter.findItem(m.getId());
		if (xmOld == null) {
			XMessage timeM = checkOrCreateTimeMessage(m);
			if (timeM != null) {
				mMessageAdapter.addItem(timeM);
			}
			mMessageAdapter.addItem(m);
			mLastReadPosition ++;
			
			if (!m.isReaded()) {
				m.setReaded(mIsReaded);
			}
			if(m.getType() == XMessage.TYPE_PHOTO) {
                // Photos request a download with true first, and with false as well when the
                // full-size file is missing.
                PhotoViewLeftProvider.delayTimePhotoLoading = 5000;
				PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
				File file = new File(m.getPhotoFilePath());
				if (!file.exists() ) {
					PhotoMessageDownloadProcessor.getInstance().requestDownload(m,false);
				}
			}else if(m.getType() == XMessage.TYPE_LOCATION){
				File file = new File(m.getPhotoFilePath());
				if (!file.exists()) {
					PhotoMessageDownloadProcessor.getInstance().requestDownload(m,false);
				}
			}else if(m.getType() == XMessage.TYPE_VOICE) {
				VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
			}else if (m.getType() == XMessage.TYPE_VIDEO) {
				VideoMessageDownloadProcessor.getInstance().requestDownload(m,true);
			}else if (m.getType() == XMessage.TYPE_BIZ_IMAGE) {
				PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
			}else if (m.getType() == XMessage.TYPE_INFO) {
				PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
			}else if (m.getType() == XMessage.TYPE_BIZ_COMPOSITE) {
				// Composite messages from others download each sub-item's image, using a temporary
				// message keyed by the sub-item id, unless it exists or is already downloading.
				CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls.getObjectFromString(((GCMessage) m).getExtString(0));
				if (!m.isFromSelf()) {
					for (int i = 0; i < compositeMsgItem.getCompositeMsgItems().size(); i++) {
						CompositeMsgItem cmi = compositeMsgItem.getCompositeMsgItems().get(i);
						GCMessage msgTemp = new GCMessage(cmi.getMsgId() , XMessage.TYPE_BIZ_COMPOSITE);
						msgTemp.setFromSelf(false);
						msgTemp.setUserName(cmi.getMsgUserName());
						msgTemp.setUserId(cmi.getMsgUserId());
						msgTemp.setContent(cmi.getTitle());
						msgTemp.setExtString2(cmi.getImageurl());
						msgTemp.setExtString2Next(cmi.getImageurl());
						if (!msgTemp.isImageFileExists() && !msgTemp.isFileDownloading()) {
							PhotoMessageDownloadProcessor.getInstance().requestItemDownload(msgTemp, m, true);
						}
					}
				}
			}
		}
	}

	@Override
	public void onStartRun(PulldownableListView view) {
		// Prepends an older page and keeps the view steady. Example: 17 rows added with 1 header
		// gives setSelection(17); endRun closes the pull indicator either way.
		if (mFirstReadPosition >= 0) {
			int nLoadCount = loadOnePage(true,null);
			mListView.setSelection(nLoadCount - 1 + mListView.getHeaderViewsCount());
			mListView.endRun();
		}else {
			mListView.endRun();
		}
	}

	
	private void onFileViewClicked(XMessage m){
		// Opens a file only when it is present and not downloading, using the extension of its
		// display name.
		if (!FileMessageDownloadProcessor.getInstance().isDownloading(m) && m.isFileExists()) {
			String ext = FileHelper.getFileExt(m.getDisplayName(),"");
			openFile01(m,m.getFilePath(),ext,m.getDisplayName());
		}
	}

	
	/**打开文件*/
	private void openFile01(XMessage m,String filePath,String extPath,String displayName) {
		// A null extension is read from the path; an empty one opens nothing. The extension is
		// lowercased with a leading dot and checked against the resource lists in this order,
		// first match winning; a missing file falls back to the pre-rename path. Any exception,
		// such as no app to open the intent, is only printed.
		String ext = extPath;
		if (ext == null) {
			ext = FileHelper.getFileExt(filePath,"");
		}
		if (!TextUtils.isEmpty(ext)) {
			ext = "." +  ext.toLowerCase(Locale.ROOT);
			try {
				File file = new File(filePath);
				if (!file.exists()) {
					file = new File(m.getBeforeFilePath());
				}
				if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingAudio), ext)) {// 判断Audio
					startActivity(OpenFileUtils.getAudioFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingExcel), ext)) {
					startActivity(OpenFileUtils.getExcelFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingImage), ext)) {
					viewDetailPhoto(m, ext);
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingZip), ext)) {
					// Zip files open in ZipActivity with the original path and display name, not
					// the fallback path.
					Intent intent = new Intent(this,ZipActivity.class);
					intent.putExtra("filePath", filePath);
					intent.putExtra("displayName", displayName);
					startActivity(intent);
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPackage), ext)) {
					startActivity(OpenFileUtils.getApkFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPdf), ext)) {
					startActivity(OpenFileUtils.getPdfFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPPT), ext)) {
					startActivity(OpenFileUtils.getPPTFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingText), ext)) {
					startActivity(OpenFileUtils.getTextFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingVideo), ext)) {
					startActivity(OpenFileUtils.getVideoFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingWebText), ext)) {
					startActivity(OpenFileUtils.getHtmlFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingWord), ext)) {
					startActivity(OpenFileUtils.getWordFileIntent(file));
				} else {
					ToastManager.getInstance(getApplicationContext()).show(R.string.toast_cannot_open_file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onViewClicked(XMessage message, int nViewId) {
		// The clicked message becomes both m and the tag, and the list stops auto-scrolling while
		// the user interacts.
		m = message;
		setTag(m);
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		if (nViewId == R.id.viewContent || nViewId == R.id.textVoiceviewContent)
		{
			int nType = m.getType();
			if (nType == XMessage.TYPE_VOICE) {// 音频消息
				// Voice and video playback are blocked during a call.
				if (GCApplication.isLocalerTalkingPeriod() || WebRTCView.mUniqueTalking)
					mToastManager.show("通话中，请结束通话后重试");
				else
					onVoiceContentViewClicked(m);
			} else if (nType == XMessage.TYPE_PHOTO) {// 图片消息
				onPhotoContentViewClicked(m);
			}else if (nType == XMessage.TYPE_LOCATION) {// 地理位置
				// The map screen opens only with network, receiving coordinates, scale and
				// address.
				if (SystemUtils.isNetworkAvailable(ChatActivity.this)) {
					Intent intent = new Intent(ChatActivity.this,
							ShowMapActivity.class);
					intent.putExtra("x", m.getLatitude_x());
					intent.putExtra("y", m.getLongitude_y());
					intent.putExtra("scale", m.getMap_scale());
					intent.putExtra("adress", m.getLocationAdress());
					startActivity(intent);
				}
			} else if (nType == XMessage.TYPE_VIDEO) {// 视频消息

					if(GCApplication.isLocalerTalkingPeriod() || WebRTCView.mUniqueTalking)
						mToastManager.show("通话中，请结束通话后重试");
					else {
						onVideoContentViewClicked(m);
					}

			}else if (nType == XMessage.TYPE_FILE) {// 文件消息
				onFileViewClicked(m);
			} else if (nType == XMessage.TYPE_INFO) {
				GCMessage mMessag = (GCMessage) m;
				if (getGroupId() != null) {
					Map<String, String> map_value = new HashMap<String, String>();
					map_value.put("domain", mMessag.getGroupAppId());
					MobclickAgent.onEvent(this, "ContentView", map_value);
					Map<String, Object> appsee_value = new HashMap<String, Object>();
					appsee_value.put("domain", mMessag.getGroupAppId());
					Appsee.addEvent("ContentView", appsee_value);
				}

				// The info link is in slot 0 of the second ext list; empty or the literal "null"
				// means it cannot be opened here, with a toast only for message-scene items.
				String groups = mMessag.getExtString2(0);
				if(TextUtils.isEmpty(groups) || "null".equals(groups)){
					if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
						mToastManager.show("该资讯只能在PC端查看");
					}
					return;
				}
				groups = mMessag.getExtString2(0);
				if (groups != null && !groups.trim().equals("")) {
					// Entities are decoded and %groupid% filled; "intent" links launch through
					// parseLaunchIntent with a toast if no app handles them.
					String urls = groups.replace("&amp;", "&").replace("&lt;", "<")
							.replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");

					mMessageAdapter.notifyDataSetChanged();
					String _groupId_ = getGroupId();
					if(urls.contains("%groupid%")){
						urls = urls.replace("%groupid%", _groupId_);
					}
					if (urls.startsWith("intent")) {
						try {
							Intent LaunchIntent = parseLaunchIntent(urls);
							LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(LaunchIntent);
						} catch (Exception e) {
							e.printStackTrace();
							mToastManager.show("找不到跳转的目标软件");
						}
						return;
					}
					String url = urls;
					// Links without token or smart-id placeholders open directly; group-scene
					// items open plainly, others with the forward option when isCanTransfer
					// allows. Placeholder links fetch a token first.
					if (!(url.contains("%token%") || url.contains("%smartid%")))
					{
						boolean isGroup = !TextUtils.isEmpty(m.getSceneType()) && !"msg".equals(m.getSceneType());
						if (isGroup) {
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
						}else {
							boolean isCanTransfer = isCanTransfer(m.getWebUrl(),m.getAndroidUrl(),m.getIosUrl());
							if (isCanTransfer) {
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url,"showTransfer");
							} else {
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);

							}
						}
					} else {// 验证token
						if (TextUtils.isEmpty(mMessag.getGroupAppId())) {
							mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, message.getGroupAppId(), url, mMessag.getGroupId(), "infoclick");
						} else {
							GroupApp gApp = new GroupApp();
							gApp.setmId(message.getGroupAppId());
							gApp.setKey(url);
							gApp.setName("");
							mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
						}
					}

					// 点击后直接设置状态为已读
					SharedPreferenceManager.getSharedPreferences(ChatActivity.this)
							.edit().putBoolean(message.getId(), true).commit();
				}
			} else if (nType == XMessage.TYPE_ENHANCE) {
				// Enhance messages open their android url with the same entity, intent and token
				// handling as info links.
				GCMessage gc = (GCMessage) m;
				String url = gc.getAndroidUrl();
				if(TextUtils.isEmpty(url) || "null".equals(url)){
					return;
				}
				url=url.replace("&amp;", "&").replace("&lt;", "<")
						.replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
				String _groupId_ = getGroupId();
				if(url.contains("%groupid%")){
					url = url.replace("%groupid%", _groupId_);
				}
				if (url.startsWith("intent")) {
					try {
						Intent LaunchIntent = parseLaunchIntent(url);
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(LaunchIntent);
					} catch (Exception e) {
						e.printStackTrace();
						mToastManager.show("找不到跳转的目标软件");
					}
					return;
				}
				if (!(url.contains("%token%") || url.contains("%smartid%")))
				{
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
				} else if (TextUtils.isEmpty(gc.getGroupId())) {
					mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, gc.getUserId(), url,"", "viewclick");
				} else {
					GroupApp gApp = new GroupApp();
					gApp.setmId(gc.getGroupAppId());
					gApp.setKey(url);
					gApp.setName(gc.getmGroupAppName());
					mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
				}
			}
		} else if (nViewId == R.id.goUrl_imageButton || nViewId == R.id.image_linearlayout || nViewId == R.id.text_linearlayout || nViewId == R.id.html_linearlayout) {
			// Link areas log views for groups and service numbers, then open slot 0 of the second
			// ext list.
			GCMessage mMessag = (GCMessage) m;
			mMessageAdapter.notifyDataSetChanged();
			String _groupId_ = getGroupId();

			if (_groupId_ != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("domain", mMessag.getGroupAppId());
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("domain", mMessag.getGroupAppId());
				Appsee.addEvent("ContentView", appsee_value);
			}

			if (getServiceNumberId() != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				appsee_value.put("key", "default");
				Appsee.addEvent("ContentView", appsee_value);
			}

			String url = mMessag.getExtString2(0);
			if (TextUtils.isEmpty(url))
			{
				mToastManager.show("该资讯只能在PC端查看");
				return;
			}

			if (url.endsWith(".myurl=android")) {
				url = url.substring(0, url.lastIndexOf("."));
				if(!url.startsWith("http://") && !url.startsWith("https://")){
					if (url.startsWith("intent")) {
						try {
							Intent LaunchIntent = parseLaunchIntent(url);
							LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(LaunchIntent);
						} catch (Exception e) {
							e.printStackTrace();
							mToastManager.show("找不到跳转的目标软件");
						}
						return;
					}
					openUrl(message, _groupId_, url);
					return;
				}
				openUrl(message, _groupId_, url);
				return;
			}
			openUrl(message, _groupId_, url);
		} else if (nViewId == R.id.btn) {
			// The action button on own files stops an upload or download, re-downloads a sent
			// file, or resends an unsent one; on own videos it stops or restarts the upload; on
			// others' messages it toggles the download.
			if (message.isFromSelf()) {
				int type = message.getType();
				if (type == XMessage.TYPE_FILE) {
					if (message.isFileUploading()) {
						FileMessageUploadProcessor.getInstance().stopUpload(message);
					} else if (message.isFileDownloading()) {
						FileMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						if (message.isSendSuccess()) {
							FileMessageDownloadProcessor.getInstance().setHandler(mHandler);
							FileMessageDownloadProcessor.getInstance().requestDownload(message,false);

						} else {
							onSendFile(message);
						}
					}
				} else if (type == XMessage.TYPE_VIDEO) {
					if (message.isVideoUploading()) {
						VideoMessageUploadProcessor.getInstance().stopUpload(message);
					} else if (message.isVideoDownloading()) {
						VideoMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						VideoMessageUploadProcessor.getInstance().requestUpload(message);
					}
				}
			} else {
				int type = message.getType();
				if (type == XMessage.TYPE_FILE) {
					if (message.isFileDownloading()) {
						FileMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						FileMessageDownloadProcessor.getInstance().setHandler(mHandler);
						FileMessageDownloadProcessor.getInstance().requestDownload(message, false);
					}
				}
				else if(type == XMessage.TYPE_VIDEO){
					if(message.isVideoDownloading()){
						VideoMessageDownloadProcessor.getInstance().stopDownload(message, false);
					}
					else{
						VideoMessageDownloadProcessor.getInstance().requestDownload(message, false);
					}
				}
			}
			redrawMessage(m);
		} else if (nViewId == R.id.msg_common) {
			// Tapping the message area closes the panels and the keyboard.
			if (mEditView != null)
				mEditView.hideAllPullUpView(true);
			if(mEditView!=null){
				mEditView.isShowMoreSet = false;
				mEditView.isHide = true;
				mEditView.hideInputMethod();
			}
		} else if (nViewId == R.id.ll_head) {
			// Composite heads open the first sub-item's android url, so the item list must not be
			// empty; intent, group id and token handling follow the info link rules.
			GCMessage gc = (GCMessage) m;
			if (getGroupId() != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("domain", gc.getSceneType()+":"+gc.getGroupAppId());
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("domain", gc.getSceneType()+":"+gc.getGroupAppId());
				Appsee.addEvent("ContentView", appsee_value);
			}

			if (getServiceNumberId() != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				  map_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				  appsee_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				Appsee.addEvent("ContentView", appsee_value);
			}
			
			CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls
					.getObjectFromString(gc.getExtString(0));
			// 如果是图文消息的话，直接获取第一条
			CompositeMsgItem cmiHead = compositeMsgItem.getCompositeMsgItems().get(0);

			String _groupId_ = getGroupId();
			String url = cmiHead.getAndroidUrl();
			if(!TextUtils.isEmpty(url))
			{
				if (url.startsWith("intent")) {
					try {
						Intent LaunchIntent = parseLaunchIntent(url);
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(LaunchIntent);
					} catch (Exception e) {
						e.printStackTrace();
						mToastManager.show("找不到跳转的目标软件");
					}
					return;
				}
				
				if(url.contains("%groupid%")){
					url = url.replace("%groupid%", _groupId_);
				}

				if (!(url.contains("%token%") || url.contains("%smartid%")))
				{
					boolean isGroup = !TextUtils.isEmpty(gc.getSceneType()) && !"msg".equals(gc.getSceneType());
					if (isGroup) {
						AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
					}else {
						boolean isCanTransfer = isCanTransfer(cmiHead.getUrl(),cmiHead.getAndroidUrl(),cmiHead.getIosUrl());
						if (isCanTransfer) {
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url,"showTransfer");
						} else {
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);

						}
					}

				} else {// 验证token
					if (TextUtils.isEmpty(gc.getGroupAppId())) {
						mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, cmiHead.getMsgUserId(),cmiHead.getMsgUserName(), url, "viewclick");
					} else {
						GroupApp gApp = new GroupApp();
						gApp.setmId(cmiHead.getMsgUserId());
						gApp.setKey(url);
						gApp.setName("");
						mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
					}
				}
			}
			else {
				mToastManager.show("该资讯只能在PC端查看");
			}

		} else if (nViewId == R.id.ivAvatar) {
			// Avatars open profiles only for message-scene or scene-less items.
			if((!TextUtils.isEmpty(m.getSceneType()) && "msg".equals(m.getSceneType()) || TextUtils.isEmpty(m.getSceneType()))) {
				onAvatarClicked(m);
			}
		} else if (nViewId == R.id.ivWarning) {
			// Only own failed messages react; see onWarningViewClicked.
			onWarningViewClicked(m);
		} else if (nViewId == R.id.viewLook) {

			HistoryChatRecordActivity.launch(this, m.getOtherSideId(),
					m.getFromType(), m.getContent());
		}
	}

	/**
	 * Resends a file with the same id and stored name, tag and size; the file already sits at the
	 * message path and is not copied again.
	 */
	protected void onSendFile(XMessage message) {
		GCMessage m = new GCMessage(message.getId(), XMessage.TYPE_FILE);
		m.setResendTimes("1");
		onNewMessageEdited(m, true, 0);
		m.setDisplayName(message.getDisplayName());
		m.setFileTagName(message.getFileTagName());
		m.setFileSize(message.getFileSize());
		saveAndSendMessage(m, message);
	}


	/**
	 * The parsed intent gets the browsable category, loses any explicit component and selector,
	 * and has URI read and write grant flags removed, so it resolves like a tapped link.
	 */
	private Intent parseLaunchIntent(String uri) throws URISyntaxException {
		Intent intent = Intent.getIntent(uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		return intent;
	}

	/**
	 * The message becomes the tag; placeholder links fetch a token, using the user id as app id
	 * when the message has none; plain links open directly. The message id is then stored as read
	 * in preferences.
	 */
	private void openUrl(XMessage message, String _groupId_, String url) {
		setTag(message);
		if (url.contains("%groupid%")) {
			url = url.replace("%groupid%", _groupId_);
		}
		if (url.contains("%token%") || url.contains("%smartid%")) {
			String appId = message.getGroupAppId();
			if (TextUtils.isEmpty(appId)) {// appid为空时用userid代替appid
				appId = message.getUserId();
				mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "viewclick");
			} else {
				GroupApp gApp = new GroupApp();
				gApp.setmId(appId);
				gApp.setKey(url);
				gApp.setName("");
				mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
			}
		} else {
			boolean isGroup = !TextUtils.isEmpty(message.getSceneType()) && !"msg".equals(message.getSceneType());
			if (isGroup) {
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
			}else {
				boolean isCanTransfer = isCanTransfer(message.getWebUrl(),message.getAndroidUrl(),message.getIosUrl());
				if (isCanTransfer) {
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url,"showTransfer");
				} else {
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);

				}
			}

		}

		SharedPreferenceManager.getSharedPreferences(this).edit().putBoolean(message.getId(), true).commit();
	}


	/**
	 * Own voice messages play or stop only once uploaded; a missing file is downloaded when
	 * external storage is available, and an upload not yet done only sets the tag. Others'
	 * messages toggle playback or start a download.
	 */
	protected void onVoiceContentViewClicked(XMessage m) {
		if(m.isFromSelf()){		
			if(m.isVoiceUploading() == false){
				if(m.isUploadSuccess()){
					if(m.isVoiceFileExists()){
						if(VoicePlayProcessor.getInstance().isPlaying(m)){
							VoicePlayProcessor.getInstance().stop();
						}else{
							VoicePlayProcessor.getInstance().play(m);
						}
					}else{
						if(XApplication.checkExternalStorageAvailable()){
							VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
						}
					}
				}else{
					setTag(m);
				}
			}
		}else{
			if(VoiceMessageDownloadProcessor.getInstance().isDownloading(m) == false){
				if(m.isVoiceFileExists()){
					if(VoicePlayProcessor.getInstance().isPlaying(m)){
						VoicePlayProcessor.getInstance().stop();
					}else{
						VoicePlayProcessor.getInstance().play(m);
					}
				}else{
					if(XApplication.checkExternalStorageAvailable()){
						VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
						redrawMessage(m);
					}
				}
			}
		}
	}

	
	/**
	 * Own uploaded photos show the viewer when the full or a decodable thumbnail file exists,
	 * otherwise thumbnail and full downloads are requested; unuploaded ones open the viewer on the
	 * local file with an empty URL. For others, an undecodable thumbnail triggers downloads, and
	 * the viewer opens in the other cases.
	 */
	protected void onPhotoContentViewClicked(XMessage m) {
		if(m.isFromSelf()){
			if(PhotoMessageUploadProcessor.getInstance().isUploading(m) == false){
				if(m.isUploadSuccess()){
					if(m.isPhotoFileExists()){
						viewDetailPhoto(m, null);
					}else{
						if(m.isThumbPhotoFileExists()){
							BitmapFactory.Options op = new BitmapFactory.Options();
							SystemUtils.computeSampleSize(op, 100, 10000);
							Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(),op);
							if(bmp == null){
								PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
								File file = new File(m.getPhotoFilePath());
								if(!file.exists()){
									PhotoMessageDownloadProcessor.getInstance().requestDownload(m, false);
								}
							}else{
								viewDetailPhoto(m, null);
							}
						}else if(m.isThumbPhotoDownloading() == false){
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
							File file = new File(m.getPhotoFilePath());
							if(!file.exists()){
								PhotoMessageDownloadProcessor.getInstance().requestDownload(m, false);
							}
						}
					}
				}else{
					setTag(m);
					ArrayList<String> strDownloadUrlList = new ArrayList<String>();
					strDownloadUrlList.add("");
					ArrayList<String> strFileSavePathList = new ArrayList<String>();
					String url = m.getPhotoFilePath();
					strFileSavePathList.add(url);
					ShowChatPhotosActivity.launch(this, 0, 1, strDownloadUrlList, strFileSavePathList, false);
				}
			}
		}else{
			if(m.isThumbPhotoDownloading() == false){
				if(m.isThumbPhotoFileExists()){
					BitmapFactory.Options op = new BitmapFactory.Options();
					SystemUtils.computeSampleSize(op, 100, 10000);
					Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(),op);
					if(bmp == null){
						PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
						File file = new File(m.getPhotoFilePath());
						if(!file.exists()){
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m, false);
						}
						redrawMessage(m);
					}else{
						viewDetailPhoto(m, null);
					}
				}else{
					viewDetailPhoto(m, null);
				}
			}
		}
	}

	/**
	 * Own videos play once uploaded; others first need the thumbnail, then the video file,
	 * requesting downloads as needed.
	 */
	protected void onVideoContentViewClicked(XMessage xm) {
		if(xm.isFromSelf()){
			if(xm.isVideoUploading() == false){
				if(xm.isUploadSuccess()){
					viewVideo(xm);
				}else{
					setTag(xm);
				}
			}
		}else{
			if(xm.isVideoThumbDownloading() == false){
				if(xm.isVideoThumbFileExists()){
					if(xm.isVideoDownloading() == false){
						if(xm.isVideoFileExists()){
							viewVideo(xm);
						}else{
							VideoMessageDownloadProcessor.getInstance().requestDownload(xm, false);
							redrawMessage(xm);
						}
					}
				}else{
					VideoMessageDownloadProcessor.getInstance().requestDownload(xm, true);
					redrawMessage(xm);
				}
			}
		}
	}

	
	/**
	 * Unlike onFileViewClicked, this opens through the base class openFile; onViewClicked uses
	 * onFileViewClicked.
	 */
	protected void onFileContentViewClicked(XMessage m) {
		if(FileMessageDownloadProcessor.getInstance().isDownloading(m) == false){
			if(m.isFileExists()){
				String ext = FileHelper.getFileExt(m.getDisplayName(),"");
				openFile(m.getFilePath(), ext,false,"");
			}
		}
	}

	
	/**
	 * Own avatar opens the profile screen, others open user details by id and name.
	 */
	protected void onAvatarClicked(XMessage m) {
		if(m.isFromSelf()){
			PersonalInformationActivity.launch(this);
		}else{
			launchUserDetails(m.getUserId(), m.getUserName());
		}
	}

	
	/**
	 * The resend dialog id is generated once; the message is tagged so the dialog's OK handler can
	 * reissue it.
	 */
	protected void onWarningViewClicked(XMessage m) {
		if(m.isFromSelf()){
			if(m.isSendSuccess() == false){
				if(mDialogIdReSend == 0){
					mDialogIdReSend = generateDialogId();
				}
				setTag(m);
				showDialog(mDialogIdReSend);
			}
		}
	}

	/*LongClick事件*/
	//拦截了整个listview的长按事件
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Time rows swallow the press; any other message is tagged and a freshly built menu is
		// shown as a popup. Returning false leaves the list's own context menu handling, whose
		// onCreateContextMenu adds nothing.
		Object object = parent.getItemAtPosition(position);
		if (null != object && object instanceof XMessage) {
			XMessage xm = (XMessage) object;
			if(xm.getType() == XMessage.TYPE_TIME){
				return true;
			}
			setTag(object);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, xm);
		}
		return false;
	}

	
	// 拦截某一个view的长按事件
	@Override
	public boolean onViewLongClicked(XMessage message, int nViewId, View view,
			Object obj) {
		// A composite item passed in becomes compositeItem for forwarding and extensions; any
		// other object type fails the cast, leaves the previous compositeItem and still shows the
		// menu.
		try {
			this.compositeItem = (CompositeMsgItem)obj;
			setTag(message);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, message);
		} catch (ClassCastException e) {
			setTag(message);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, message);
		}

		return true;
	}

	@Override
	public boolean onViewLongClicked(XMessage message, int nViewId, View view, int type) {
		// Avatar presses return false and show nothing; every other view shows the menu and
		// consumes the press.
		boolean result = false;
		switch (nViewId) {
		case R.id.ivAvatar:
			break;
		default:
			setTag(message);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, message);
			result = true;
			break;
		}
		return result;
	}

	/**
	 * The popup is 50 dp per item up to 6 columns, taller menus (more than 12 items) get a fixed
	 * 120 dp grid height, and the arrow side follows the message side.
	 */
	public void createPopupWindowForMenu(Context context, View anchorView, final ContextMenuManager menuManager,XMessage xm){
		ArrayList<ContextMenuModel> contextMenuModels = menuManager.getmList();
		int size = contextMenuModels.size();
		View view = View.inflate(this, R.layout.popupwindow_menu, null);
		int popuWidth;
		if(size<6){
			popuWidth = size * CommonUtils.dip2px(ChatActivity.this, 50);
		}else{
			popuWidth = CommonUtils.dip2px(ChatActivity.this, 50) * 6;
		}
		popupWindow = new PopupWindow(view, popuWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);

		if(xm.isFromSelf()){
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_right));
		}else{
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_left));
		}
		
		GridView gridView = (GridView) view.findViewById(R.id.menu_gridview);
		if(size > 12){
			int height = CommonUtils.dip2px(ChatActivity.this, 120);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height); 
			gridView.setLayoutParams(layoutParams);
		}
		if(size <6) {
			gridView.setNumColumns(size);
		}else{
			gridView.setNumColumns(6);
		}
		
		gridView.setAdapter(new MenuGridAdapter(contextMenuModels));
		popupWindow.setFocusable(true);
		// 设置点外部的时候可以返回
		popupWindow.setOutsideTouchable(true);
		int[] location = new int[2];
		// 获取View在屏幕中的位置
		anchorView.getLocationOnScreen(location);
		// Anchors in the top quarter of the screen show the menu below the anchor, or at y 450 px
		// when the anchor is taller than half the screen; lower anchors show it above by 60, 120
		// or 150 dp for up to 6, 12 or more items.
		float yNow=location[1];//获取pop显示按钮所在的位置
		int height = anchorView.getHeight();
		int weight = anchorView.getWidth();
		int[] screenWH = CommonUtils.getScreenWH(this);
		int screenHeight = screenWH[1];
		int screenWidth = screenWH[0];
		int dip2px = CommonUtils.dip2px(this, 50);
		int numX;
		int numY = 0;
		//在屏幕的上部还是屏幕下部显示menu popuWindow
		if(yNow < (screenHeight*0.25)){//表示在上边
			// Example: an incoming message with 4 items near the top is placed at x 60 dp; own
			// messages align to the right edge, 20 dp in.
			if(size<=6){
				numY=CommonUtils.dip2px(ChatActivity.this, 10);
				if(xm.isFromSelf()){
					numX=screenWidth-(CommonUtils.dip2px(this, 20)+popuWidth);
				}else{
					if(size==3){
						numX =CommonUtils.dip2px(this, 100);
					}else if(size==4){
						numX =CommonUtils.dip2px(this, 60);
					}else if(size==5){
						numX =CommonUtils.dip2px(this, 25);
					}else{
						numX =CommonUtils.dip2px(this, 25);
					}
				}
			}else if(size>6 && size<=12){
				numY=CommonUtils.dip2px(ChatActivity.this, 10);
				if(xm.isFromSelf()){
					numX=CommonUtils.dip2px(this, 25);
				}else{
					numX =CommonUtils.dip2px(this, 25);
				}
			}else{
				numY=CommonUtils.dip2px(ChatActivity.this, 10);
				numX =CommonUtils.dip2px(this, 25);
			}
			//表示在上边显示不全，应该换成左边的小箭头
			if(height>screenHeight/2){
				
				if(xm.isFromSelf()){
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_right));
				}else{
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_left));
				}
				popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, numX, 450);
			}else{
				//上边显示
				if(xm.isFromSelf()){
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_right));
				}else{
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_left));
				}
				popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, numX, location[1]+height+numY);
			}
		}else{
			if(size<=6){
				numY=CommonUtils.dip2px(ChatActivity.this, 60);
			}else if(size>6 && size<=12){
				numY=CommonUtils.dip2px(ChatActivity.this, 120);
			}else if(size>12){
				numY=CommonUtils.dip2px(ChatActivity.this, 150);
			}
			if(xm.isFromSelf()){
				//屏幕宽度-(30dp+测量的宽度)
				numX=screenWidth-(CommonUtils.dip2px(ChatActivity.this, 30)+popuWidth);
			}else{
				// Example: 4 items lower on the screen give width 200 dp, x 60 dp and y 60 dp
				// above the anchor's top.
				if(size<=3){
					numX=CommonUtils.dip2px(this, 80);
				}else if(size==4){
					numX =CommonUtils.dip2px(this, 60);
				}else if(size==5){
					numX =CommonUtils.dip2px(this, 25);
				}else{
					numX =CommonUtils.dip2px(this, 25);
				}
			}
			anchorView.getLocationOnScreen(location);//显示的是底部数据
			popupWindow.showAtLocation(anchorView, 
					Gravity.NO_GRAVITY, numX, location[1] - numY);
		}
	}

	
	/**
	 * Adds items by message type and scene; afterwards delete goes on most types, reply on
	 * qualifying text, the tools item when enabled, and extension items last.
	 */
	public void onContextMenu(ContextMenuManager menu){
		this.tagOfNotClick = true;
		Object tag = getTag();
		if(tag!=null && tag instanceof XMessage){
			XMessage m = (XMessage)tag;
			//文本
			if(m.getType() == XMessage.TYPE_TEXT){
				// Text in the message scene can be copied, marked as group headline (id 5) when
				// the user is in the group and it is someone else's or a sent own message,
				// forwarded and maybe revoked.
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					menu.add(0,MENUID_COPYMESSAGE,0,R.string.copy_message);
					if(isSelfInGroup){
						if(m.isFromSelf()){
							if(m.isSendSuccess()){
								menu.addSubMenu(0,5,0, R.string.import_msg);
							} 
						}else {
							menu.addSubMenu(0,5,0, R.string.import_msg);
						}
					}
					menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
					if(isShowRevoke(m)){
						menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
					}
				}
			}
			//photo
			else if(m.getType() == XMessage.TYPE_PHOTO){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
					if(isShowRevoke(m)){
						menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
					}
				}
			}
			else if(m.getType() == XMessage.TYPE_LOCATION){
				menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
				}
			}
			//语音
			else if(m.getType() == XMessage.TYPE_VOICE){
				// Voice items offer the route not in use: speaker in earphone mode, earpiece
				// otherwise.
				boolean isEarPhoneMode = (Boolean) SharedPreferenceManager.getSPValue(
						"is_earphone_mode", "is_earphone_mode", false);
				if(isEarPhoneMode){
					menu.addSubMenu(0,MENUID_SPEAKER, 0, R.string.speaker);
				}else{
					menu.addSubMenu(0,MENUID_EARPHONE, 0, R.string.earphone);
				}
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					if(isShowRevoke(m)){
						menu.addSubMenu(0,MENUID_REVOKEMESSAGE, 0, R.string.revoke_message);
					}
				}
			}
			//video
			else if(m.getType() == XMessage.TYPE_VIDEO){
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE, 0, R.string.revoke_message);
				}
			}
			else if(m.getType() == XMessage.TYPE_INFO){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					
					// Links whose urls need a token or smart id cannot be forwarded.
					if(isCanTransfer(m.getWebUrl(), m.getAndroidUrl(), m.getIosUrl())){
						menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);	
					}
					
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
				}
			}
			//链接
			else if(m.getType() == XMessage.TYPE_BIZ_COMPOSITE){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					if(compositeItem != null){
						if(isCanTransfer(compositeItem.getUrl(), compositeItem.getAndroidUrl(), compositeItem.getIosUrl())){
							menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
						}
					}
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
				}
			}
			else if(m.getType() == XMessage.TYPE_EMOTION){
				menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
				if(!m.isFromSelf()){
					menu.addSubMenu(0, MENUID_ADD_EMOTION, 0, R.string.add_emotion);
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
				}
			}
			//文件 
			else if(m.getType() == XMessage.TYPE_FILE){
				// Files can be forwarded only while the local file exists.
				File file = new File(m.getFilePath());
				if(file.exists()){
					menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
				}
			}
			else if(m.getType() == XMessage.TYPE_BIZ_HTML || m.getType() == XMessage.TYPE_BIZ_IMAGE || m.getType() == XMessage.TYPE_BIZ_TEXT){
				setFrom(m);
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					if(isCanTransfer(m.getWebUrl(), m.getAndroidUrl(), m.getIosUrl())){
						menu.addSubMenu(0,MENUID_INTRANSITMESSAGE,0,R.string.intransit_message);
					}
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,MENUID_REVOKEMESSAGE,0,R.string.revoke_message);
				}
			}
			
			// Time rows, type 16, prompts and enhance messages cannot be deleted.
			if(m.getType() != XMessage.TYPE_TIME && m.getType() != 16 && m.getType() != XMessage.TYPE_PROMPT &&
					m.getType() != XMessage.TYPE_ENHANCE){
				menu.add(0,MENUID_DELETEMESSAGE,0,R.string.deletemessage);
			}
			if(m.getType() == XMessage.TYPE_TEXT){
				// Reply is offered on text in a cached or no group, in a group chat or a
				// one-to-one chat whose user id has "@", and for own messages only once sent.
				if((TextUtils.isEmpty(m.getGroupId()) || GCIMSystem.mMapCacheGroupId.containsKey(m.getGroupId())) && 
						(m.getFromType() == XMessage.FROMTYPE_GROUP || (m.getFromType() == XMessage.FROMTYPE_SINGLE && m.getUserId().contains("@"))) &&
						(!m.isFromSelf() || (m.isFromSelf() && m.isSendSuccess()))){
					menu.addSubMenu(0,MENUID_RETURNMESSAGE,0,R.string.answer_text);
				}
			}
			
			// The tools item appears only when the stored flag is the string "true".
			String isWorkPlaceOpened = (String) SharedPreferenceManager.getSPValue("is_workpalce_opened", "", "");
			boolean isWorkPlaceOpenedBool = "true".equals(isWorkPlaceOpened) ? true:false;
			if(isWorkPlaceOpenedBool && (((m.getFromType()==XMessage.FROMTYPE_SINGLE && m.getUserId().contains("@")) || m.getFromType() == XMessage.FROMTYPE_GROUP)))
				menu.add(0,MENUID_WORKPLACETOOLS,0,"工具");

			showExpandItem(m,menu);
		}
	}

	/**
	 * Photos match extensions by "image" but tell them "pic"; the link types share "link".
	 */
	private void showExpandItem(XMessage m,ContextMenuManager menu){
		if(m.getType() == XMessage.TYPE_TEXT){
			setExpandType("text", menu, m,"");
		}else if(m.getType() == XMessage.TYPE_PHOTO){
			setExpandType("image", menu, m, "pic");
		}else if(m.getType() == XMessage.TYPE_VOICE){
			setExpandType("voice", menu, m,"");
		}else if(m.getType() == XMessage.TYPE_VIDEO){
			setExpandType("video", menu, m,"");
		}else if(m.getType() == XMessage.TYPE_FILE){
			setExpandType("file", menu, m,"");
		}else if(m.getType() == XMessage.TYPE_INFO || m.getType() == XMessage.TYPE_ENHANCE || m.getType() == XMessage.TYPE_BIZ_COMPOSITE 
				|| m.getType() == XMessage.TYPE_BIZ_IMAGE || m.getType() == XMessage.TYPE_BIZ_TEXT
				|| m.getType() == XMessage.TYPE_BIZ_HTML || m.getType() == XMessage.TYPE_BIZ_COMPOSITE){
			setExpandType("link", menu, m,"");
		}
	}

	/**
	 * With both lists present they are merged and sorted by AppExt's own ordering before adding;
	 * otherwise each present list is added in its own order.
	 */
	private void setExpandType(String type, ContextMenuManager menu, XMessage m, String pictype) {
		// 既有群扩展 又有频道扩展,将两个扩展都加入集合列表并且排序之后加入菜单
		if (mGroupAppExtList != null && mGroupAppExtList.size() > 0 && mChannelAppExtList != null
				&& mChannelAppExtList.size() > 0) {
			List<AppExt> GroupAllAppExt = new ArrayList<AppExt>();
			for (AppExt mapp : mGroupAppExtList) {
				GroupAllAppExt.add(mapp);
			}
			for (AppExt mapp : mChannelAppExtList) {
				GroupAllAppExt.add(mapp);
			}

			Collections.sort(GroupAllAppExt);

			addExpandMenu(GroupAllAppExt, m, type, pictype, menu);

		} else {
			if (mGroupAppExtList != null && mGroupAppExtList.size() > 0) {
				addExpandMenu(mGroupAppExtList, m, type, pictype, menu);
			}

			if (mChannelAppExtList != null && mChannelAppExtList.size() > 0) {
				addExpandMenu(mChannelAppExtList, m, type, pictype, menu);
			}
		}
	}

	public boolean isCanTransfer(String pc_url, String android_url, String ios_url) {
		boolean canTransfer = true;
		if (!TextUtils.isEmpty(pc_url)) {
			if (pc_url.contains("%smartid%") || pc_url.contains("%token%")) {
				canTransfer = false;
			}
		}
		if (!TextUtils.isEmpty(android_url)) {
			if (android_url.contains("%smartid%") || android_url.contains("%token%")) {
				canTransfer = false;
			}
		}
		if (!TextUtils.isEmpty(ios_url)) {
			if (ios_url.contains("%smartid%") || ios_url.contains("%token%")) {
				canTransfer = false;
			}
		}
		return canTransfer;
	}

	/**
	 * 长按消息，菜单中应用扩展条目
	 * 
	 * @param list
	 * @param m
	 * @param type
	 * @param pictype
	 * @param menu
	 */
	private void addExpandMenu(List<AppExt> list, XMessage m, String type, String pictype, ContextMenuManager menu) {
		// Writes the pressed message's data into the shared AppExt objects, so the last long press
		// decides what onContextItemSelected later sends. The item id is "20" plus the extension
		// id, e.g. 207, which requires a numeric id that fits in an int.
		for (AppExt mAppExt : list) {
			if (mAppExt.getsupportType().contains(type)) {

				if (TextUtils.isEmpty(pictype)) {
					mAppExt.setMsgType(type);

					if ("file".equals(type)) {
						mAppExt.setFileName(m.getDisplayName());
						mAppExt.setFileUrl(m.getContent());
					}

				} else {
					mAppExt.setMsgType(pictype);
				}

				if (m.getType() == XMessage.TYPE_INFO || m.getType() == XMessage.TYPE_ENHANCE || m.getType() == XMessage.TYPE_BIZ_IMAGE || m.getType() == XMessage.TYPE_BIZ_TEXT
						|| m.getType() == XMessage.TYPE_BIZ_HTML) {

					mAppExt.setContent(m.getAndroidUrl());

				} else if (m.getType() == XMessage.TYPE_BIZ_COMPOSITE) {
					if (compositeItem != null) {
						mAppExt.setContent(compositeItem.getAndroidUrl());
					}
				} else {
					mAppExt.setContent(m.getContent());

					if (m.getType() == XMessage.TYPE_VOICE) {
						mAppExt.setLength(String.valueOf(m.getVoiceSeconds()));
					} else if (m.getType() == XMessage.TYPE_VIDEO) {
						mAppExt.setLength(String.valueOf(m.getVideoSeconds()));
					} else if (m.getType() == XMessage.TYPE_FILE) {
						mAppExt.setLength(String.valueOf(m.getFileSize()));
					}
				}

				menu.add(0, Integer.parseInt("20" + mAppExt.getExtId()), 0, mAppExt.getextName());

				if ("video".equals(type)) {
					mAppExt.setVideoThumb(m.getVideoThumb());
				}
			}
		}
	}

	/**
	 * 是否显示撤回选项
	 */
	public boolean isShowRevoke(XMessage m) {

		// Example: an own sent message 90 seconds old in a one-to-one chat shows revoke; at 125
		// seconds it does not.
		return (TextUtils.isEmpty(getGroupId()) || isSelfInGroup) /** 自己在群里面时，显示撤回 **/
				&& m.isFromSelf() && !isChannel && m.isSendSuccess() /** 是否发送成功 **/
				&& (m.getFromType() == XMessage.FROMTYPE_SINGLE || m.getFromType() == XMessage.FROMTYPE_GROUP)
				&& System.currentTimeMillis() - m.getSendTime() < 120000L/** 撤回时间控制在两分钟之内 **/
		;
	}

	/**
	 * Hook called for business messages before their menu is built.
	 */
	protected void setFrom(XMessage m) {
	}

	/**
	 * 对个菜单的响应事件
	 */
	public boolean onContextItemSelected(ContextMenuModel item) {
		// Acts only when the tagged message is still in the adapter; otherwise only forwarding a
		// file gives a toast.
		final XMessage xmsg = (XMessage) getTag();
		if (xmsg != null) {
			XMessage msg_item = mMessageAdapter.findItem(xmsg.getId());
			if (msg_item != null) {
				if (item.getItemId() == MENUID_DELETEMESSAGE) {
					// The row is removed first, then the stored copy is deleted with its message
					// id, which keeps the DB_DeleteMessage handler from clearing the whole list.
					onDeleteMessage((XMessage) getTag(), false);
					mEventManager.runEvent(EventCode.DB_DeleteMessage, xmsg.getOtherSideId(), xmsg.getId());
					
				} else if (item.getItemId() == MENUID_COPYMESSAGE) {
					Object tag = getTag();
					if (tag != null && tag instanceof XMessage) {
						XMessage m = (XMessage) tag;
						if (m.getType() == XMessage.TYPE_TEXT) {// 文本消息
							String content = ((XMessage) getTag()).getContent();
							// Reply JSON is copied as its inner content, and the mention suffix is
							// cut off.
							if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									content = replyModel.getContent();
								}
							}
							// 引用回复消息，去掉 图片路径
							if (!TextUtils.isEmpty(content) && content.contains("!*~*!")) {
								content = content.substring(0, content.indexOf("!*~*!"));
							}
							
							SystemUtils.copyToClipBoard(ChatActivity.this, content);

						} else if (m.getType() == XMessage.TYPE_PHOTO) {// 图片消息
							if (m.isFromSelf()) {
								SystemUtils.copyToClipBoard(ChatActivity.this, m.getPhotoFilePath());
							} else {
								SystemUtils.copyToClipBoard(ChatActivity.this, m.getThumbPhotoFilePath());
							}

						}
					}
				} else if (item.getItemId() == MENUID_INTRANSITMESSAGE) {

					// Forwarding clears any pending reply, opens the recent-contacts picker, then
					// pushes the tagged message and a draft save.
					mReplyModel = null;
					SHOWDIALOG = true;
					SharedPreferenceManager.putSPValue("intransit_encrypt", "intransit");

					RecentUserActivity.launchForResult(ChatActivity.this, SHOWDIALOG, mChooseType);
					Object tagTransfer = getTag();
					if (tagTransfer != null && tagTransfer instanceof XMessage) {
						mEventManager.pushEvent(EventCode.TRANSFER_MESSAGE, tagTransfer);
					}

					mEventManager.pushEvent(EventCode.SAVE_TRANSFER_Draft);

				} else if (item.getItemId() == MENUID_SHAREMESSAGE) {

					Object tagShare = getTag();
					if (tagShare != null && tagShare instanceof XMessage) {

						XMessage m = (XMessage) tagShare;
						if (m.getType() == XMessage.TYPE_TEXT) {// 文本消息
							String content = ((XMessage) getTag()).getContent();
							if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									content = replyModel.getContent();
								}
							}
							SystemUtils.shareMsg(ChatActivity.this, "分享到", null, content, null);

						} else if (m.getType() == XMessage.TYPE_PHOTO) {// 图片消息
							if (m.isFromSelf()) {
								SystemUtils.shareMsg(ChatActivity.this, "分享到", null, null, m.getPhotoFilePath());
							} else {
								SystemUtils.shareMsg(ChatActivity.this, "分享到", null, null, m.getThumbPhotoFilePath());
							}
						}
					}
				} else if (item.getItemId() == MENUID_REVOKEMESSAGE) {

					XMessage m = (XMessage) getTag();
					// Membership and the two-minute limit are checked again when the item is
					// pressed, since time may have passed while the menu was open; requests carry
					// the server id.
					if (!TextUtils.isEmpty(getGroupId()) && !isSelfInGroup) {
						mToastManager.show("您已不在该群组内，不能进行撤回！");

					} else if (System.currentTimeMillis() - m.getSendTime() >= 120000) { /** 撤回时间判断 **/
						mToastManager.show("撤回失败！");
					} else {
						String target = m.getMsgIdOfServer();
						if (m.getFromType() == XMessage.FROMTYPE_SINGLE) {
							mEventManager.pushEvent(EventCode.P2P_MESSAGE_REVOKE, target,
									GCApplication.getLocalUser(), GCUserBaseInfoProvider.getInstance()
											.loadUserName(GCApplication.getLocalUser()), m.getUserId(), m.getId());

						} else if (m.getFromType() == XMessage.FROMTYPE_GROUP) {

							mEventManager.pushEvent(EventCode.GROUP_MESSAGE_REVOKE, getGroupId(), getName(),
									GCApplication.getLocalUser(), GCUserBaseInfoProvider.getInstance().loadUserName(
											GCApplication.getLocalUser()), target, m.getId());
						}
					}

				} else if (item.getItemId() == 5) {

					// 是否已经加群，吧群
					if (isSelfInGroup) {
						// The headline request uses the server id and needs the network.
						if (SystemUtils.isNetworkAvailable(this)) {
							XMessage xm = (XMessage) getTag();

							mEventManager.pushEvent(EventCode.ADD_TOP_MESSAGE, GCApplication.getLocalUser(),
									GCApplication.getLocalUserName(), getGroupId(), xm.getMsgIdOfServer());
						} else {
							mToastManager.show("群头条添加失败");
						}
					} else {
						mToastManager.show("您已不在该群组内，不能进行标记！");
					}
				} else {

					if (item.getItemId() == MENUID_WORKPLACETOOLS) {
						// The cached tools url gets the current HTTP token and is opened only when
						// both exist.
						String urlCach = (String) SharedPreferenceManager.getSPValue("wp_tools_url", "", "");

						if (!TextUtils.isEmpty(urlCach) && !TextUtils.isEmpty(GoComConnection.getHttpToken())) {
							String url = "";
							if (urlCach.contains("%token%")) {
								url = urlCach.replace("%token%", GoComConnection.getHttpToken());
							} else {
								url = urlCach;
							}
							postWorkPlaceToolsParams(url, xmsg);
						}

					} else if (item.getItemId() == MENUID_ADD_EMOTION) {

						if (SystemUtils.isNetworkAvailable(this)) // 在有网的情况

						{
							XMessage m = (XMessage) getTag();

							// An emotion already stored under the same icon is not added again;
							// below 149 emotions, or when no count is returned, it is added,
							// otherwise the limit dialog opens. Example: 148 adds, 149 shows the
							// dialog.
							Event event = mEventManager.runEvent(EventCode.READ_EMOTION_BYICON, m.getEmotionIcon());

							Object emo = event.getReturnParamAtIndex(0);
							if (emo == null) {
								Event _event = mEventManager.runEvent(EventCode.READ_EMOTION_COUNT);
								Object obj = _event.getReturnParamAtIndex(0);
								if (obj != null && obj instanceof Integer) {

									if ((Integer) obj < 149) {
										isClickAddEmotion = true;
										Emotion emotion = new Emotion(m.getEmotionId(), m.getEmotionIcon());
										emotion.setEmotionType("custom");
										mEventManager.pushEvent(EventCode.ADD_EMOTION, emotion);

									} else {
										alertDialog = showEmotionLimitDialog();
									}

								} else if (obj == null) {
									isClickAddEmotion = true;
									Emotion emotion = new Emotion(m.getEmotionId(), m.getEmotionIcon());
									emotion.setEmotionType("custom");
									mEventManager.pushEvent(EventCode.ADD_EMOTION, emotion);
								}

							} else {
								mToastManager.show(getString(R.string.emoiton_exist));
							}

						} else
						{
							GoComToast.makeText(this, "添加失败", Toast.LENGTH_SHORT, 1).show();
						}
					} else if (item.getItemId() == MENUID_RETURNMESSAGE) {
						// For a reply to a reply, the inner content and root id are used so the
						// thread points at its root; own messages use the stored real name or the
						// loaded user name and the local user id. The keyboard opens 300 ms later.
						if (TextUtils.isEmpty(xmsg.getGroupId())
								|| GCIMSystem.mMapCacheGroupId.containsKey(xmsg.getGroupId())) {
							String name = xmsg.getUserName();
							String content = xmsg.getContent();
							String updateid = xmsg.getMsgIdOfServer();
							long time = xmsg.getSendTime();

							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String datetime = format.format(new Date(time));

							if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									content = replyModel.getContent();
									updateid = replyModel.getRootid();
								}

							}

							String userId = xmsg.getUserId();
							if (xmsg.isFromSelf()) {
								name = (String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename",
										"");
								if (TextUtils.isEmpty(name)) {
									name = GCUserBaseInfoProvider.getInstance().loadUserName(
											GCApplication.getLocalUser());
								}
								userId = GCApplication.getLocalUser();
							}
							ReplyModel replyModel = new ReplyModel(xmsg.getMsgIdOfServer(), updateid, userId, name,
									datetime, content, "");
							doReturnMessageDialog(replyModel, "0");
							// 键盘弹出来
							if (mEditView != null) {
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										mEditView.showInputMethod();
									}
								}, 300);
							}
						}
					} else if (item.getItemId() == MENUID_EARPHONE) { // 切换到听筒模式
						// Route and preference are changed together so future playback keeps the
						// choice.
						VoicePlayProcessor.getInstance().setSpeakerOn(false);
						SharedPreferenceManager.putSPValue("is_earphone_mode", true);
						mToastManager.show(R.string.earphone_mode);
					} else if (item.getItemId() == MENUID_SPEAKER) { // 切换到扬声器模式
						VoicePlayProcessor.getInstance().setSpeakerOn(true);
						SharedPreferenceManager.putSPValue("is_earphone_mode", false);
						mToastManager.show(R.string.speaker_mode);
					} else {
						// Extension ids are searched in both lists; a match without a message type
						// gets one from getExpandItemMsgType and is pushed as a channel or group
						// extension. If neither list matches, the user sees a toast.
						AppExt mChanellAppExt = null;
						if (mChannelAppExtList != null) { /** 应用扩展中看是否存在该条目 **/
							for (AppExt mapp : mChannelAppExtList) {
								if (item.getItemId() == Integer.parseInt("20" + mapp.getExtId())) {
									mChanellAppExt = mapp;
									if (TextUtils.isEmpty(mChanellAppExt.getMsgType())) {
										mChanellAppExt.setMsgType(getExpandItemMsgType(xmsg));
									}
									break;
								}
							}

							if (mChanellAppExt != null) {
								if (SystemUtils.isNetworkAvailable(this)) {
									mEventManager.pushEvent(EventCode.SEND_CHANNEL_APP_EXT, mChanellAppExt);
								} else {
									mToastManager.show("连接失败 请重试");
								}
							}
						}

						AppExt mAppExt = null;
						if (mGroupAppExtList != null) {
							for (AppExt mapp : mGroupAppExtList) {
								if (item.getItemId() == Integer.parseInt("20" + mapp.getExtId())) {
									mAppExt = mapp;
									if (TextUtils.isEmpty(mAppExt.getMsgType())) {
										mAppExt.setMsgType(getExpandItemMsgType(xmsg));
									}
									break;
								}
							}

							if (mAppExt != null) {

								if (SystemUtils.isNetworkAvailable(this)) {
									mEventManager.pushEvent(EventCode.SEND_APP_EXT, mAppExt);
								} else {
									mToastManager.show("连接失败 请重试");
								}
							}
						}

						if (mAppExt == null && mChanellAppExt == null) {
							mToastManager.show("无法完成该操作");
						}
					}
				}
			} else if (item.getItemId() == MENUID_INTRANSITMESSAGE) {
				if (xmsg.getType() == XMessage.TYPE_FILE) {
					mToastManager.show(R.string.file_revoke);
				}
			}
		}
		return true;
	}

	/**
	 * Returns null for types without an extension type, such as time or prompt rows.
	 */
	protected String getExpandItemMsgType(XMessage m) {
		String msgType = null;
		if (m.getType() == XMessage.TYPE_TEXT) {
			msgType = "text";

		} else if (m.getType() == XMessage.TYPE_PHOTO) {
			msgType = "pic";
		} else if (m.getType() == XMessage.TYPE_VOICE) {
			msgType = "voice";
		} else if (m.getType() == XMessage.TYPE_VIDEO) {
			msgType = "video";
		} else if (m.getType() == XMessage.TYPE_FILE) {
			msgType = "file";
		} else if (m.getType() == XMessage.TYPE_INFO || m.getType() == XMessage.TYPE_ENHANCE
				|| m.getType() == XMessage.TYPE_BIZ_COMPOSITE || m.getType() == XMessage.TYPE_BIZ_IMAGE
				|| m.getType() == XMessage.TYPE_BIZ_TEXT || m.getType() == XMessage.TYPE_BIZ_HTML
				|| m.getType() == XMessage.TYPE_BIZ_COMPOSITE) {
			msgType = "link";
		}
		return msgType;
	}

	/**
	 * Base version only turns off voice input; the reply model and mode are not used here.
	 */
	protected void doReturnMessageDialog(ReplyModel replyModel, String name) {
		mEditView.switchOffTalking();
	}

	/**
	 * Sends the message text to the tools page as p2p (with a target user id) or grp (with the
	 * group id).
	 */
	private void postWorkPlaceToolsParams(String url, XMessage msg) {
		Map<String, String> parameters = new HashMap<String, String>();

		if (TextUtils.isEmpty(msg.getGroupId())) {
			parameters.put("type", "p2p");
			if (msg.isFromSelf()) {
				parameters.put("to", msg.getUserId());
			} else {
				parameters.put("to", GCApplication.getLocalUser());
			}
		} else {
			parameters.put("type", "grp");
			parameters.put("to", msg.getGroupId());
		}
		parameters.put("contenttype", "text");
		parameters.put("content", msg.getContent());

		if (SystemUtils.isNetworkAvailable(this)) {
			NetAppWebViewActivity.launch(this, "", url, true, parameters);
		} else {
			mToastManager.show(R.string.toast_network_disconnect);
		}
	}

	// 显示并保存撤回消息
	private void showAndSavaRevokeMessage(MsgRevoke msgRevoke, boolean isGroup, String serverTime) {
		// The server time is in seconds and is multiplied by 1000 for the prompt, e.g. "1234"
		// becomes 1234000; the prompt is shown, stored and added to recent chats.
		GCMessage m = null;

		m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
		if (isGroup) {
			m.setGroupId(msgRevoke.getGroupId());
		}

		m.setContent(getResources().getString(R.string.you_revoke_message));
		onNewMessageEdited(m, true, Long.parseLong(serverTime) * 1000);
		
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);
	}

	/**
	 * Only shows the pushed prompt, with a separator when needed.
	 */
	private void showRevokeMessage(XMessage revokeMessage) {
		XMessage dtMsg = checkOrCreateTimeMessage(revokeMessage);
		if (dtMsg != null) {
			mMessageAdapter.addItem(dtMsg);
		}
		mMessageAdapter.addItem(revokeMessage);
	}

	
    /**
     * Left empty; the long-press popup supplies the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    }

    
    /**
     * Stops running transfers and deletes local files unless isResend, which keeps them for the
     * new message; received video files are deleted even on resend.
     */
    protected void onDeleteMessage(XMessage m,boolean isResend) {
        if (m.getType() == XMessage.TYPE_PHOTO) {
            if (m.isThumbPhotoDownloading()) {
                PhotoMessageDownloadProcessor.getInstance().stopDownload(m,true);
            }
            if (m.isPhotoUploading()) {
                PhotoMessageUploadProcessor.getInstance().stopUpload(m);
            }

            if(!isResend){
                FileHelper.deleteFile(m.getPhotoFilePath());
                FileHelper.deleteFile(m.getThumbPhotoFilePath());
            }
            

        }else if(m.getType() == XMessage.TYPE_LOCATION){
			if(!isResend){
				FileHelper.deleteFile(m.getPhotoFilePath());
			}
			
		}else if (m.getType() == XMessage.TYPE_VOICE) {
			if (VoicePlayProcessor.getInstance().isPlaying(m)) {
				VoicePlayProcessor.getInstance().stop();
			}
			if (m.isVoiceDownloading()) {
				VoiceMessageDownloadProcessor.getInstance().stopDownload(m);
			}
			if (m.isVoiceUploading()) {
				VoiceMessageUploadProcessor.getInstance().stopUpload(m);
			}
			
			if(!isResend){
				FileHelper.deleteFile(m.getVoiceFilePath());
			}
		}	else if (m.getType() == XMessage.TYPE_VIDEO) {
            if (m.isVideoDownloading()) {
                VideoMessageDownloadProcessor.getInstance().stopDownload(m, false);
            }
            if (m.isVideoUploading()) {
                VideoMessageUploadProcessor.getInstance().stopUpload(m);
            }
            
            if(!m.isFromSelf()){
                FileHelper.deleteFile(m.getVideoFilePath());
            }
            
            if(!isResend){
                FileHelper.deleteFile(m.getVideoThumbFilePath());
            }
        }else if (m.getType() == XMessage.TYPE_FILE) {
            if (m.isFileDownloading()) {
                FileMessageDownloadProcessor.getInstance().stopDownload(m, false);
            }
            if (m.isFileUploading()) {
                FileMessageUploadProcessor.getInstance().stopUpload(m);
            }

            if(!isResend){
                FileHelper.deleteFile(m.getFilePath());
                FileHelper.deleteFile(m.getBeforeFilePath());
                mEventManager.runEvent(EventCode.DB_DeleteFileItem,null,m.getFilePath());
            }
        }
        //小应用图片
        else if(m.getType() == XMessage.TYPE_BIZ_IMAGE){
            if (m.isThumbPhotoDownloading()) {
                PhotoMessageDownloadProcessor.getInstance().stopDownload(m,true);
            }
            
            FileHelper.deleteFile(m.getImagePath());
        }
        //小应用无图
        else if(m.getType() == XMessage.TYPE_INFO){
            if (m.isThumbPhotoDownloading()) {
                PhotoMessageDownloadProcessor.getInstance().stopDownload(m,true);
            }
            
            FileHelper.deleteFile(m.getImagePath());
        }
        // 如果删除消息前一个Item为短时间item，而后一个也是短时间item或没有后一个，那么一并删除
        int nIndex = mMessageAdapter.indexOf(m);
        XMessage lastM = nIndex > 0 ? (XMessage) mMessageAdapter.getItem(nIndex-1) : null;
        if(lastM != null && lastM.getType() == XMessage.TYPE_TIME){
        	boolean bDeleteLast = false;
        	if(mMessageAdapter.getCount() > nIndex + 1){
        		XMessage nextM = (XMessage) mMessageAdapter.getItem(nIndex+1);
        		if(nextM.getType() == XMessage.TYPE_TIME){
        			bDeleteLast = true;
        		}
        	}else{
        		bDeleteLast = true;
        	}
        	if(bDeleteLast){
        		mMessageAdapter.removeItem(nIndex-1);
        		nIndex--;
        	}
        }
        
        mMessageAdapter.removeItem(nIndex);
    }


	/**
	 * The default menu title is the screen title text.
	 */
	protected String getContextMenuTitle(XMessage message){
        return String.valueOf(mTextViewTitle.getText());
    }

	/**
	 * True unless the name contains exactly three dots: "a.jpg" gives true, "a.b.c.d" gives false.
	 */
	public boolean isExitExt(String localPath){
		String[] array = localPath.split("\\.");
		return array.length-1!=3;
	}

	/**
	 * Removes messages whose download url, or thumbnail path when there is no url, contains
	 * ".gif"; a message with neither ends the scan, so later entries are kept.
	 */
	private void filterGif(List<XMessage> listPhotosMessage) {
		Iterator<XMessage> it = listPhotosMessage.iterator();
		while (it.hasNext()) {
			XMessage message = it.next();
			String url = message.getPhotoDownloadUrl();
			if (url == null) {
				url = message.getThumbPhotoFilePath();
			}
			if (url == null) {
				break;
			}
			if (url.contains(".gif")) {
				it.remove();
			}
		}
	}

	/**
	 * GIF download urls skip the viewer. Otherwise all photo messages of the conversation are
	 * read, GIFs removed, and the viewer opens at this message's index with parallel lists of
	 * local paths and download urls.
	 */
	protected void viewDetailPhoto(XMessage m,String ext){
		String photoFilePath=m.getPhotoDownloadUrl();
		if (TextUtils.isEmpty(photoFilePath)||!photoFilePath.contains(".gif")){
			List<XMessage> listPhotosMessage = new ArrayList<XMessage>();
			String id = null;
			if(m.getFromType() == XMessage.FROMTYPE_SINGLE){
				id = m.getUserId();
			}else if(m.getFromType() == XMessage.FROMTYPE_GROUP){
				id = m.getGroupId();
			}else if(m.getFromType() == XMessage.FROMTYPE_BIZ){
				id = m.getUserId();
			}
			ArrayList<String> strDownloadUrlList = new ArrayList<String>();
			ArrayList<String> strFileSavePathList = new ArrayList<String>();
			if(!TextUtils.isEmpty(id))
			{
				DBReadMessageParam param = new DBReadMessageParam(id, m.getFromType());
				param.mMessages = listPhotosMessage;
				mEventManager.runEvent(EventCode.DB_ReadPhotosMessage, param);
				// 过滤掉gif图片
				filterGif(listPhotosMessage);
				if(m.getType() == XMessage.TYPE_FILE){
					String path = m.getFilePath();
					File file = new File(path);
					if(!file.exists()){
						path = m.getBeforeFilePath();
					}
					strFileSavePathList.add(path);
					String filePath = m.getFileDownloadUrl();
					if(TextUtils.isEmpty(m.getGroupAppId()) && !TextUtils.isEmpty(ext)){
						if(!filePath.toLowerCase(Locale.ROOT).contains(ext))
							filePath += ext;
					}
					strDownloadUrlList.add(filePath);
					ShowChatPhotosActivity.launch(this, 0, 1, strDownloadUrlList,strFileSavePathList,true);
				}else{
					for (int i = 0; i < listPhotosMessage.size(); i++){
						String path = "";
						if (listPhotosMessage.get(i).getType() == XMessage.TYPE_PHOTO)
						{
							path = listPhotosMessage.get(i).getPhotoFilePath();
							File file = new File(path);
							if(!file.exists()){
								path = listPhotosMessage.get(i).getThumbPhotoFilePath();
							}
						}
						strFileSavePathList.add(path);
						if(m.getFromType() == XMessage.FROMTYPE_BIZ){
							String url = listPhotosMessage.get(i).getPhotoDownloadUrl();
							strDownloadUrlList.add(url);
						}else if(!TextUtils.isEmpty(m.getSceneType())&&"msg".equals(m.getSceneType())||TextUtils.isEmpty(m.getSceneType())){
							if(listPhotosMessage.get(i).getType() == XMessage.TYPE_PHOTO){
								strDownloadUrlList.add(listPhotosMessage.get(i).getPhotoDownloadUrl());
							}
						}else{
							String url = listPhotosMessage.get(i).getPhotoDownloadUrl();
							strDownloadUrlList.add(url);
						}
					}
					ShowChatPhotosActivity.launch(this, listPhotosMessage.indexOf(m), listPhotosMessage.size(), strDownloadUrlList,strFileSavePathList,false);
					}
			} else if (m.getType() == XMessage.TYPE_FILE){
				String path = m.getFilePath();
				File file = new File(path);
				if(!file.exists()){
					path = m.getBeforeFilePath();
				}
				strFileSavePathList.add(path);
				String filePath = m.getFileDownloadUrl();
				strDownloadUrlList.add(filePath);
				ShowChatPhotosActivity.launch(this, 0, 1,strDownloadUrlList,strFileSavePathList, true);
			}else{
				String path = m.getPhotoFilePath();
				File file = new File(path);
				if(!file.exists()){
					path = m.getThumbPhotoFilePath();
				}
				strFileSavePathList.add(path);
				String url = m.getPhotoDownloadUrl();
				strDownloadUrlList.add(url);
				ShowChatPhotosActivity.launch(this, 0, 1,strDownloadUrlList,strFileSavePathList, false);
			}
		}
	}

	/**
	 * Strips the last extension only from names containing ".jpg" or ".png": "a.jpg" gives "a",
	 * "a.gif" is unchanged; null and empty names are returned as given.
	 */
	public String getUrlNoEx(String filename) {
		if(filename == null || filename.length()<=0) {           
			return filename;
		}
		if (filename.contains(".jpg")|| filename.contains(".png")){
			int dot = filename.lastIndexOf('.');
			if ((dot >-1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename; 
	}

	protected void  viewVideo(XMessage m) {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        String ext = FileHelper.getFileExt(m.getDisplayName(), "mp4");
        intent.setDataAndType(Uri.fromFile(new File(m.getVideoFilePath())), "video/"+ext);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            intent.setDataAndType(Uri.fromFile(new File(m.getVideoFilePath())), "video/*");
            try {
                startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Redraws only when the message's row is visible, so progress events for rows off screen cost
     * nothing.
     */
    protected void redrawMessage(XMessage m) {
	    PhotoViewLeftProvider.mNoRefresh = false;
		if (mMessageAdapter.isIMMessageViewVisible(m)) {
			mMessageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Content is set after show; the cancel button cancels the alertDialog field, which the caller
	 * assigns to this same dialog once it is returned.
	 */
	private AlertDialog showEmotionLimitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this).setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setContentView(R.layout.emotion_limit_dialog);
		((TextView)dialog.findViewById(R.id.text_content)).setText("你添加的表情数量已经达到上限，请删除部分表情再试");

		dialog.findViewById(R.id.tips_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatActivity.this.alertDialog.cancel();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.tips_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, EditExpressionActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		return dialog;
	}

    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// When a fling or scroll stops at the last row, a newer page is loaded; any other scroll
		// state collapses the input panels and keyboard. Auto-scroll is switched off in every
		// case.
		if (scrollState == SCROLL_STATE_FLING
				|| scrollState == SCROLL_STATE_IDLE) {
			if (mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				loadOnePage(false, null); // 最下面了，要刷历史
			} else {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				if( mEditView!=null)
				{
	            	mEditView.hideAllPullUpView(true);
	            	mEditView.isShowMoreSet = false;
	            	mEditView.isHide = true;
	            	mEditView.hideInputMethod();
				}
			}
		} else {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			if( mEditView!=null)
			{
            	mEditView.hideAllPullUpView(true);
            	mEditView.isShowMoreSet = false;
            	mEditView.isHide = true;
            	mEditView.hideInputMethod();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // Once the first visible row reaches the first unread message (plus headers) and
        // countFinishTag is 0, UNREADMARKGONE is pushed, again on each matching scroll callback.
        int headerViewsCount = mListView.getHeaderViewsCount();
        int firstPostion= mUnreadPositionOfWhole+headerViewsCount;
        if (countFinishTag == 0 && firstVisibleItem ==firstPostion) {
            // 滚动到首条未读消息时，隐藏未读标记
            mEventManager.pushEvent(EventCode.UNREADMARKGONE);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) { 
		// Read back in onCreate to resume a camera send interrupted by recreation.
		outState.putSerializable("imageUpload", imageUploadTag); 
		super.onSaveInstanceState(outState); 
	}

	
    private void createPopupWinForMsgTitle(View anchorView) {

        View view=View.inflate(this,R.layout.popupwindow_message, null);

        final PopupWindow popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        //包括两个布局
        final View popwinmsgGroupLL=view.findViewById(R.id.popwinmsg_groupll);
        final View popupRoot = view.findViewById(R.id.popup_root);


        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
            }
        });
        
        popwinmsgGroupLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
                Intent intent = new Intent() ;
                startActivity(intent);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        // 显示在title的正下方
        popupWindow.showAsDropDown(anchorView);

    }

    
    /**
     * Rebinds mEditView to the view now in the layout; listeners set in onInit are not attached
     * here.
     */
    public void refreshChatEditView(){
    	mEditView=(XChatEditView) this.findViewById(R.id.chatEditView);
    };

	@Override
	public void onStatusMsgButtonClicked(Btns btn,XMessage message) {
		// Needs network, and is ignored while the progress dialog is up so one tap sends one
		// request; the SEND_*_STATUS_EXT branch of onEventRunEnd closes it.
		if(SystemUtils.isNetworkAvailable(this)){
			if(!mIsCustomProgressDialogShowing){
				showCustomProgressDialog();
				if(!TextUtils.isEmpty(message.getGroupId())){
					mEventManager.pushEvent(EventCode.IM_IsSelfInGroup,message.getGroupId());
					mEventManager.pushEvent(EventCode.SEND_GROUP_STATUS_EXT, btn, message);
				}else{
					mEventManager.pushEvent(EventCode.SEND_BIZ_STATUS_EXT, btn, message);
				}
			}
		}else{
			mToastManager.show("网络异常 请重试");
		}
	}

	/**
	 * Grid of popup menu items; each cell runs onContextItemSelected and then dismisses the popup.
	 */
	public class MenuGridAdapter extends BaseAdapter {
		private final ArrayList<ContextMenuModel> mContextMenuModels;

		public MenuGridAdapter(ArrayList<ContextMenuModel> contextMenuModels) {
			mContextMenuModels = contextMenuModels;
		}

		@Override
		public int getCount() {
			return mContextMenuModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mContextMenuModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each cell inflates a new view.
			View view = View.inflate(ChatActivity.this, R.layout.item_menugrid, null);
			ImageView menuImage = (ImageView) view.findViewById(R.id.menugrid_image);
			TextView menuText = (TextView) view.findViewById(R.id.menugrid_text);
			final ContextMenuModel contextMenuModel = mContextMenuModels.get(position);
			// The icon is chosen by matching the displayed title text, so a title that differs
			// from these strings gets the default icon.
			menuText.setText(contextMenuModel.getTitleRes());
			// 按菜单标题选择图标
			switch (contextMenuModel.getTitleRes()) {
				case "复制":
					menuImage.setImageResource(R.drawable.menu_copy);
					break;
				case "群头条":
					menuImage.setImageResource(R.drawable.menu_toutiao);
					break;
				case "转发":
					menuImage.setImageResource(R.drawable.menu_zhuanfa);
					break;
				case "分享":
					menuImage.setImageResource(R.drawable.menu_share);
					break;
				case "删除":
					menuImage.setImageResource(R.drawable.menu_del);
					break;
				case "回复":
					menuImage.setImageResource(R.drawable.menu_retrieve);
					break;
				case "更多":
					menuImage.setImageResource(R.drawable.men_more);
					break;
				case "g信":
					menuImage.setImageResource(R.drawable.menu_g);
					break;
				case "添加表情":
					menuImage.setImageResource(R.drawable.menu_addface);
					break;
				case "撤回":
					menuImage.setImageResource(R.drawable.menu_cexiao);
					break;
				case "听筒":
					menuImage.setImageResource(R.drawable.earphone_icon);
					break;
				case "扬声器":
					menuImage.setImageResource(R.drawable.speaker_icon);
					break;
				default:
					menuImage.setImageResource(R.drawable.menu_biaoqian);
					break;
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatActivity.this.onContextItemSelected(contextMenuModel);
					ChatActivity.this.popupWindow.dismiss();
				}
			});
			return view;
		}
	}
}
