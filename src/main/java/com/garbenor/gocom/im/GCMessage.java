/*
 * Wraps XMessage as a message that can be read from and written to a local database table. A row
 * comes in through the Cursor constructor, which fills the inherited fields directly and leaves
 * the pending-save map empty. A new message comes in through the (id, type) constructor, which
 * seeds that map with its key columns. After either constructor, each overridden setter updates
 * the inherited field and records the same value under its column name. getSaveContentValues hands
 * that map to whatever performs the write.
 */
package com.garbenor.gocom.im;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbenor.im.XMessage;

/**
 * The app's message. Each setter of a stored field also writes its value into mContentValues under
 * its column name, so a save writes only the columns that were set.
 */
public class GCMessage extends XMessage {

	/**
	 * Filled only by the (id, type) constructor and the setters, never by the Cursor constructor.
	 * Setting a field twice replaces the earlier value under the same key, so the map holds the
	 * latest value of each column.
	 */
	private ContentValues mContentValues = new ContentValues();

	/**
	 * A row of a message table. The fields are assigned directly, so mContentValues stays empty
	 * until a setter is called; fromType and, for groups, the group id come from the reader.
	 */
	public GCMessage(Cursor cursor) {
		mId = getString(cursor, "messageid");
		mType = getInt(cursor, "messagetype");
		mSceneType = getString(cursor, "scenetype");
		mGroupAppId = getString(cursor, "groupappid");
		mGroupAppName = getString(cursor, "groupappname");
		mGroupName = getString(cursor, "groupname");
		mMsgIdOfServer = getString(cursor, "msgidofserver");
		// The column is spelled "vediothumb" here and in setVideoThumb, so renaming it means
		// changing both places.
		mVideoThumb = getString(cursor, "vediothumb");
		mUserId = getString(cursor, "userid");
		mUserName = getString(cursor, "username");
		mContent = getString(cursor, "content");
		mWebUrl = getString(cursor, "weburl");
		mAndroidUrl = getString(cursor, "androidurl");
		mIosUrl = getString(cursor, "iosurl");
		// Flags are stored as integers and only exactly 1 reads as true. A stored 0, any other
		// number, or a missing column (which getInt turns into 0) all give false.
		mIsFromSelf = getInt(cursor, "fromself") == 1;
		mSendTime = getLong(cursor, "sendtime");
		mExtension = getInt(cursor, "extension");
		mExtString = getString(cursor, "extstring");
		mExtString2 = getString(cursor, "extstring2");
		mIsMarkDownUsing = getInt(cursor, "markdownusing") == 1;
		// These three columns have no helper and are read inline with the same rule: an index
		// below 0 means the column is absent and the value is 0.
		int index = cursor.getColumnIndex("latitude_x");
		mLatitude_x = index < 0 ? 0 : cursor.getDouble(index);
		index = cursor.getColumnIndex("longitude_y");
		mLongitude_y = index < 0 ? 0 : cursor.getDouble(index);
		index = cursor.getColumnIndex("map_scale");
		mMap_scale = index < 0 ? 0 : cursor.getFloat(index);
		mLocationAdress = getString(cursor, "location_adress");
		mAddMemberCheckFlag = getInt(cursor, "add_member_check_flag");
		mProcess = getInt(cursor, "m_process");
		mStatus = getString(cursor, "m_status");
		mIsReaded = getInt(cursor, "msg_isReaded") == 1;
		mGroupId = getString(cursor, "groupid");
		mEmotionId = getString(cursor, "emotionid");
		mEmotionIcon = getString(cursor, "emotionicon");
	}

	/**
	 * Seeding messageid and messagetype means a message built this way saves its key columns even
	 * if no setter is ever called.
	 */
	public GCMessage(String id, int type) {
		super(id, type);
		mContentValues.put("messageid", id);
		mContentValues.put("messagetype", type);
	}

	/**
	 * The line showing the time above a message; it is never stored.
	 */
	public static GCMessage createTimeMessage(long time) {
		// The time is assigned to the field rather than through setSendTime, so sendtime never
		// enters mContentValues.
		GCMessage m = new GCMessage(buildMessageId(), TYPE_TIME);
		m.mSendTime = time;
		return m;
	}

