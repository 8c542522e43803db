/*
 * Base chat screen that shows one conversation in a list and turns user input into outgoing
 * messages. Text, voice, photo, video, file and information messages are built by the send
 * callbacks and stamped and appended by onNewMessageEdited. saveAndSendMessage then stores and
 * dispatches them, giving media to upload processors and pushing other types as IM_SendMessage
 * events. Incoming messages, transfer progress and forward requests arrive through onEventRunEnd,
 * which appends rows, redraws or opens follow-up screens. The message chosen by a tap or long
 * press is kept with setTag and read back by the resend dialog, the context menu and the forward
 * handlers. Subclasses supply the conversation id, history paging and receipts through protected
 * hooks.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixmerix.activity.GroupChatWebActivity;
import com.ixmerix.util.Share;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.MenuItemAdapter;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.MessageFilter;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.im.messageviewprovider.BizViewProvider;
import com.garbenor.im.messageviewprovider.FileViewLeftProvider;
import com.garbenor.im.messageviewprovider.FileViewRightProvider;
import com.garbenor.im.messageviewprovider.InfoViewLeftProvider;
import com.garbenor.im.messageviewprovider.InfoViewRightProvider;
import com.garbenor.im.messageviewprovider.PhotoViewLeftProvider;
import com.garbenor.im.messageviewprovider.PhotoViewRightProvider;
import com.garbenor.im.messageviewprovider.PromptViewProvider;
import com.garbenor.im.messageviewprovider.ReceiptViewProvider;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.im.messageviewprovider.TextViewRightProvider;
import com.garbenor.im.messageviewprovider.TimeViewProvider;
import com.garbenor.im.messageviewprovider.VideoViewLeftProvider;
import com.garbenor.im.messageviewprovider.VideoViewRightProvider;
import com.garbenor.im.messageviewprovider.VoiceViewLeftProvider;
import com.garbenor.im.messageviewprovider.VoiceViewRightProvider;
import com.garbenor.parse.AmrParse;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;
import com.garbenor.view.sendmorephoto.PhotoSelectorActivity;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 该类封装了聊天的常用功能
 * 
 */
