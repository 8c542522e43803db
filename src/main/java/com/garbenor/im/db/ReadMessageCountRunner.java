/*
 * Counts the rows of one conversation's message table. It reads the conversation id from a
 * DBReadMessageCountParam and writes the count back into that same object rather than adding a
 * return param.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 读取指定会话的消息条数,结果放入参数的mReturnCount
 *
 */
public class ReadMessageCountRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		DBReadMessageCountParam param = (DBReadMessageCountParam) event.getParamAtIndex(0);
		try {
			// A conversation without a table yet has no messages, so the count stays 0.
			Cursor cursor = db.rawQuery("select count(*) from " + getTableName(param.mId), null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				// count(*) always yields one row, so this is skipped only for a null cursor.
				// onExecute sets no success flag in any case.
				param.mReturnCount = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
