/*
 * Represents a real-time talk state message holding a list of `TalkState` entries. `toXML` writes
 * a `talks` element with one `i` element per entry; `TalksPacketProvider` fills the list when
 * parsing.
 */
package com.garbenor.gocom.improtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时对话状态消息
 * 
 * 
 */
public class Talk extends Msg {

	/**
	 * `addTalk` appends here and `getTalk` returns the live list, so entries added either way are
	 * serialized.
	 */
	private List<TalkState> talk = new ArrayList<TalkState>();

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<talks");
		buf.append(mAttris.toAttributeXml());
		// With no entries the result is a self-closing `talks` tag. Otherwise each entry becomes
		// an `i` element carrying that state's attributes, in list order.
		if (talk.size()>0) {
			buf.append(">");
			for (TalkState t : getTalk()) {
				buf.append("<i");
				buf.append(t.mAttris.toAttributeXml()).append("/>");
			}
			buf.append("</talks>");
		}else{
			buf.append("/>");
		}
		return buf.toString();
	}


	/**
	 * 将对话状态装进集合
	 * @param t TalkState
	 */
	public void addTalk(TalkState t){
		talk.add(t);
	}
	public List<TalkState> getTalk() {
		return talk;
	}
	
}
