/*
 * Builds the outgoing XML for a service-account business message. The output is a <biz> element
 * carrying the mAttris attributes and at most one event chosen by the subscribe code. After it
 * come a text element per text extension, a url element per file extension, a statusbtn event per
 * button, and the inherited body XML. setSubscribe stores the code and the fields that event
 * needs, and toXML reads them back. The public lists also hold what BizPacketProvider fills when
 * it parses a <biz> packet, and the menu arrives through setServiceMenuMsg.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.utils.StringUitls;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Biz extends BaseMsg {
	/**
	 * Menu tree set by BizPacketProvider; toXML does not write it.
	 */
	private ServiceMenuMsg serviceMenuMsg;

    public static final int SUBSCRIBE = 1;// 订阅
    public static final int UNSUBSCRIBE = 2;// 退订
    public static final int MENUEVENTCLICK = 3;
    public static final int MENUEVENTURL = 4;
    public static final int MENUEVENTVIEW = 5;
    public static final int MENUEVENTSENDPHOTO = 6;
    public static final int MENUEVENTSENDLOCATION = 7;
    /**
     * Stays 0 from the constructor until setSubscribe runs; any value outside 1 to 7 makes toXML
     * write no event element.
     */
    private int subscribe;// 1-订阅，2-退订，3~7-菜单事件

    /**
     * Event fields below are set only by the constructor and setSubscribe, and toXML uses just the
     * ones the current subscribe code needs.
     */
    private String key;
    private String type;
    private String filename;
    private String md5;

    private String latitude;
    private String longitude;
    private String locationLabel;// 位置信息
    private String scale;

    /**
     * The parser adds each app to mAllServiceNumbers when the root scope attribute is all,
     * otherwise to mServiceNumbers.
     */
    public List<ServiceNumber> mServiceNumbers = new ArrayList<ServiceNumber>();
    public List<ServiceNumber> mAllServiceNumbers = new ArrayList<ServiceNumber>();

    /**
     * Only mTextAppExt and mFileAppExt are serialized by toXML; mChannelAppExt is filled from
     * getappext replies and mAppExtResult from sendappext replies.
     */
    public List<AppExt> mChannelAppExt = new ArrayList<AppExt>();
    public List<AppExt> mTextAppExt = new ArrayList<AppExt>();// 文本

    public List<AppExt> mFileAppExt = new ArrayList<AppExt>();// 语音,图片.
    public List<String> mAppExtResult = new ArrayList<String>();

    /**
     * Each button becomes its own statusbtn event in toXML; mBtnBackData collects text and url
     * contents from p2b replies.
     */
    public List<Btns> mBtnsAttribute = new ArrayList<Btns>();
    public List<String> mBtnBackData = new ArrayList<String>();
    public Biz(){
    	subscribe = 0;
    	key = "";
    	type = "";
    	filename = "";
    	md5 = "";

    	latitude = "";
    	longitude = "";
    	locationLabel = "";
    	scale = "";
    }

    /**
     * 设置订阅或菜单事件。1-订阅，2-取消订阅，3~7-菜单事件
     */
    public void setSubscribe(int subscribe, String key, String type, String filename, String md5,
                             String latitude, String longitude, String scale, String locationLabel) {
        // Stores values without checking them; scale comes before locationLabel in the parameter
        // list.
        this.subscribe = subscribe;
        this.scale = scale;
        this.key = key;
        this.type = type;
        this.filename = filename;
        this.md5 = md5;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationLabel = locationLabel;
    }

	public void setServiceMenuMsg(ServiceMenuMsg serviceMenuMsg) {
		this.serviceMenuMsg = serviceMenuMsg;
	}
	
	public ServiceMenuMsg getServiceMenuMsg() {
		return serviceMenuMsg;
	}
	
    public int getSubscribe() {
        return subscribe;
    }

    @Override
    public String toXML() {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("<biz").append(mAttris.toAttributeXml()).append(">");
        // The code picks the event shape: codes 3, 4 and 5 share one carrying only type and key,
        // while code 7 with latitude 30.1 and longitude 120.2 yields a locationinfo element with
        // x="30.1" and y="120.2".
        if (subscribe == SUBSCRIBE) {
            buffer.append("<event type=\"subscribe\"/>");
        } else if (subscribe == UNSUBSCRIBE) {
            buffer.append("<event type=\"unsubscribe\"/>");
        } else if (subscribe == MENUEVENTCLICK || subscribe == MENUEVENTURL || subscribe == MENUEVENTVIEW) {
            buffer.append("<event type=\"" + type + "\" key=\"" + key + "\"/>");
        } else if (subscribe == MENUEVENTSENDPHOTO) {
            buffer.append("<event type=\"" + type + "\" key=\"" + key + "\"><picsinfo count=\"1\"><item filename=\""
                    + filename + "\" md5=\"" + md5 + "\"/></picsinfo></event>");
        } else if (subscribe == MENUEVENTSENDLOCATION) {
            buffer.append("<event type=\"" + type + "\" key=\"" + key + "\"><locationinfo x=\"" + latitude +
                    "\" y=\"" + longitude + "\" scale=\"" + scale + "\" label=\"" + locationLabel + "\"/></event>");
        }

        for (AppExt appExt : mTextAppExt) {
            buffer.append("<text>");
            buffer.append(StringUtils.escapeForXML(appExt.getContent()));
            buffer.append("</text>");
        }

        // Attributes depend on the message type: voice is tagged amr, video mp4 with a thumburl,
        // file uses the filename suffix and the escaped filename, and anything else gets a bare
        // url; the content is then appended after the tag.
        for (AppExt appExt : mFileAppExt) {
            if ("voice".equals(appExt.getMsgType())) {
                buffer.append("<url filetype=\"amr\"")
                        .append(" length=\"").append(appExt.getLength()).append('\"')
                        .append(">");
            } else if ("video".equals(appExt.getMsgType())) {
                buffer.append("<url filetype=\"mp4\"")
                        .append(" length=\"").append(appExt.getLength()).append('\"')
                        .append(" thumburl=\"").append(appExt.getVideoThumb()).append('\"')
                        .append(">");
            } else if ("file".equals(appExt.getMsgType())) {
                String fileSuffix = getFileSuffix(appExt.getFileName());
                // A name without a dot, such as README, gives null from getFileSuffix and so an
                // empty filetype.
                if (fileSuffix == null) {
                    fileSuffix = "";
                }
                buffer.append("<url filetype=\"" + fileSuffix + "\" length=\"" + appExt.getLength() +
                        "\" filename=\"" + StringUtils.escapeForXML(appExt.getFileName()) + "\">");
            } else {
                buffer.append("<url>");
            }
            buffer.append(appExt.getContent());
            buffer.append("</url>");
        }

        for (Btns btn : mBtnsAttribute) {
            String ext = btn.getExt();
            buffer.append("<event type=\"").append("statusbtn").append("\">");
            buffer.append("<btn id=\"").append(btn.getId()).append('\"');
            buffer.append(" name=\"").append(btn.getName()).append('\"').append(">");
            buffer.append("<ext>").append(ext).append("</ext>");
            buffer.append("</btn>").append("</event>");
        }

        // Body XML goes last, before the closing tag; the whole string then passes through
        // reverseEscapeStr and then replaceStr before being returned.
        buffer.append(getBodyXML()).append("</biz>");
        String content = StringUitls.reverseEscapeStr(buffer.toString());
        return StringUitls.replaceStr(content);
    }

    /**
     * 获取文件后缀
     */
    public String getFileSuffix(String fileName) {
        // Takes everything after the last dot: report.final.pdf gives pdf, archive. gives an empty
        // string, and a name with no dot gives null.
        int pos = fileName.lastIndexOf(".");
        if (pos >= 0) {
            return fileName.substring(pos + 1);
        }
        return null;
    }
}
