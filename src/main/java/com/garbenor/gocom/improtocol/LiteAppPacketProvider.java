package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a LiteApp from a liteapp element. A getapplist reply holds group elements (name) of app
 * elements, a getbanner reply banner elements (img, url); every other type carries attributes
 * only.
 */
public class LiteAppPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		LiteApp liteApp = new LiteApp();
		liteApp.mAttris.parserAttribute(parser);
		String type = liteApp.mAttris.getAttributeValue("type");
		LiteAppGroup appGroup = null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("getapplist".equals(type)) {
					// An app joins the latest group; one before any group is dropped.
					if ("group".equals(parser.getName())) {
						appGroup = new LiteAppGroup(parser);
						liteApp.mAppGroupList.add(appGroup);
					} else if ("app".equals(parser.getName()) && appGroup != null) {
						appGroup.getmAppList().add(new AppItem(parser));
					}
				} else if ("getbanner".equals(type)) {
					if ("banner".equals(parser.getName())) {
						AttributeHelper attris = new AttributeHelper(parser);
						BannerItem item = new BannerItem();
						item.setImg(attris.getAttributeValue("img"));
						item.setUrl(attris.getAttributeValue("url"));
						liteApp.mBannerList.add(item);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("liteapp")) {
					done = true;
				}
			}
		}
		return liteApp;
	}

}
