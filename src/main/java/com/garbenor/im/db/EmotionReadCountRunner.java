/*
 * Counts the rows of the emotion table whose type is "custom" and returns that count through the
 * event.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Returns, as an Integer, how many custom emotions the user has added.
 */
public class EmotionReadCountRunner extends EmotionBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		int count = 0;
		try {
			Cursor cursor = db.rawQuery("select count(*) from emotion where emotion_message_type=?", new String[]{"custom"});
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The count is returned and success is set even when the query threw, in which case the
		// count stays 0.
		event.addReturnParam(count);
		event.setSuccess(true);
	}

}
