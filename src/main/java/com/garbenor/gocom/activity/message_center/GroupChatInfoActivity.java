/*
 * Group chat settings screen. onCreate wires the slide switches and rows, and sets the notify and
 * top switches from stored settings. It registers event listeners, then requests the talk state
 * and the group info. The group info result decides whether the manager-only views are shown, and
 * it then triggers a member fetch. That fetch fills an eight-column avatar strip with up to seven
 * members plus an add tile. Exit and dismiss go through confirmation dialogs. The dismiss path
 * re-fetches group info first, then removes the group from the address books. The success handler
 * for that removal reads the static flag to chain the real exit or dismiss event. The group avatar
 * is changed through a context menu that opens the camera or the album. The chosen image is
 * rotated from its EXIF orientation, stored on the application object and handed to the crop
 * screen.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.PictureBigClipActivity;
import com.garbenor.gocom.activity.personal_center.BigAvatarActivity;
import com.garbenor.gocom.adapter.GroupSettingsAvatarAdapter;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.im.TopRecentChatManager;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.SlideSwitch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives slide-switch callbacks through open and close, and avatar-strip taps through
 * onItemClick, alongside the click, check and event callbacks it overrides from ChatInfoActivity.
 */
public class GroupChatInfoActivity extends ChatInfoActivity implements SlideSwitch.SlideListener,AdapterView.OnItemClickListener{

	/**
	 * Holds the state string of the second TalkState returned by CHECK_TALK_STATE. The value
	 * "talking" switches both dialogs to their audio-group messages.
	 */
	private String states;
	protected View managerView;
	protected SlideSwitch mSlideSwitchButtonTopChat;
	
	protected SlideSwitch mSlideSwitchButtonMsgNotify;

	protected SlideSwitch mSlideSwitchButtonJoinVerify;
	/**
	 * While true, the first change of the new-message check box is consumed without pushing a
	 * setting. onCreate clears it on both branches of the notify check.
	 */
	private Boolean isFirst = true;

	/**
	 * 0 means exit, 1 means dismiss and 2 means removal from the address books via the switch. The
	 * GC_DeleteAddressBooks handler reads it to pick the follow-up event. Being static, it is
	 * shared by every instance of this screen.
	 */
	private static int flag = 0;
	private TextView mTextViewName;
	private Group mGroup;
	
	private View mViewName;
	private View mViewHead;
	private View mViewJoinVerify;
	private View mViewPhotoLine;
	private View mViewNameLine;
	private View line1;
	private View line4;
	/**
	 * Item ids given to menu.add in onCreateContextMenu and compared in onContextItemSelected.
	 */
	private static final int MENUID_CAMERA = 1;
	private static final int MENUID_ALBUMS = 2;
	private static final int MENUID_NOCHECK = 3;
	private static final int MENUID_MANAGER_CHECK = 4;
	private static final int MENUID_CANCEL = 5;
	/**
	 * Parameter 2 of the last successful GC_DeleteAddressBooks event. The value "fromUser" stops
	 * that handler from chaining an exit or dismiss.
	 */
	private String isFromUser = "";
	private ImageView avatarImageView = null;
	private Button btnDismissgroup = null;
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
	/**
	 * Starts at the fixed sdcard path. doTakePhoto and the camera result replace it with a Uri for
	 * the file at getCameraSaveFilePath.
	 */
	private Uri cameraImgUri = Uri.parse(IMAGE_FILE_LOCATION);
	/**
	 * Raw bytes of the last picture read in onActivityResult, decoded into the bitmap passed to
	 * the crop screen.
	 */
	private byte[] mContent;
	private AvatarHttpPresenter avatarHttpPresenter;
	/**
	 * Lazily assigned by generateDialogId on the first click. 0 means not yet assigned, so
	 * onCreateDialog can match ids only after that.
	 */
	private int mDialogIdExit;
	private int mDialogIdDismiss;
	/**
	 * Sizing for the avatar grid, computed in the member-list handler. totalWidth is the display
	 * width minus a 20dp margin converted to pixels.
	 */
	private LinearLayout.LayoutParams layoutParams = null;
	private int totalWidth;
	private int displayWidth;
	private int maginWidth;
	private LinearLayout memberphotos;
	private TextView textViewMemberSize;
	private GroupSettingsAvatarAdapter avatarAdapter = null;
	private GridView gridView;
	/**
	 * Items shown in the avatar grid: at most seven members followed by one sentinel User whose id
	 * is "addUser".
	 */
	private List<User> photoList = new ArrayList<User>();
	/**
	 * Full member list from the last successful member fetch, sent with SELECTED_USERS when the
	 * add tile is tapped.
	 */
	private ArrayList<User> groupMembers = new ArrayList<User>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		avatarImageView = (ImageView)findViewById(R.id.groupHeadPicture);
		avatarImageView.setOnClickListener(this);
		avatarHttpPresenter = new AvatarHttpPresenter();
		// Loads the group avatar for mId into the header image, asking for a refresh.
		avatarHttpPresenter.displayAvatarWithRefreshGroup(this, mId, avatarImageView, true);
		btnDismissgroup = (Button)findViewById(R.id.btnDismissgroup);
		btnDismissgroup.setOnClickListener(this);
        mSlideSwitchButtonTopChat = (SlideSwitch) findViewById(R.id.topchatswichview);
        mSlideSwitchButtonMsgNotify = (SlideSwitch) findViewById(R.id.msgnotifyswichview);
        mSlideSwitchButtonJoinVerify = (SlideSwitch) findViewById(R.id.checkgrpswichview);
        
