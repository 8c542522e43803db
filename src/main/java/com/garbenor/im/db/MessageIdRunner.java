/*
 * Base for runners that use the msgid table, a single TEXT column kept in the IM database.
 */
package com.garbenor.im.db;

public abstract class MessageIdRunner extends DBBaseRunner{

	@Override
	protected boolean useIMDatabase() {
		return true;
	}
	
	@Override
	protected String createTableSql(){
		return "CREATE TABLE msgid (id TEXT);";
	}

}
