package com.garbenor.im.db;

import android.content.ContentValues;

import com.garbenor.core.DatabaseManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.PublicDatabaseManager;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Base of the database runners. useIMDatabase picks the per-user encrypted database or the public
 * one; requestExecute opens it and hands it to onExecute, then closes every cursor the runner
 * handed to managerCursor.
 */
public abstract class DBBaseRunner implements EventManager.OnEventRunner {

	private final List<Cursor> mManagedCursors = new ArrayList<Cursor>();

	protected abstract boolean useIMDatabase();

	/**
	 * The table safeInsert creates when it finds it missing.
	 */
	protected abstract String createTableSql();

	protected abstract void onExecute(SQLiteDatabase db, Event event);

	/**
	 * Synchronized because one runner instance serves every event of its code, and the managed
	 * cursors belong to the call in progress.
	 */
	protected synchronized void requestExecute(boolean bRead, Event event) {
		SQLiteOpenHelper helper;
		String password;
		if (useIMDatabase()) {
			helper = DatabaseManager.mEncryptDBHelper;
			password = "DBKEY";
		} else {
			helper = PublicDatabaseManager.getInstance().mDBHelper;
			password = "";
		}
		SQLiteDatabase db = bRead ? helper.getReadableDatabase(password) : helper.getWritableDatabase(password);
		try {
			onExecute(db, event);
		} finally {
			for (Cursor cursor : mManagedCursors) {
				cursor.close();
			}
			mManagedCursors.clear();
		}
	}

	/**
	 * The cursor is closed when onExecute returns. A null cursor is ignored.
	 */
	protected void managerCursor(Cursor cursor) {
		if (cursor != null) {
			mManagedCursors.add(cursor);
		}
	}

	/**
	 * Inserts the row; if that fails because the table is missing, creates it with createTableSql
	 * and inserts again. Returns the row id, or -1 when nothing was inserted.
	 */
	protected long safeInsert(SQLiteDatabase db, String tableName, ContentValues cv) {
		long lRet = -1;
		try {
			lRet = db.insertOrThrow(tableName, null, cv);
		} catch (Exception e) {
			if (!tabbleIsExist(tableName, db)) {
				db.execSQL(createTableSql());
				lRet = db.insert(tableName, null, cv);
			}
		}
		return lRet;
	}

	/**
	 * 判断某一个表，在数据库中是否存在
	 */
	protected boolean tabbleIsExist(String tabbleName, SQLiteDatabase db) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? ";
			cursor = db.rawQuery(sql, new String[]{tabbleName.trim()});
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 判断是否存在这一列. Matches by substring on the table's stored CREATE text.
	 */
	protected boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?",
					new String[]{tableName, "%" + columnName + "%"});
			if (null != cursor && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Adds a TEXT column.
	 */
	protected void addColumn2Table(SQLiteDatabase db, String tableName, String columnName) {
		db.execSQL("alter TABLE " + tableName + " add '" + columnName + "' TEXT");
	}

	/**
	 * Adds a TEXT column whose existing rows get defaultValue.
	 */
	protected void addColumn2Table(SQLiteDatabase db, String tableName, String columnName, String defaultValue) {
		db.execSQL("alter TABLE " + tableName + " add '" + columnName + "' TEXT DEFAULT '" + defaultValue + "'");
	}

	protected void dropTable(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
}
