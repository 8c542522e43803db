/*
 * Serializes as a self-closing <blog> element carrying only the mAttris attributes; the content,
 * recipient and original fields are not written.
 */
package com.garbenor.gocom.improtocol;

public class Blog extends GoComPacket{
	
	public String toUserId;

	public String toUserName;

	public String content;

	/**
	 * 原内容
	 */
	public String originalText;

	/**
	 * 原图片下载路径
	 */
	public String originalImageUrl;
	
	@Override
	public String toXML() {
		
		final StringBuffer buf = new StringBuffer();
		buf.append("<blog")
		.append(mAttris.toAttributeXml())
		.append("/>");
		
		return buf.toString();
		
	}

}
