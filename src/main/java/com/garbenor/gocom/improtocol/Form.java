package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * One key/value row (an li element) of an enhanced service message. Kept with the message as
 * Gson JSON.
 */
public class Form {

	private String key;
	private String value;

	public Form(final XmlPullParser parser) {
		AttributeHelper attris = new AttributeHelper(parser);
		key = attris.getAttributeValue("key");
		value = attris.getAttributeValue("value");
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
