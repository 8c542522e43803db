/*
 * Saves a whitelist validation's done state, inserting a full row when no existing row is updated.
 * Param 0 is the WhitelistValidate; a non-null param 1 widens the update from one row id to every
 * row of that user.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.WhitelistValidate;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class SaveWhitelistValidateRunner extends WhitelistValidateBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		WhitelistValidate bv = (WhitelistValidate)event.getParamAtIndex(0);
		String ifUpdateAllString = (String)event.getParamAtIndex(1);
		ContentValues cv = new ContentValues();
		cv.put("havedone", bv.getIsDone());
		try {
			int nRet;
			if (ifUpdateAllString!=null) {
				nRet = db.update("whitelist", cv, "userid=?", new String[]{String.valueOf(bv.getUserId())});
			}else{
				nRet = db.update("whitelist", cv, "id=?", new String[]{String.valueOf(bv.getId())});
			}
			// When nothing was updated, the full row is inserted, stamped with the current time in
			// milliseconds.
			if(nRet <= 0){
				cv.put("id", bv.getId());
				cv.put("userid", bv.getUserId());
				cv.put("name", bv.getFromName());
				cv.put("reason", bv.getReason());
				cv.put("havedone", bv.getIsDone());
				cv.put("datetime", new Date().getTime());
				safeInsert(db, "whitelist", cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A missing table is created before the same full row is inserted directly. If the
			// table exists, the exception is only printed and nothing is saved.
			if(!tabbleIsExist("whitelist", db)){
				cv.put("id", bv.getId());
				cv.put("userid", bv.getUserId());
				cv.put("name", bv.getFromName());
				cv.put("reason", bv.getReason());
				cv.put("havedone", bv.getIsDone());
				cv.put("datetime", new Date().getTime());
				db.execSQL(createTableSql());
				db.insert("whitelist", null, cv);
			}
		}
	}

}
