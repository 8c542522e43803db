/*
 * Deletes whitelist rows matching the id of the WhitelistValidate param, or empties the table when
 * that id is empty.
 */
package com.garbenor.im.db;

import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.WhitelistValidate;

import net.sqlcipher.database.SQLiteDatabase;

public class DeleteWhitelistValidateRunner extends WhitelistValidateBaseRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		requestExecute(false, event);
		
	}

	@Override
	protected void onExecute(SQLiteDatabase db, Event event) {
		WhitelistValidate id = (WhitelistValidate) event.getParamAtIndex(0);
		// The param itself must be non-null; only its id may be empty.
		if(TextUtils.isEmpty(id.getId())){
			db.delete("whitelist", null, null);
		} else {
			db.delete("whitelist", "id=?", new String[]{id.getId()});
		}
		// Success is set whenever delete returns, however many rows it removed.
		event.setSuccess(true);
	}

}
