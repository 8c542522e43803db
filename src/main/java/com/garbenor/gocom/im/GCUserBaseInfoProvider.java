/*
 * Resolves IM user ids to UserBaseInfo through the superclass's memory map first, then the
 * database via DB_ReadUserBaseInfo. If both miss, it queues an IM_LoadVCard event. The event
 * listener closes the loop: a successful vCard load saves a UserBaseInfo carrying the vCard
 * username, and the user is dropped from cacheNoExistUserBaseInfoList either way.
 * IM_LoadVCardBatStart queues one vCard load per pending user. When the pending list empties
 * during a group-manager update, IM_LoadVCardBatEnd is pushed.
 */
package com.garbenor.gocom.im;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.im.UserBaseInfo;
import com.garbenor.im.UserBaseInfoProvider;

public class GCUserBaseInfoProvider extends UserBaseInfoProvider implements EventManager.OnEventListener{
	
	private static GCUserBaseInfoProvider sInstance;
	
	public static GCUserBaseInfoProvider getInstance(){
		if(sInstance == null){
			sInstance = new GCUserBaseInfoProvider();
		}
		return sInstance;
	}
	
	/**
	 * Decodes six default bitmaps once and subscribes to the vCard events.
	 */
	protected GCUserBaseInfoProvider(){
		mBmpDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(), R.drawable.avatar_user);
		mBmpAppAvatarDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(), R.drawable.icon_portrait_app);
		mBmpGroupAppDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),R.drawable.group_app_default_pic);
		mBmpServiceDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),R.drawable.default_service_avatar);
		mGroupBmpDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(), R.drawable.avatar_group);
		mLiteAppBmpDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(), R.drawable.icon_applition_default);
		AndroidEventManager.getInstance().addEventListener(EventCode.IM_LoadVCard, this,false);
		AndroidEventManager.getInstance().addEventListener(EventCode.IM_LoadVCardBatStart, this,false);
	}
	
	@Override
	public String loadUserName(String user){
		// Falls back to the raw user id when no name is known.
		String name = super.loadUserName(user);
		if(TextUtils.isEmpty(name)){
			name = user;
		}
		return name;
	}
	
	@Override
	public UserBaseInfo loadUserBaseInfo(String strUser) {
		UserBaseInfo userBaseInfo = null;
		if (TextUtils.isEmpty(strUser)) {
			return null;
		}
		userBaseInfo = mMapIMUserToUserBaseInfo.get(strUser);
		if (userBaseInfo == null) {
			userBaseInfo = loadUserBaseInfoFromDB(strUser);
			if (userBaseInfo == null) {
				// pushEvent only queues the load, so this call usually returns null. The name
				// arrives later through onEventRunEnd and saveUserBaseInfo.
				requestLoadVCard(strUser);
			}else{
				// refresh entries older than one day
				if (System.currentTimeMillis() - userBaseInfo.getLastUpdateTime() > 86400000L) {
					requestDownloadAvatar(strUser, null);
				}
				// Only database hits are put into the map here; vCard results come in through
				// saveUserBaseInfo.
				mMapIMUserToUserBaseInfo.put(strUser, userBaseInfo);
			}
			// Checks the map again after the request, in case an entry for this user was stored in
			// the meantime.
			if(userBaseInfo == null){
				// 再次从缓存中获取
				userBaseInfo = mMapIMUserToUserBaseInfo.get(strUser);
			}
		}
		return userBaseInfo;
	}
	
	protected boolean checkUserBaseInfoExist(String user){
		UserBaseInfo userBaseInfo = null;
		userBaseInfo = mMapIMUserToUserBaseInfo.get(user);
		if(userBaseInfo == null){
			userBaseInfo = loadUserBaseInfoFromDB(user);
		}
		// Unlike loadUserBaseInfo, this check never requests a vCard.
		return userBaseInfo != null;
	}
	
	@Override
	protected UserBaseInfo loadUserBaseInfoFromDB(String strUser){
		UserBaseInfo info = new UserBaseInfo(strUser);
		AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadUserBaseInfo, info);
		// A last-update time of 0 means the database handler filled nothing, so it is treated as
		// no row.
		if(info.getLastUpdateTime()==0){
			info = null;
		}
		return info;
	}
	
	@Override
	protected void requestDownloadAvatar(String user, String url) {
	}
	
	@Override
	protected void requestLoadVCard(String user) {
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, user);
	}

	@Override
	protected void onSaveUserBaseInfoToDB(UserBaseInfo userBaseInfo) {
		AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveUserBaseInfo, userBaseInfo);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.IM_LoadVCard){
			if (event.isSuccess()) {
				// Parameter 0 is always the user id, both for single requests and for ones fanned
				// out from a batch.
				String strUser = (String)event.getParamAtIndex(0);
				GoComVCard gcVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				UserBaseInfo userBaseInfo = new UserBaseInfo(strUser);
				userBaseInfo.setName(gcVCard.mUsername);
				saveUserBaseInfo(userBaseInfo);
			}
			// Removal happens on failure too, so a failed load still counts as finished for the
			// batch.
			cacheNoExistUserBaseInfoList.remove(event.getParamAtIndex(0));
			if(cacheNoExistUserBaseInfoList.size() == 0){
				// For a batch load, parameters 1 to 3 are the batch start's parameters 0 to 2. So
				// the batch end fires only when that first batch parameter was
				// "updategroupmanagers", and it forwards all three.
				if("updategroupmanagers".equals(event.getParamAtIndex(1))){
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCardBatEnd, event.getParamAtIndex(1) ,event.getParamAtIndex(2),event.getParamAtIndex(3));
				}
			}
		}else if(eventCode == EventCode.IM_LoadVCardBatStart){
			for(int i = 0; i < cacheNoExistUserBaseInfoList.size(); i++){
				// Pushes a load for each pending user without removing them; removal waits for
				// each IM_LoadVCard result. "managerset" goes in as parameter 4.
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, cacheNoExistUserBaseInfoList.get(i), event.getParamAtIndex(0),event.getParamAtIndex(1),event.getParamAtIndex(2),"managerset");
			}
		}
		
	}
}
