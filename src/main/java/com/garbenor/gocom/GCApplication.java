package com.garbenor.gocom;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.activity.agora_media.BaseEngineHandlerAgora;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.AddressBooks;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.qrcode.MessageHandler;
import com.garbenor.im.IMDatabaseManager;
import com.garbenor.im.XMessage;
import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.agora.rtc.RtcEngine;

/**
 * The application: the session's account and server addresses, the app-wide switches the screens
 * share, and the start of the parts that nothing else starts (databases, processors, recent chats).
 */
public class GCApplication extends XApplication {

	public static boolean mFabricAndCrashHandlerToggle = false;

	/** Set before ADD_TOP / DELETE_TOP are pushed, read when their results come back. */
	public static boolean topTag = false;
	public static boolean cancelTopTag = false;

	/** The organisation description page, when the server gives one. */
	public static String smartOrg;

	public static int displayWidth;

	/** Held while a call keeps the screen on and unlocked. */
	public static PowerManager.WakeLock wl;
	public static KeyguardManager.KeyguardLock kl;

	public static boolean localerTalkingPeriod = false;

	/** Between the version and the words in what GoComConnection.getKeyWords returns. */
	private static final String KEYWORDS_SEPARATOR = "!~~~~!";

	private static GCApplication sInstance;
	private static GoComIMConfig sGoComIMConfig;
	private static boolean sIMConnectionSuccess = false;
	private static String sTalkingGroupId;
	private static String sMediaType;

	/** The parameters of a login handed over by another app. */
	public final DhLogin dhLogin = new DhLogin();

	private Bitmap mBitmap;
	private Handler mSpecialHandler;
	private RtcEngine mRtcEngine;
	private final MessageHandler mEngineMessageHandler = new MessageHandler();
	private boolean mIsInChannel;
	private long mChannelTime;
	private String mCallId;
	private final Map<String, String> mMapCallIdToRecordDate = new HashMap<String, String>();

	public static class DhLogin {
		public String mUserId;
		public String mPwd;
		public String mOperationId;
		public String mSourceType;
		public String mGroupId;
		public String mGroupName;

		public void setLoginParm(String userId, String pwd, String operationId, String sourceType,
				String groupId, String groupName) {
			mUserId = userId;
			mPwd = pwd;
			mOperationId = operationId;
			mSourceType = sourceType;
			mGroupId = groupId;
			mGroupName = groupName;
		}
	}

	@Override
	public void onCreate() {
		sInstance = this;
		super.onCreate();
		displayWidth = getScreenWidth();
		PublicDatabaseManager.getInstance().initial(this);
		IMDatabaseManager.getInstance();
		GCIMSystem.registerRunners();
	}

	public static GCApplication getInstance() {
		return sInstance;
	}

	public static GCApplication getApp() {
		return sInstance;
	}

	public static GCApplication getApplication() {
		return sInstance;
	}

	public static synchronized GoComIMConfig getGoComIMConfig() {
		if (sGoComIMConfig == null) {
			sGoComIMConfig = new GoComIMConfig();
		}
		return sGoComIMConfig;
	}

	/** The logged-in user's id, "name@domain". */
	public static String getLocalUser() {
		return getGoComIMConfig().getUsername();
	}

	/** The logged-in user's real name, as the server gave it at login. */
	public static String getLocalUserName() {
		return (String) SharedPreferenceManager.getSPValue(SharedPreferenceManager.KEY_TRUENAME_ENCRPT,
				SharedPreferenceManager.KEY_TRUENAME, "");
	}

	public static boolean isLocalUser(String userId) {
		return userId != null && userId.equals(getLocalUser());
	}

	public static boolean isIMConnectionSuccess() {
		return sIMConnectionSuccess;
	}

	public static void setIMConnectionSuccess(boolean bSuccess) {
		sIMConnectionSuccess = bSuccess;
	}

	/**
	 * Ends the session: the IM service stops, the password and tokens are forgotten and the
	 * user's database is closed. The user name and the server stay for the next login.
	 */
	public static void loginOut() {
		if (GCIMSystem.mConnection != null) {
			GCIMSystem.mConnection.loginOut();
		}
		sInstance.stopService(new Intent(sInstance, GCIMSystem.class));
		sIMConnectionSuccess = false;
		getGoComIMConfig().clearPwd();
		IMDatabaseManager.getInstance().release();
	}

	/** True when the saved address books of the user hold the id as the given kind. */
	public static boolean isInAddressBooks(String id, String className) {
		String addressbooks = (String) SharedPreferenceManager.getSPValue(
				SharedPreferenceManager.KEY_ADDRESSBOOKS_ENCRPT, SharedPreferenceManager.KEY_ADDRESSBOOKS, "");
		if (TextUtils.isEmpty(addressbooks)) {
			return false;
		}
		AddressBooks adb = (AddressBooks) StringUitls.getObjectFromString(addressbooks);
		if (adb == null) {
			return false;
		}
		if (User.class.getName().equals(className)) {
			return adb.containUser(id);
		} else if (Group.class.getName().equals(className)) {
			return adb.containGroup(id);
		} else if (Discussion.class.getName().equals(className)) {
			// The book lists groups and discussions alike as <g>, which are read as groups.
			return adb.containDiscussion(id) || adb.containGroup(id);
		} else if (Departmember.class.getName().equals(className)) {
			return adb.containDepartmember(id);
		}
		return false;
	}

