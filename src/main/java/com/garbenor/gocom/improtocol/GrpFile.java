/*
 * Holds one group file entry read from the attributes of the current XML element, plus fields set
 * later by the client: file type, date text and group id. The constructor copies each attribute
 * into a string field. Download state is looked up in the shared GroupFileListDownloadProcessor
 * instance rather than stored here.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.im.messageprocessor.GroupFileListDownloadProcessor;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class GrpFile extends IDObject implements Serializable {
	private static final long serialVersionUID = 1L;
	final AttributeHelper mAttris = new AttributeHelper();
	/**
	 * Reads attributes at the parser's current position. If a lookup throws, the exception is
	 * printed and the fields not yet assigned stay null, so construction still succeeds.
	 */
	public GrpFile(XmlPullParser parser) {
		mAttris.parserAttribute(parser);
		try {
			type = mAttris.getAttributeValue("type");
			pageCount = mAttris.getAttributeValue("pagecount");
			fileName = mAttris.getAttributeValue("filename");
			fileTag = mAttris.getAttributeValue("filetag");
			from = mAttris.getAttributeValue("from");
			fromName = mAttris.getAttributeValue("fromname");
			fileSize = mAttris.getAttributeValue("filesize");
			upTime = mAttris.getAttributeValue("uptime");
			url = mAttris.getAttributeValue("url");
			msgId = mAttris.getAttributeValue("msgid");
			result = mAttris.getAttributeValue("result");
			reason = mAttris.getAttributeValue("reason");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message id doubles as this object's id, so getId and getFileMsgId return the same value.
	 */
	@Override
	public String getId(){
		return msgId;
	}
	
	public String getReason(){
		return reason;
	}
	
	public String getType(){
		return type;
	}
	public String getPageCount(){
		return pageCount;
	}
	public String getFileSize(){
		return fileSize;
	}
	public String getFrom(){
		return from;
	}
	public String getFromName(){
		return fromName;
	}
	public String getUrl(){
		return url;
	}
	public String getFileName(){
		return fileName;
	}
	public String getFileTag(){
		return fileTag;
	}
	public String getUpTime(){
		return upTime;
	}
	public String getResult(){
		return result;
	}
	public String getFileMsgId(){
		return msgId;
	}
	private boolean isDownloading = false;
	public int mPercentage;
	/**
	 * Asks the processor singleton whether this entry is downloading, so the answer reflects that
	 * processor's state at call time.
	 */
	public boolean isDownLoading(){
		return GroupFileListDownloadProcessor.getInstance().isDownloading(this);
	}
	
	private String type;
	private String pageCount;
	private String fileName;
	private String fileTag;
	private String from;
	private String fromName;
	private String fileSize;
	private String upTime;
	private String url;
	private String msgId;
	private String result;
	private String reason;
	/**
	 * These three fields are not read from XML and keep their defaults, 0 or null, until their
	 * setters run.
	 */
	private int fileType;
	private String fileDateText;
	private String groupId;
	
	public void setFileType(int filetype){
		fileType = filetype;
	}
	
	public int getFileType(){
		return fileType;
	}
	
	public void setFileDateText(String date){
		fileDateText = date;
	}
	
	public String getFileDateText(){
		return fileDateText;
	}
	
	public void setGroupId(String grpId){
		groupId = grpId;
	}
	
	public String getGroupId(){
		return groupId;
	}
	
}
