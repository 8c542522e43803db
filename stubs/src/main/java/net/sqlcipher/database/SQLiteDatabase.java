/*
 * Stand-in for SQLCipher's SQLiteDatabase: the served SQLCipher carries only Android-ABI native
 * libraries, so every call is handed on to the platform's android.database.sqlite.SQLiteDatabase.
 * Passwords are accepted and NOT used: the files are plain, unencrypted SQLite databases.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * Each instance wraps one platform database handle and forwards every instance call to it
 * unchanged, returning what it returns; query results come back through wrap.
 */
public class SQLiteDatabase {

	public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

	private final android.database.sqlite.SQLiteDatabase mDb;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		mDb = db;
	}

	/** The platform's SQLite needs no native library of its own to be loaded. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openDatabase(String path, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return wrap(mDb.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return wrap(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return wrap(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
	}

	public void execSQL(String sql) {
		mDb.execSQL(sql);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return mDb.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDb.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDb.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public void close() {
		mDb.close();
	}

	private static Cursor wrap(android.database.Cursor cursor) {
		return new SQLiteCursor(cursor);
	}

	/**
	 * This is only a CursorWrapper over the platform cursor, not SQLCipher's own cursor class, so
	 * each call reaches the platform cursor.
	 */
	private static class SQLiteCursor extends CursorWrapper implements Cursor {
		SQLiteCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
