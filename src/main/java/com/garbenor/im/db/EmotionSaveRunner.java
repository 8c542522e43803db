/*
 * Saves each Emotion in the list param into the emotion table: it updates by emotion_id, inserts
 * when no row changed, and creates the table when the update throws and the table is missing.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.gocom.improtocol.Emotion;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class EmotionSaveRunner extends EmotionBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	public void onExecute(SQLiteDatabase db, Event event) {

		// The list must be non-null, since iterating null throws.
		List<Emotion> emotionList = (List<Emotion>) event.getParamAtIndex(0);
		for(Emotion emotion:emotionList){
		ContentValues cv = new ContentValues();
		cv.put("emotion_id",
				emotion.getId());
		cv.put("emotion_icon",
				emotion.getIcon());
		cv.put("emotion_name",
				emotion.getName());

		cv.put("emotion_type",
				emotion.getType());
		cv.put("emotion_message_type",
				emotion.getEmotionType());
		cv.put("emotion_description",
				emotion.getDescription());
		cv.put("emotion_subscriped",
				emotion.getSubscribed());
		cv.put("emotion_fromid",
				emotion.getFromId());
		cv.put("emotion_count",
				emotion.getTotalCount());

		cv.put("emotion_firstid",
				emotion.getFirstId());
		cv.put("emotion_lastid",
				emotion.getLastId());
		cv.put("emotion_packageid",
				emotion.getPackageId());


		try {
			// The update comes first so that an existing emotion_id keeps one row; the table has
			// no key that would prevent a duplicate insert.
			int nRet = db.update("emotion", cv,
					"emotion_id=?", new String[]{String.valueOf(emotion.getId())});
			// Zero updated rows means the emotion is new, so it is inserted through safeInsert.
			if (nRet <= 0) {
				cv.put("emotion_id",
						emotion.getId());
				safeInsert(db, "emotion", cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When the table exists, an update exception simply skips this emotion.
			if (!tabbleIsExist("emotion", db)) {
				cv.put("emotion_id",
						emotion.getId());
				db.execSQL(createTableSql());
				db.insert("emotion", null, cv);
			}
		}
}
	}

}
