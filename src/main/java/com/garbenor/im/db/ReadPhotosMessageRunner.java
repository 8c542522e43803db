/*
 * Collects a conversation's picture messages into the caller's list in autoid order. The query
 * narrows the rows to two message-type codes. The loop then keeps every photo message, plus each
 * file message whose name has an image extension listed in the fileEndingImage resource array.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.XMessage;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 从数据库读取指定会话的图片消息
 *
 */
public class ReadPhotosMessageRunner extends MessageBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(true, event);
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {

		DBReadMessageParam param = (DBReadMessageParam)event.getParamAtIndex(0);
		String id = param.mId;
		int fromType = param.mFromType;
		List<XMessage> messages = param.mMessages;

		Cursor cursor = db.query(getTableName(id), null, "messagetype in (?,?)", new String[]{String.valueOf(3), String.valueOf(5)}, null, null, "autoid ASC", null);

		managerCursor(cursor);
		if (cursor != null && cursor.moveToFirst()) {
			do{
				GCMessage m = new GCMessage(cursor);
				// Every row gets the caller's fromType; rows with a fromType other than 1 also get
				// the conversation id as their group id.
				m.setFromType(fromType);
				if(fromType!=1){
					m.setGroupId(id);
				}
				if(m.getType() == XMessage.TYPE_FILE){//文件消息,扩展名属于图片类型时视为图片
					// A file with no extension gets an empty ext here and is skipped.
					String ext = FileHelper.getFileExt(m.getDisplayName(),"");
					if(!TextUtils.isEmpty(ext)){
						// The extension is lowercased with Locale.ROOT, so locale-specific case
						// rules cannot change its letters. A dot is then put in front before the
						// array lookup, so a file named Pic.JPG is checked as .jpg.
						ext = "." + ext.toLowerCase(Locale.ROOT);
						if (SystemUtils.isArrayContain(GCApplication.getInstance().getResources().getStringArray(R.array.fileEndingImage), ext)) {
							messages.add(m);
						}
					}

				}else if(m.getType()==XMessage.TYPE_PHOTO){
					messages.add(m);
				}

			}while(cursor.moveToNext());
		}
	}

}
