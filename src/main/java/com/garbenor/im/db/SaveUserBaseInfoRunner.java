/*
 * Upserts a user's name and avatar URL into userbaseinfo with the current time. It tries an update
 * by user id first and inserts only when no row changed.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.im.UserBaseInfo;

import net.sqlcipher.database.SQLiteDatabase;

public class SaveUserBaseInfoRunner extends UserBaseInfoBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		UserBaseInfo info = (UserBaseInfo)event.getParamAtIndex(0);
		ContentValues cv = new ContentValues();
		cv.put("name", info.getName());
		cv.put("avatarurl", info.getAvatarUrl());
		cv.put("updatetime", System.currentTimeMillis());
		try {
			int nRet = db.update("userbaseinfo", cv, "userid=?", new String[]{String.valueOf(info.getIMUserId())});
			// A zero count means no row has that user id yet, so the id is added to the values
			// before inserting.
			if(nRet <= 0){
				cv.put("userid", info.getIMUserId());
				safeInsert(db, "userbaseinfo", cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When the update throws because the table is missing, the table is created and the
			// row inserted directly. If the table does exist, the failure is only printed.
			if(!tabbleIsExist("userbaseinfo", db)){
				cv.put("userid", info.getIMUserId());
				db.execSQL(createTableSql());
				db.insert("userbaseinfo", null, cv);
			}
		}
	}

}
