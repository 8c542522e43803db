package com.garbenor.gocom.activity.message_center;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.activity.personal_center.PersonalInformationActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;

import java.io.File;
import java.util.ArrayList;

/*------------------------------------------------------------------------------
 **     Description:
 **      聊天界面
 **
 **------------------------------------------------------------------------------
 */
public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener, AbsListView.OnScrollListener,
		PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener,
		AdapterView.OnItemLongClickListener, SensorEventListener{

	protected void onVoiceContentViewClicked(XMessage m) {
		// Own voice messages ignore clicks while uploading. A failed upload only tags the message,
		// and nothing else happens.
		if(m.isFromSelf()){		
			if(m.isVoiceUploading() == false){
				if(m.isUploadSuccess()){
					if(m.isVoiceFileExists()){
						if(VoicePlayProcessor.getInstance().isPlaying(m)){
							VoicePlayProcessor.getInstance().stop();
						}else{
							VoicePlayProcessor.getInstance().play(m);
						}
					}else{
						// If external storage is unavailable, the click does nothing.
						if(XApplication.checkExternalStorageAvailable()){
							VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
						}
					}
				}else{
					setTag(m);
				}
			}
		}else{
			// Clicks on received voice messages are ignored while a download is in progress.
			if(VoiceMessageDownloadProcessor.getInstance().isDownloading(m) == false){
				if(m.isVoiceFileExists()){
					if(VoicePlayProcessor.getInstance().isPlaying(m)){
						VoicePlayProcessor.getInstance().stop();
					}else{
						VoicePlayProcessor.getInstance().play(m);
					}
				}else{
					if(XApplication.checkExternalStorageAvailable()){
						VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
						// The message is redrawn right after the request so its list item is
						// refreshed.
						redrawMessage(m);
					}
				}
			}
		}
	}
	
	protected void onPhotoContentViewClicked(XMessage m) {
		if(m.isFromSelf()){
			if(PhotoMessageUploadProcessor.getInstance().isUploading(m) == false){
				if(m.isUploadSuccess()){
					if(m.isPhotoFileExists()){
						viewDetailPhoto(m, null);
					}else{
						if(m.isThumbPhotoFileExists()){
							BitmapFactory.Options op = new BitmapFactory.Options();
							// The decoded bitmap is discarded; decoding here only tests whether
							// the cached thumbnail is readable. A null result means the file
							// cannot be decoded, so it is fetched again.
							SystemUtils.computeSampleSize(op, 100, 10000);
							Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(),op);
							if(bmp == null){
								// The thumbnail is always re-requested, but the full photo is
								// requested only when its file is absent on disk.
								PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
								File file = new File(m.getPhotoFilePath());
								if(!file.exists()){
									PhotoMessageDownloadProcessor.getInstance().requestDownload(m, false);
								}
							}else{
								viewDetailPhoto(m, null);
							}
						}else if(m.isThumbPhotoDownloading() == false){
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
							File file = new File(m.getPhotoFilePath());
							if(!file.exists()){
								PhotoMessageDownloadProcessor.getInstance().requestDownload(m, false);
							}
						}
					}
				}else{
					// When the upload is not successful, the message is tagged and shown from its
					// local file. The two lists are parallel one-entry lists, with an empty
					// download URL paired with the local save path.
					setTag(m);
					ArrayList<String> strDownloadUrlList = new ArrayList<String>();
					strDownloadUrlList.add("");
					ArrayList<String> strFileSavePathList = new ArrayList<String>();
					String url = m.getPhotoFilePath();
					strFileSavePathList.add(url);
					ShowChatPhotosActivity.launch(this, 0, 1, strDownloadUrlList, strFileSavePathList, false);
				}
			}
		}else{
			if(m.isThumbPhotoDownloading() == false){
				if(m.isThumbPhotoFileExists()){
					BitmapFactory.Options op = new BitmapFactory.Options();
					SystemUtils.computeSampleSize(op, 100, 10000);
					Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(),op);
					if(bmp == null){
						PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
						File file = new File(m.getPhotoFilePath());
						if(!file.exists()){
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m, false);
						}
						redrawMessage(m);
					}else{
						viewDetailPhoto(m, null);
					}
				}else{
					// A received photo with no thumbnail file opens the detail view directly,
					// without requesting a download.
					viewDetailPhoto(m, null);
				}
			}
		}
	}

	protected void onVideoContentViewClicked(XMessage xm) {
		if(xm.isFromSelf()){
			if(xm.isVideoUploading() == false){
				if(xm.isUploadSuccess()){
					viewVideo(xm);
				}else{
					setTag(xm);
				}
			}
		}else{
			// Video clicks are ignored while the thumbnail or the video itself is downloading.
			if(xm.isVideoThumbDownloading() == false){
				if(xm.isVideoThumbFileExists()){
					if(xm.isVideoDownloading() == false){
						if(xm.isVideoFileExists()){
							viewVideo(xm);
						}else{
							VideoMessageDownloadProcessor.getInstance().requestDownload(xm, false);
							redrawMessage(xm);
						}
					}
				}else{
					// The thumbnail is requested first. The video file is requested on a later
					// click, once the thumbnail exists.
					VideoMessageDownloadProcessor.getInstance().requestDownload(xm, true);
					redrawMessage(xm);
				}
			}
		}
	}
	
	protected void onFileContentViewClicked(XMessage m) {
		// A file message opens only when its file exists and no download is running; otherwise the
		// click has no effect.
		if(FileMessageDownloadProcessor.getInstance().isDownloading(m) == false){
			if(m.isFileExists()){
				// The extension comes from the display name, not from the stored file path.
				String ext = FileHelper.getFileExt(m.getDisplayName(),"");
				openFile(m.getFilePath(), ext,false,"");
			}
		}
	}
	
	protected void onAvatarClicked(XMessage m) {
		if(m.isFromSelf()){
			PersonalInformationActivity.launch(this);
		}else{
			launchUserDetails(m.getUserId(), m.getUserName());
		}
	}
	
	protected void onWarningViewClicked(XMessage m) {
		if(m.isFromSelf()){
			if(m.isSendSuccess() == false){
				// The resend dialog id is generated once on first use and reused after that.
				if(mDialogIdReSend == 0){
					mDialogIdReSend = generateDialogId();
				}
				setTag(m);
				showDialog(mDialogIdReSend);
			}
		}
	}
	
	private XMessage m;
	private int mDialogIdReSend;
	public boolean isSelfInGroup = false;
	//记录当前的对象
	private CompositeMsgItem compositeItem = null;

	/*LongClick事件*/
	//拦截了整个listview的长按事件
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		Object object = parent.getItemAtPosition(position);
		if (null != object && object instanceof XMessage) {
			XMessage xm = (XMessage) object;
			// A long click on a type 0 message is consumed without showing a menu.
			if(xm.getType() == 0){
				return true;
			}
			setTag(object);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, xm);
		}
		// After the popup is shown, false is returned, so the long click is not reported as
		// consumed.
		return false;
	}
	
	// 拦截某一个view的长按事件
	@Override
	public boolean onViewLongClicked(XMessage message, int nViewId, View view,
			Object obj) {
		try {
			// A null obj casts without error and clears compositeItem. A non-null obj of another
			// type throws, and the catch path leaves compositeItem holding the value from an
			// earlier long click. onContextMenu reads that field for type 11.
			this.compositeItem = (CompositeMsgItem)obj;
			setTag(message);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, message);
		} catch (ClassCastException e) {
			setTag(message);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, message);
		}

		return true;
	}
	
	private ContextMenuManager contextMenuManager;
	@Override
	public boolean onViewLongClicked(XMessage message, int nViewId, View view, int type) {
		boolean result = false;
		switch (nViewId) {
		// A long click on the avatar shows no menu and returns false.
		case R.id.ivAvatar:
			break;
		default:
			setTag(message);
			contextMenuManager = new ContextMenuManager(ChatActivity.this);
			onContextMenu(contextMenuManager);
			createPopupWindowForMenu(ChatActivity.this, view, contextMenuManager, message);
			result = true;
			break;
		}
		return result;
	}

	private PopupWindow popupWindow;
	
	public static boolean tagOfNotClick = false;
	public void createPopupWindowForMenu(Context context, View anchorView, final ContextMenuManager menuManager,XMessage xm){
		ArrayList<ContextMenuModel> contextMenuModels = menuManager.getmList();
		int size = contextMenuModels.size();
		View view = View.inflate(this, R.layout.popupwindow_menu, null);
		int popuWidth;
		// Each menu item is 50dp wide, and the width is capped at 6 columns. For example, 4 items
		// give 200dp, and 8 items give 300dp laid out in two rows.
		if(size<6){
			popuWidth = size * CommonUtils.dip2px(ChatActivity.this, 50);
		}else{
			popuWidth = CommonUtils.dip2px(ChatActivity.this, 50) * 6;
		}
		popupWindow = new PopupWindow(view, popuWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);

		if(xm.isFromSelf()){
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_right));
		}else{
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_left));
		}
		
		GridView gridView = (GridView) view.findViewById(R.id.menu_gridview);
		// More than 12 items means more than two rows, so the grid height is fixed at 120dp.
		if(size > 12){
			int height = CommonUtils.dip2px(ChatActivity.this, 120);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height); 
			gridView.setLayoutParams(layoutParams);
		}
		if(size <6) {
			gridView.setNumColumns(size);
		}else{
			gridView.setNumColumns(6);
		}
		
		gridView.setAdapter(new MenuGridAdapter(contextMenuModels));
		popupWindow.setFocusable(true);
		// 设置点外部的时候可以返回
		popupWindow.setOutsideTouchable(true);
		int[] location = new int[2];
		// 获取View在屏幕中的位置
		anchorView.getLocationOnScreen(location);
		float yNow=location[1];//获取pop显示按钮所在的位置
		int height = anchorView.getHeight();
		int weight = anchorView.getWidth();
		int[] screenWH = CommonUtils.getScreenWH(this);
		int screenHeight = screenWH[1];
		int screenWidth = screenWH[0];
		int dip2px = CommonUtils.dip2px(this, 50);
		int numX;
		int numY = 0;
		//在屏幕的上部还是屏幕下部显示menu popuWindow
		if(yNow < (screenHeight*0.25)){//表示在上边
			if(size<=6){
				numY=CommonUtils.dip2px(ChatActivity.this, 10);
				if(xm.isFromSelf()){
					numX=screenWidth-(CommonUtils.dip2px(this, 20)+popuWidth);
				}else{
					if(size==3){
						numX =CommonUtils.dip2px(this, 100);
					}else if(size==4){
						numX =CommonUtils.dip2px(this, 60);
					}else if(size==5){
						numX =CommonUtils.dip2px(this, 25);
					}else{
						numX =CommonUtils.dip2px(this, 25);
					}
				}
			}else if(size>6 && size<=12){
				numY=CommonUtils.dip2px(ChatActivity.this, 10);
				if(xm.isFromSelf()){
					numX=CommonUtils.dip2px(this, 25);
				}else{
					numX =CommonUtils.dip2px(this, 25);
				}
			}else{
				numY=CommonUtils.dip2px(ChatActivity.this, 10);
				numX =CommonUtils.dip2px(this, 25);
			}
			//表示在上边显示不全，应该换成左边的小箭头
			if(height>screenHeight/2){
				
				if(xm.isFromSelf()){
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_right));
				}else{
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_left));
				}
				popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, numX, 450);
			}else{
				//上边显示
				if(xm.isFromSelf()){
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_right));
				}else{
					popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_90_left));
				}
				popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, numX, location[1]+height+numY);
			}
		}else{
			if(size<=6){
				// Otherwise the menu is placed above the anchor. The offset grows with the row
				// count: 60dp, 120dp, or 150dp.
				numY=CommonUtils.dip2px(ChatActivity.this, 60);
			}else if(size>6 && size<=12){
				numY=CommonUtils.dip2px(ChatActivity.this, 120);
			}else if(size>12){
				numY=CommonUtils.dip2px(ChatActivity.this, 150);
			}
			if(xm.isFromSelf()){
				//屏幕宽度-(30dp+测量的宽度)
				numX=screenWidth-(CommonUtils.dip2px(ChatActivity.this, 30)+popuWidth);
			}else{
				if(size<=3){
					numX=CommonUtils.dip2px(this, 80);
				}else if(size==4){
					numX =CommonUtils.dip2px(this, 60);
				}else if(size==5){
					numX =CommonUtils.dip2px(this, 25);
				}else{
					numX =CommonUtils.dip2px(this, 25);
				}
			}
			anchorView.getLocationOnScreen(location);//显示的是底部数据
			popupWindow.showAtLocation(anchorView, 
					Gravity.NO_GRAVITY, numX, location[1] - numY);
		}
	}
	
	public void onContextMenu(ContextMenuManager menu){
		// This static flag is set to true every time a menu is built, and nothing in this method
		// sets it back.
		this.tagOfNotClick = true;
		Object tag = getTag();
		if(tag!=null && tag instanceof XMessage){
			XMessage m = (XMessage)tag;
			//文本
			if(m.getType() == 1){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					menu.add(0,2,0,R.string.copy_message);
					if(isSelfInGroup){
						if(m.isFromSelf()){
							if(m.isSendSuccess()){
								menu.addSubMenu(0,5,0, R.string.import_msg);
							} 
						}else {
							menu.addSubMenu(0,5,0, R.string.import_msg);
						}
					}
					menu.addSubMenu(0,0,0,R.string.intransit_message);
					if(isShowRevoke(m)){
						menu.addSubMenu(0,4,0,R.string.revoke_message);
					}
				}
			}
			//photo
			else if(m.getType() == 3){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					menu.addSubMenu(0,0,0,R.string.intransit_message);
					if(isShowRevoke(m)){
						menu.addSubMenu(0,4,0,R.string.revoke_message);
					}
				}
			}
			else if(m.getType() == 17){
				menu.addSubMenu(0,0,0,R.string.intransit_message);
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4,0,R.string.revoke_message);
				}
			}
			//语音
			else if(m.getType() == 2){
				// The option offered is the opposite of the current mode: earphone mode offers the
				// speaker, and otherwise the earphone is offered.
				boolean isEarPhoneMode = (Boolean) SharedPreferenceManager.getSPValue(
						"is_earphone_mode", "is_earphone_mode", false);
				if(isEarPhoneMode){
					menu.addSubMenu(0,9, 0, R.string.speaker);
				}else{
					menu.addSubMenu(0,8, 0, R.string.earphone);
				}
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					if(isShowRevoke(m)){
						menu.addSubMenu(0,4, 0, R.string.revoke_message);
					}
				}
			}
			//video
			else if(m.getType() == 4){
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4, 0, R.string.revoke_message);
				}
			}
			else if(m.getType() == 15){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					
					if(isCanTransfer(m.getWebUrl(), m.getAndroidUrl(), m.getIosUrl())){
						menu.addSubMenu(0,0,0,R.string.intransit_message);	
					}
					
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4,0,R.string.revoke_message);
				}
			}
			//链接
			else if(m.getType() == 11){
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					if(compositeItem != null){
						if(isCanTransfer(compositeItem.getUrl(), compositeItem.getAndroidUrl(), compositeItem.getIosUrl())){
							menu.addSubMenu(0,0,0,R.string.intransit_message);
						}
					}
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4,0,R.string.revoke_message);
				}
			}
			else if(m.getType() == 20){
				menu.addSubMenu(0,0,0,R.string.intransit_message);
				if(!m.isFromSelf()){
					menu.addSubMenu(0, 7, 0, R.string.add_emotion);
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4,0,R.string.revoke_message);
				}
			}
			//文件 
			else if(m.getType() == 5){
				// Forwarding is offered only when the file already exists on disk.
				File file = new File(m.getFilePath());
				if(file.exists()){
					menu.addSubMenu(0,0,0,R.string.intransit_message);
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4,0,R.string.revoke_message);
				}
			}
			else if(m.getType() == 9 || m.getType() == 8 || m.getType() == 7){
				setFrom(m);
				if(TextUtils.isEmpty(m.getSceneType()) || "msg".equals(m.getSceneType())){
					if(isCanTransfer(m.getWebUrl(), m.getAndroidUrl(), m.getIosUrl())){
						menu.addSubMenu(0,0,0,R.string.intransit_message);
					}
				}
				if(isShowRevoke(m)){
					menu.addSubMenu(0,4,0,R.string.revoke_message);
				}
			}
			
			// Delete is added for every type except 0, 16, 10, and 12.
			if(m.getType() != 0 && m.getType() != 16 && m.getType() != 10 &&
					m.getType() != 12){
				menu.add(0,1,0,R.string.deletemessage);
			}
			if(m.getType() == 1){
				// Reply requires three things. The group id must be empty or present in the group
				// cache. The sender must be from type 2, or from type 1 with a user id containing
				// "@". The message must be received, or sent by self and sent successfully.
				if((TextUtils.isEmpty(m.getGroupId()) || GCIMSystem.mMapCacheGroupId.containsKey(m.getGroupId())) && 
						(m.getFromType() == 2 || (m.getFromType() == 1 && m.getUserId().contains("@"))) &&
						(!m.isFromSelf() || (m.isFromSelf() && m.isSendSuccess()))){
					menu.addSubMenu(0,12,0,R.string.answer_text);
				}
			}
			
			// The preference is stored as a string. Only the exact value "true" shows the item,
			// and the empty default hides it.
			String isWorkPlaceOpened = (String) SharedPreferenceManager.getSPValue("is_workpalce_opened", "", "");
			boolean isWorkPlaceOpenedBool = "true".equals(isWorkPlaceOpened) ? true:false;
			if(isWorkPlaceOpenedBool && (((m.getFromType()==1 && m.getUserId().contains("@")) || m.getFromType() == 2)))
				menu.add(0,6,0,"工具");

			showExpandItem(m,menu);
		}
	}
	/**
	 * Types not listed here add no expand items.
	 */
	private void showExpandItem(XMessage m,ContextMenuManager menu){
		if(m.getType() == 1){
			setExpandType("text", menu, m,"");
		}else if(m.getType() == 3){
			setExpandType("image", menu, m, "pic");
		}else if(m.getType() == 2){
			setExpandType("voice", menu, m,"");
		}else if(m.getType() == 4){
			setExpandType("video", menu, m,"");
		}else if(m.getType() == 5){
			setExpandType("file", menu, m,"");
		}else if(m.getType() == 15 || m.getType() == 12 || m.getType() == 11 
				|| m.getType() == 8 || m.getType() == 7
				|| m.getType() == 9 || m.getType() == 11){
			setExpandType("link", menu, m,"");
		}
	}
}
