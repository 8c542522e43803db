/*
 * Finds one message in a conversation sent on a given day. Param 0 is the conversation id and
 * param 1 is a date string; the result is returned as a GCMessage or as null.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.utils.DateUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ReadMessageByDateRunner extends MessageBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String)event.getParamAtIndex(0);
		String date = (String)event.getParamAtIndex(1);
		// The day's bounds are built by appending 00:00:00 and 23:59:59 to the date. DateUtils
		// turns these into values that are pasted into the SQL text.
		String dateFistTime = DateUtils.stringtoLong(date+" 00:00:00");
		String dateLastTime = DateUtils.stringtoLong(date+" 23:59:59");
		// BETWEEN includes both ends, so messages sent in the last second of the day still match.
		String sql = "select * from "+ getTableName(id) + " where sendtime between "+dateFistTime+" and "+dateLastTime + " limit 1";
		Cursor cursor = db.rawQuery(sql, null);
		managerCursor(cursor);
		if (cursor != null && cursor.moveToFirst()) {
				GCMessage gcm = new GCMessage(cursor);
				event.addReturnParam(gcm);
		}else{
			// A null return param is added when nothing matches, so the caller always gets one
			// entry.
			event.addReturnParam(null);
		}
		
		event.setSuccess(true);
	}

}
