package com.garbenor.im.db;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 删除被撤回的消息. Param 0 is the conversation id, param 1 the revoked message's server id
 * (the revoke's target).
 */
public class DeleteRevokeMessageRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String id = (String) event.getParamAtIndex(0);
		String msgIdOfServer = (String) event.getParamAtIndex(1);
		try {
			db.delete(getTableName(id), "msgidofserver=?", new String[]{String.valueOf(msgIdOfServer)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