	// Older tables may lack a column; it then reads as empty.
	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	private static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// A missing column and a stored 0 both return 0, so callers cannot tell them apart.
		return index < 0 ? 0 : cursor.getInt(index);
	}

	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getLong(index);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public ContentValues getSaveContentValues() {
		return mContentValues;
	}

	/**
	 * Every override below follows the same order: the superclass setter runs first, then the
	 * value is put under the column name that the Cursor constructor reads.
	 */
	@Override
	public void setUserId(String userId) {
		super.setUserId(userId);
		mContentValues.put("userid", userId);
	}

	@Override
	public void setUserName(String userName) {
		super.setUserName(userName);
		mContentValues.put("username", userName);
	}

	@Override
	public void setContent(String content) {
		super.setContent(content);
		mContentValues.put("content", content);
	}

	@Override
	public void setFromSelf(boolean bFromSelf) {
		super.setFromSelf(bFromSelf);
		// The flag is put as a Boolean, which SQLite stores as 1 or 0, matching the == 1 test when
		// the row is read back.
		mContentValues.put("fromself", bFromSelf);
	}

	@Override
	public void setSendTime(long time) {
		super.setSendTime(time);
		mContentValues.put("sendtime", time);
	}

	@Override
	public void setGroupId(String groupId) {
		super.setGroupId(groupId);
		mContentValues.put("groupid", groupId);
	}

	@Override
	public void setGroupName(String groupName) {
		super.setGroupName(groupName);
		mContentValues.put("groupname", groupName);
	}

	@Override
	public void setGroupAppId(String groupAppId) {
		super.setGroupAppId(groupAppId);
		mContentValues.put("groupappid", groupAppId);
	}

	/**
	 * The inherited method name has the extra m, so this override has to keep it to match.
	 */
	@Override
	public void setmGroupAppName(String groupAppName) {
		super.setmGroupAppName(groupAppName);
		mContentValues.put("groupappname", groupAppName);
	}

	@Override
	public void setSceneType(String sceneType) {
		super.setSceneType(sceneType);
		mContentValues.put("scenetype", sceneType);
	}

	@Override
	public void setMsgIdOfServer(String msgIdOfServer) {
		super.setMsgIdOfServer(msgIdOfServer);
		mContentValues.put("msgidofserver", msgIdOfServer);
	}

	@Override
	public void setWebUrl(String webUrl) {
		super.setWebUrl(webUrl);
		mContentValues.put("weburl", webUrl);
	}

	@Override
	public void setAndroidUrl(String androidUrl) {
		super.setAndroidUrl(androidUrl);
		mContentValues.put("androidurl", androidUrl);
	}

	@Override
	public void setIosUrl(String iosUrl) {
		super.setIosUrl(iosUrl);
		mContentValues.put("iosurl", iosUrl);
	}

	@Override
	public void setMarkDownUsing(boolean bUsing) {
		super.setMarkDownUsing(bUsing);
		mContentValues.put("markdownusing", bUsing);
	}


	/**
	 * Coordinates are stored as doubles and the scale as a float, the same types the Cursor
	 * constructor reads them back with.
	 */
	@Override
	public void setLatitude_x(double x) {
		super.setLatitude_x(x);
		mContentValues.put("latitude_x", x);
	}

	@Override
	public void setLongitude_y(double y) {
		super.setLongitude_y(y);
		mContentValues.put("longitude_y", y);
	}

	@Override
	public void setMap_scale(float scale) {
		super.setMap_scale(scale);
		mContentValues.put("map_scale", scale);
	}

	@Override
	public void setLocationAdress(String adress) {
		super.setLocationAdress(adress);
		mContentValues.put("location_adress", adress);
	}

	@Override
	public void setAddMemberCheckFlag(int flag) {
		super.setAddMemberCheckFlag(flag);
		mContentValues.put("add_member_check_flag", flag);
	}


	@Override
	public void setmProcess(int process) {
		super.setmProcess(process);
		mContentValues.put("m_process", process);
	}

	@Override
	public void setmStatus(String status) {
		super.setmStatus(status);
		mContentValues.put("m_status", status);
	}

	@Override
	public void setReaded(boolean bReaded) {
		super.setReaded(bReaded);
		mContentValues.put("msg_isReaded", bReaded);
	}

	@Override
	public void setEmotionId(String emotionId) {
		super.setEmotionId(emotionId);
		mContentValues.put("emotionid", emotionId);
	}

	@Override
	public void setEmotionIcon(String emotionIcon) {
		super.setEmotionIcon(emotionIcon);
		mContentValues.put("emotionicon", emotionIcon);
	}

	@Override
	public void setVideoThumb(String videoThumb) {
		super.setVideoThumb(videoThumb);
		mContentValues.put("vediothumb", videoThumb);
	}

	/**
	 * These setters are protected, so only XMessage and its subclasses can call them. When they
	 * do, the extension values are still recorded for saving.
	 */
	@Override
	protected void setExtension(int extension) {
		super.setExtension(extension);
		mContentValues.put("extension", extension);
	}

	@Override
	protected void setExtStringValue(String value) {
		super.setExtStringValue(value);
		mContentValues.put("extstring", value);
	}

	@Override
	protected void setExtString2Value(String value) {
		super.setExtString2Value(value);
		mContentValues.put("extstring2", value);
	}
}
