package com.garbenor.im.db;

/**
 * The userbaseinfo table lives in the public database, shared by every user of the device.
 */
public abstract class UserBaseInfoBaseRunner extends DBBaseRunner {

	@Override
	protected boolean useIMDatabase() {
		return false;
	}

	@Override
	protected String createTableSql() {
		return "CREATE TABLE userbaseinfo (userid TEXT PRIMARY KEY, name TEXT, avatarurl TEXT, updatetime INTEGER);";
	}
}
