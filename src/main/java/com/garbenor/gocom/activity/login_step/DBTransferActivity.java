package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.garbenor.core.DatabaseManager;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.MomentsManager;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.im.IMDatabaseManager;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copies the rows of the per-user database file into the encrypted database, table by table, on a
 * worker thread. It shows progress meanwhile, then starts the IM service and the main screen and
 * deletes the old file.
 */
public class DBTransferActivity extends Activity {
	private ProgressBar dbtransfer_pb;
	private TextView dbtransfer_number;
	private int downloadCount;
	private int downLoadSize;
	private int DBSize;
	private boolean transferFailed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dbtransfer);
		Appsee.start("YOUR_APPSEE_API_KEY");
		initView();
		new Thread(){
			public void run() {
				super.run();
				List<String> tableNames = IMDatabaseManager.tableNames;
				SQLiteDatabase mEncryptDBReadableHelper = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
				File databasePath = getDatabasePath(IMDatabaseManager.username);
				// If the old file is absent, no table is copied and the flow goes straight to the
				// finish steps below.
				if (databasePath.exists()) {
					DatabaseManager.mUnEncryptDBHelper = net.sqlcipher.database.SQLiteDatabase.openDatabase(
			                databasePath.getAbsolutePath(),
			                "",
			                null,
			                net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY);
					for (String tableName : tableNames) {
						Cursor cursor = DatabaseManager.mUnEncryptDBHelper.query(tableName, null, null, null, null, null, null);
						// Tables are routed by name prefix or exact name. A table matching no
						// branch is skipped, but its cursor is still closed.
						if (tableName.startsWith("msg") && !tableName.equals("msgid")) {
							// The delete runs inside the transaction, so if an insert throws, the
							// rollback keeps the table's earlier rows.
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while(cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("messageid", cursor.getString(1));
									contentValues.put("messagetype", cursor.getInt(2));
									// Rows without a scene type column carry the user id in column 3
									if (!TextUtils.isEmpty(cursor.getString(3)) && cursor.getString(3).contains("@")) {
										contentValues.put("userid", cursor.getString(3));
										contentValues.put("username", cursor.getString(4));
										contentValues.put("content", cursor.getString(5));
										contentValues.put("fromself", cursor.getInt(6));
										contentValues.put("sendtime", cursor.getString(7));
										contentValues.put("extension", cursor.getInt(8));
										contentValues.put("extstring", cursor.getString(9));
									} else {
										contentValues.put("scenetype", cursor.getString(3));
										contentValues.put("userid", cursor.getString(4));
										contentValues.put("username", cursor.getString(5));
										contentValues.put("content", cursor.getString(6));
										contentValues.put("fromself", cursor.getInt(7));
										contentValues.put("sendtime", cursor.getString(8));
										contentValues.put("extension", cursor.getInt(9));
										contentValues.put("extstring", cursor.getString(10));
									}
									// In an 11-column table the last column, index 10, is also
									// written as extstring2.
									if (cursor.getColumnCount() > 11) {
										contentValues.put("extstring2", cursor.getString(11));
									} else {
										contentValues.put("extstring2", cursor.getString(10));
									}
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									// This counts rows across all tables. The timer thread reads
									// it to drive the progress display.
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.equals("recentchat")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("userid", cursor.getString(0));
									contentValues.put("name", cursor.getString(1));
									contentValues.put("content", cursor.getString(2));
									contentValues.put("localavatar", cursor.getInt(3));
									contentValues.put("activitytype", cursor.getInt(4));
									contentValues.put("unreadcount", cursor.getString(5));
									contentValues.put("updatetime", cursor.getString(6));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.startsWith("cts")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("id", cursor.getInt(0));
									contentValues.put("m_id", cursor.getInt(1));
									contentValues.put("timestemp", cursor.getInt(2));
									contentValues.put("comment_type", cursor.getInt(3));
									// Source columns 4 and 5 are not copied.
									contentValues.put("from_userid", cursor.getString(6));
									contentValues.put("content", cursor.getString(7));
									contentValues.put("r_content", cursor.getString(8));
									contentValues.put("from_username", cursor.getString(9));
									contentValues.put("to_username", cursor.getString(10));
									contentValues.put("to_userid", cursor.getString(11));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.startsWith("mts")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("id", cursor.getInt(0));
									contentValues.put("uuid", cursor.getString(1));
									contentValues.put("userid", cursor.getString(2));
									contentValues.put("username", cursor.getString(3));
									contentValues.put("content", cursor.getString(4));
									// Source column 5 is not copied.
									contentValues.put("sendsuccess", cursor.getInt(6));
									contentValues.put("releasetime", cursor.getString(7));
									contentValues.put("timestemp", cursor.getInt(8));
									contentValues.put("momenttype", cursor.getString(9));
									contentValues.put("receivertype", cursor.getString(10));
									contentValues.put("receiverid", cursor.getString(11));
									contentValues.put("receivername", cursor.getString(12));
									contentValues.put("extstring", cursor.getString(13));
									contentValues.put("extstring2", cursor.getString(14));
									contentValues.put("picurl", cursor.getString(15));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.equals("folder")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("path", cursor.getString(0));
									contentValues.put("name", cursor.getString(1));
									contentValues.put("filetype", cursor.getInt(2));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.startsWith("trc")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("userid", cursor.getString(0));
									contentValues.put("updatetime", cursor.getString(1));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.equals("msgid")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("id", cursor.getString(0));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						} else if (tableName.equals("whitelist")) {
							mEncryptDBReadableHelper.beginTransaction();
							mEncryptDBReadableHelper.delete(tableName, null, null);
							try {
								while (cursor.moveToNext()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("id", cursor.getString(0));
									contentValues.put("userid", cursor.getString(1));
									contentValues.put("name", cursor.getString(2));
									contentValues.put("havedone", cursor.getInt(3));
									contentValues.put("datetime", cursor.getInt(4));
									contentValues.put("reason", cursor.getString(5));
									mEncryptDBReadableHelper.insert(tableName, null, contentValues);
									downloadCount++;
								}
								mEncryptDBReadableHelper.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								transferFailed = true;
							}finally {
								mEncryptDBReadableHelper.endTransaction();
							}
						}
						cursor.close();
					}
					// The shared name lists are emptied only after every table is copied. The
					// managers then reload their state from the encrypted database.
					tableNames.clear();
					IMDatabaseManager.tableNameslist.clear();
					RecentChatManager.getInstance().initial();
					MomentsManager.getInstance().initial("getUnRead");
				}
				// Message 2 is queued before the databases close and the old file is deleted.
				// Those steps continue on this thread while the main thread starts the service and
				// the main screen. If a table failed to copy, the old file stays, so the next start
				// transfers again.
				handler.sendEmptyMessage(2);
				DatabaseManager.mUnEncryptDBHelper.close();
				mEncryptDBReadableHelper.close();
				DatabaseManager.mEncryptDBHelper.close();
				if (!transferFailed) {
					deleteDatabase(IMDatabaseManager.username);
				}
				// The transfer flags are reset last, after the old database has been deleted or kept.
				StartActivity.isTransfer = false;
				LoginActivity.istran = false;
			};
		}.start();
		setData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Appsee.startScreen(GCApplication.getInstance().getClassName(this));
	}
		
	/**
	 * Created while the activity is constructed, so messages are handled on the main thread.
	 * Message 0 sets the bar maximum, 1 refreshes progress, and 2 leaves this screen.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dbtransfer_pb.setMax(DBSize);
				break;
			case 1:
				dbtransfer_pb.setProgress(downLoadSize);
				long i= 0;
				// Integer percentage, rounded down. For example, 5 of 12 gives 41. When DBSize is
				// 0 the display shows 100.
				i = DBSize == 0 ? 100 : (downLoadSize * 100)/ DBSize;
				dbtransfer_number.setText("正在进行数据迁移...( "+ i + "% )");
				break;
			case 2:
				Intent intent=new Intent(DBTransferActivity.this,GCIMSystem.class);
				intent.putExtra("login", true);
				intent.putExtra("reconnect", true);
				startService(intent);
				MainActivity.launch(DBTransferActivity.this);
				DBTransferActivity.this.finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
			
	private void initView() {
        dbtransfer_pb=(ProgressBar) findViewById(R.id.dbtransfer_pb);
        dbtransfer_number=(TextView) findViewById(R.id.dbtransfer_number);
	}
	private void setData() {
		// The total is the number of table names, read when this method runs, before the worker
		// clears the list.
		DBSize = IMDatabaseManager.tableNames.size();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendMsg(0);
				final Timer timer = new Timer();
				// Poll the copy progress until it reaches the total or the screen closes
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						downLoadSize = downloadCount;
						sendMsg(1);
						if (downLoadSize >= DBSize || isFinishing()) {
							downLoadSize = DBSize;
							this.cancel();
							timer.cancel();
						}
					}
				}, 0, 20);
			}
		}).start();
		
	}
	
	/**
	 * Message codes match the cases in handler.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, DBTransferActivity.class);
		activity.startActivity(intent);
	}
}
