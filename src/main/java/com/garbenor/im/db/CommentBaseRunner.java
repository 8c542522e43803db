/*
 * Shared base for the comment runners. It points them at the IM database and builds per-user table
 * names and schema; the no-argument createTableSql returns null.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

public abstract class CommentBaseRunner extends DBBaseRunner {

	@Override
	protected String createTableSql() {
		return null;
	}

	@Override
	protected boolean useIMDatabase() {
		return true;
	}



	protected String createTableSql(String strTableName) {
		return "CREATE TABLE "
				+ strTableName
				+ " (id INTEGER PRIMARY KEY  NOT NULL, m_id INTEGER, timestemp INTEGER, comment_type INTEGER, readed BOOLEAN, isfromself BOOLEAN," +
				" from_userid TEXT, content TEXT, r_content TEXT, from_username TEXT, to_username TEXT, to_userid TEXT);";
	}

	/**
	 * Returns null for an empty id. Otherwise it strips '-', '{', '}' and '.', turns '@' into '_'
	 * and prefixes "cts", so "a.b@c" becomes "ctsab_c".
	 */
	protected String getTableName(String id) {
		return TextUtils.isEmpty(id)?null: "cts"
				+ id.replaceAll("-", "").replace("{", "").replace("}", "")
				.replace("@", "_").replace(".", "");
	}

}
