/*
 * Deletes comments from the given user's cts table, either by m_id or by comment id. The event
 * params are, in order, the user id, the comment id and the m_id.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

public class CommentDeleteRunner extends CommentBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String userid = (String) event.getParamAtIndex(0);
		String ctsId = (String) event.getParamAtIndex(1);
		String mtsId = (String) event.getParamAtIndex(2);
		try {
			// Only an empty comment id together with a non-empty m_id deletes by m_id; every other
			// combination deletes by id.
			if(TextUtils.isEmpty(ctsId)&&
					!TextUtils.isEmpty(mtsId)){
				db.delete(getTableName(userid), "m_id=?", new String[]{mtsId});
			}else{
				db.delete(getTableName(userid), "id=?", new String[]{String.valueOf(ctsId)});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
