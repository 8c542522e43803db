/*
 * Implements the shared selection and sending logic for activities that pick users or groups.
 * Selections live in static maps and a static id list, so every instance and subclass sees the
 * same picks; the add/remove methods keep these in step with the web selector model and the
 * counters. The OK button either creates a group from the picked users, adds them to the current
 * group, or hands the ids back and finishes. Share dialogs build a chat launch from the intent's
 * link, file or image data. For link shares with an image, the image is uploaded first, and the
 * UploadChatPhoto and SEND_WEBSHARE_INFOMATION events in onEventRunEnd finish the launch.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.ShareActivity;
import com.garbenor.gocom.activity.message_center.AtMemberActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.personal_center.ChooseBaseActivity;
import com.garbenor.gocom.adapter.OnCheckCallBack;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class UserChooseBaseActivity extends ChooseBaseActivity implements OnCheckCallBack{

	/**
	 * Static flag set just before finish() on the paths that close the picker.
	 */
	public static boolean isFinish = false;
	/**
	 * Static, so selections survive across activity instances until some code clears them; keys
	 * are ids and values are display names.
	 */
	protected static HashMap<String, String> mMapSelectorUsers = new HashMap<String, String>();
	protected static HashMap<String, String> mMapSelectorGroups = new HashMap<String, String>();
	protected static LinkedHashMap<String,String> mMapIdToName = new LinkedHashMap<String, String>();
	/**
	 * Ordered ids of picked users; onOKButtonClicked uses this list as the member list and appends
	 * the default user, the chat peer and the local user to it directly.
	 */
	protected static List<String> repeatUserList = new ArrayList<String>();
	
	/**
	 * Share payload from the launching intent; showWebShareDialog takes the first of webUrl,
	 * fileUri and uriList that is set.
	 */
	protected String sharedTitle = "";
	protected String sharedText ="";
	protected String webUrl = "";
	protected String thumbUri = "";
	protected ArrayList<String> uriList;
	protected String fileUri;
	protected boolean isFromJS = false;
	/**
	 * Set when a share is confirmed, so the later SEND_WEBSHARE_INFOMATION handler knows which
	 * chat to open after the upload finishes.
	 */
	protected String webShareId = "";
	protected String webShareName = "";
	
	/**
	 * Holds the time of the latest share confirmation.
	 */
	protected long lastTime = 0;
	
	protected String mDefaultUserId;
	protected String mDefaultUserName;
	protected String userId;
	protected String userName;
	protected String localUserName;
	protected Group group;

	/**
	 * Filled by TRANSFER_MESSAGE and PUSH_P2P_MESSAGE_REVOKE; the forward dialog compares them to
	 * block forwarding a revoked message.
	 */
	protected XMessage message;
	protected MsgRevoke msgRevoke;			
	/**
	 * Intent flags choosing which forward event the forward dialog pushes.
	 */
	protected Boolean boolIsintransit = false;
	protected Boolean boolIslargephototointransit = false;
	
	protected boolean isFromWebShare = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Listeners are registered before the IM_GetGroupInfo push below, so that result reaches
		// onEventRunEnd.
		addAndManageEventListener(EventCode.MODIFYWHITELIST);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.PUSH_P2P_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.TRANSFER_MESSAGE);
		addAndManageEventListener(EventCode.UploadChatPhoto);
		addAndManageEventListener(EventCode.SEND_WEBSHARE_INFOMATION);
		
		isFromWebShare = getIntent().getBooleanExtra("isFromWebShare", false);
		boolIsintransit = getIntent().getBooleanExtra("isintransit", false);
		sharedTitle = getIntent().getStringExtra("title");
		sharedText = getIntent().getStringExtra("body");
		webUrl = getIntent().getStringExtra("url");
		thumbUri = getIntent().getStringExtra("thumbUri");
		uriList = getIntent().getStringArrayListExtra("uriPathList");
		fileUri = getIntent().getStringExtra("fileUri");
		boolIslargephototointransit = getIntent().getBooleanExtra("islargephototointransit", false);
		isFromJS = getIntent().getBooleanExtra("isFromJS", false);
		
		mDefaultUserId = getIntent().getStringExtra("defaultUserId");		
		if(mDefaultUserId != null) {
			mDefaultUserName = getIntent().getStringExtra("defaultUserName");
		}
		// Used as the local user's name when building a new group's name.
		localUserName = (String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", "");
		
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("userName");
		
		// Seeds the id-to-name map so preset users get names in the generated group name.
		if(!TextUtils.isEmpty(mDefaultUserId)){
			mMapIdToName.put(mDefaultUserId, mDefaultUserName);
		}
		if(isFromSingleChat && !TextUtils.isEmpty(userId)){
			mMapIdToName.put(userId, userName);
		}
		
		addAndManageEventListener(EventCode.IM_CreateGroup);
		addAndManageEventListener(EventCode.IM_AddGroupMember);
		
		// Requests the group for mId; the result fills group, which adding members needs.
		mEventManager.pushEvent(EventCode.IM_GetGroupInfo, mId);	
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if(id == R.id.btnOK){			
			onOKButtonClicked(v);
		}else if(id == R.id.selectedSize){			
			onTextSizeClicked(v);
		}
	}	
    /**
     * Chooses among creating a group, adding members, or returning ids to the caller, depending on
     * isFromJS, sourceClass and mId.
     */
    protected void onOKButtonClicked(View v){  	
		if (!isFromJS) {	
			// Alias, not a copy: the adds below change the static repeatUserList itself.
			List<String> userList = repeatUserList;
			if(TextUtils.isEmpty(sourceClass)) {
				if(TextUtils.isEmpty(mId)) {
					List<String> ids = new ArrayList<String>(mMapSelectorUsers.keySet());
					// The default user, the single-chat peer and the local user each join only if
					// not already listed, so pressing OK again does not add them twice.
					if(mDefaultUserId != null && !userList.contains(mDefaultUserId)){
						ids.add(mDefaultUserId);
						userList.add(mDefaultUserId);
					}
					
					if(isFromSingleChat && !userList.contains(userId)){
						ids.add(userId);
						userList.add(userId);
					}
					
					if (!userList.contains(GCApplication.getLocalUser())) {
						ids.add(GCApplication.getLocalUser());
						userList.add(GCApplication.getLocalUser());
					}
					
					if(!mMapIdToName.containsKey(GCApplication.getLocalUser())) {
						mMapIdToName.put(GCApplication.getLocalUser(), localUserName);
					}
					
					//创建讨论组
					StringBuffer buf = new StringBuffer();
					// Takes the names of the first two members only. For members A, B, C this
					// gives "A、B", and with size 3 the name becomes "A、B等3人的群组".
					int index = 0;
					for(String uid : userList) {
						if(index == 0){
							buf.append(mMapIdToName.get(uid));		
						}else{
							buf.append("、").append(mMapIdToName.get(uid));
						}
						if(index == 1){
							break;
						}
						index++;
					}	
					
					// A valid group has 2 to 500 members. A list holding only the local user (size
					// 1) gets a toast; more than 500 gets the too-many toast.
					if(userList.size() <= 500) {
						if(userList.size() <= 1) {
							dismissProgressDialog();
							mToastManager.show("请选择联系人");
							return;
						}
						
						String groupName;
						if(userList.size() > 2){
							groupName = buf.toString() + "等" + userList.size() + "人的群组";
						}else{
							groupName = buf.toString() + userList.size() + "人的群组";
						}
						showProgressDialog();
						mEventManager.pushEvent(EventCode.IM_CreateGroup, groupName, userList, mMapIdToName);
					}else{
						mToastManager.show(R.string.toast_add_member_toomore);
					}	
				}else {
					// When mId is set, the picks go into the existing group mId; nothing selected
					// gives a toast and stops.
					int count = this.getSelectorTotalCount();
					if(count == 0) {
						mToastManager.show("请选择联系人");
						return;
					}
					
					//添加成员
					if(group != null) {	
						// Runs only once group has arrived from the IM_GetGroupInfo request;
						// before that, pressing OK does nothing. The 500 cap is checked against
						// the whole list.
						if(userList.size() <= 500) {
							showProgressDialog();
							mEventManager.pushEvent(EventCode.IM_AddGroupMember,mId,userList,mMapIdToName,group);
						} else {
							mToastManager.show("邀请成员最多500人!");
						}
					}
				}
			}else {
				// The white-list caller gets the picked ids through MODIFYWHITELIST as a copy of
				// the list.
				if(sourceClass.equals("WhiteListActivity")) {
					List<String> ids = new ArrayList<String>(userList);
					
					AndroidEventManager.getInstance().pushEvent(EventCode.MODIFYWHITELIST, ids,null);
										
					isFinish = true;
					finish();
				}else{
					
					isFinish = true;
					finish();
				}
			} 
		}else {
			// JS-driven pickers only close here; the JS side reads the selection.
			isFinish = true;
			finish();
		}	
	}
    
    /**
     * Opens the list of current picks, passing the source and group context.
     */
    public void onTextSizeClicked(View v){   	
		SelectedUsersActivity.launch(this, sourceClass,  this.isFromJS, mId);
	}

	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		int code = evt.getEventCode();
			
		// Every branch that ends a request the user waits on also closes the progress dialog shown
		// in onOKButtonClicked or showWebShareDialog.
		if(code == EventCode.IM_CreateGroup) {
			dismissProgressDialog();
			
			if(evt.isSuccess()) {
				// The return value holds the new group id; param 0 is the groupName pushed in
				// onOKButtonClicked.
				String id = (String) evt.getReturnParamAtIndex(0);
				String name = (String) evt.getParamAtIndex(0);
				
				GroupChatActivity.launch(this, id,name);
								
				// Compares the runtime class, so a GroupListActivity subclass stays open while
				// other pickers close.
				if(!getClass().getName().equals(GroupListActivity.class.getName()))
					finish();
			}else {
				mToastManager.show(R.string.toast_create_discussion_fail);
			}
		}else if(code == EventCode.IM_AddGroupMember) {
			dismissProgressDialog();
			
			if(evt.isSuccess()) {
				// A "waiting" result means the invite needs admin approval; the chat still opens.
				String result = (String) evt.getReturnParamAtIndex(0);
				if("waiting".equals(result)){
					mToastManager.show("邀请已发送，请等待管理员审核");
				}
				GroupChatActivity.launch(this, mId,null);
				finish();
			}else {
				mToastManager.show(R.string.toast_add_member_fail);
			}
		}else if(code == EventCode.IM_GetGroupInfo) {
			// A failed fetch leaves group null, so adding members stays blocked.
			if(evt.isSuccess()) {
				Group g = (Group) evt.getReturnParamAtIndex(0);
				group = g;
			}
		}else if(code == EventCode.PUSH_P2P_MESSAGE_REVOKE){
			// Only cached here; showIntransitDialogIsFriend checks them when forwarding is
			// confirmed.
			msgRevoke = (MsgRevoke)evt.getParamAtIndex(0);						
		}else if(code == EventCode.TRANSFER_MESSAGE){
			message = (XMessage)evt.getParamAtIndex(0);
		}else if(code == EventCode.UploadChatPhoto){
			// Parameter order matches onlyUploadPhotos' requestShareUpload call: message, type,
			// fromType at indexes 0 to 2.
			String fromType = (String) evt.getParamAtIndex(2);
			XMessage xm = (XMessage) evt.getParamAtIndex(0);	
			if("true".equals(xm.getIsFromWebShare())){
				String fileName = xm.getFileName();				
				// Web-share images are served under custompics/ on the server, so both URLs are
				// built from the file name.
				xm.setPhotoDownloadUrl(this.getUrlPrefix() + "custompics/" + fileName);			
				xm.setThumbPhotoDownloadUrl(this.getUrlPrefix() + "custompics/" + fileName);
				GCMessage gm = (GCMessage)xm;
				String thumb = gm.getExtString(0);
				String type = (String)evt.getParamAtIndex(1);
				
				// Passes the uploaded thumbnail on so the next handler can open the chat with it.
				mEventManager.pushEvent(EventCode.SEND_WEBSHARE_INFOMATION, thumb,type,fromType);			
			}
		}else if(code == EventCode.SEND_WEBSHARE_INFOMATION){
			// Uses webShareId and webShareName set in showWebShareDialog; type "user" opens a
			// single chat and "group" a group chat.
			String thumbUrl = (String)evt.getParamAtIndex(0);
			String type = (String)evt.getParamAtIndex(1);
			String paramAtIndex = (String)evt.getParamAtIndex(2);
			if("user".equals(type)){			
				SingleChatActivity.launchIntransit(UserChooseBaseActivity.this, webShareId, webShareName, "", 15, false, sharedTitle, sharedText, webUrl, thumbUrl, null, null, "外部应用", null, null, true, webUrl,webUrl,webUrl,"true",null);
				ShareActivity.sharedData = null;
			}else if("group".equals(type)){
				GroupChatActivity.launchIntransit(UserChooseBaseActivity.this, webShareId, webShareName, "", 15, false, sharedTitle, sharedText, webUrl, thumbUrl, null, null,"外部应用", null, null, webUrl,webUrl,webUrl,false,"true", null);		
			}
			dismissProgressDialog();
			// Clears the static share state whatever type was used.
			ShareActivity.sharedData = null;	
			ShareActivity.mFromShare = false;
		} 
	}
	
	protected String getUrlPrefix(){
		return "http://" + GoComConnection.httpAndPort + "/";
	}
    
	@Override
	public boolean isCheck(Object item) {
		// Only user Departmembers can be checked; other Departmembers and unknown types give
		// false. A User also counts as checked if it is in AtMemberActivity's @ map.
		if(item instanceof Departmember) {
			Departmember dm = (Departmember)item;
			if(dm.isUser())	
				return mMapSelectorUsers.containsKey(dm.getId());
		}else if(item instanceof Group) {
			Group g = (Group)item;
			return mMapSelectorGroups.containsKey(g.getId());
		}
		else if(item instanceof User) {
			User u = (User)item;
			return mMapSelectorUsers.containsKey(u.getId())
					||(AtMemberActivity.mMapAtUsers != null&&AtMemberActivity.mMapAtUsers.containsKey(u.getId()));
		}
		
		return false;
	}
	
	/**
	 * Keeps the map and selectorGroupCount in step and refreshes the button text.
	 */
	public void addSelectorGroup(Group group) {
		mMapSelectorGroups.put(group.getId(), group.getName());
		selectorGroupCount ++;
		updateSelectorButton();
	}
	
	/**
	 * Each add updates the selector map, the name map, the web selector model, the ordered list
	 * and the counter; the matching remove undoes all five.
	 */
	public void addSelectorUser(User user) {
		mMapSelectorUsers.put(user.getId(), user.getName());
		mMapIdToName.put(user.getId(), user.getName());
		
		NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().put(user.getId(), user.getName());
		
		repeatUserList.add(user.getId());	
		selectorUserCount ++;
		updateSelectorButton();
	}	
		
	public void addSelectorUser(Departmember dm) {				
		mMapSelectorUsers.put(dm.getId(), dm.getName());
		mMapIdToName.put(dm.getId(), dm.getName());
		NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().put(dm.getId(), dm.getName());
		
		repeatUserList.add(dm.getId());
		selectorUserCount ++;
		updateSelectorButton();
	}
	
	public void removeSelectorGroup(Group group) {
		mMapSelectorGroups.remove(group.getId());
		selectorGroupCount --;
		updateSelectorButton();
	}
	
	/**
	 * List.remove(Object) removes only the first matching id in repeatUserList.
	 */
	public void removeSelectorUser(User user) {
		mMapSelectorUsers.remove(user.getId());	
		repeatUserList.remove(user.getId());
		mMapIdToName.remove(user.getId());
		
		NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().remove(user.getId());
		selectorUserCount --;
		updateSelectorButton();
	}
	
	public void removeSelectorUser(Departmember dm) {
		mMapSelectorUsers.remove(dm.getId());	
		repeatUserList.remove(dm.getId());	
		mMapIdToName.remove(dm.getId());
		NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().remove(dm.getId());
		selectorUserCount --;	
		updateSelectorButton();
	}
	
	/**
	 * True when one more pick would pass a limit; callers are expected to check it before adding.
	 */
	public boolean isLimit(){
		boolean isLimit = false;
		//h5有选择限制
		String limitCount = NetAppWebViewActivity.selectorJsModel.getSelLimit();
		// The web limit is hit once the total reaches it: with limit "5" and 5 picks, 5 > 4 gives
		// true.
		if(!TextUtils.isEmpty(limitCount) && this.getSelectorTotalCount() > Integer.parseInt(limitCount)-1){
			isLimit = true;
		}
		//本地选择的用户加上原始用户不能超过500
		if("WhiteListActivity".equals(sourceClass)){
			// The 500-user cap only applies when mMapLocalSelectedUsers is non-empty; for the
			// white list the new picks alone are capped at 500.
			if(mMapLocalSelectedUsers.size() >0 && mMapSelectorUsers.size() > 499){
				isLimit = true;
			}
		}else{
			if(mMapLocalSelectedUsers.size() >0 && (mMapSelectorUsers.size()+mMapLocalSelectedUsers.size() > 499)){
				isLimit = true;
			}
		}		
		return isLimit;
	}
	
	/**
	 * Checks whether selecting every entry of a list at once would pass the web limit or the
	 * 500-user cap.
	 */
	public boolean isAllChooseLimit(ArrayList<Departmember> list){
		boolean isLimit = false;
		String limitCount = NetAppWebViewActivity.selectorJsModel.getSelLimit();
		if(!TextUtils.isEmpty(limitCount)){
			// Starts from the list size and subtracts entries already in either selector-model
			// list, since they add nothing.
			int count = list.size();
			ArrayList<String> selectedList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
			ArrayList<String> banList = NetAppWebViewActivity.selectorJsModel.getSelectedUsersList();
			for (Departmember dm : list) {		
				if((selectedList != null && selectedList.contains(dm.getId()))||
						(banList != null && banList.contains(dm.getId()))){
						count--;
				}
			}		
			if(this.getSelectorTotalCount()+count > Integer.parseInt(limitCount)-1){
				isLimit = true;
			}
		}
		
		// Non-users and users already picked or pre-selected are not counted. For example, 10
		// entries with 2 departments and 3 already picked add 5.
		if(mMapLocalSelectedUsers.size() >0){
			int count = list.size();		
			for (Departmember dm : list) {	
				if(!dm.isUser()||(mMapLocalSelectedUsers.containsKey(dm.getId())||mMapSelectorUsers.containsKey(dm.getId()))){
					count--;
				}
			}	
			if("WhiteListActivity".equals(sourceClass)){
				if((mMapLocalSelectedUsers.size() >0&&(mMapSelectorUsers.size()+count > 500))){
					isLimit = true;
				}
			}else{
				if(mMapSelectorUsers.size()+mMapLocalSelectedUsers.size()+count > 500){
					isLimit = true;
				}
			}
		}		
		return isLimit;
	}
	
	/**
	 * Keeps only entries whose isUser() is true, in the order given.
	 */
	protected List<Departmember> filterDepartmembers(Collection<Departmember> departs) {
		List<Departmember> filters = new ArrayList<Departmember>();
		for(Departmember dm : departs) {
			if(dm.isUser())
				filters.add(dm);
		}
		return filters;
	}
	
	/**
	 * Copies every member into a new list with no filtering.
	 */
	protected List<GroupMember> filterGroupMembers(Collection<GroupMember> groupMembers) {
		List<GroupMember> filters = new ArrayList<GroupMember>();
		for(GroupMember gm : groupMembers) {
			filters.add(gm);
		}
		return filters;
	}
	

		/**
		 * 仅仅只是上传图片文件
		 */
	public void onlyUploadPhotos(String path,String displayName,String type,String fromType){ 
		// Reading only the bounds reports the size without loading pixels; outWidth < 0 means the
		// file could not be read as an image.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op); //获取尺寸信息
		// If the image cannot be read, the chat opens with an empty thumbnail instead of
		// uploading.
		if(op.outWidth < 0){
			if("user".equals(type)){			
				SingleChatActivity.launchIntransit(this, webShareId, webShareName, "", 15, false, sharedTitle, sharedText, webUrl, "", null, null, "外部应用", null, null, true, webUrl,webUrl,webUrl,"true",null);
			}else if("group".equals(type)){
				GroupChatActivity.launchIntransit(this, webShareId, webShareName, "", 15, false, sharedTitle, sharedText, webUrl, "", null,null, "外部应用", null, null, webUrl,webUrl,webUrl,false,"true", null);	
			}
			dismissProgressDialog();
		
		} else{
			GCMessage m = null;
			// The message id takes the extension of displayName's file name, so "/sdcard/a.png"
			// gives an id ending ".png"; a name with no dot, or an empty displayName, gives
			// ".jpg".
			if(!TextUtils.isEmpty(displayName)){
				String shownName = new File(displayName).getName();
				int dot = shownName.lastIndexOf(".");
				m = new GCMessage(XMessage.buildMessageId() + (dot >= 0 ? "." + shownName.substring(dot + 1) : ".jpg"), XMessage.TYPE_PHOTO);
			}else{
				m = new GCMessage(XMessage.buildMessageId() + ".jpg", XMessage.TYPE_PHOTO);
			}
			if(!TextUtils.isEmpty(displayName)){
				m.setDisplayName(displayName);
				File file = new File(path);
				if(file.exists()){
					m.setFileTagName(Encrypter.getFileMD5(file));
				}	
			}
			m.setUserId(GCApplication.getLocalUser());
			
			String choosePicPath = path;
			// Unknown or missing EXIF orientation, or a read failure, leaves rotate at 0.
			int rotate = 0;
			try {
				ExifInterface ei = new ExifInterface(choosePicPath);
				int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			Bitmap bmpOld;
			String strPhotoPath = m.getPhotoFilePath();	
			try {
				// With compression on, the image is decoded scaled for 800 by 600, rotated upright
				// by the EXIF angle, and saved to the message's photo path; otherwise the file is
				// copied as is.
				if (ConfigManager.getInstance().isPictureTransferCompressed()) {
					Matrix matrix = new Matrix();
					matrix.preRotate(rotate);
					bmpOld = ImageResizer.decodeScaledBitmapFromFile(choosePicPath, 800, 600, false);
					if (rotate != 0 && bmpOld != null) {
						bmpOld = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
					}
					FileHelper.saveBitmapToFile(strPhotoPath, bmpOld, false);
				} else {
					FileHelper.copyFile(strPhotoPath, choosePicPath);
				}
			} catch (OutOfMemoryError e) {
				// If decoding runs out of memory, the original file is copied instead.
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
			// The "true" mark makes the UploadChatPhoto handler in onEventRunEnd treat this upload
			// as a web share.
			m.setIsFromWebShare("true");
			PhotoMessageUploadProcessor instance = PhotoMessageUploadProcessor.getInstance();
			instance.requestShareUpload(m,type,fromType);
		}
	}
		
	/**
	 * Turns shared URIs into FileItems. It returns null if a content query gives no row, and skips
	 * paths inside the app's own data directory.
	 */
	protected ArrayList<FileItem> parseFileUri(List<Uri> uriList){
		File file= null;
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		for (Uri uri : uriList) {	
			try {
				String path;
				// Content URIs are resolved through the "_data" column; other URIs must parse as
				// file URIs.
				if ("content".equals(uri.getScheme())) {
					Cursor cursor = managedQuery(uri, new String[] {"_data"}, null, null, null);
					// An empty or null cursor ends the whole call with null, even if earlier URIs
					// had worked.
					if (cursor != null && cursor.moveToFirst()) {
						path = cursor.getString(cursor.getColumnIndex("_data"));
						if (path != null) {
							file = new File(path);
						}else if (CommonUtils.cellphoneIdentityInit() == 1013) {
							File exsistfile = Environment.getExternalStorageDirectory();
							String str = uri.toString();
							String replace01 = str.replace("%3A", ":");
							String replace02 = replace01.replace("%2F", "/");
							String split = replace02.split(":")[2];
							String decodeUrl = Uri.decode(split);
							path = exsistfile + "/" + decodeUrl;
							file = new File(path);
						}
					} else {
						return null;
					}
				}else{
					file = new File(URI.create(uri.toString()));
					path = file.getAbsolutePath();
				}	
				// Comparing canonical paths with a trailing separator skips files in the data
				// directory itself, even through ".." or links, and does not skip a sibling
				// directory that only shares its name prefix.
				if (path != null && new File(path).getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator))
					continue;
				int fileType = SystemUtils.getFileType(path);
				FileItem fi = new FileItem(path, file.getName(), fileType);				
				list.add(fi);
			} catch (Exception e) {	
				// On any failure with a content URI, the part from "/storage" on is used as a
				// path; failures with other schemes drop that URI.
				if(uri != null&&("content".equals(uri.getScheme()))) {
					String uriPath = uri.toString();
					if(uriPath.contains("/storage")){
						String s = uriPath.split("/storage")[1];
						uriPath = "/storage" + s;
					}
					File localfile = new File(uriPath);
					if (localfile != null) {
						int fileType = SystemUtils.getFileType(uriPath);
						FileItem fi = new FileItem(uriPath, localfile.getName(),
								fileType);
						list.add(fi);
					} else {
						list = null;
						break;
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Asks for confirmation before forwarding to id; the pushed event depends on the intent flags
	 * and on isUser.
	 */
	public void showIntransitDialogIsFriend(Context context,final String id,final String name,final boolean isUser){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.intransitto);
		builder.setMessage(name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// A message whose server id matches the revoked target is not forwarded; a
						// toast shows instead.
						if (message != null&&msgRevoke != null&&msgRevoke.getTarget().equals(message.getMsgIdOfServer())) {
							mToastManager.show(R.string.msg_revoke);
						} else {
							if (boolIsintransit) {
								if (isUser) {
									AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMSINGLE,id, name);
								}else{
									AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMGROUP,id, name);
								}
							}else if(boolIslargephototointransit){
								// The large-photo path is read from shared preferences when
								// forwarding is confirmed, not when the dialog is built.
								String largePath = (String) SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
								if (isUser) {
									AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMSINGLE,id, name,largePath);
								}else{
									AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMGROUP,id, name,largePath);
								}
							}
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	
	 }
	/**
	 * On confirmation, sends the shared content to id. type "user" or "group" chooses the chat
	 * kind, and fromType is passed through to the upload.
	 */
	public void showWebShareDialog(Context context,final String id,final String name,final String type,final String fromType){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.share_to);
		builder.setMessage(name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// The ids are stored in fields because the link-with-image path finishes
						// later in the SEND_WEBSHARE_INFOMATION handler.
						lastTime = System.currentTimeMillis();
						showProgressDialog();		
						
						webShareId = id;
						webShareName = name ;
						
						// A link share uploads thumbUri, or else the first uriList entry, as its
						// thumbnail; with neither, the chat opens with no thumbnail at once.
						if(!TextUtils.isEmpty(webUrl)){
							if(!TextUtils.isEmpty(thumbUri)){
								onlyUploadPhotos(thumbUri,thumbUri,type,fromType);							
							}else if(uriList != null && uriList.size() > 0){
								String path = uriList.get(0);
								onlyUploadPhotos(path,path,type,fromType);										
							}else{
								if("user".equals(type)){			
									SingleChatActivity.launchIntransit(UserChooseBaseActivity.this, id, name, "", 15, false, sharedTitle, sharedText, webUrl, "", null, null, "外部应用", null, null, true, webUrl,webUrl,webUrl,"true",null);
								}else if("group".equals(type)){
									GroupChatActivity.launchIntransit(UserChooseBaseActivity.this, id, name, "", 15, false, sharedTitle, sharedText, webUrl, "", null, null,"外部应用", null, null, webUrl,webUrl,webUrl,false,"true", null);		
								}
								ShareActivity.sharedData = null;
								dismissProgressDialog();
							}												
						}else if(!TextUtils.isEmpty(fileUri)){
							// This uriList is a local list that hides the field of the same name.
							Uri uri = Uri.parse(fileUri);
							List <Uri> uriList = new ArrayList<Uri>();
							uriList.add(uri);
							ArrayList<FileItem> list = parseFileUri(uriList);
							if(list != null && list.size() > 0){		
								// The limit is in megabytes, so "20" gives 20 × 1024 × 1024 =
								// 20971520 bytes; a file of that size or larger is refused.
								long limitSize = Integer.parseInt(GoComConnection.getOfflineFileSize()) * 1024L * 1024L;
								String limitTips = "";
								for(int i = 0; i < list.size(); i++){
									long fileSize = list.get(i).getFileSize();								
									// The first empty or too-large file cancels the whole batch,
									// and its toast is shown.
									if(fileSize == 0){
										limitTips = getString(R.string.filesize_limit);
										break;
									}else if(fileSize >= limitSize){
										limitTips = "文件大小超过最大限制( " + GoComConnection.getOfflineFileSize() + "M ),已取消上传";
										break;
									}
								}
								if(!TextUtils.isEmpty(limitTips)){
									mToastManager.show(limitTips);
								}else{
									if("user".equals(type)){
										SingleChatActivity.launchIntransitForFile(UserChooseBaseActivity.this, id, name, list);
									}else if("group".equals(type)){
										GroupChatActivity.launchIntransitForFile(UserChooseBaseActivity.this, id, name, list);
									}	
									ShareActivity.sharedData = null;
								}
							}else{
								mToastManager.show(R.string.toast_cannot_send_photo);
							}
							dismissProgressDialog();
						}else{
							// With no link and no fileUri, the uriList paths are sent as files; a
							// null list only gives a toast.
							if (uriList == null) {
								dismissProgressDialog();
								mToastManager.show(R.string.toast_cannot_send_photo);
								return;
							}else {
								ArrayList<FileItem> list = new ArrayList<FileItem>();
								// Paths are used as given, with no URI resolving and no
								// data-directory filter.
								for (String filePath : uriList) {
									int fileType = SystemUtils.getFileType(filePath);
									File file = new File(filePath);
									FileItem fi = new FileItem(filePath, file.getName(), fileType);
									list.add(fi);
								}							
								if(list != null && list.size() > 0){		
									long limitSize = Integer.parseInt(GoComConnection.getOfflineFileSize()) * 1024L * 1024L;
									String limitTips = "";
									for(int i = 0; i < list.size(); i++){
										long fileSize = list.get(i).getFileSize();								
										if(fileSize == 0){
											limitTips = getString(R.string.filesize_limit);
											break;
										}else if(fileSize >= limitSize){
											limitTips = "文件大小超过最大限制( " + GoComConnection.getOfflineFileSize() + "M ),已取消上传";
											break;
										}
									}
									if(!TextUtils.isEmpty(limitTips)){
										mToastManager.show(limitTips);
									}else{
										if("user".equals(type)){
											SingleChatActivity.launchIntransitForFile(UserChooseBaseActivity.this, id, name, list);
										}else if("group".equals(type)){
											GroupChatActivity.launchIntransitForFile(UserChooseBaseActivity.this, id, name, list);
										}	
										ShareActivity.sharedData = null;
									}
								}else{
									mToastManager.show(R.string.toast_cannot_send_photo);
								}
								dismissProgressDialog();
							}
						}
						dialog.dismiss();			
					}
				});
		builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	
	 }
	
}
