/*
 * Sets up per-user storage for the messaging layer and binds each database event code to the
 * runner object that handles it. The single instance is created lazily by getInstance, and its
 * constructor registers every runner with the shared event manager. initial closes any open
 * helpers and looks for an existing database file named after the user. If one exists, it reads
 * that file's table names into the static tableNames list, then builds a second helper for the
 * database named with the "_Encrypt" suffix. When that second database is first created, its
 * onCreate rebuilds a table for each remembered name it recognises, so tableNames must be filled
 * before that helper is opened.
 */
package com.garbenor.im;

import android.content.Context;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.DatabaseManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.presenter.DatabaseUpdatePresenter;
import com.garbenor.im.db.CancelTopRecentChatRunner;
import com.garbenor.im.db.CheckMessageIsExistRunner;
import com.garbenor.im.db.CommentDeleteRunner;
import com.garbenor.im.db.CommentReadRunner;
import com.garbenor.im.db.CommentSaveRunner;
import com.garbenor.im.db.DeleteFileItemRunner;
import com.garbenor.im.db.DeleteMessageRunner;
import com.garbenor.im.db.DeleteRecentChatRunner;
import com.garbenor.im.db.DeleteRevokeMessageRunner;
import com.garbenor.im.db.DeleteWhitelistValidateRunner;
import com.garbenor.im.db.EmotionDeleteRunner;
import com.garbenor.im.db.EmotionReadByIconRunner;
import com.garbenor.im.db.EmotionReadCountRunner;
import com.garbenor.im.db.EmotionReadRunner;
import com.garbenor.im.db.EmotionSaveRunner;
import com.garbenor.im.db.MessageColumnCheck;
import com.garbenor.im.db.MessageSaveRunner;
import com.garbenor.im.db.MomentsDeleteRunner;
import com.garbenor.im.db.MomentsReadRunner;
import com.garbenor.im.db.MomentsSaveRunner;
import com.garbenor.im.db.MomentsTableCheck;
import com.garbenor.im.db.MomentsUnSendRunner;
import com.garbenor.im.db.ReadFirstMessageRunner;
import com.garbenor.im.db.ReadFolderRunner;
import com.garbenor.im.db.ReadLastMessageRunner;
import com.garbenor.im.db.ReadMessageByDateRunner;
import com.garbenor.im.db.ReadMessageByIdRunner;
import com.garbenor.im.db.ReadMessageCountRunner;
import com.garbenor.im.db.ReadMessageIdRunner;
import com.garbenor.im.db.ReadMessageRunner;
import com.garbenor.im.db.ReadMessageUnreadIdRunner;
import com.garbenor.im.db.ReadPhotosMessageRunner;
import com.garbenor.im.db.ReadRecentChatByIdRunner;
import com.garbenor.im.db.ReadRecentChatRunner;
import com.garbenor.im.db.ReadWhitelistValidateRunner;
import com.garbenor.im.db.SaveMessageIdRunner;
import com.garbenor.im.db.SaveRecentChatRunner;
import com.garbenor.im.db.SaveToFolderRunner;
import com.garbenor.im.db.SaveTopRecentChatRunner;
import com.garbenor.im.db.SaveWhitelistValidateRunner;
import com.garbenor.im.db.SetSyncMsgReadedRunner;
import com.garbenor.im.db.SystemNotifyDeleteRunner;
import com.garbenor.im.db.SystemNotifyReadByIdRunner;
import com.garbenor.im.db.SystemNotifyReadRunner;
import com.garbenor.im.db.SystemNotifySaveRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Singleton that adds the per-user open, table-scan and close steps on top of DatabaseManager,
 * filling and closing the helper fields mDBHelper, mEncryptDBHelper and mUnEncryptDBHelper that it
 * uses.
 */
public class IMDatabaseManager extends DatabaseManager{
	
	/**
	 * Built on the first getInstance call and reused afterwards; because the constructor does the
	 * registration, no runner is bound until that first call.
	 */
	private static IMDatabaseManager sInstance;
	
