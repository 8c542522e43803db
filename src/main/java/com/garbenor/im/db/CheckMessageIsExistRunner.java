/*
 * Reports through the event's success flag whether a message is already stored in its
 * conversation's table, reading the per-user encrypted database.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.im.XMessage;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 检查消息是否已保存. Success is set when the message's conversation table holds its messageid.
 *
 */
public class CheckMessageIsExistRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		XMessage m = (XMessage) event.getParamAtIndex(0);
		try {
			Cursor cursor = db.rawQuery("select count(*) from " + getTableName(m.getOtherSideId()) + " where messageid=?",
					new String[]{String.valueOf(m.getId())});
			// The cursor is closed by requestExecute once onExecute returns, so it is not closed
			// here.
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				// Success is set only when the count row comes back; a missing conversation table
				// makes the query throw, and success is then never set here.
				event.setSuccess(cursor.getInt(0) > 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
