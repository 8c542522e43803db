/*
 * Serializable snapshot of an address book that keeps the department, user, group and discussion
 * collections handed to it. The getters return read-only views, addUsers replaces the user list's
 * contents, and the contain methods scan a collection for a matching id.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AddressBooks implements Serializable {
	
	private static final long serialVersionUID = 7107206085709897399L;
	private Collection<Departmember> mDepartmembers;
	private List<User> mUsers;
	private Collection<Group> mGroups;
	private Collection<Discussion> mDiscussions;
	
	/**
	 * Stores the caller's collections themselves, so later changes by the caller show through.
	 * addUsers also needs users to be a modifiable list.
	 */
	public AddressBooks(Collection<Departmember> departs,List<User> users,Collection<Group> groups,Collection<Discussion> discussions) {
		mDepartmembers = departs;
		mUsers = users;
		mGroups = groups;
		mDiscussions = discussions;
	}
	
	public Collection<Departmember> getDeparts() {
		return Collections.unmodifiableCollection(mDepartmembers);
	}
	
	public Collection<User> getUsers() {
		return Collections.unmodifiableCollection(mUsers);
	}
	
	public Collection<Group> getGroups() {
		return Collections.unmodifiableCollection(mGroups);
	}
	
	public Collection<Discussion> getDiscussions(){
		return Collections.unmodifiableCollection(mDiscussions);
	}
	
	/**
	 * Replaces rather than appends, because the list is cleared first. If clear throws, for
	 * example on an unmodifiable list, the error is printed and addAll is still tried. An empty
	 * argument leaves the list empty.
	 */
	public void addUsers(Collection<User> users) {
		try {
			mUsers.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(users.size() >0){
			mUsers.addAll(users);
		}
	}
	
	public boolean containDepartmember(String id) {
		for(Departmember dm:mDepartmembers) {
			// A linear scan on each call; the id argument is compared against each stored id.
			if(dm.getId().equals(id))
				return true;
		}
		return false;
	}
	
	public boolean containUser(String id) {
		for(User user: mUsers) {
			if(user.getId().equals(id))
				return true;
		}
		return false;
	}
	
	public boolean containGroup(String id) {
		for(Group g:mGroups) {
			if(g.getId().equals(id))
				return true;
		}
		return false;
	}
	
	public boolean containDiscussion(String id) {
		for(Discussion d:mDiscussions) {
			if(d.getId().equals(id))
				return true;
		}
		return false;
	}
}
