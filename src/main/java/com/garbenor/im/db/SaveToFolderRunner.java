package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Params: path, name, file type, sender, send time. A path already listed has its row replaced
 * by the new values.
 */
public class SaveToFolderRunner extends FolderBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String path = (String) event.getParamAtIndex(0);
		ContentValues cv = new ContentValues();
		cv.put("name", (String) event.getParamAtIndex(1));
		cv.put("filetype", (Integer) event.getParamAtIndex(2));
		cv.put("sender", (String) event.getParamAtIndex(3));
		cv.put("sendtime", (String) event.getParamAtIndex(4));
		try {
			// Upsert keyed by path: path is added only when no row was updated.
			int nRet = db.update("folder", cv, "path=?", new String[]{path});
			if (nRet <= 0) {
				cv.put("path", path);
				safeInsert(db, "folder", cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!tabbleIsExist("folder", db)) {
				cv.put("path", path);
				db.execSQL(createTableSql());
				db.insert("folder", null, cv);
			}
		}
	}

}
