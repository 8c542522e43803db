/*
 * Deletes system notifications from the sysnotify table: only the row whose id is event parameter
 * 0, or every row when that id is null or empty.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

public class SystemNotifyDeleteRunner extends SystemNotifyBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db,Event event) {
		String msgId = (String) event.getParamAtIndex(0);
		if(TextUtils.isEmpty(msgId)){
			db.delete("sysnotify", null, null);
		}else{
			db.delete("sysnotify", "id=?", new String[]{msgId});
		}
	}
}
