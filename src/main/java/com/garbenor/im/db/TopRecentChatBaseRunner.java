/*
 * Base for the top-recent-chat runners: each local user gets a table of userid and updatetime,
 * named from that user's id.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.gocom.GCApplication;

public abstract class TopRecentChatBaseRunner extends DBBaseRunner{

	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE " + getTableName(GCApplication.getLocalUser()) + " ( userid TEXT PRIMARY KEY,updatetime INTEGER);";
	}
	
	protected String getTableName(String id) {
		// Example: '{a-b}@x.com' becomes 'trcab_xcom', since dashes, braces and dots are removed
		// and '@' becomes '_'; an empty id gives null.
		return TextUtils.isEmpty(id) ? null : 
			   "trc" + id.replaceAll("-", "").replace("{", "").replace("}", "").replace("@", "_").replace(".", "");
	}
}
