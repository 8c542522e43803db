/*
 * Looks up the first row the query returns for a conversation (param 0) and returns that message's
 * send time as a date string from DateUtils.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.utils.DateUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ReadFirstMessageRunner extends MessageBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String)event.getParamAtIndex(0);
		String sql = "select * from "+ getTableName(id) + " limit 1";
		// rawQuery is not wrapped in a try, so a missing table raises an exception out of
		// onExecute.
		Cursor cursor = db.rawQuery(sql, null);
		managerCursor(cursor);
		String firstMsgDate = null;
		if (cursor != null && cursor.moveToFirst()) {
				GCMessage m = new GCMessage(cursor);
				firstMsgDate = DateUtils.getDate(m.getSendTime());
		}
		
		event.setSuccess(true);
		// firstMsgDate stays null for an empty table but is still added, so callers always find
		// exactly one return param.
		event.addReturnParam(firstMsgDate);
	}

}
