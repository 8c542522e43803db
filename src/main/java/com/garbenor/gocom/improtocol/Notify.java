/*
 * Carries a system notification: a global flag plus user, group and group2 id lists filled by
 * NotifyPacketProvider and exposed only as read-only views. A single shared instance is created
 * lazily or swapped in with setInstance.
 */
package com.garbenor.gocom.improtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Notify extends GoComPacket {

	private static Notify sInstance;
	
	/**
	 * On the first call with nothing set, creates an empty Notify. Later calls return that same
	 * object until setInstance replaces it.
	 */
	public static Notify getInstance(){
		if(sInstance==null){
			sInstance=new Notify();
		}
		return sInstance;
	}
	
	public static void setInstance(Notify notify){
		sInstance=notify;
	}
	
	public Boolean mGlobal=false;
	final List<String> mUserids=new ArrayList<String>();
	final List<String> mGroupids=new ArrayList<String>();
    final List<String> mGroup2ids=new ArrayList<String>();
	
	public List<String> getUserids() {
		return Collections.unmodifiableList(mUserids); 
	}

	public List<String> getGroupids() {
		return Collections.unmodifiableList(mGroupids); 
	}
	
	public List<String> getGroup2ids() {
        return Collections.unmodifiableList(mGroup2ids);
    }
	
	@Override
	public String toXML() {
		StringBuffer _buf=new StringBuffer();
		_buf.append("<sys").append(mAttris.toAttributeXml()).append("/>");
		return _buf.toString();
	}

}
