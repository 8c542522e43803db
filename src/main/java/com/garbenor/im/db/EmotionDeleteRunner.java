/*
 * Deletes entries from the emotion table for each Emotion in a list param. When the list is null,
 * the second param is checked instead, and "deleteTable" clears the table.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.gocom.improtocol.Emotion;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class EmotionDeleteRunner extends EmotionBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		List<Emotion> emotionlist = (List<Emotion>) event.getParamAtIndex(0);
		if(emotionlist!=null){
		for(Emotion emotion:emotionlist){
			// An emotion with an empty id wipes every row, which empties the table for the rest of
			// the loop.
			if(TextUtils.isEmpty(emotion.getId())){
				db.delete("emotion", null, null);
			} else {
				// Deleting by both columns removes the row with that id and every row whose
				// package id equals it.
				db.delete("emotion", "emotion_id=?", new String[]{emotion.getId()});
				db.delete("emotion", "emotion_packageid=?", new String[]{emotion.getId()});
			}
		}
		}else{
			String tag = (String)event.getParamAtIndex(1);
			if("deleteTable".equals(tag)){
				db.delete("emotion", null, null);
				// Success is set only on this path.
				event.setSuccess(true);
			}
		}
	}

}
