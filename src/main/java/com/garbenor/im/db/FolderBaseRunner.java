package com.garbenor.im.db;

/**
 * The folder table lists files saved or received on this device, keyed by path.
 */
public abstract class FolderBaseRunner extends DBBaseRunner {

	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	@Override
	protected String createTableSql() {
		return "CREATE TABLE folder (path TEXT PRIMARY KEY, name TEXT, filetype INTEGER, sender TEXT, sendtime TEXT);";
	}
}
