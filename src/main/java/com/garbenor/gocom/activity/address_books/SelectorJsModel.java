/*
 * Carries the picker's configuration and selection state as plain fields with matching getters and
 * setters. These are string-coded selector and object types, a title and limit, Boolean tab flags,
 * comma-separated selection strings, lists of selected and banned entries, and two string maps of
 * local selections. No method splits the strings into the lists or keeps the two forms in step;
 * callers fill each one through its setter. Only selectedChange, selectedListAll and the two maps
 * have initial values, so every other getter returns null until its setter has been called.
 */
package com.garbenor.gocom.activity.address_books;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 原生选人插件 Javascript 交互 所需对象
 */
public class SelectorJsModel{
	
	/**
	 * 选择器类型（0是单选，1是多选）
	 */
	private String selType;
	/**
	 * 选择器对象类型（0 人员选人选择器，1 人员和组织选择器，2 组织选择器
	 */
	private String selObjType;
	/**
	 * 允许单选时支持最近联系人联系人、上下级、部门成员、联系人 选项卡
	 */
	private Boolean fromContacts;
	/**
	 * 群聊天列表联系人选项卡
	 */
	private Boolean fromGroup;
	/**
	 * 链接选项卡
	 */
	private Boolean fromLink;
	/**
	 * 最近选项卡
	 */
	private Boolean fromRecent;
	/**
	 * 应用Tab选项卡
	 */
	private Boolean fromApp;
	
	/**
	 * 标题显示
	 */
	private String title;
	/**
	 * 限制选中用户数
	 */
	private String selLimit;
	
	/**
	 * The constructor body is empty, but the field initializers still run, so a new model has
	 * selectedChange false, an empty selectedListAll and two empty maps.
	 */
	public SelectorJsModel() {
   
    }
	/**
	 * 选择变化
	 */
	private Boolean selectedChange=false;
	/**
	 * 已经被选择的用户name:value,any separated by commas
	 */
	private String selectedUsers;
	/**
	 * 已经被选择的群组
	 */
	private String selectedGrp;
	/**
	 * 已经被选择的应用:name:value,any separated by commas
	 */
	private String selectedApp;
	
	/**
	 * 根据 selectedUsers,selectedGrp,selectedApp,参数分割后的列表
	 */
	private ArrayList<String> selectedUsersList;
	/**
	 * Like selectedUsersList, these stay null until set and are stored by reference, so a caller
	 * changing the list it passed in also changes this model.
	 */
	private ArrayList<String> selectedGroupsList;
	private ArrayList<String> selectedAppsList;
	/**
	 * Created eagerly and never replaced, because its setter appends; getSelectedListAll therefore
	 * never returns null.
	 */
	private ArrayList<String> selectedListAll=new ArrayList<String>();
	
	/**
	 * 黑名单用户列表
	 */
	private String banUsers;
	/**
	 * Filled only through setBanUsersList; nothing here derives it from banUsers.
	 */
	private ArrayList<String> banUsersList;
	
	/**
	 * 浏览器已经选择的人员
	 */
	private HashMap<String, String> localSelectedUserMap=new HashMap<String, String>();
	
	/**
	 * 浏览器已经选择的群组
	 */
	private HashMap<String, String> localSelectedGroupMap=new HashMap<String, String>();
	
