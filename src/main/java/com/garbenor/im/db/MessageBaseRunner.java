/*
 * Shared base of the message runners: they use the per-user encrypted database, and each
 * conversation's messages go in a table of their own, built by createTableSql(String).
 */
package com.garbenor.im.db;

import android.text.TextUtils;

/**
 * Messages live in one table per conversation, "msg" plus the conversation id with "-", "{",
 * "}" and "." removed and "@" turned into "_"; callers pass the name to createTableSql(String).
 */
public abstract class MessageBaseRunner extends DBBaseRunner {

	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	@Override
	protected String createTableSql() {
		// No single message table exists, so the runners call createTableSql(String) with the
		// conversation's table name instead.
		return null;
	}

	protected String createTableSql(String strTableName) {
		// messageid is not unique here; MessageSaveRunner's update-then-insert keeps one row per
		// message, and autoid keeps insertion order.
		return "CREATE TABLE " + strTableName + " (autoid INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "messageid TEXT, messagetype INTEGER, scenetype TEXT DEFAULT 'msg', groupappid TEXT, groupappname TEXT, groupname TEXT, msgidofserver TEXT, vediothumb TEXT, "
				+ "userid TEXT, username TEXT, content TEXT, weburl TEXT, androidurl TEXT, iosurl TEXT, fromself INTEGER, sendtime INTEGER, extension INTEGER, "
				+ "extstring TEXT, extstring2 TEXT, markdownusing INTEGER, isgif INTEGER, latitude_x TEXT, "
				+ "longitude_y TEXT, map_scale INTEGER, location_adress TEXT, add_member_check_flag INTEGER, sendingtime INTEGER,"
				+ "m_process INTEGER, m_status TEXT, msg_isReaded INTEGER, groupid TEXT, emotionid TEXT, emotionicon TEXT);";
	}

	/**
	 * A null or empty id gives null. Example: "a.b@c-d" loses "-" to "a.b@cd", turns "@" into
	 * "a.b_cd", loses "." to "ab_cd", giving "msgab_cd".
	 */
	protected String getTableName(String id) {
		return TextUtils.isEmpty(id) ? null : "msg"
				+ id.replaceAll("-", "").replace("{", "").replace("}", "")
				.replace("@", "_").replace(".", "");
	}
}
