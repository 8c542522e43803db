/*
 * Ensures a message table has a given column, adding it when it is missing. Param 0 is a
 * conversation id or the literal recentchat, and param 1 is the column name; requestExecute hands
 * the database back to onExecute.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 检查消息表字段是否存在
 *
 */
public class MessageColumnCheck extends MessageBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		try {
			String id = (String)event.getParamAtIndex(0);
			String columnName = (String)event.getParamAtIndex(1);
			String tableName;

			// The recentchat id is used directly as the table name and is only altered if that
			// table exists; every other id is mapped through getTableName first.
			if("recentchat".equals(id)){
				if (tabbleIsExist(id, db) && !checkColumnExists(db, id, columnName)) {
					addColumn2Table(db, id, columnName);
				}
			}else{
			    tableName = getTableName(id);
			    if (tabbleIsExist(tableName, db)) {
				    	if(!checkColumnExists(db,tableName,columnName))
				    		addColumn2Table(db, tableName, columnName,"msg");
			    } else {
			    		createTableSql(tableName);
			    }
			}

			// Reached only when no step threw; on an exception the trace is printed and success is
			// left unset.
			event.setSuccess(true);
		} catch (Exception e){
			e.printStackTrace();
		}
	}



}