	public String getSelType() {
		return selType;
	}
	public void setSelType(String selType) {
		this.selType = selType;
	}
	public String getSelObjType() {
		return selObjType;
	}
	public void setSelObjType(String selObjType) {
		this.selObjType = selObjType;
	}
	public Boolean getFromContacts() {
		return fromContacts;
	}
	public void setFromContacts(Boolean fromContacts) {
		this.fromContacts = fromContacts;
	}
	public Boolean getFromGroup() {
		return fromGroup;
	}
	public void setFromGroup(Boolean fromGroup) {
		this.fromGroup = fromGroup;
	}
	public Boolean getFromLink() {
		return fromLink;
	}
	public void setFromLink(Boolean fromLink) {
		this.fromLink = fromLink;
	}
	public Boolean getFromRecent() {
		return fromRecent;
	}
	public void setFromRecent(Boolean fromRecent) {
		this.fromRecent = fromRecent;
	}
	public Boolean getFromApp() {
		return fromApp;
	}
	public void setFromApp(Boolean fromApp) {
		this.fromApp = fromApp;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSelLimit() {
		return selLimit;
	}
	public void setSelLimit(String selLimit) {
		this.selLimit = selLimit;
	}
	/**
	 * Returns false on a fresh model, while the other Boolean getters return null until set.
	 */
	public Boolean getSelectedChange() {
		return selectedChange;
	}
	public void setSelectedChange(Boolean selectedChange) {
		this.selectedChange = selectedChange;
	}
	public String getSelectedUsers() {
		return selectedUsers;
	}
	public void setSelectedUsers(String selectedUsers) {
		this.selectedUsers = selectedUsers;
	}
	public String getSelectedGrp() {
		return selectedGrp;
	}
	public void setSelectedGrp(String selectedGrp) {
		this.selectedGrp = selectedGrp;
	}
	public String getSelectedApp() {
		return selectedApp;
	}
	public void setSelectedApp(String selectedApp) {
		this.selectedApp = selectedApp;
	}
	public String getBanUsers() {
		return banUsers;
	}
	public void setBanUsers(String banUsers) {
		this.banUsers = banUsers;
	}
	public ArrayList<String> getSelectedUsersList() {
		return selectedUsersList;
	}
	public void setSelectedUsersList(ArrayList<String> selectedUsersList) {
		this.selectedUsersList = selectedUsersList;
	}
	
	public ArrayList<String> getSelectedGroupsList() {
		return selectedGroupsList;
	}
	public void setSelectedGroupsList(ArrayList<String> selectedGroupsList) {
		this.selectedGroupsList = selectedGroupsList;
	}
	public ArrayList<String> getSelectedAppsList() {
		return selectedAppsList;
	}
	public void setSelectedAppsList(ArrayList<String> selectedAppsList) {
		this.selectedAppsList = selectedAppsList;
	}
	public ArrayList<String> getSelectedListAll() {
		return selectedListAll;
	}
	/**
	 * Appends rather than replaces: calling it with [a] and then [b] leaves [a, b], and earlier
	 * entries are never cleared. A null argument makes ArrayList.addAll throw
	 * NullPointerException.
	 */
	public void setSelectedListAll(ArrayList<String> selectedListAll) {
		this.selectedListAll.addAll(selectedListAll);
		
	}
	public ArrayList<String> getBanUsersList() {
		return banUsersList;
	}
	public void setBanUsersList(ArrayList<String> banUsersList) {
		this.banUsersList = banUsersList;
	}
	/**
	 * Returns the live map, so entries a caller puts through it show up here without a setter
	 * call.
	 */
	public HashMap<String, String> getLocalSelectedUserMap() {
		return localSelectedUserMap;
	}
	/**
	 * Swaps in the caller's map object itself, so later changes to that map are seen by this
	 * model.
	 */
	public void setLocalSelectedUserMap(HashMap<String, String> localSelectedUserMap) {
		this.localSelectedUserMap = localSelectedUserMap;
	}
	public HashMap<String, String> getLocalSelectedGroupMap() {
		return localSelectedGroupMap;
	}
	public void setLocalSelectedGroupMap(
			HashMap<String, String> localSelectedGroupMap) {
		this.localSelectedGroupMap = localSelectedGroupMap;
	}
	/**
	 * Includes every field; string fields are single-quoted and nulls print as null, so an unset
	 * title appears as title='null'.
	 */
	@Override
	public String toString() {
		return "SelectorJsModel{" +
				"selType='" + selType + '\'' +
				", selObjType='" + selObjType + '\'' +
				", fromContacts=" + fromContacts +
				", fromGroup=" + fromGroup +
				", fromLink=" + fromLink +
				", fromRecent=" + fromRecent +
				", fromApp=" + fromApp +
				", title='" + title + '\'' +
				", selLimit='" + selLimit + '\'' +
				", selectedChange=" + selectedChange +
				", selectedUsers='" + selectedUsers + '\'' +
				", selectedGrp='" + selectedGrp + '\'' +
				", selectedApp='" + selectedApp + '\'' +
				", banUsers='" + banUsers + '\'' +
				", selectedUsersList=" + selectedUsersList +
				", selectedGroupsList=" + selectedGroupsList +
				", selectedAppsList=" + selectedAppsList +
				", selectedListAll=" + selectedListAll +
				", banUsersList=" + banUsersList +
				", localSelectedUserMap=" + localSelectedUserMap +
				", localSelectedGroupMap=" + localSelectedGroupMap +
				'}';
	}
}
