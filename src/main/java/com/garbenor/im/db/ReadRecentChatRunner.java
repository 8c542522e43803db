/*
 * Loads the rows of the recentchat table into RecentChat objects and returns them through the
 * event as one list. readRecentChat maps a single cursor row and is shared with
 * ReadRecentChatByIdRunner, which overrides only onExecute.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.RecentChat;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Returns every recent chat, most recently updated first. The list is empty, never null, when
 * there are none.
 */
public class ReadRecentChatRunner extends RecentChatBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		List<RecentChat> recentChats = new ArrayList<RecentChat>();
		try {
			Cursor cursor = db.query("recentchat", null, null, null, null, null, "updatetime DESC");
			managerCursor(cursor);
			// moveToFirst guards the do-while, so an empty table adds nothing. A query that throws
			// midway returns the rows read so far, and success is still set.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					recentChats.add(readRecentChat(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.addReturnParam(recentChats);
		event.setSuccess(true);
	}

	/**
	 * Builds a recent chat from the cursor's current row.
	 */
	protected RecentChat readRecentChat(Cursor cursor) {
		// Reads only the cursor's current row and never moves it; the caller owns the iteration.
		// Columns are looked up by name, so their order in the table does not matter.
		RecentChat rc = new RecentChat(cursor.getString(cursor.getColumnIndex("userid")));
		rc.setName(cursor.getString(cursor.getColumnIndex("name")));
		rc.setContent(cursor.getString(cursor.getColumnIndex("content")));
		rc.setLocalAvatar(cursor.getInt(cursor.getColumnIndex("localavatar")));
		rc.setActivityType(cursor.getInt(cursor.getColumnIndex("activitytype")));
		rc.setUnreadMessageCount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
		rc.setTime(cursor.getLong(cursor.getColumnIndex("updatetime")));
		rc.setDraftText(cursor.getString(cursor.getColumnIndex("drafttext")));
		return rc;
	}

}
