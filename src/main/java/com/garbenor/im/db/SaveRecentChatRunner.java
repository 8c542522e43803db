package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.im.RecentChat;

import net.sqlcipher.database.SQLiteDatabase;

public class SaveRecentChatRunner extends RecentChatBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		RecentChat rc = (RecentChat)event.getParamAtIndex(0);
		String flag = (String) event.getParamAtIndex(1);
		ContentValues cv = new ContentValues();
		try{
			if(rc != null){
			cv.put("name", rc.getName());
			cv.put("unreadcount", rc.getUnreadMessageCount());
			cv.put("updatetime", rc.getTime());
			cv.put("content", rc.getContent());
			cv.put("drafttext", rc.getDraftText());
			}else{
				cv.put("unreadcount", 0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			int nRet;
			if (rc==null) {
				nRet = db.update("recentchat", cv, null, null);
			}else{
				nRet = db.update("recentchat", cv, "userid=?", new String[]{String.valueOf(rc.getId())});
			}
			// Upsert: userid, localavatar and activitytype are written only when no row matched,
			// so existing rows keep them.
			if(nRet <= 0){
				cv.put("userid", rc.getId());
				cv.put("localavatar", rc.getLocalAvatar());
				cv.put("activitytype", rc.getActivityType());
				safeInsert(db, "recentchat", cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			// A failed write is retried by creating the table, or by adding drafttext to a table
			// that lacks it, and then inserting the row.
			if(!tabbleIsExist("recentchat", db)){
				cv.put("userid", rc.getId());
				cv.put("localavatar", rc.getLocalAvatar());
				cv.put("activitytype", rc.getActivityType());
				cv.put("drafttext", rc.getDraftText());
				db.execSQL(createTableSql());
				db.insert("recentchat", null, cv);
			}else if (!checkColumnExists(db, "recentchat", "drafttext")) {
				addColumn2Table(db, "recentchat", "drafttext");
				db.insertOrThrow("recentchat", null, cv);
			}
		}finally{
			// The draft change event fires whether or not the write succeeded.
			if("draft".equals(flag)){
				AndroidEventManager.getInstance().runEvent(EventCode.RecentChatDraftChanged);
			}
		}
	}

}
