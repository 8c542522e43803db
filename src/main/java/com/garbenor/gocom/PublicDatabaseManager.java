/*
 * Singleton that manages the shared "GoCom" SQLCipher database. Its constructor registers the
 * runners for reading and saving user base info with the event manager, so this happens once, when
 * the instance is first created. initial must run before release, since release closes the helper
 * it creates. The helper's create and upgrade hooks are empty, so no tables are defined here.
 */
package com.garbenor.gocom;

import android.content.Context;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.DatabaseManager;
import com.garbenor.im.db.ReadUserBaseInfoRunner;
import com.garbenor.im.db.SaveUserBaseInfoRunner;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PublicDatabaseManager extends DatabaseManager{
	
	private static PublicDatabaseManager sInstance;
	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static PublicDatabaseManager getInstance(){
		if(sInstance == null){
			sInstance = new PublicDatabaseManager();
		}
		return sInstance;
	}

	protected PublicDatabaseManager() {
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_ReadUserBaseInfo,
				new ReadUserBaseInfoRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_SaveUserBaseInfo,
				new SaveUserBaseInfoRunner());
	}

	@Override
	public void initial(Context context) {
		// The application context keeps the helper from holding on to a short-lived caller
		// context.
		mDBHelper = new DBHelper(context.getApplicationContext());
	}

	@Override
	public void release() {
		mDBHelper.close();
	}

	@Override
	public String getDatabaseName() {
		return "GoCom";// 数据库名
	}
	
	@SuppressWarnings("deprecation")
	private static class DBHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "GoCom";// 不要更改本名称
		/**
		 * Raising this number would trigger onUpgrade, which currently does nothing.
		 */
		private static final int DB_VERSION = 1;// 修改版本号 当（原)数据库没有时引起创建事件

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
}
