/*
 * Collects the local user's moments that are not yet sent into a map the caller passes as param 0.
 * Each map entry is keyed by the moment's UUID.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.GCMoments;

import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MomentsUnSendRunner extends MomentsBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String userid = GCApplication.getLocalUser();
		Map<String, GCMoments> moments = (Map<String, GCMoments>)event.getParamAtIndex(0);
		
		try {
			// No limit is set, so every unsent row is read, newest release first.
			Cursor cursor = db.query(getTableName(userid), null, "sendsuccess=0", null, null, null, "releasetime DESC", null);
			managerCursor(cursor);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					GCMoments m = new GCMoments(cursor);
					// A repeated UUID keeps the later row, which is the older moment because of
					// the DESC order.
					moments.put(m.getUUID(), m);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			// Query or parse errors are printed; the map keeps whatever was added before the
			// failure, and success is still set.
			e.printStackTrace();
		}
		event.setSuccess(true);
	}

}
