/*
 * Turns an incoming <biz> element into a Biz. The root's type, msgtype and scope attributes are
 * read once and choose the branch that handles every later start tag. One packet therefore fills
 * one kind of result: status workflow nodes, content attributes, app lists, a menu tree, composite
 * items or app extensions. Local variables carry the node, button and menus under construction
 * between pull events, and sub_button and button end tags attach finished menus to their parents.
 * Parsing stops at </biz>, and the menu holder is then attached to the Biz whether or not it is
 * empty.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.im.CompositeMsgItem;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class BizPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Biz biz = new Biz();
		biz.mAttris.parserAttribute(parser);
		boolean done = false;
		// Branch order matters: b2p with msgtype status is tested before the general b2p branch,
		// and b2p with msgtype composite skips it and reaches the composite branch.
		String type = biz.mAttris.getAttributeValue("type"),msgType = biz.mAttris.getAttributeValue("msgtype"),scope = biz.mAttris.getAttributeValue("scope");
		int eventType;
		// State kept across iterations: the latest workflow node, the latest button so a following
		// ext tag can reach it, and the main and child menus being built.
		EnhanceServiceNumber esn = null;
		Form form = null;
		Btns btn = null;
		ServiceMainMenu serviceMainMenu = null;
		ServiceChildrenMenu serviceChildrenMenu = null;
		// Created up front and never reassigned, so the null checks on it below always pass.
		ServiceMenuMsg serviceMenuMsg = new ServiceMenuMsg();
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("b2p".equals(type) && "status".equals(msgType)) {
					String lableName = parser.getName();
					// Each of begin, middle and finish replaces esn with a new node tagged 61, 62
					// or 63; later li, btns and btn tags attach to whichever node came last, and
					// only that node is stored at </biz>.
					if (lableName.equals("begin")) {
						esn = new EnhanceServiceNumber(parser);
						esn.setProcess(61);
					}else if (lableName.equals("middle")) {
						esn = new EnhanceServiceNumber(parser);
						esn.setProcess(62);
					}else if (lableName.equals("finish")) {
						esn = new EnhanceServiceNumber(parser);
						esn.setProcess(63);
					}else if (lableName.equals("li")) {
						form = new Form(parser);
						esn.formList.add(form);
					}else if (lableName.equals("btns")) {
						AttributeHelper attriMsgType = new AttributeHelper();
						attriMsgType.parserAttribute(parser);
						esn.setDirection(attriMsgType.getAttributeValue("direction"));
					}else if (lableName.equals("btn")) {
						btn = new Btns(parser);
						esn.btnsList.add(btn);
					}else if (lableName.equals("ext")) {
						// The ext text belongs to the most recently read btn.
						btn.setExt(parser.nextText());
					}
				}else if ("b2p".equals(type)&&!"composite".equals(msgType)) {
					if (parser.getName().equals("title")) {
						// next() moves onto the element's text event so getText returns its
						// content, which is stored under the tag's own name.
						parser.next();
						biz.mAttris.addAttribute("title", parser.getText());
					}else if (parser.getName().equals("description")) {
						parser.next();
						biz.mAttris.addAttribute("description", parser.getText());
					}else if (parser.getName().equals("href")) {
						parser.next();
						biz.mAttris.addAttribute("href", parser.getText());
					}else if (parser.getName().equals("thumb")) {
						parser.next();
						biz.mAttris.addAttribute("thumb", parser.getText());
					}else if (parser.getName().equals("body")) {
						parser.next();
						biz.mAttris.addAttribute("body", parser.getText());
					}
				}else if ("p2b".equals(type)) {
					if (parser.getName().equals("title")) {
						parser.next();
						biz.mAttris.addAttribute("title", parser.getText());
					}else if (parser.getName().equals("description")) {
						parser.next();
						biz.mAttris.addAttribute("description", parser.getText());
					}else if (parser.getName().equals("href")) {
						parser.next();
						biz.mAttris.addAttribute("href", parser.getText());
					}else if (parser.getName().equals("thumb")) {
						parser.next();
						biz.mAttris.addAttribute("thumb", parser.getText());
					}else if (parser.getName().equals("body")) {
						parser.next();
						biz.mAttris.addAttribute("body", parser.getText());
					}else if (parser.getName().equals("event")) {
						// A subscribe event records fromPC as true and an unsubscribe event as
						// false; other event types add nothing.
						if (parser.getAttributeValue("", "type").equals("subscribe")) {
							biz.mAttris.addAttribute("fromPC", "true");
						}else if (parser.getAttributeValue("", "type").equals("unsubscribe")) {
							biz.mAttris.addAttribute("fromPC", "false");
						}
					}else if ("text".equals(parser.getName())  || "url".equals(parser.getName())) {
                        biz.mBtnBackData.add(parser.nextText());
                    }
				}else if ("getapplist".equals(type) || "search".equals(type)) {
					if ("app".equals(parser.getName())) {
						if ("all".equals(scope)) {
							biz.mAllServiceNumbers.add(new ServiceNumber(parser));
						} else {
							biz.mServiceNumbers.add(new ServiceNumber(parser));
						}
					}
				}else if ("getappmenu".equals(type) || "updateappmenu".equals(type)) {
					if ("menu".equals(parser.getName())) {
						// 根节点，无需处理
					}else if ("button".equals(parser.getName())) {
						// name, key, type and url go to the open child menu between sub_button
						// start and end tags, else to the main menu:
						// <button><name>A</name><sub_button><name>B</name></sub_button></button>
						// names the main menu A and its child B.
						serviceMainMenu = new ServiceMainMenu();
					}else if ("name".equals(parser.getName())) {
						if (serviceChildrenMenu == null) {
							serviceMainMenu.mAttris.addAttribute("name", parser.nextText());
						}else {
							serviceChildrenMenu.mAttris.addAttribute("name", parser.nextText());
						}
					}else if ("key".equals(parser.getName())) {
						if (serviceChildrenMenu == null) {
							serviceMainMenu.mAttris.addAttribute("key", parser.nextText());
						}else {
							serviceChildrenMenu.mAttris.addAttribute("key", parser.nextText());
						}
					}else if ("type".equals(parser.getName())) {
						if (serviceChildrenMenu == null) {
							serviceMainMenu.mAttris.addAttribute("type", parser.nextText());
						}else {
							serviceChildrenMenu.mAttris.addAttribute("type", parser.nextText());
						}
					}else if ("url".equals(parser.getName())) {
						if (serviceChildrenMenu == null) {
							serviceMainMenu.mAttris.addAttribute("url", parser.nextText());
						}else {
							serviceChildrenMenu.mAttris.addAttribute("url", parser.nextText());
						}
					}else if ("sub_button".equals(parser.getName())) {
						serviceChildrenMenu = new ServiceChildrenMenu();
					}
				}else if ("composite".equals(type)||"composite".equals(msgType)) {
                    if (parser.getName().equals("head") || parser.getName().equals("item")) {
						// Each head or item tag adds one entry built from the tag name and six of
						// its attributes, in the constructor's order.
						biz.compositeMsgItem.getCompositeMsgItems().add(new CompositeMsgItem(
								parser.getName(),
								parser.getAttributeValue("", "title"),
								parser.getAttributeValue("", "imageurl"),
								parser.getAttributeValue("", "url"),
								parser.getAttributeValue("", "android"),
								parser.getAttributeValue("", "body"),
								parser.getAttributeValue("", "ios")));
					}
				}else if ("getappext".equals(type)) {
                    if ("ext".equals(parser.getName())) {
						// Steps past the ext start tag before AppExt reads from the parser.
						parser.next();
						final AppExt appExt = new AppExt(parser);
						biz.mChannelAppExt.add(appExt);
					}
				}else if ("sendappext".equals(type)) {
                    if ("text".equals(parser.getName())  ||
                            "url".equals(parser.getName())) {
                        biz.mAppExtResult.add(parser.nextText());
					}
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("biz")) {
					// Only status packets set esn, so other packets leave the Biz without one.
					if (esn!=null) {
						biz.setEsn(esn);
					}
					done = true;
				}else if (parser.getName().equals("sub_button")) {
					if (serviceMainMenu!=null) {
						serviceMainMenu.getServiceChildrenMeunMsgs().add(serviceChildrenMenu);
					}
					// Clearing it sends following name, key, type and url tags back to the main
					// menu.
					serviceChildrenMenu = null;
				}else if (parser.getName().equals("button")) {
					if (serviceMenuMsg != null) {
						// serviceMainMenu is not reset here; the next button start tag replaces
						// it.
						serviceMenuMsg.getServiceMainMeunMsgs().add(serviceMainMenu);
					}
				}
			}
		}
		if (serviceMenuMsg!=null) {
			biz.setServiceMenuMsg(serviceMenuMsg);
		}
		return biz;
	}
	/**
	 * Reads the direction of a btns tag, then advances one event at a time expecting a btn
	 * directly followed by its ext, so it takes at most one button.
	 */
	protected void parserBtns(EnhanceServiceNumber esn, XmlPullParser parser) throws Exception {
		AttributeHelper attriMsgType = new AttributeHelper();
		attriMsgType.parserAttribute(parser);
		esn.setDirection(attriMsgType.getAttributeValue("direction"));
		parser.next();
		if (parser.getName().equals("btn")) {
			Btns btn = new Btns(parser);
			esn.btnsList.add(btn);
			parser.next();
			if (parser.getName().equals("ext")) {
				btn.setExt(parser.nextText());
			}
		}
	}

}
