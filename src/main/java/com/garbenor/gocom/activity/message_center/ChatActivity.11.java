package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.EditExpressionActivity;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.improtocol.Btns;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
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
import com.garbenor.im.messageviewprovider.PhotoViewLeftProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener, AbsListView.OnScrollListener,
        PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener,
        AdapterView.OnItemLongClickListener, SensorEventListener {

    protected IMMessageAdapter mMessageAdapter;
	
	private boolean imageUploadTag = false;
	
	protected XChatListView mListView;
	protected XChatEditView mEditView;
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    }
    
    protected void onDeleteMessage(XMessage m,boolean isResend) {
        if (m.getType() == 3) {
            if (m.isThumbPhotoDownloading()) {
                PhotoMessageDownloadProcessor.getInstance().stopDownload(m,true);
            }
            if (m.isPhotoUploading()) {
                PhotoMessageUploadProcessor.getInstance().stopUpload(m);
            }

            // On resend the local photo and thumbnail stay on disk; only a plain delete removes
            // them.
            if(!isResend){
                FileHelper.deleteFile(m.getPhotoFilePath());
                FileHelper.deleteFile(m.getThumbPhotoFilePath());
            }
            

        }else if(m.getType() == 17){
			if(!isResend){
				FileHelper.deleteFile(m.getPhotoFilePath());
			}
			
		}else if (m.getType() == 2) {
			if (VoicePlayProcessor.getInstance().isPlaying(m)) {
				VoicePlayProcessor.getInstance().stop();
			}
			if (m.isVoiceDownloading()) {
				VoiceMessageDownloadProcessor.getInstance().stopDownload(m);
			}
			if (m.isVoiceUploading()) {
				VoiceMessageUploadProcessor.getInstance().stopUpload(m);
			}
			
			if(!isResend){
				FileHelper.deleteFile(m.getVoiceFilePath());
			}
		}	else if (m.getType() == 4) {
            if (m.isVideoDownloading()) {
                VideoMessageDownloadProcessor.getInstance().stopDownload(m, false);
            }
            if (m.isVideoUploading()) {
                VideoMessageUploadProcessor.getInstance().stopUpload(m);
            }
            
            // A received video's file is deleted even on resend; a video sent by this user keeps
            // its file.
            if(!m.isFromSelf()){
                FileHelper.deleteFile(m.getVideoFilePath());
            }
            
            if(!isResend){
                FileHelper.deleteFile(m.getVideoThumbFilePath());
            }
        }else if (m.getType() == 5) {
            if (m.isFileDownloading()) {
                FileMessageDownloadProcessor.getInstance().stopDownload(m, false);
            }
            if (m.isFileUploading()) {
                FileMessageUploadProcessor.getInstance().stopUpload(m);
            }

            if(!isResend){
                FileHelper.deleteFile(m.getFilePath());
                FileHelper.deleteFile(m.getBeforeFilePath());
                // The file-item record is removed by the same path that was just deleted from
                // disk.
                mEventManager.runEvent(EventCode.DB_DeleteFileItem,null,m.getFilePath());
            }
        }
        //小应用图片
        else if(m.getType() == 8){
            if (m.isThumbPhotoDownloading()) {
                PhotoMessageDownloadProcessor.getInstance().stopDownload(m,true);
            }
            
            // Types 8 and 15 delete their image even when isResend is true.
            FileHelper.deleteFile(m.getImagePath());
        }
        //小应用无图
        else if(m.getType() == 15){
            if (m.isThumbPhotoDownloading()) {
                PhotoMessageDownloadProcessor.getInstance().stopDownload(m,true);
            }
            
            FileHelper.deleteFile(m.getImagePath());
        }
        // 如果删除消息前一个Item为短时间item，而后一个也是短时间item或没有后一个，那么一并删除
        int nIndex = mMessageAdapter.indexOf(m);
        XMessage lastM = (XMessage) mMessageAdapter.getItem(nIndex-1);
        if(lastM.getType() == 0){
        	boolean bDeleteLast = false;
        	if(mMessageAdapter.getCount() > nIndex + 1){
        		XMessage nextM = (XMessage) mMessageAdapter.getItem(nIndex+1);
        		if(nextM.getType() == 0){
        			bDeleteLast = true;
        		}
        	}else{
        		bDeleteLast = true;
        	}
        	if(bDeleteLast){
        		// Removing the earlier separator shifts the message down one place, so nIndex must
        		// drop by one before the message itself is removed.
        		mMessageAdapter.removeItem(nIndex-1);
        		nIndex--;
        	}
        }
        
        mMessageAdapter.removeItem(nIndex);
    }

	private AlertDialog alertDialog;


	protected String getContextMenuTitle(XMessage message){
        return String.valueOf(mTextViewTitle.getText());
    }

	public static class ChatAttribute {
		public String mFromId;
		public int mIdListView = R.id.lv; // 设定了ListView的id，实用于一页中含有多个ListView的情境（设定不同ListView的id即可）
	}

	private PopupWindow popupWindow;

	public boolean isExitExt(String localPath){
		String[] array = localPath.split(".");
		return array.length-1!=3;
	}
	/**
	 * Drops messages whose download URL, or thumbnail path when there is no URL, contains ".gif".
	 * Scanning stops at the first message with neither, so entries after it are kept unchecked.
	 */
	private void filterGif(List<XMessage> listPhotosMessage) {
		Iterator<XMessage> it = listPhotosMessage.iterator();
		while (it.hasNext()) {
			XMessage message = it.next();
			String url = message.getPhotoDownloadUrl();
			if (url == null) {
				url = message.getThumbPhotoFilePath();
			}
			if (url == null) {
				break;
			}
			if (url.contains(".gif")) {
				it.remove();
			}
		}
	}

	protected void viewDetailPhoto(XMessage m,String ext){
		String photoFilePath=m.getPhotoDownloadUrl();
		// When the download URL contains ".gif", nothing is opened.
		if (TextUtils.isEmpty(photoFilePath)||!photoFilePath.contains(".gif")){
			List<XMessage> listPhotosMessage = new ArrayList<XMessage>();
			String id = null;
			// Types 1 and 5 are keyed by user id and type 2 by group id; any other type leaves id
			// null and falls through to the single-item branches below.
			if(m.getFromType() == 1){
				id = m.getUserId();
			}else if(m.getFromType() == 2){
				id = m.getGroupId();
			}else if(m.getFromType() == 5){
				id = m.getUserId();
			}
			ArrayList<String> strDownloadUrlList = new ArrayList<String>();
			ArrayList<String> strFileSavePathList = new ArrayList<String>();
			if(!TextUtils.isEmpty(id))
			{
				DBReadMessageParam param = new DBReadMessageParam(id, m.getFromType());
				param.mMessages = listPhotosMessage;
				// The list is filtered right after runEvent returns, so it is read as already
				// filled by this call.
				mEventManager.runEvent(EventCode.DB_ReadPhotosMessage, param);
				// 过滤掉gif图片
				filterGif(listPhotosMessage);
				if(m.getType() == 5){
					String path = m.getFilePath();
					File file = new File(path);
					if(!file.exists()){
						path = m.getBeforeFilePath();
					}
					strFileSavePathList.add(path);
					String filePath = m.getFileDownloadUrl();
					// The extension is appended only outside group apps, and only when the
					// lowercased URL does not already contain it; for example ".../abc" with
					// ".pdf" becomes ".../abc.pdf".
					if(TextUtils.isEmpty(m.getGroupAppId()) && !TextUtils.isEmpty(ext)){
						if(!filePath.toLowerCase().contains(ext))
							filePath += ext;
					}
					strDownloadUrlList.add(filePath);
					ShowChatPhotosActivity.launch(this, 0, 1, strDownloadUrlList,strFileSavePathList,true);
				}else{
					// Save paths get one entry per message, an empty string for non-photo types;
					// in the "msg" scene or with no scene, download URLs are added only for type
					// 3, in any other scene for every message.
					for (int i = 0; i < listPhotosMessage.size(); i++){
						String path = "";
						if (listPhotosMessage.get(i).getType() == 3)
						{
							path = listPhotosMessage.get(i).getPhotoFilePath();
							File file = new File(path);
							if(!file.exists()){
								path = listPhotosMessage.get(i).getThumbPhotoFilePath();
							}
						}
						strFileSavePathList.add(path);
						if(m.getFromType() == 5){
							String url = listPhotosMessage.get(i).getPhotoDownloadUrl();
							strDownloadUrlList.add(url);
						}else if(!TextUtils.isEmpty(m.getSceneType())&&"msg".equals(m.getSceneType())||TextUtils.isEmpty(m.getSceneType())){
							if(listPhotosMessage.get(i).getType() == 3){
								strDownloadUrlList.add(listPhotosMessage.get(i).getPhotoDownloadUrl());
							}
						}else{
							String url = listPhotosMessage.get(i).getPhotoDownloadUrl();
							strDownloadUrlList.add(url);
						}
					}
					// The viewer opens at m's position in the filtered list.
					ShowChatPhotosActivity.launch(this, listPhotosMessage.indexOf(m), listPhotosMessage.size(), strDownloadUrlList,strFileSavePathList,false);
					}
			} else if (m.getType() == 5){
				String path = m.getFilePath();
				File file = new File(path);
				if(!file.exists()){
					path = m.getBeforeFilePath();
				}
				strFileSavePathList.add(path);
				String filePath = m.getFileDownloadUrl();
				strDownloadUrlList.add(filePath);
				ShowChatPhotosActivity.launch(this, 0, 1,strDownloadUrlList,strFileSavePathList, true);
			}else{
				String path = m.getPhotoFilePath();
				File file = new File(path);
				if(!file.exists()){
					path = m.getThumbPhotoFilePath();
				}
				strFileSavePathList.add(path);
				String url = m.getPhotoDownloadUrl();
				strDownloadUrlList.add(url);
				ShowChatPhotosActivity.launch(this, 0, 1,strDownloadUrlList,strFileSavePathList, false);
			}
		}
	}

	/**
	 * Strips from the last dot, but only when ".jpg" or ".png" occurs anywhere in the name;
	 * "pic.png" becomes "pic", "a.txt" is returned unchanged.
	 */
	public String getUrlNoEx(String filename) {
		if(filename == null || filename.length()<=0) {           
			return filename;
		}
		if (filename.contains(".jpg")|| filename.contains(".png")){
			int dot = filename.lastIndexOf('.');
			if ((dot >-1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename; 
	}

	protected void  viewVideo(XMessage m) {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        String ext = FileHelper.getFileExt(m.getDisplayName(), "mp4");
        intent.setDataAndType(Uri.fromFile(new File(m.getVideoFilePath())), "video/"+ext);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            intent.setDataAndType(Uri.fromFile(new File(m.getVideoFilePath())), "video/*");
            try {
                startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    protected void redrawMessage(XMessage m) {
	    // Cleared on every call, even when the message is off screen and no refresh follows.
	    PhotoViewLeftProvider.mNoRefresh = false;
		if (mMessageAdapter.isIMMessageViewVisible(m)) {
			mMessageAdapter.notifyDataSetChanged();
		}
	}

	private AlertDialog showEmotionLimitDialog() {
		// Not cancelable, so only the two buttons close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this).setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setContentView(R.layout.emotion_limit_dialog);
		((TextView)dialog.findViewById(R.id.text_content)).setText("你添加的表情数量已经达到上限，请删除部分表情再试");

		dialog.findViewById(R.id.tips_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also cancels the activity's alertDialog field, which must be set before this
				// button is tapped.
				ChatActivity.this.alertDialog.cancel();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.tips_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, EditExpressionActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		return dialog;
	}
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Fling or idle at the last row loads another page; every other case collapses the input
		// panels and hides the keyboard. Transcript mode is set to normal in all branches.
		if (scrollState == SCROLL_STATE_FLING
				|| scrollState == SCROLL_STATE_IDLE) {
			if (mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				loadOnePage(false, null); // 最下面了，要刷历史
			} else {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				if( mEditView!=null)
				{
	            	mEditView.hideAllPullUpView(true);
	            	mEditView.isShowMoreSet = false;
	            	mEditView.isHide = true;
	            	mEditView.hideInputMethod();
				}
			}
		} else {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			if( mEditView!=null)
			{
            	mEditView.hideAllPullUpView(true);
            	mEditView.isShowMoreSet = false;
            	mEditView.isHide = true;
            	mEditView.hideInputMethod();
			}
		}
	}
	
	public int mUnreadPositionOfWhole ;
	public int countFinishTag = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        int headerViewsCount = mListView.getHeaderViewsCount();
        // The unread index counts messages only, so header views are added; with 2 headers and the
        // first unread at 5, the event fires when row 7 is first visible, and only while
        // countFinishTag is 0.
        int firstPostion= mUnreadPositionOfWhole+headerViewsCount;
        if (countFinishTag == 0 && firstVisibleItem ==firstPostion) {
            // 滚动到首条未读消息时，隐藏未读标记
            mEventManager.pushEvent(EventCode.UNREADMARKGONE);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) { 
		// Saved under the key "imageUpload".
		outState.putSerializable("imageUpload", imageUploadTag); 
		super.onSaveInstanceState(outState); 
	}
	
    private void createPopupWinForMsgTitle(View anchorView) {

        View view=View.inflate(this,R.layout.popupwindow_message, null);

        // The background drawable, focusability and outside-touchable flag together let a tap
        // outside the popup dismiss it.
        final PopupWindow popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        //包括两个布局
        final View popwinmsgGroupLL=view.findViewById(R.id.popwinmsg_groupll);
        final View popupRoot = view.findViewById(R.id.popup_root);


        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
            }
        });
        
        popwinmsgGroupLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
                Intent intent = new Intent() ;
                startActivity(intent);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        // 显示在title的正下方
        popupWindow.showAsDropDown(anchorView);

    }
    
    public void refreshChatEditView(){
    	mEditView=(XChatEditView) this.findViewById(R.id.chatEditView);
    };

	@Override
	public void onStatusMsgButtonClicked(Btns btn,XMessage message) {
		if(SystemUtils.isNetworkAvailable(this)){
			// While the progress dialog is showing, further taps send nothing. Group messages push
			// a membership check before the status event.
			if(!mIsCustomProgressDialogShowing){
				showCustomProgressDialog();
				if(!TextUtils.isEmpty(message.getGroupId())){
					mEventManager.pushEvent(EventCode.IM_IsSelfInGroup,message.getGroupId());
					mEventManager.pushEvent(EventCode.SEND_GROUP_STATUS_EXT, btn, message);
				}else{
					mEventManager.pushEvent(EventCode.SEND_BIZ_STATUS_EXT, btn, message);
				}
			}
		}else{
			mToastManager.show("网络异常 请重试");
		}
	}

	public class MenuGridAdapter extends BaseAdapter {
		private final ArrayList<ContextMenuModel> mContextMenuModels;

		public MenuGridAdapter(ArrayList<ContextMenuModel> contextMenuModels) {
			mContextMenuModels = contextMenuModels;
		}

		@Override
		public int getCount() {
			return mContextMenuModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mContextMenuModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call; convertView is not reused.
			View view = View.inflate(ChatActivity.this, R.layout.item_menugrid, null);
			ImageView menuImage = (ImageView) view.findViewById(R.id.menugrid_image);
			TextView menuText = (TextView) view.findViewById(R.id.menugrid_text);
			final ContextMenuModel contextMenuModel = mContextMenuModels.get(position);
			menuText.setText(contextMenuModel.getTitleRes());
			// 按菜单标题选择图标
			switch (contextMenuModel.getTitleRes()) {
				case "复制":
					menuImage.setImageResource(R.drawable.menu_copy);
					break;
				case "群头条":
					menuImage.setImageResource(R.drawable.menu_toutiao);
					break;
				case "转发":
					menuImage.setImageResource(R.drawable.menu_zhuanfa);
					break;
				case "分享":
					menuImage.setImageResource(R.drawable.menu_share);
					break;
				case "删除":
					menuImage.setImageResource(R.drawable.menu_del);
					break;
				case "回复":
					menuImage.setImageResource(R.drawable.menu_retrieve);
					break;
				case "更多":
					menuImage.setImageResource(R.drawable.men_more);
					break;
				case "g信":
					menuImage.setImageResource(R.drawable.menu_g);
					break;
				case "添加表情":
					menuImage.setImageResource(R.drawable.menu_addface);
					break;
				case "撤回":
					menuImage.setImageResource(R.drawable.menu_cexiao);
					break;
				case "听筒":
					menuImage.setImageResource(R.drawable.earphone_icon);
					break;
				case "扬声器":
					menuImage.setImageResource(R.drawable.speaker_icon);
					break;
				default:
					menuImage.setImageResource(R.drawable.menu_biaoqian);
					break;
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatActivity.this.onContextItemSelected(contextMenuModel);
					// Dismisses the activity's popupWindow field, which must be set while this
					// grid is shown.
					ChatActivity.this.popupWindow.dismiss();
				}
			});
			return view;
		}
	}

}
