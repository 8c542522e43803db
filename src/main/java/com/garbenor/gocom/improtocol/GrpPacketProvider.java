package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a Grp from a grp element that is not wrapped in pkg. Group messages (and b2g app
 * messages) are read as in the offline list, replies whose children the grp branch of
 * PkgPacketProvider does not know are read here, and everything else goes to that branch.
 */
public class GrpPacketProvider extends PkgPacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		String type = parser.getAttributeValue("", "type");
		if ("msg".equals(type) || "location".equals(type) || "emotion".equals(type)
				|| "information".equals(type) || "offline_send".equals(type) || "b2g".equals(type)) {
			return parserGrpMsg(parser);
		} else if ("msg-revoke-resp".equals(type)) {
			Grp grp = new Grp();
			grp.mAttris.parserAttribute(parser);
			grp.setMsgRevoke(new MsgRevoke(parser));
			return grp;
		} else if ("searchmygroups-resp".equals(type) || "filelist-resp".equals(type)
				|| "topmessagelist-resp".equals(type) || "getapprovelist-resp".equals(type)
				|| "getappext".equals(type) || "sendappext".equals(type) || "g2b".equals(type)) {
			return parserGrpResp(parser, type);
		}
		return parserGrp(parser);
	}

	/**
	 * Reads the children of a reply by its type, up to the closing grp tag:
	 * searchmygroups-resp: group elements, each with the u members found in it (tagged with the
	 * group id); filelist-resp: one GrpFile per child; topmessagelist-resp: one TopMessage per
	 * child, whose text is the pinned grp message as XML; getapprovelist-resp: one Grp per
	 * nested grp; getappext: ext elements wrapping the AppExt element; sendappext and g2b: the
	 * text or url sent back, and for g2b the type and key of a button.
	 */
	private Grp parserGrpResp(XmlPullParser parser, String type) throws Exception {
		Grp grp = new Grp();
		grp.mAttris.parserAttribute(parser);
		String groupId = null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if ("searchmygroups-resp".equals(type)) {
					if (elementName.equals("group")) {
						Group group = new Group(new AttributeHelper(parser));
						groupId = group.getId();
						grp.addGroup(group);
					} else if (elementName.equals("u")) {
						User user = new User(parser.getAttributeValue("", "id"),
								parser.getAttributeValue("", "name"));
						user.setTag(groupId);
						grp.addSearchGroupMember(user);
					}
				} else if ("filelist-resp".equals(type)) {
					grp.addGrpFile(new GrpFile(parser));
				} else if ("topmessagelist-resp".equals(type)) {
					TopMessage topMessage = new TopMessage(parser);
					topMessage.setMsgData(parser.nextText());
					grp.addTopMessage(topMessage);
				} else if ("getapprovelist-resp".equals(type)) {
					// The nested grp is read up to its own end tag.
					if (elementName.equals("grp")) {
						grp.addGrpList(parserGrp(parser));
					}
				} else if ("getappext".equals(type)) {
					if (elementName.equals("ext")) {
						// As in BizPacketProvider, AppExt reads the element inside ext.
						parser.next();
						grp.mGroupAppExt.add(new AppExt(parser));
					}
				} else if ("sendappext".equals(type)) {
					if (elementName.equals("text") || elementName.equals("url")) {
						grp.mAppExtResult.add(parser.nextText());
					}
				} else if ("g2b".equals(type)) {
					if (elementName.equals("button")) {
						AttributeHelper attris = new AttributeHelper(parser);
						grp.buttonMap.put("type", attris.getAttributeValue("type"));
						grp.buttonMap.put("key", attris.getAttributeValue("key"));
					} else if (elementName.equals("text") || elementName.equals("url")) {
						grp.mBtnBackData.add(parser.nextText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("grp")) {
					done = true;
				}
			}
		}
		return grp;
	}

}
