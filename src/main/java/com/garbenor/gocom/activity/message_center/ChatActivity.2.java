package com.garbenor.gocom.activity.message_center;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.google.gson.Gson;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.BizViewProvider;
import com.garbenor.im.messageviewprovider.PhotoViewLeftProvider;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatActivity extends GCBaseActivity implements
		XChatEditView.OnEditListener, AbsListView.OnScrollListener,
		PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener,
		AdapterView.OnItemLongClickListener,SensorEventListener{
	
	public static class ChatAttribute{
		public String mFromId;
		/**
		 * Defaults to R.id.lv, and onInit looks the list up by this id.
		 */
		public int mIdListView = R.id.lv;
	}
    
    protected int mMessageCount = 0;
    protected String mMsgId;
    protected XChatEditView mEditView;
	protected XChatListView mListView;
	private ChatAttribute mChatAttribute;
	protected IMMessageAdapter mMessageAdapter;
	
	protected int mFirstReadPosition;
	protected int mLastReadPosition;
	
	private XMessage m;
	
	protected boolean isHideLight;
	
	private boolean mIsCheckRepeat;
	
	protected Map<String,String> atMapKeyToUserid = new ConcurrentHashMap<String,String>();
	
	/**
	 * An index into the adapter items, time items included.
	 */
	public int mUnreadPositionOfWhole;
	public int nUnreadMessageCount = 0;

	protected void onInit() {
		// A subclass may set mEditView before this runs. mChatAttribute must already be set, or
		// the next lines fail.
		if (mEditView == null) {
			mEditView = (XChatEditView) findViewById(R.id.chatEditView);
		}
		mEditView.setOnEditListener(this);
		mListView = (XChatListView) findViewById(mChatAttribute.mIdListView);
		mMessageAdapter = new IMMessageAdapter(this, mMsgId, isHideLight);
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TextViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TextViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TimeViewProvider());
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VoiceViewLeftProvider(
						this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VoiceViewRightProvider(
						this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.PhotoViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.PhotoViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VideoViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.VideoViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.FileViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.FileViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.PromptViewProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.LocationViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.LocationViewRightProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.EmotionViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.EmotionViewRightProvider(
						this));
		// Used for messages that no registered provider handles.
		mMessageAdapter
				.setDefaultIMMessageViewProvider(new com.garbenor.im.messageviewprovider.TextViewLeftProvider(
						this));
		mMessageAdapter
				.addIMMessageViewProvider(new BizViewProvider(this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.EnhanceMsgViewProvider(
						this));
		mMessageAdapter
		.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.InfoViewLeftProvider(this, this));
		mMessageAdapter
		.addIMMessageViewProvider(new com.garbenor.im.messageviewprovider.InfoViewRightProvider(this, this));
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setEditView(mEditView);
		mListView.setOnScrollListener(this);
		mListView.setOnPullDownListener(this);
		mListView.setAdapter(mMessageAdapter);
		mListView.setSelection(mListView.getBottom());
		// Incoming messages are only listened for when there is a chat partner id. mIsCheckRepeat
		// stays true for the first 1000 ms after init.
		if(!TextUtils.isEmpty(mChatAttribute.mFromId)){
			addAndManageEventListener(EventCode.IM_ReceiveMessage);
			mIsCheckRepeat = true;
			mListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mIsCheckRepeat = false;
				}
			}, 1*1000);
		}
		
		addAndManageEventListener(EventCode.IM_SENDSPORTMSG);
		addAndManageEventListener(EventCode.DB_DeleteMessage);
		addAndManageEventListener(EventCode.UploadChatVoice);
		addAndManageEventListener(EventCode.UploadChatPhoto);
		addAndManageEventListener(EventCode.UploadChatVideo);
		addAndManageEventListener(EventCode.DownloadChatVoice);
		addAndManageEventListener(EventCode.DownloadChatVideoThumb);
		addAndManageEventListener(EventCode.DownloadChatVideo);
		addAndManageEventListener(EventCode.VoicePlayStarted);
		addAndManageEventListener(EventCode.VoicePlayErrored);
		addAndManageEventListener(EventCode.VoicePlayCompletioned);
		addAndManageEventListener(EventCode.VoicePlayStoped);
		addAndManageEventListener(EventCode.UploadChatPhotoPercentChanged);
		addAndManageEventListener(EventCode.DownloadChatThumbPhoto);
		addAndManageEventListener(EventCode.DownloadChatThumbPhotoPercentChanged);
		addAndManageEventListener(EventCode.UploadChatVideoPercentChanged);
		addAndManageEventListener(EventCode.DownloadChatVideoPerChanged);
		addAndManageEventListener(EventCode.DownloadChatVideoThumbPerChanged);
		addAndManageEventListener(EventCode.UploadChatFilePerChanged);
		addAndManageEventListener(EventCode.UploadChatFile);
		addAndManageEventListener(EventCode.DownloadChatFile);
		addAndManageEventListener(EventCode.DownloadChatFilePerChanged);
		addAndManageEventListener(EventCode.IM_SendMessage);
		addAndManageEventListener(EventCode.IM_SendMessageStart);
		addAndManageEventListener(EventCode.IM_SendMessageSuccess);
		addAndManageEventListener(EventCode.INFO_DownloadImage);
		addAndManageEventListener(EventCode.START_WEBVIEW);
		addAndManageEventListener(EventCode.INTRANSIT_FROMSINGLE);
		addAndManageEventListener(EventCode.INTRANSIT_FROMGROUP);
		addAndManageEventListener(EventCode.LARGE_INTRANSIT_FROMSINGLE);
		addAndManageEventListener(EventCode.LARGE_INTRANSIT_FROMGROUP);
		addAndManageEventListener(EventCode.APPLY_SENDINFO);
		addAndManageEventListener(EventCode.RETURN_PHOTO);
		addAndManageEventListener(EventCode.GET_GROUP_APP_TOKEN);
		addAndManageEventListener(EventCode.MENU_EVENT_GETTOKEN);
		addAndManageEventListener(EventCode.P2P_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.GROUP_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.PUSH_P2P_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.PUSH_GROUP_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.GET_COMPOSITE_ITEM);
		addAndManageEventListener(EventCode.GET_COMPOSITE_HEAD);
		addAndManageEventListener(EventCode.NOTIFY_CHAT_AVATAR);
		addAndManageEventListener(EventCode.NOTIFY_CHAT_ADAPTER);
		addAndManageEventListener(EventCode.ADD_TOP_MESSAGE);
		addAndManageEventListener(EventCode.CHECK_NOTIFY);
		addAndManageEventListener(EventCode.CHECK_RESULT_NOTIFY);
		addAndManageEventListener(EventCode.NOTIFY_UI_DELETE_ENHANCE_MESSAGE);
		addAndManageEventListener(EventCode.CLEAR_EDITE_DRAFT);
		addAndManageEventListener(EventCode.UNREADMARKGONE);
		addAndManageEventListener(EventCode.ADD_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_GROUP_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.ADD_GROUP_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.ADD_EMOTION);
		addAndManageEventListener(EventCode.SEND_GROUP_STATUS_EXT);
		addAndManageEventListener(EventCode.SEND_BIZ_STATUS_EXT);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		// Keywords are requested with the version the application currently holds.
		mEventManager.pushEvent(EventCode.GC_GetKeyWords, GCApplication
				.getInstance().getKeyVersion());
	}

	protected void onInitChatAttribute(ChatAttribute attr) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// The volume keys always change the music stream and consume the event. All other keys go
		// to the base class.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mAudioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager2.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND); 
		} else {
			b =super.onKeyDown(keyCode, event);
		}
		return b;
	}
	

	public void loadLastPage() {
		// Reloads only when the window does not already end at the last message. With
		// mMessageCount 40, the page is read from position 39 and the adapter is rebuilt from it
		// alone.
		if (mLastReadPosition != mMessageCount - 1) {
			mFirstReadPosition = mMessageCount - 1;
			mLastReadPosition = mMessageCount;
			List<XMessage> listMessage = new LinkedList<XMessage>();
			onLoadOnePageMessage(listMessage, mFirstReadPosition, true);
			List<XMessage> listTemp = addGroupTimeMessage(listMessage);
			mMessageAdapter.clear();
			mMessageAdapter.addAllItem(0, listTemp);
			onOnePageLoaded(listMessage.size(), true);
		}
	}

	/**
	 * @return 本次加入列表的条目数（含时间消息）
	 */
	protected int loadOnePage(boolean isPullDown, String firstEntry) {
		PhotoViewLeftProvider.mNoRefresh = false;
		if (isPullDown) {
			if (mFirstReadPosition >= 0) {
				// NORMAL mode keeps the list from jumping to the bottom while older items are put
				// in at the top.
				mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				List<XMessage> listMessage = new LinkedList<XMessage>();
				onLoadOnePageMessage(listMessage, mFirstReadPosition,
						isPullDown);
				List<XMessage> listTemp = addGroupTimeMessage(listMessage);
				mMessageAdapter.addAllItem(0, listTemp);
				onOnePageLoaded(listMessage.size(), isPullDown);
				if (firstEntry != null && firstEntry.equals("firstEntry")) {
					// Only counts from 1 to 14 get a marked position; 0 or 15 and more leave it at
					// 0.
					if(nUnreadMessageCount < 15 && nUnreadMessageCount > 0){
						// The index of the first unread message within this page. With 12 messages
						// and 4 unread it is 8; if the page holds fewer messages than are unread,
						// it is negative and the position falls back to 0.
						int firstUnreadeIndex = listMessage.size() - nUnreadMessageCount;
						if(firstUnreadeIndex<0){
							mUnreadPositionOfWhole = 0;
						}else{
							XMessage xMessage = listMessage
									.get(firstUnreadeIndex);
							// The position is looked up in listTemp, not listMessage, so it counts
							// the inserted time items as well.
							mUnreadPositionOfWhole = listTemp.indexOf(xMessage);
						}
					}else{
						mUnreadPositionOfWhole = 0;
					}
					// Runs once, on the next data change: it jumps to the last item and then
					// unregisters itself.
					mListView.registerDataChangedListener(new XChatListView.DataChangedListener() {
								
								@Override
								public void onSuccess() {
									mListView.setSelection(mListView.getAdapter().getCount() - 1);
									mListView.unRegisterDataChangedListener();
								}
							});
				}
				return listTemp.size();
			} else {
				// Nothing older is left, so pull-down is switched off and 0 items are reported.
				mListView.setCanRun(false);
				return 0;
			}
		} else {
			List<XMessage> listMessage = new LinkedList<XMessage>();
			onLoadOnePageMessage(listMessage, mLastReadPosition, isPullDown);
			List<XMessage> listTemp = addGroupTimeMessage(listMessage);
			// An empty page changes neither the adapter nor the read position. DISABLED keeps the
			// view where it is while items are added at the bottom.
			if (listMessage.size() > 0) {
				mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				mMessageAdapter.addAllItem(listTemp);
				onOnePageLoaded(listMessage.size(), isPullDown);
			}
			return listTemp.size();
		}

	}

	/**
	 * Fills listMessage with one page, starting from nPosition. This base version adds nothing, so
	 * loading yields empty pages.
	 */
	protected void onLoadOnePageMessage(List<XMessage> listMessage,
			int nPosition, boolean isPullDown) {

	}

	protected List<XMessage> addGroupTimeMessage(List<XMessage> listMessage) {
		List<XMessage> listTemp = new ArrayList<XMessage>();
		XMessage lastMessage = null;
		// A time item, when checkOrCreateTimeMessage returns one, goes just before its message.
		// The first message is compared against null. Empty input gives an empty list.
		for (XMessage message : listMessage) {
			XMessage current = message;
			XMessage timeMessage = checkOrCreateTimeMessage(current,
					lastMessage);
			if (timeMessage != null) {
				listTemp.add(timeMessage);
			}
			listTemp.add(message);
			lastMessage = current;
		}
		return listTemp;
	}

	/**
	 * @param nCount
	 *            加载数量
	 */
	protected void onOnePageLoaded(int nCount, boolean isPullDown) {
		if (isPullDown) {
			// nCount is the number of real messages, without time items, so the read positions
			// stay indexes into the stored messages. Going below 0 means the oldest message is
			// loaded, and pull-down is switched off.
			mFirstReadPosition -= nCount;
			if (mFirstReadPosition < 0) {
				mListView.setCanRun(false);
			}
		} else {
			mLastReadPosition += nCount;
		}
	}

	@Override
	public void onRecordFail(boolean bFailByNet) {
		// The prompt is shown only when the failure is not caused by the network.
		if ( !bFailByNet) {
			mToastManager.show(R.string.prompt_record_fail);
		}
	}

	@Override
	public boolean onSendCheck() {
		// Sending is allowed only while the IM connection is up.
		return GCApplication.isIMConnectionSuccess();
	}

	public void onSendInformation(String title, String description, String url,
			String thumb, String sourceid, String source, String memo,
			String webUrl, String androidUrl, String iosUrl, String isFromShare, XMessage resendMsg) {
		// Any open BusinessChatActivity is closed before the message is built.
		if(BusinessChatActivity.sInstance != null){
			BusinessChatActivity.sInstance.finish();
		}
		GCMessage message;
		// A resend keeps the old message id and is marked with resend times "1".
		if (resendMsg == null) {
			message = new GCMessage(XMessage.buildMessageId(),
					15);
		} else {
			message = new GCMessage(resendMsg.getId(),
					15);
			message.setResendTimes("1");
		}
		// The setExtStringNext calls build up a sequence, so their order (title, description,
		// sourceid, source, memo, isFromShare) must not change. Null values become "", except
		// isFromShare.
		message.setExtString(title == null ? "" : title);
		message.setExtStringNext(description == null ? "" : description);
		message.setExtStringNext(sourceid == null ? "" : sourceid);
		message.setExtStringNext(source == null ? "" : source);
		message.setExtStringNext(memo == null ? "" : memo);
		message.setExtStringNext(isFromShare);
		// ExtString2 gets the android URL only when one is given, and the thumb is then added
		// after it through setExtString2Next.
		if(!TextUtils.isEmpty(androidUrl)){
			message.setExtString2(getTransferedUrl02(androidUrl));
		}
		message.setWebUrl(getTransferedUrl02(webUrl));
		message.setAndroidUrl(getTransferedUrl02(androidUrl));
		message.setIosUrl(getTransferedUrl02(iosUrl));
		message.setExtString2Next(thumb == null ? "" : thumb);
		if(sourceid!= null && sourceid.equals("notification")){
			message.setContent("["+getResources().getString(R.string.notify)+"]"+title);
		}else{
			message.setContent("[链接]"+title);
		}
		onNewMessageEdited(message, true, 0);
		saveAndSendMessage(message, resendMsg);
	}

	@Override
	public void onSendText(final CharSequence s, XMessage msg) {
		GCMessage message;
		if (msg == null) {
			message = new GCMessage(XMessage.buildMessageId(),
					1);
		} else {
			message = new GCMessage(msg.getId(), 1);
			message.setResendTimes("1");
		}
		String content = String.valueOf(s);
		content = doReturnMessageAdding(content);
		message.setContent(content);
		onNewMessageEdited(message, true, 0);
		
		// Each key is a user id and each value is a display name. A user is mentioned when the
		// name occurs in the text. The ids are joined with commas, and the last comma is cut off,
		// so "a,b," becomes "a,b".
		if(!atMapKeyToUserid.isEmpty()){
			String usersId = "";
			for(String userid : atMapKeyToUserid.keySet()){
				String userName = atMapKeyToUserid.get(userid);
				if(content.contains(userName)){
					usersId += userid+",";
				}
			}
			if(!TextUtils.isEmpty(usersId)){
				usersId = usersId.substring(0, usersId.lastIndexOf(","));
				// A reply is JSON, so the ids go into its inner content, and it is serialised
				// again. If the inner content is empty, the whole raw text is used in its place.
				if(!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)){
					Gson gson = new Gson();
					ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
					String tempContent = "";
					if(!TextUtils.isEmpty(replyModel.getContent())){
						tempContent = replyModel.getContent();
					}else{
						tempContent = content;
					}
					tempContent += "!*~*!"+usersId;
					replyModel.setContent(tempContent);
					content = gson.toJson(replyModel);
				}else{
					content = content +"!*~*!"+usersId;
				}
				// The content is set again after onNewMessageEdited, so the appended ids are in
				// place only by the time saveAndSendMessage runs.
				message.setContent(content);
			}
			// Cleared whenever it was non-empty, even if no name matched, so mentions never carry
			// over to the next message.
			atMapKeyToUserid.clear();
		}
		saveAndSendMessage(message, msg);
		replySendingOver();
	}

	protected void replySendingOver() {
		
	}

	/**
	 * Lets a subclass rewrite the text before it is sent. This base version returns it unchanged.
	 */
	protected String doReturnMessageAdding(String content) {
		return content;
	}
	
	protected void onSendEmotion(Emotion emotion, XMessage resendMsg) {
		GCMessage message;
		if (resendMsg == null) {
			message = new GCMessage(XMessage.buildMessageId(),
					20);
		} else {
			message = new GCMessage(resendMsg.getId(),
					20);
			message.setResendTimes("1");
		}
		
		// An emotion without a name gets a generic label. emotion must not be null.
		if(TextUtils.isEmpty(emotion.getName())){
			message.setContent("[动态表情]");
		}else{
			message.setContent("["+emotion.getName()+"]");
		}
		message.setEmotionId(emotion.getId());
		message.setEmotionIcon(emotion.getIcon());
		message.setExtString2(emotion.getName());
		onNewMessageEdited(message, true, 0);
		saveAndSendMessage(message, resendMsg);
	}
}
