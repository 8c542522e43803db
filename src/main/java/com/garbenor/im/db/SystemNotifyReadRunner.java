/*
 * Reads every row of the sysnotify table, newest date_time first, and builds a SystemNotify from
 * each cursor row. The list goes back as the event's return parameter.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.im.SystemNotify;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SystemNotifyReadRunner extends SystemNotifyBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db,Event event) {
		List<SystemNotify> snList = new ArrayList<SystemNotify>();
		Cursor cursor = db.query("sysnotify", null, null, null, null, null, "date_time DESC");
		managerCursor(cursor);
		if(cursor != null && cursor.moveToFirst()){
			do{
				snList.add(new SystemNotify(cursor));
			}while(cursor.moveToNext());
		}
		// A null cursor or an empty table still returns an empty list.
		event.addReturnParam(snList);
	}
}
