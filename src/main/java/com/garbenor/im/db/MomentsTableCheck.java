/*
 * Rebuilds the local user's moments table when it lacks a required column. Param 0 is the column
 * name. A table that exists but is missing the column is dropped before the schema for a new one
 * is produced.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.GCApplication;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 检查动态表是否包含指定字段,不包含时删除该表
 *
 */
public class MomentsTableCheck extends MomentsBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		String columnName = (String)event.getParamAtIndex(0);
		// The table belongs to the logged-in user from GCApplication, not to any id passed in the
		// event.
		String tableName = getTableName(GCApplication.getLocalUser());

		if (tabbleIsExist(tableName, db)) {
		   	if(!checkColumnExists(db,tableName,columnName)){
			           dropTable(db, tableName);
			           createTableSql(tableName);
			}
		}else{
			createTableSql(tableName);
		}

		event.setSuccess(true);
	}
}
