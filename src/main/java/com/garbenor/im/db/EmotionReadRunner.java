package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.improtocol.Emotion;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 读取表情数据库. Returns every stored emotion, package headers, package members and custom ones
 * alike, in the order they were saved.
 */
public class EmotionReadRunner extends EmotionBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		List<Emotion> emotionList = new ArrayList<Emotion>();
		try {
			Cursor cursor = db.query("emotion", null, null, null, null, null, null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					emotionList.add(new Emotion(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.addReturnParam(emotionList);
		event.setSuccess(true);
	}

}
