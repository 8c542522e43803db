/*
 * Loads the messages of one conversation whose server message id lies between a minimum and a
 * maximum, and returns them as a list through the event. The event parameters are userId, maxId
 * and minId at indexes 0 to 2, and userId also chooses the table through getTableName. Any
 * exception is printed, and the list built so far is still returned.
 */
package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.gocom.im.GCMessage;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SetSyncMsgReadedRunner extends MessageBaseRunner {
    
    /**
     * param: userId/maxId/minId <br/>
     * return: list<GCMessage>
     */
    @Override
    public void onEventRun(Event event) throws Exception {
        requestExecute(true, event);
    }

    @Override
    protected void onExecute(
    		SQLiteDatabase db, Event event) {
        String userId = (String) event.getParamAtIndex(0);
        String maxId = (String) event.getParamAtIndex(1);
        String minId = (String) event.getParamAtIndex(2);
        List<GCMessage> listMsgs = new ArrayList<GCMessage>();
        // Matches rows with msgidofserver at least minId and at most maxId, so both ends are
        // included; minId is bound first, and if minId exceeds maxId no row matches.
        String sql =  "select * from "+getTableName(userId)+" where msgidofserver between ? and ?";
        try{
        	Cursor cursor = db.rawQuery(sql, new String[]{minId, maxId});
            managerCursor(cursor);
	        if(cursor != null && cursor.moveToFirst()){
	            do{
	                GCMessage m = new GCMessage(cursor);
	                // When userId has no '@', the conversation id is copied into each message as
	                // its group id.
	                if(!userId.contains("@")){
	                    m.setGroupId(userId);
	                }
	                listMsgs.add(m);
	            }while(cursor.moveToNext());
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
        // Runs even after an exception, so the caller always receives a list, possibly empty or
        // partial.
        event.addReturnParam(listMsgs);
    }
}
