/*
 * Base for the system-notification runners: selects the IM database and defines the sysnotify
 * table, keyed by a text id.
 */
package com.garbenor.im.db;

public abstract class SystemNotifyBaseRunner extends DBBaseRunner{
	
	@Override
	protected boolean useIMDatabase() {
		return true;
	}
	
	@Override
	protected String createTableSql() {
		return "CREATE TABLE sysnotify (id TEXT PRIMARY KEY, type INTEGER, msg_id TEXT, group_id TEXT, group_name TEXT," +
				" user_id TEXT, user_name TEXT, date_time INTEGER, check_state INTEGER, content TEXT);";
	}
}
