package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.GCMoments;

import net.sqlcipher.database.SQLiteDatabase;

public class MomentsSaveRunner extends MomentsBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		GCMoments gm = (GCMoments) event.getParamAtIndex(0);
		// Always the local user's table, which the read, unsent and delete runners use too.
		String strTableName = getTableName(GCApplication.getLocalUser());
		// Only the columns set on the moment are written; an empty set skips the save.
		ContentValues cv = gm.getSaveContentValues();
		if (cv.size() > 0) {
			try {
				// Upsert keyed by id: id is added only when no row was updated.
				int nRet = db.update(strTableName, cv, "id=?", new String[]{String.valueOf(gm.getId())});
				if (nRet <= 0) {
					cv.put("id", gm.getId());
					db.insertOrThrow(strTableName, null, cv);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!tabbleIsExist(strTableName, db)) {
					cv.put("id", gm.getId());
					db.execSQL(createTableSql(strTableName));
					db.insert(strTableName, null, cv);
				}
			}
		}
	}

}
