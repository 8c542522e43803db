/*
 * Group conversation screen built on the shared chat base. It stamps outgoing messages with the
 * group id and name, and watches typing for a single '@' to open a member picker. It inserts the
 * chosen name into the input. Membership events received in onEventRunEnd show or hide the
 * title-right info button, and that button's visibility also decides whether warning-view clicks
 * are handled. Rename and group-info events update the title. onResume sends, once, any content
 * forwarded through launchIntransit extras, then clears the intent.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.im.XMessage;
import com.garbenor.view.XChatEditView;

public class GroupChatActivity extends BaseChatActivity implements XChatEditView.OnEditFocusListener{
    
	
	EditText mEditText;
    
    private View mViewTitleRight;
    
    /**
     * Cursor position kept across edits; afterTextChanged compares against it to spot a typed '@',
     * and onActivityResult inserts the picked name at it.
     */
    int mFocusIndex = 0;
    
    /**
     * Matched against requestCode in onActivityResult to recognise the member-picker result.
     */
    protected int mRequestCodeSelectAtUser = 10086;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewTitleRight = addImageButtonInTitleRight(R.drawable.select_chatinfo);
		// Stays hidden until a successful IM_IsSelfInGroup result for this group calls
		// updateViewTitleRight(true).
		mViewTitleRight.setVisibility(View.GONE);

		// The listeners are registered before the background membership check starts, so its
		// result reaches onEventRunEnd.
		addAndManageEventListener(EventCode.IM_IsSelfInGroup);
		addAndManageEventListener(EventCode.IM_ExitGroup);
		addAndManageEventListener(EventCode.IM_DismissGroup);
		addAndManageEventListener(EventCode.IM_SelfKickedDiscussion);
		addAndManageEventListener(EventCode.IM_SelfInvitedDiscussion);
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		
		new Thread() {
			public void run() {
				mEventManager.runEvent(EventCode.IM_IsSelfInGroup, mId);
			};
		}.start();
		
		mEditView = (XChatEditView) findViewById(R.id.chatEditView);
		mEditText = (EditText) findViewById(R.id.etTalk);
		mEditView.setOnEditFocusListener(this);
		mEditText.addTextChangedListener(mTextChangedListener());
		
		ImageButton im = (ImageButton) findViewById(R.id.btnWish);
		TextView tv = (TextView) findViewById(R.id.tv_wish);
		ImageButton imNotify = (ImageButton) findViewById(R.id.btnNotify);
		TextView tvNotify = (TextView) findViewById(R.id.tv_notify);
		// In group chats the input panel shows the notify button and hides the wish button.
		imNotify.setVisibility(View.VISIBLE);
		tvNotify.setVisibility(View.VISIBLE);
		im.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
	}
	
	private TextWatcher mTextChangedListener() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// When a range is selected, its start is remembered, because typing replaces the
				// selection and the new character lands at that start.
				if(mEditText.getSelectionEnd() > mEditText.getSelectionStart()){
					mFocusIndex = mEditText.getSelectionStart();
				}			
			}
			
			@Override
			public void afterTextChanged(Editable edit) {
				// Example: with mFocusIndex 5, typing '@' moves the cursor to 6; the difference is
				// 1 and index 5 holds '@', so the member picker opens. Pasting several characters
				// moves the cursor further and does not open it.
				if(mEditText.getSelectionStart() - mFocusIndex == 1 && edit.charAt(mFocusIndex) == '@'){				
					GroupMemberActivity.launchForResult(GroupChatActivity.this,mId);
				}
				// Keeps mFocusIndex at the cursor, so the next edit is compared against it and a
				// picked name is inserted there.
				mFocusIndex = mEditText.getSelectionStart();
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		Intent in = getIntent();
		if (in != null) {
			String content = in.getStringExtra("content");
			String title = in.getStringExtra("title");
			String description = in.getStringExtra("description");
			String appUrl = in.getStringExtra("appUrl");
			String thumb = in.getStringExtra("thumb");
			String sourceid = in.getStringExtra("sourceid");
			String source = in.getStringExtra("source");	
			String from = in.getStringExtra("from");
			String memo = in.getStringExtra("memo");
			String appId = in.getStringExtra("appid");
			int msgType = in.getIntExtra("type", 0);
			boolean isFromSelf = in.getBooleanExtra("bool", false);
			// Types 1, 2 and 3 send text, voice and photo; 7, 8, 9 and 15 send an information
			// card. Content with the default type 0 falls to the last branch and is sent as a
			// photo.
			if(content != null &&  msgType != 0){
				if (msgType == 1) {
					onSendText(content);
				} else if (msgType == 2) {
					onSendVoice(content);
				}else if(msgType == 3){
					if(isFromSelf){
						sendPhoto(content, null);
					}else{
						sendPhoto(content, null);
					}
				}else if(msgType == 9 
						|| msgType == 8
						|| msgType == 7
						|| msgType == 15){
					// A non-empty source is passed as the origin, otherwise from is used; in both
					// branches an appid of posts or news replaces sourceid with that same word.
					if(source != null && !source.equals("")){
						if(!TextUtils.isEmpty(appId)){
							if(appId.equals("posts")){
								sourceid = "posts";
							}else if(appId.equals("news")){
								sourceid = "news";
							}
						}
						onSendInformation(title, description, appUrl, thumb,sourceid, source,memo);
				   	}else{
				   		if(!TextUtils.isEmpty(appId)){
							if(appId.equals("posts")){
								sourceid = "posts";
							}else if(appId.equals("news")){
								sourceid = "news";
							}
						}
				   		onSendInformation(title, description, appUrl, thumb, sourceid, from,memo);
				   	}
				}
			}else if(content!=null){
				sendPhoto(content, null);
			}
			
			
		}
		// After the intent is cleared, getIntent returns null on the next resume, so forwarded
		// content is not sent twice.
		setIntent(null);
		
		super.onResume();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = mName;
	}

	
	public static void launch(Activity activity,String id,String name){
		Intent intent = new Intent(activity,GroupChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name==null?"":name);
		// CLEAR_TOP brings an existing GroupChatActivity in the task to the top by clearing the
		// activities above it, instead of stacking a second chat.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	
	/**
	 * Works like launch but also carries forwarded content and card fields, which onResume reads
	 * back under the same extra keys.
	 */
	public static void launchIntransit(Activity activity,String strUserId,String strUserName,String content, int type,
			boolean bool,String title,String description,String appUrl,String thumb,String sourceid,String source,String from,String memo,String appId) {
		Intent intent = new Intent(activity,GroupChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName==null?"":strUserName);
		intent.putExtra("content", content);
		intent.putExtra("type", type);
		intent.putExtra("bool", bool);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("appUrl", appUrl);
		intent.putExtra("thumb", thumb);
		intent.putExtra("sourceid", sourceid);
		intent.putExtra("source", source);
		intent.putExtra("from", from);
		intent.putExtra("memo", memo);
		intent.putExtra("appid", appId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	@Override
	protected void onInitMessage(XMessage m) {
		super.onInitMessage(m);
		// Uses the same from type that getFromType returns, and attaches this group's id and name
		// to every outgoing message.
		m.setFromType(2);
		m.setGroupId(mId);
		m.setGroupName(mName);
	}

	@Override
	protected int getFromType() {
		return 2;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		GroupChatInfoActivity.launch(this, mId,mName);
	}

	@Override
	public boolean onViewLongClicked(XMessage message, int nViewId) {
		// Long-pressing another member's avatar records the id-to-name pair and appends '@name '
		// to the input. The local user's own avatar and other views go to the base handler.
		if(nViewId == R.id.ivAvatar && !TextUtils.isEmpty(message.getUserId())){
			if(!message.getUserId().equals(GCApplication.getLocalUser())){
				if(!atMapKeyToUserid.containsKey(message.getUserId())){
					atMapKeyToUserid.put(message.getUserId(), message.getUserName());
				}
				mEditText.getText().append("@"+message.getUserName()+" ");
				// If the text input panel is hidden, clicking the switch button reveals it;
				// otherwise the field only takes focus.
				if(findViewById(R.id.viewInput).getVisibility() != View.VISIBLE){
					findViewById(R.id.btnSwitch).performClick();
				}else{
					mEditText.requestFocus();
					mEditText.performClick();
				}
				return true;
			}		
		}
		super.onViewLongClicked(message, nViewId);
		// Both paths return true, so the long click is always reported as handled.
		return true;
	}
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// Exit and dismiss hide the info button only when they succeed and only for this group.
		if (code == EventCode.IM_ExitGroup) {
			if (event.isSuccess()) {
				String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					updateViewTitleRight(false);
				}
			}
		}else if (code == EventCode.IM_DismissGroup) {
			if (event.isSuccess()) {
				String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					updateViewTitleRight(false);
				}
			}
		}else if (code == EventCode.IM_IsSelfInGroup) {
			String id = (String) event.getParamAtIndex(0);
			if (mId.equals(id)) {
				// For the membership check, the event's success flag alone decides whether the
				// button is shown.
				updateViewTitleRight(event.isSuccess());
			}
		}else if (code == EventCode.IM_SelfKickedDiscussion) {
			String discussionId = (String) event.getParamAtIndex(0);
			if (mId.equals(discussionId)) {
				updateViewTitleRight(false);
			}
		}else if (code == EventCode.IM_SelfInvitedDiscussion) {
			String discussionId = (String) event.getParamAtIndex(0);
			if (mId.equals(discussionId)) {
				updateViewTitleRight(true);
			}
		}else if (code == EventCode.IM_ChangeGroupName) {
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					mTextViewTitle.setText((String) event.getParamAtIndex(1));
				}
			}
		} else if (code == EventCode.IM_GetGroupInfo) {
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					Group d = (Group) event.getReturnParamAtIndex(0);
					// The title and the recent-chat entry are renamed only when the fetched name
					// differs from the current title.
					if(!TextUtils.equals(d.getName(), mTextViewTitle.getText())){
						mTextViewTitle.setText(d.getName());
						RecentChatManager.getInstance().changeName(mId, d.getName());
					}
				}
			}
		}
		// After a successful IM login while mNotifyConnection is set, membership is checked again
		// on a background thread so the info button follows the new connection.
		if(mNotifyConnection && code == EventCode.IM_Login && GCApplication.isIMConnectionSuccess()){
			new Thread() {
				public void run() {
					mEventManager.runEvent(EventCode.IM_IsSelfInGroup, mId);
				};
			}.start();
		}
	}
	
	
	protected void updateViewTitleRight(boolean bSelfInDiscussion){
		mViewTitleRight.setVisibility(bSelfInDiscussion?View.VISIBLE:View.GONE);
	}
	@Override
	protected void onWarningViewClicked(XMessage m) {
		// Warning-view clicks are passed on only while the info button is visible, that is, while
		// the user is known to be in the group.
		if(mViewTitleRight.getVisibility() == View.VISIBLE){
			super.onWarningViewClicked(m);
		}
	}
	@Override
	public void onFocusCheck(int id) {
		// The edit view reports the cursor position here, keeping mFocusIndex current for the next
		// '@' check and for insertion.
		mFocusIndex = id;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == mRequestCodeSelectAtUser) {
				String userId = data.getStringExtra("userId");
				String userName = "@"+data.getStringExtra("userName");
				if(!atMapKeyToUserid.containsKey(userId)){
					atMapKeyToUserid.put(userId, userName);
				}
				// Inserts the name and a space at mFocusIndex, which sits just after the typed
				// '@'. With the cursor at 6 after '@' at 5, the text there becomes '@name '.
				mEditText.getEditableText().insert(mFocusIndex, data.getStringExtra("userName")+" ");
			}
		}
	}
	
	@Override
	protected void sendReceipt() {
		String uid = GCApplication.getLocalUser();
		String gid = mId;
		// The receipt page address carries the local user id and group id as query parameters. It
		// is opened through a START_WEBVIEW event before the base receipt logic runs.
		String url = "http://im.example:9901/muc_receipt/view/edit.jsp?userid="+uid+"&guid="+gid;
		Log.i("回执url", url);
		AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "发送回执",url);
		super.sendReceipt();
	}
	
	
	
}
