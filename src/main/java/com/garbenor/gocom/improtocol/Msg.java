package com.garbenor.gocom.improtocol;

import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsed <msg> packet. Besides its own attributes it holds nested unread messages of each kind,
 * search results and reply models. Instances are ordered by numeric message id.
 */
public class Msg extends BaseMsg implements Comparable<Msg>
{
	public MsgRevoke msgRevoke;
	public MsgRevoke getMsgRevoke() {
		return msgRevoke;
	}

	public void setMsgRevoke(MsgRevoke msgRevoke) {
		this.msgRevoke = msgRevoke;
	}

	private List<Msg> mUnreadMsgs;
	private List<Msg> mUnreadTalksMsgs;
	private List<Msg> mUnreadChannelMsgs;
	private List<Msg> mUnreadBizMsgs;
	private List<Msg> mUnreadBuddyMsgs;
	private List<SearchUser> contactList;
	private List<SearchGroup> groupList;
	private List<User> groupMember;
	public List<ReplyModel> msgReplyList = new ArrayList<ReplyModel>();
	
    /**
     * Nested unread messages are written as empty <msg> elements that carry only their attributes;
     * their bodies and files are not serialized. They come after the body and file list and before
     * the other sub-elements.
     */
    public String toXML(){
        StringBuilder buffer = new StringBuilder("<msg");
        buffer.append(mAttris.toAttributeXml()).append(">");

        buffer.append(getBodyXML()).append(getFileListXML());
        
        // The getter used here does not sort, so order is insertion order unless getUnreadMsgs has
        // already sorted the list in place.
        for(Msg uMsg:getmUnreadMsgs()){
        	buffer.append("<msg").append(uMsg.mAttris.toAttributeXml()).append(">").append("</msg>");
        }
        
        buffer.append(getSubElementXMLString());
        buffer.append("</msg>");
        String str = buffer.toString();
        str = StringUitls.reverseEscapeStr(str);
        str = StringUitls.replaceStr(str);
        return str ;
    }
	void addSearchUser(SearchUser user){
		if(contactList == null)
			contactList = new ArrayList<SearchUser>();
		contactList.add(user);
	}
	void addGroupMember(User user){
		if(groupMember == null)
			groupMember = new ArrayList<User>();
		groupMember.add(user);
	}
	public List<User> getGroupMember(){
		return groupMember == null ?Collections.<User>emptyList() : Collections.unmodifiableList(groupMember);
	}
	public List<SearchUser> getSearchUserList(){
		return contactList == null ?Collections.<SearchUser>emptyList() : Collections.unmodifiableList(contactList);
	}
	
	void addSearchGroup(SearchGroup group){
		if(groupList == null)
			groupList = new ArrayList<SearchGroup>();
		groupList.add(group);
	}
	public List<SearchGroup> getSearchGroupList(){
		// Unlike the other getters, this returns the backing list itself, so changes made through
		// it reach this Msg.
		return groupList == null ?Collections.<SearchGroup>emptyList() : groupList;
	}
	
	void addUnreadMsg(Msg msg){
		if(mUnreadMsgs == null){
			mUnreadMsgs = new ArrayList<Msg>();
		}
		mUnreadMsgs.add(msg);
	}
	
	void addUnreadBizMsg(Msg msg){
		if(mUnreadBizMsgs == null){
			mUnreadBizMsgs = new ArrayList<Msg>();
		}
		mUnreadBizMsgs.add(msg);
	}
	
	void addUnreadTalksMsg(Msg msg) {
		if(mUnreadTalksMsgs == null){
			mUnreadTalksMsgs = new ArrayList<Msg>();
		}
		mUnreadTalksMsgs.add(msg);
	}
	
	void addUnreadChannelMsg(Msg channel){
		if(mUnreadChannelMsgs == null){
			mUnreadChannelMsgs = new ArrayList<Msg>();
		}
		mUnreadChannelMsgs.add(channel);
	}
	
	void addUnreadBuddyMsg(Msg buddy){
		if(mUnreadBuddyMsgs == null){
			mUnreadBuddyMsgs = new ArrayList<Msg>();
		}
		mUnreadBuddyMsgs.add(buddy);
	}
	
	/**
	 * Sorts the backing list in place on every call, which also changes the order toXML writes.
	 * Returns a read-only view, or an empty list when nothing was added.
	 */
	public List<Msg> getUnreadMsgs(){
		List<Msg> ml = Collections.emptyList();
		
		if(mUnreadMsgs != null){
			Collections.sort(mUnreadMsgs);
			ml = Collections.unmodifiableList(mUnreadMsgs);
		}
		return ml;
	}
	
	public List<Msg> getmUnreadMsgs(){
		return mUnreadMsgs == null ? Collections.<Msg>emptyList() : mUnreadMsgs;
	}
	
	public List<Msg> getUnreadBizMsgs(){
		List<Msg> ml = Collections.emptyList();
		
		if(mUnreadBizMsgs != null){
			Collections.sort(mUnreadBizMsgs);
			ml = Collections.unmodifiableList(mUnreadBizMsgs);
		}
		return ml;
	}
	
	public List<Msg> getUnreadTalksMsgs(){
		List<Msg> ml = Collections.emptyList();
		
		if(mUnreadTalksMsgs != null){
			Collections.sort(mUnreadTalksMsgs);
			ml = Collections.unmodifiableList(mUnreadTalksMsgs);
		}
		return ml;
	}
	
	public List<Msg> getUnreadChannelMsgs(){
		List<Msg> ml = Collections.emptyList();
		
		if(mUnreadChannelMsgs != null){
			Collections.sort(mUnreadChannelMsgs);
			ml = Collections.unmodifiableList(mUnreadChannelMsgs);
		}
		return ml;
	}
	
	/**
	 * Buddy messages keep insertion order; this getter does not sort.
	 */
	public List<Msg> getUnreadBuddyMsgs(){
		return mUnreadBuddyMsgs == null ? Collections.<Msg>emptyList() : Collections.unmodifiableList(mUnreadBuddyMsgs);
	}
	
	public void addReplyMsg(ReplyModel model){
		msgReplyList.add(model);
	}	
	public List<ReplyModel> getReplyMsgList(){
		return msgReplyList;
	}	
	protected boolean isReplyList;
	public void setIsReplyList(boolean is){
		isReplyList = is;
	}
	public boolean isReplyList(){
		return isReplyList;
	}

	@Override
	public int compareTo(Msg other) {
		String myId = mAttris.getAttributeValue("id");
		if(myId == null){
			myId = mAttris.getAttributeValue("Id");
			if(myId == null){
				myId = mAttris.getAttributeValue("msgid");
				if(myId == null){
					myId = mAttris.getAttributeValue("msgId");
				}
			}
		}
		
		String otherId = other.mAttris.getAttributeValue("id");
		if(otherId == null){
			otherId = other.mAttris.getAttributeValue("Id");
			if(otherId == null){
				otherId = other.mAttris.getAttributeValue("msgId");
				if(otherId == null){
					otherId = other.mAttris.getAttributeValue("msgid");
				}
			}
		}
		
		if(myId == null || myId.trim().equals("")){
			myId = "-1";
		}
		
		if(otherId == null || otherId.trim().equals("")){
			otherId = "-1";
		}
		
		// If either id is not a decimal int, parsing throws and -1 is returned.
		int temp = -1;
		try{
			Integer first = Integer.parseInt(myId);
			Integer second = Integer.parseInt(otherId);
			
			temp = first.compareTo(second);
		}catch(Exception e){
			e.printStackTrace();
		}
		return temp;
	}
}
