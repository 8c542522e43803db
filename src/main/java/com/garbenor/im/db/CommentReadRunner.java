/*
 * Fills the list held in DBReadCommentsParam rather than returning results, and the second event
 * param picks the query. With null, one m_id's comments are read in ascending id order. With
 * "getUnRead", unread rows are read newest first. "getUnReadAndUpdate" does the same read, then
 * marks every unread row as read. The runner uses requestExecute(true, ...), unlike the save and
 * delete runners, which pass false.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.parampool.DBReadCommentsParam;

import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CommentReadRunner extends CommentBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		DBReadCommentsParam param = (DBReadCommentsParam) event.getParamAtIndex(0);
		Object obj = event.getParamAtIndex(1);
		String userid = param.mUserId;
		String mMomentId = param.mMomentId;
		List<GComment> comments = param.mComments;
		Cursor cursor = null;
		try {
			// Any other non-null value matches no branch, so the list is left unchanged.
			if(obj == null){
				cursor = db.query(getTableName(userid), null,
						"m_id=?", new String[]{String.valueOf(mMomentId)}, null, null, "id asc", null);
				addCommentList(comments, cursor);
			}else if(obj.equals("getUnReadAndUpdate")){
				cursor = db.query(getTableName(userid), null,
						"readed=0", null, null, null, "timestemp DESC", null);
				addCommentList(comments, cursor);
				ContentValues cv = new ContentValues();
				cv.put("readed", true);
				// The update runs after the list has been filled, so the returned rows were read
				// while still unread. It uses the same readed=0 filter as the query.
				db.update(getTableName(userid), cv, "readed=0", null);
			}else if(obj.equals("getUnRead")){
				cursor = db.query(getTableName(userid), null,
						"readed=0", null, null, null, "timestemp DESC", null);
				addCommentList(comments, cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This call sits outside the try, so the cursor is still handed over when the query
		// throws; in that case it may be null.
		managerCursor(cursor);
	}

	/**
	 * Appends one GComment per row, first to last. A null or empty cursor adds nothing, and the
	 * cursor is not closed here.
	 */
	protected void addCommentList(List<GComment> comments,Cursor cursor){
		if (cursor != null && cursor.moveToFirst()) {
			do {
				GComment m = new GComment(cursor);
				comments.add(m);
			} while (cursor.moveToNext());
		}
	}

}
