/*
 * Shared base for the moments runners: it selects the IM database and defines one moments table
 * per user, named after that user's id.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

public abstract class MomentsBaseRunner extends DBBaseRunner{

	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	@Override
	protected String createTableSql() {
		// Returns null because moments tables are per user; the overload that takes a table name
		// supplies the schema.
		return null;
	}
	
	protected String createTableSql(String strTableName){
		return "CREATE TABLE " + strTableName + 
				" (id INTEGER UNIQUE, uuid TEXT, userid TEXT, username TEXT, content TEXT, fromself BOOLEAN, sendsuccess BOOLEAN, " +
				"releasetime INTEGER, timestemp INTEGER, momenttype TEXT, receivertype TEXT, receiverid TEXT, receivername TEXT, extstring TEXT, extstring2 TEXT, picurl TEXT);";
	}

	protected String getTableName(String id){
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		// Drops dashes, braces and dots and turns @ into an underscore, so {ab-12}@x.y becomes
		// mtsab12_xy; an empty or null id yields null.
		String strTableName = "mts" + id.replaceAll("-", "") .replace("{", "").replace("}", "")
				.replace("@", "_").replace(".", "");
		return strTableName;
		
	}
}
