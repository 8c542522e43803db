/*
 * Writes one main menu as a `button` element. The element carries its own attributes and wraps
 * each submenu's `sub_button` XML in list order. An empty list gives an empty `button` element.
 */
package com.garbenor.gocom.improtocol;

import java.util.ArrayList;

/**
 * 主菜单,包含子菜单列表
 *
 */
public class ServiceMainMenu extends GoComPacket {

    private ArrayList<ServiceChildrenMenu> serviceChildrenMenuMsgs = new ArrayList<ServiceChildrenMenu>();

    public String toXML() {
        StringBuilder buffer = new StringBuilder("<button");
        buffer.append(mAttris.toAttributeXml()).append(">");
        for (ServiceChildrenMenu msg : serviceChildrenMenuMsgs) {
            buffer.append(msg.toXML());
        }
        buffer.append("</button>");
        return buffer.toString();
    }

    /**
     * Returns the live list, so callers add submenus by mutating it, and those submenus appear in
     * the next `toXML` output.
     */
    public ArrayList<ServiceChildrenMenu> getServiceChildrenMeunMsgs() {
        return serviceChildrenMenuMsgs;
    }


}
