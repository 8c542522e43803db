/*
 * Base for runners on the recentchat table in the IM database. userid is the primary key, so each
 * chat has at most one row.
 */
package com.garbenor.im.db;

public abstract class RecentChatBaseRunner extends DBBaseRunner{

	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE recentchat (userid TEXT PRIMARY KEY, name TEXT, content TEXT, localavatar INTEGER, activitytype INTEGER, unreadcount INTEGER, updatetime INTEGER, drafttext TEXT);";
	}

}
