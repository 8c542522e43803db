/*
 * Records pinned recent chats and updates their times in the local user's table of pinned chats,
 * keeping TopRecentChatManager in step. Param 0 selects the action, param 1 is a RecentChat, param
 * 2 a change type, and param 3 an optional list of Top entries.
 */
package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.im.TopRecentChatManager;
import com.garbenor.gocom.improtocol.Top;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class SaveTopRecentChatRunner extends TopRecentChatBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String flag = (String) event.getParamAtIndex(0);
		RecentChat recentChat = (RecentChat)event.getParamAtIndex(1);
		String type = (String)event.getParamAtIndex(2);
		List<Top> topList = (List<Top>) event.getParamAtIndex(3);
		ContentValues cv = new ContentValues();
		// flag must not be null, because equals is called on it. Any value other than msg,
		// chatinfo or rcm does nothing.
		if (flag.equals("msg")||flag.equals("chatinfo")) {
			
			if(topList != null){
				for (Top top : topList) {
					RecentChat rc = RecentChatManager.getInstance().getRecentChat(top.getSid());
					// A pinned chat with no RecentChat entry is stored with update time 0.
					long time = 0L;
					if (rc!=null) {
						time = rc.getTime();
					}
					// The same ContentValues is reused on each pass. Each put replaces the
					// previous userid and updatetime, so every insert carries only the current
					// Top's values.
					cv.put("userid", top.getSid());
					cv.put("updatetime", time);
					safeInsert(db, getTableName(GCApplication.getLocalUser()), cv);
					TopRecentChatManager.getInstance().addTopRecent(top.getSid());
				}
			}else{
				// Without a Top list, the single RecentChat from param 1 is pinned instead, so it
				// must not be null here.
				cv.put("userid", recentChat.getId());
				cv.put("updatetime", recentChat.getTime());
				safeInsert(db, getTableName(GCApplication.getLocalUser()), cv);
				TopRecentChatManager.getInstance().addTopRecent(recentChat.getId());
			}
		} else if (flag.equals("rcm")) {
			cv.put("updatetime", recentChat.getTime());
			// rcm only updates an existing row; a chat that is not pinned gains no row.
			db.update(getTableName(GCApplication.getLocalUser()), cv, "userid=?", new String[]{String.valueOf(recentChat.getId())});
			if("draft".equals(type)){
				// The draft event fires after the update, so listeners that read the table see the
				// new time.
				AndroidEventManager.getInstance().runEvent(EventCode.RecentChatDraftChanged);
			}
		}
	}
}
