/*
 * Saves one GComment into the local user's cts table, creating the table when needed. It counts
 * the rows carrying the comment's id, then inserts when there are none and updates otherwise. If
 * the insert fails because the table does not exist, the table is created and the insert is tried
 * again.
 */
package com.garbenor.im.db;

import android.content.ContentValues;
import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.GComment;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CommentSaveRunner extends CommentBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected String createTableSql() {
		return null;
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		final GComment cm = (GComment)event.getParamAtIndex(0);
		String strTableName = getTableName(GCApplication.getLocalUser());
		// A null or empty local user gives a null table name, and nothing is written.
		if(!TextUtils.isEmpty(strTableName)){
			Cursor cursor = null;
			int count = 0;
			// The count runs only when the table exists; otherwise cursor stays null, which forces
			// the insert path.
			if(tabbleIsExist(strTableName, db)){
				cursor = db.rawQuery("select count(*) from " + strTableName + " where id=?", new String[]{String.valueOf(cm.getId())});
				if(cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				cursor.close();
			}
			managerCursor(cursor);
			ContentValues cv = cm.getSaveContentValues();
			long lRet = -1;
			if(cursor == null || count == 0){
				try{
					// Exceptions from insertOrThrow are swallowed, leaving lRet at -1 as the
					// failure signal.
					lRet = db.insertOrThrow(strTableName, null, cv);
				}catch(Exception e){}
				if(lRet == -1){
					// Only a missing table is handled. If the insert failed for any other reason,
					// the comment is not saved.
					if(!tabbleIsExist(strTableName, db)){
						db.execSQL(createTableSql(strTableName));
						db.insert(strTableName, null, cv);
					}
				}
			}else{
				// An empty ContentValues skips the update.
				if(cv.size() > 0){
					db.update(strTableName, cv, "id=?", new String[]{String.valueOf(cm.getId())});
				}
			}
		}
	}

}
