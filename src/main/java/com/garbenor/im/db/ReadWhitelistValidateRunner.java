/*
 * Reads every whitelist validation row, newest datetime first, and returns them as a list of
 * WhitelistValidate objects.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.WhitelistValidate;

import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ReadWhitelistValidateRunner extends WhitelistValidateBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		List<WhitelistValidate> whitelistValidate = 
				new LinkedList<WhitelistValidate>();
			// There is no filter or limit, so the whole table is loaded into memory.
			Cursor cursor = db.query("whitelist", null, null, null, null, null, "datetime DESC");
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					whitelistValidate.add(new WhitelistValidate(cursor));
				}while(cursor.moveToNext());
			}
		// An empty table still returns an empty list, never null.
		event.addReturnParam(whitelistValidate);
		event.setSuccess(true);
	}

}
