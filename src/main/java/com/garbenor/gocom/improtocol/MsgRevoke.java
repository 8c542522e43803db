/*
 * Holds the fields of one message-revoke element as strings. They are filled once, at
 * construction, either from an AttributeHelper or from an XML pull parser sitting on the element.
 * No setters exist, so the values stay as read. getId reports the msgid attribute, so the revoke
 * is identified by the message it targets.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class MsgRevoke extends IDObject implements Serializable {
    private static final long serialVersionUID=1L;
    /**
     * Only the XmlPullParser constructor fills this helper. The AttributeHelper constructor reads
     * its argument directly and leaves this one empty.
     */
    final AttributeHelper mAttris=new AttributeHelper();
    private String type;
    private String msgType;
    private String msgId;
    private String target;
    private String from;
    private String fromName;
    private String groupId;
    private String groupName;
    private String to;
    private String tag;
    private String time;
    private String result;
    private String reason;

    public MsgRevoke(){}

    /**
     * Maps each lower-case wire name to its field, for example msgtype into msgType, fromname into
     * fromName and groupid into groupId. If any read throws, the trace is printed and every field
     * after that read keeps its default null.
     */
    public MsgRevoke(AttributeHelper parser){
        try {
            type = parser.getAttributeValue("type");
            msgType = parser.getAttributeValue("msgtype");
            msgId = parser.getAttributeValue("msgid");
            target = parser.getAttributeValue("target");
            from = parser.getAttributeValue("from");
            fromName = parser.getAttributeValue("fromname");
            groupId = parser.getAttributeValue("groupid");
            groupName = parser.getAttributeValue("groupname");
            to = parser.getAttributeValue("to");
            tag = parser.getAttributeValue("tag");
            time = parser.getAttributeValue("time");
            result = parser.getAttributeValue("result");
            reason = parser.getAttributeValue("reason");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The parser's current element has its attributes copied into mAttris before any field is
     * read, so the parser is expected to be on that element's start tag. Failures are handled as
     * in the other constructor.
     */
    public MsgRevoke(XmlPullParser parser){
        mAttris.parserAttribute(parser);
        try {
            type = mAttris.getAttributeValue("type");
            msgType = mAttris.getAttributeValue("msgtype");
            msgId = mAttris.getAttributeValue("msgid");
            target = mAttris.getAttributeValue("target");
            from = mAttris.getAttributeValue("from");
            fromName = mAttris.getAttributeValue("fromname");
            groupId = mAttris.getAttributeValue("groupid");
            groupName = mAttris.getAttributeValue("groupname");
            to = mAttris.getAttributeValue("to");
            tag = mAttris.getAttributeValue("tag");
            time = mAttris.getAttributeValue("time");
            result = mAttris.getAttributeValue("result");
            reason = mAttris.getAttributeValue("reason");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Two revokes of the same message report the same id, because identity comes from msgid and
     * not from a separate id attribute.
     */
    @Override
    public String getId() {
        return msgId;
    }

    public String getReason() {
        return reason;
    }

    public String getType() {
        return type;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getTarget() {
        return target;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getTo() {
        return to;
    }

    public String getTag() {
        return tag;
    }

    public String getTime() {
        return time;
    }

    public String getResult() {
        return result;
    }
}
