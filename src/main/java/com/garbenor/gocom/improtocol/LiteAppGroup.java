package com.garbenor.gocom.improtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * A titled group of lite apps from a liteapp getapplist reply. Serializable, as the app centre
 * stores the list it last received.
 */
public class LiteAppGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	private String groupName;
	private List<AppItem> mAppList = new ArrayList<AppItem>();

	/**
	 * Reads the name of the group element; its apps are added by the provider.
	 */
	public LiteAppGroup(XmlPullParser parser) {
		groupName = new AttributeHelper(parser).getAttributeValue("name");
	}

	public String getGroupName() {
		return groupName;
	}

	public List<AppItem> getmAppList() {
		return mAppList;
	}
}
