/*
 * Records a message id in the msgid table so that ReadMessageIdRunner can later find it.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stores one message id in the msgid table.
 */
public class SaveMessageIdRunner extends MessageIdRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		// No check for an existing id is made first, so a repeated id is handled by safeInsert and
		// the table.
		safeInsert(db, "msgid", cv);
	}

}
