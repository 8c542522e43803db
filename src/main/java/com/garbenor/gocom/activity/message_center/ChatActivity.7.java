package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageDownloadProcessor;
import com.garbenor.im.messageviewprovider.PhotoViewLeftProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.OpenFileUtils;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;

import java.io.File;
import java.util.Locale;

public class ChatActivity extends GCBaseActivity implements
		XChatEditView.OnEditListener, 
		AbsListView.OnScrollListener, 
		PulldownableListView.OnPullDownListener,
		IMMessageViewProvider.OnViewClickListener,
		AdapterView.OnItemLongClickListener,
		SensorEventListener{
	
	public static boolean photoNeedMaxHeight = false;
	
	private AlertDialog.Builder builder;
	private String fileContent;
	private String fileType;
	
	protected XChatListView mListView;
	protected IMMessageAdapter mMessageAdapter;
	
	protected boolean mIsReaded;
	protected int mFirstReadPosition;
	protected int mLastReadPosition;
	
	protected void handleResult(final AppExtResult result , final AppExt appExt) {
		if (TextUtils.isEmpty(result.getReason())) { 
			if (!TextUtils.isEmpty(result.getContent())) {
				// 优先判断是否为文件
				if (appExt != null && "file".equals(appExt.getMsgType())) {
					new Thread(){
						public void run() {
							super.run();
							try {
								boolean isFileExits = HttpUtils.isFileExits(appExt.getFileUrl());
								if (isFileExits) {
									fileContent = result.getContent();
									fileType = result.getResultType();
									mHandler.sendEmptyMessage(4);
								}else {
									mToastManager.show("该文件链接已经失效");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					
				}else if ("toast".equals(result.getResultType())) {
					mToastManager.show(result.getContent());
				}else if ("text".equals(result.getResultType())) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.dismiss();
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(result.getContent())
					.setPositiveButton(R.string.ok, listener)
					.create().show();
				}else if ("url".equals(result.getResultType())) {
					NetAppWebViewActivity.launch(this, "", result.getContent());
				}
			}else {
				mToastManager.show("无法完成该操作");
			}
		}else {
			mToastManager.show("无法完成该操作");
		}
	}
	
	
	protected String getTransferedUrl(String surl) {
		String url = surl;
		if (!TextUtils.isEmpty(url)) {
			url = url.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'")//先处理带编码的字符串
					.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");//再处理实体的字符串
		}
		return url;
	}
	
	protected String getTransferedUrl02(String surl) {
		String url = surl;
		if (!TextUtils.isEmpty(url)) {
			url = url.replace("&amp;", "&");//取请求地址时 先还原编码
		}
		return url;
	}
	
	protected void onReceiveMessage(XMessage m) {
		photoNeedMaxHeight = true;
		XMessage xmOld = mMessageAdapter.findItem(m.getId());
		if (xmOld == null) {
			XMessage timeM = checkOrCreateTimeMessage(m);
			if (timeM != null) {
				mMessageAdapter.addItem(timeM);
			}
			mMessageAdapter.addItem(m);
			mLastReadPosition ++;
			
			if (!m.isReaded()) {
				m.setReaded(mIsReaded);
			}
			if(m.getType() == 3) {
                PhotoViewLeftProvider.delayTimePhotoLoading = 5000;
				PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
				File file = new File(m.getPhotoFilePath());
				if (!file.exists() ) {
					PhotoMessageDownloadProcessor.getInstance().requestDownload(m,false);
				}
			}else if(m.getType() == 17){
				File file = new File(m.getPhotoFilePath());
				if (!file.exists()) {
					PhotoMessageDownloadProcessor.getInstance().requestDownload(m,false);
				}
			}else if(m.getType() == 2) {
				VoiceMessageDownloadProcessor.getInstance().requestDownload(m);
			}else if (m.getType() == 4) {
				VideoMessageDownloadProcessor.getInstance().requestDownload(m,true);
			}else if (m.getType() == 8) {
				PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
			}else if (m.getType() == 15) {
				PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
			}else if (m.getType() == 11) {
				CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls.getObjectFromString(((GCMessage) m).getExtString(0));
				if (!m.isFromSelf()) {
					for (int i = 0; i < compositeMsgItem.getCompositeMsgItems().size(); i++) {
						CompositeMsgItem cmi = (CompositeMsgItem) compositeMsgItem.getCompositeMsgItems().get(i);
						GCMessage msgTemp = new GCMessage(cmi.getMsgId() , 11);
						msgTemp.setFromSelf(false);
						msgTemp.setUserName(cmi.getMsgUserName());
						msgTemp.setUserId(cmi.getMsgUserId());
						msgTemp.setContent(cmi.getTitle());
						msgTemp.setExtString2(cmi.getImageurl());
						msgTemp.setExtString2Next(cmi.getImageurl());
						if (!msgTemp.isImageFileExists() && !msgTemp.isFileDownloading()) {
							PhotoMessageDownloadProcessor.getInstance().requestItemDownload(msgTemp, m, true);
						}
					}
				}
			}
		}
	}

	@Override
	public void onStartRun(PulldownableListView view) {
		if (mFirstReadPosition >= 0) {
			int nLoadCount = loadOnePage(true,null);
			mListView.setSelection(nLoadCount - 1 + mListView.getHeaderViewsCount());
			mListView.endRun();
		}else {
			mListView.endRun();
		}
	}
	
	private void onFileViewClicked(XMessage m){
		if (!FileMessageDownloadProcessor.getInstance().isDownloading(m) && m.isFileExists()) {
			String ext = FileHelper.getFileExt(m.getDisplayName(),"");
			openFile01(m,m.getFilePath(),ext,m.getDisplayName());
		}
	}
	
	/**打开文件*/
	private void openFile01(XMessage m,String filePath,String extPath,String displayName) {
		String ext = extPath;
		if (ext == null) {
			ext = FileHelper.getFileExt(filePath,"");
		}
		if (!TextUtils.isEmpty(ext)) {
			ext = "." +  ext.toLowerCase(Locale.getDefault());
			try {
				File file = new File(filePath);
				if (!file.exists()) {
					file = new File(m.getBeforeFilePath());
				}
				if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingAudio), ext)) {// 判断Audio
					startActivity(OpenFileUtils.getAudioFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingExcel), ext)) {
					startActivity(OpenFileUtils.getExcelFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingImage), ext)) {
					viewDetailPhoto(m, ext);
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingZip), ext)) {
					Intent intent = new Intent(this,ZipActivity.class);
					intent.putExtra("filePath", filePath);
					intent.putExtra("displayName", displayName);
					startActivity(intent);
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPackage), ext)) {
					startActivity(OpenFileUtils.getApkFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPdf), ext)) {
					startActivity(OpenFileUtils.getPdfFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPPT), ext)) {
					startActivity(OpenFileUtils.getPPTFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingText), ext)) {
					startActivity(OpenFileUtils.getTextFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingVideo), ext)) {
					startActivity(OpenFileUtils.getVideoFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingWebText), ext)) {
					startActivity(OpenFileUtils.getHtmlFileIntent(file));
				}else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingWord), ext)) {
					startActivity(OpenFileUtils.getWordFileIntent(file));
				} else {
					ToastManager.getInstance(getApplicationContext()).show(R.string.toast_cannot_open_file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
