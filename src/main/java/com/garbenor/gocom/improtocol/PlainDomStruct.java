/*
 * A small in-memory element tree for message content. Each node has a name, attributes, optional
 * text and ordered children, and toXmlString turns a tree back into XML recursively. The static
 * builders assemble the common shapes. Photo, sound, movie and text messages get a richmsg with
 * default font attributes wrapping a ranges node that holds one range. Info messages get a
 * nameless container of six text elements, and replies get a reply node that carries only
 * attributes.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.im.messageviewprovider.ReplyModel;

import java.util.ArrayList;

import org.jivesoftware.smack.util.AttributeHelper;
import org.jivesoftware.smack.util.StringUtils;

/**消息的纯文本数据结构(富媒体,用于群组和单发消息)
 * 
 *
 */
public class PlainDomStruct {

	/**节点属性 */
	public final AttributeHelper mAttris=new AttributeHelper();
	/**子节点集合 */
	private ArrayList<PlainDomStruct> childElements = new ArrayList<PlainDomStruct>();
	/**
	 * Set by addChildElement to the node the child was added to.
	 */
	private PlainDomStruct parentElement;
	/**
	 * getChildElement matches children against this name exactly.
	 */
	private String rootElementName;
	
	/**
	 * Stored unescaped; escaping happens only when toXmlString writes it.
	 */
	private String TextValue;
	
	public PlainDomStruct()
	{
				
	}
	public  PlainDomStruct(String rootElementName)
	{
		this.rootElementName = rootElementName;
	}
	/**
	 * 设置属性
	 * @param key 键值
	 * @param value 属性值
	 */
	public void putProperty(String key,String value)
	{
		mAttris.addAttribute(key, value);
	}
	
	public String getProperty(String key)
	{
		return mAttris.getAttributeValue(key);
	}
	
	/**
	 * Appends in insertion order and links the child's parent. Adding the same node twice keeps
	 * both entries, so it would be written twice.
	 */
	public void addChildElement(PlainDomStruct ele)
	{
		childElements.add(ele);
		ele.parentElement = this;
	}
	
	public void removeChildElement(PlainDomStruct ele)
	{
		childElements.remove(ele);
		ele.parentElement = this;
	}
	
	/**
	 * 获取节点的Body值
	 * @return 节点的Body值
	 */
	public String getTextValue()
	{
		return TextValue;
	}
	/**
	 * 设置节点的Body值
	 * @param v 节点的Body值
	 */
	public void setTextValue(String v)
	{
		TextValue=v;
	}
	
	/**
	 * 获取节点
	 * @param childElement 节点名称
	 * @return 节点
	 */
	public ArrayList<PlainDomStruct> getChildElement(String childElement)
	{
		// Builds a new list of the direct children whose name matches exactly, kept in insertion
		// order. Grandchildren are not searched, and no match gives an empty list.
		ArrayList<PlainDomStruct> results = new ArrayList<PlainDomStruct>();
		for (PlainDomStruct e:childElements) {
			if(e.rootElementName.equals(childElement))
			{
				results.add(e);
			}
		}
		return results;
	}

	/**
	 * 设置默认字体样式
	 */
	public void setDefaultFontValue()
	{
		// Each richmsg builder below calls this on its root node, so every built rich message
		// carries these six font attributes.
		putProperty("fontname", "Microsoft YaHei");
		putProperty("fontsize", "0");
		putProperty("fontcolor", "000000");
		putProperty("fontbold", "false");
		putProperty("fontunderline", "false");
		putProperty("fontitalic", "false");
	}


	/**
	 * 创建图片消息
	 */
	public static PlainDomStruct buildPhotoSubElement(String filename) {
		// All four richmsg builders share this shape: a richmsg root with font attributes, one
		// ranges child and one range grandchild whose type attribute names the media.
		PlainDomStruct photoSubElement = new PlainDomStruct("richmsg");
		photoSubElement.setDefaultFontValue();

		PlainDomStruct rangesDom = new PlainDomStruct("ranges");
		PlainDomStruct imageDom = new PlainDomStruct("range");
		imageDom.putProperty("type", "image");
		imageDom.putProperty("url", filename);

		//缩略图地址与url相同
		imageDom.putProperty("thumburl", filename);

		rangesDom.addChildElement(imageDom);
		photoSubElement.addChildElement(rangesDom);

		return photoSubElement;
	}

