/*
 * Reads the newest messages of a conversation, skipping rows with message type 10, and returns
 * their server message ids. Param 0 is the conversation id and param 1 is how many messages to
 * read.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.im.XMessage;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 读取指定会话最近若干条消息,返回最早与最新一条的服务器消息ID
 *
 */
public class ReadMessageUnreadIdRunner extends MessageBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {

		String userId = (String)event.getParamAtIndex(0);
		List<XMessage> listMsgs = new ArrayList<XMessage>();
	
		int unreadCount = (Integer)event.getParamAtIndex(1);
		// The rows come newest first by autoid, starting at offset 0, with at most unreadCount of
		// them.
		Cursor cursor = db.query(getTableName(userId), null, "messagetype != 10", null, null, null, "autoid DESC", "0," + unreadCount);
		managerCursor(cursor);
		if (cursor != null && cursor.moveToFirst()) {
			do{
				GCMessage m = new GCMessage(cursor);
				listMsgs.add(m);
			}while(cursor.moveToNext());
		}
		
		// The last entry is the oldest row read, so its server id is returned first, followed by
		// the newest. An empty result has no index size()-1, so at least one row must match.
		event.addReturnParam(listMsgs.get(listMsgs.size()-1).getMsgIdOfServer());
		event.addReturnParam(listMsgs.get(0).getMsgIdOfServer());
	}


}
