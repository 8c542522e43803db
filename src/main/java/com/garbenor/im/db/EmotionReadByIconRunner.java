/*
 * Finds a custom emotion by icon and returns it through the event's return params.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.improtocol.Emotion;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class EmotionReadByIconRunner extends EmotionBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	public void onExecute(SQLiteDatabase db, Event event) {
		String emotionIcon = (String)event.getParamAtIndex(0);
		// Only rows whose message type is "custom" match.
		String type = "custom";
		try{
			Cursor cursor = db.query("emotion", null,
					"emotion_icon=? AND emotion_message_type=?",
					new String[]{String.valueOf(emotionIcon), type}, null, null, null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				// The Emotion is built from the first matching row only.
				Emotion emotion = new Emotion(cursor);
				event.addReturnParam(emotion);
				event.setSuccess(true);
			} else {
				// When nothing matches, null is returned and success stays unset. If an exception
				// is thrown, no return param is added.
				event.addReturnParam(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
