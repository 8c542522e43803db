package com.garbenor.gocom.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.parampool.DBReadCommentsParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Singleton that reacts to moment and comment events. unSendMomentsList holds moments still
 * waiting to go out. momentSendTasks holds the ones being sent now. Both are keyed by UUID.
 */
public class MomentsManager implements EventManager.OnEventListener{

	private static MomentsManager sInstance;
	
	private Map<String, GCMoments> unSendMomentsList = new HashMap<String, GCMoments>();
	
	private Map<String, GCMoments> momentSendTasks = 
			Collections.synchronizedMap(new HashMap<String, GCMoments>());
	
	private SharedPreferences sp;
	
	private List<GComment> mListUnreadComment = Collections.synchronizedList(new LinkedList<GComment>());
	private int mUnreadCommentTotalCount = 0;
	final DBReadCommentsParam mCommentparam;
	
	private MomentsManager(){
		
		sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);

		mCommentparam = new DBReadCommentsParam(GCApplication.getLocalUser(), null);
		
		AndroidEventManager.getInstance().addEventListener(EventCode.Comments_Change, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.Comments_Changed, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.Upload_MomentPhotoSuccess, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.Upload_MomentPhotoFail, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.ISSUE_SUCEED, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.DB_SaveMoments, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.DB_DeleteMoments, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.DB_MomentsUnSend, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.ISSUE_FAIL, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.DB_FreshMomentsUnSend, this, false);
	}
	
	public static MomentsManager getInstance(){
		if(sInstance==null){
			sInstance = new MomentsManager();
		}
		return sInstance;
	}
	
	/**
	 * Clears unread state, then runs DB_ReadComments with the given action into the list shared
	 * with mCommentparam. The count is taken after runEvent returns.
	 */
	public void initial(String action){
	    release();

        this.mCommentparam.mUserId = GCApplication.getLocalUser();
        mCommentparam.mComments = mListUnreadComment= loadPluginRecentChat();
        AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadComments, this.mCommentparam, action);
        this.mUnreadCommentTotalCount = mListUnreadComment.size();
	}
	public void release(){
	    mListUnreadComment.clear();
	    mUnreadCommentTotalCount = 0;
	}
	/**
	 * Always returns a new empty list here, so initial starts from nothing unless a subclass
	 * overrides this.
	 */
	protected List<GComment> loadPluginRecentChat(){
        return new ArrayList<GComment>();
	}
	
	protected void notifyRecentChatChanged(){
        AndroidEventManager.getInstance().runEvent(EventCode.RecentChatChanged, 
                Collections.unmodifiableList(mListUnreadComment));
    }
	
	@Override
	public void onEventRunEnd(Event event) {
		final int code = event.getEventCode();
		if(code == EventCode.Comments_Change){
			
			initial("getUnRead");
			AndroidEventManager.getInstance().runEvent(EventCode.Comments_Changed);
		}else if(code == EventCode.Upload_MomentPhotoSuccess){
			final GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			putMomentSendTask(gm);
		}else if(code == EventCode.Upload_MomentPhotoFail 
				|| code == EventCode.ISSUE_FAIL){
			
			final GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			if(GCApplication.isIMConnectionSuccess()){
				// startMomentSendTask raises sendCount on every attempt. Once it passes 3, the
				// moment is dropped from both maps and deleted from the database instead of being
				// retried.
				if(gm.sendCount > 3){
				
					removeMomentSendTask(gm);
					unSendMomentsList.remove(gm.getUUID());
					AndroidEventManager.getInstance().pushEvent(EventCode.DB_DeleteMoments, 
							GCApplication.getLocalUser(),"",gm.getUUID());
					AndroidEventManager.getInstance().pushEvent(EventCode.DB_FreshMomentsUnSend);
				}else{
					//添加本地未发送的
					this.startMomentSendTask(gm);
				}
				
			}else{
				// Offline: only the running task is cleared. The moment stays in
				// unSendMomentsList, so a later DB_MomentsUnSend pass can restart it.
				removeMomentSendTask(gm);
			}
			
		
		}else if(code == EventCode.ISSUE_SUCEED){
			
			final GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			removeMomentSendTask(gm);
			unSendMomentsList.remove(gm.getUUID());
		}else if(code == EventCode.DB_FreshMomentsUnSend){
			AndroidEventManager.getInstance().pushEvent(EventCode.DB_MomentsUnSend, unSendMomentsList);
		}else if(code == EventCode.DB_DeleteMoments){
			
			// Index 2 is the UUID, matching the DB_DeleteMoments push above (user, "", uuid).
			removeMomentSendTask( (String) event.getParamAtIndex(2) );
			AndroidEventManager.getInstance().pushEvent(EventCode.DB_MomentsUnSend, unSendMomentsList);
		}else if(code == EventCode.DB_MomentsUnSend){
			if(unSendMomentsList.size() > 0){
				Iterator<GCMoments> it = unSendMomentsList.values().iterator();
				while(it.hasNext()){
					final GCMoments gm = it.next();
					
					// Moments already in flight are skipped. When another send is running, the
					// start is delayed 3 s so sends are staggered. new Handler() needs a Looper on
					// the calling thread.
					if( !momentSendTasks.containsKey(gm.getUUID()) ){
						if(momentSendTasks.size() > 0){
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									startMomentSendTask(gm);									
								}
							}, 3000);
						}else{
							
							startMomentSendTask(gm);
						}
					}
				}
			}
		}
	}
	
	public List<GComment> getUnreadComments(){
        return Collections.unmodifiableList(mListUnreadComment);
	}
	public int getUnreadCommentsTotalCount(){
	    return this.mUnreadCommentTotalCount;
	}
	
	public void clearUnreadCommentDot(){
	    // The count is zeroed after initial and runEvent, so it overrides the count initial just
	    // set.
	    initial("getUnReadAndUpdate");
	    AndroidEventManager.getInstance().runEvent(EventCode.ClearUnreadCommentDot);
	    this.mUnreadCommentTotalCount = 0;
	}

	//动态ID计数，从Integer.MAX_VALUE开始递减
	public int getMomentIdCount(){
		// Worked number: with nothing stored, the first call saves and returns 2147483646, and the
		// next returns 2147483645.
		int momenIdcount = (Integer) SharedPreferenceManager.getSPValue(null, "momentidcount", 2147483647);
		int retMomenIdcount = momenIdcount;
		retMomenIdcount = retMomenIdcount-1;
		SharedPreferenceManager.putSPValue("momentidcount", retMomenIdcount);
		return retMomenIdcount;
	}
	
	public void putMomentSendTask(GCMoments gm){
		synchronized (momentSendTasks) {
			momentSendTasks.put(gm.getUUID(), gm);
		}
	}
	public GCMoments removeMomentSendTask(GCMoments gm){
		synchronized (momentSendTasks) {
			return momentSendTasks.remove(gm.getUUID());
		}
	}
	public GCMoments removeMomentSendTask(String uuid){
		synchronized (momentSendTasks) {
			return momentSendTasks.remove(uuid);
		}
	}
	
	/**
	 * The count is raised and the task registered before pushing the event, so the failure handler
	 * sees this attempt. A picture that has not uploaded yet goes first. Otherwise the moment is
	 * issued directly.
	 */
	public void startMomentSendTask(GCMoments gm){
		gm.sendCount++;
		putMomentSendTask(gm);
		//处理本地网络图片
		if(!TextUtils.isEmpty(gm.getPicUrlString())
				&& !gm.photoSendSuccess){
			AndroidEventManager.getInstance().pushEvent(EventCode.Upload_MomentPhotos, gm);
		}else{
			AndroidEventManager.getInstance().pushEvent(EventCode.START_ISSUE_MOMENT, gm);
		}
	}
	
	public void setLastIp(String ip){
		SharedPreferenceManager.putSPValue("lastloginip_encrypt", ip);
	}
	
	public String getLastIp(){
		return (String) SharedPreferenceManager.getSPValue("lastloginip_encrypt", "lastloginip", "");
	}
	
	public void initMomentSendTask(){
		// Waits 3 s, then pushes the pending-moment map through DB_MomentsUnSend so unsent moments
		// are retried.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				AndroidEventManager.getInstance().pushEvent(EventCode.DB_MomentsUnSend, unSendMomentsList);
			}
		}, 3000);
	}
}
