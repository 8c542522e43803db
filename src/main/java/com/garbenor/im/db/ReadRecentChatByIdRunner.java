/*
 * Looks up a single recent chat by its userid. It reuses onEventRun and the row mapping of
 * ReadRecentChatRunner, so only the query differs.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.RecentChat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Returns the recent chat with the given id, or null when there is none.
 */
public class ReadRecentChatByIdRunner extends ReadRecentChatRunner {

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		RecentChat rc = null;
		try {
			Cursor cursor = db.query("recentchat", null, "userid=?", new String[]{String.valueOf(id)}, null, null, null);
			managerCursor(cursor);
			// Only the first matching row is read; any further rows with the same userid are
			// ignored.
			if (cursor != null && cursor.moveToFirst()) {
				rc = readRecentChat(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.addReturnParam(rc);
		event.setSuccess(true);
	}

}
