package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.FileItem;

import java.util.Collection;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Param 0 is a collection of items to unlist; when it is null, param 1 is the one path to
 * unlist.
 */
public class DeleteFileItemRunner extends FolderBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		Collection<FileItem> fileItems = (Collection<FileItem>) event.getParamAtIndex(0);
		try {
			if (fileItems != null) {
				for (FileItem fi : fileItems) {
					db.delete("folder", "path=?", new String[]{fi.getPath()});
				}
			} else {
				db.delete("folder", "path=?", new String[]{(String) event.getParamAtIndex(1)});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