        line1 = findViewById(R.id.line1);
        line4 = findViewById(R.id.line4);
        managerView = findViewById(R.id.managerview);
        avatarAdapter = new GroupSettingsAvatarAdapter(this);
        if (mSlideSwitchViewSaveOrCancel != null) {
        	mSlideSwitchViewSaveOrCancel.setSlideListener(this);
        }
        if (mSlideSwitchButtonTopChat != null) {
           mSlideSwitchButtonTopChat.setSlideListener(this);
        }
        if (mSlideSwitchButtonMsgNotify != null) {
           mSlideSwitchButtonMsgNotify.setSlideListener(this);
        }
        if (mSlideSwitchButtonJoinVerify != null) {
           mSlideSwitchButtonJoinVerify.setSlideListener(this);
        }
        mTextViewName = (TextView) findViewById(R.id.tvName);
		mTextViewName.setText(getIntent().getStringExtra("name"));
		// The notify switch is inverted: it is unchecked while new-message notification is on.
		// This matches open() pushing "false" and close() pushing "true".
		if (ConfigManager.getInstance().isReceiveNewMessageNotify("group", mId)) {
			mSlideSwitchButtonMsgNotify.setChecked(false);
            isFirst = false;
        }else{
        	isFirst = false;
        	mSlideSwitchButtonMsgNotify.setChecked(true);
        }
        // Reflects whether the chat is already pinned. This matters because open() and close() act
        // only when the switch and the stored top state differ.
        if (TopRecentChatManager.getInstance().isTop(mId)) {
			mSlideSwitchButtonTopChat.setChecked(true); 
        }else{
        	mSlideSwitchButtonTopChat.setChecked(false);
        }
        
         
		mViewName = findViewById(R.id.ll_group_name);
		mViewName.setOnClickListener(this);
		findViewById(R.id.ll_member).setOnClickListener(this);
		mViewHead = findViewById(R.id.ll_group_photo);
		memberphotos = (LinearLayout)findViewById(R.id.ll_member_photo);
		mViewHead.setOnClickListener(this);
		textViewMemberSize = (TextView)findViewById(R.id.tv_membersize);
		mViewJoinVerify = findViewById(R.id.ll_join_verify);
		mViewNameLine = findViewById(R.id.nameLine);
		mViewPhotoLine = findViewById(R.id.photoline);
		// Every event handled in onEventRunEnd must be registered here, or its result never
		// reaches that method.
		addAndManageEventListener(EventCode.GC_AddAddressBooks, true);
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
		addAndManageEventListener(EventCode.IM_AddGroupMember);
		addAndManageEventListener(EventCode.GC_DeleteAddressBooks, true);
		addAndManageEventListener(EventCode.IM_ExitGroup, true);
		addAndManageEventListener(EventCode.IM_ExitToDismissGroup, true);
		addAndManageEventListener(EventCode.IM_DismissGroup, true);
		addAndManageEventListener(EventCode.GC_SetReciveMessageSetting, false);
		addAndManageEventListener(EventCode.GC_AddressBooksChanged);
		addAndManageEventListener(EventCode.GC_UploadGroupAvatar,true);
		addAndManageEventListener(EventCode.GC_UploadGroupBigAvatar);
		addAndManageEventListener(EventCode.NOTIFY_CHAT_AVATAR);
		addAndManageEventListener(EventCode.CHECK_TALK_STATE);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.NOTIFY_CLOSE_GROUP_INFO_PAGE);
		addAndManageEventListener(EventCode.IM_Login);
		addAndManageEventListener(EventCode.IM_GetGroupMembersForDetail);
		addAndManageEventListener(EventCode.IM_ChangeGroupInfo);
		addAndManageEventListener(EventCode.ADD_TOP_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_TOP_SUCCESS);
		addAndManageEventListener(EventCode.OTHERS_EXIT_GROUP);
		addAndManageEventListener(EventCode.ADD_TOP);
		// The progress dialog shown here is dismissed by the IM_GetGroupInfo and
		// IM_GetGroupMembersForDetail handlers.
		showXProgressDialog();
		mEventManager.runEvent(EventCode.CHECK_TALK_STATE, mId);
		// Starts the chain: the group info result decides the manager views and then requests the
		// member list.
		mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
		mTextViewTitle.setText(getString(R.string.group_settings));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts this screen for a group. The "name" extra is shown in tvName by onCreate.
	 */
	public static void launch(Activity activity, String id, String name) {
		Intent intent = new Intent(activity, GroupChatInfoActivity.class);
		intent.putExtra("sourceClass", activity.getClass().getName());
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The parent handles its own views first. The switch then opens the rename screen, the
		// avatar menu, the large avatar or the member list.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_group_name:
			GroupNameChangeActivity.launch(this, mId, mTextViewName.getText()
					.toString(),mGroup);
			break;
		case R.id.ll_group_photo:
			openContextMenu(mViewHead);
			break;
		case R.id.groupHeadPicture:
			BigAvatarActivity.launch(this, mId, mName, "group");
			break;
		case R.id.ll_member:
			GroupMemberActivity.launch(this, mId, mName);
		}
		
		// The flag is set before the dialog appears, because the confirm path may end in
		// GC_DeleteAddressBooks, whose handler reads it.
		if (v.getId()==R.id.btnDelete) {
			flag = 0;
			// showDialog builds a dialog once per id and reuses it. The message chosen from states
			// at first creation therefore stays for later showings.
			if (mDialogIdExit == 0) {
    			mDialogIdExit = generateDialogId();
    		}
			showDialog(mDialogIdExit);
		}else if(v.getId()==R.id.btnDismissgroup){
			flag=1;
			if (mDialogIdDismiss == 0) {
    			mDialogIdDismiss = generateDialogId();
    		}
			showDialog(mDialogIdDismiss);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mCheckBoxNewMsg) {
			if (isFirst == false) {
				showXProgressDialog();
				mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting,
						mId, "group", isChecked ? "true" : "false");
			}else{
				isFirst = false;
			}
		}
		// Earphone and speaker act as a radio pair: checking one unchecks the other and sets the
		// speaker mode to match.
		if (isChecked) {
			if (buttonView == mCheckBoxEarphone) {
				mCheckBoxSpeaker.setChecked(false);
				VoicePlayProcessor.getInstance().setSpeakerOn(false);
			} else if (buttonView == mCheckBoxSpeaker) {
				mCheckBoxEarphone.setChecked(false);
				VoicePlayProcessor.getInstance().setSpeakerOn(true);
			} else if (buttonView == mCheckBoxTopRecent) {
				// Pins only if not already pinned. A RecentChat stamped with the current time is
				// created when none exists, then saved and a change is announced.
				if (!TopRecentChatManager.getInstance().isTop(mId)) {
					RecentChat rc = RecentChatManager.getInstance()
							.getRecentChat(mId);
					if (rc == null) {
						rc = new RecentChat(mId);
						rc.setTime(System.currentTimeMillis());
					}
					mEventManager
							.pushEvent(EventCode.DB_SaveTopRecentChat, "chatinfo",rc);
					mEventManager.pushEvent(EventCode.DB_TopRecentChatChanged);
				}
			}
		}
		else {
			// Unchecking one of the pair while the other is also unchecked re-checks it. The
			// listener is detached around setChecked so this does not recurse into this method.
			if (buttonView == mCheckBoxEarphone) {
				if (!mCheckBoxSpeaker.isChecked()) {
					mCheckBoxEarphone.setOnCheckedChangeListener(null);
					mCheckBoxEarphone.setChecked(true);
					mCheckBoxEarphone.setOnCheckedChangeListener(this);
				}
			} else if (buttonView == mCheckBoxSpeaker) {
				if (!mCheckBoxEarphone.isChecked()) {
					mCheckBoxSpeaker.setOnCheckedChangeListener(null);
					mCheckBoxSpeaker.setChecked(true);
					mCheckBoxSpeaker.setOnCheckedChangeListener(this);
				}
			} else if (buttonView == mCheckBoxTopRecent) {
				if (TopRecentChatManager.getInstance().isTop(mId)) {
					mEventManager.pushEvent(EventCode.DB_CancelTopRecentChat,
							mId);
					mEventManager.pushEvent(EventCode.DB_TopRecentChatChanged);
				}
			}
		}

	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		 if (id == mDialogIdExit) {
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Exit needs no manager check, so a confirm pushes IM_ExitGroup directly.
	                    if (which == Dialog.BUTTON_POSITIVE) {
	                    	 showProgressDialog();
	                    	 mEventManager.pushEvent(EventCode.IM_ExitGroup, mId);
	                    }
	                }
	            };
			if (states != null && states.equals("talking")) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.chat_info_gruop_exit)
	                        .setMessage(R.string.exit_audio_group)
	                        .setPositiveButton(R.string.ok, listener)
	                        .setNegativeButton(R.string.cancel, listener);
	                dialog = builder.create();
			}else {
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.chat_info_gruop_exit)
	                        .setMessage(R.string.chat_info_is_exit)
	                        .setPositiveButton(R.string.ok, listener)
	                        .setNegativeButton(R.string.cancel, listener);
	                dialog = builder.create();
			}
		}else if (id == mDialogIdDismiss) {
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (which == Dialog.BUTTON_POSITIVE) {
	                    	// When the group is saved in the address books, group info is fetched
	                    	// first, tagged "dissmissgroup". Its handler checks manager rights and
	                    	// removes the group from the books, and the removal handler then
	                    	// pushes IM_DismissGroup because flag is 1. Otherwise dismiss is
	                    	// pushed directly.
	                    	if (GCApplication.isInAddressBooks(mId,getAddressBooksTypeClassName())) {
	                    		showProgressDialog();
		                    	 mEventManager.pushEvent(EventCode.IM_GetGroupInfo, mId,"dissmissgroup");
							}else{
								 showProgressDialog();
			                     mEventManager.pushEvent(EventCode.IM_DismissGroup, mId);
							}
	                    }
	                }
	            };
			if (states != null && states.equals("talking")) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.chat_info_group_dismissgroup)
	                        .setMessage(R.string.dissmiss_audio_group)
	                        .setPositiveButton(R.string.ok, listener)
	                        .setNegativeButton(R.string.cancel, listener);
	                dialog = builder.create();
			}else {
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.chat_info_group_dismissgroup)
	                        .setMessage(R.string.chat_info_is_dismisgroup)
	                        .setPositiveButton(R.string.ok, listener)
	                        .setNegativeButton(R.string.cancel, listener);
	                dialog = builder.create();
			}
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// Both progress dialogs are closed first, whatever the outcome or the group id.
		if (code == EventCode.IM_GetGroupInfo) {
			dismissXProgressDialog();
			dismissProgressDialog();
			if (event.isSuccess()) {
				final Group group = (Group) event.getReturnParamAtIndex(0);
				String id = (String)event.getParamAtIndex(0);
				String param = (String)event.getParamAtIndex(1);
				String flag = (String)event.getParamAtIndex(2);
				if(mId.equals(id)){
					// Dismiss path: a manager has the group removed from the address books, which
					// continues the dismiss; anyone else gets a failure toast. The return skips
					// the member fetch below.
					if ("dissmissgroup".equals(param)) {
						if (group.isManager()) {
							mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks,mId,Discussion.class.getName());
						}else{
							mToastManager.show("解散失败");
						}
						return;
					}else if ("grpsettings".equals(flag)) {
						if (!group.isManager()) {
							mToastManager.show("请确认是否具备管理员权限!");
						}
						return;
					}else{
						mTextViewName.setText(group.getName());
						mGroup = group;
						if (group.isManager()) {
							showView(group.getOpen());
						}else{
							hideView();
						}
					}
				}
				
			}else{
				mToastManager.show("网络中断!");
			}
			// Reached after a plain refresh, a failed request or a result for another group id, so
			// the member strip is still loaded.
			mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		}else if (code == EventCode.IM_ChangeGroupName) {
			dismissProgressDialog();
			if (event.isSuccess()) {
				final String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					final String name = (String) event.getParamAtIndex(1);
					TextView tvName = (TextView) findViewById(R.id.tvName);
					tvName.setText(name);
				}
			}
		} else if (code == EventCode.IM_AddGroupMember) {
			dismissProgressDialog();
			if (event.isSuccess()) {
				final String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					mEventManager.pushEvent(EventCode.IM_GetGroupInfo, mId);
				}
			}
		}else if (code == EventCode.GC_DeleteAddressBooks) {
			dismissProgressDialog();
			if (event.isSuccess()) {
				mSlideSwitchViewSaveOrCancel.setChecked(false);
				isFromUser = (String)event.getParamAtIndex(2);
				// Example: dismiss confirmed with the group saved gives flag 1 and no "fromUser",
				// so IM_DismissGroup follows. After the switch in close(), flag 2 matches neither
				// branch, so nothing follows.
				if (flag == 0 && !"fromUser".equals(isFromUser)) {
					showProgressDialog();
					mEventManager.pushEvent(EventCode.IM_ExitGroup, mId);
				}else if(flag == 1 && !"fromUser".equals(isFromUser)){
					showProgressDialog();
					mEventManager.pushEvent(EventCode.IM_DismissGroup, mId);
				}
			} else {
				mToastManager.show(R.string.toast_delete_fail);
			}
		} else if (code == EventCode.IM_ExitGroup) {
			if (event.isSuccess()) {
				finish();
			} else {
				String failMessage = event.getFailMessage();
				dismissProgressDialog();
				// This exact server message is mapped to the creator-specific string. Every other
				// failure gets a generic toast.
				if ("must specify another manager".equals(failMessage)) {
					mToastManager.show(R.string.creater_exit_group);
				} else {
					mToastManager.show("退出失败");
				}
			}
		}else if (code == EventCode.IM_ExitToDismissGroup) {
			// Closes only when the event is for this group's id.
			String id = (String)event.getParamAtIndex(0);
			if (id.equals(mId)) {
				dismissProgressDialog();
				finish();
			}
			
		} else if (code == EventCode.IM_DismissGroup) {
			if (event.isSuccess()) {
				finish();
			} else {
				dismissProgressDialog();
				mToastManager.show(R.string.toast_dismis_fail);
			}
		} else if (code == EventCode.CHECK_TALK_STATE) {
			List<TalkState> listState = (List<TalkState>) event
					.getReturnParamAtIndex(0);
			// At least two entries are needed because only the second entry's state is read. With
			// fewer, states keeps its previous value.
			if (listState != null && listState.size() > 1) {
				states = listState.get(1).getState();
			}
		} else if (code == EventCode.GC_SetReciveMessageSetting) {
			if (event.isSuccess()) {
				mToastManager.show(R.string.msg_notify);
				// On success the local user's receive settings are reloaded. On failure the screen
				// is closed.
				AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetReciveMessageSetting,GCApplication.getLocalUser());
			} else {
				mToastManager.show(R.string.msg_notifyFail);
				finish();
			}
		} else if (code == EventCode.GC_AddressBooksChanged) {
			dismissProgressDialog();
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		} else if (code == EventCode.GC_UploadGroupAvatar || code == EventCode.GC_UploadGroupBigAvatar) {
			if (event.isSuccess()) {
				String imUser = (String) event.getParamAtIndex(0);
				// Only an upload for this group refreshes the header avatar, which then announces
				// the change to other chat views.
				if (mId.equals(imUser)) {
					AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
					avatarHttpPresenter.displayAvatarWithRefreshGroup(this, imUser, avatarImageView, true);
					mEventManager.pushEvent(EventCode.NOTIFY_CHAT_AVATAR);
				}
			}
		}else if (code==EventCode.NOTIFY_CLOSE_GROUP_INFO_PAGE){
			finish();
		} else if(code == EventCode.IM_GetGroupMembersForDetail){
			dismissXProgressDialog();
			if (event.isSuccess()) {
				// Example: with 12 members the label shows 12, and photoList becomes the first 7
				// plus the add tile, which is one row of 8. With 3 members it holds 3 plus the add
				// tile.
				final List<User> temp = (List<User>)event.getReturnParamAtIndex(0);
				groupMembers.clear();
				groupMembers.addAll(temp);
				textViewMemberSize.setText("共"+temp.size()+"名成员");
				
				WindowManager  wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
				displayWidth = wm.getDefaultDisplay().getWidth();
				maginWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,
					       this.getResources().getDisplayMetrics());
				totalWidth = displayWidth-maginWidth;
				// A new GridView is built on every successful fetch, and removeAllViews below
				// replaces the previous one.
				gridView = new GridView(this);
				gridView.setGravity(Gravity.CENTER);
				gridView.setVerticalScrollBarEnabled(false);
				gridView.setAdapter(avatarAdapter);
				gridView.setNumColumns(8);
				gridView.setOnItemClickListener(this);
				layoutParams = new LinearLayout.LayoutParams(
						totalWidth / 8 * 8,  LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams=new LinearLayout.LayoutParams(
						totalWidth / 8 * 8, LinearLayout.LayoutParams.WRAP_CONTENT);
		        if (memberphotos != null) {
		        	memberphotos.removeAllViews();
		        	memberphotos.addView(gridView,layoutParams); 
				}
				photoList.clear();
				if (temp.size()>7) {
					for (int i = 0; i < 7; i++) {
						photoList.add(temp.get(i));
					}
				}else{
					photoList.addAll(temp);
				}
				User addUser  = new User("addUser", ""); 
				photoList.add(addUser);
			}
			// The adapter is refilled even when the fetch failed, in which case it shows the
			// previous photoList.
			avatarAdapter.clear();
			avatarAdapter.addAll(photoList);
		}else if (code==EventCode.IM_ChangeGroupInfo){
			String isOk = (String)event.getReturnParamAtIndex(0);
			// Parameter "2" marks the join-verification change pushed from the switches, so only
			// that kind of update toasts here.
			if("ok".equals(isOk)&&"2".equals(event.getParamAtIndex(2))){
				mToastManager.show("设置成功");
			}else if("2".equals(event.getParamAtIndex(2))) {
				mToastManager.show("设置失败");
			}
		}else if (code == EventCode.ADD_TOP_SUCCESS) {
			// The server confirmed pinning, so the chat is stored locally as top and a change is
			// announced.
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);

			mEventManager
					.pushEvent(EventCode.DB_SaveTopRecentChat, "msg",recentChat);
			mEventManager.pushEvent(EventCode.DB_TopRecentChatChanged);
		} else if (code == EventCode.DELETE_TOP_SUCCESS) {
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			
			// Mirrors the add case: the pinned chat is cancelled locally by id.
			mEventManager.pushEvent(EventCode.DB_CancelTopRecentChat,
					recentChat.getId());
			mEventManager.pushEvent(EventCode.DB_TopRecentChatChanged);
		}else if (code==EventCode.OTHERS_EXIT_GROUP) {
			mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		}else if (code == EventCode.ADD_TOP) {
			String result = (String) event.getReturnParamAtIndex(0);
			// An empty result or the "out of range" reply means pinning failed, so the switch is
			// turned back off.
			if (TextUtils.isEmpty(result) || "user tops was out of range".equals(result)) {
				mSlideSwitchButtonTopChat.setChecked(false);
			}
		}
		
		// After a successful reconnect, group info is re-requested and the address-book switch is
		// synced with the saved books.
		if (code == EventCode.IM_Login && GCApplication.isIMConnectionSuccess()) {
			mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
			if (mSlideSwitchViewSaveOrCancel != null) {
				if (GCApplication.isInAddressBooks(mId, getAddressBooksTypeClassName())) {
					mSlideSwitchViewSaveOrCancel.setChecked(true);
				}else{
					mSlideSwitchViewSaveOrCancel.setChecked(false);
				}
			}
		}
	}
	/**
	 * Shows the manager-only rows and registers the photo row for the avatar context menu. An open
	 * group ("true") means join verification is off, so the switch is unchecked.
	 */
	private void showView(String isGrpOpen){
		btnDismissgroup.setVisibility(View.VISIBLE);
		mViewHead.setVisibility(View.VISIBLE);
		mViewName.setVisibility(View.VISIBLE);
		mViewJoinVerify.setVisibility(View.VISIBLE);
		mViewNameLine.setVisibility(View.VISIBLE);
		mViewPhotoLine.setVisibility(View.VISIBLE);
		managerView.setVisibility(View.VISIBLE);
		line1.setVisibility(View.VISIBLE);
		line4.setVisibility(View.VISIBLE);
		registerForContextMenu(mViewHead);
		if ("true".equals(isGrpOpen)) {
			mSlideSwitchButtonJoinVerify.setChecked(false);
		}else{
			mSlideSwitchButtonJoinVerify.setChecked(true);
		}
	}
	/**
	 * Hides the manager-only rows and unregisters the context menu, so non-managers cannot change
	 * the avatar.
	 */
	private void hideView(){
		btnDismissgroup.setVisibility(View.GONE);
		mViewHead.setVisibility(View.GONE);
		mViewName.setVisibility(View.GONE);
		mViewJoinVerify.setVisibility(View.GONE);
		mViewNameLine.setVisibility(View.GONE);
		mViewPhotoLine.setVisibility(View.GONE);
		managerView.setVisibility(View.GONE);
		line1.setVisibility(View.GONE);
		line4.setVisibility(View.GONE);
		unregisterForContextMenu(mViewHead);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver = this.getContentResolver();
		switch (requestCode) {
		case 1:
			try {
				File file = new File(getCameraSaveFilePath());
				if (!file.exists()) {
					file.getParentFile().mkdirs();
				}
				if (Uri.fromFile(file) != null) {
					cameraImgUri = Uri.fromFile(file);
				}
				mContent = SystemUtils
						.readStream(resolver.openInputStream(Uri.parse(cameraImgUri.toString())));
				Bitmap b = SystemUtils.getPicFromBytes(mContent, null);
				// Rotation is taken from the EXIF orientation: 90, 180 or 270 degrees. Any other
				// value, or a read error, leaves 0 and no rotation.
				int rotate = 0;
				try {
					ExifInterface ei = new ExifInterface(FilePaths.getCameraSaveFilePath());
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
				
				if (rotate != 0) {
					try {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						// If memory runs out, the unrotated bitmap is kept.
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					} catch (OutOfMemoryError oom) { }
				}
				// The bitmap is stored on the application before the cancel check. The crop screen
				// is launched only when the capture was not cancelled.
				GCApplication.getApp().setBitmap(b);
				if (resultCode != Activity.RESULT_CANCELED) {
					PictureBigClipActivity.launch(this, 1, mId, mGroup,"group");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				// The picked Uri is both read for bytes and queried for its file path, which
				// ExifInterface needs for the orientation.
				Uri originalUri = data.getData();
				mContent = SystemUtils.readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));
				Bitmap b = SystemUtils.getPicFromBytes(mContent, null);

				int rotate = 0;
				Cursor cursor = null;
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					cursor = getContentResolver().query(originalUri,
							proj, null, null, null);  
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					ExifInterface ei = new ExifInterface(path);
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
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				
				if (rotate != 0) {
					try {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					} catch (OutOfMemoryError oom) { }
				}
				GCApplication.getApp().setBitmap(b);
				if (resultCode != Activity.RESULT_CANCELED&&resultCode!=0) {
					PictureBigClipActivity.launch(this, 1, mId, mGroup,"group");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Only the group photo row gets the camera and album items. Other views fall through to
		// the parent's menu.
		if (v.getId() == R.id.ll_group_photo) {
			menu.setHeaderTitle(R.string.setup_head);
			menu.add(0, MENUID_CAMERA, 0, R.string.photograph);
			menu.add(0, MENUID_ALBUMS, 0, R.string.choose_from_albums);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENUID_CAMERA) {
			// The camera needs mounted external storage for its output file. Otherwise a toast
			// suggests picking a local picture.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				doTakePhoto();
			} else {
				Toast.makeText(this, "没有SD卡！请选择本地图片", Toast.LENGTH_LONG).show();
			}
		} else if (id == MENUID_ALBUMS) {
			doSelectImageFromLoacal();
		}

		return super.onContextItemSelected(item);
	}
	/**
	 * Creates the parent directories of the output file and passes its Uri as EXTRA_OUTPUT. The
	 * camera therefore writes the full image there, which is what request code 1 reads back.
	 */
	private void doTakePhoto() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(getCameraSaveFilePath());
			if (!file.exists()) {
				File vDirPath = file.getParentFile();
				vDirPath.mkdirs();
			}
			if (Uri.fromFile(file) != null) {
				cameraImgUri = Uri.fromFile(file);
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImgUri);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void doSelectImageFromLoacal() {
		// Opens an image picker on external media. The selection returns under request code 2.
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
		openAlbumIntent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, 2);
	}
	@Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", true);
	}

	@Override
	protected int getFromType() {
		return 2;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The sentinel tile opens the user picker and sends the current members as already
		// selected. Any other tile opens the full member list.
		if("addUser".equals(photoList.get(position).getId())){
			RecentUserActivity.launch(this, mId,mName);
			mEventManager.pushEvent(EventCode.SELECTED_USERS, groupMembers);
		}else{
			GroupMemberActivity.launch(this, mId, mName);
		}
	
	}

	@Override
	public void open(SlideSwitch switchView) {
		switch (switchView.getId()) {
		case R.id.msgnotifyswichview:
			mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting,mId, "group", "false");
			break;
		case R.id.topchatswichview:
			// Acts only if not already pinned. Without a network the switch is reverted at once.
			// Otherwise topTag is set and ADD_TOP is sent, whose result can still turn the switch
			// off.
			if (!TopRecentChatManager.getInstance().isTop(mId)) {
				RecentChat rc = RecentChatManager.getInstance().getRecentChat(mId);
				if (rc == null) {
					rc = new RecentChat(mId);
					rc.setTime(System.currentTimeMillis());
				}
				if (SystemUtils.isNetworkAvailable(this)) {
					GCApplication.topTag = true;
					mEventManager.pushEvent(EventCode.ADD_TOP, rc);
				}else{
					mToastManager.show(R.string.topmessage_faile);
					mSlideSwitchButtonTopChat.setChecked(false);
				}
			}
			break;
		case R.id.mSlideSwitchViewSaveOrCancel:
			mEventManager.pushEvent(EventCode.GC_AddAddressBooks,mId, getAddressBooksTypeClassName());
			break;
		case R.id.checkgrpswichview:
			// Turning verification on marks the group as not open. The "2" tag lets the
			// IM_ChangeGroupInfo handler report the outcome.
			if (mGroup!=null) {
				mGroup.setIsOpen("false");
			}
			mEventManager.pushEvent(EventCode.IM_ChangeGroupInfo,mGroup.getName(), mGroup, "2");
			break;
		default:
			break;
		}
	}

	@Override
	public void close(SlideSwitch switchView) {
		switch (switchView.getId()) {
		case R.id.msgnotifyswichview:
			mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting,mId, "group", "true");
			break;
		case R.id.topchatswichview:
			// Acts only if currently pinned. Without a network the switch is set back on;
			// otherwise cancelTopTag is set and DELETE_TOP is sent.
			if (TopRecentChatManager.getInstance().isTop(mId)) {
				RecentChat rc = RecentChatManager.getInstance().getRecentChat(mId);
				if (rc == null) {
					rc = new RecentChat(mId);
					rc.setTime(System.currentTimeMillis());
				}
				if (SystemUtils.isNetworkAvailable(this)) {
					GCApplication.cancelTopTag = true;
					mEventManager.pushEvent(EventCode.DELETE_TOP, rc);
				}else{
					mToastManager.show(R.string.cancel_topmessage_faile);
					mSlideSwitchButtonTopChat.setChecked(true);
				}
			}
			break;
		case R.id.mSlideSwitchViewSaveOrCancel:
			// Flag 2 makes the GC_DeleteAddressBooks handler only update the switch, with no exit
			// or dismiss following.
			flag = 2;
			mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks,mId,Discussion.class.getName());
			break;
		case R.id.checkgrpswichview:
			// Turning verification off marks the group as open before the change is pushed.
			if (mGroup!=null) {
				mGroup.setIsOpen("true");
			}
			mEventManager.pushEvent(EventCode.IM_ChangeGroupInfo,mGroup.getName(), mGroup, "2");
			break;
		default:
			break;
		}
	}
}
