package com.garbenor.gocom.activity.message_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.POIAroundSearchActivity;
import com.garbenor.gocom.activity.ShowPhotoActivity;
import com.garbenor.gocom.activity.agora_media.WebRTCView;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.parse.AmrParse;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Chat screen base shared by its subclasses. The conversation getters below return null here, so
 * the chat-specific values come only from subclass overrides.
 */
public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener,
		AbsListView.OnScrollListener, PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener,
		AdapterView.OnItemLongClickListener,SensorEventListener {
	
	private int mChoosePhotoDialogId;
	private int mChooseVideoDialogId;
	protected XChatEditView						mEditView;
	public long lastClickTime = 0;//语音或视频按钮的防止快速点击
	private AlertDialog.Builder builder; //语音或视频弹出确认框
	private LayoutInflater layoutInflater;
	private TextView showTitle; //弹框中显示标题
	private TextView showWarning; //弹框中显示警告信息
	public int ExerciseRequestCode; //运动跳报code
	public int WishRequestCode;// 发祝福的请求码
	public int NotifyRequestCode;// 通知
	public int mShowPhotoRequestCode;//查看已选照片的请求码
	private XMessage m;
	private int mChooseFileRequestCode;

	/**
	 * Sends a recorded AMR voice clip. A resend keeps the original message id and is marked with
	 * resend count "1"; a new clip gets a fresh id.
	 */
	@Override
	public void onSendVoice(String strPathName, XMessage resendMsg) {
		GCMessage m;
		if(resendMsg == null){
			m = new GCMessage(XMessage.buildMessageId(), 2);
		}else{
			m = new GCMessage(resendMsg.getId(), 2);
			m.setResendTimes("1");
		}
		m.setVoiceFrameCount(AmrParse.parseFrameCount(strPathName));
		
		int nFrameCount = m.getVoiceFrameCount();
		// Zero parsed frames means the recording failed, so only a toast is shown and no message
		// is created or sent.
		if(nFrameCount == 0){
			mToastManager.show(R.string.prompt_record_fail);
		}else{
			onNewMessageEdited(m, true, 0);
			// The recorded file is copied into the message's voice path only for a new clip; a
			// resend skips the copy.
			if(resendMsg == null){
				FileHelper.copyFile(m.getVoiceFilePath(), strPathName);
			}
			saveAndSendMessage(m, resendMsg);
		}
	}

	/**
	 * 聊天界面->群应用
	 *
	 * @param obj 群应用项
	 */
	@Override
	public void onSendPlugin(Object obj) {
		builder = new AlertDialog.Builder(this);
		layoutInflater = LayoutInflater.from(this);
		GroupApp item = (GroupApp) obj;
		int appType = item.getLocaltionType();
		if (appType == 1) {
			if (mChoosePhotoDialogId == 0) {
				mChoosePhotoDialogId = generateDialogId();
			}
			showDialog(mChoosePhotoDialogId);
		} else if (appType == 2) {
			if (mChooseVideoDialogId == 0) {
				mChooseVideoDialogId = generateDialogId();
			}
			showDialog(mChooseVideoDialogId);
		} else if (appType == 3) {
			if (mChooseFileRequestCode == 0) {
				mChooseFileRequestCode = generateRequestCode();
			}
			ChooseFileActivity.launchForResult(this, mChooseFileRequestCode);
		} else if (appType == 11) {//位置分享
			boolean isNetWorkConnect = SystemUtils.isNetworkAvailable(this) ;
			if(isNetWorkConnect){
				Intent intent = new Intent(this,POIAroundSearchActivity.class);
				//标识位 是否是分享地理位置
				intent.putExtra("location_share",true) ;
				intent.putExtra("sourceClass",getClass().getName()) ;
				startActivity(intent);
			}else{
				mToastManager.show(R.string.toast_network_disconnect) ;
			}
		} else if(appType == 4){  //发祝福
			if (WishRequestCode == 0) {
				WishRequestCode = generateRequestCode();
			}
			SendWishesActivity.launchForResult(this, WishRequestCode);
		} else if(appType == 5){  //通知
			if (NotifyRequestCode == 0) {
				NotifyRequestCode = generateRequestCode();
			}
			NotifyActivity.launchForResult(this, NotifyRequestCode);
		} else if(appType == 6){    //运动跳报
			String guid = null;
			String userid = GCApplication.getLocalUser();
			if (ExerciseRequestCode == 0) {
				ExerciseRequestCode = generateRequestCode();
			}
			try {
				// If getGroupId throws, guid stays null and the URL carries "guid=null".
				guid = getGroupId();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			// For example, userid "u1" and guid "g1" give prefix +
			// "WebApp/sportsPunchAction_userPunchPage.do?userid=u1&guid=g1".
			String strUrl = GCApplication.getAsUrlPrefix() + "WebApp/sportsPunchAction_userPunchPage.do?userid=" + userid + "&guid=" + guid;
			NetAppWebViewActivity.launchForSport(this, "", strUrl, guid, userid);
			
		} else if(appType == 7) {
			// 友盟
			Map<String, String> map_value = new HashMap<String, String>();
			map_value.put("key", "default");
			MobclickAgent.onEvent(this, "EnterCircle", map_value);
			// Appsee
			Map<String, Object> appsee_value = new HashMap<String, Object>();
			appsee_value.put("key", "default");
			Appsee.addEvent("EnterCircle", appsee_value);
			
			String groupId = getGroupId();
			String name = getName();
			MomentActivity.launch(this, groupId, name);
		} else if(appType == 8) {
			String groupId = getGroupId();
			GroupAppActivity.launch(this, groupId, GCApplication.getLocalUser());
		} else if(appType == 9){
			Calendar calendar_now = Calendar.getInstance();
			long currentTime = calendar_now.getTimeInMillis();
			// Audio call. Taps are ignored with no feedback unless a local talking period is
			// active or the blue bar is hidden.
			if(GCApplication.isLocalerTalkingPeriod() || !GroupChatActivity.isBlueBarShow){
				// lastClickTime is shared with the video button and only advances when a tap is
				// accepted. With last 10000 ms, a tap at 12500 (gap 2500) is rejected and one at
				// 13001 is accepted.
				if(currentTime - lastClickTime > 3000){
					lastClickTime = currentTime;
					String mStates = getStates();
					// During a talk period, only state "talking" reopens the floating call window,
					// and only for the same group. Any other state except "closing" or "none" is
					// reported as a network error.
					if(!"closing".equals(mStates) && !"none".equals(mStates) && GCApplication.isLocalerTalkingPeriod()){
						if("talking".equals(mStates)){
							String mGroupId = getGroupId();
							String gid = GCApplication.getTalkingGroupId();
							if(mGroupId.equals(gid)){
								mEventManager.pushEvent(EventCode.SHOW_AGORA_SERVICE); //弹出通话悬浮窗口
							}else{
								Toast.makeText(ChatActivity.this, R.string.talkstatus_talking_anothergroup, Toast.LENGTH_SHORT).show();
							}
						}else{
							mToastManager.show("网络异常");
						}
					}else if(!GCApplication.isLocalerTalkingPeriod() && !WebRTCView.mUniqueTalking){
						if (SystemUtils.isNetworkAvailable(this)) {
							View myLoginView = layoutInflater
									.inflate(R.layout.mydialog, null);//this 的context
							showTitle = (TextView) myLoginView
									.findViewById(R.id.textView_title_mydialog);//重新设置标题
							showTitle.setText(getResources().getString(R.string.sure_voice));

							// The same builder is reused, so each tap replaces its view and
							// buttons before creating a new dialog.
							builder.setView(myLoginView);
							builder.setPositiveButton( R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														int which) {
											dialog.dismiss();
											String groupId = getGroupId();
											String name = getName();
											String media = "audio";
											String creatorId = GCApplication.getLocalUser();
											String creatorName = (String)SharedPreferenceManager.getSPValue("truename_encrypt","truename", "");
											mEventManager.pushEvent(EventCode.OPEN_TALKING, groupId, name, media,creatorId,creatorName);
										}
									});
							builder.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}else{
							mToastManager.show("无网络，请检查网络设置");
						}
					}else{
						mToastManager.show("通话中，请结束通话后重试");
					}
				}else{
					mToastManager.show(R.string.clik_too_fast);
				}
			}
		} else if(appType == 10){
			// Video call. Same gating, 3-second debounce and state handling as the audio branch
			// above.
			if(GCApplication.isLocalerTalkingPeriod() || !GroupChatActivity.isBlueBarShow) {
				Calendar calendar = Calendar.getInstance();
				long lClickTime = calendar.getTimeInMillis();
				if(lClickTime - lastClickTime > 3000){
					lastClickTime = lClickTime;
					String mStates = getStates();
					if(!"closing".equals(mStates) && !"none".equals(mStates) && GCApplication.isLocalerTalkingPeriod()){
						if("talking".equals(mStates)){
							String mGroupId = getGroupId();
							String gid = GCApplication.getTalkingGroupId();
							if(mGroupId.equals(gid)){
								mEventManager.pushEvent(EventCode.SHOW_AGORA_SERVICE); //弹出通话悬浮窗口
							}else{
								Toast.makeText(ChatActivity.this,R.string.talkstatus_talking_anothergroup, Toast.LENGTH_SHORT).show();
							}
						}else{
							mToastManager.show("网络异常");
						}
					}else if(!GCApplication.isLocalerTalkingPeriod() && !WebRTCView.mUniqueTalking){
						if (SystemUtils.isNetworkAvailable(this)) {
							View myLoginView = layoutInflater
									.inflate(R.layout.mydialog, null);//this 的context
							showTitle = (TextView) myLoginView
									.findViewById(R.id.textView_title_mydialog);//重新设置标题
							showWarning = (TextView) myLoginView
									.findViewById(R.id.textView_mydialog);//警告信息
							showTitle.setText(getResources().getString(R.string.sure_vedio));//标题
							// The warning line is cleared on Wi-Fi and shows the non-Wi-Fi notice
							// otherwise.
							if(SystemUtils.isWifi(this)){
								showWarning.setText("");
							}else{
								showWarning.setText(getResources().getString(R.string.notusewifi));
							}

							builder.setView(myLoginView);
							builder.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											String groupId = getGroupId();
											String name = getName();
											String media = "video";
											String creatorId = GCApplication.getLocalUser();
											String creatorName = (String)SharedPreferenceManager.getSPValue("truename_encrypt","truename", "");
											mEventManager.pushEvent(EventCode.OPEN_TALKING, groupId, name, media,creatorId,creatorName);
										}
									});
							builder.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}else{
							mToastManager.show("无网络，请检查网络设置");
						}
					}else{
						mToastManager.show("通话中，请结束通话后重试");
					}
				}else{
					mToastManager.show(R.string.clik_too_fast);
				}
			}
		} else {
			String strType = item.getType();
			// Analytics flag is domain:id:name, e.g. domain "d", id "5", name "n" give "d:5:n".
			String strFlag = GCApplication.getGoComIMConfig().getDomain() + ":" + item.getId() + ":" + item.getName();
			Map<String, String> map_value = new HashMap<String, String>();
			map_value.put("app", strFlag);
			MobclickAgent.onEvent(this, "GroupAppClick", map_value);
			
			Map<String, Object> appsee_value = new HashMap<String, Object>();
			appsee_value.put("app", strFlag);
			Appsee.addEvent("GroupAppClick", appsee_value);
			
			// "view" apps go straight to token fetching with the original item.
			if ("view".equals(strType)) {
				mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, item);
			} else {
				String strUrl = item.getKey();
				String strTitle = item.getName();
				// An empty key does nothing. Otherwise "&groupid=" is appended, so the key is
				// expected to already hold a query string.
				if(!TextUtils.isEmpty(strUrl)){
					String url = strUrl + "&groupid=" + getGroupId();
					// URLs with a %token% or %smartid% placeholder are sent for token fetching as
					// a new GroupApp carrying the extended URL. Other URLs open directly in the
					// web view.
					if(url.contains("%token%") || url.contains("%smartid%")){
						GroupApp gApp = new GroupApp();
						gApp.setmId(item.getId());
						gApp.setKey(url);
						gApp.setName(strTitle);
						mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
					}else{
						AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,strTitle, url);
					}
				}
			}
		}
	}
	
	protected String getGroupId() {
		return null;
	}
	
	protected String getChnnelId() {
		return null;
	}
	
	protected String getName() {
		return null;
	}

	protected String getReceiverId(){
		return null;
	}

	protected String getStates(){
		return null;
	}

	protected String getMedia(){
		return null;
	}

	protected String getServiceNumberId(){
		return null;
	}

	protected String getServiceNumberName(){
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; cancelled picks are ignored.
		if (resultCode == RESULT_OK) {
			if(requestCode == mChooseFileRequestCode){
				if(data != null){
					@SuppressWarnings("unchecked")
					ArrayList<FileItem> fileItems = (ArrayList<FileItem>)data.getSerializableExtra("choose_file_items");
					buildFileMsg(fileItems);
					// After files are sent, all pull-up panels of the edit view are closed and its
					// more-panel flags reset.
					mEditView.hideAllPullUpView(true);
					mEditView.isShowMoreSet = false;
					mEditView.isHide = true;
				}
			} else if(requestCode == WishRequestCode) {//发送祝福
				String strCity = data.getExtras().getString("currentprovince");
				final String strWhichbtn = data.getExtras().getString("whichbtntoclick");
				// The button id picks the message: "clickflobtn" sends the flower text with the
				// user name, "clickwishbtn" sends the typed wish. Both append the province in
				// "[来自...]".
				if(strWhichbtn != null){
					if(strWhichbtn.equals("clickflobtn")){
						final String strUserName = data.getExtras().getString("strUserName");
						onSendInformation("示例公司16周年", strUserName + "为示例公司送上一束鲜花" + "\n[来自" + strCity + "]",
								"", "blessflower.png", "", "", "", "", "",
								"", "false", null);
					}else if(strWhichbtn.equals("clickwishbtn")){
						final String strWishcontent = data.getExtras().getString("wishcontent");
						data.getExtras().getString("strUserName");
						onSendInformation("示例公司16周年", strWishcontent + "\n[来自" + strCity + "]",
								"","blessgift.png","","","","",
								"","","false",null);
					}
				}
			} else if(requestCode == NotifyRequestCode) {//发送通知
				String strTitle = data.getExtras().getString("notifytitle");
				String strContent = data.getExtras().getString("notifycontent");
				String strUrl = data.getExtras().getString("notifyurl");
				onSendInformation(strTitle, strContent, strUrl,
							"", "notification","通知","",
							"","","","false",null);
			}
		}
	}
	
	/**
	 * Sends each chosen item as its own file message (type 5). The message is registered before
	 * its fields are filled and its file is copied, then it is saved and sent.
	 */
	protected void buildFileMsg(ArrayList<FileItem> fileItems) {
		for(FileItem fileItem : fileItems){
			// Type 3 defaults to ".jpg" and type 4 to ".mp4" when the name has no extension. Other
			// types keep the bare name, with no extension on the tag.
			if(fileItem.getFileType() == 3){
				GCMessage m = new GCMessage(XMessage.buildMessageId(), 5);
				onNewMessageEdited(m, true, 0);
				// lastIndexOf > 0 needs a dot after the first character, so ".cfg" counts as
				// having no extension and becomes ".cfg.jpg".
				if(fileItem.getName().lastIndexOf(".") > 0){
					m.setDisplayName(fileItem.getName());
					File file = new File(fileItem.getPath());
					// Tag name is the file's MD5 plus the name's extension, e.g. "a.png" gives
					// "<md5>.png". If the source file is missing, no tag name is set, but the copy
					// and send still run.
					if(file.exists()){
						String tagName = Encrypter.getFileMD5(file);
						String stFileType = fileItem.getName().substring(fileItem.getName().lastIndexOf(".")+1);
						tagName = tagName + "."+ stFileType;
						m.setFileTagName(tagName);
					}
				}else{
					m.setDisplayName(fileItem.getName() + ".jpg");
					File file = new File(fileItem.getPath());
					if(file.exists()){
						m.setFileTagName(Encrypter.getFileMD5(file) + ".jpg");
					}
				}
				m.setFileSize(fileItem.getFileSize());
				FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
				saveAndSendMessage(m, null);
			}else if(fileItem.getFileType() == 4){
				GCMessage m = new GCMessage(XMessage.buildMessageId(), 5);
				onNewMessageEdited(m, true, 0);
				if(fileItem.getName().lastIndexOf(".") > 0){
					m.setDisplayName(fileItem.getName());
					File file = new File(fileItem.getPath());
					if(file.exists()){
						String stFileType = fileItem.getName().substring(fileItem.getName().lastIndexOf(".")+1);
						m.setFileTagName(Encrypter.getFileMD5(file) + "."+ stFileType);
					}
				}else{
					m.setDisplayName(fileItem.getName() + ".mp4");
					File file = new File(fileItem.getPath());
					if(file.exists()){
						m.setFileTagName(Encrypter.getFileMD5(file) + ".mp4");
					}
				}
				m.setFileSize(fileItem.getFileSize());
				FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
				saveAndSendMessage(m, null);
			}else{
				GCMessage m = new GCMessage(XMessage.buildMessageId(), 5);
				onNewMessageEdited(m, true, 0);
				m.setDisplayName(fileItem.getName());
				File file = new File(fileItem.getPath());
				if(file.exists()){
					m.setFileTagName(Encrypter.getFileMD5(file));
				}
				m.setFileSize(fileItem.getFileSize());
				FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
				saveAndSendMessage(m, null);
			}
		}
	}
	@Override
	@SuppressLint("NewApi")
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		if(data!=null){
			Uri uri = data.getData();
			if(uri != null){
				Cursor cursor = managedQuery(uri, new String[]{
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA,
				}, null, null, null);
				// An empty or null cursor leaves the pick unhandled.
				if(cursor!=null && cursor.moveToFirst()){
					String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					ShowPhotoActivity.launch(this, path, displayName, mShowPhotoRequestCode);
				}
			}else{
				File file = new File(FilePaths.getChatPictureChooseFilePath());
				if(file.exists()){
					ShowPhotoActivity.launch(this, FilePaths.getChatPictureChooseFilePath(), null, mShowPhotoRequestCode);
				}else{
					// The Bitmap is written to the camera output path first, so the preview always
					// opens from a file.
					Object obj = data.getParcelableExtra("data");
					if(obj!=null && obj instanceof Bitmap){
						Bitmap bmp = (Bitmap)obj;
						FileHelper.saveBitmapToFile(FilePaths.getChatPictureChooseFilePath(), bmp);
						ShowPhotoActivity.launch(this, FilePaths.getChatPictureChooseFilePath(), null, mShowPhotoRequestCode);
					}
				}
			}
		}
	}
}
