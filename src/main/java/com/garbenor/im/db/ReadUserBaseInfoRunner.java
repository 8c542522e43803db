package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.im.UserBaseInfo;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Fills the given info from its stored row. Without a row its last update time stays 0, which
 * the caller takes as a miss.
 */
public class ReadUserBaseInfoRunner extends UserBaseInfoBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		UserBaseInfo info = (UserBaseInfo) event.getParamAtIndex(0);
		try {
			Cursor cursor = db.query("userbaseinfo", null, "userid=?", new String[]{String.valueOf(info.getIMUserId())}, null, null, null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				info.setName(cursor.getString(cursor.getColumnIndex("name")));
				info.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatarurl")));
				info.setLastUpdateTime(cursor.getLong(cursor.getColumnIndex("updatetime")));
				event.setSuccess(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
