package com.garbenor.gocom.improtocol;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * The status part of an enhanced service message: a begin, middle or finish element (process
 * 61, 62 or 63) whose attributes are kept in mAttris, its li rows and its buttons.
 */
public class EnhanceServiceNumber {

	public final AttributeHelper mAttris = new AttributeHelper();
	public List<Form> formList = new ArrayList<Form>();
	public List<Btns> btnsList = new ArrayList<Btns>();
	private int process;
	/**
	 * The direction attribute of the btns element.
	 */
	private String direction;

	public EnhanceServiceNumber(final XmlPullParser parser) {
		mAttris.parserAttribute(parser);
	}

	public int getProcess() {
		return process;
	}

	public void setProcess(int process) {
		this.process = process;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