	/**
	 * 创建录音消息
	 */
	public static PlainDomStruct buildSoundSubElement(String url, String length,String filetype) {
		PlainDomStruct soundSubElement = new PlainDomStruct("richmsg");
		soundSubElement.setDefaultFontValue();		

		PlainDomStruct rangesDom = new PlainDomStruct("ranges");
		PlainDomStruct soundDom = new PlainDomStruct("range");
		// length and filetype are stored exactly as the caller passes them; nothing is converted.
		soundDom.putProperty("type", "sound");
		soundDom.putProperty("url", url);
		soundDom.putProperty("length", length);
		soundDom.putProperty("filetype", filetype);
		rangesDom.addChildElement(soundDom);
		
		soundSubElement.addChildElement(rangesDom);	

		return soundSubElement;
	}
	/**
	 * 创建视频消息
	 */
	public static PlainDomStruct buildMovieSubElement(String url,String thumburl, String length,String filetype) {
		PlainDomStruct movieSubElement = new PlainDomStruct("richmsg");
		movieSubElement.setDefaultFontValue();		

		PlainDomStruct rangesDom = new PlainDomStruct("ranges");
		PlainDomStruct movieDom = new PlainDomStruct("range");
		movieDom.putProperty("type", "movie");
		// Both URLs get suffixes. With url abc and filetype mp4 the url becomes abc.mp4, and a
		// thumburl of abc becomes abc.jpeg; filetype is also kept as its own attribute.
		movieDom.putProperty("url", url+"."+filetype);
		movieDom.putProperty("thumburl", thumburl +".jpeg");
		movieDom.putProperty("length", length);
		movieDom.putProperty("filetype", filetype);
		rangesDom.addChildElement(movieDom);
		
		movieSubElement.addChildElement(rangesDom);	

		return movieSubElement;
	}

	/**
	 * 创建文本消息
	 */
	public static PlainDomStruct buildTextSubElement(String messageText) {
		PlainDomStruct textSubElement = new PlainDomStruct("richmsg");
		textSubElement.setDefaultFontValue();		

		PlainDomStruct rangesDom = new PlainDomStruct("ranges");
		PlainDomStruct textDom = new PlainDomStruct("range");
		textDom.putProperty("type", "text");
		// The text is stored as the range's content attribute, not as element text, so
		// toXmlString's text escaping does not apply to it.
		textDom.putProperty("content", messageText);
		rangesDom.addChildElement(textDom);
		
		textSubElement.addChildElement(rangesDom);	

		return textSubElement;
	}

	/**
	 * 创建公众号消息
	 */
	public static PlainDomStruct buildInfoSubElement(String title,
													 String description, String href, String thumb,String androidUrl,String iosUrl) {
		// The empty name makes this a bare container, so toXmlString writes only the children:
		// title, description, href, thumb, android and ios, in that order. A null or blank value
		// still yields its element, with no text inside.
		PlainDomStruct infoSubElement = new PlainDomStruct("");

		PlainDomStruct titleSubElement = new PlainDomStruct("title");
		titleSubElement.setTextValue(title);

		PlainDomStruct descriptionSubElement = new PlainDomStruct(
				"description");
		descriptionSubElement.setTextValue(description);

		PlainDomStruct hrefSubElement = new PlainDomStruct("href");
		hrefSubElement.setTextValue(href);

		PlainDomStruct andSubElement = new PlainDomStruct("android");
		andSubElement.setTextValue(androidUrl);

		PlainDomStruct iosSubElement = new PlainDomStruct("ios");
		iosSubElement.setTextValue(iosUrl);

		PlainDomStruct thumbSubElement = new PlainDomStruct("thumb");
		thumbSubElement.setTextValue(thumb);

		infoSubElement.addChildElement(titleSubElement);
		infoSubElement.addChildElement(descriptionSubElement);
		infoSubElement.addChildElement(hrefSubElement);
		infoSubElement.addChildElement(thumbSubElement);
		infoSubElement.addChildElement(andSubElement);
		infoSubElement.addChildElement(iosSubElement);

		return infoSubElement;
	}

	/**
	 * 创建回复消息
	 */
	public static PlainDomStruct buildReturnSubElement(ReplyModel replyModel) {
		// The reply node has attributes only, with no children or text, so it serialises as an
		// open and a close reply tag with nothing between them.
		PlainDomStruct textSubElement = new PlainDomStruct("reply");

		textSubElement.putProperty("id", replyModel.getId());
		textSubElement.putProperty("rootid", replyModel.getRootid());
		textSubElement.putProperty("from", replyModel.getFrom());
		textSubElement.putProperty("fromname", replyModel.getFromname());
		textSubElement.putProperty("datetime", replyModel.getDatetime());
		textSubElement.putProperty("content", replyModel.getReplayContent());

		return textSubElement;
	}

	/**
	 * 将消息内容数据结构转为xml协议消息
	 * @return xml协议
	 */
	public String toXmlString()
	{
		// A null or empty root name means no surrounding tags. Children take precedence over text,
		// and text is written, XML-escaped, only when there are no children and it is not blank.
		StringBuilder sb=new StringBuilder();
		if (rootElementName != null && !rootElementName.equals(""))
		{
			sb.append("<");
			sb.append(rootElementName);
			sb.append(mAttris.toAttributeXml());
			sb.append(">");
		}
		
		// Each child writes its own tags and content. A tree from buildTextSubElement nests as
		// richmsg, ranges and range, and the range is closed by an explicit end tag rather than
		// self-closed.
		if (childElements.size() > 0)
		{
			for (int i = 0; i < childElements.size(); i++) {
				sb.append(childElements.get(i).toXmlString());
			}
		} else if (TextValue != null && !TextValue.trim().equals(""))
		{
			// escapeForXML turns special characters into entities; for example, a & b is written
			// as a &amp; b.
			sb.append(StringUtils.escapeForXML(TextValue));
		}
		
		if (rootElementName != null && !rootElementName.equals("")) {
			sb.append("</");
			sb.append(rootElementName);
			sb.append(">");
		}
		
		return sb.toString();		
	}
}
