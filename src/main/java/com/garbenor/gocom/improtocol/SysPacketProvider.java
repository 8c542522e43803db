/*
 * Parses an incoming sys element into a `Sys` packet, reading the `type` attribute on the `sys`
 * start tag to decide how the children are handled. For `getnotifysettings`, it builds a `Notify`
 * from `global`, `u`, `g` and `group2` children and publishes it as the shared `Notify` instance.
 * The returned `Sys` then holds only the tag's attributes. For every other type, one loop
 * dispatches each child start tag by type and tag name. It collects timestamps, emotion groups,
 * custom emotions, library pages, uploads, additions, deletions or top entries. Two helpers
 * consume nested emotion children up to the matching end tag. Parsing stops at the `sys` end tag,
 * leaving the parser there.
 */
package com.garbenor.gocom.improtocol;

import java.util.List;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class SysPacketProvider implements PacketProvider {

    public Packet parsePacket(XmlPullParser parser) throws Exception {
        boolean done = false;
        // The attributes must be read while the parser still sits on the `sys` start tag; every
        // later branch decision depends on them.
        Sys sys = new Sys();
        sys.mAttris.parserAttribute(parser);
        if ("getnotifysettings".equals(sys.mAttris.getAttributeValue("type"))) {
            // parse global & userids & groupids
            Notify notify = new Notify();
            // The `Notify` object copies the same `sys` tag attributes before the loop moves the
            // parser.
            notify.mAttris.parserAttribute(parser);
            // Only the `sys` end tag stops the loop; end tags of the children are skipped.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("global")) {
                        // `Boolean.valueOf` yields true only for the text "true", ignoring case.
                        // Any other value, including a missing one, gives false.
                        notify.mGlobal = Boolean.valueOf(new AttributeHelper(parser).getAttributeValue("notify"));
                    }
                    else if (parser.getName().equals("u")) {
                        notify.mUserids.add(new AttributeHelper(parser).getAttributeValue("id"));
                    }
                    else if (parser.getName().equals("g")) {
                        notify.mGroupids.add(new AttributeHelper(parser).getAttributeValue("id"));
                    }
                    else if (parser.getName().equals("group2")) {
                        notify.mGroup2ids.add(new AttributeHelper(parser).getAttributeValue("id"));
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("sys")) {
                        done = true;
                    }
                }
            }
            // Replaces the shared `Notify` instance; the returned packet carries none of this
            // notify data.
            Notify.setInstance(notify);
        }
        else {
            // The `type` attribute is compared again at each start tag. An unknown type therefore
            // just reads through to the `sys` end tag and returns a packet with empty lists.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    // For `sync`, only the two timestamps are kept, from the `emotion` and `top`
                    // children.
                    if ("sync".equals(sys.mAttris.getAttributeValue("type"))) {
                        if ("emotion".equals(parser.getName())) {
                            sys.emotionTimestamp = new AttributeHelper(parser).getAttributeValue("timestamp");
                        }else if ("top".equals(parser.getName())) {
                            sys.topListTimestamp = new AttributeHelper(parser).getAttributeValue("timestamp");
                        }
                    }
                    else if ("emotions".equals(sys.mAttris.getAttributeValue("type"))) {
                        // The group entry is added first, and its child emotions follow it in the
                        // same list.
                        if ("group".equals(parser.getName())) {


                            Emotion emotioN = new Emotion(parser,"group");

                            sys.getEmotionList.add(emotioN);


                            //表情包里面的emotion标签解析
                            AttributeHelper mAttris = new AttributeHelper();
                            mAttris.parserAttribute(parser);
                            String packageId = mAttris.getAttributeValue("id");
                            // The helper consumes everything up to the `group` end tag, so the
                            // outer loop never sees these nested `emotion` tags.
                            parserPackgeEmotion(parser, "group", packageId, sys.getEmotionList);


                        } else if ("custom".equals(parser.getName())) {
                            // The helper consumes everything up to the `custom` end tag and adds
                            // each emotion with type `custom`.
                            parserCustomEmotion(parser, sys, "custom");

                        }
                    }
                    //处理emotionlib标签
                    else if ("emotionlib".equals(sys.mAttris.getAttributeValue("type"))) {
                        // Only `group` tags are collected here; other tags, including any nested
                        // ones, are passed over by the outer loop.
                        if ("group".equals(parser.getName())) {
                            Emotion emotioN = new Emotion(parser,"group");
                            //获取sys标签上的分页属性
                            String fromid = sys.mAttris.getAttributeValue("fromid");
                            String direction = sys.mAttris.getAttributeValue("direction");
                            String total = sys.mAttris.getAttributeValue("total");
                            String firstId = sys.mAttris.getAttributeValue("first");
                            String lastId = sys.mAttris.getAttributeValue("last");

                            emotioN.setFromId(fromid);
                            emotioN.setDirection(direction);
                            emotioN.setTotalCount(total);
                            emotioN.setFirstId(firstId);
                            emotioN.setLastId(lastId);

                            //把group标签解析的对象保存到EmotionLibList集合中.
                            sys.getEmotionLibList.add(emotioN);
                        }

                    }


                    else if ("uploademotion".equals(sys.mAttris.getAttributeValue("type"))) {
                        // Each `emotion` child becomes a `custom` entry in the upload list.
                        if ("emotion".equals(parser.getName())) {
                            Emotion emotioN = new Emotion(parser, "custom");
                            sys.uploadEmotionList.add(emotioN);
                        }
                    }
                    else if ("addemotion".equals(sys.mAttris.getAttributeValue("type"))) {
                        // A group and its nested emotions all go into the receive-add list, with
                        // the package id set on the nested ones. Top-level `emotion` tags are
                        // added as `custom` entries.
                        if ("group".equals(parser.getName())) {
                            Emotion emotioN = new Emotion(parser, "group");
                            sys.receiveAddEmotionList.add(emotioN);

                            //表情包里面的emotion标签解析
                            AttributeHelper mAttris = new AttributeHelper();
                            mAttris.parserAttribute(parser);
                            String packageId = mAttris.getAttributeValue("id");
                            parserPackgeEmotion(parser, "group", packageId, sys.receiveAddEmotionList);
                        }else if ("emotion".equals(parser.getName())) {
                            Emotion emotioN = new Emotion(parser, "custom");
                            sys.receiveAddEmotionList.add(emotioN);
                        }

                    }
                    else if ("deleteemotion".equals(sys.mAttris.getAttributeValue("type"))) {
                        // Unlike the add branch, a group's children are not consumed here. Every
                        // `emotion` start tag reaching this loop therefore becomes its own
                        // `custom` entry.
                        if ("group".equals(parser.getName())) {
                            Emotion emotioN = new Emotion(parser, "group");
                            sys.receiveDeleteEmotionList.add(emotioN);
                        } else if ("emotion".equals(parser.getName())) {
                            Emotion emotioN = new Emotion(parser, "custom");
                            sys.receiveDeleteEmotionList.add(emotioN);
                        }
                    }else if ("toplist".equals(sys.mAttris.getAttributeValue("type"))) {
                        // Each `top` child becomes a `Top` built from its `sid`, `type` and `name`
                        // attributes.
                        if ("top".equals(parser.getName())){
                            Top top=new Top(parser);
                            sys.topList.add(top);

                        }
                    }
                }else if (eventType == XmlPullParser.END_TAG) {
                    // This is the only exit from the loop, and the parser is left on the `sys` end
                    // tag.
                    if (parser.getName().equals("sys")) {
                        done = true;
                    }
                }
            }
        }
        return sys;
    }


    /**
     * 添加获取的表情跟"custom"联系起来.
     *
     * @param parser
     * @param sys
     * @param mType
     * @throws Exception
     */
    private void parserCustomEmotion(XmlPullParser parser, Sys sys, String mType) throws Exception{
        //一直解析到mType的结束标签为止
        boolean isDone = false;
        // Stops at the first end tag named after the type. For example, parsing
        // `<custom><emotion/><emotion/></custom>` adds two entries of type `custom`.
        while (!isDone) {
            //跳转到下一个节点
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                //解析emotion标签
                if ("emotion".equals(parser.getName())) {
                    // The entries go straight into the `getEmotionList` list of the `Sys` packet.
                    Emotion emotior = new Emotion(parser, mType);
                    sys.getEmotionList.add(emotior);
                }
            } else if (type == XmlPullParser.END_TAG) {
                //解析到mType的结束标签就到终点
                if (parser.getName().equals(mType)) {
                    isDone = true;
                }
            }
        }
    }



    /**
     * Reads the `emotion` children of one package up to the end tag named after the type. Each
     * child gets the package id and is appended to the list the caller chose. For example, a group
     * with id `p1` holding three emotions adds three entries, each with package id `p1`, after the
     * group entry.
     */
    private void parserPackgeEmotion(XmlPullParser parser, String mType, String packageiId, List<Emotion> emotionList) throws Exception{


        //一直解析到mType的结束标签为止
        boolean isDone = false;
        while (!isDone) {
            //跳转到下一个节点
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                //解析表情包下的emotion标签
                if ("emotion".equals(parser.getName())) {
                    Emotion emotior = new Emotion(parser, mType);
                    emotior.setPackageId(packageiId);
                    emotionList.add(emotior);
                }
            } else if (type == XmlPullParser.END_TAG) {
                //解析到mType的结束标签就到终点
                if (parser.getName().equals(mType)) {
                    isDone = true;
                }
            }
        }

    }



}
