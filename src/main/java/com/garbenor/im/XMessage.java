package com.garbenor.im;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.im.messageprocessor.FileMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;

import java.io.File;
import java.util.UUID;

/**
 * One chat message. Each field matches a column of the conversation's message table; what has no
 * column of its own (display name, file tag, sizes, download urls) is kept in the slots of the two
 * ext strings, whose values are joined by {@link #ExtStringSplit}. The local files of a message
 * are named after its id under the message folder of {@link IMFilePathManager}. Whether a file is
 * moving, and how far, is asked of the upload and download processors.
 */
public abstract class XMessage {

	public static final int TYPE_TIME = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_VOICE = 2;
	public static final int TYPE_PHOTO = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_FILE = 5;
	public static final int TYPE_BIZ_TEXT = 7;
	public static final int TYPE_BIZ_IMAGE = 8;
	public static final int TYPE_BIZ_HTML = 9;
	public static final int TYPE_PROMPT = 10;
	public static final int TYPE_BIZ_COMPOSITE = 11;
	public static final int TYPE_ENHANCE = 12;
	public static final int TYPE_INFO = 15;
	public static final int TYPE_LOCATION = 17;
	public static final int TYPE_EMOTION = 20;
	public static final int TYPE_RECEIPT = 100;

	public static final int FROMTYPE_SINGLE = 1;
	public static final int FROMTYPE_GROUP = 2;
	public static final int FROMTYPE_DISCUSSION = 3;
	public static final int FROMTYPE_GROUPAPP = 4;
	public static final int FROMTYPE_BIZ = 5;
	public static final int FROMTYPE_VALIDATE = 7;
	public static final int FROMTYPE_SYSTEMNOTIFY = 18;

	/** Separator of the values of an ext string, the same as GCMoments uses. */
	public static final String ExtStringSplit = "!~~~~!";

	// bits of the extension column
	protected static final int EXTENSION_SENDED = 1;
	protected static final int EXTENSION_SENDSUCCESS = 1 << 1;
	protected static final int EXTENSION_UPLOADSUCCESS = 1 << 2;
	protected static final int EXTENSION_DOWNLOADED = 1 << 3;
	protected static final int EXTENSION_FILEDOWNLOADED = 1 << 4;

	// slots of the ext strings used by the media messages
	private static final int EXT_THUMBURL = 0;
	private static final int EXT_DOWNLOADURL = 1;
	private static final int EXT_FILETAG = 2;
	private static final int EXT_SIZE = 3;
	private static final int EXT_LENGTH = 4;
	private static final int EXT_VIDEOPATH = 5;
	private static final int EXT2_DISPLAYNAME = 0;
	private static final int EXT2_THUMB = 1;

	protected String mId;
	protected int mType;
	protected int mFromType;
	protected String mUserId;
	protected String mUserName;
	protected String mContent;
	protected boolean mIsFromSelf;
	protected long mSendTime;
	protected int mExtension;
	protected String mExtString;
	protected String mExtString2;
	protected String mGroupId;
	protected String mGroupName;
	protected String mGroupAppId;
	protected String mGroupAppName;
	protected String mSceneType;
	protected String mMsgIdOfServer;
	protected String mVideoThumb;
	protected String mWebUrl;
	protected String mAndroidUrl;
	protected String mIosUrl;
	protected boolean mIsMarkDownUsing;
	protected double mLatitude_x;
	protected double mLongitude_y;
	protected float mMap_scale;
	protected String mLocationAdress;
	protected int mAddMemberCheckFlag;
	protected int mProcess;
	protected String mStatus;
	protected boolean mIsReaded;
	protected String mEmotionId;
	protected String mEmotionIcon;

	// not stored
	protected String mResendTimes = "0";
	protected String mIfNeedSend;
	protected String mIsFromWebShare;
	protected boolean mIsUpLoadEmotion;
	protected int mVideoOrientation;

	protected XMessage() {
	}

	protected XMessage(String id, int type) {
		mId = id;
		mType = type;
	}

