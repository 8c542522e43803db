/*
 * Loads one page of a user's moments into the caller's list, newest release first, and fills each
 * moment's comments as it goes. Params come from a DBReadMomentsParam: the page offset, the page
 * size and, for a group view, a group id. Each row is turned into a GCMoments and then passed to
 * CommentReadRunner.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.im.GCMoments;
import com.garbenor.gocom.parampool.DBReadCommentsParam;
import com.garbenor.gocom.parampool.DBReadMomentsParam;

import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MomentsReadRunner extends MomentsBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		DBReadMomentsParam param = (DBReadMomentsParam)event.getParamAtIndex(0);
		String userid = param.mUserId;
		int nReadCount = param.mReadCount;
		int nReadPosition =param.mLastPosition;
		List<GCMoments> moments = param.mMoments;

		CommentReadRunner crr = new CommentReadRunner();

		Cursor cursor = null;
		try {
			if (param.isFromGroup) {
				// The group view keeps rows whose receiverid contains the group id anywhere. LIMIT
				// "offset,count" means position 20 and count 10 reads rows 20 to 29.
				cursor = db.query(getTableName(userid), null, "receiverid like ?", new String[] { "%" + param.groupId + "%" }, null, null, "releasetime DESC", nReadPosition + "," + nReadCount);
			}else {
				cursor = db.query(getTableName(userid), null, null, null, null, null, "releasetime DESC", nReadPosition + "," + nReadCount);
			}
		}catch(Exception e){
			// A failed query leaves cursor null, so no moments are added, but success is still
			// set.
			e.printStackTrace();
		}

		managerCursor(cursor);
		if (cursor != null && cursor.moveToFirst()) {
			do{
				GCMoments m = new GCMoments(cursor);
				// The comment param's mComments is set to the list that m.getComments() returns,
				// and the comment runner writes its rows into that list. A failure there is only
				// printed, and the moment is still added.
				DBReadCommentsParam dbReadCommentsParam = new DBReadCommentsParam(userid, m.getId());
				dbReadCommentsParam.mComments = m.getComments();
				try {
					crr.onEventRun(new Event(EventCode.DB_ReadComments, new Object[] { dbReadCommentsParam }));
				} catch (Exception e) {
					e.printStackTrace();
				}
				moments.add(m);
			}while(cursor.moveToNext());
		}
		event.setSuccess(true);
	}


}
