/*
 * Migrates the schema of a SQLCipher chat database between numbered versions. onUpgrade runs every
 * upgrade step from 2 up to newVersion in ascending order and never reads oldVersion, so each step
 * first checks whether its table or column already exists. onDowngrade calls the two downgrade
 * steps, and both are empty. The steps share helpers that list tables from sqlite_master, test for
 * a column by matching the stored CREATE text, and test whether a table exists. Tables whose names
 * start with "msg" are handled as per-conversation message tables.
 */
package com.garbenor.gocom.presenter;

import android.text.TextUtils;

import com.garbenor.gocom.presenter.interfaces.IDatabaseUpdatePresenter;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUpdatePresenter implements IDatabaseUpdatePresenter {

	public DatabaseUpdatePresenter() {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Both checks use <=, so a target of 2 runs downgradeVersion_2 and then
		 // downgradeVersion_3.
		 if (newVersion <= 2) {
			 downgradeVersion_2(db);
	        }
		 if (newVersion <= 3) {
			 downgradeVersion_3(db);
	        }
	}

	/**
	 * Steps are cumulative: newVersion 5 runs steps 2, 3, 4 and 5 in that order even when
	 * oldVersion is already 4, so every step must tolerate changes that were applied before.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 向上升级
        if (newVersion >= 2) {
        	upgradeVersion_2(db);
        }
        if (newVersion >= 3) {
            upgradeVersion_3(db);
        }
        if (newVersion >= 4) {
            upgradeVersion_4(db);
        }
        if (newVersion >= 5) {
            upgradeVersion_5(db);
        }
        if (newVersion >= 6){
        	upgradeVersion_6(db);
        }
	}
	
	
	
	/********************************************************
	 *             数据库升级和降级方法                            				*	
	 ********************************************************/
	// 版本2相关处理
    public void upgradeVersion_2(SQLiteDatabase db){
    	// getTableNames returns an empty list when the query fails, so a failure here adds no
    	// columns at all.
    	List<String> allTableNames = getTableNames(db);
    	if(allTableNames!=null){
    		for(int i=0;i<allTableNames.size();i++){
    			// The "msg" prefix matches the names that getTableName builds for conversations.
    			if(allTableNames.get(i).startsWith("msg")){
    				addGroupIdColumn(db,allTableNames.get(i),"groupid");
    			}
    		}
    	}
    }
	
	/**
     * 返回该册数据库中的所有表名
     */
    private List<String> getTableNames(SQLiteDatabase db) {
        // Collects every table name from sqlite_master in alphabetical order; a query error is
        // printed, and the names read before it are returned.
        Cursor c = null;
        List<String> tableNameslist = new ArrayList<String>();
        String sql = "select name from sqlite_master where type='table' order by name ";
        try {
        	c = db.rawQuery(sql, null);
            while (c != null && c.moveToNext()) {
                String names = c.getString(0);
                if (names != null) {
                	tableNameslist.add(names);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
        return tableNameslist;
    }
    
	
	protected String getTableName(String id) {
		return TextUtils.isEmpty(id) ? null : "msg"
				+ id.replaceAll("-", "").replace("{", "").replace("}", "")
						.replace("@", "_").replace(".", "");
	}
	
	
	/**
     * 判断是否存在这一列
     * @param db
     * @param tableName
     * @param columnName
     * @return
     */
	protected boolean checkColumnExists(SQLiteDatabase db, String tableName,String columnName) {
		// Any occurrence of columnName in the table's stored SQL text counts as present, so this
		// is a substring match rather than an exact column lookup; SQLite rewrites that text after
		// ALTER TABLE ADD, so columns added earlier are found too. An error makes the result
		// false.
		boolean result = false;
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?",new String[]{tableName, "%" + columnName + "%"});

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
	
	private void addGroupIdColumn(SQLiteDatabase db,String tableName,String columnName){
		if(!checkColumnExists(db, tableName, columnName)){
			try{
				String groupId = "msg";
				List<String> grpIds = getRecentChatGroupId(db);
				if(grpIds.size()>0){
					for(int i=0;i<grpIds.size();i++){
						if(tableName.equals(getTableName(grpIds.get(i)))){
							groupId = grpIds.get(i);
							break;
						}
					}
				}
				db.execSQL("alter TABLE " + tableName + " add '"+columnName+"' TEXT DEFAULT '"+groupId+"'");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the userid of recentchat rows with activitytype 2, leaving out ids that end with
	 * "channelfold"; when recentchat is missing, the list is empty.
	 */
	private List<String> getRecentChatGroupId(SQLiteDatabase db){
		Cursor cursor = null;
		List<String> groupIds = new ArrayList<String>();
		if(tabbleIsExist("recentchat", db)){
			try {
				cursor = db.query("recentchat", new String[]{"userid","activitytype"}, null, null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String id = cursor.getString(cursor.getColumnIndex("userid"));
						int type = cursor.getInt(cursor.getColumnIndex("activitytype"));
						// activitytype 2 为群聊
						if(!id.endsWith("channelfold") && type==2){
							groupIds.add(id);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return groupIds;
	}
	
	
	/**
     * 判断某一个表，在数据库中是否存在
     * @param tabbleName
     * @param db
     * @return
     */
	protected boolean tabbleIsExist(String tabbleName, SQLiteDatabase db) {
		// Counts table entries with the trimmed name; a count above zero means it exists, and an
		// error returns false.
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
	
    
    // 版本2降级相关处理
    public void downgradeVersion_2(SQLiteDatabase db){
    	// 不做任何处理
    }
    
    
    // 版本3相关处理
    private void upgradeVersion_3(SQLiteDatabase db){
    	// Each column is checked separately, so a folder table that already has one of them gets
    	// only the missing one. If folder is absent, the check returns false, and the failing
    	// ALTER is caught and printed.
    	String tableName = "folder";
    	try{
    		 if(!checkColumnExists(db, tableName, "sender")){
    			 db.execSQL("alter TABLE " + tableName + " add 'sender' TEXT");
    		 }
    		 if(!checkColumnExists(db, tableName, "sendtime")){
    			 db.execSQL("alter TABLE " + tableName + " add 'sendtime' TEXT");
    		 }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    // 版本3降级相关处理
    private void downgradeVersion_3(SQLiteDatabase db){
    	// 不做任何处理
    }
    
    // 添加表情列
    private void upgradeVersion_4(SQLiteDatabase db){
    	List<String> allTableNames = getTableNames(db);
    	if(allTableNames!=null){
    		for(int i=0;i<allTableNames.size();i++){
    			if(allTableNames.get(i).startsWith("msg")){
    				addEmotionColumn(db,allTableNames.get(i));
    			}
    		}
    	}
    	// Creates the full emotion schema, including emotion_packageid, when the table is missing.
    	String emotionTableName = "emotion";
    	if(!tabbleIsExist(emotionTableName, db)){
    		db.execSQL(createTableSql());
    	}
    }
    
    // 添加表情包ID列
    private void upgradeVersion_5(SQLiteDatabase db){
    	String tableName = "emotion";
    	// A table created here already contains emotion_packageid, so the column check then skips
    	// the ALTER; only an older emotion table gets the column added. These statements sit
    	// outside any try, so a failure here reaches onUpgrade's caller.
    	if(!tabbleIsExist(tableName, db)){
    		db.execSQL(createTableSql());
    	}
    	if(!checkColumnExists(db, tableName, "emotion_packageid")){
    		 db.execSQL("alter TABLE " + tableName + " add 'emotion_packageid' TEXT");
    	}
    }
    
    // 为消息表添加各月份列
    private void upgradeVersion_6(SQLiteDatabase db){
    	List<String> allTableNames = getTableNames(db);
    	if(allTableNames!=null){
    		for(int i=0;i<allTableNames.size();i++){
    			if(allTableNames.get(i).startsWith("msg")){
    				String tableName = allTableNames.get(i);
    				try{
    					// All twelve columns are added only when neither 'janurary' nor 'december'
    					// is found. If one ALTER fails partway, the rest are skipped for that
    					// table, and the loop moves on to the next table.
    					if(!checkColumnExists(db, tableName, "janurary")&&!checkColumnExists(db, tableName, "december")){ 
    						db.execSQL("alter TABLE " + tableName + " add 'janurary' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'february' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'march' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'april' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'may' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'june' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'july' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'august' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'september' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'october' TEXT");
				 db.execSQL("alter TABLE " + tableName + " add 'november' TEXT");
        			 db.execSQL("alter TABLE " + tableName + " add 'december' TEXT");
    					}
    				}catch(Exception e){
    					e.printStackTrace();
    		}
    		}
    		}
    	}
    }
    
    /**
     * Adds emotionid and emotionicon with default 'msg', checking each one on its own.
     */
    private void addEmotionColumn(SQLiteDatabase db,String tableName){
    	String defaultValue = "msg";
    	try{
    		if(!checkColumnExists(db, tableName, "emotionid")){
    			 db.execSQL("alter TABLE " + tableName + " add 'emotionid' TEXT DEFAULT '"+defaultValue+"'");
    		 }
    		 if(!checkColumnExists(db, tableName, "emotionicon")){
    			 db.execSQL("alter TABLE " + tableName + " add 'emotionicon' TEXT DEFAULT '"+defaultValue+"'");
    		 }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Every column is TEXT, and the statement declares no primary key.
     */
    private String createTableSql(){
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
                 + "emotion_packageid TEXT"
                 +");";
    }
}
