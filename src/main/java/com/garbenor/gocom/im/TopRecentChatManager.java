package com.garbenor.gocom.im;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;

/**
 * Keeps the pinned chat ids for each local user as one comma-joined string, stored under the user
 * id plus "toprecentchatid".
 */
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
		String toprecentid = sp.getString(getLocalId(), "");
		// Every add prepends a comma. Example: "" becomes ",a", then ",a,b".
		toprecentid =toprecentid + "," + userid;
		sp.edit().putString(getLocalId(), toprecentid).commit();
	}
	
    public void deleteTopRecent(String userid,String type) {
    	if("deleteTable".equals(type)){
   		 sp.edit().putString(getLocalId(), "").commit();
    	}else{
    	  String toprecentid = sp.getString(getLocalId(), "");
    	  if(toprecentid.contains(userid)){
    		  // Example: removing "a" from ",a,b" gives ",,b", and the next line collapses it to
    		  // ",b". A match is by substring, not by whole id.
    		  toprecentid =toprecentid.replace(userid, "");
    	  }
    	  toprecentid = toprecentid.replace(",,",",");
		  sp.edit().putString(getLocalId(), toprecentid).commit();
    	}
	}
    public boolean isTop(String userid){
        String spId = sp.getString(getLocalId(), "");
        if(!spId.contains(userid)){
        	return false;
        }
    	return true;
    }
    private  String getLocalId() {
		return GCApplication.getLocalUser() + "toprecentchatid";
	}
}
