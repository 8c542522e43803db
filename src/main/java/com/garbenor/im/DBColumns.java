/*
 * Groups string constants for database table and column names, one nested class per table. Most
 * classes define TABLENAME. Message, Comments and Moments give only column names, so their table
 * name is supplied elsewhere. Many values repeat across tables, such as "userid", "updatetime",
 * "content" and "extstring", so any query touching two of these tables must qualify those columns.
 * Changing a value changes the column that queries read and write, so existing stored rows no
 * longer line up with it unless the table is changed as well.
 */
package com.garbenor.im;

public class DBColumns {
	
	/**
	 * Columns of a stored chat message. Several values differ from their constant names, for
	 * example COLUMN_ID is "messageid" and COLUMN_STATUS is "m_status", so queries should use the
	 * constants and not retype the strings.
	 */
	public static class Message
	{
		public static final String COLUMN_ID="messageid";
		public static final String COLUMN_AUTOID="autoid";
		public static final String COLUMN_SENDTIME="sendtime"; 
		public static final String COLUMN_STATUS="m_status";
		public static final String COLUMN_PROCESS="m_process";
		public static final String COLUMN_USERID="userid";
		public static final String COLUMN_USERNAME="username";
		public static final String COLUMN_FROMSELF="fromself";
		public static final String COLUMN_TYPE="messagetype";
		public static final String COLUMN_SCENETYPE="scenetype";
		public static final String COLUMN_GROUPID="groupid";
		public static final String COLUMN_GROUPNAME="groupname";
		public static final String COLUMN_GROUPAPPID="groupappid";
		public static final String COLUMN_GROUPAPPNAME="groupappname";
		public static final String COLUMN_CONTENT="content";
		public static final String COLUMN_EXTENSION="extension";
		/**
		 * The location values carry suffixes that the constant names lack: "latitude_x",
		 * "longitude_y" and "map_scale".
		 */
		public static final String COLUMN_LATITUDE="latitude_x";
		public static final String COLUMN_LONGITUDE="longitude_y";
		public static final String COLUMN_SCALE="map_scale";
		public static final String COLUMN_LOCATION_ADRESS="location_adress";
		/**
		 * The stored spelling is "vediothumb"; hand-written SQL must use this exact string.
		 */
		public static final String COLUMN_VEDIO_THUMB="vediothumb";
		public static final String COLUMN_IOS_URL="iosurl";
		public static final String COLUMN_ANDROID_URL="androidurl";
		public static final String COLUMN_WEB_URL="weburl";
		public static final String COLUMN_EXTSTR="extstring";
		public static final String COLUMN_EXTSTR2="extstring2";
		public static final String COLUMN_EMOTIONID="emotionid";
		public static final String COLUMN_EMOTIONICON="emotionicon";
		public static final String COLUMN_ISGIF="isgif";
		public static final String COLUMN_MSG_ISREADED="msg_isReaded";
		public static final String COLUMN_MSGIDOFSERVER="msgidofserver";
		
		public static final String COLUMN_SENDINGTIME="sendingtime";
		
		public static final String COLUMN_ADD_MEMBER_CHECK_FLAG="add_member_check_flag";
		public static final String COLUMN_MARKDOWN_TAG="markdownusing";
		
		/**
		 * Seven weekday columns follow, then twelve month columns. The January value is spelled
		 * "janurary", so hand-written SQL must use that exact spelling.
		 */
		public static final String COLUMN_SUNDAY="sunday";
		public static final String COLUMN_MONDAY="monday";
		public static final String COLUMN_TUESDAY="tuesday";
		public static final String COLUMN_WEDNESDAY="wednesday";
		public static final String COLUMN_THURSDAY="thursday";
		public static final String COLUMN_FRIDAY="friday";
		public static final String COLUMN_SATURDAY="saturday";
		
		public static final String COLUMN_JANURARY="janurary";
		public static final String COLUMN_FEBRUARY="february";
		public static final String COLUMN_MARCH="march";
		public static final String COLUMN_APRIL="april";
		public static final String COLUMN_MAY="may";
		public static final String COLUMN_JUNE="june";
		public static final String COLUMN_JULY="july";
		public static final String COLUMN_AUGUST="august";
		public static final String COLUMN_SEPTEMBER="september";
		public static final String COLUMN_OCTOBER="october";
		public static final String COLUMN_NOVEMBER="november";
		public static final String COLUMN_DECEMBER="december";
		
		

	}
	
	/**
	 * Table "folder" with a name, file type, path, sender and send time per row.
	 */
	public static class Folder{
		public static final String TABLENAME = "folder";
		public static final String COLUMN_NAME="name";
		public static final String COLUMN_FILETYPE="filetype";
		public static final String COLUMN_PATH="path";
		public static final String COLUMN_SENDER="sender";
		public static final String COLUMN_SENDTIME="sendtime"; 

	}
	/**
	 * Table "msgid" with the single column "id".
	 */
	public static class MessageId
	{
		public static final String TABLENAME="msgid";
		public static final String COLUMN_ID="id";

	}
	/**
	 * Table "emotion". The constant COLUMN_EMOTIONI_FROMID holds "emotion_fromid", and
	 * COLUMN_EMOTION_TOTAL_COUNT holds "emotion_count".
	 */
	public static class Emotion
	{
		public static final String TABLENAME="emotion";
		public static final String COLUMN_EMOTION_ID="emotion_id";
		public static final String COLUMN_EMOTIONI_FROMID="emotion_fromid";
		public static final String COLUMN_EMOTION_NAME="emotion_name";
		public static final String COLUMN_EMOTION_TOTAL_COUNT="emotion_count";
		public static final String COLUMN_EMOTION_FIRSTID="emotion_firstid";
		public static final String COLUMN_EMOTION_LASTID="emotion_lastid";
		public static final String COLUMN_EMOTION_TYPE="emotion_type";
		public static final String COLUMN_EMOTION_MESSAGE_TYPE="emotion_message_type";
		public static final String COLUMN_EMOTION_ICON="emotion_icon"; 
		public static final String COLUMN_EMOTION_DESCRIPTION="emotion_description";
		public static final String COLUMN_EMOTION_PACKAGEID="emotion_packageid";
		public static final String COLUMN_EMOTION_SUBSCRIPED="emotion_subscriped";
	}
	
