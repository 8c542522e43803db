/*
 * Models the sys packet used for emotion and top-list sync. `SysPacketProvider` fills the public
 * fields it receives: the timestamps, the fetched emotion and library lists, the received add and
 * delete lists, and the top list. `toXML` serializes only the three outgoing lists: upload, add
 * and delete. The finished string then goes through two `StringUitls` calls before it is returned.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.List;

public class Sys extends GoComPacket {

    /**
     * 同步的表情时间戳
     */
    public String emotionTimestamp;

    /**
     * 获取表情列表.
     */
    public List<Emotion> getEmotionList = new ArrayList<Emotion>();
    
    /**
     * 获取表情库列表.
     */
    public List<Emotion> getEmotionLibList = new ArrayList<Emotion>();

    /**
     * 上传的表情数据
     */
    public List<Emotion> uploadEmotionList = new ArrayList<Emotion>();

    /**
     * 客户端发送给服务器 添加的表情
     */
    public List<Emotion> addEmotionList = new ArrayList<Emotion>();

    /**
     * 客户端发送给服务器 删除的表情
     */
    public List<Emotion> deleteEmotionList = new ArrayList<Emotion>();

    /**
     * 接收添加的表情
     */
    public List<Emotion> receiveAddEmotionList = new ArrayList<Emotion>();

    /**
     * 接收删除的表情
     */
    public List<Emotion> receiveDeleteEmotionList = new ArrayList<Emotion>();

    /**
     * 同步的顶号窗口的时间戳
     */
    public String topListTimestamp;

    /**
     * 接收的顶号数据
     */
    public List<Top> topList = new ArrayList<Top>();


    @Override
    public String toXML() {
        StringBuilder buffer = new StringBuilder("<sys");
        buffer.append(mAttris.toAttributeXml()).append(">");



        // Each uploaded emotion becomes an `emotion` element with an empty `name` and the icon
        // value.
        for (Emotion emotion : uploadEmotionList) {
            buffer.append("<emotion name=\"").append("\"");
            buffer.append(" icon=\"");
            buffer.append(emotion.getIcon()).append("\"");
            buffer.append("/>");
        }

        // In the add list, a `group` entry is written with only its id, while any other entry is
        // written with an id, an empty name and the icon.
        for (Emotion emotion : addEmotionList) {
            if ("group".equals(emotion.getEmotionType())) {
                buffer.append("<group id=\"").append(emotion.getId()).append("\"");
            } else {
                buffer.append("<emotion id=\"").append(emotion.getId()).append("\"");
                buffer.append(" name=\"").append("\"");
                buffer.append(" icon=\"");
                buffer.append(emotion.getIcon()).append("\"");

            }
            buffer.append("/>");
        }

        // Deletions carry only the id, written under the element name that matches the emotion
        // type.
        for (Emotion emotion : deleteEmotionList) {
            if ("group".equals(emotion.getEmotionType())) {
                buffer.append("<group id=\"").append(emotion.getId()).append("\"");
            } else {
                buffer.append("<emotion id=\"").append(emotion.getId()).append("\"");
            }
            buffer.append("/>");
        }
        buffer.append("</sys>");
        // Both helper calls run on the complete XML, including the `sys` tag and its attributes,
        // not just on the emotion values.
        String s = StringUitls.reverseEscapeStr(buffer.toString());
        s = StringUitls.replaceStr(s);
        return s;
    }

    /**
     * 添加设备类型属性
     */
    public void addOnlyDevicetype(){
        // The `devicetype` attribute is added to the `sys` start tag on the next `toXML` call.
        mAttris.addAttribute("devicetype","android");
    }
}
