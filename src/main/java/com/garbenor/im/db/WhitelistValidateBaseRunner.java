/*
 * Base for the whitelist runners: uses the IM database and defines the whitelist table, keyed by a
 * text id.
 */
package com.garbenor.im.db;

public abstract class WhitelistValidateBaseRunner extends DBBaseRunner{
	
	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE whitelist (id TEXT PRIMARY KEY, userid TEXT, name TEXT, havedone INTEGER," +
				" datetime INTEGER, reason TEXT);";
	}

}