	/**
	 * A new id for a message made here, also the name of its files on the server.
	 */
	public static String buildMessageId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Writes the message's changed columns to its conversation's table. */
	public void updateDB() {
		AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveMessage, this);
	}

	public String getId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public int getFromType() {
		return mFromType;
	}

	public void setFromType(int fromType) {
		mFromType = fromType;
	}

	/**
	 * The conversation the message belongs to: the group (or service account) when it has one,
	 * else the user.
	 */
	public String getOtherSideId() {
		return isFromGroup() ? mGroupId : mUserId;
	}

	public boolean isFromGroup() {
		return !TextUtils.isEmpty(mGroupId);
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public boolean isFromSelf() {
		return mIsFromSelf;
	}

	public void setFromSelf(boolean bFromSelf) {
		mIsFromSelf = bFromSelf;
	}

	public long getSendTime() {
		return mSendTime;
	}

	public void setSendTime(long time) {
		mSendTime = time;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public String getGroupAppId() {
		return mGroupAppId;
	}

	public void setGroupAppId(String groupAppId) {
		mGroupAppId = groupAppId;
	}

	public String getmGroupAppName() {
		return mGroupAppName;
	}

	public void setmGroupAppName(String groupAppName) {
		mGroupAppName = groupAppName;
	}

	public String getSceneType() {
		return mSceneType;
	}

	public void setSceneType(String sceneType) {
		mSceneType = sceneType;
	}

	public String getMsgIdOfServer() {
		return mMsgIdOfServer;
	}

	public void setMsgIdOfServer(String msgIdOfServer) {
		mMsgIdOfServer = msgIdOfServer;
	}

	public String getWebUrl() {
		return mWebUrl;
	}

	public void setWebUrl(String webUrl) {
		mWebUrl = webUrl;
	}

	public String getAndroidUrl() {
		return mAndroidUrl;
	}

	public void setAndroidUrl(String androidUrl) {
		mAndroidUrl = androidUrl;
	}

	public String getIosUrl() {
		return mIosUrl;
	}

	public void setIosUrl(String iosUrl) {
		mIosUrl = iosUrl;
	}

	public boolean isMarkDownUsing() {
		return mIsMarkDownUsing;
	}

	public void setMarkDownUsing(boolean bUsing) {
		mIsMarkDownUsing = bUsing;
	}

	public double getLatitude_x() {
		return mLatitude_x;
	}

	public void setLatitude_x(double x) {
		mLatitude_x = x;
	}

	public double getLongitude_y() {
		return mLongitude_y;
	}

	public void setLongitude_y(double y) {
		mLongitude_y = y;
	}

	public float getMap_scale() {
		return mMap_scale;
	}

	public void setMap_scale(float scale) {
		mMap_scale = scale;
	}

	/** Title and address of a location, joined by "||". */
	public String getLocationAdress() {
		return mLocationAdress;
	}

	public void setLocationAdress(String adress) {
		mLocationAdress = adress;
	}

	/** 0 none, 1 waits for the manager's check, 2 agreed, 3 refused. */
	public int getAddMemberCheckFlag() {
		return mAddMemberCheckFlag;
	}

	public void setAddMemberCheckFlag(int flag) {
		mAddMemberCheckFlag = flag;
	}

	public void setmProcess(int process) {
		mProcess = process;
	}

	public String getmStatus() {
		return mStatus;
	}

	public void setmStatus(String status) {
		mStatus = status;
	}

	public boolean isReaded() {
		return mIsReaded;
	}

	public void setReaded(boolean bReaded) {
		mIsReaded = bReaded;
	}

	public String getEmotionId() {
		return mEmotionId;
	}

	public void setEmotionId(String emotionId) {
		mEmotionId = emotionId;
	}

	public String getEmotionIcon() {
		return mEmotionIcon;
	}

	public void setEmotionIcon(String emotionIcon) {
		mEmotionIcon = emotionIcon;
	}

	/** The server's name of a received video's thumbnail. */
	public String getVideoThumb() {
		return mVideoThumb;
	}

	public void setVideoThumb(String videoThumb) {
		mVideoThumb = videoThumb;
	}

	public String getVideoThumbName() {
		return TextUtils.isEmpty(mVideoThumb) ? getFileName() + ".jpeg" : mVideoThumb;
	}

	// ext strings

	public String getExtString(int index) {
		return getSlot(mExtString, index);
	}

	public String getExtString2(int index) {
		return getSlot(mExtString2, index);
	}

	/** Replaces the whole ext string by one value. */
	public void setExtString(String ext) {
		setExtStringValue(ext);
	}

	/** Adds a value after the last one of the ext string. */
	public void setExtStringNext(String ext) {
		setExtStringValue((mExtString == null ? "" : mExtString) + ExtStringSplit + (ext == null ? "" : ext));
	}

	public void setExtString2(String ext) {
		setExtString2Value(ext);
	}

	public void setExtString2Next(String ext) {
		setExtString2Value((mExtString2 == null ? "" : mExtString2) + ExtStringSplit + (ext == null ? "" : ext));
	}

	/** The column value of the ext string, its slots joined. */
	protected void setExtStringValue(String value) {
		mExtString = value;
	}

	protected void setExtString2Value(String value) {
		mExtString2 = value;
	}

	private static String getSlot(String ext, int index) {
		if (ext == null) {
			return null;
		}
		String[] values = ext.split(ExtStringSplit, -1);
		return index < values.length ? values[index] : null;
	}

	private static String putSlot(String ext, int index, String value) {
		String[] values = ext == null ? new String[0] : ext.split(ExtStringSplit, -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= Math.max(index, values.length - 1); i++) {
			if (i > 0) {
				sb.append(ExtStringSplit);
			}
			String s = i == index ? value : (i < values.length ? values[i] : "");
			sb.append(s == null ? "" : s);
		}
		return sb.toString();
	}

	private void putExtString(int index, String value) {
		setExtStringValue(putSlot(mExtString, index, value));
	}

	private long getExtLong(int index) {
		String s = getExtString(index);
		try {
			return TextUtils.isEmpty(s) ? 0 : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// send and transfer state, kept in the extension column

	protected void setExtension(int extension) {
		mExtension = extension;
	}

	private void setExtensionBit(int bit, boolean bSet) {
		setExtension(bSet ? (mExtension | bit) : (mExtension & ~bit));
	}

	private boolean isExtensionBit(int bit) {
		return (mExtension & bit) != 0;
	}

	/** The sending has ended, well or not. */
	public void setSended() {
		setExtensionBit(EXTENSION_SENDED, true);
	}

	public boolean isSended() {
		return isExtensionBit(EXTENSION_SENDED);
	}

	public void setSendSuccess(boolean bSuccess) {
		setExtensionBit(EXTENSION_SENDSUCCESS, bSuccess);
	}

	public boolean isSendSuccess() {
		return isExtensionBit(EXTENSION_SENDSUCCESS);
	}

	public void setUploadSuccess(boolean bSuccess) {
		setExtensionBit(EXTENSION_UPLOADSUCCESS, bSuccess);
	}

	public boolean isUploadSuccess() {
		return isExtensionBit(EXTENSION_UPLOADSUCCESS);
	}

	/** The download has been tried. */
	public void setDownloaded() {
		setExtensionBit(EXTENSION_DOWNLOADED, true);
	}

	public boolean isDownloaded() {
		return isExtensionBit(EXTENSION_DOWNLOADED);
	}

	/** The file has come down whole. */
	public void setFileDownloaded() {
		setExtensionBit(EXTENSION_FILEDOWNLOADED, true);
	}

	/** "0" for a first sending, "1" for a sending again. */
	public String getResendTime() {
		return mResendTimes;
	}

	public void setResendTimes(String times) {
		mResendTimes = times;
	}

	/** "onlyupload" when the file is only uploaded and no message is sent. */
	public String getIfNeedSend() {
		return mIfNeedSend;
	}

	public void setIfNeedSend(String ifNeedSend) {
		mIfNeedSend = ifNeedSend;
	}

	public String getIsFromWebShare() {
		return mIsFromWebShare;
	}

	public void setIsFromWebShare(String isFromWebShare) {
		mIsFromWebShare = isFromWebShare;
	}

	public boolean isUpLoadEmotion() {
		return mIsUpLoadEmotion;
	}

	public void setUpLoadEmotion(boolean bEmotion) {
		mIsUpLoadEmotion = bEmotion;
	}

	/** 0 upright, 1 turned 90, 2 turned 180, 5 turned 270 degrees. */
	public int getVideoOrientation() {
		return mVideoOrientation;
	}

	public void setVideoOrientation(int orientation) {
		mVideoOrientation = orientation;
	}

	// files

	/** The name of the message's file on the server. */
	public String getFileName() {
		return mId;
	}

	public String getDisplayName() {
		return getExtString2(EXT2_DISPLAYNAME);
	}

	public void setDisplayName(String name) {
		setExtString2Value(putSlot(mExtString2, EXT2_DISPLAYNAME, name));
	}

	public String getFileTagName() {
		return getExtString(EXT_FILETAG);
	}

	public void setFileTagName(String tagName) {
		putExtString(EXT_FILETAG, tagName);
	}

	public long getFileSize() {
		return getExtLong(EXT_SIZE);
	}

	public void setFileSize(long size) {
		putExtString(EXT_SIZE, String.valueOf(size));
	}

	/**
	 * The url the file came from, or for a file sent from here where it was uploaded to: the
	 * group file folder for a group, else the offline file folder, under the name it was
	 * uploaded with (the file tag, with the display name's extension when it has none).
	 */
	public String getFileDownloadUrl() {
		String url = getExtString(EXT_DOWNLOADURL);
		if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(getFileTagName())) {
			String name = getFileTagName();
			String displayName = getDisplayName();
			if (name.lastIndexOf(".") <= 0 && displayName != null && displayName.lastIndexOf(".") > 0) {
				name = name + displayName.substring(displayName.lastIndexOf("."));
			}
			url = GCApplication.getUrlPrefix() + (mFromType == FROMTYPE_GROUP ? "groupfile/" : "offlinefile/") + name;
		}
		return url;
	}

	public void setFileDownloadUrl(String url) {
		putExtString(EXT_DOWNLOADURL, url);
	}

	public String getFilePath() {
		String name = getDisplayName();
		name = TextUtils.isEmpty(name) ? null : new File(name).getName();
		if (".".equals(name) || "..".equals(name)) {
			name = null;
		}
		return getFolder("files" + File.separator + mId) + File.separator
				+ (TextUtils.isEmpty(name) ? mId : name);
	}

	/** Where files were kept, by id, before they took their display names. */
	public String getBeforeFilePath() {
		return getFolder("file") + File.separator + mId;
	}

	public boolean isFileExists() {
		return new File(getFilePath()).exists();
	}

	public boolean isFileUploading() {
		return FileMessageUploadProcessor.getInstance().isUploading(this);
	}

	public int getFileUploadPercentage() {
		return FileMessageUploadProcessor.getInstance().getUploadPercentage(this);
	}

	public boolean isFileDownloading() {
		return FileMessageDownloadProcessor.getInstance().isDownloading(this, false);
	}

	public int getFileDownloadPercentage() {
		return FileMessageDownloadProcessor.getInstance().getDownloadPercentage(this, false);
	}

	// photos (also the map picture of a location)

	public String getPhotoFilePath() {
		return getFolder("photo") + File.separator + mId;
	}

	public String getThumbPhotoFilePath() {
		return getFolder("photo") + File.separator + "thumb_" + mId;
	}

	public boolean isPhotoFileExists() {
		return new File(getPhotoFilePath()).exists();
	}

	public boolean isThumbPhotoFileExists() {
		return new File(getThumbPhotoFilePath()).exists();
	}

	/** Service account and link messages carry their picture's url in the second ext string. */
	private boolean isExt2Picture() {
		return mType == TYPE_BIZ_IMAGE || mType == TYPE_BIZ_COMPOSITE || mType == TYPE_INFO;
	}

	public String getPhotoDownloadUrl() {
		return isExt2Picture() ? getExtString2(EXT2_THUMB) : getExtString(EXT_DOWNLOADURL);
	}

	public void setPhotoDownloadUrl(String url) {
		putExtString(EXT_DOWNLOADURL, url);
	}

	public String getThumbPhotoDownloadUrl() {
		return isExt2Picture() ? getExtString2(EXT2_THUMB) : getExtString(EXT_THUMBURL);
	}

	public void setThumbPhotoDownloadUrl(String url) {
		putExtString(EXT_THUMBURL, url);
	}

	public boolean isPhotoUploading() {
		return PhotoMessageUploadProcessor.getInstance().isUploading(this);
	}

	public int getPhotoUploadPercentage() {
		return PhotoMessageUploadProcessor.getInstance().getUploadPercentage(this);
	}

	public boolean isThumbPhotoDownloading() {
		return PhotoMessageDownloadProcessor.getInstance().isDownloading(this, true);
	}

	public int getThumbPhotoDownloadPercentage() {
		return PhotoMessageDownloadProcessor.getInstance().getDownloadPercentage(this, true);
	}

	/** The picture of a service account or link message. */
	public String getImagePath() {
		return getFolder("image") + File.separator + mId;
	}

	public boolean isImageFileExists() {
		return new File(getImagePath()).exists();
	}

	/** Where an emotion of one's own is put before it is uploaded. */
	public String getUploadEmotionPath() {
		return getFolder("emotion") + File.separator + mId;
	}

	// voice

	public String getVoiceFilePath() {
		return getFolder("voice") + File.separator + mId + ".amr";
	}

	public boolean isVoiceFileExists() {
		return new File(getVoiceFilePath()).exists();
	}

	/** AMR frames of 20 ms. */
	public int getVoiceFrameCount() {
		return (int) getExtLong(EXT_LENGTH);
	}

	public void setVoiceFrameCount(int frameCount) {
		putExtString(EXT_LENGTH, String.valueOf(frameCount));
	}

	public int getVoiceSeconds() {
		return (getVoiceFrameCount() + 49) / 50;
	}

	public String getVoiceDownloadUrl() {
		return getExtString(EXT_DOWNLOADURL);
	}

	public void setVoiceDownloadUrl(String url) {
		putExtString(EXT_DOWNLOADURL, url);
	}

	public boolean isVoiceUploading() {
		return VoiceMessageUploadProcessor.getInstance().isUploading(this);
	}

	public boolean isVoiceDownloading() {
		return VoiceMessageDownloadProcessor.getInstance().isDownloading(this);
	}

	// video

	/** The chosen file for a video sent from here, else where a received one is downloaded to. */
	public String getVideoFilePath() {
		String path = getExtString(EXT_VIDEOPATH);
		return TextUtils.isEmpty(path) ? getFolder("video") + File.separator + mId + ".mp4" : path;
	}

	public void setVideoFilePath(String path) {
		putExtString(EXT_VIDEOPATH, path);
	}

	public String getVideoThumbFilePath() {
		return getFolder("video") + File.separator + mId + ".jpeg";
	}

	public boolean isVideoFileExists() {
		return new File(getVideoFilePath()).exists();
	}

	public boolean isVideoThumbFileExists() {
		return new File(getVideoThumbFilePath()).exists();
	}

	public int getVideoSeconds() {
		return (int) getExtLong(EXT_LENGTH);
	}

	public void setVideoSeconds(int seconds) {
		putExtString(EXT_LENGTH, String.valueOf(seconds));
	}

	public String getVideoDownloadUrl() {
		return getExtString(EXT_DOWNLOADURL);
	}

	public void setVideoDownloadUrl(String url) {
		putExtString(EXT_DOWNLOADURL, url);
	}

	public boolean isVideoUploading() {
		return VideoMessageUploadProcessor.getInstance().isUploading(this);
	}

	public int getVideoUploadPercentage() {
		return VideoMessageUploadProcessor.getInstance().getUploadPercentage(this);
	}

	public boolean isVideoDownloading() {
		return VideoMessageDownloadProcessor.getInstance().isDownloading(this, false);
	}

	public int getVideoDownloadPercentage() {
		return VideoMessageDownloadProcessor.getInstance().getDownloadPercentage(this, false);
	}

	public boolean isVideoThumbDownloading() {
		return VideoMessageDownloadProcessor.getInstance().isDownloading(this, true);
	}

	private static String getFolder(String name) {
		File folder = new File(IMFilePathManager.getInstance().getMessageFolderPath(), name);
		folder.mkdirs();
		return folder.getPath();
	}

	/** Two messages are the same when their ids are. */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof XMessage)) {
			return false;
		}
		return mId != null && mId.equals(((XMessage) o).mId);
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
}
