/*
 * Parses a pkg wrapper by stepping onto its first child and branching on that child's name. A grp
 * child is handed to parserGrp, which reads the grp attributes and then walks start tags up to the
 * closing grp. The grp type, read once, picks how children are read: b2g grps collect composite
 * items or text fields. Other types collect members, managers, masters, files, apps, buttons,
 * whitelist entries, text sub-elements and a rich-message tree.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import com.garbenor.im.CompositeMsgItem;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class PkgPacketProvider extends BaseMsgPacketProvider {


    @Override
    public Packet parsePacket(XmlPullParser parser) throws Exception {
        // A single next() moves from the pkg start tag onto the wrapped element, and that
        // element's name decides the branch.
        int eventType = parser.next();
        if (parser.getName().equals("msg")) {/*p2u*/
            Msg msg = new Msg();
            msg.mAttris.getAttributeValue("type");
            msg.mAttris.parserAttribute(parser);

            boolean bExit = true;
            boolean done = false;
            while (!done) {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("pkg")) {
                        if (bExit) {
                            done = true;
                        } else {
                            bExit = true;
                        }
                    }
                }
            }
        } else if (parser.getName().equals("grp")) {
            // Returns as soon as the grp end tag is read, which leaves the closing pkg tag still
            // unread in the parser.
            return parserGrp(parser);
        }
        // A first child that matches neither name gets null.
        return null;
    }

    /**
     * Reads a grp element, the parser being on its start tag, up to its end tag. GrpPacketProvider
     * uses it for a grp that is not wrapped in pkg.
     */
    protected Grp parserGrp(XmlPullParser parser) throws Exception {
        int eventType;
        Grp grp = new Grp();
        grp.mAttris.parserAttribute(parser);
        // type and msgtype are read once, before the loop. For every child, type decides whether
        // the b2g branch or the general branch handles it.
        String type=grp.mAttris.getAttributeValue("type");
        String msgType = grp.mAttris.getAttributeValue("msgtype");
        grp.mAttris.parserAttribute(parser);
        grp.mAttris.getAttributeValue("scope");
        boolean done = false;

        // plainDomRoot keeps the latest richmsg tree, which is attached to the Grp only when the
        // grp end tag arrives. rangesDomRoot is passed as the parent argument for each range
        // element.
        PlainDomStruct plainDomRoot=null;
        PlainDomStruct rangesDomRoot = null;
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName=parser.getName();
                if ("b2g".equals(type)){

                    // TextUtils.isEmpty treats null and the empty string alike, so a b2g grp
                    // without msgtype skips every child start tag.
                    if (TextUtils.isEmpty(msgType))
                        continue;
                    if (msgType.equals("composite")){
                        // Composite messages take only head and item elements. Each one becomes a
                        // CompositeMsgItem built from its element name and its title, imageurl,
                        // url, android, body and ios attributes, in that argument order.
                        if(parser.getName().equals("head") || parser.getName().equals("item")){
                            grp.compositeMsgItem.getCompositeMsgItems().add(new CompositeMsgItem(parser.getName(),
                                    parser.getAttributeValue("", "title"),
                                    parser.getAttributeValue("", "imageurl"),
                                    parser.getAttributeValue("", "url"),
                                    parser.getAttributeValue("", "android"),
                                    parser.getAttributeValue("", "body"),
                                    parser.getAttributeValue("", "ios")));
                        }

                    }else {
                        // For any other b2g msgtype, next() steps onto the element's text, and
                        // getText stores it as a grp attribute of the same name. So a b2g title
                        // ends up in mAttris, whereas a non-b2g title becomes a sub-element
                        // further down.
                        if (parser.getName().equals("title")) {
                            parser.next();
                            grp.mAttris.addAttribute("title",parser.getText());
                        } else if (parser.getName().equals("description")) {
                            parser.next();
                            grp.mAttris.addAttribute("description",parser.getText());
                        } else if (parser.getName().equals("href")) {
                            parser.next();
                            grp.mAttris.addAttribute("href",parser.getText());
                        } else if (parser.getName().equals("thumb")) {
                            parser.next();
                            grp.mAttris.addAttribute("thumb",parser.getText());
                        }else if (parser.getName().equals("body")) {
                            parser.next();
                            grp.mAttris.addAttribute("body",parser.getText());
                        }
                    }
                }else{
                    if (elementName.equals("group")) {
                        Group g = new Group(new AttributeHelper(parser));
                        grp.addGroup(g);
                    } else if (elementName.equals("p") && !grp.mAttris.getAttributeValue("type").equals("person_ext_manager")) {
                        GroupMember m = new GroupMember(parser);
                        grp.addGroupMember(m);
                    } else if (elementName.equals("u") && grp.mAttris.getAttributeValue("type").equals("adduser")) {
                        GroupMember m = new GroupMember(parser);
                        grp.addGroupMember(m);
                    } else if (elementName.equals("u") && grp.mAttris.getAttributeValue("type").equals("newgroup")) {
                        GroupMember m = new GroupMember(parser);
                        grp.addGroupMember(m);
                    } else if (elementName.equals("body")) {
                        String s=ParseUtils.parseContent(parser);
                        grp.setBody(s);
                    } else if (elementName.equals("filelist")) {
                        grp.addAllTrs(parseFileList(parser));
                    } else if (elementName.equals("manager")) {
                        // A manager is stored by id only, with an empty name and true as the third
                        // argument.
                        grp.addGrpManagers(new User(parser.getAttributeValue(
                                "", "id"), "", true));
                    }else if (elementName.equals("master")) {
                        GroupMaster m = new GroupMaster(parser);
                        grp.addGroupMaster(m);
                    }else if (elementName.equals("u") && grp.mAttris.getAttributeValue("type").equals("getmembers")){
                        // A getmembers u is recorded twice: once as a User and once as a
                        // GroupMember read from the same tag. The User's flag is true only when
                        // role is exactly manager, so role manager gives true, and member or a
                        // missing role gives false.
                        grp.addGroupUser(new User(parser.getAttributeValue("","id"),parser.getAttributeValue("","name"),"manager".equals(parser.getAttributeValue("","role"))?true:false));
                        grp.addGroupMember(new GroupMember(parser));
                    }
                    else if (parser.getName().equals("richmsg")) {
                        // A richmsg starts a new tree with no parent. A later richmsg would
                        // replace plainDomRoot, so only the last one is attached.
                        plainDomRoot = parserPlainDom(null, parser);
                    } else if (parser.getName().equals("ranges")) {
                        rangesDomRoot = parserPlainDom(plainDomRoot, parser);
                    } else if (parser.getName().equals("range")) {
                        parserPlainDom(rangesDomRoot, parser);
                    } else if (parser.getName().equals("title")) {
                        // title, thumb, href and description become text sub-elements, added at
                        // once in document order. nextText reads the text and leaves the parser on
                        // the element's end tag.
                        PlainDomStruct title = new PlainDomStruct("title");
                        title.setTextValue(parser.nextText());
                        grp.addSubElement(title);
                    } else if (parser.getName().equals("thumb")) {
                        PlainDomStruct thumb = new PlainDomStruct("thumb");
                        thumb.setTextValue(parser.nextText());
                        grp.addSubElement(thumb);
                    } else if (parser.getName().equals("href")) {
                        PlainDomStruct herf = new PlainDomStruct("href");
                        herf.setTextValue(parser.nextText());
                        grp.addSubElement(herf);
                    } else if (parser.getName().equals("description")) {
                        PlainDomStruct description = new PlainDomStruct("description");
                        description.setTextValue(parser.nextText());
                        grp.addSubElement(description);
                    }else if(elementName.equals("app")){
                        GroupApp groupApp = new GroupApp(parser);
                        grp.mGroupAllAppList.add(groupApp);
                    }else if(elementName.equals("button")){
                        // A fresh helper reads the button's attributes, and only its type and key
                        // are copied into buttonMap, under those two fixed keys.
                        AttributeHelper mAttris=new AttributeHelper();
                        mAttris.parserAttribute(parser);

                        grp.buttonMap.put("type",mAttris.getAttributeValue("type"));
                        grp.buttonMap.put("key",mAttris.getAttributeValue("key"));
                    }else if (elementName.equals("whitelist")){
                        // Expects u children with no content. nextTag moves to the first u start
                        // tag, and each entry then calls nextTag twice, past its end tag to the
                        // next sibling. The loop stops once the current tag is no longer u,
                        // typically the closing whitelist.
                        parser.nextTag();
                        while (parser.getName().equals("u")){
                            WhiteListMember listMember = new WhiteListMember();
                            String id = parser.getAttributeValue("","id");
                            listMember.setId(id);
                            String name = parser.getAttributeValue("","name");
                            listMember.setName(name);

                            grp.setWhiteListMembers(listMember);
                            parser.nextTag();
                            parser.nextTag();
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the grp end tag stops the loop. The richmsg tree is added at that point,
                // after any title, thumb, href or description sub-elements that were already
                // added.
                if (parser.getName().equals("grp")) {
                    done = true;
                    if(plainDomRoot != null) {
                        grp.addSubElement(plainDomRoot);
                    }
                }
            }
        }

        return grp;
    }
}
