package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

public class MomentsDeleteRunner extends MomentsBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String userid = (String) event.getParamAtIndex(0);
		String momentId = (String) event.getParamAtIndex(1);
		String uuid = (String) event.getParamAtIndex(2);
		try {
			// A sent moment is deleted by its id. An empty id means a moment never sent, which is
			// found by its UUID.
			if (!TextUtils.isEmpty(momentId)) {
				db.delete(getTableName(userid), "id=?", new String[]{momentId});
			} else {
				db.delete(getTableName(userid), "uuid=?", new String[]{String.valueOf(uuid)});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
