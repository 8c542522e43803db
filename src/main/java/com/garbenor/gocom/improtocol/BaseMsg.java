/*
 * Holds the parsed content of one chat message and turns it back into display objects or XML. The
 * packet parser in this package fills it through the package-private setters and
 * addSubElement(PlainDomStruct). It stores a tree of child elements (richmsg with its ranges,
 * reply, and text-only elements), a legacy body string, a list of Trs attachment entries, and, for
 * b2g group messages, composite items and an EnhanceServiceNumber. getMsgContents,
 * getReplyMsgModel and getMessageContent read the first richmsg, its first ranges and the range
 * entries under it. getInfoContent reads top-level elements by name, and the XML methods serialize
 * the body, legacy map, tree and file list separately.
 */
package com.garbenor.gocom.improtocol;

import com.google.gson.Gson;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.messageviewprovider.ReplyModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public abstract class BaseMsg extends GoComPacket {

	/**
	 * Root of the parsed child elements; every reader below searches only its direct children by
	 * name.
	 */
	private PlainDomStruct mBodyContent = new PlainDomStruct();
	/**
	 * Legacy body text set from a body or autoreply element; only getBody and getBodyXML read it.
	 */
	@Deprecated
	private String mBody;
	/**
	 * Stays null until the first add, and getFileList hides that by returning an empty list.
	 */
	private List<Trs> mFileLists;
    /**
     * Receives head and item entries when a b2g group message has msgtype composite.
     */
    public CompositeMsgItem compositeMsgItem = new CompositeMsgItem();
    /**
     * Set by the group parser at a grp end tag when a begin, middle or finish element was seen.
     */
    public EnhanceServiceNumber esn;

    public EnhanceServiceNumber getEsn() {
        return esn;
    }

    public void setEsn(EnhanceServiceNumber esn) {
        this.esn = esn;
    }

    /**
     * Legacy name-to-text map read by getSubElement and getSubElementXML; the parser in this
     * package writes to mBodyContent, not to this map.
     */
    @Deprecated
    public HashMap<String, String> subElements = new HashMap<String, String>();
	
	void setBody(String body){
		mBody = body;
	}
	
	public String getBody(){
		return mBody;
	}
	
	/**
	 * Creates the list on first use, so a message without a filelist keeps a null list.
	 */
	void addTrs(Trs trs){
		if (mFileLists == null) {
			mFileLists = new ArrayList<BaseMsg.Trs>();
		}
		mFileLists.add(trs);
	}
	
	void addAllTrs(List<Trs> trss){
		if (mFileLists == null) {
			mFileLists = new ArrayList<BaseMsg.Trs>();
		}
		mFileLists.addAll(trss);
	}
	
	/**
	 * Returns a read-only view, so later addTrs calls show through it.
	 */
	public List<Trs> getFileList(){
		return mFileLists == null ? Collections.<Trs>emptyList() : 
			Collections.unmodifiableList(mFileLists);
	}
	
	/**
	 * Yields an empty string instead of null when the map is empty, the name is absent or its
	 * value is null.
	 */
	public String getSubElement(String element) {
		if (!subElements.isEmpty()) {
			String value = subElements.get(element);
			if (value != null) {
				return value;
			}
		}
		return "";
	}

    @Deprecated
	public void addSubElement(String element, String value) {
		subElements.put(element, value);
	}
    @Deprecated
	public String getBodyXML(){
		StringBuffer buf = new StringBuffer();
		if (mBody != null) {
			buf.append("<body>").append(StringUtils.escapeForXML(mBody)).append("</body>");
		}
		return buf.toString();
	}
	
    /**
     * Link card fields read from top-level title, description, href, thumb, android and ios
     * elements; getInfoContent never fills Type.
     */
    public static class BaseInfoContent{
        public String title;
        public String description;
        public String href;
        public String thumb;
        public String androidUrl;
        public String iosUrl;
        public String Type;
    }

    /**
     * One displayable piece of a rich message: text fills content, while image, sound and movie
     * fill url, length and thumburl.
     */
    public static class BaseMsgContent{
        public String content;
        public String Type;
        public String url;
        public String length;
        public String thumburl;
    }

    /**
     * Takes the text of the first child of each name; a missing element gives an empty string.
     */
    public BaseInfoContent getInfoContent() {
        BaseInfoContent infoContent = new BaseInfoContent();
        PlainDomStruct titleInfoContent = mBodyContent.getChildElement("title").isEmpty() ? null : mBodyContent.getChildElement("title").get(0);
        PlainDomStruct descriptionInfoContent = mBodyContent.getChildElement("description").isEmpty() ? null : mBodyContent.getChildElement("description").get(0);
        PlainDomStruct hrefInfoContent = mBodyContent.getChildElement("href").isEmpty() ? null : mBodyContent.getChildElement("href").get(0);
        PlainDomStruct thumbInfoContent = mBodyContent.getChildElement("thumb").isEmpty() ? null : mBodyContent.getChildElement("thumb").get(0);
        PlainDomStruct androidInfoContent = mBodyContent.getChildElement("android").isEmpty() ? null : mBodyContent.getChildElement("android").get(0);
        PlainDomStruct iosInfoContent = mBodyContent.getChildElement("ios").isEmpty() ? null : mBodyContent.getChildElement("ios").get(0);
        infoContent.title = titleInfoContent == null ? "" : titleInfoContent.getTextValue();
        infoContent.description = descriptionInfoContent == null ? "" : descriptionInfoContent.getTextValue();
        infoContent.href = hrefInfoContent == null ? "" : hrefInfoContent.getTextValue();
        infoContent.thumb = thumbInfoContent == null ? "" : thumbInfoContent.getTextValue();
        infoContent.androidUrl = androidInfoContent == null ? "" : androidInfoContent.getTextValue();
        infoContent.iosUrl = iosInfoContent == null ? "" : iosInfoContent.getTextValue();
        return infoContent;
    }

    public List<BaseMsgContent> getMsgContents() {
        final List<BaseMsgContent> msgContents = new ArrayList<BaseMsgContent>();
        // Only the first richmsg and its first ranges are read; any later ones are ignored.
        PlainDomStruct richmsg = mBodyContent.getChildElement("richmsg").isEmpty() ? null : mBodyContent.getChildElement("richmsg").get(0);
        if (richmsg != null) {
            PlainDomStruct ranges = richmsg.getChildElement("ranges").isEmpty() ? null : richmsg.getChildElement("ranges").get(0);
            if (ranges != null) {
                ArrayList<PlainDomStruct> rangeList = ranges.getChildElement("range");
                for (PlainDomStruct range : rangeList) {
                    BaseMsgContent msgContent = new BaseMsgContent();
                    msgContent.Type = range.getProperty("type");
                    if (msgContent.Type != null) {
                        // Whitespace-only content arrives marker-encoded by parserPlainDom, so it
                        // passes the blank check and is then stripped. For example, " \n" arrives
                        // as "%$#SPACE@!@%$#ENTER@!@" and ends up as "". U+2028 and "&#10;" both
                        // become "\n".
                        if (msgContent.Type.equals("text") && range.getProperty("content").trim().length() > 0) {
                            msgContent.content = range.getProperty("content").replace("%$#ENTER@!@", "").replace("%$#SPACE@!@", "").replace("\u2028", "\n").replace("&#10;", "\n");
                        } else if (msgContent.Type.equals("image") || msgContent.Type.equals("sound") || msgContent.Type.equals("movie")) {
                            msgContent.url = range.getProperty("url");
                            msgContent.length = range.getProperty("length");
                            msgContent.thumburl = range.getProperty("thumburl");
                        }
                        // The same tests decide inclusion, so ranges without a type, text ranges
                        // with blank content and ranges of any other type produce no item.
                        if (msgContent.Type.equals("text") && range.getProperty("content").trim().length() > 0 || msgContent.Type.equals("image") || msgContent.Type.equals("sound") || msgContent.Type.equals("movie")){
                            msgContents.add(msgContent);
                        }
                    }
                }
            }
        }
        // When a reply element exists, the first collected item becomes the reply item. Its
        // content is replaced by the JSON of a ReplyModel built from the reply attributes plus the
        // item's original text. This happens only when at least one range has been collected.
        PlainDomStruct reply = mBodyContent.getChildElement("reply").isEmpty() ? null : mBodyContent.getChildElement("reply").get(0);
        // Because the reply item is removed from the front and appended, it moves to the end. For
        // example, a text range "hi" followed by an image gives [image, item whose content is JSON
        // holding "hi"]. If the first item is an image, its content is null, so the model gets
        // null as its text.
        if (reply != null && !msgContents.isEmpty()) {
            String id = reply.getProperty("id");
            String rootid = reply.getProperty("rootid");
            String from = reply.getProperty("from");
            String fromname = reply.getProperty("fromname");
            String datetime = reply.getProperty("datetime");
            String content = reply.getProperty("content");
            ReplyModel replyModel;
            BaseMsgContent baseMsgContent = msgContents.get(0);//获取发回复的内容
            replyModel = new ReplyModel(id, rootid, from, fromname, datetime, content, baseMsgContent.content);//发回复的参数
            Gson gson = new Gson();
            String replyModelStr = gson.toJson(replyModel);
            baseMsgContent.content = replyModelStr;//把replyModel转成String，给content赋值
            msgContents.remove(0);//移除回复前的消息内容，只有回复消息的内容
            msgContents.add(baseMsgContent);//添加回复消息item
        }
        return msgContents;
    }

    /**
     * 构建回复消息的ReplyModel
     * @param id
     * @param rootId
     * @param rootFromId
     * @param rootFromName
     * @param rootDatetime
     * @param type 回复类型
     * @return
     */
    public ReplyModel getReplyMsgModel(String id, String rootId, String rootFromId, String rootFromName, String rootDatetime,String type) {
        ReplyModel replyModel;
        // Collects only text ranges with non-blank content, decoded as in getMsgContents. Image,
        // sound and movie ranges are ignored, and with no such text the method returns null.
        final List<BaseMsgContent> msgContents = new ArrayList<BaseMsgContent>();
        PlainDomStruct richmsg = mBodyContent.getChildElement("richmsg").isEmpty() ? null : mBodyContent.getChildElement("richmsg").get(0);
        if (richmsg != null) {
            PlainDomStruct ranges = richmsg.getChildElement("ranges").isEmpty() ? null : richmsg.getChildElement("ranges").get(0);
            if (ranges != null) {
                ArrayList<PlainDomStruct> rangeList = ranges.getChildElement("range");
                for (PlainDomStruct range : rangeList) {
                    BaseMsgContent msgContent = new BaseMsgContent();
                    msgContent.Type = range.getProperty("type");
                    if (msgContent.Type != null) {
                        if (msgContent.Type.equals("text") && range.getProperty("content").trim().length() > 0) {
                            msgContent.content = range.getProperty("content").replace("%$#ENTER@!@", "").replace("%$#SPACE@!@", "").replace("\u2028", "\n").replace("&#10;", "\n");
                        }
                        if (msgContent.Type.equals("text") && range.getProperty("content").trim().length() > 0) {
                            msgContents.add(msgContent);
                        }
                    }
                }
            }
        }
        if (msgContents.isEmpty()) {
            return null;
        }
        String rootid;
        String from;
        String fromname;
        String namedatetime;
        String content;
        PlainDomStruct reply = mBodyContent.getChildElement("reply").isEmpty() ? null : mBodyContent.getChildElement("reply").get(0);
        // With a reply element, the model takes rootid, from, fromname, datetime and content from
        // it, and the rootId argument is unused. Without one, it takes the rootId argument and
        // puts empty strings in those four later positions. In both cases the first text becomes
        // the reply text, and id, the root sender arguments and type are passed through.
        if (reply != null) {
            rootid = reply.getProperty("rootid");
            from = reply.getProperty("from");
            fromname = reply.getProperty("fromname");
            namedatetime = reply.getProperty("datetime");
            content = reply.getProperty("content");
            BaseMsgContent baseMsgContent = msgContents.get(0);//获取发回复的内容
            replyModel = new ReplyModel(id, rootid, from, fromname, namedatetime, content, baseMsgContent.content,rootFromName,rootFromId,rootDatetime);//发回复的参数
            replyModel.setReplyType(type);
        }else{
            BaseMsgContent baseMsgContent = msgContents.get(0);//获取发回复的内容
            rootid = "";
            from = "";
            fromname = "";
            namedatetime = "";
            replyModel = new ReplyModel(id, rootId, rootid, from, fromname, namedatetime, baseMsgContent.content,rootFromName,rootFromId,rootDatetime);//发回复的参数
            replyModel.setReplyType(type);
        }
        msgContents.remove(0);//移除回复前的消息内容，只有回复消息的内容
        return replyModel;
    }

    /**
	 * 获取子节点内容的XML字符串
	 * @return
	 */
	public String getSubElementXMLString(){
		// Unlike getSubElementXML, this reads the tree filled by the parser, not the legacy map.
		return mBodyContent == null ? "" : mBodyContent.toXmlString();
	}

    @Deprecated
	public String getSubElementXML() {
		// Each entry becomes an element with escaped name and text; the order follows HashMap
		// iteration and is not fixed.
		Iterator<Map.Entry<String, String>> it = subElements.entrySet().iterator();
		Map.Entry<String, String> entry;
		StringBuilder elementBuilder = new StringBuilder();
		String key, val;
		while (it.hasNext()) {
			entry = it.next();
			key = entry.getKey();
			val = entry.getValue();

			elementBuilder.append("<").append(StringUtils.escapeForXML(key))
					.append(">").append(StringUtils.escapeForXML(val))
					.append("</").append(StringUtils.escapeForXML(key))
					.append(">");
		}
		return elementBuilder.toString();
	}
	
	/**
	 * Writes nothing when there are no entries; otherwise it writes one filelist element holding a
	 * self-closing trs element with the parsed attributes of each entry.
	 */
	public String getFileListXML(){
		StringBuffer buf = new StringBuffer();
		List<Trs> fileList = getFileList();
		if (fileList.size() > 0) {
			buf.append("<filelist>");
			for(Trs trs : fileList){
				buf.append("<trs").append(trs.mAttris.toAttributeXml()).append("/>");
			}
			buf.append("</filelist>");
		}
		return buf.toString();
	}
	
	/**
	 * The parser calls this for each text-only element during its loop and for the finished
	 * richmsg and reply roots after it.
	 */
	public void addSubElement(PlainDomStruct ds){
		mBodyContent.addChildElement(ds);
	}
	
	public void removeSubElement(PlainDomStruct ds){
		mBodyContent.removeChildElement(ds);
	}

	
	/**
	 * Scans every range of the first richmsg and keeps overwriting, so the last range of the given
	 * type wins. With none, or no richmsg, the result is an empty string. Content is returned raw,
	 * so whitespace-only text still carries the markers.
	 */
	public String getMessageContent(String type) {
		PlainDomStruct richmsg = mBodyContent.getChildElement("richmsg").isEmpty() ? null : mBodyContent.getChildElement("richmsg").get(0);
		PlainDomStruct ranges = null;
		String content = "";
		if (richmsg != null) {
			ranges = richmsg.getChildElement("ranges").isEmpty() ? null : richmsg.getChildElement("ranges").get(0);
			if (ranges != null) {
				ArrayList<PlainDomStruct> plainDomStructs = ranges.getChildElement("range");
				for (PlainDomStruct range : plainDomStructs) {
					if (range.getProperty("type") != null && range.getProperty("type").equals(type)) {
						content = range.getProperty("content");
					}
				}
			}
		}
		return content;
	}

    /**
     * Attachment entry whose attributes are written by getFileListXML; its own toXML returns an
     * empty string.
     */
    public static class Trs extends GoComPacket{
        @Override
        public String toXML() {
            return "";
        }
    }
}
