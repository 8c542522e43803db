package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 保存消息到其会话的消息表
 *
 */
public class MessageSaveRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		GCMessage m = (GCMessage) event.getParamAtIndex(0);
		// The table is the conversation's, the same id the recent chat and the chat screen use.
		String strTableName = getTableName(m.getOtherSideId());
		// Only the columns set on the message are written; an empty set skips the save.
		ContentValues cv = m.getSaveContentValues();
		if (cv.size() > 0) {
			try {
				// Upsert keyed by messageid: messageid is added only when no row was updated.
				int nRet = db.update(strTableName, cv, "messageid=?", new String[]{String.valueOf(m.getId())});
				if (nRet <= 0) {
					cv.put("messageid", m.getId());
					db.insertOrThrow(strTableName, null, cv);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The first message of a conversation creates its table.
				if (!tabbleIsExist(strTableName, db)) {
					cv.put("messageid", m.getId());
					db.execSQL(createTableSql(strTableName));
					db.insert(strTableName, null, cv);
				}
			}
		}
	}

}
