/*
 * Turns XmlPullParser events for msg and grp packets into Msg and Grp objects. Each parse method
 * starts on the opening tag, reads its attributes, then pulls events until the closing tag,
 * letting a nested msg or grp (an unread entry) pass so its end tag does not stop the loop.
 * parserPlainDom rebuilds rich message elements as a small tree: ranges hangs under the latest
 * richmsg, range under the latest ranges, and reply is a separate root. Both roots are attached to
 * the message only after the loop. Group messages of type b2g take another path that fills
 * composite items or attributes plus a service-number structure.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import com.garbenor.im.CompositeMsgItem;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public abstract class BaseMsgPacketProvider implements PacketProvider {
	
	/**
	 * Expects the parser on the filelist start tag and collects one Trs with its attributes per
	 * trs start tag. It returns after reading the filelist end tag, so the caller's loop resumes
	 * after the list; other nested tags are skipped.
	 */
	protected List<BaseMsg.Trs> parseFileList(XmlPullParser parser)throws Exception{
		boolean done = false;
		List<BaseMsg.Trs> fileList = new ArrayList<BaseMsg.Trs>();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("trs")) {
					BaseMsg.Trs trs = new BaseMsg.Trs();
					trs.mAttris.parserAttribute(parser);
					fileList.add(trs);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("filelist")) {
					done = true;
				}
			}
		}
		return fileList;
	}
	
	protected Msg parserMsg(XmlPullParser parser) throws Exception {
		Msg msg = new Msg();
		msg.mAttris.parserAttribute(parser);
		// A nested start sets this false and its end tag sets it back, and only an end tag seen
		// while it is true finishes the parse. For <msg><msg/><msg/></msg>, each inner pair
		// toggles it off and on, and the outer end tag ends the loop.
		boolean bExit = true;
		
		PlainDomStruct plainDomRoot = null;
        PlainDomStruct plainDomReplyRoot = null;
		PlainDomStruct rangesDomRoot = null;
		
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("body")) {
					msg.setBody(ParseUtils.parseContent(parser));
				}
				else if (parser.getName().equals("msg")) {
					bExit = false;
					Msg unreadMsg = new Msg();
					unreadMsg.mAttris.parserAttribute(parser);
					msg.addUnreadMsg(unreadMsg);
				} else if (parser.getName().equals("filelist")) {
					msg.addAllTrs(parseFileList(parser));
				} else if (parser.getName().equals("autoreply")) {
					// The text attribute replaces any body read earlier, and a later body element
					// replaces it in turn.
					msg.setBody(parser.getAttributeValue("", "text"));
				} else if (parser.getName().equals("richmsg")){
                    // ranges and range attach to the most recent richmsg and ranges, so a ranges
                    // element before any richmsg, or a range before any ranges, is built but not
                    // kept.
                    plainDomRoot = parserPlainDom(null,parser);
                } else if (parser.getName().equals("ranges")){
                    rangesDomRoot = parserPlainDom(plainDomRoot,parser);
                } else if (parser.getName().equals("range")){
                    parserPlainDom(rangesDomRoot,parser);
                } else if (parser.getName().equals("reply")){
                    plainDomReplyRoot = parserPlainDom(null,parser);
                }else {
					// An element not handled above is stored as a text-only child; nextText throws
					// if it holds child tags.
					PlainDomStruct subElement = new PlainDomStruct(
							parser.getName());
					subElement.setTextValue(parser.nextText());
					msg.addSubElement(subElement);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("msg")) {
					if (bExit) {
						done = true;
					} else
						bExit = true;
				}
			}
		}
		// A second richmsg or reply replaces the earlier root, so only the last one reaches the
		// message.
		if (plainDomRoot != null){
			msg.addSubElement(plainDomRoot);
		}
        if (plainDomReplyRoot != null){
            msg.addSubElement(plainDomReplyRoot);
        }
		return msg;
	}
	
	/**
	 * Reads only the start tag's attributes and reads no child elements.
	 */
	protected Msg parserBuddyMsg(XmlPullParser parser) throws Exception {
		Msg msg = new Msg();
		msg.mAttris.parserAttribute(parser);
		return msg;
	}
	
	protected Msg parserGrpMsg(XmlPullParser parser) throws Exception {
		Grp msg = new Grp();
		msg.mAttris.parserAttribute(parser);
		String type = msg.mAttris.getAttributeValue("type");

        //b2g信息字段比较多，且结构又不固定，所以用这种方法解析
        String msgtype = msg.mAttris.getAttributeValue("msgtype");
        CompositeMsgItem compositeItem = null;

		boolean bExit = true;
		
		PlainDomStruct plainDomRoot = null;
        PlainDomStruct plainDomReplyRoot = null;
		PlainDomStruct rangesDomRoot = null;
		EnhanceServiceNumber enhanceServiceNumber = null;
		Btns btn = null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			// The name is read before the event type is checked so the end-tag branch can compare
			// it too.
			String nameString = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
                if ("b2g".equals(type)) {
                    if (!TextUtils.isEmpty(msgtype)) {
                        if (msgtype.equals("composite")) {
                            if (parser.getName().equals("head") || parser.getName().equals("item")) {
                                // Each head or item tag becomes one entry built from its
                                // attributes, kept in document order.
                                compositeItem = new CompositeMsgItem(parser.getName(), parser.getAttributeValue("", "title"),
                                        parser.getAttributeValue("", "imageurl"), parser.getAttributeValue("", "url"),
                                        parser.getAttributeValue("", "android"), parser.getAttributeValue("", "body"),
                                        parser.getAttributeValue("", "ios"));
                                msg.compositeMsgItem.getCompositeMsgItems().add(compositeItem);
                            }
                        } else {
                            if (parser.getName().equals("title")) {
                                // Reads the event right after the start tag as the value, so only
                                // text that directly follows the tag is taken.
                                parser.next();
                                msg.mAttris.addAttribute("title", parser.getText());
                            } else if (parser.getName().equals("description")) {
                                parser.next();
                                msg.mAttris.addAttribute("description", parser.getText());
                            } else if (parser.getName().equals("href")) {
                                parser.next();
                                msg.mAttris.addAttribute("href", parser.getText());
                            } else if (parser.getName().equals("thumb")) {
                                parser.next();
                                msg.mAttris.addAttribute("thumb", parser.getText());
                            } else if (parser.getName().equals("body")) {
                                parser.next();
                                msg.mAttris.addAttribute("body", parser.getText());
                            } else if (parser.getName().equals("begin")) {
                                // Each begin, middle or finish element creates a new structure,
                                // and the last one seen is kept. li, btns and btn write into it,
                                // so one of these must appear first. ext likewise needs an earlier
                                // btn.
                                enhanceServiceNumber = new EnhanceServiceNumber(parser);
                                enhanceServiceNumber.setProcess(61);
                            } else if (parser.getName().equals("middle")) {
                                enhanceServiceNumber = new EnhanceServiceNumber(parser);
                                enhanceServiceNumber.setProcess(62);
                            } else if (parser.getName().equals("finish")) {
                                enhanceServiceNumber = new EnhanceServiceNumber(parser);
                                enhanceServiceNumber.setProcess(63);
                            } else if (parser.getName().equals("li")) {
                                Form formItem = new Form(parser);
                                enhanceServiceNumber.formList.add(formItem);
                            } else if (parser.getName().equals("btns")) {
                                AttributeHelper attributeHelper = new AttributeHelper();
                                attributeHelper.parserAttribute(parser);
                                enhanceServiceNumber.setDirection(attributeHelper.getAttributeValue("direction"));
                            } else if (parser.getName().equals("btn")) {
                                btn = new Btns(parser);
                                enhanceServiceNumber.btnsList.add(btn);
                            } else if (parser.getName().equals("ext")) {
                                btn.setExt(parser.nextText());
                            }
                        }
                    }
                }else{
                    if (parser.getName().equals("body")) {
                        msg.setBody(ParseUtils.parseContent(parser));
                    }

					else if (nameString.equals("grp")) {
                        // Nested grp entries follow the same bExit toggling as nested msg entries
                        // in parserMsg.
                        bExit = false;
                        Msg unreadMsg = new Msg();
                        unreadMsg.mAttris.parserAttribute(parser);
                        msg.addUnreadMsg(unreadMsg);
                    } else if (nameString.equals("filelist")) {
                        msg.addAllTrs(parseFileList(parser));
                    } else if (nameString.equals("autoreply")) {
                        msg.setBody(parser.getAttributeValue("", "text"));
                    } else if (nameString.equals("richmsg")) {
                        plainDomRoot = parserPlainDom(null, parser);
                    } else if (nameString.equals("ranges")) {
                        rangesDomRoot = parserPlainDom(plainDomRoot, parser);
                    } else if (nameString.equals("range")) {
                        parserPlainDom(rangesDomRoot, parser);
                    }else if (parser.getName().equals("reply")){
                        plainDomReplyRoot = parserPlainDom(null,parser);
                    } else {
                        PlainDomStruct subElement = new PlainDomStruct(nameString);
                        subElement.setTextValue(parser.nextText());
                        msg.addSubElement(subElement);
                    }
                }

			} else if (eventType == XmlPullParser.END_TAG) {
				// The structure is stored at every grp end tag. In the b2g path no nested grp is
				// counted, so the first grp end tag ends the loop.
				if (nameString.equals("grp")) {
					if (enhanceServiceNumber != null) {
						msg.setEsn(enhanceServiceNumber);
					}
					if (bExit) {
						done = true;
					} else
						bExit = true;
				}

			}
		}
		if (plainDomRoot != null){
			msg.addSubElement(plainDomRoot);
		}
        if (plainDomReplyRoot != null){
            msg.addSubElement(plainDomReplyRoot);
        }
		return msg;
	}
	
	
	/**
	 * Builds a node for the element the parser is on. richmsg and reply keep their attributes and
	 * are returned as roots. ranges keeps none and range keeps its attributes, and each is added
	 * under dsRoot when one is given. Any other name yields a bare node.
	 */
	protected PlainDomStruct parserPlainDom(PlainDomStruct dsRoot,XmlPullParser parser){	
		String name = parser.getName();
		PlainDomStruct newPlainDomStruct = new PlainDomStruct(name);
		
		if (name.equals("richmsg")){
			newPlainDomStruct.mAttris.parserAttribute(parser);
		}else if (name.equals("ranges")){
			if (dsRoot != null)
				dsRoot.addChildElement(newPlainDomStruct);
		}else if (name.equals("range")){
			newPlainDomStruct.mAttris.parserAttribute(parser);
			String strContent = newPlainDomStruct.mAttris.getAttributeValue("content");
			// The content is removed and re-added so the stored value is the possibly rewritten
			// one. When only spaces, newlines and other trimmable whitespace are present, each
			// space and newline becomes a marker, which getMsgContents and getReplyMsgModel strip
			// again.
			if (!TextUtils.isEmpty(strContent)){
				newPlainDomStruct.mAttris.removeAttribute("content");
				if (strContent.replace("\n", "").replace(" ", "").trim().length() == 0){
					strContent = strContent.replace("\n", "%$#ENTER@!@");
					strContent = strContent.replace(" ", "%$#SPACE@!@");
					newPlainDomStruct.mAttris.addAttribute("content", strContent);
				}else{
					newPlainDomStruct.mAttris.addAttribute("content", strContent);
				}
			}
			if (dsRoot != null)
                dsRoot.addChildElement(newPlainDomStruct);
        }else if (name.equals("reply")){
            newPlainDomStruct.mAttris.parserAttribute(parser);
		}
		
		return newPlainDomStruct;
	}
}
