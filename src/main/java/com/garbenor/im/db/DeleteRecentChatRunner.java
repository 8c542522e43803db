/*
 * Deletes rows for one userid from the recentchat table, or every row when the id is null or
 * empty.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

public class DeleteRecentChatRunner extends RecentChatBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		 String id = (String) event.getParamAtIndex(0);
		 if(TextUtils.isEmpty(id)){
			 db.delete("recentchat", null, null);
		 }else{
			 db.delete("recentchat", "userid=?", new String[]{id});
		 }
	}

}