	/**
	 * Backing list reused by every getTableName call; it is cleared at the start of each scan, so
	 * any caller holding a returned list sees it change on the next scan.
	 */
	public static List<String> tableNameslist = new ArrayList<String>();
	/**
	 * Table names of the user's existing plain database, or null when initial found no file; the
	 * encrypted helper's onCreate reads it to decide which tables to build. After a scan it is the
	 * same object as tableNameslist.
	 */
	public static List<String> tableNames;
	/**
	 * User id from the latest initial call, which is also the plain database's file name.
	 */
	public static String username;
	
	/**
	 * Returns the single instance, building it and so registering all runners the first time.
	 */
	public static IMDatabaseManager getInstance(){
		if(sInstance == null){
			sInstance = new IMDatabaseManager();
		}
		return sInstance;
	}
	
	/**
	 * Binds each event code to a fresh runner in the shared AndroidEventManager; each code appears
	 * once here.
	 */
	private IMDatabaseManager(){
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveToFolder, new SaveToFolderRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadFolder, new ReadFolderRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteFileItem, new DeleteFileItemRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveMessage, new MessageSaveRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMessageCount, new ReadMessageCountRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteMessage, new DeleteMessageRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteRevokeMessage, new DeleteRevokeMessageRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadLastMessage, new ReadLastMessageRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMessage, new ReadMessageRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMessageByMsgId, new ReadMessageByIdRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.CHECK_MAG_IS_EXIST, new CheckMessageIsExistRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadPhotosMessage, new ReadPhotosMessageRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadRecentChat, new ReadRecentChatRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveRecentChat, new SaveRecentChatRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteRecentChat, new DeleteRecentChatRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_MessageColumnCheck, new MessageColumnCheck());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveTopRecentChat, new SaveTopRecentChatRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_CancelTopRecentChat, new CancelTopRecentChatRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadWhitelistValidate, new ReadWhitelistValidateRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveWhitelistValidate, new SaveWhitelistValidateRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteWhitelistValidate, new DeleteWhitelistValidateRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveMessageId,new SaveMessageIdRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMessageId,new ReadMessageIdRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveMoments, new MomentsSaveRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteMoments, new MomentsDeleteRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMoments, new MomentsReadRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_MomentsTableCheck, new MomentsTableCheck());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_MomentsUnSend, new MomentsUnSendRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveComments, new CommentSaveRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteComments, new CommentDeleteRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadComments, new CommentReadRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadRecentChatById, new ReadRecentChatByIdRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMsgUnreadCountId, new ReadMessageUnreadIdRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.SAVA_SYSTEM_NOTIFY, new SystemNotifySaveRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.READ_SYSTEM_NOTIFY, new SystemNotifyReadRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DELETE_SYSTEM_NOTIFY, new SystemNotifyDeleteRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.READ_SYSTEM_NOTIFY_BY_ID, new SystemNotifyReadByIdRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.SYNC_SETMSG_READED, new SetSyncMsgReadedRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.SAVE_DB_EMOTION, new EmotionSaveRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.READ_DB_EMOTION, new EmotionReadRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DELETE_DB_EMOTION, new EmotionDeleteRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.READ_EMOTION_BYICON, new EmotionReadByIconRunner());
		
		AndroidEventManager.getInstance().registerEventRunner(EventCode.READ_EMOTION_COUNT, new EmotionReadCountRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadMessageByDate, new ReadMessageByDateRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadFirstMessage, new ReadFirstMessageRunner());
	}

	/**
	 * Switches storage to the given user: closes earlier helpers, scans the plain database if
	 * present, then sets up the encrypted one. nowVersion goes to both helpers; for example,
	 * version 5 against an encrypted database last at version 3 makes its onUpgrade run the
	 * presenter upgrade from 3 to 5 when it is opened.
	 */
	public void initial(Context context,String userid,int nowVersion) {
		// Closes the previous user's helpers before the fields below are replaced.
		release();

		username = userid;
		// Path in the app's database directory named exactly after the user id; only its existence
		// is checked here.
		File file = context.getDatabasePath(userid);
		// Reset so a user without a plain database does not inherit the previous user's table
		// list, which would make the encrypted onCreate build that user's tables.
		tableNames = null;
		mDBHelper = null;
		if (file.exists()) {
			mDBHelper = new DBUserHelper(
					context, userid, nowVersion);	
			// Opening the plain database lets sqlite_master be queried; the helper stays open
			// until the next release.
			SQLiteDatabase db = mDBHelper.getReadableDatabase("");
			tableNames = getTableName(db);
		}
		// Built last so tableNames is already set if onCreate runs; constructing the helper does
		// not open the database, so onCreate only runs on its first open.
		mEncryptDBHelper = new EncryptDBUserHelper(
				context, userid+"_Encrypt", nowVersion);
	}
	/**
	 * Returns every table name in the database sorted by name, skipping null names; on a query
	 * error it prints the trace and returns whatever was collected before the error, possibly an
	 * empty list.
	 */
	public List<String> getTableName(SQLiteDatabase db){
		String sql = "select name from sqlite_master where type='table' order by name ";
		Cursor cursor = null;
		tableNameslist.clear();
		try {
			cursor = db.rawQuery(sql, null);
			// The null check stops the loop at once if rawQuery gave no cursor.
			while (cursor != null && cursor.moveToNext()) {
				String name = cursor.getString(0);
				if (name != null) {
					tableNameslist.add(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs on both the success and the error path, so the cursor is closed either way.
			if(cursor != null){
				cursor.close();
			}
		}
		return tableNameslist;
	}
	/**
	 * Closes each helper that is set; the fields keep their references afterwards, and initial
	 * reassigns them.
	 */
	public void release() {
		if (mUnEncryptDBHelper != null) 
			mUnEncryptDBHelper.close();
		
		if (mDBHelper != null)
			mDBHelper.close();
		
		if(mEncryptDBHelper != null)
			mEncryptDBHelper.close();
	}
	
	/**
	 * Opens the user's existing plain database only so its table names can be read; initial builds
	 * it only when the file already exists, and its create and upgrade callbacks change no schema.
	 */
	private class DBUserHelper extends SQLiteOpenHelper {
		
		public DBUserHelper(Context context, String name, int db_version) {
			super(context, name, null, db_version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}	
	
	/**
	 * Helper for the database named user id plus "_Encrypt"; its tables are copied by name from
	 * the plain database's tableNames rather than defined on their own.
	 */
	private class EncryptDBUserHelper extends SQLiteOpenHelper {

		
		public EncryptDBUserHelper(Context context, String name, int db_version) {
			super(context, name, null, db_version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// With no plain database, tableNames is null and no tables are created here. Names
			// arrive in alphabetical order from the scan, so tables are created in that order;
			// names matching no branch, such as SQLite's own sqlite_sequence, are skipped.
			if(tableNames != null){
				for (int i = 0; i < tableNames.size(); i++) {
					// Table kind is chosen by name prefix or by exact name, checked in this order.
					// The first match wins; the exact name "msgid" is kept out of the "msg" branch.
					if(tableNames.get(i).startsWith("msg") && !tableNames.get(i).equals("msgid")){
						// Message table layout: autoid numbers the rows, and scenetype defaults to
						// 'msg' when an insert leaves it out; a scanned table msg_42, for example,
						// is rebuilt under the same name with these columns.
						String MESSAGE_BOOK = "CREATE TABLE "+tableNames.get(i)+" (autoid INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "messageid TEXT, messagetype INTEGER, scenetype TEXT DEFAULT 'msg', groupappid TEXT, groupappname TEXT, groupname TEXT, msgidofserver TEXT, vediothumb TEXT, "
								+ "userid TEXT, username TEXT, content TEXT, weburl TEXT, androidurl TEXT, iosurl TEXT, fromself INTEGER, sendtime INTEGER, extension INTEGER, "
								+ "extstring TEXT, extstring2 TEXT, markdownusing INTEGER, isgif INTEGER, latitude_x TEXT, "
								+ "longitude_y TEXT, map_scale INTEGER, location_adress TEXT, add_member_check_flag INTEGER, sendingtime INTEGER,"
								+ "m_process INTEGER, m_status TEXT, msg_isReaded INTEGER, groupid TEXT, emotionid TEXT, emotionicon TEXT);";
						db.execSQL(MESSAGE_BOOK);
					}else if(tableNames.get(i).startsWith("cts")){
						// Comment table layout for cts-prefixed names, with id as its required
						// primary key.
						String COMMENT_BOOK = "CREATE TABLE "+tableNames.get(i)+" (id INTEGER PRIMARY KEY  NOT NULL, m_id INTEGER, "
								+ "timestemp INTEGER, comment_type INTEGER, readed BOOLEAN, isfromself BOOLEAN, from_userid TEXT, "
								+ "content TEXT, r_content TEXT, from_username TEXT, to_username TEXT, to_userid TEXT);";
						db.execSQL(COMMENT_BOOK);
					}else if(tableNames.get(i).startsWith("mts")){
						// Layout for mts-prefixed names: id must be unique but is not the primary
						// key, and rows hold sender, receiver, text and picture url fields.
						String COMMENT_SAVE_BOOK = "CREATE TABLE "+tableNames.get(i)+" (id INTEGER UNIQUE, "
								+ "uuid TEXT, userid TEXT, username TEXT, content TEXT, fromself BOOLEAN, sendsuccess BOOLEAN, "
								+ "releasetime INTEGER, timestemp INTEGER, momenttype TEXT, receivertype TEXT, receiverid TEXT, receivername TEXT, "
								+ "extstring TEXT, extstring2 TEXT, picurl TEXT);";
						db.execSQL(COMMENT_SAVE_BOOK);
					}else if(tableNames.get(i).equals("folder")){
						// The folder table keeps one row per file path.
						String FOLDER_BOOK = "CREATE TABLE folder (path TEXT PRIMARY KEY, name TEXT, filetype INTEGER);";
						db.execSQL(FOLDER_BOOK);
					}else if(tableNames.get(i).startsWith("trc")){
						// trc-prefixed tables keep one row per userid with a single updatetime.
						String TOPRECENT_CHAT_BOOK = "CREATE TABLE "+tableNames.get(i)+" ( userid TEXT PRIMARY KEY,"
								+ "updatetime INTEGER);";
						db.execSQL(TOPRECENT_CHAT_BOOK);
					}else if(tableNames.get(i).equals("msgid")){
						// msgid has one id column and no key, so duplicate ids are allowed.
						String MESSAGEID_BOOK = "CREATE TABLE msgid (id TEXT);";
						db.execSQL(MESSAGEID_BOOK);
					}else if(tableNames.get(i).equals("recentchat")){
						// recentchat keeps one row per userid, with its unread count and draft
						// text.
						String RECENT_BOOK = "CREATE TABLE recentchat (userid TEXT PRIMARY KEY, name TEXT, content TEXT, "
								+ "localavatar INTEGER, activitytype INTEGER, unreadcount INTEGER, updatetime INTEGER, drafttext TEXT);";
						db.execSQL(RECENT_BOOK);
					}else if(tableNames.get(i).equals("whitelist")){
						// whitelist rows are keyed by id, with the user, the reason and whether
						// the request was handled.
						String WHITELIST_B_BOOK = "CREATE TABLE whitelist (id TEXT PRIMARY KEY, userid TEXT, name TEXT, "
								+ "havedone INTEGER, datetime INTEGER, reason TEXT);";
						db.execSQL(WHITELIST_B_BOOK);
					}else if(tableNames.get(i).equals("sysnotify")){
						// sysnotify rows are keyed by id and store the related message, group,
						// user, time and check state.
						String SYSTEMNOTIFY_BOOK = "CREATE TABLE sysnotify (id TEXT PRIMARY KEY, type INTEGER, "
								+ "msg_id TEXT, group_id TEXT, group_name TEXT, user_id TEXT, user_name TEXT, date_time INTEGER, "
								+ "check_state INTEGER, content TEXT);";
						db.execSQL(SYSTEMNOTIFY_BOOK);
					}
				}
			}
		}

		/**
		 * Sends an increase, or an equal version, to the presenter's onUpgrade and a lower new
		 * version to onDowngrade; for example, old 4 and new 2 lead to onDowngrade(db, 4, 2).
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    DatabaseUpdatePresenter mdup = new DatabaseUpdatePresenter();
			// 升级
			if(newVersion>=oldVersion)
		        mdup.onUpgrade(db, oldVersion, newVersion);
		    else { // downgrade
		        mdup.onDowngrade(db, oldVersion, newVersion);
		    }
		}
	}
}
