/*
 * Looks up the newest row of one conversation's message table and hands back a GCMessage built
 * from it through the event.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 读取指定会话的最后一条消息. Returns it, or null when the conversation has none.
 *
 */
public class ReadLastMessageRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		// The read runners here pass true to requestExecute, while the two savers pass false.
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		GCMessage m = null;
		try {
			// Sorting by autoid descending with a limit of "1" picks only the row with the largest
			// autoid.
			Cursor cursor = db.query(getTableName(id), null, null, null, null, null, "autoid DESC", "1");
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				m = new GCMessage(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Success is set even when the query threw, so the flag alone does not tell a failed query
		// from an empty conversation.
		event.addReturnParam(m);
		event.setSuccess(true);
	}

}