	/** The root of the server's HTTP service, with a trailing slash. */
	public static String getUrlPrefix() {
		if ("true".equals(SharedPreferenceManager.getSPValue(null, SharedPreferenceManager.IS_SSL_USED, ""))) {
			return "https://" + SharedPreferenceManager.getSPValue(null, SharedPreferenceManager.IP_AND_HTTPSPORT, "") + "/";
		}
		return "http://" + GoComConnection.httpAndPort + "/";
	}

	/** The root of the application server's pages, with a trailing slash. */
	public static String getAsUrlPrefix() {
		GoComConnection connection = GCIMSystem.mConnection;
		if (connection == null) {
			return "http://null/";
		}
		return "http://" + connection.getAsIp() + ":" + connection.getAsPort() + "/";
	}

	public static String getUploadFileUrl() {
		return getUrlPrefix() + "upload.php";
	}

	public static String getUploadGrpFileUrl() {
		return getUrlPrefix() + "grpupload.php";
	}

	/** Where the photos of the working circle are kept. */
	public static String getMomentPhotoUrl() {
		return GoComConnection.getBlogIpPort() + "/WorkShare/photos";
	}

	public static String getLastMomentPhotoUrl() {
		return GoComConnection.getBlogIpPort() + "/WorkShare/photos/last";
	}

	public static String getVideoThumbDownloadUrl(XMessage m) {
		return getUrlPrefix() + "videos/" + m.getVideoThumbName();
	}

	public static String getChannelVideoDownloadUrl() {
		return (String) SharedPreferenceManager.getSPValue(SharedPreferenceManager.CHANNELFILEURL_ENCRPT,
				SharedPreferenceManager.CHANNELFILEURL, "");
	}

	public static boolean isLocalerTalkingPeriod() {
		return localerTalkingPeriod;
	}

	public static void setLocalerTalkingPeriod(boolean talking) {
		localerTalkingPeriod = talking;
	}

	public static String getTalkingGroupId() {
		return sTalkingGroupId;
	}

	public static void setTalkingGroupId(String groupId) {
		sTalkingGroupId = groupId;
	}

	public static void setMediaType(String mediaType) {
		sMediaType = mediaType;
	}

	/** The gesture password that InputPasswordActivity stores for the user. */
	public static String getLockPwd() {
		return (String) SharedPreferenceManager.getSPValue(SharedPreferenceManager.KEY_LOCKPWD_ENCRPT + getLocalUser(),
				SharedPreferenceManager.KEY_LOCKPWD + getLocalUser(), "");
	}

	/** When the app last went to the background, as GCBaseActivity stores it. */
	public static long getBackGroundTime() {
		return SharedPreferenceManager.getSP().getLong(SharedPreferenceManager.GET_BACKGROUNDTIME + getLocalUser(), 0);
	}

	public static boolean getIsBackGround() {
		return (Boolean) SharedPreferenceManager.getSPValue(null,
				SharedPreferenceManager.GET_ISBACKGROUND + getLocalUser(), false);
	}

	public static boolean isBackground() {
		return getIsBackGround();
	}

	public static boolean getIsLocked() {
		return (Boolean) SharedPreferenceManager.getSPValue(null,
				SharedPreferenceManager.GET_ISLOCKED + getLocalUser(), false);
	}

	/** The screen name that the analytics record. */
	public String getClassName(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	/** The key words that may not be sent, as the server last gave them. */
	public List<String> getKeys() {
		String keyWords = getKeyWords();
		int pos = keyWords.indexOf(KEYWORDS_SEPARATOR);
		if (pos < 0) {
			return new ArrayList<String>();
		}
		String keys = keyWords.substring(pos + KEYWORDS_SEPARATOR.length());
		return TextUtils.isEmpty(keys) ? new ArrayList<String>() : Arrays.asList(keys.split(","));
	}

	public String getKeyVersion() {
		String keyWords = getKeyWords();
		int pos = keyWords.indexOf(KEYWORDS_SEPARATOR);
		return pos < 0 ? "0" : keyWords.substring(0, pos);
	}

	private String getKeyWords() {
		return (String) SharedPreferenceManager.getSPValue(SharedPreferenceManager.KEYWORDS_ENCRPT,
				SharedPreferenceManager.KEYWORDS, "");
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setSpecialHandler(Handler handler) {
		mSpecialHandler = handler;
	}

	public Handler getSpecialHandler() {
		return mSpecialHandler;
	}

	/** Creates the media engine of group calls for the room's key. */
	public void setRtcEngine(String key) {
		mRtcEngine = RtcEngine.create(this, key, mEngineMessageHandler);
	}

	public RtcEngine getRtcEngine() {
		return mRtcEngine;
	}

	public void setEngineHandlerActivity(BaseEngineHandlerAgora engineHandler) {
		mEngineMessageHandler.setAgora(engineHandler);
	}

	/** The folder for the call engine's logs. */
	public String getPath() {
		return getFilesDir().getAbsolutePath();
	}

	public void setIsInChannel(boolean isInChannel) {
		mIsInChannel = isInChannel;
	}

	public void setChannelTime(long channelTime) {
		mChannelTime = channelTime;
	}

	public void setCallId(String callId) {
		mCallId = callId;
	}

	public void setRecordDate(String callId, String date) {
		mMapCallIdToRecordDate.put(callId, date);
	}
}
