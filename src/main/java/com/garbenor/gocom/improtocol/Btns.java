/*
 * Holds one button's id and name, taken from the attributes of the tag the parser is on, plus an
 * ext string set separately because it arrives as a child element's text.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class Btns implements Serializable{
    private final AttributeHelper mAttris = new AttributeHelper();
    private String id ;
    private String name;
    private String ext;

    /**
     * Leaves id, name and ext null.
     */
    public Btns() {
    }

    /**
     * The parser must sit on the btn start tag, since the attributes are read from the current
     * event.
     */
    public Btns(final XmlPullParser parser) {
        mAttris.parserAttribute(parser);
        this.id = mAttris.getAttributeValue("id");
        this.name = mAttris.getAttributeValue("name");
    }
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
    
    public void setExt (String ext) {
        this.ext = ext;
    }
    
    public String getExt () {
        return this.ext;
    }
}
