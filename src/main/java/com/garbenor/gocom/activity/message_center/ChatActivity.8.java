package com.garbenor.gocom.activity.message_center;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.agora_media.WebRTCView;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener, AbsListView.OnScrollListener, 
		PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener, AdapterView.OnItemLongClickListener, SensorEventListener {

	private XMessage m;

	protected XChatListView mListView;
	protected XChatEditView mEditView;

	protected IMMessageAdapter mMessageAdapter;

	@Override
	public void onViewClicked(XMessage message, int nViewId) {
		m = message;
		setTag(m);
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		if (nViewId == R.id.viewContent || nViewId == R.id.textVoiceviewContent)
		{
			int nType = m.getType();
			if (nType == 2) {// 音频消息
				if (GCApplication.isLocalerTalkingPeriod() || WebRTCView.mUniqueTalking)
					mToastManager.show("通话中，请结束通话后重试");
				else
					onVoiceContentViewClicked(m);
			} else if (nType == 3) {// 图片消息
				onPhotoContentViewClicked(m);
			}else if (nType == 17) {// 地理位置
				if (SystemUtils.isNetworkAvailable(ChatActivity.this)) {
					Intent intent = new Intent(ChatActivity.this,
							ShowMapActivity.class);
					intent.putExtra("x", m.getLatitude_x());
					intent.putExtra("y", m.getLongitude_y());
					intent.putExtra("scale", m.getMap_scale());
					intent.putExtra("adress", m.getLocationAdress());
					startActivity(intent);
				}
			} else if (nType == 4) {// 视频消息

					if(GCApplication.isLocalerTalkingPeriod() || WebRTCView.mUniqueTalking)
						mToastManager.show("通话中，请结束通话后重试");
					else {
						onVideoContentViewClicked(m);
					}

			}else if (nType == 5) {// 文件消息
				onFileViewClicked(m);
			} else if (nType == 15) {
				GCMessage mMessag = (GCMessage) m;
				if (getGroupId() != null) {
					Map<String, String> map_value = new HashMap<String, String>();
					map_value.put("domain", mMessag.getGroupAppId());
					MobclickAgent.onEvent(this, "ContentView", map_value);
					Map<String, Object> appsee_value = new HashMap<String, Object>();
					appsee_value.put("domain", mMessag.getGroupAppId());
					Appsee.addEvent("ContentView", appsee_value);
				}

				String groups = mMessag.getExtString2(0);
				if(TextUtils.isEmpty(groups) || "null".equals(groups)){
					if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
						mToastManager.show("该资讯只能在PC端查看");
					}
					return;
				}
				groups = mMessag.getExtString2(0);
				if (groups != null && !groups.trim().equals("")) {
					String urls = groups.replace("&amp;", "&").replace("&lt;", "<")
							.replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");

					mMessageAdapter.notifyDataSetChanged();
					String _groupId_ = getGroupId();
					if(urls.contains("%groupid%")){
						urls = urls.replace("%groupid%", _groupId_);
					}
					if (urls.startsWith("intent")) {
						try {
							Intent LaunchIntent = parseLaunchIntent(urls);
							LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(LaunchIntent);
						} catch (Exception e) {
							e.printStackTrace();
							mToastManager.show("找不到跳转的目标软件");
						}
						return;
					}
					String url = urls;
					if (!(url.contains("%token%") || url.contains("%smartid%")))
					{
						boolean isGroup = !TextUtils.isEmpty(m.getSceneType()) && !"msg".equals(m.getSceneType());
						if (isGroup) {
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
						}else {
							boolean isCanTransfer = isCanTransfer(m.getWebUrl(),m.getAndroidUrl(),m.getIosUrl());
							if (isCanTransfer) {
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url,"showTransfer");
							} else {
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);

							}
						}
					} else {// 验证token
						if (TextUtils.isEmpty(mMessag.getGroupAppId())) {
							mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, message.getGroupAppId(), url, mMessag.getGroupId(), "infoclick");
						} else {
							GroupApp gApp = new GroupApp();
							gApp.setmId(message.getGroupAppId());
							gApp.setKey(url);
							gApp.setName("");
							mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
						}
					}

					// 点击后直接设置状态为已读
					SharedPreferenceManager.getSharedPreferences(ChatActivity.this)
							.edit().putBoolean(message.getId(), true).commit();
				}
			} else if (nType == 12) {
				GCMessage gc = (GCMessage) m;
				String url = gc.getAndroidUrl();
				if(TextUtils.isEmpty(url) || "null".equals(url)){
					return;
				}
				url=url.replace("&amp;", "&").replace("&lt;", "<")
						.replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
				String _groupId_ = getGroupId();
				if(url.contains("%groupid%")){
					url = url.replace("%groupid%", _groupId_);
				}
				if (url.startsWith("intent")) {
					try {
						Intent LaunchIntent = parseLaunchIntent(url);
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(LaunchIntent);
					} catch (Exception e) {
						e.printStackTrace();
						mToastManager.show("找不到跳转的目标软件");
					}
					return;
				}
				if (!(url.contains("%token%") || url.contains("%smartid%")))
				{
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
				} else if (TextUtils.isEmpty(gc.getGroupId())) {
					mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, gc.getUserId(), url,"", "viewclick");
				} else {
					GroupApp gApp = new GroupApp();
					gApp.setmId(gc.getGroupAppId());
					gApp.setKey(url);
					gApp.setName(gc.getmGroupAppName());
					mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
				}
			}
		} else if (nViewId == R.id.goUrl_imageButton || nViewId == R.id.image_linearlayout || nViewId == R.id.text_linearlayout || nViewId == R.id.html_linearlayout) {
			GCMessage mMessag = (GCMessage) m;
			mMessageAdapter.notifyDataSetChanged();
			String _groupId_ = getGroupId();

			if (_groupId_ != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("domain", mMessag.getGroupAppId());
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("domain", mMessag.getGroupAppId());
				Appsee.addEvent("ContentView", appsee_value);
			}

			if (getServiceNumberId() != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				appsee_value.put("key", "default");
				Appsee.addEvent("ContentView", appsee_value);
			}

			String url = mMessag.getExtString2(0);
			if (TextUtils.isEmpty(url))
			{
				mToastManager.show("该资讯只能在PC端查看");
				return;
			}

			if (url.endsWith(".myurl=android")) {
				url = url.substring(0, url.lastIndexOf("."));
				if(!url.startsWith("http://") && !url.startsWith("https://")){
					if (url.startsWith("intent")) {
						try {
							Intent LaunchIntent = parseLaunchIntent(url);
							LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(LaunchIntent);
						} catch (Exception e) {
							e.printStackTrace();
							mToastManager.show("找不到跳转的目标软件");
						}
						return;
					}
					openUrl(message, _groupId_, url);
					return;
				}
				openUrl(message, _groupId_, url);
				return;
			}
			openUrl(message, _groupId_, url);
		} else if (nViewId == R.id.btn) {
			if (message.isFromSelf()) {
				int type = message.getType();
				if (type == 5) {
					if (message.isFileUploading()) {
						FileMessageUploadProcessor.getInstance().stopUpload(message);
					} else if (message.isFileDownloading()) {
						FileMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						if (message.isSendSuccess()) {
							FileMessageDownloadProcessor.getInstance().setHandler(mHandler);
							FileMessageDownloadProcessor.getInstance().requestDownload(message,false);

						} else {
							onSendFile(message);
						}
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
			} else {
				int type = message.getType();
				if (type == 5) {
					if (message.isFileDownloading()) {
						FileMessageDownloadProcessor.getInstance().stopDownload(message, false);
					} else {
						FileMessageDownloadProcessor.getInstance().setHandler(mHandler);
						FileMessageDownloadProcessor.getInstance().requestDownload(message, false);
					}
				}
				else if(type == 4){
					if(message.isVideoDownloading()){
						VideoMessageDownloadProcessor.getInstance().stopDownload(message, false);
					}
					else{
						VideoMessageDownloadProcessor.getInstance().requestDownload(message, false);
					}
				}
			}
			redrawMessage(m);
		} else if (nViewId == R.id.msg_common) {
			if (mEditView != null)
				mEditView.hideAllPullUpView(true);
			if(mEditView!=null){
				mEditView.isShowMoreSet = false;
				mEditView.isHide = true;
				mEditView.hideInputMethod();
			}
		} else if (nViewId == R.id.ll_head) {
			GCMessage gc = (GCMessage) m;
			if (getGroupId() != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("domain", gc.getSceneType()+":"+gc.getGroupAppId());
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("domain", gc.getSceneType()+":"+gc.getGroupAppId());
				Appsee.addEvent("ContentView", appsee_value);
			}

			if (getServiceNumberId() != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				  map_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				  appsee_value.put("domain", getServiceNumberName()+":"+getServiceNumberId());
				Appsee.addEvent("ContentView", appsee_value);
			}
			
			CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls
					.getObjectFromString(gc.getExtString(0));
			// 如果是图文消息的话，直接获取第一条
			CompositeMsgItem cmiHead = compositeMsgItem.getCompositeMsgItems().get(0);

			String _groupId_ = getGroupId();
			String url = cmiHead.getAndroidUrl();
			if(!TextUtils.isEmpty(url))
			{
				if (url.startsWith("intent")) {
					try {
						Intent LaunchIntent = parseLaunchIntent(url);
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(LaunchIntent);
					} catch (Exception e) {
						e.printStackTrace();
						mToastManager.show("找不到跳转的目标软件");
					}
					return;
				}
				
				if(url.contains("%groupid%")){
					url = url.replace("%groupid%", _groupId_);
				}

				if (!(url.contains("%token%") || url.contains("%smartid%")))
				{
					boolean isGroup = !TextUtils.isEmpty(gc.getSceneType()) && !"msg".equals(gc.getSceneType());
					if (isGroup) {
						AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
					}else {
						boolean isCanTransfer = isCanTransfer(cmiHead.getUrl(),cmiHead.getAndroidUrl(),cmiHead.getIosUrl());
						if (isCanTransfer) {
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url,"showTransfer");
						} else {
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);

						}
					}

				} else {// 验证token
					if (TextUtils.isEmpty(gc.getGroupAppId())) {
						mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, cmiHead.getMsgUserId(),cmiHead.getMsgUserName(), url, "viewclick");
					} else {
						GroupApp gApp = new GroupApp();
						gApp.setmId(cmiHead.getMsgUserId());
						gApp.setKey(url);
						gApp.setName("");
						mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
					}
				}
			}
			else {
				mToastManager.show("该资讯只能在PC端查看");
			}

		} else if (nViewId == R.id.ivAvatar) {
			if((!TextUtils.isEmpty(m.getSceneType()) && "msg".equals(m.getSceneType()) || TextUtils.isEmpty(m.getSceneType()))) {
				onAvatarClicked(m);
			}
		} else if (nViewId == R.id.ivWarning) {
			onWarningViewClicked(m);
		} else if (nViewId == R.id.viewLook) {

			HistoryChatRecordActivity.launch(this, m.getOtherSideId(),
					m.getFromType(), m.getContent());
		}
	}

	protected void onSendFile(XMessage message) {
		GCMessage m = new GCMessage(message.getId(), 5);
		m.setResendTimes("1");
		onNewMessageEdited(m, true, 0);
		m.setDisplayName(message.getDisplayName());
		m.setFileTagName(message.getFileTagName());
		m.setFileSize(message.getFileSize());
		saveAndSendMessage(m, message);
	}


	private Intent parseLaunchIntent(String uri) throws URISyntaxException {
		Intent intent = Intent.getIntent(uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		return intent;
	}

	private void openUrl(XMessage message, String _groupId_, String url) {
		setTag(message);
		if (url.contains("%groupid%")) {
			url = url.replace("%groupid%", _groupId_);
		}
		if (url.contains("%token%") || url.contains("%smartid%")) {
			String appId = message.getGroupAppId();
			if (TextUtils.isEmpty(appId)) {// appid为空时用userid代替appid
				appId = message.getUserId();
				mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "viewclick");
			} else {
				GroupApp gApp = new GroupApp();
				gApp.setmId(appId);
				gApp.setKey(url);
				gApp.setName("");
				mEventManager.pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
			}
		} else {
			boolean isGroup = !TextUtils.isEmpty(message.getSceneType()) && !"msg".equals(message.getSceneType());
			if (isGroup) {
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
			}else {
				boolean isCanTransfer = isCanTransfer(message.getWebUrl(),message.getAndroidUrl(),message.getIosUrl());
				if (isCanTransfer) {
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url,"showTransfer");
				} else {
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);

				}
			}

		}

		SharedPreferenceManager.getSharedPreferences(this).edit().putBoolean(message.getId(), true).commit();
	}
}
