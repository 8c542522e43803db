/*
 * Keeps one shared list of the local user's unread comments and its count. Reloading starts with
 * initial: it empties the old list and puts a new list into the shared DBReadCommentsParam. It
 * then runs DB_ReadComments with that param and stores the list's size as the count. A
 * Comments_Change event triggers a reload and then fires Comments_Changed. Readers get
 * unmodifiable views.
 */
package com.garbenor.gocom.im;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.parampool.DBReadCommentsParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CommentsManager implements EventManager.OnEventListener {
	
	private static CommentsManager sInstance;
	
	/**
	 * The first call builds the instance, and the constructor subscribes it to the comment events.
	 */
	public static CommentsManager getInstance(){
		if(sInstance==null){
			sInstance = new CommentsManager();
		}
		return sInstance;
	}
	
	private List<GComment> mListUnreadComment = Collections.synchronizedList(new LinkedList<GComment>());
	private int mUnreadCommentTotalCount = 0;
	
	final DBReadCommentsParam mCommentparam;
	
	private CommentsManager(){
		mCommentparam=new DBReadCommentsParam(GCApplication.getLocalUser(), null);
		AndroidEventManager.getInstance().addEventListener(EventCode.Comments_Change, this,false);
		AndroidEventManager.getInstance().addEventListener(EventCode.Comments_Changed, this,false);
	}
	
	public void initial(String reason) {
		// Clears the old list before the field is pointed at a new one.
		release();
		mCommentparam.mUserId=GCApplication.getLocalUser();
		// The same list object becomes both the param's mComments and the manager's field, so
		// entries the DB_ReadComments handler adds to the param show up here. From here on the
		// field holds the ArrayList from loadPluginRecentChat, not the synchronized list it
		// started with.
		mCommentparam.mComments=mListUnreadComment=loadPluginRecentChat();
		AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadComments, mCommentparam,reason);
		// The count is read only after runEvent returns, so it reflects what the handler loaded.
		// For example, three rows loaded give a count of 3.
		mUnreadCommentTotalCount = mListUnreadComment.size();
	}

	public void release() {
		mListUnreadComment.clear();
		mUnreadCommentTotalCount = 0;
	}

	protected List<GComment> loadPluginRecentChat() {
		return new ArrayList<GComment>();
	}

	protected void notifyRecentChatChanged() {
		AndroidEventManager.getInstance().runEvent(
				EventCode.RecentChatChanged,
				Collections.unmodifiableList(mListUnreadComment));
	}

	@Override
	public void onEventRunEnd(Event event) {
		int eventCode = event.getEventCode();
		// Comments_Changed is also subscribed, but only Comments_Change causes a reload.
		if (eventCode == EventCode.Comments_Change) {
			initial("getUnRead");
			AndroidEventManager.getInstance().runEvent(EventCode.Comments_Changed);
		}
	}
	
	public List<GComment> getUnreadComments(){
		// The view wraps the list current at call time. A later initial swaps the field, so an
		// earlier view keeps showing the old list.
		return Collections.unmodifiableList(mListUnreadComment);
	}
	
	public int getUnreadCommentsTotalCount(){
		return mUnreadCommentTotalCount;
	}
	
	public void clearUnreadCommentDot() {
		initial("getUnReadAndUpdate");
		AndroidEventManager.getInstance().runEvent(EventCode.ClearUnreadCommentDot);
	}
}
