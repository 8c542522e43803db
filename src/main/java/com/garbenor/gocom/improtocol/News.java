/*
 * Serialises its attributes as one self-closing news element with no children.
 */
package com.garbenor.gocom.improtocol;

public class News extends GoComPacket {

    @Override
    public String toXML() {
        StringBuffer _buf=new StringBuffer();
        _buf.append("<news").append(mAttris.toAttributeXml()).append("/>");
        return _buf.toString();
    }

}
