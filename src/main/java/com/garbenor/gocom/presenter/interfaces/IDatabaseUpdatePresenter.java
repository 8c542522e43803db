package com.garbenor.gocom.presenter.interfaces;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Schema changes between versions of the per-user encrypted database.
 */
public interface IDatabaseUpdatePresenter {

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
