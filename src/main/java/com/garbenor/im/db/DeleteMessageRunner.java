package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 删除消息. Param 0 is the conversation id and param 1 a messageid. With no id (no params, or a
 * non-String such as the calling task) every message table is emptied; with an id and no
 * messageid the whole conversation; otherwise the one message.
 */
public class DeleteMessageRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		Object obj = event.getParamAtIndex(0);
		String id = obj instanceof String ? (String) obj : null;
		String messageId = (String) event.getParamAtIndex(1);
		try {
			if (TextUtils.isEmpty(id)) {
				// "msgid" holds received message ids, not messages, so it is kept.
				List<String> tableNames = new ArrayList<String>();
				Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name like ? and name != ?",
						new String[]{"msg%", "msgid"});
				managerCursor(cursor);
				while (cursor != null && cursor.moveToNext()) {
					tableNames.add(cursor.getString(0));
				}
				for (String tableName : tableNames) {
					db.delete(tableName, null, null);
				}
			} else if (messageId == null) {
				db.delete(getTableName(id), null, null);
			} else {
				db.delete(getTableName(id), "messageid=?", new String[]{messageId});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
