/*
 * Holds an org element and its department members, and writes each member back as u when it is a
 * user and as d otherwise.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Org extends GoComPacket {
	private List<Departmember> mDepartMembers=new ArrayList<Departmember>();
	@Override
	public String toXML() {
		StringBuilder buf=new StringBuilder("<org");
		buf.append(mAttris.toAttributeXml());
		// With no members the org element is self-closing. Otherwise each member becomes a
		// self-closing u or d child that carries that member's own attributes.
		if(mDepartMembers.size()>0){
			buf.append(">");
			for(Departmember m:getDepartMembers()){
				if(m.isUser()){
					buf.append("<u");
				}else{
					buf.append("<d");
				}
				buf.append(m.mAttris.toAttributeXml()).append("/>");
			}
			buf.append("</org>");
		}else{
			buf.append("/>");
		}
		// The finished XML passes through two StringUitls transforms, in this order, before it is
		// returned.
		String s=StringUitls.reverseEscapeStr(buf.toString());
		return StringUitls.replaceStr(s);
	}
	
	public void addDepartMember(Departmember m){
		mDepartMembers.add(m);
	}
	
	public List<Departmember> getDepartMembers() {
		return Collections.unmodifiableList(mDepartMembers); 
	}

}
