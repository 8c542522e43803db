/*
 * Holds an address-book packet with two kinds of content: full lists of departments, users, groups
 * and discussions, and id-only lists of additions and deletions. AdbPacketProvider fills the
 * package-private lists while parsing. toXML writes the full lists first, then an add section and
 * a delete section, each only when its lists hold ids. isModify reports whether any add or delete
 * list is non-empty.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import com.garbenor.gocom.GCApplication;
import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adb extends GoComPacket {
	/**
	 * Package-private so AdbPacketProvider can add to these lists directly; outside code reads
	 * them through the getters below.
	 */
	final List<Departmember>						mDepartmembers = new ArrayList<Departmember>();
	/**
	 * getUsers hands out this list itself rather than a read-only view, so callers can change it.
	 */
	final List<User> 							mUsers = new ArrayList<User>();
	final List<Group>								mGroups = new ArrayList<Group>();
	final List<Discussion>							mDiscussions = new ArrayList<Discussion>();
	/**
	 * Domain written on d entries in the add and delete sections; when it is null or empty, the
	 * domain comes from the local user instead.
	 */
	public String mDomain;
	
	/**
	 * Id-only lists filled from the children of an add element; they feed both the add section of
	 * toXML and isModify.
	 */
	final List<String> 							mAddDeparts = new ArrayList<String>();
	final List<String>							mAddUsers = new ArrayList<String>();
	final List<String>							mAddGroups = new ArrayList<String>();
	final List<String>							mAddDiscussions = new ArrayList<String>();

	/**
	 * Id-only lists filled from the children of a delete element, mirroring the add lists.
	 */
	final List<String> 							mDeleteDeparts = new ArrayList<String>();
	final List<String>							mDeleteUsers = new ArrayList<String>();
	final List<String>							mDeleteGroups = new ArrayList<String>();
	final List<String>							mDeleteDiscussions = new ArrayList<String>();

	
	
	/**
	 * Output order is fixed: root attributes, the full lists (departments, users, groups,
	 * discussions), then add, then delete, then the two StringUitls passes also used by Ack.
	 */
	public String toXML() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<adb");
		buffer.append(mAttris.toAttributeXml());
		buffer.append(">");
		//添加部门
		for(Departmember dm:getDepartmemberts()) {
			buffer.append("<d").append(dm.mAttris.toAttributeXml()).append("/>");
		}
		//添加联系人
		for(User user:getUsers()){
			// Users are written by hand rather than from stored attributes, so only id and a
			// non-null name are emitted.
			buffer.append("<p");
			buffer.append(" id=").append("\"").append(user.getId()).append("\"");
			if(user.getName() != null)
				buffer.append(" name=").append("\"").append(user.getName()).append("\"");
			buffer.append("/>");
		}
		
		//添加讨论组
		for(Group q:getGroups()) {
			buffer.append("<q").append(q.mAttris.toAttributeXml()).append("/>");
		}
		for(Discussion g:getDiscussions()){
			buffer.append("<g").append(g.mAttris.toAttributeXml()).append("/>");			
		}
		
		// The add element is left out entirely when all four add lists are empty.
		if (mAddDeparts.size() > 0 || mAddUsers.size() > 0 || mAddGroups.size() > 0 || mAddDiscussions.size() > 0){
			buffer.append("<add>");
			//添加部门编号
			for(String did:mAddDeparts) {
				// Example: a local user of the form name@xyz gives domain xyz. Without '@',
				// indexOf returns -1, substring(0) runs, and the whole string is used.
				if(TextUtils.isEmpty(mDomain)) {
					buffer.append("<d ").append("id=\"").append(did).append("\" "
							 + "domain=\"").append(GCApplication.getLocalUser().
							substring(GCApplication.getLocalUser().indexOf("@")+1)).
							append("\"/>");
				}else {
					buffer.append("<d ").append("id=\"").append(did).append("\" "
							 + "domain=\"").append(mDomain).append("\"/>");
				}
				
			}
			
			for(String uid:mAddUsers){
				buffer.append("<p ").append("id=\"").append(uid).append("\"/>");			
			}
			
			//添加讨论组id
			for(String qid:mAddGroups){
				// Group ids and discussion ids are both written as g elements here.
				buffer.append("<g ").append("id=\"").append(qid).append("\"/>");	
			}
			//添加多人会话的id
			for(String gid:mAddDiscussions){
				buffer.append("<g ").append("id=\"").append(gid).append("\"/>");			
			}		
			buffer.append("</add>");
		}
		
		// Same layout as the add section, including the domain fallback for departments.
		if (mDeleteDeparts.size() > 0 || mDeleteUsers.size() > 0 || mDeleteGroups.size() > 0 || mDeleteDiscussions.size() > 0){
			buffer.append("<delete>");
			//添加部门编号
			for(String did:mDeleteDeparts) {
				if(TextUtils.isEmpty(mDomain)) {
					buffer.append("<d ").append("id=\"").append(did).append("\" "
							+ "domain=\"").append(GCApplication.getLocalUser().
							substring(GCApplication.getLocalUser().indexOf("@")+1)).
							append("\"/>");
				}else {
					buffer.append("<d ").append("id=\"").append(did).append("\" "
							+ "domain=\"").append(mDomain).append("\"/>");
				}
			}
			
			for(String uid:mDeleteUsers){
				buffer.append("<p ").append("id=\"").append(uid).append("\"/>");			
			}
			
			//添加讨论组id
			for(String qid:mDeleteGroups){
				buffer.append("<g ").append("id=\"").append(qid).append("\"/>");	
			}
			//添加多人会话的id
			for(String gid:mDeleteDiscussions){
				buffer.append("<g ").append("id=\"").append(gid).append("\"/>");			
			}		
			buffer.append("</delete>");
		}
	
		buffer.append("</adb>");
		String temp = StringUitls.reverseEscapeStr(buffer.toString());//反转义下
		return StringUitls.replaceStr(temp);
	}
	
	/**
	 * Read-only view over the live list, so later additions by the provider still show through it.
	 */
	public List<Departmember> getDepartmemberts() {
		return Collections.unmodifiableList(mDepartmembers);
	}
	
	public List<User> getUsers() {
		return mUsers;
	}
	
	public List<Group> getGroups() {
		return Collections.unmodifiableList(mGroups);
	}
	
	public List<Discussion> getDiscussions(){
		return Collections.unmodifiableList(mDiscussions);
	}
	
	/**
	 * Counts only the eight add and delete lists; a packet that carries only full lists reports
	 * false.
	 */
	public boolean isModify() {
		return mAddDeparts.size() > 0 || mAddDiscussions.size() > 0 || mAddGroups.size() > 0 || 
				mAddUsers.size() > 0 || mDeleteDeparts.size() > 0 || mDeleteDiscussions.size() > 0 
				|| mDeleteGroups.size() > 0 || mDeleteUsers.size() > 0;		
	}
}