public class ChatActivity extends GCBaseActivity implements
		XChatEditView.OnEditListener, AbsListView.OnScrollListener,
		PulldownableListView.OnPullDownListener,
		IMMessageViewProvider.OnViewClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * <p>
	 * 聊天的基本属性，子类可在onInitChatAttribute方法中为其赋值
	 * 
	 */
	protected static class ChatAttribute {

		/**
		 * Conversation id used to filter incoming messages and to match whole-conversation
		 * deletes; when it is empty, onInit never registers for IM_ReceiveMessage.
		 */
		protected String mFromId;
		/**
		 * Resource id that onInit looks up as the XChatListView, so a subclass with a different
		 * layout can point it at its own list.
		 */
		protected int mIdListView = R.id.lv;
	}

	/**
	 * Context menu item ids matched in onContextItemSelected; the forward entry (0) is added as a
	 * submenu, and delete, copy and share as plain items.
	 */
	protected static final int MENUID_INTRANSITMESSAGE = 0;
	protected static final int MENUID_DELETEMESSAGE = 1;
	protected static final int MENUID_COPYMESSAGE = 2;
	protected static final int MENUID_SHAREMESSAGE = 3;

	/**
	 * Ids for the rows of the photo and video choice dialogs; the dialog click handlers go by row
	 * position (0 or 1), not by these values.
	 */
	protected static final int MENUID_PHOTO_CAMERA = 1;
	protected static final int MENUID_PHOTO_FILE = 2;
	protected static final int MENUID_VIDEO_CAMERA = 1;
	protected static final int MENUID_VIDEO_FILE = 2;
	
	/**
	 * True for one second after onInit registers for incoming messages; while it is set, a
	 * received message the adapter already holds is dropped instead of being shown twice.
	 */
	private boolean mIsCheckRepeat;

	/**
	 * Input bar; kept if a subclass assigns it before onInit, otherwise looked up by
	 * R.id.chatEditView.
	 */
	protected XChatEditView mEditView;
	protected XChatListView mListView;
	/**
	 * Holds both real messages and the time rows placed before them, so adapter indexes and counts
	 * include time rows.
	 */
	protected IMMessageAdapter mMessageAdapter;
	/**
	 * Paging cursor for older history: loadOnePage works only while it is zero or more, and
	 * onOnePageLoaded lowers it by each page's message count.
	 */
	protected int mLastReadPosition;
	/**
	 * True between onResume and onPause; unread incoming messages are marked read only while the
	 * screen is in front.
	 */
	protected boolean mIsReaded;
	/**
	 * Gates manual retries: re-uploading own voice messages or files and downloading a received
	 * full video happen only while it is true.
	 */
	protected boolean mCanSend;

	/**
	 * Created in setContentView and filled by onInitChatAttribute before onInit reads it.
	 */
	private ChatAttribute mChatAttribute;

	/**
	 * Dialog ids and request codes stay 0 until first use, then are generated once and reused so
	 * later callbacks can recognise them.
	 */
	private int mChoosePhotoDialogId;
	private int mChooseVideoDialogId;
	private int mChooseFileRequestCode;
	public int WishRequestCode;
	public int NotifyRequestCode;

	/**
	 * Request code passed to ShowPhotoActivity when a picked or captured picture is previewed.
	 */
	public int mShowPhotoRequestCode;
	/**
	 * Id of the shared resend dialog; each path that shows it first stores the message to resend
	 * with setTag.
	 */
	private int mDialogIdReSend;
	/**
	 * Set to true when a forward starts and passed to RecentUserActivity as the isintransit extra.
	 */
	public boolean SHOWDIALOG=false;
	
	/**
	 * Map from a URL to a soft-referenced drawable; soft references let the runtime reclaim the
	 * images under memory pressure.
	 */
	public HashMap<String, SoftReference<Drawable>> urlToDrawable = new HashMap<String, SoftReference<Drawable>>();
	
	/**
	 * Mention candidates read by onSendText; it is emptied after every text send that finds it
	 * non-empty, matched or not.
	 */
	protected Map<String, String> atMapKeyToUserid=new ConcurrentHashMap<String, String>();//key用户id  value用户名

	/**
	 * Markers wrapped around the reply text sent when a receipt view is tapped.
	 */
	public static final String ReceiptStart="{[";
	public static final String ReceiptEnd="]}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class runs its
		// own creation steps.
		mNotifyConnection = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the adapter first keeps the list from drawing rows while the adapter and its
		// view providers are cleared.
		mListView.setAdapter(null);
		mMessageAdapter.clear();
		mMessageAdapter.clearIMMessageViewProvider();
		// The voice processors are shared singletons, so their queued work is dropped here rather
		// than left waiting after this screen is gone.
		VoiceMessageUploadProcessor.getInstance().clearWaitUpload();
		VoiceMessageDownloadProcessor.getInstance().clearWaitDownload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets onReceiveMessage mark incoming messages read while the user can see them; onPause
		// turns this off again.
		mIsReaded = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsReaded = false;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The chat background is applied to the decor view as soon as the layout exists.
		ChatBackgroundProvider.setBackground(getWindow().getDecorView());

		// The attribute object must be filled by the subclass hook before onInit, which reads the
		// list id and the conversation id from it.
		mChatAttribute = new ChatAttribute();
		// 初始化属性类
		onInitChatAttribute(mChatAttribute);
		onInit();
		// Registration needs mListView, which onInit assigns, so it has to follow onInit.
		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		// Every chat screen gets a back button in its title bar.
		attribute.mAddBackButton = true;
	}

	/**
	 * <p>
	 * 子类可在此方法中为聊天属性重新赋值
	 * 
	 * @param attribute
	 *            聊天属性类对象
	 */
	protected void onInitChatAttribute(ChatAttribute attribute) {

	}

	/**
	 * <p>
	 * 初始化XChatEditView、XChatListView和IMMessageAdapter，并添加各种聊天消息的展示样式，
	 * 同时注册所需的事件监听
	 */
	protected void onInit() {
		// A subclass may have set mEditView already; the default view is looked up only when it is
		// still null.
		if (mEditView == null) {
			mEditView = (XChatEditView) findViewById(R.id.chatEditView);
		}
		// Each plugin id added here is reported back through onSendPlugin when its button is
		// tapped.
		mEditView.addSendPlugin(R.id.btnPhoto);
		mEditView.addSendPlugin(R.id.btnCamera);
		mEditView.addSendPlugin(R.id.btnFile);
		mEditView.addSendPlugin(R.id.btnWish);
		mEditView.addSendPlugin(R.id.btnNotify);
		mEditView.addSendPlugin(R.id.btnGroup);
		((TextView) findViewById(R.id.tv_group)).setText("@群");
		mEditView.addSendPlugin(R.id.btnReceipt);
		mEditView.setOnEditListener(this);
		// Looked up after the subclass hook so a custom mIdListView takes effect.
		mListView = (XChatListView) findViewById(mChatAttribute.mIdListView);
		mMessageAdapter = new IMMessageAdapter(this);
		// Each provider draws one kind of row; left and right variants split received and own
		// messages.
		mMessageAdapter.addIMMessageViewProvider(new TextViewLeftProvider(this));
		mMessageAdapter
				.addIMMessageViewProvider(new TextViewRightProvider(this));
		mMessageAdapter.addIMMessageViewProvider(new TimeViewProvider());
		mMessageAdapter.addIMMessageViewProvider(new VoiceViewLeftProvider(
				this, this));
		mMessageAdapter.addIMMessageViewProvider(new VoiceViewRightProvider(
				this, this));
		mMessageAdapter
				.addIMMessageViewProvider(new PhotoViewLeftProvider(this));
		mMessageAdapter
				.addIMMessageViewProvider(new PhotoViewRightProvider(this));
		mMessageAdapter
				.addIMMessageViewProvider(new VideoViewLeftProvider(this));
		mMessageAdapter
				.addIMMessageViewProvider(new VideoViewRightProvider(this));
		mMessageAdapter.addIMMessageViewProvider(new FileViewLeftProvider(this));
		mMessageAdapter
				.addIMMessageViewProvider(new FileViewRightProvider(this));
		mMessageAdapter.addIMMessageViewProvider(new PromptViewProvider(this));
		mMessageAdapter.addIMMessageViewProvider(new ReceiptViewProvider(this));
		// Used for any message no registered provider claims.
		mMessageAdapter
				.setDefaultIMMessageViewProvider(new TextViewLeftProvider(this));

		mMessageAdapter.addIMMessageViewProvider(new BizViewProvider(this, this));

		mMessageAdapter.addIMMessageViewProvider(new InfoViewLeftProvider(this, this));
		mMessageAdapter.addIMMessageViewProvider(new InfoViewRightProvider(this, this));
		// Always-scroll keeps the list pinned to the newest row until onScrollStateChanged
		// switches it to normal while the user reads older rows.
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setEditView(mEditView);
		mListView.setOnScrollListener(this);
		mListView.setOnPullDownListener(this);
		mListView.setAdapter(mMessageAdapter);
		mListView.setSelection(mListView.getBottom());

		// Without a conversation id there is nothing to filter on, so incoming messages are not
		// listened for.
		if (!TextUtils.isEmpty(mChatAttribute.mFromId)) {
			addAndManageEventListener(EventCode.IM_ReceiveMessage);
			// For the first second, onEventRunEnd drops any received message the adapter already
			// contains; the posted runnable closes that window.
			mIsCheckRepeat=true;
			// 一秒内对收到的消息做重复检查
			mListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mIsCheckRepeat=false;
				}
			}, 1000);
		}

		// These registrations route transfer, playback, send, web view, forward and photo events
		// into onEventRunEnd.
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
		addAndManageEventListener(EventCode.SEND_PHOTO);
		addAndManageEventListener(EventCode.RETURN_PHOTO);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Both volume keys change the music stream with the system volume UI and a feedback sound,
		// and return true so the default key handling does not run.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager am;
			am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager am;
			am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns the number of rows added, time rows included, which onStartRun uses to restore the
	 * scroll position.
	 */
	protected int loadOnePage() {
		if (mLastReadPosition >= 0) {
			List<XMessage> listMessage = new LinkedList<XMessage>();
			// The subclass fills the page; an empty page still reaches onOnePageLoaded with a
			// count of 0.
			onLoadOnePageMessage(listMessage, mLastReadPosition);
			// 先将列表加入到一个List中然后再一起addAllItem
			List<XMessage> listTemp = addGroupTimeMessage(listMessage);
			// Prepending at index 0 puts the older page above the rows already shown, in one
			// adapter update rather than one per row.
			mMessageAdapter.addAllItem(0, listTemp);
			// Only real messages are subtracted from the cursor, not time rows: a page of 20
			// messages and 6 time rows moves the cursor by 20 but returns 26.
			onOnePageLoaded(listMessage.size());
			return listTemp.size();
		} else {
			// A negative cursor means history is used up, so pull-down loading is switched off.
			mListView.setCanRun(false);
			return 0;
		}
	}

	/**
	 * 由子类从nPosition处加载一页消息到listMessage中
	 */
	protected void onLoadOnePageMessage(List<XMessage> listMessage, int nPosition) {
	}

	/**
	 * Builds a new list with time rows interleaved; the first message is compared against null, so
	 * it always gets a time row, and each later one gets a row when it is two minutes or more
	 * after the message before it in the page.
	 */
	protected List<XMessage> addGroupTimeMessage(List<XMessage> listMessage) {
		List<XMessage> listTemp = new ArrayList<XMessage>();
		XMessage lastMessage = null;
		for (XMessage m : listMessage) {
		    XMessage hm =m;
            // Receipt filtering is applied to each loaded message before it is placed.
            mMessageAdapter.filterReceipt(hm);
			XMessage timeMessage = checkOrCreateTimeMessage(hm, lastMessage);
			if (timeMessage != null) {
				listTemp.add(timeMessage);
			}
			listTemp.add(m);
			lastMessage = hm;
		}
		return listTemp;
	}

	/**
	 * Example: a cursor of 25 and a page of 20 messages leave 5; another 20 leave -15, which turns
	 * pull-down loading off.
	 */
	protected void onOnePageLoaded(int nCount) {
		mLastReadPosition -= nCount;
		if (mLastReadPosition < 0) {
			mListView.setCanRun(false);
		}
	}

	@Override
	public void onRecordFail(boolean bFailByNet) {
		// A network failure plays the disconnection animation; any other recording failure only
		// shows a toast.
		if (bFailByNet) {
			startUnConnectionAnimation();
		} else {
			mToastManager.show(R.string.prompt_record_fail);
		}
	}

	@Override
	public boolean onSendCheck() {
		// Sending is refused while the IM connection is down, with the disconnection animation
		// shown instead.
		if (GCApplication.isIMConnectionSuccess()) {
			return true;
		} else {
			startUnConnectionAnimation();
			return false;
		}
	}

	/**
	 * Builds a type 15 information message: title, description, sourceid, source and memo go into
	 * the first ext string list at positions 0 to 4, and url and thumb into the second list at 0
	 * and 1, the same positions the forward handlers read back.
	 */
	public void onSendInformation(String title,String description,String url,String thumb,String sourceid,String source, String memo) {
		// Any open BusinessChatActivity instance is finished before sending.
		if(BusinessChatActivity.sInstance!=null){
			BusinessChatActivity.sInstance.finish();
		}
		GCMessage message = new GCMessage(XMessage.buildMessageId(),	15);

		// Null fields are replaced by empty strings so each value keeps its own position in the
		// ext lists.
		if(title==null)
			title="";
		if(description==null)
			description="";
		if(sourceid==null)
			sourceid="";
		if(source==null)
			source="";
		if(memo==null)
			memo="";
		if(url==null)
			url="";
		message.setExtString(title);
		message.setExtStringNext(description);
		message.setExtStringNext(sourceid);
		message.setExtStringNext(source);
		message.setExtStringNext(memo);//remark扩展字段
		
		message.setExtString2(url);
		if(thumb==null)
			thumb="";
		message.setExtString2Next(thumb);
		
		// sourceid notification, as the notify screen result sends, picks the notify prefix for
		// the list text; any other value gets the news prefix.
		if(sourceid!=null&&sourceid.equals("notification")){
			message.setContent("["+getResources().getString(R.string.notify)+"]"+title);
		}else{
			message.setContent("["+getResources().getString(R.string.newsofinfo)+"]"+title);//[最新资讯]新闻标题
		}
		
		
		// The message is shown first, then stored and sent.
		onNewMessageEdited(message,true);
		saveAndSendMessage(message);
	}
	
	@Override
	public void onSendText(CharSequence s) {
		GCMessage message = new GCMessage(XMessage.buildMessageId(),	1);
		String content=String.valueOf(s);
		message.setContent(content);
		// The message is added to the adapter before the mention suffix is appended; the same
		// object is changed afterwards.
		onNewMessageEdited(message,true);
		// Collects the ids of mentioned users whose names occur in the text: with entries u1 to
		// Ann and u2 to Bob, the text hi Ann gives u1, and the content becomes hi Ann!*~*!u1.
		if(!atMapKeyToUserid.isEmpty()){
			String usersId="";//包含的用户id，多个用逗号分隔
			for(String userid:atMapKeyToUserid.keySet()){
				String userName=atMapKeyToUserid.get(userid);
				if(content.contains(userName)){
					usersId+=userid+",";
				}
			}
			if(!TextUtils.isEmpty(usersId)){
				// Drops the trailing comma, so u1,u2, becomes u1,u2.
				usersId=usersId.substring(0, usersId.lastIndexOf(","));
				message.setContent(content+"!*~*!"+usersId);
			}
			atMapKeyToUserid.clear();
		}
		
		saveAndSendMessage(message);
	}

	@Override
	public void onSendVoice(String strPathName) {
		// Voice messages are type 2; the frame count is parsed from the AMR recording.
		GCMessage message = new GCMessage(XMessage.buildMessageId(), 2);
		message.setVoiceFrameCount(AmrParse.parseFrameCount(strPathName));
		// The recording is copied to the message's own voice path after the message is stamped and
		// shown, and before it is saved and uploaded.
		onNewMessageEdited(message,true);
		// 将文件复制到消息对应的路径
		FileHelper.copyFile(message.getVoiceFilePath(), strPathName);
		saveAndSendMessage(message);
	}

	@Override
	public void onSendPlugin(int viewId) {
		// Each plugin button opens a choice dialog, launches a screen for a result, or acts at
		// once; ids and request codes are generated on the first tap and reused.
		if (viewId == R.id.btnPhoto) {
			if (mChoosePhotoDialogId == 0) {
				mChoosePhotoDialogId = generateDialogId();
			}
			showDialog(mChoosePhotoDialogId);
		} else if (viewId == R.id.btnCamera) {
			if (mChooseVideoDialogId == 0) {
				mChooseVideoDialogId = generateDialogId();
			}
			showDialog(mChooseVideoDialogId);
		} else if (viewId == R.id.btnFile) {
			if (mChooseFileRequestCode == 0) {
				mChooseFileRequestCode = generateRequestCode();
			}
			ChooseFileActivity.launchForResult(this, mChooseFileRequestCode);
		} else if (viewId == R.id.btnWish) {
			if(WishRequestCode==0){
				WishRequestCode=generateRequestCode();
			}
			SendWishesActivity.launchForResult(this,WishRequestCode);
		} else if (viewId == R.id.btnNotify) {
			if(NotifyRequestCode==0){
				NotifyRequestCode=generateRequestCode();
			}
			NotifyActivity.launchForResult(this,NotifyRequestCode);
		}else if (viewId == R.id.btnGroup) {
			// The group button opens GroupChatWebActivity without expecting a result.
			Intent intent=new Intent(this,GroupChatWebActivity.class);
			startActivity(intent);
		}
		else if (viewId == R.id.btnReceipt) {
			// Receipts are left to subclasses through sendReceipt, which does nothing here.
			sendReceipt();
		}
		
	}

	/**
	 * Hook for the receipt button; empty in this class.
	 */
	protected void sendReceipt() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; the request code tells which screen answered.
		if (resultCode == RESULT_OK) {
			if (requestCode == mChooseFileRequestCode) {
				if (data != null) {
					// The chooser returns a serialized list of FileItem under choose_file_items.
					@SuppressWarnings("unchecked")
					ArrayList<FileItem> fileItems = (ArrayList<FileItem>) data.getSerializableExtra("choose_file_items");
					for (FileItem fileItem : fileItems) {
						// Chooser type 3 items go out as file messages (type 5) with .jpg added to
						// the name, type 4 items as video messages with a MediaStore duration, and
						// any other item as a plain file message.
						if(fileItem.getFileType() == 3) {
							XMessage m = new GCMessage(XMessage.buildMessageId(),	5);
							onNewMessageEdited(m,true);
							m.setDisplayName(fileItem.getName() + ".jpg");
							m.setFileSize(fileItem.getFileSize());
							// 将文件复制到消息对应的路径
							FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
							saveAndSendMessage(m);
						} else if(fileItem.getFileType() == 4) {
							final String videoPath = fileItem.getPath();
							// Duration stays 0 when MediaStore has no row for this path.
							final Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									new String[]{MediaStore.Video.VideoColumns.DURATION},
									MediaStore.Video.VideoColumns.DATA + "=?", new String[]{videoPath}, null);
							long duration = 0;
							if (cursor != null && cursor.moveToFirst()){
								duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
							}
							sendVideo(videoPath, duration);
						} else {
							XMessage m = new GCMessage(XMessage.buildMessageId(),	5);
							onNewMessageEdited(m,true);
							m.setDisplayName(fileItem.getName());
							m.setFileSize(fileItem.getFileSize());
							// 将文件复制到消息对应的路径
							FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
							saveAndSendMessage(m);
						}
					}
					// 文件全部发送完毕后，就隐藏掉菜单
					mEditView.hideAllPullUpView(true);
				}
			} else if(requestCode==WishRequestCode){
				// The wish screen returns the pressed button and the sender's province; each
				// branch sends an information message with an image name as thumb and an empty
				// url, source and memo.
				String currentProvince = data.getExtras().getString("currentprovince");
				String flag = data.getExtras().getString("whichbtntoclick");
				if(flag!=null) {
					if(flag.equals("clickflobtn")){//点亮祈福
						String strUserName = data.getExtras().getString("strUserName");
						onSendInformation("示例公司16周年", strUserName+"为示例公司送上一束鲜花\n"+"[来自"+currentProvince+"]","","blessflower.png","",
								"",
								"");//送出祝福
					} else if(flag.equals("clickwishbtn")){
						String wishes = data.getExtras().getString("wishcontent");
						onSendInformation("示例公司16周年", wishes+"\n"+"["+"来自"+currentProvince+"]","","blessgift.png","",
								"",
								"");//送出祝福，
					}
				}
			}else if(requestCode==NotifyRequestCode){
				String notifyTitle = data.getExtras().getString("notifytitle");
				String notifyContent = data.getExtras().getString("notifycontent");
				String notifyUrl = data.getExtras().getString("notifyurl");
				// Notification results use sourceid notification, so onSendInformation gives them
				// the notify prefix.
				onSendInformation(notifyTitle, notifyContent, notifyUrl, "","notification","通知","");
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPictureChooseResult(Intent data) {
		// Three cases: a Uri is resolved in MediaStore to a path and name; with no Uri, a file
		// already written at the chat choose path is used; failing that, a Bitmap in the data
		// extra is first saved to that path. Each case opens ShowPhotoActivity for a preview.
		super.onPictureChooseResult(data);
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				// managedQuery ties the cursor to the activity lifecycle, so it is not closed
				// here.
				Cursor cursor = managedQuery(uri, new String[] {
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String displayName = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));	
					ShowPhotoActivity.launch(this, path, displayName,
							mShowPhotoRequestCode);					
				}
			} else {
				File file = new File(FilePaths.getChatPictureChooseFilePath());
				if (file.exists()) {
					ShowPhotoActivity.launch(this,
							FilePaths.getChatPictureChooseFilePath(), null,
							mShowPhotoRequestCode);
				} else {// 图片只以bitmap形式放在返回的数据中
					Parcelable obj = data.getParcelableExtra("data");
					if (obj != null && obj instanceof Bitmap) {
						Bitmap bmp = (Bitmap) obj;
						FileHelper.saveBitmapToFile(
								FilePaths.getChatPictureChooseFilePath(), bmp);
						ShowPhotoActivity.launch(this,
								FilePaths.getChatPictureChooseFilePath(), null,
								mShowPhotoRequestCode);
					}
				}

			}
		}
	}

	protected void sendPhoto(String path, String displayName) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// A bounds-only decode reads the size without allocating pixels; BitmapFactory leaves
		// outWidth at -1 when it cannot decode the file, so a negative width means it is not a
		// usable image.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth < 0) {
			mToastManager.show(R.string.toast_cannot_send_photo);
		} else {
			XMessage m = new GCMessage(XMessage.buildMessageId(),3);
			// 找回原来就有文件名的将旧的文件名给新的消息使用
			if (!TextUtils.isEmpty(displayName)) {
				m.setDisplayName(displayName);
			}
			onNewMessageEdited(m,true);
			String choosePicPath = path;
			// EXIF orientation is mapped to clockwise degrees; other orientation values, and any
			// read error, leave rotate at 0.
			int rotate = 0;
			// 处理发送图片显示角度旋转问题。
			try {
				ExifInterface ei = new ExifInterface(choosePicPath);
				int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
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
			// 将文件复制或压缩保存到消息对应的路径
			String strPhotoPath = m.getPhotoFilePath();
			try {
				// With compression on, the image is decoded scaled to bounds of 800 and 600,
				// turned upright and saved; with it off the original bytes are copied unchanged
				// and no rotation is applied.
				if (ConfigManager.getInstance().isPictureTransferCompressed()) {
					Matrix matrix = new Matrix();
					matrix.preRotate(rotate);
					Bitmap bmpOld = ImageResizer.decodeScaledBitmapFromFile(choosePicPath, 800, 600, false);
					if (rotate != 0 && bmpOld != null) {
						bmpOld = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(),
								bmpOld.getHeight(), matrix, true);
					}
					FileHelper.saveBitmapToFile(strPhotoPath, bmpOld,false);
				} else {
					FileHelper.copyFile(strPhotoPath, choosePicPath);
				}
			} catch (OutOfMemoryError e) {
				// If decoding or rotating runs out of memory, the original file is copied instead.
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
			saveAndSendMessage(m);
			// DB_SaveToFolder with kind 3 records the photo in the folder store; videos use kind
			// 4.
			mEventManager.runEvent(EventCode.DB_SaveToFolder,
					m.getPhotoFilePath(), m.getDisplayName(),
					3);// 保存照片到文件夹
			// 文件全部发送完毕后，就隐藏掉菜单
			mEditView.hideAllPullUpView(true);
		}
	}

	@Override
	protected void onVideoChooseResult(Intent data) {
		// A data string containing content is left to the base class; anything else is treated as
		// a file path and its duration looked up by that path.
		String url = data.getDataString();
		if (url != null) {
			if (url.contains("content")) {
				super.onVideoChooseResult(data);
			} else {
				final Cursor cursor = managedQuery(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Video.VideoColumns.DURATION },
						MediaStore.Video.VideoColumns.DATA + "=?",
						new String[] { url }, null);
				long duration = 0;
				if (cursor != null && cursor.moveToFirst()) {
					duration = cursor
							.getLong(cursor
									.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
				}
				onVideoChoose(url, duration);
			}
		}
	}

	@Override
	protected void onVideoChoose(String videoPath, long duration) {
		super.onVideoChoose(videoPath, duration);
		// The returned message supplies the path and name for the folder record.
		XMessage xm = sendVideo(videoPath, duration);
		mEventManager.runEvent(EventCode.DB_SaveToFolder,
				xm.getVideoFilePath(), xm.getDisplayName(),
				4);// 保存视频到文件夹
		// 文件全部发送完毕后，就隐藏掉菜单
		mEditView.hideAllPullUpView(true);
	}

	/**
	 * The message points at the chosen file itself rather than a copy, which is why
	 * onDeleteMessage keeps the video file of own messages.
	 */
	protected XMessage sendVideo(final String videoPath, long duration) {
		XMessage m = new GCMessage(XMessage.buildMessageId(),	4);
		onNewMessageEdited(m,true);
		m.setVideoFilePath(videoPath);
		// The cast applies to duration before the division: 65,400 ms gives 65 seconds.
		m.setVideoSeconds((int) duration / 1000);
		// A thumbnail is saved only when one can be extracted; otherwise the message is sent
		// without it.
		Bitmap bmp = SystemUtils.getVideoThumbnail(videoPath);
		if (bmp != null) {
			FileHelper.saveBitmapToFile(m.getVideoThumbFilePath(), bmp);
		}
		saveAndSendMessage(m);
		return m;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == mChoosePhotoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_CAMERA,
					R.string.photograph));
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_FILE,
					R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the row position: 0 takes a picture with the camera, 1 opens the
					// multi-photo selector.
					if (which == 0) {
						launchCamera(false);
					} else if (which == 1) {
						// The selector is started without a result request.
						Intent intent = new Intent(ChatActivity.this,	PhotoSelectorActivity.class);// 多张
						startActivity(intent);
					}
				}
			});
			dialog = builder.create();
		} else if (id == mChooseVideoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_VIDEO_CAMERA,
					R.string.shoot_video));
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_VIDEO_FILE,
					R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Row 0 records a video with the camera, row 1 picks one from the albums.
					if (which == 0) {
						launchCamera(true);
					} else if (which == 1) {
						launchVideoChoose();
					}
				}
			});
			dialog = builder.create();
		} else if (id == mDialogIdReSend) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// BUTTON1 is the positive button; the tagged message is re-sent through
					// onSendMessage, skipping the database save done when it was first sent.
					if (which == DialogInterface.BUTTON1) {
						Object tag = getTag();
						if (tag != null && tag instanceof XMessage) {
							onSendMessage((XMessage) tag);
						}
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.is_resend)
					.setPositiveButton(R.string.ok, listener)
					.setNegativeButton(R.string.cancel, listener);
			dialog = builder.create();
		} else {
			// Any other id is left to the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onlaunchVideoCapture() {
		// Video capture uses CameraActivity with the base class's camera request code.
		CameraActivity.launchForResult(this, mRequestCodeLaunchCamera);
	}

	@Override
	protected void onCameraResult(Intent data) {
		// mIsCameraVideo, from the base class, decides whether the capture is handled as a video
		// or a photo.
		if (mIsCameraVideo) {
			onVideoChooseResult(data);
		} else {
			// The same EXIF mapping as sendPhoto, read from the camera's output file.
			int rotate = 0;
			// 处理发送图片显示角度旋转问题。
			try {
				ExifInterface ei = new ExifInterface(
						FilePaths.getCameraSaveFilePath());
				int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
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
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath(), op);
			// Images over 512 px on a side are downsampled by the longer side: a 3264x2448 photo
			// gives 3264/512 = 6, passed through SystemUtils.nextPowerOf2 as the sample size.
			if (op.outWidth > 512 || op.outHeight > 512) {
				if (op.outWidth > op.outHeight) {
					op.inSampleSize = SystemUtils.nextPowerOf2(op.outWidth/512);
				} else {
					op.inSampleSize = SystemUtils
							.nextPowerOf2(op.outHeight/512);
				}
				op.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(
						FilePaths.getCameraSaveFilePath(), op);
				// If rotating runs out of memory, the scaled but unrotated bitmap is kept.
				if (rotate != 0) {
					try {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
								bmp.getHeight(), matrix, true);
					} catch (OutOfMemoryError e) {
					}
				}
				// The downsampled bitmap overwrites the camera file, so sendPhoto reads the
				// smaller image.
				if (bmp != null) {
					FileHelper.saveBitmapToFile(
							FilePaths.getCameraSaveFilePath(), bmp);
				}
			} else {
				// Small images are rewritten only when they need rotating.
				if (rotate != 0) {
					try {
						Bitmap bmpOld = BitmapFactory
								.decodeFile(FilePaths.getCameraSaveFilePath());
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
								bmpOld.getWidth(), bmpOld.getHeight(), matrix,
								true);
						FileHelper.saveBitmapToFile(
								FilePaths.getCameraSaveFilePath(), bmpNew);
					} catch (OutOfMemoryError e) {
					}
				}
			}

			// Camera photos are sent with no display name.
			sendPhoto(FilePaths.getCameraSaveFilePath(), null);
		}
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		// Cropped output is written as JPEG to the chat choose path, the same file
		// onPictureChooseResult checks.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	protected void onNewMessageEdited(XMessage m,boolean bScrollToBottom) {
		// Stamping comes first because the time-row check reads the send time it sets.
		onInitMessage(m);
		if(bScrollToBottom){
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		// The time row is checked against the adapter's last item before the new message is added,
		// so it lands directly above it.
		XMessage timeMessage = checkOrCreateTimeMessage(m);
		if (timeMessage != null) {
			mMessageAdapter.addItem(timeMessage);
		}
		mMessageAdapter.addItem(m);
	}

	protected XMessage checkOrCreateTimeMessage(XMessage m) {
		// With an empty adapter the previous message is null, so the first message always gets a
		// time row.
		int nItemCount = mMessageAdapter.getCount();
		return checkOrCreateTimeMessage(m,
				nItemCount > 0 ? (XMessage) mMessageAdapter.getItem(nItemCount - 1)	: null);
	}

	protected XMessage checkOrCreateTimeMessage(final XMessage m,	XMessage lastMessage) {
		// Example: a last send time of 1,000,000 ms; a message at 1,119,999 ms gives null, while
		// one at 1,120,000 ms, two minutes later, gets a time row.
		long sendTimeLast = lastMessage == null ? 0 : lastMessage.getSendTime();
		// Types 7, 8 and 9 always get their own time row, whatever the gap.
		if (m.getType() == 9 || m.getType() == 8  || m.getType() == 7 ) {// 这些类型的消息前总是加上时间消息
			return GCMessage.createTimeMessage(m.getSendTime());
		} else if (m.getSendTime() - sendTimeLast >= 2 * 60 * 1000) {
			return GCMessage.createTimeMessage(m.getSendTime());
		}
		return null;
	}

	protected void saveAndSendMessage(XMessage m) {
		// Stored first, then the recent-chat list is updated, then the message is dispatched; if
		// dispatch does nothing, the message is still saved for a later resend.
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);
		onSendMessage(m);
	}

	protected void onSendMessage(XMessage m) {
		// When offline nothing is sent; onInitMessage has already marked new messages sent and
		// failed, which leads to the warning and resend path.
		if (GCApplication.isIMConnectionSuccess()) {
			int nType = m.getType();
			// Voice (2), photo (3), video (4) and file (5) go to their upload processors and are
			// redrawn to show progress.
			if (nType == 2) {
				VoiceMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
			} else if (nType == 3) {
				PhotoMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
			} else if (nType == 4) {
				VideoMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
			} else if (nType == 5) {
				FileMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
			} else {
				// Any other type goes to the IM layer as an IM_SendMessage event.
				mEventManager.pushEvent(EventCode.IM_SendMessage, m);
			}
		}
	}

	protected void onInitMessage(XMessage m) {
		// Each outgoing message is marked own and stamped with the current time and the local
		// user's id and name.
		m.setFromSelf(true);
		m.setSendTime(System.currentTimeMillis());
		m.setUserId(GCApplication.getLocalUser());
		m.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser()));
		// Offline messages are marked sent but failed straight away, so their rows offer a resend.
		if (!GCApplication.isIMConnectionSuccess()) {
			m.setSended();
			m.setSendSuccess(false);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int nCode = event.getEventCode();
		if (nCode == EventCode.IM_ReceiveMessage) {
			XMessage message = (XMessage) event.getParamAtIndex(0);
			// Only messages MessageFilter accepts for this conversation are shown.
			if (MessageFilter.accept(mChatAttribute.mFromId, message)) {
				if(!mIsCheckRepeat || !mMessageAdapter.containIMMessage(message)){
					onReceiveMessage(message);
				}
			}
		} else if (nCode == EventCode.UploadChatVoice
				|| nCode == EventCode.UploadChatVideo
				|| nCode == EventCode.UploadChatPhoto
				|| nCode == EventCode.UploadChatFile) {
			// The adapter's message with the same id is the one marked uploaded; the list is
			// refreshed even when the upload failed.
			if (event.isSuccess()) {
				XMessage xm = (XMessage) event.getParamAtIndex(0);
				if (xm != null) {
					XMessage old = mMessageAdapter.findItem(xm.getId());
					if (old != null) {
						old.setUploadSuccess(true);
					}
				}
			}
			mMessageAdapter.notifyDataSetChanged();
		} else if (nCode == EventCode.DownloadChatFile) {
			// After refreshing, a ReceiveChat_File event is pushed with the same parameter.
			mMessageAdapter.notifyDataSetChanged();
			// 发送接收文件的广播
			AndroidEventManager.getInstance().pushEvent(EventCode.ReceiveChat_File, event.getParamAtIndex(0));
		} else if (nCode == EventCode.DownloadChatVoice
				|| nCode == EventCode.DownloadChatVideo
				|| nCode == EventCode.DownloadChatVideoThumb) {
			mMessageAdapter.notifyDataSetChanged();
		} else if (nCode == EventCode.VoicePlayStarted
				|| nCode == EventCode.VoicePlayErrored
				|| nCode== EventCode.VoicePlayStoped) {
			// Playback changes redraw the message so its play state is shown.
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.UploadChatPhotoPercentChanged
				|| nCode == EventCode.DownloadChatThumbPhoto
				|| nCode == EventCode.DownloadChatThumbPhotoPercentChanged
				|| nCode == EventCode.UploadChatVideoPercentChanged
				|| nCode == EventCode.DownloadChatVideoPerChanged
				|| nCode == EventCode.DownloadChatVideoThumbPerChanged
				|| nCode == EventCode.UploadChatFilePerChanged
				|| nCode == EventCode.DownloadChatFilePerChanged
				|| nCode == EventCode.BIZ_DownloadImage
				|| nCode == EventCode.INFO_DownloadImage
				|| nCode == EventCode.BIZ_DownloadItemImage) {
			// Progress and image events redraw only when that message's row is visible.
			XMessage message=(XMessage) event.getParamAtIndex(0);
			redrawMessage(message);
		}
		else if (nCode == EventCode.IM_SendMessageSuccess) {
			// The adapter's copy is flagged successful and redraw is requested even when no copy
			// was found.
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			if (xm != null) {
				XMessage xmOld = mMessageAdapter.findItem(xm.getId());
				if (xmOld != null) {
					xmOld.setSendSuccess(true);
				}
				redrawMessage(xmOld);
			}
		} else if (nCode == EventCode.IM_SendMessage
				|| nCode == EventCode.IM_SendMessageStart
				|| nCode == EventCode.IM_ConnectionInterrupt) {
			redrawMessage(null);
		} else if (nCode == EventCode.DB_DeleteMessage) {
			// Param 0 is a conversation id; a null param 1 with this conversation's id clears
			// every row, and other deletes leave the list alone.
			String id = (String) event.getParamAtIndex(0);
			if (mChatAttribute.mFromId.equals(id)
					&& event.getParamAtIndex(1) == null) {
				mMessageAdapter.clear();
			}
		} else if (nCode == EventCode.Download_BIZ_IMAGE) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.START_WEBVIEW) {
			// 若已经使用过一次,那么不要再使用
			if (!(event.isHaveBeenRun())) {
				// The event's run flag lets only the first handler launch the web view; params are
				// title and URL.
				NetAppWebViewActivity.launch(this, (String) event.getParams()[0],
						(String) event.getParams()[1]);
				event.setHaveBeenRun(true);
			}
		} else if (nCode == EventCode.INTRANSIT_FROMSINGLE) {
			//此时的tag是选中转发的消息
			Object tagIntransit = getTag();
			// The tag set by the long press is the message being forwarded; params 0 and 1 name
			// the target conversation and are passed through unchanged.
			XMessage m = (XMessage) tagIntransit;
			// Text forwards its content, own photos the full file and received photos the
			// thumbnail, and voice its file path; types 7, 8, 9 and 15 forward their ext fields
			// with the sender's name and id.
			if (m.getType() == 1) {
				SingleChatActivity.launchIntransit(
						this,
						(String) event.getParams()[0],
						(String) event.getParams()[1],
						((XMessage) getTag()).getContent(), m.getType(),
						false, "", "", "", "", "", "", "","","",true);
			} else if (m.getType() == 3) {
				if (m.isFromSelf()) {
					SingleChatActivity.launchIntransit(
							this,
							(String) event.getParams()[0],
							(String) event.getParams()[1],
							m.getPhotoFilePath(), m.getType(), true, "", "", "", "", "","", "","","",true);
				} else {
					SingleChatActivity.launchIntransit(
							this,
							(String) event.getParams()[0],
							(String) event.getParams()[1],
							m.getThumbPhotoFilePath(), m.getType(), false, "","", "", "", "", "","","","",true);
				}
			} else if (m.getType() == 2) {
				SingleChatActivity.launchIntransit(this,
						(String) event.getParams()[0],
						(String) event.getParams()[1], 
						m.getVoiceFilePath(),
						m.getType(), false, "", "", "", "", "", "","","","",true);
			} else if (m.getType() == 9 || m.getType() == 8  || m.getType() == 7 || m.getType() == 15 ) {
				// These ext positions match the order onSendInformation writes them in.
				String title = ((GCMessage) m).getExtString(0);
				String description = ((GCMessage) m).getExtString(1);
				String appUrl = ((GCMessage) m).getExtString2(0);
				String thumb = ((GCMessage) m).getExtString2(1);
				String sourceid = ((GCMessage) m).getExtString(2);
				String source=((GCMessage) m).getExtString(3);
				String memo=((GCMessage) m).getExtString(4);
				String from=((GCMessage) m).getUserName();
				String appId = ((GCMessage) m).getUserId();
				SingleChatActivity.launchIntransit(this,
						(String) event.getParams()[0],
						(String) event.getParams()[1],
						"", m.getType(), false, title, description, appUrl,
						thumb, sourceid, source,from,memo,appId,true);// m.getExtString(0)可以获取到title
			}
		} else if (nCode == EventCode.INTRANSIT_FROMGROUP) {
			Object tagIntransit = getTag();
			// Same mapping as the single-chat case, launched through GroupChatActivity, whose
			// launch takes one argument fewer.
			XMessage m = (XMessage) tagIntransit;
			if (m.getType() == 1) {
				GroupChatActivity.launchIntransit(this,
						(String) event.getParams()[0],
						(String) event.getParams()[1], ((XMessage) getTag()).getContent(),
						m.getType(), false,"","","","","","","", "","");
			} else if (m.getType() == 3) {
				if (m.isFromSelf()) {
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0],
							(String) event.getParams()[1],
							m.getPhotoFilePath(), m.getType(), true, "", "", "", "", "", "", "","","");
				} else {
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0],
							(String) event.getParams()[1],
							m.getThumbPhotoFilePath(), m.getType(), false,"", "", "", "", "", "", "","","");
				}
			} else if (m.getType() == 2) {
				GroupChatActivity.launchIntransit(
						this,
						(String) event.getParams()[0],
						(String) event.getParams()[1],
						m.getVoiceFilePath(), m.getType(), false, "","","", "", "", "", "","","");
			} else if (m.getType() == 9 || m.getType() == 8  || m.getType() == 7 || m.getType() == 15  ) {
				String title = ((GCMessage) m).getExtString(0);
				String description = ((GCMessage) m).getExtString(1);
				String appUrl = ((GCMessage) m).getExtString2(0);
				String thumb = ((GCMessage) m).getExtString2(1);
				String sourceid = ((GCMessage) m).getExtString(2);
				String source=((GCMessage) m).getExtString(3);
				String memo=((GCMessage) m).getExtString(4);
				String from=((GCMessage) m).getUserName();
				String appId = ((GCMessage) m).getUserId();
				GroupChatActivity.launchIntransit(this,
						(String) event.getParams()[0],
						(String) event.getParams()[1],
						"", m.getType(), false, title, description, appUrl,
						thumb, sourceid, source,from,memo,appId);// m.getExtString(0)可以获取到title
			}
		} else if (nCode == EventCode.LARGE_INTRANSIT_FROMSINGLE) {
			// Large forwards carry their content in params[2] and use type 0.
			SingleChatActivity.launchIntransit(this,
					(String) event.getParams()[0], (String) event.getParams()[1], 
					(String) event.getParams()[2], 0, false, "", "", "", "", "", "", "","","",true);
		} else if (nCode == EventCode.LARGE_INTRANSIT_FROMGROUP) {
			GroupChatActivity.launchIntransit(this,
					(String) event.getParams()[0], (String) event.getParams()[1], 
					(String) event.getParams()[2], 0, true, "", "", "", "", "", "", "","","");
		} else if (nCode == EventCode.SEND_PHOTO) {
			// 若已经使用过一次,那么不要再使用
			if (!(event.isHaveBeenRun())) {
				// As with the web view, the run flag lets only one handler send the photo; params
				// are path and display name.
				sendPhoto((String) event.getParams()[0],
						(String) event.getParams()[1]);
				event.setHaveBeenRun(true);
			}
		} else if (nCode == EventCode.RETURN_PHOTO) {
			// The old choose file is deleted before the picker reopens, so the exists check in
			// onPictureChooseResult cannot pick up the previous image.
			FileHelper.deleteFile(FilePaths.getChatPictureChooseFilePath());
			launchPictureChoose();

		}

	}

	/**
	 * <p>
	 * 在实现onReceiveMessage时，对某些具有特定意义的消息需要在onReceiveMessage进行一些信息的记录，如果消息不需要记录并且需要直接展示在聊天内容列表中，
	 * 则这部分逻辑需写在mMessageAdapter.addItem(m);之后
	 * 
	 * @param m
	 *            接收到的消息对象
	 */
	protected void onReceiveMessage(XMessage m) {
		int type = m.getType();
		Share.d("接收消息："  + type );
		Log.i("onReceiveMessage", type+"<--");
		// Appends a time row when needed and the message, marks it read if the screen is in front,
		// then starts the download its type needs.
		XMessage timeM = checkOrCreateTimeMessage(m);
		if (timeM != null) {// 聊天时间显示处理
			mMessageAdapter.addItem(timeM);
		}
		mMessageAdapter.addItem(m);
		// Only unread messages are changed, so a read message is never set back to unread here.
		if (!m.isReaded()) {
			m.setReaded(mIsReaded);
		}
		// Types 3, 8 and 15 request a photo download, 2 a voice download and 4 a video download
		// with the true flag.
		if(m.getType() == 3){
			PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
		}
		else if (m.getType() == 2) {
			VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
		} else if (m.getType() == 4) {
			VideoMessageDownloadProcessor.getInstance().requestDownload(m,true);
		} else if (m.getType() == 8) {
			PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
			
			
		} else if (m.getType() == 15) {
			PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
			
		} else if (m.getType() == 11) {
			//增加下载每一个item里面的图片
			CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls.getObjectFromString(((GCMessage) m).getExtString(0));
			// Type 11 carries a serialized CompositeMsgItem in ext string 0; for received ones,
			// each sub item is wrapped in a temporary type 11 message so its image can be fetched
			// against the parent.
			if (!m.isFromSelf()) {
			
				for(int i=0;i<compositeMsgItem.getCompositeMsgItems().size();i++){
					
					CompositeMsgItem cmi = (CompositeMsgItem) compositeMsgItem.getCompositeMsgItems().get(i);
					
					GCMessage msgTemp = new GCMessage(cmi.getMsgId(),11);
					msgTemp.setFromSelf(false);
					msgTemp.setUserName(cmi.getMsgUserName());
					msgTemp.setUserId(cmi.getMsgUserId());
					msgTemp.setContent(cmi.getTitle());
					msgTemp.setExtString2(cmi.getImageurl());
					// The image URL fills both slots of the second ext list.
					msgTemp.setExtString2Next(cmi.getImageurl());
					// Images already on disk or already downloading are not requested again.
					if (!msgTemp.isImageFileExists() && !msgTemp.isFileDownloading()) {//下载每一个item里面的图片
						PhotoMessageDownloadProcessor.getInstance().requestItemDownload(msgTemp, m, true);
					}
				}
			}
		}
	}

	@Override
	public void onStartRun(PulldownableListView view) {
		if (mLastReadPosition >= 0) {
			int nLoadCount = loadOnePage();
			// Example: 26 rows loaded and one header give selection 26, the last new row, so the
			// rows already on screen stay directly below it.
			mListView.setSelection(nLoadCount - 1
					+ mListView.getHeaderViewsCount());
			// Ends the pull-down state of the list after the page is in place.
			mListView.endRun();
		}
	}

	@Override
	public void onViewClicked(XMessage message, int nViewId) {
		XMessage m = message;
		// Taps on the content view are sent on by message type.
		if (nViewId == R.id.viewContent) {
			int nType = m.getType();
			if (nType == 2) {
				onVoiceContentViewClicked(m);
			} else if (nType == 3) {
				onPhotoContentViewClicked(m);
			} else if (nType == 4) {
				onVideoContentViewClicked(m);
			} else if (nType == 5) {
				onFileContentViewClicked(m);
			} else if (nType == 1) {
				// A tapped own text that is neither being sent nor sent successfully offers the
				// resend dialog.
				if (m.isFromSelf() && !GCApplication.isMessageSending(m.getId())
				&& !m.isSendSuccess()) {
					if(mDialogIdReSend==0)
						mDialogIdReSend=generateDialogId();
					setTag(m);
					showDialog(mDialogIdReSend);
				}
			} else if (nType == 15) {//onClick
				  
				GCMessage gc = (GCMessage) m;
				// A blank title falls back to a fixed default.
				String title = gc.getExtString(0);
				if(title!=null&&!title.trim().equals(""))
					title=gc.getExtString(0);
				else
					title="示例应用";
				 String webUrl=gc.getExtString2(0);
				 // Without a URL nothing happens.
				 if(webUrl == null||webUrl.trim().equals("")){
				 return ;
				 }
				 Log.i("改前跳转weburl", webUrl); 
				 // The %gcuserid% placeholder in the link is replaced with the local user id.
				 webUrl=webUrl.replace("%gcuserid%", GCApplication.getLocalUser());
				 Log.i("改后跳转weburl", webUrl); 
				mMessageAdapter.notifyDataSetChanged();
				// The read state is stored in SharedPreferences under the message id after the web
				// view event is pushed.
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, title, webUrl);
				//保存已读
				SharedPreferenceManager.getSharedPreferences(ChatActivity.this).edit().putBoolean(message.getId(), true).commit();
				
				}
		} else if (nViewId == R.id.goUrl_imageButton || nViewId == R.id.html_linearlayout||nViewId == R.id.image_linearlayout ||nViewId == R.id.text_linearlayout) {
			// Link views open ext string 2 at position 0 with an empty title and store the same
			// read flag.
			GCMessage gc = (GCMessage) m;
			mMessageAdapter.notifyDataSetChanged();
			AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,"", gc.getExtString2(0));
			
			//保存已读
			SharedPreferenceManager.getSharedPreferences(ChatActivity.this).edit() .putBoolean(message.getId(), true).commit();
			
		} else if (nViewId == R.id.ll_head) {
			// The first composite item is the header; its URL is opened.
			CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls.getObjectFromString(((GCMessage) m).getExtString(0));
			CompositeMsgItem cmiHead = (CompositeMsgItem)compositeMsgItem.getCompositeMsgItems().get(0);
			AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW	, "", cmiHead.getUrl());
		} else if (nViewId == R.id.ivAvatar) {
			onAvatarClicked(m);
		} else if (nViewId == R.id.ivWarning) {
			onWarningViewClicked(m);
		} else if (nViewId == R.id.viewLook) {
			// Opens the history record for the other side of this message.
			HistoryChatRecordActivity.launch(this, m.getOtherSideId(),m.getFromType(), m.getContent());
		} else if(nViewId == R.id.msg_common){
			// Tapping the common message area closes the input panels and the keyboard.
			if(mEditView != null){
				mEditView.hideAllPullUpView(true);
				mEditView.hideInputMethod();
		}  
		} else if (nViewId == R.id.btn) {
			if (message.isFromSelf()) {
				int type = message.getType();
				if (type == 5) {
					// For own files the button cancels an active upload or download, or retries
					// the upload, but only when mCanSend; otherwise a toast is shown.
					if (mCanSend) {// 能发能接进度条都是这个btn实现的，先完成发送失败的补发实现
						if (message.isFileUploading()) {
							FileMessageUploadProcessor.getInstance().stopUpload(message);
						} else if (message.isFileDownloading()) {
							FileMessageDownloadProcessor.getInstance().stopDownload(message, false);
						} else {
							FileMessageUploadProcessor.getInstance().requestUpload(message);
						}
					} else {
						mToastManager.show(R.string.send_faild_again);
					}
				} else if (type == 4) {
					if (message.isVideoUploading()) {
						VideoMessageUploadProcessor.getInstance().stopUpload(message);
					} else if (message.isVideoDownloading()) {
						VideoMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						VideoMessageUploadProcessor.getInstance().requestUpload(message);
					}
				}
			}else{
				// For received files and videos the button toggles between stopping and starting
				// the download.
				int type = message.getType();
				if (type == 5) {
					if (message.isFileDownloading()) {
						FileMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						FileMessageDownloadProcessor.getInstance().requestDownload(message, false);
					}
				} else if (type == 4) {
					if (message.isVideoDownloading()) {
						VideoMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						VideoMessageDownloadProcessor.getInstance().requestDownload(message, false);
					}
				}
			}
			// Redrawn so the button shows the new transfer state.
			redrawMessage(m);
		}//识别为回执
		else if(nViewId == R.id.receipt){
			// Sends a text reply wrapped in ReceiptStart and ReceiptEnd with the local user's
			// name, then removes the first character of the tapped message's content and saves it
			// again.
			Share.d("点击消息回执:"+m.getUserId());
			String reString=GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser())+"已阅。";
			onSendText(ReceiptStart+reString+ReceiptEnd);
			String content=m.getContent().substring(1);
			m.setContent(content);
			mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		}
	}

	protected void onVoiceContentViewClicked(XMessage m) {
		// Own voice: ignored while uploading; once uploaded, play or stop, or download when the
		// file is missing; if not uploaded, re-upload when mCanSend.
		if (m.isFromSelf()) {
			if (!m.isVoiceUploading()) {
				if (m.isUploadSuccess()) {
					if (m.isVoiceFileExists()) {
						if (VoicePlayProcessor.getInstance().isPlaying(m)) {
							VoicePlayProcessor.getInstance().stop();
						} else {
							VoicePlayProcessor.getInstance().play(m);
						}
					} else {
						if (XApplication.checkExternalStorageAvailable()) {
							VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
						}
					}
				} else {
					if (mCanSend) {
						VoiceMessageUploadProcessor.getInstance().requestUpload(m);
						redrawMessage(m);
					}
				}
			}
		} else {
			// Received voice: ignored while downloading; otherwise play or stop, or download if
			// the file is missing and external storage is available.
			if (!VoiceMessageDownloadProcessor.getInstance().isDownloading(m)) {
				if (m.isVoiceFileExists()) {
					if (VoicePlayProcessor.getInstance().isPlaying(m)) {
						VoicePlayProcessor.getInstance().stop();
					} else {
						VoicePlayProcessor.getInstance().play(m);
					}
				} else {
					if (XApplication.checkExternalStorageAvailable()) {
						VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
						redrawMessage(m);
					}
				}
			}
		}
	}

	protected void onPhotoContentViewClicked(XMessage m) {
		// Own photo: ignored while uploading; if uploaded, view the full file or a decodable
		// thumbnail, else download; if not uploaded, offer the resend dialog.
		if (m.isFromSelf()) {
			if (!PhotoMessageUploadProcessor.getInstance().isUploading(m)) {
				if (m.isUploadSuccess()) {
					if (m.isPhotoFileExists()) {
						viewDetailPhoto(m);
					} else {
						if (m.isThumbPhotoFileExists()) {
							BitmapFactory.Options op = new BitmapFactory.Options();
							// computeSampleSize with 100 and 10000 limits the trial decode; a
							// thumbnail that exists but cannot be decoded is downloaded again
							// instead of shown.
							SystemUtils.computeSampleSize(op, 100, 10000);
							Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(), op);
							if(bmp == null){
								PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);// 虽在，但无法解码，也重新下载
							}
							else{
								viewDetailPhoto(m);
							}
						} else if (!m.isThumbPhotoDownloading()) {
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
						}
					}
				}
				else{
					if (mDialogIdReSend == 0) {
						mDialogIdReSend = generateDialogId();
					}
					setTag(m);
					showDialog(mDialogIdReSend);
				}
			}
		} else {
			// Received photo: ignored while the thumbnail downloads; a decodable thumbnail opens
			// the viewer, and a missing or broken one is downloaded again.
			if (!m.isThumbPhotoDownloading()) {
				if (m.isThumbPhotoFileExists()) {
					BitmapFactory.Options op = new BitmapFactory.Options();
					SystemUtils.computeSampleSize(op, 100, 10000);
					Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(),op);
					if(bmp == null){
						PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);// 虽在，但无法解码，也重新下载
						redrawMessage(m);
					}
					else{
						viewDetailPhoto(m);
					}
				} else {
					PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
					redrawMessage(m);
				}
			}
		}
	}

	protected void onVideoContentViewClicked(XMessage xm) {
		// Own video: ignored while uploading; plays once uploaded, otherwise offers the resend
		// dialog.
		if (xm.isFromSelf()) {
			if (!xm.isVideoUploading()) {
				if (xm.isUploadSuccess()) {
					viewVideo(xm);
				} else {
					if(mDialogIdReSend==0)
						mDialogIdReSend=generateDialogId();
					setTag(xm);
					showDialog(mDialogIdReSend);
				}
			}
		} else {
			// Received video: the thumbnail comes first, requested with the true flag; once it
			// exists, the full video plays or, when mCanSend, is downloaded with the false flag.
			if (!xm.isVideoThumbDownloading()) {
				if (xm.isVideoThumbFileExists()) {
					if (!xm.isVideoDownloading()) {
						if (xm.isVideoFileExists()) {
							viewVideo(xm);
						} else {
							if (mCanSend) {
								VideoMessageDownloadProcessor.getInstance().requestDownload(xm, false);
								redrawMessage(xm);
							}
						}
					}
				} else {
					VideoMessageDownloadProcessor.getInstance().requestDownload(xm, true);
					redrawMessage(xm);
				}
			}
		}
	}

	protected void onFileContentViewClicked(XMessage m) {
		// Ignored while downloading or if the file is missing; otherwise opened by the extension
		// taken from the display name.
		if (!FileMessageDownloadProcessor.getInstance().isDownloading(m)) {
			if (m.isFileExists()) {
				String ext = FileHelper.getFileExt(m.getDisplayName(),	"");
				openFile(m.getFilePath(), ext);
			}
		}
	}

	protected void onAvatarClicked(XMessage m) {
		// Own avatar opens the personal information screen; others open that user's details.
		if (m.isFromSelf()) {
			PersonalInformationActivity.launch(this);
		} else {
			launchUserDetails(m.getUserId());
		}
	}

	protected void onWarningViewClicked(XMessage m) {
		// Only own messages that failed to send offer the resend dialog.
		if (m.isFromSelf() && !m.isSendSuccess()) {
			if(mDialogIdReSend==0)
				mDialogIdReSend=generateDialogId();
			setTag(m);
			showDialog(mDialogIdReSend);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		Object object = parent.getItemAtPosition(position);
		if (object != null && object instanceof XMessage) {
			XMessage xm = (XMessage) object;
			// Type 0 rows return true, consuming the long press so no context menu appears for
			// them.
			if(xm.getType() == 0)
				return true;
			setTag(object);
		}
		// Returning false lets the registered context menu open for the tagged message.
		return false;
	}

	@Override
	public boolean onViewLongClicked(XMessage message, int nViewId) {
		setTag(message);
		// Views inside a row open the same context menu as a list long press, after tagging their
		// message.
		openContextMenu(mListView);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Object tag = getTag();
		if (tag != null && tag instanceof XMessage) {
			XMessage m = (XMessage) tag;
			menu.setHeaderTitle(getContextMenuTitle(m));
			// Delete is always offered; copy is added only for text, share for text and photos,
			// and forward for types 1, 2, 3, 7, 8, 9 and 15.
			menu.add(Menu.NONE, MENUID_DELETEMESSAGE, Menu.NONE,
					R.string.deletemessage);
			if (m.getType() == 1) {
				menu.add(Menu.NONE, MENUID_COPYMESSAGE, Menu.NONE,
						R.string.copy_message);
				menu.addSubMenu(Menu.NONE, MENUID_INTRANSITMESSAGE,
						Menu.NONE, R.string.intransit_message);// 转发
				menu.addSubMenu(Menu.NONE, MENUID_SHAREMESSAGE,
						Menu.NONE, R.string.share_msg);
			} else if (m.getType() == 3) {
				menu.addSubMenu(Menu.NONE, MENUID_INTRANSITMESSAGE,
						Menu.NONE, R.string.intransit_message);// 转发
				menu.addSubMenu(Menu.NONE, MENUID_SHAREMESSAGE,
						Menu.NONE, R.string.share_msg);
			} else if (m.getType() == 2) {
				menu.addSubMenu(Menu.NONE, MENUID_INTRANSITMESSAGE,
						Menu.NONE, R.string.intransit_message);
			} else if (m.getType() == 9
					|| m.getType() == 8
					|| m.getType() == 7) {
				menu.addSubMenu(Menu.NONE, MENUID_INTRANSITMESSAGE,
						Menu.NONE, R.string.intransit_message);
			} else if (m.getType() == 15) {
				menu.addSubMenu(Menu.NONE, MENUID_INTRANSITMESSAGE,
						Menu.NONE, R.string.intransit_message);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUID_INTRANSITMESSAGE:
			SHOWDIALOG=true;
			// The intransit preference and extra tell the recent-user list it was opened for
			// forwarding; request code 0 is used.
			SharedPreferenceManager.getSharedPreferences(this).edit().putString("intransit", "intransit").commit();
			Intent in=new Intent(this,RecentUserActivity.class);
			in.putExtra("isintransit", SHOWDIALOG);
			startActivityForResult(in, 0);
			break;
		case MENUID_COPYMESSAGE:// 复制到剪切版
			Object tag = getTag();
			if (tag != null && tag instanceof XMessage) {
				XMessage m = (XMessage) tag;
				if (m.getType() == 1) {
					String content=((XMessage) getTag()).getContent();
					// The mention suffix added by onSendText is cut off before copying.
					if(content.contains("!*~*!"))
						content=content.substring(0,content.indexOf("!*~*!"));
					SystemUtils.copyToClipBoard(this,content);
				} else if (m.getType() == 3) {
					// Own photos copy the full file path, received ones the thumbnail path.
					if (m.isFromSelf()) {
						SystemUtils.copyToClipBoard(this,
								m.getPhotoFilePath());
					} else {
						SystemUtils.copyToClipBoard(this,
								m.getThumbPhotoFilePath());
					}
				}
			}
			break;
		case MENUID_SHAREMESSAGE:
			Object tagShare = getTag();
			if (tagShare != null && tagShare instanceof XMessage) {
				XMessage m = (XMessage) tagShare;
				if (m.getType() == 1) {
					// Text is shared as its content; photos share the full file for own messages
					// and the thumbnail otherwise.
					SystemUtils.shareMsg(this, "the message to share", null,
							((XMessage) getTag()).getContent(), null);
				} else if (m.getType() == 3) {
					if (m.isFromSelf()) {
						SystemUtils.shareMsg(this, "the message to share",
								null, null, m.getPhotoFilePath());
					} else {
						SystemUtils.shareMsg(this, "the message to share",
								null, null, m.getThumbPhotoFilePath());
					}
				}
			}
			break;
		case MENUID_DELETEMESSAGE:
			onDeleteMessage((XMessage) getTag());
			break;
		}

		return super.onContextItemSelected(item);
	}

	protected void onDeleteMessage(XMessage m) {
		// Stops any transfer or playback for the message and deletes its local files before
		// removing its row.
		if (m.getType() == 3) {
			if (m.isThumbPhotoDownloading()) {
				PhotoMessageDownloadProcessor.getInstance().stopDownload(m,
						true);
			}
			if (m.isPhotoUploading()) {
				PhotoMessageUploadProcessor.getInstance().stopUpload(m);
			}
			FileHelper.deleteFile(m.getPhotoFilePath());
			FileHelper.deleteFile(m.getThumbPhotoFilePath());
		} else if (m.getType() == 2) {
			if (VoicePlayProcessor.getInstance().isPlaying(m)) {
				VoicePlayProcessor.getInstance().stop();
			}
			if (m.isVoiceDownloading()) {
				VoiceMessageDownloadProcessor.getInstance().stopDownload(m);
			}
			if (m.isVoiceUploading()) {
				VoiceMessageUploadProcessor.getInstance().stopUpload(m);
			}
			FileHelper.deleteFile(m.getVoiceFilePath());
		} else if (m.getType() == 4) {
			if (m.isVideoDownloading()) {
				VideoMessageDownloadProcessor.getInstance().stopDownload(m,	false);
			}
			if (m.isVideoUploading()) {
				VideoMessageUploadProcessor.getInstance().stopUpload(m);
			}
			// Own videos point at the user's original file, so only received video files are
			// deleted; thumbnails are deleted in both cases.
			if (!m.isFromSelf()) {
				FileHelper.deleteFile(m.getVideoFilePath());
			}
			FileHelper.deleteFile(m.getVideoThumbFilePath());
		} else if (m.getType() == 5) {
			if (m.isFileDownloading()) {
				FileMessageDownloadProcessor.getInstance().stopDownload(m,	false);
			}
			if (m.isFileUploading()) {
				FileMessageUploadProcessor.getInstance().stopUpload(m);
			}
			FileHelper.deleteFile(m.getFilePath());
		} else if (m.getType() == 8) {
			if (m.isThumbPhotoDownloading()) {
				PhotoMessageDownloadProcessor.getInstance().stopDownload(m, true);

			}
			FileHelper.deleteFile(m.getImagePath());
		} else if (m.getType() == 15) {
			if (m.isThumbPhotoDownloading()) {
				PhotoMessageDownloadProcessor.getInstance().stopDownload(m, true);
			}
			FileHelper.deleteFile(m.getImagePath());
		}
		// A time row directly above is removed too when the next row is a time row or there is
		// none: in [T, A, T, B], deleting A removes index 0 first and then A; in [T, A, B] the
		// time row stays.
		int nIndex = mMessageAdapter.indexOf(m);
		XMessage lastM = (XMessage) mMessageAdapter.getItem(nIndex - 1);
		if (lastM.getType() == 0) {
			boolean bDeleteLast = false;
			if (mMessageAdapter.getCount() > nIndex + 1) {
				XMessage nextM = (XMessage) mMessageAdapter.getItem(nIndex + 1);
				if (nextM.getType() == 0) {
					bDeleteLast = true;
				}
			} else {
				bDeleteLast = true;
			}
			if (bDeleteLast) {
				mMessageAdapter.removeItem(nIndex - 1);
				nIndex -= 1;
			}
		}
		mMessageAdapter.removeItem(nIndex);
	}

	protected String getContextMenuTitle(XMessage message) {
		// Uses the title bar text; subclasses can give the menu a different title.
		return String.valueOf(mTextViewTitle.getText());
	}

	protected void viewDetailPhoto(XMessage m) {
		// 查找照片消息
		List<XMessage> listPhotosMessage = new ArrayList<XMessage>();
		// fromType 1 reads by user id and 2 by group id; any other value leaves id null.
		String id = null;
		if (m.getFromType() == 1) {
			id = m.getUserId();
		} else if (m.getFromType() == 2) {
			id = m.getGroupId();
		}
		DBReadMessageParam param = new DBReadMessageParam(id,	m.getFromType());
		param.mMessages = listPhotosMessage;
		// The list is read right after runEvent returns, so the read has to fill it before
		// returning.
		mEventManager.runEvent(EventCode.DB_ReadPhotosMessage, param);
		ArrayList<String> strDownloadUrlList = new ArrayList<String>();
		ArrayList<String> strFileSavePathList = new ArrayList<String>();
		for (int i = 0; i < listPhotosMessage.size(); i++) {
			strFileSavePathList.add(listPhotosMessage.get(i).getPhotoFilePath());
			strDownloadUrlList.add(listPhotosMessage.get(i).getPhotoDownloadUrl());
		}
		// indexOf gives the tapped photo's start position; it is -1 if the tapped message is not
		// among those read.
		ShowChatPhotosActivity.launch(this,	listPhotosMessage.indexOf(m), listPhotosMessage.size(),
									  strDownloadUrlList, strFileSavePathList);
	}

	protected void viewVideo(XMessage m) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String ext = FileHelper.getFileExt(m.getDisplayName(), "mp4");
		intent.setDataAndType(Uri.fromFile(new File(m.getVideoFilePath())),	"video/" + //$NON-NLS-1$
				   ext);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			intent.setDataAndType(Uri.fromFile(new File(m.getVideoFilePath())),	"video/*"); //$NON-NLS-1$
			try {
				startActivity(intent);
			} catch (Exception e1) {
				Log.e("ChatActivity", e1.getLocalizedMessage());//$NON-NLS-1$
			}
		}
	}

	protected void redrawMessage(XMessage m) {
		// Rows that are not visible are not redrawn; they pick up their state when next drawn.
		if (mMessageAdapter.isIMMessageViewVisible(m)) {
			mMessageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Resting or flinging at the last row restores always-scroll so new messages stay in view.
		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				&& mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			// Any other scroll stops auto-scrolling and closes the input panels and keyboard so
			// the user can read older rows.
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			if(mEditView != null){
				mEditView.hideAllPullUpView(true);
				mEditView.hideInputMethod();
		}  
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
