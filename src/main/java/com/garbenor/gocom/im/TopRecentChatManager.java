/*
 * Keeps the ids of recent chats marked as top in one comma-separated string in the Gocom
 * preferences, under a key built from the local user. It is a lazily created singleton.
 * addTopRecent appends an id, deleteTopRecent removes every copy of one id or clears the whole
 * list, and isTop tests membership.
 */
package com.garbenor.gocom.im;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;

public class TopRecentChatManager{
	private static TopRecentChatManager sInstance;
    public SharedPreferences sp;
	private TopRecentChatManager(){
		sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
	}
	public static TopRecentChatManager getInstance(){
		if(sInstance == null){
			sInstance = new TopRecentChatManager();
		}
		return sInstance;
	}
	public void addTopRecent(String userid){
		// Duplicates are not checked, and the stored string always starts with a comma: "" becomes
		// ",a", then ",a,b".
		String toprecentid = sp.getString(getLocalId(), "");
		toprecentid =toprecentid + "," + userid;
		sp.edit().putString(getLocalId(), toprecentid).commit();
	}
	
    public void deleteTopRecent(String userid,String type) {
    	if("deleteTable".equals(type)){
   		 sp.edit().putString(getLocalId(), "").commit();
    	}else{
    	  String toprecentid = sp.getString(getLocalId(), "");
    	  String wrapped = toprecentid + ",";
    	  while(wrapped.contains("," + userid + ",")){
    		  // Example: removing "a" from ",a,b" gives ",b", and the next line collapses any
    		  // ",," left behind. A match is by whole id, not by substring.
    		  wrapped = wrapped.replace("," + userid + ",", ",");
    	  }
    	  // Drops the trailing comma added above, so the stored form keeps its leading-comma
    	  // shape.
    	  toprecentid = wrapped.substring(0, wrapped.length() - 1);
    	  toprecentid = toprecentid.replace(",,",",");
		  sp.edit().putString(getLocalId(), toprecentid).commit();
    	}
	}
    public boolean isTop(String userid){
        String spId = sp.getString(getLocalId(), "");
        // The appended comma lets the last id match: ",a,b" becomes ",a,b,", which contains ",b,".
        // Likewise "b2" would not match a search for "b".
        if(!(spId + ",").contains("," + userid + ",")){
        	return false;
        }
    	return true;
    }
    private  String getLocalId() {
		return GCApplication.getLocalUser() + "toprecentchatid";
	}
}
