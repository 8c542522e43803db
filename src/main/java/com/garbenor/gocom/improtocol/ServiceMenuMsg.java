/*
 * Writes a whole service menu as a `menu` element carrying its attributes. Each main menu's
 * `button` XML is appended in list order, so the output nests menu, then button, then
 * `sub_button`.
 */
package com.garbenor.gocom.improtocol;

import java.util.ArrayList;

/**
 * 自定义菜单消息,由主菜单数组serviceMainMeunMSGs组成,主菜单数组中的每一个元素为ServiceMainMenu,
 * 主菜单中包含一个ServiceChildrenMenu数组
 *
 */
public class ServiceMenuMsg extends GoComPacket {

    private ArrayList<ServiceMainMenu> serviceMainMeunMSGs = new ArrayList<ServiceMainMenu>();

    public String toXML() {
        StringBuilder buffer = new StringBuilder("<menu");
        buffer.append(mAttris.toAttributeXml()).append(">");
        for (ServiceMainMenu msg : serviceMainMeunMSGs) {
            buffer.append(msg.toXML());
        }
        buffer.append("</menu>");
        return buffer.toString();
    }

    /**
     * Returns the live list; main menus added here are serialized by the next `toXML` call.
     */
    public ArrayList<ServiceMainMenu> getServiceMainMeunMsgs() {
        return serviceMainMeunMSGs;
    }

}
