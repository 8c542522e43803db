/*
 * Reads the system notices stored for one user from the sysnotify table, builds a SystemNotify
 * from each row, and returns them through the event as a list.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.im.SystemNotify;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 根据userId查询. Returns the notices of one user, newest date_time first; the list is empty,
 * never null, when there are none.
 */
public class SystemNotifyReadByIdRunner extends SystemNotifyBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String userId = (String) event.getParamAtIndex(0);
		List<SystemNotify> snList = new ArrayList<SystemNotify>();
		try {
			Cursor cursor = db.query("sysnotify", null, "user_id=?", new String[]{String.valueOf(userId)}, null, null, "date_time DESC");
			managerCursor(cursor);
			// A query that throws after some rows leaves the rows read so far in the list.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					snList.add(new SystemNotify(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike the other read runners here, this one sets no success flag; callers take the list
		// from the return params.
		event.addReturnParam(snList);
	}

}
