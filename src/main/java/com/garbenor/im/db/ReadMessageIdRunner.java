/*
 * Checks whether a message id is already recorded in the msgid table that SaveMessageIdRunner
 * fills.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Success is set when the msgid table holds the given message id.
 */
public class ReadMessageIdRunner extends MessageIdRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		try {
			Cursor cursor = db.rawQuery("select count(*) from msgid where id=?", new String[]{String.valueOf(id)});
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				// A count of 0 sets success to false, while a query that throws leaves the flag
				// unset.
				event.setSuccess(cursor.getInt(0) > 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
