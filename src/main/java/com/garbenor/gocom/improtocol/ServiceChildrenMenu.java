/*
 * Writes one submenu entry as a self-closing `sub_button` element carrying its attributes. It is
 * the innermost level of the service menu XML.
 */
package com.garbenor.gocom.improtocol;

/**
 * 服务号菜单的子菜单
 *
 */
public class ServiceChildrenMenu extends GoComPacket {
    public String toXML() {

        StringBuilder buffer = new StringBuilder("<sub_button");
        buffer.append(mAttris.toAttributeXml()).append("/>");


        return buffer.toString();
    }


}
