/*
 * Base for the emotion runners: it selects the IM database and defines the single shared emotion
 * table.
 */
package com.garbenor.im.db;

public abstract class EmotionBaseRunner extends DBBaseRunner {

	@Override
	protected boolean useIMDatabase() {
		return true;
	}

	/**
	 * Every column is TEXT, including emotion_count, and there is no key. EmotionSaveRunner runs
	 * this when it finds the table missing.
	 */
	@Override
	protected String createTableSql() {
		return "CREATE TABLE emotion ("
				+ "emotion_id TEXT, "
				+ "emotion_icon TEXT, "
				+ "emotion_name TEXT, "
				+ "emotion_type TEXT, "
				+ "emotion_message_type TEXT, "
				+ "emotion_description TEXT, "
				+ "emotion_subscriped TEXT, "
				+ "emotion_fromid TEXT, "
				+ "emotion_count TEXT, "
				+ "emotion_firstid TEXT, "
				+ "emotion_lastid TEXT, "
				+ "emotion_packageid TEXT);";
	}

}
