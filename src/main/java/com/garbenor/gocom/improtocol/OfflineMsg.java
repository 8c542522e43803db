/*
 * Collects offline items of five kinds and writes them back as one msg element that carries the
 * packet's attributes. Children follow a fixed order: every Msg, then Grp, then the group2 Grp
 * list, then Biz, then Trs, each kind in list order. Each getter returns a read-only view of one
 * list.
 */
package com.garbenor.gocom.improtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineMsg extends GoComPacket {

	List<Msg> mOfflineMsgs = new ArrayList<Msg>();
	final List<Grp> mOfflineGrps=new ArrayList<Grp>();
	final List<Grp> mOfflineGrp2s=new ArrayList<Grp>();
	List<Biz> mOfflineBizs = new ArrayList<Biz>();
	List<Trs> mOfflineTrs = new ArrayList<Trs>();
	@Override
	public String toXML() {
		// The open and close tags are always written, so with every list empty the result is an
		// empty msg element with its attributes, not a self-closing one.
		StringBuilder builder = new StringBuilder("<msg");
		
		builder.append(mAttris.toAttributeXml()).append(">");
		for (Msg msg : mOfflineMsgs) {
			builder.append(msg.toXML());
		}
		
		for (Grp grp : mOfflineGrps) {
			builder.append(grp.toXML());
		}
		
		for (Grp grp2 : mOfflineGrp2s) {
            builder.append(grp2.toXML());
        }
		
		for (Biz biz : mOfflineBizs) {
			builder.append(biz.toXML());
		}

		for (Trs trs : mOfflineTrs) {
			builder.append(trs.toXML());
		}

		builder.append("</msg>");
		
		return builder.toString();
	}

    public List<Msg> getMsgs() {
        return Collections.unmodifiableList(mOfflineMsgs);
    }

    public List<Grp> getGrps() {
        return Collections.unmodifiableList(mOfflineGrps);
    }
    
    public List<Grp> getGrp2s() {
        return Collections.unmodifiableList(mOfflineGrp2s);
    }

    public List<Biz> getBizs() {
        return Collections.unmodifiableList(mOfflineBizs);
    }

    public List<Trs> getmOfflineTrs(){
	    return Collections.unmodifiableList(mOfflineTrs);
    }
}
