/*
 * Wraps a group's attribute set, copied from an AttributeHelper at construction and read on demand
 * by every getter. The id falls back from id to guid to gid, and the constructor rejects a set
 * where all three are empty. The count getters turn missing or non-numeric values into 0.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;

public class Discussion extends IDObject implements Serializable{
	
	private static final long serialVersionUID = -7775232555461740476L;
	
	final AttributeHelper mAttris = new AttributeHelper();

	public Discussion(final AttributeHelper att) {
		super();
		mAttris.addAttributesByAttrs(att);
		final String id = getId();
		if(TextUtils.isEmpty(id)) {
			throw new IllegalArgumentException("id can't be null");
		}
	}

	@Override
	public String getId() {
		// An empty id with guid g1 returns g1; gid is consulted only when both are empty.
		String id = mAttris.getAttributeValue("id");
		if(TextUtils.isEmpty(id)) {
			id = mAttris.getAttributeValue("guid");
		}
		if(TextUtils.isEmpty(id)) {
			id = mAttris.getAttributeValue("gid");
		}
		return id;
	}
	
	public String getName() {
		return mAttris.getAttributeValue("name");
	}
	
    public String getMemo() {
        return mAttris.getAttributeValue("memo");
    }
    
    public boolean isNameNew() {
    	return "1".equals(mAttris.getAttributeValue("isnew"));
    }
    
    public int getOnlineCount() {
    	int i = 0;
    	try {
    		// A missing or non-numeric value such as 12a throws inside parseInt and leaves 0.
    		i = Integer.parseInt(mAttris.getAttributeValue("onlinecount"));
		} catch (Exception e) {}
    	return i;
    }
    
    public int getTotalCount() {
    	int i = 0;
    	try {
    		i = Integer.parseInt(mAttris.getAttributeValue("count"));
		} catch (Exception e) {}
    	return i;
    }
    
    public AttributeHelper getAttris() {
    	// Returns the held helper itself, so changes made through it show up in every getter.
    	return mAttris;
    }
    
    public String getCreatorId() {
    	return mAttris.getAttributeValue("creator");
    }
    
    public Boolean isManager() {
    	return "manager".equals(mAttris.getAttributeValue("myrole"));
    }
}
