/*
 * Removes pinned recent-chat rows from the local user's table, then calls TopRecentChatManager
 * with the same id and type so the manager can mirror the change.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.TopRecentChatManager;

import net.sqlcipher.database.SQLiteDatabase;

public class CancelTopRecentChatRunner extends TopRecentChatBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		String type = (String)event.getParamAtIndex(1);
		// "deleteTable" empties the table but keeps it; any other type deletes the rows for that
		// userid.
		if("deleteTable".equals(type)){
			db.delete(getTableName(GCApplication.getLocalUser()), null, null);
		}else{
			db.delete(getTableName(GCApplication.getLocalUser()), "userid=?", new String[]{String.valueOf(id)});
		}
		TopRecentChatManager.getInstance().deleteTopRecent(id, type);
	}

}
