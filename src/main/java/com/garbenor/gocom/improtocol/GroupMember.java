package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * A member of a group, read from the attributes of a u or p element. needapprove counts only
 * when it is exactly "true".
 */
public class GroupMember extends IDObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String mId;
	private final String mName;
	private final boolean mIsNeedApprove;

	public GroupMember(final XmlPullParser parser) {
		AttributeHelper attris = new AttributeHelper(parser);
		mId = attris.getAttributeValue("id");
		mName = attris.getAttributeValue("name");
		mIsNeedApprove = "true".equals(attris.getAttributeValue("needapprove"));
	}

	@Override
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public boolean isNeedapprove() {
		return mIsNeedApprove;
	}
}
