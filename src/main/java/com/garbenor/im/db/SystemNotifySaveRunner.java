/*
 * Saves one SystemNotify, taken from event parameter 0, as an upsert: it updates the row with the
 * same id and inserts only when no row was changed.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.im.SystemNotify;

import net.sqlcipher.database.SQLiteDatabase;

public class SystemNotifySaveRunner extends SystemNotifyBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db,Event event) {
		SystemNotify sn = (SystemNotify) event.getParamAtIndex(0);
		ContentValues cv = new ContentValues();
    	cv.put("type", sn.getType());
    	cv.put("msg_id", sn.getMsgId());
    	cv.put("group_id", sn.getGroupId());
    	cv.put("group_name", sn.getGroupName());
		cv.put("user_id", sn.getUserId());
    	cv.put("user_name", sn.getUserName());
    	cv.put("date_time", sn.getDateTime());
    	cv.put("check_state", sn.getCheckState());
    	cv.put("content", sn.getContent());
    	
    	try{
    		// The id is kept out of cv for the update and is added only before an insert, so the
    		// key column is never rewritten.
    		int nRet = db.update("sysnotify",cv, "id=?", new String[]{String.valueOf(sn.getId())});
        	if(nRet <= 0){
        		cv.put("id", sn.getId());
        		safeInsert(db, "sysnotify", cv);
        	}
    	} catch(Exception e){
    		e.printStackTrace();
    		// If the update or insert throws and the table is missing, the table is created and
    		// the row inserted directly; any other failure is only printed.
    		if(!tabbleIsExist("sysnotify",db)){
    			cv.put("id", sn.getId());
    			db.execSQL(createTableSql());
    			db.insert("sysnotify", null, cv);
    		}
    	}
	}
}
