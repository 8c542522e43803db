/*
 * Reads the folder table from the per-user database and adds a FileItem for each row to the list
 * the caller passed in.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.FileItem;

import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Appends every listed file, in the order saved, to the caller's list (param 0).
 */
public class ReadFolderRunner extends FolderBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		// The caller owns the list; rows are appended without clearing it, so entries already in
		// it stay.
		List<FileItem> fileItems = (List<FileItem>) event.getParamAtIndex(0);
		try {
			Cursor cursor = db.query("folder", null, null, null, null, null, null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// Only path, name and filetype are read; the sender and sendtime columns are
					// left out.
					fileItems.add(new FileItem(cursor.getString(cursor.getColumnIndex("path")),
							cursor.getString(cursor.getColumnIndex("name")),
							cursor.getInt(cursor.getColumnIndex("filetype"))));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// A failure part-way leaves the rows read so far in the list, and no success flag is
			// set either way.
			e.printStackTrace();
		}
	}

}
