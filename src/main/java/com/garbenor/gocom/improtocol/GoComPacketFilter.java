/*
 * Accepts packets of a given class only when their attributes match, either by comparing the type
 * attribute to a fixed string or by checking each attribute of a template set against the packet.
 */
package com.garbenor.gocom.improtocol;

import java.util.Iterator;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AttributeHelper;

public class GoComPacketFilter extends PacketTypeFilter{

	private final String mType;
	private AttributeHelper mAttris;
	
	public GoComPacketFilter(Class<?> packetType,String type) {
		super(packetType);
		mType = type;
	}
	
	public GoComPacketFilter(Class<?> packetType,AttributeHelper attris) {
		super(packetType);
		mType = null;
		mAttris = attris;
	}
	
	@Override
	public boolean accept(Packet packet) {
		if(super.accept(packet)){
			// The cast assumes packetType is GoComPacket or a subclass.
			GoComPacket gp = (GoComPacket)packet;
			// Template matching ignores case, and an empty template accepts any packet of the
			// class; type matching is case-sensitive.
			if(mType==null){
				Iterator<String> iterator = mAttris.getAttributeNames().iterator();
				while(iterator.hasNext()){
					String name_atrr = iterator.next();
					if(!mAttris.getAttributeValue(name_atrr).equalsIgnoreCase(gp.mAttris.getAttributeValue(name_atrr))){
						return false;
					}
				}
				return true;
			}else{
				return mType.equals(gp.mAttris.getAttributeValue("type"));
			}
		}
		return false;
	}

}
