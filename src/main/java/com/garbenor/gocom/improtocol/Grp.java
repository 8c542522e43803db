/*
 * Models a group protocol message that gathers members, managers, membership changes, app states,
 * app extension content and buttons, then serializes them into one grp XML element. Callers fill
 * the lists through the add and set methods, and toXML walks them in a fixed order after the
 * inherited attributes, body and file list. Parsed results such as group files, nested groups,
 * white list entries and top messages are kept here for readers through getters. Some getters
 * return unmodifiable views and others return the live list.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.gocom.GCApplication;
import com.garbenor.utils.StringUitls;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Grp extends Msg
{
	/**
	 * Values for subscribe: toXML emits an install or uninstall event element for these and no
	 * event for any other value, including the default 0.
	 */
	public static final int INSTALL = 1;
	public static final int UNINSTALL = 2;
	
	private  List<Group> mGroups = new ArrayList<Group>();
	private  List<GroupMember> mGroupMembers = new ArrayList<GroupMember>();
	private  List<GroupMaster> GroupMasters= new ArrayList<GroupMaster>();
	private List<GrpFile> grpFileList = new ArrayList<GrpFile>();
	private List<Grp> grpList = new ArrayList<Grp>();
	/**
	 * Created lazily by the first addTopMessage, so a message without top entries holds no list.
	 */
	private List<TopMessage> topMessagesList;
	public List<GroupMember> requestUsers = new ArrayList<GroupMember>();
	public ArrayList<WhiteListMember> whiteListMembers = new ArrayList<WhiteListMember>();
	
	public List<GroupApp> mGroupAllAppList = new ArrayList<GroupApp>();
	public List<AppExt> mGroupAppExt = new ArrayList<AppExt>();
	public List<AppExt> mTextAppExt = new ArrayList<AppExt>();
	public List<AppExt> mFileAppExt = new ArrayList<AppExt>();
	public List<String> mAppExtResult = new ArrayList<String>();
	public List<User> mSearchGroupMembers = new ArrayList<User>();
	public List<Btns> mBtnAttibute = new ArrayList<Btns>();
	public List<String> mBtnBackData = new ArrayList<String>();
	
	private MsgRevoke msgRevoke;
	final List<User> mUsers = new ArrayList<User>();
	final List<User> mGrpManagers = new ArrayList<User>();
	final List<String> mAddIds = new ArrayList<String>();
	final List<String> mDelIds = new ArrayList<String>();
	final List<GrpAppTipState> appStateList = new ArrayList<GrpAppTipState>();
	private String type = "";
	private int subscribe = 0;
	
	/**
	 * Sets both values together, but toXML reads only subscribe to pick the event element.
	 */
	public void setSubscribe(int subscribe , String type)
	{
		this.subscribe = subscribe;
		this.type= type;
	}
	public Map buttonMap = new HashMap();
	
	@Override
	public String toXML()
	{
		// Children are appended in a fixed order: body and file list, users, request users, add
		// and del ids, managers, app states, event, text, url entries, buttons, then the inherited
		// sub-elements.
		StringBuffer sb = new StringBuffer("<grp");
		sb.append(mAttris.toAttributeXml()).append(">");
		sb.append(getBodyXML()).append(getFileListXML());
		for (User u : mUsers) {
			sb.append("<u");
			sb.append(" id=\"").append(u.getId()).append("\"");
			// A user whose id is the local user's is tagged manager, and every other user is
			// tagged user.
			sb.append(" role=\"").append(GCApplication.isLocalUser(u.getId())?"manager":"user").append("\"");
			sb.append(" name=\"").append(StringUtils.escapeForXML(u.getName())).append("\"");
			sb.append("/>");
		}
		
		for (GroupMember u : requestUsers) {
			sb.append("<u");
			sb.append(" id=\"").append(u.getId()).append("\"");
			sb.append(" name=\"").append(StringUtils.escapeForXML(u.getName())).append("\"");
			sb.append("/>");
		}
		
		// Membership changes carry uid rather than id, with type marking add or del; ids a added
		// and b removed yield two u elements in that order.
		for (String id : mAddIds) {
			sb.append("<u type=\"add\"").append(" uid=\"").append(id)
					.append("\"/>");
		}
		for (String id : mDelIds) {
			sb.append("<u type=\"del\"").append(" uid=\"").append(id)
					.append("\"/>");
		}
		for (User u : mGrpManagers) {
			sb.append("<manager id=\"").append(u.getId()).append("\"/>");
		}
		
		for(GrpAppTipState appState :appStateList){
			sb.append("<s");
			sb.append(" appid=\"").append(appState.getAppid()).append("\"");
			sb.append(" stateid=\"").append(appState.getStateid()).append("\"");
			sb.append("/>");
		}
		
		if(subscribe == UNINSTALL){
			sb.append("<event type=\"uninstall\"/>");
		}else if(subscribe == INSTALL){
			sb.append("<event type=\"install\"/>");
		}
		
		for (AppExt text : mTextAppExt) {
			sb.append("<text>");
			sb.append(StringUtils.escapeForXML(text.getContent()));
			sb.append("</text>");
		}
		
		// Voice and video map to fixed amr and mp4 file types, file entries take their name's
		// suffix, and any other type gets a bare url element, with the content placed between the
		// tags as is.
		for (AppExt appext : mFileAppExt) {
			if ("voice".equals(appext.getMsgType())) {
				sb.append("<url filetype=\"amr\"").append(" length=\"")
				.append(appext.getLength()).append('"').append(">");
			} else if ("video".equals(appext.getMsgType())) {
				sb.append("<url filetype=\"mp4\"").append(" length=\"")
				.append(appext.getLength()).append('"')
				.append(" thumburl=\"").append(appext.getVideoThumb()).append('"')
				.append(">");
			} else if ("file".equals(appext.getMsgType())) {
				String suffix = getFileSuffix(appext.getFileName());
				// A name without a dot gives null, so filetype becomes empty rather than the text
				// null.
				if (suffix == null) {
					suffix = "";
				}
				sb.append("<url filetype=\""+suffix+"\" length=\""+appext.getLength()+"\" filename=\""+StringUtils.escapeForXML(appext.getFileName())+"\">");
			} else {
				sb.append("<url>");
			}
			sb.append(appext.getContent());
			sb.append("</url>");
		}
		
		// Each button gets its own statusbtn event element wrapping one btn and its ext.
		for (Btns btn : mBtnAttibute) {
			sb.append("<event type=\"statusbtn\">");
			sb.append("<btn id=\"").append(btn.getId()).append('"');
			sb.append(" name=\"").append(btn.getName()).append('"').append(">");
			sb.append("<ext>").append(btn.getExt()).append("</ext>");
			sb.append("</btn>").append("</event>");
		}
		
		sb.append(getSubElementXMLString());
		sb.append("</grp>");
		
		// The assembled string goes through reverseEscapeStr and then replaceStr before it is
		// returned.
		String ret = StringUitls.reverseEscapeStr(sb.toString());
		return StringUitls.replaceStr(ret);
	}
	
	void addTopMessage(TopMessage topMessage){
		if(topMessagesList == null){
			topMessagesList = new ArrayList<TopMessage>();
		}
		topMessagesList.add(topMessage);
	}
	
	/**
	 * Returns an immutable empty list instead of null before any top message is added.
	 */
	public List<TopMessage> getTopMessage(){
		return topMessagesList == null? Collections.<TopMessage>emptyList() : topMessagesList;
	}
	
	/**
	 * Takes the text after the last dot: report.v2.pdf gives pdf and archive. gives an empty
	 * string. A name without a dot gives null, and a null name throws NullPointerException.
	 */
	public String getFileSuffix(String fileName) {
		int p = fileName.lastIndexOf(".");
		if (p >= 0) {
			return fileName.substring(p + 1);
		}
		return null;
	}

	@Override
	public MsgRevoke getMsgRevoke() {
		return msgRevoke;
	}

	@Override
	public void setMsgRevoke(MsgRevoke msgRevoke) {
		this.msgRevoke = msgRevoke;
	}

	
	public void addGrpFile(GrpFile gf){
		grpFileList.add(gf);
	}
	
	public List<GrpFile> getGrpFilelist(){
		return grpFileList;
	}
	
	public void addGrpList(Grp grp){
		grpList.add(grp);
	}
	
	public List<Grp> getGrpList(){
		return grpList;
	}
	
	/**
	 * Despite the set name, appends one member on each call rather than replacing the list.
	 */
	public void setWhiteListMembers(WhiteListMember members){
		whiteListMembers.add(members);
	}
	
	public List<WhiteListMember> getWhiteListMembers(){
		return whiteListMembers;
	}
	
	public void addGroup(Group g)
	{
		mGroups.add(g);
	}
	
	public void addSearchGroupMember(User u)
	{
		mSearchGroupMembers.add(u);
	}
	
	public void addGroupMember(GroupMember gm){
		mGroupMembers.add(gm);
	}
	
	public void addGroupMaster(GroupMaster gm){
		GroupMasters.add(gm);
	}
	
	public void addGroupUser(User u)
	{
		mUsers.add(u);
	}
	
	/**
	 * Replaces the whole manager list with the given users, keeping any duplicates as passed.
	 */
	public void addGrpManagers(List<User> list)
	{
		mGrpManagers.clear();
		mGrpManagers.addAll(list);
	}
	
	/**
	 * Adds the user only if no current manager has an equal id. The scan stops at the first match,
	 * so with managers a and b, adding another b leaves the list unchanged. An existing manager
	 * with a null id makes this throw.
	 */
	public void addGrpManagers(User u)
	{
		boolean bFindSame = false;
		for (int i = 0; !bFindSame && i < mGrpManagers.size(); i++) {
			if (mGrpManagers.get(i).getId().equals(u.getId())) {
				bFindSame = true;
			}
		}
		if (!bFindSame) {
			mGrpManagers.add(u);
		}
	}
	
	/**
	 * Returns the live list, so callers can change it directly.
	 */
	public List<Group> getGroups(){
		return mGroups;
	}
	
	public List<User> getSearchGroupMembers(){
		return mSearchGroupMembers;
	}
	
	/**
	 * Unmodifiable views: callers cannot change these lists, but later additions made through this
	 * object show through them.
	 */
	public List<GroupMember> getGroupMembers(){
		return Collections.unmodifiableList(mGroupMembers);
	}
	
	public List<User> getGrpManagers(){
		return Collections.unmodifiableList(mGrpManagers);
	}

	
	public List<GroupMaster> getGroupMasters(){
		return Collections.unmodifiableList(GroupMasters);
	}
	
	public List<User> getUsers()
	{
		return Collections.unmodifiableList(mUsers);
	}
	
	public List<String> getAddIds()
	{
		return Collections.unmodifiableList(mAddIds);
	}
	
	public List<String> getDelIds()
	{
		return Collections.unmodifiableList(mDelIds);
	}
	
	private String amendId = "";
	
	public void setAmendId(String id){
		amendId = id;
	}
	
	public String getAmendId(){
		return amendId;
	}
}