	/**
	 * Table "recentchat". COLUMN_ID holds "userid", so its key column is named userid even though
	 * the constant says ID; VCard and UserBaseInfo follow the same pattern.
	 */
	public static class RecentChatDB {

		public static final String TABLENAME = "recentchat";

		public static final String COLUMN_ID = "userid";

		public static final String COLUMN_NAME = "name";

		public static final String COLUMN_CONTENT = "content";

		public static final String COLUMN_UPDATETIME = "updatetime";

		public static final String COLUMN_ACTIVITY_TYPE = "activitytype";

		public static final String COLUMN_LOCAL_AVATAR = "localavatar";

		public static final String COLUMN_UNREADCOUNT = "unreadcount";
		public static final String COLUMN_DRAFTTEXT="drafttext";

	}
	
	/**
	 * Table "top_recentchat", whose "userid" and "updatetime" columns have the same names as those
	 * in recentchat.
	 */
	public static class TopRecentChat {

		public static final String TABLENAME = "top_recentchat";

		public static final String COLUMN_USERID = "userid";

		public static final String COLUMN_UPDATETIME = "updatetime";

	}
	
	/**
	 * Table "vcard" with one "obj" column per user id plus an update time.
	 */
	public static class VCard {
		public static final String TABLENAME = "vcard";

		public static final String COLUMN_ID = "userid";

		public static final String COLUMN_OBJ = "obj";

		public static final String COLUMN_UPDATETIME = "updatetime";

	}
	
	/**
	 * Table "userbaseinfo" holding a name and avatar address per user id.
	 */
	public static class UserBaseInfo {
		public static final String TABLENAME = "userbaseinfo";

		public static final String COLUMN_ID = "userid";

		public static final String COLUMN_NAME = "name";

		public static final String COLUMN_AVATARURL = "avatarurl";
		
		public static final String COLUMN_UPDATETIME = "updatetime";

	}
	
	/**
	 * Columns only, with no TABLENAME. The time column is spelled "timestemp", and COLUMN_ISREADED
	 * holds "readed".
	 */
	public static class Comments {

		public static final String COLUMN_ID = "id";
		public static final String COLUMN_M_ID = "m_id";
		public static final String COLUMN_TIMESTEMP = "timestemp";
		public static final String COLUMN_COMMENT_TYPE = "comment_type";
		public static final String COLUMN_FROM_USERID = "from_userid";
		public static final String COLUMN_FROM_USERNAME = "from_username";
		public static final String COLUMN_TO_USERID = "to_userid";
		public static final String COLUMN_TO_USERNAME = "to_username";
		public static final String COLUMN_CONTENT = "content";
		public static final String COLUMN_R_CONTENT = "r_content";
		public static final String COLUMN_ISREADED = "readed";
		public static final String COLUMN_ISFROMSELF = "isfromself";

	}
	/**
	 * Columns only, with no TABLENAME. COLUMN_PICURLS holds the singular "picurl", and the time
	 * column is again spelled "timestemp".
	 */
	public static class Moments {
		public static final String COLUMN_ID="id";
		public static final String COLUMN_USERID="userid";
		public static final String COLUMN_RECEIVERID="receiverid";
		public static final String COLUMN_RECEIVERTYPE="receivertype";
		public static final String COLUMN_RECEIVERNAME="receivername";
		public static final String COLUMN_USERNAME="username";
		public static final String COLUMN_TIMESTEMP="timestemp";
		public static final String COLUMN_RELEASETIME="releasetime";
		public static final String COLUMN_MOMENTTYPE="momenttype";
		public static final String COLUMN_CONTENT="content";
		public static final String COLUMN_PICURLS="picurl";
		public static final String COLUMN_EXTSTR="extstring";
		public static final String COLUMN_EXTSTR2="extstring2";
		public static final String COLUMN_UUID="uuid";
		public static final String COLUMN_SENDSUCCESS="sendsuccess";
		public static final String COLUMN_FROMSELF="fromself";

	}
	
	/**
	 * Table "sysnotify". Besides its own "id", it has a separate "msg_id" column and a
	 * "check_state" column.
	 */
	public static class SysNotify {

		public static final String TABLENAME = "sysnotify";

		public static final String COLUMN_ID = "id";
		
		public static final String COLUMN_TYPE = "type";
		

		public static final String COLUMN_USER_ID = "user_id";

		public static final String COLUMN_USER_NAME = "user_name";

		public static final String COLUMN_GROUP_ID = "group_id";

		public static final String COLUMN_GROUP_NAME = "group_name";

		public static final String COLUMN_CONTENT = "content";

		public static final String COLUMN_DATE_TIME = "date_time";

		public static final String COLUMN_CHECK_STATE = "check_state";
		
		public static final String COLUMN_MSG_ID = "msg_id";

	}
	
	/**
	 * Table "whitelist": each row has an id, a user id and name, a reason, a date-time and a
	 * "havedone" column.
	 */
	public static class WhitelistValidateDB {

		public static final String TABLENAME = "whitelist";
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_USERID = "userid";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_REASON = "reason";
		public static final String COLUMN_DATETIME = "datetime";
		public static final String COLUMN_HAVEDONE = "havedone";
	}
}
