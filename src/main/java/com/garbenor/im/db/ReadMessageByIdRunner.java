package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 根据服务器消息ID读取消息. Params: conversation id, server message id, fromType. Returns the
 * message, or null when it is not stored.
 *
 */
public class ReadMessageByIdRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		String msgIdOfServer = (String) event.getParamAtIndex(1);
		int fromType = (Integer) event.getParamAtIndex(2);
		GCMessage m = null;
		try {
			Cursor cursor = db.query(getTableName(id), null, "msgidofserver=?", new String[]{String.valueOf(msgIdOfServer)}, null, null, null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				m = new GCMessage(cursor);
				m.setFromType(fromType);
				// As in ReadMessageRunner, any fromType but 1 takes the conversation id as group id.
				if (fromType != 1) {
					m.setGroupId(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.addReturnParam(m);
		event.setSuccess(true);
	}

}
