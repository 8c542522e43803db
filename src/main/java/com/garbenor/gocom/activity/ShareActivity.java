/*
 * Runs the in-app share target. The activity takes content sent by other apps (text, links, one
 * image, several images or a single file), lets the user pick a recent contact, group or
 * address-book entry, and forwards the payload into a single or group chat. The static sharedData
 * records the raw intent values so that a relaunch through launch(ac, true) can replay the same
 * decisions in setLogicProcess. Links that carry an image are sent in two steps: an
 * UploadChatPhoto event tagged "ShareActivity" is turned into SEND_WEBSHARE_INFOMATION, which
 * onEventRunEnd handles by opening the chat. Plain files and image lists are instead size-checked
 * and handed to launchIntransitForFile.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.address_books.AddFromGroupActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromAdbActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromOrgActivity;
import com.garbenor.gocom.activity.login_step.InputPasswordActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.RecentUserBaseActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.SharedData;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.XMessage;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each share ends, whether it is sent or cancelled, by resetting the static sharedData and
 * mFromShare.
 */
public class ShareActivity extends RecentUserBaseActivity{
	/**
	 * Holds the intent read in onResume; the handlers read their extras from this field, not from
	 * getIntent().
	 */
	private Intent intent;
	private String actionIntent,typeIntent;
	/**
	 * Set only by handleSendMultipleImages; showWebShareDialog uses its first element as the link
	 * thumbnail when no single imageUri is usable.
	 */
	private ArrayList<Uri> imageUris;
	private Uri imageUri;
	/**
	 * The stream URI as a string when one exists; otherwise, for text and image shares, it falls
	 * back to the shared text or title.
	 */
	protected String filePath;
	/**
	 * True when the activity was reopened through launch(ac, true); the handlers then read from
	 * sharedData instead of the intent extras.
	 */
	private boolean mFromMain;
	private String sharedTitle = "",sharedText = "",webUrl = "";
	/**
	 * Time of the last confirmed send; onItemClick ignores taps within 3000 ms of it.
	 */
	private long lastTime = 0;
	/**
	 * Web-app address read from the "wp_sharing_url" preference; it is used only for the
	 * "wpsharing" share type.
	 */
	private String wpUrl = "";
	/**
	 * Static, so other screens can check whether a share is still in progress; it is cleared after
	 * every send and on back.
	 */
	public static boolean mFromShare = false;
	/**
	 * Raw action, type and extras of the incoming share; static so that it outlives this instance
	 * and can be replayed by a later launch(ac, true).
	 */
	public static SharedData sharedData = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The file helper and size bar belong to the base recent-user screen; a share does not
		// need them.
		super.onCreate(savedInstanceState);
		if(mSizeBar!=null)
			mSizeBar.setVisibility(View.GONE);
		fileHelper.setVisibility(View.GONE);
		// A login conflict or a password change takes precedence: the modal dialog is shown, and
		// the event listeners below are not registered.
		if(isShowConflictDialog){
			String content = getString(R.string.dialogmessage_logout);
			showDialog(content);
		} else if(isShowPwdChangeDialog) {
			String content = getString(R.string.dialogmessage_updatepwd);
			showDialog(content);
		} else {
			if(!GCApplication.getGoComIMConfig().canLogin(this)){
				LoginActivity.launch(this);
			}
			mFromShare = true;
			// These four events drive the send: the forward flows and web-share completion come
			// back to onEventRunEnd.
			addAndManageEventListener(EventCode.INTRANSIT_FROMSINGLE);
			addAndManageEventListener(EventCode.INTRANSIT_FROMGROUP);
			addAndManageEventListener(EventCode.SEND_WEBSHARE_INFOMATION);
			addAndManageEventListener(EventCode.UploadChatPhoto);
		}
	}
	
	/**
	 * Shows a modal dialog whose only button logs the user out, clears both dialog flags and the
	 * per-user locked preference, and opens the login screen.
	 */
	protected void showDialog(String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content)
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
					public void onClick(DialogInterface dialog, int id) {
						GCApplication.loginOut();
						MainActivity.finishSource = 1;
						isShowConflictDialog = false;
						isShowPwdChangeDialog = false;
						SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
				        LoginActivity.launch(ShareActivity.this);
					}
               });
        builder.create().show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reading the intent on every resume lets a new share, or a replay from main, take effect
		// when the activity comes back to the front.
		intent = getIntent();
		mFromMain = intent.getBooleanExtra("isFromMain", false);
		wpUrl = (String)SharedPreferenceManager.getSPValue("wp_sharing_url", "", "");
		// A fresh external share overwrites sharedData. A replay reuses it, and does nothing when
		// it has already been cleared.
		if(!mFromMain){
			sharedData = new SharedData();
			holdIntentData();
			setLogicProcess(actionIntent,typeIntent);
		}else if(sharedData != null){
			setLogicProcess(sharedData.getActionIntent(),sharedData.getTypeIntent());
		}
		boolean isLocked = GCApplication.getIsLocked();
		// The lock screen is shown only for external shares; a replay from main is assumed to
		// happen inside an unlocked session.
		if(isLocked&&!mFromMain){
			InputPasswordActivity.launch(this, InputPasswordActivity.TYPE_FromShare);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
		attribute.mTitleTextStringId = R.string.recentuser_text3;
	}
	
	@Override
	public void onBackPressed() {
		// Back ends the share completely and skips the base back handling, so a later launch(ac,
		// true) finds no data to replay.
		sharedData = null;
		mFromShare = false;
		finish();
	}
	
	private void holdIntentData() {
		actionIntent = intent.getAction();
		typeIntent = intent.getType();
		// Only the raw action and type are stored. The derived values are recomputed on replay by
		// the same setLogicProcess path.
		sharedData.setActionIntent(actionIntent);
		sharedData.setTypeIntent(typeIntent);
	}

	public void setLogicProcess(String actionIntent, String typeIntent) {
		if (Intent.ACTION_SEND.equals(actionIntent) && typeIntent != null) {
			if ("text/plain".equals(typeIntent)) {
				handleSendText(intent);
			} else if (typeIntent.startsWith("image/")) {
				handleSendImage(intent);
			} else {
				Uri mUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				// A file: URI inside the app's own data directory is never used as the payload; in
				// that case a replay falls back to the stored URI.
				if (mUri != null && !isPrivateFileUri(mUri)) {
					filePath = mUri.toString();
				}else {
					if(mFromMain)
						filePath = sharedData.getSharedFileUri();
				}
				if(!mFromMain)
					sharedData.setSharedFileUri(filePath);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(actionIntent) && typeIntent != null) {
			handleSendMultipleImages(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// The three address-book entries each open a member picker with the whole share payload
		// and mode 1, and then mark the share as handed off.
		int id = v.getId();
		if (id == R.id.ivClear) {
			mEditText.setText(null);
		}else if (id ==R.id.addressbooks_org) {
			String imagePath = "";
			if(imageUri!=null)
				imagePath = getUriPath(imageUri);
			AddMemberFromOrgActivity.launch(this, true, sharedTitle, sharedText, 
					webUrl, imagePath, getUriListPath(imageUris), filePath, 1);
			mFromShare = false;
		}else if (id == R.id.address_local) {
			String imagePath = "";
			if(imageUri!=null)
				imagePath = getUriPath(imageUri);
			AddMemberFromAdbActivity.launch(this, true, sharedTitle, sharedText, 
					webUrl, imagePath, getUriListPath(imageUris), filePath, 1);
			mFromShare = false;
		}else if (id ==R.id.address_group) {
			String imagePath = "";
			if(imageUri!=null)
				imagePath = getUriPath(imageUri);
			AddFromGroupActivity.launch(this, true, sharedTitle, sharedText, 
					webUrl, imagePath, getUriListPath(imageUris), filePath, 1);
			mFromShare = false;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		super.onItemClick(parent, view, position, id);
		Object entity = parent.getItemAtPosition(position);
		if (entity != null) {
			if (entity instanceof User) {
				User oUser = (User) entity;
				// Sharing to oneself is refused with a toast before any dialog opens.
				if(GCApplication.isLocalUser(oUser.getId())){
					mToastManager.show(R.string.toast_cannot_chat_with_self);
				}else{
					long currentTime = System.currentTimeMillis();
					// Debounce: a second pick within 3 seconds of a confirmed send is ignored, so
					// a double tap cannot open two dialogs.
					if((currentTime-lastTime)>3000){
						showWebShareDialog(this, oUser.getId(), oUser.getName(), "user", "ShareActivity");
					}
				}
			} else if (entity instanceof Group) {
				Group oGroup = (Group) entity;
				long currentTime = System.currentTimeMillis();
				if((currentTime-lastTime)>3000){
					showWebShareDialog(this, oGroup.getId(), oGroup.getName(), "group", "ShareActivity");
				}
			}
		}
	}
	
	public void handleSendText(Intent intent) {
		sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if(mFromMain)
			sharedText = sharedData.getSharedText();
		if(!TextUtils.isEmpty(sharedText)){
			int startIndex = sharedText.indexOf("http");
			if(startIndex != -1)
				webUrl = sharedText.substring(startIndex);
		}
		sharedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		if(mFromMain)
			sharedTitle = sharedData.getSharedSubject();
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if(mFromMain)
			title = sharedData.getSharedTitle();
		// Title precedence: EXTRA_SUBJECT, then EXTRA_TITLE, then the extracted webUrl.
		if(!TextUtils.isEmpty(sharedTitle)){
			title = sharedTitle;
		}else {
			if(TextUtils.isEmpty(title)){
				title = webUrl;
			}
		}
		sharedTitle = title;
		// Text precedence: the shared text, then the chosen title, then webUrl, so a link-only
		// share still has a body.
		sharedText = !TextUtils.isEmpty(sharedText)?sharedText:!TextUtils.isEmpty(sharedTitle)?sharedTitle:webUrl;
		Uri mUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mUri != null && !isPrivateFileUri(mUri)) {
			filePath = mUri.toString();
		}else {
			if(mFromMain)
				filePath = sharedData.getSharedFileUri();
		}
		// Without a usable stream, filePath falls back to the text, then the title;
		// showWebShareDialog only reaches its file branch when webUrl is empty.
		if(TextUtils.isEmpty(filePath)){
			if(!TextUtils.isEmpty(sharedText)){
				filePath = sharedText;
			}else if(!TextUtils.isEmpty(sharedTitle)){
				filePath = sharedTitle;
			}
		}
		// The unprocessed extras are saved, not the derived values, so the replay runs this same
		// derivation again.
		if(!mFromMain){
			sharedData.setSharedTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
			sharedData.setSharedText(intent.getStringExtra(Intent.EXTRA_TEXT));
			sharedData.setSharedSubject(intent.getStringExtra(Intent.EXTRA_SUBJECT));
			sharedData.setSharedFileUri(filePath);
		}
        
	}

	/**
	 * Uses the same title, text and link rules as handleSendText. In addition, the stream becomes
	 * imageUri, or the saved thumbnail URI on replay, for use as the link thumbnail.
	 */
	public void handleSendImage(Intent intent) {
		sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if(mFromMain)
			sharedText = sharedData.getSharedText();
		if(!TextUtils.isEmpty(sharedText)){
			int startIndex = sharedText.indexOf("http");
			if(startIndex != -1)
				webUrl = sharedText.substring(startIndex);
		}
		sharedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		if(mFromMain)
			sharedTitle = sharedData.getSharedSubject();
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if(mFromMain)
			title = sharedData.getSharedTitle();
		if(!TextUtils.isEmpty(sharedTitle)){
			title = sharedTitle;
		}else {
			if(TextUtils.isEmpty(title)){
				title = webUrl;
			}
		}
		sharedTitle = title;
		sharedText = !TextUtils.isEmpty(sharedText)?sharedText:!TextUtils.isEmpty(sharedTitle)?sharedTitle:webUrl;
		imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if(mFromMain && sharedData.getSharedThumbUrl() != null)
			imageUri = Uri.parse(sharedData.getSharedThumbUrl());
		Uri mUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mUri != null && !isPrivateFileUri(mUri)) {
			filePath = mUri.toString();
		}else {
			if(mFromMain)
				filePath = sharedData.getSharedFileUri();
		}
		if(TextUtils.isEmpty(filePath)){
			if(!TextUtils.isEmpty(sharedText)){
				filePath = sharedText;
			}else if(!TextUtils.isEmpty(sharedTitle)){
				filePath = sharedTitle;
			}
		}
		if(!mFromMain){
			sharedData.setSharedTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
			sharedData.setSharedText(intent.getStringExtra(Intent.EXTRA_TEXT));
			sharedData.setSharedSubject(intent.getStringExtra(Intent.EXTRA_SUBJECT));
			// The URI is stored as a string because SharedData keeps only strings; it is parsed
			// back with Uri.parse on replay.
			sharedData.setSharedThumbUrl(imageUri != null ? imageUri.toString() : null);
			sharedData.setSharedFileUri(filePath);
		}
	}
	
	/**
	 * Keeps the stream list in imageUris and saves it as strings for replay. On replay with no
	 * saved list it returns early and leaves imageUris unchanged.
	 */
	public void handleSendMultipleImages(Intent intent) {
		if(mFromMain){
			ArrayList<String> stringUriList = sharedData.getImageUris();
			if(stringUriList == null)
				return;
			if(imageUris!=null){
				imageUris.clear();
			}else{
				imageUris = new ArrayList<Uri>();
			}
			for (int i = 0; i < stringUriList.size(); i++) {
				imageUris.add(Uri.parse(stringUriList.get(i)));
			}
		}else{
			imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			ArrayList<String> stringUriList = new ArrayList<String>();
			// A missing EXTRA_STREAM list saves an empty string list rather than null.
			for (int i = 0; imageUris != null && i < imageUris.size(); i++) {
				stringUriList.add(imageUris.get(i).toString());
			}
			sharedData.setImageUris(stringUriList);
		}
	}
	
	/**
	 * Pass true to replay the saved sharedData instead of reading a new external intent.
	 */
	public static void launch(Activity ac,boolean flag){
		Intent intent = new Intent(ac,ShareActivity.class);
		intent.putExtra("isFromMain", flag);
		ac.startActivity(intent);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		if(code == EventCode.SEND_WEBSHARE_INFOMATION){
			// Parameters: 0 is the uploaded thumbnail path, 1 is the target type ("user", "group"
			// or "wpsharing"), and 2 is the tag of the sending screen.
			String tPath = (String) event.getParamAtIndex(0);
			String type = (String) event.getParamAtIndex(1);
			String fromTag = (String) event.getParamAtIndex(2);
			// Events from other screens that also listen for this code are ignored.
			if("ShareActivity".equals(fromTag)){
				if(!TextUtils.isEmpty(type)&&"user".equals(type)){
					SingleChatActivity.launchIntransit(ShareActivity.this,
							webShareId, webShareName, "", 15,false,sharedTitle,sharedText,
							webUrl, tPath,null,null,"外部应用",null, null,true,webUrl, webUrl,
							webUrl, "true",null);
				}else if("group".equals(type)){
					GroupChatActivity.launchIntransit(ShareActivity.this,
							webShareId, webShareName, "", 15,false,sharedTitle,sharedText,
							webUrl, tPath,null,null,"外部应用",null, null,webUrl, webUrl,
							webUrl, false,"true",null);
				}else if("wpsharing".equals(type)){
					// For "wpsharing", the link is not sent to a chat; it is passed as title,
					// image and URL to the web app at wpUrl, if the network is up.
					Map<String, String> mMap = new HashMap<String,String>();
					mMap.put("linktitle", sharedTitle);
					mMap.put("linkimage", tPath);
					mMap.put("linkurl", webUrl);
					if(SystemUtils.isNetworkAvailable(this)){
						NetAppWebViewActivity.launch(this, "", wpUrl, true,mMap);
					}else {
						mToastManager.show(R.string.toast_network_disconnect);
					}
				}
				this.dismissProgressDialog();
				
				// Whatever the type, the progress dialog is closed and the share state is cleared
				// once the send has been handed off.
				sharedData = null;
				mFromShare = false;
			}
			
		}else if(code == EventCode.UploadChatPhoto) {
			// Parameters: 0 is the uploaded message, 1 is the target type, and 2 is the sender
			// tag, matching what SEND_WEBSHARE_INFOMATION expects.
			String tag1 = (String) event.getParamAtIndex(2);
			if("ShareActivity".equals(tag1)){
				XMessage xMessage = (XMessage) event.getParamAtIndex(0);
				if("true".equals(xMessage.getIsFromWebShare())){
					String thumbUrl = xMessage.getFileName();
					xMessage.setPhotoDownloadUrl(getUrlPrefix()+"custompics/"+thumbUrl);
					xMessage.setThumbPhotoDownloadUrl(getUrlPrefix()+"custompics/"+thumbUrl);
					GCMessage gMessage = (GCMessage) xMessage;
					String tPath = gMessage.getExtString(0);
					String type = (String) event.getParamAtIndex(1);
					// Re-emitting the event with (path, type, tag) passes control to the
					// SEND_WEBSHARE_INFOMATION branch above.
					mEventManager.pushEvent(EventCode.SEND_WEBSHARE_INFOMATION, tPath,type,tag1);
				}
			}
		}
	}
	
	@Override
	public void showWebShareDialog(Context context,final String id, final String name,final String type,final String fromTag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("分享到");
		builder.setMessage(name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Recording the time here arms the 3-second debounce in onItemClick.
						lastTime = System.currentTimeMillis();
						showProgressDialog();
						// The target is kept in inherited fields because the upload path finishes
						// later in onEventRunEnd, which reads webShareId and webShareName.
						webShareId = id;
						webShareName = name;
						if(!TextUtils.isEmpty(webUrl)){
							// The image branches do not clear sharedData; that happens when
							// SEND_WEBSHARE_INFOMATION arrives.
							if(imageUri!=null&&getUriPath(imageUri)!=null){
								String filePath = getUriPath(imageUri);
								onlyUploadPhotos(filePath, getUriPath(imageUri), type, fromTag);
							}else if(imageUris!=null&&getUriPath(imageUris.get(0))!=null){
								String filePath = getUriPath(imageUris.get(0));
								onlyUploadPhotos(filePath, getUriPath(imageUris.get(0)), type, fromTag);
							}else{
								if("user".equals(type)){
									SingleChatActivity.launchIntransit(ShareActivity.this,
											id, name, "", 15,false,sharedTitle,sharedText,
											webUrl, "",null,null,"外部应用",null, null,true,webUrl, webUrl,
											webUrl, "true",null);
								}else if("group".equals(type)){
									GroupChatActivity.launchIntransit(ShareActivity.this,
											id, name, "", 15,false,sharedTitle,sharedText,
											webUrl, "",null,null,"外部应用",null, null,webUrl, webUrl,
											webUrl, false,"true",null);
								}
								dismissProgressDialog();
								
								sharedData = null;
								mFromShare = false;
							}
						}else if(!TextUtils.isEmpty(filePath)){
							Uri mUri = Uri.parse(filePath);
							List<Uri> tList = new ArrayList<Uri>();
							tList.add(mUri);
							ArrayList<FileItem> mFileItems = isPrivateFileUri(mUri) ? null : parseFileUri(tList);
							if(mFileItems!=null&&mFileItems.size()>0){
								// The limit is given in megabytes. For example, "20" gives
								// 20*1024*1024 = 20971520 bytes, and a file of exactly that size
								// is already rejected by the >= test below.
								long offlineFileSize = Integer.parseInt(GoComConnection.getOfflineFileSize())*1024L*1024L;
								String toastStr = "";
								for(int i=0;i<mFileItems.size();i++){
									long fileSize = mFileItems.get(i).getFileSize();
									// A zero-length file is also rejected. The first failing file
									// stops the loop, and the whole batch is cancelled with one
									// toast.
									if(fileSize == 0){
										toastStr = getString(R.string.filesize_limit);
										break;
									}
									if(fileSize>=offlineFileSize){
										toastStr = "文件大小超过最大限制( "+GoComConnection.getOfflineFileSize()+"M ),已取消上传";
										break;
									}
								}
								if(!TextUtils.isEmpty(toastStr)){
									mToastManager.show(toastStr);
								}else{
									if("user".equals(type)){
										SingleChatActivity.launchIntransitForFile(ShareActivity.this, 
								    			id, name, mFileItems);
									}else if("group".equals(type)){
										GroupChatActivity.launchIntransitForFile(ShareActivity.this, 
								    			id, name, mFileItems);
									}
								}
							}else{
								mToastManager.show(R.string.toast_cannot_send_photo);
							}
							dismissProgressDialog();
							
							sharedData = null;
							mFromShare = false;
						}else{
							// Reached when there is neither a link nor a filePath; with no image
							// list either, nothing can be sent.
							if(imageUris == null){
								dismissProgressDialog();
								
								mToastManager.show(R.string.toast_cannot_send_photo);
								return ;
							}
							ArrayList<FileItem> mFileItems = parseFileUri(imageUris);
							if(mFileItems!=null&&mFileItems.size()>0){
								long offlineFileSize = Integer.parseInt(GoComConnection.getOfflineFileSize())*1024L*1024L;
								String toastStr = "";
								for(int i=0;i<mFileItems.size();i++){
									long fileSize = mFileItems.get(i).getFileSize();
									if(fileSize == 0){
										toastStr = getString(R.string.filesize_limit);
										break;
									}
									if(fileSize>=offlineFileSize){
										toastStr = "文件大小超过最大限制( "+GoComConnection.getOfflineFileSize()+"M ),已取消上传";
										break;
									}
								}
								if(!TextUtils.isEmpty(toastStr)){
									mToastManager.show(toastStr);
								}else{
									if("user".equals(type)){
										SingleChatActivity.launchIntransitForFile(ShareActivity.this, 
								    			id, name, mFileItems);
									}else if("group".equals(type)){
										GroupChatActivity.launchIntransitForFile(ShareActivity.this, 
								    			id, name, mFileItems);
									}
								}
							}else{
								mToastManager.show(R.string.toast_cannot_send_photo);
							}
							dismissProgressDialog();
							
							sharedData = null;
							mFromShare = false;
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Returns true when a file: URI (or one without a scheme) resolves inside the app's data
	 * directory. Canonical paths resolve ".." and symlinks, so "<dataDir>/x/../files/a" still
	 * matches. Other schemes and null paths return false, while an I/O error counts as private.
	 */
	private boolean isPrivateFileUri(Uri uri) {
		if (uri == null || uri.getPath() == null)
			return false;
		String scheme = uri.getScheme();
		if (scheme != null && !"file".equalsIgnoreCase(scheme))
			return false;
		try {
			String path = new File(uri.getPath()).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// The separator suffix stops a sibling such as "<dataDir>2/a" from matching on the
			// prefix alone.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Resolves a share URI to a local path, or returns null when it is private or on any
	 * exception. The private check is repeated on the resolved path, because a content or decoded
	 * path can point somewhere other than the URI itself.
	 */
	public String getUriPath(Uri mUri){
		if(isPrivateFileUri(mUri))
			return null;
		try {
			String rUrl = mUri.toString();
			if(rUrl.contains("storage")){
				int index = rUrl.indexOf("storage");
				rUrl = "/"+rUrl.substring(index);
			}else if ("content".equals(mUri.getScheme())) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(mUri, proj, null, null, null);
		        // When the media query gives no row, rUrl stays the content URI string and is
		        // decoded as it is.
		        if(cursor != null && cursor.moveToFirst()) {  
		            rUrl = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DATA));  
		        } 
			}else{
				File mFile = new File(URI.create(mUri.toString()));
				rUrl = mFile.getAbsolutePath();
			}
			rUrl = Uri.decode(rUrl);
			if(isPrivateFileUri(Uri.fromFile(new File(rUrl))))
				return null;
			return rUrl;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Resolves each URI in turn as getUriPath does, skipping private entries. The result can be
	 * shorter than the input; it is null only for a null input.
	 */
	public ArrayList<String> getUriListPath(ArrayList<Uri> mUris){
		ArrayList<String> rUrl = new ArrayList<String>();
		if(mUris!=null){
			String str = null;
			for (int i = 0; i < mUris.size(); i++) {
				if (isPrivateFileUri(mUris.get(i)))
					continue;
				str = mUris.get(i).toString();
				try {
					if ("content".equals(mUris.get(i).getScheme())) {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(mUris.get(i), proj, null, null, null);
				        if(cursor != null && cursor.moveToFirst()) {  
				            String data = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				            if(data == null) {
				            	// no "_data" column value: rebuild the path from the encoded uri
				            	File file=Environment.getExternalStorageDirectory();  
				            	str = str.replace("%3A", ":");
				            	str = str.replace("%2F", "/");
				            	String[] s = str.split(":");
				            	str = s[2];  
				            	str = Uri.decode(str);
				            	str = file + "/" + str;  
				            } else {
				            	str = data;
				            }
				        }
					} else {
						File mFile = new File(URI.create(mUris.get(i).toString()));
						str = mFile.getAbsolutePath();
					}
					str = Uri.decode(str);
					if (isPrivateFileUri(Uri.fromFile(new File(str))))
						continue;
					rUrl.add(str);
				} catch (Exception e) {
					e.printStackTrace();
					// After an error, a content entry is kept in its raw form, cut to begin at
					// "/storage" when that text appears; non-content entries are dropped.
					if(mUris.get(i)!=null&&"content".equals(mUris.get(i).getScheme())){
						if(str.contains("/storage")){
							String[] tempStrs = str.split("/storage");
							str = tempStrs[1];
							str = "/storage"+str;
						}
						File files = new File(str);
						if(files == null){
							return null;
						}
						rUrl.add(str);
					}
				}
			}
		}else{
			rUrl = null;
		}
		return rUrl;
	}
	
	@Override
	public String getUrlPrefix() {
		return "http://" + GoComConnection.httpAndPort + "/";
	}
}
