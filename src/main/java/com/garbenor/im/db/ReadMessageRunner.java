/*
 * Appends a page of a conversation's messages to the caller's list, in storage order by autoid.
 * The page is described by a DBReadMessageParam, and param 1 chooses whether the page is read
 * forward or backward from the given position.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.XMessage;

import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 从数据库读取指定会话的若干条消息
 *
 */
public class ReadMessageRunner extends MessageBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		
		DBReadMessageParam param = (DBReadMessageParam)event.getParamAtIndex(0);
		boolean isPullDown = (Boolean) event.getParamAtIndex(1);
		String id = param.mId;
		int fromType = param.mFromType;
		int nReadPosition = param.mReadPosition;
		int nReadCount = param.mReadCount;
		List<XMessage> messages = param.mMessages;

		// Without pull-down, the page starts at the read position and runs forward.
		int nStartPosition = nReadPosition;
		if(isPullDown){
			// Pull-down reads the page that ends at the read position. With position 25 and count
			// 10, the start is 16 and rows 16 to 25 are read. With position 4 and count 10, the
			// start would be -5, so it is clamped to 0 and the count becomes 5.
			nStartPosition = nReadPosition - nReadCount + 1;
			if(nStartPosition < 0){
				nReadCount = nReadPosition + 1;
				nStartPosition = 0;
			}
		}

		Cursor cursor = db.query(getTableName(id), null, null, null, null, null, "autoid ASC", nStartPosition + "," + nReadCount);
		managerCursor(cursor);
		if (cursor != null && cursor.moveToFirst()) {
			do{
				GCMessage m = new GCMessage(cursor);
				m.setFromType(fromType);
				// For any fromType other than 1, the conversation id is stored as the message's
				// group id.
				if(fromType!=1){
					m.setGroupId(id);
				}
				messages.add(m);
			}while(cursor.moveToNext());
		}
	}
}
