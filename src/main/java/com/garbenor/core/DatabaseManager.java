package com.garbenor.core;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Base of the database managers. The per-user encrypted helper and the plain database that
 * DBTransferActivity copies from are static, so screens and runners reach them without a manager
 * instance; mDBHelper is each manager's own helper.
 */
public abstract class DatabaseManager {

	public static SQLiteOpenHelper mEncryptDBHelper;

	public static SQLiteDatabase mUnEncryptDBHelper;

	public SQLiteOpenHelper mDBHelper;

	public void initial(Context context) {
	}

	public void release() {
		if (mDBHelper != null) {
			mDBHelper.close();
		}
	}

	public String getDatabaseName() {
		return null;
	}
}
