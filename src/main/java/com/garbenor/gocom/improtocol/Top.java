/*
 * Holds one entry of the top list, with its session id, type and name. The XML constructor copies
 * the `sid`, `type` and `name` attributes from the element the parser is on. `getId` returns the
 * session id.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class Top extends IDObject implements Serializable {

    /**
     * Keeps the raw attributes parsed in the XML constructor; the no-argument constructor leaves
     * it empty.
     */
    final AttributeHelper mAttris = new AttributeHelper();

    private String sId; // 会话ID
    private String type;
    private String name;

    public Top() {
    }


    public Top(XmlPullParser parser) {
        // Reads only the current tag's attributes and does not move the parser. An exception while
        // copying is printed, and the values set so far are kept.
        mAttris.parserAttribute(parser);
        try {
            this.setSId(mAttris.getAttributeValue("sid"));
            this.setType(mAttris.getAttributeValue("type"));
            this.setName(mAttris.getAttributeValue("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getSid() {
        return sId;
    }

    public void setSId(String sid) {
        this.sId = sid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public String getId() {
        return sId;
    }

}
