/*
 * Shows one group's shared files as a paged list, opens files already on disk and downloads the
 * rest. Pages are requested through the event manager with an offset and a page size of 15, and
 * the results come back in onEventRunEnd, which appends them, adds per-day date headers and
 * decides whether loading more is allowed. A long press records the chosen file and the one after
 * it; the context menu then offers deletion only to a group manager or the file's sender. The
 * manager flag is kept current by group-info events, and downloads still running when the screen
 * closes are saved in shared preferences.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.adapter.GrpFileListAdapter;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GrpFile;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.im.messageprocessor.GroupFileListDownloadProcessor;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.custom_listview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupFileListActivity extends GCBaseActivity implements
GrpFileListAdapter.OnChildViewClickListener, AdapterView.OnItemLongClickListener, XListView.IXListViewListener{
	private static final int MENU_DELETE_GROUPFILE_MESSAGE = 1;
	private final static int PAGE_COUNT = 15;
	private List<GrpFile> fileList;
	/**
	 * Every file whose download control was tapped is added here, including ones that were only
	 * opened; onDestroy scans it for downloads still in progress.
	 */
	private List<GrpFile> donwnloadFileList;//下载队列临时存储
	private ProgressBar proBar;
	private XListView mListView;
	private static GrpFileListAdapter mAdapter;
	private String grpId = "";
	private String grpName = "";
	private boolean isManager = false;//自己是否为该组管理员
	/**
	 * Offset sent with each page request: it grows by the size of each non-empty page and drops by
	 * one for each deleted file, so later pages still line up with the server's list.
	 */
	private int startIndex = 0;
	/**
	 * Size of the latest non-empty page, or 0 after an empty one; a value of 15 means more pages
	 * may exist.
	 */
	private int returnPageCount = 0;
	private LinearLayout noResult;//结果列表为空时
	/**
	 * Date label of the last header that was set; it is kept across pages so a page that continues
	 * the same day does not repeat the header.
	 */
	private String lastDateType = "";
	private GrpFile grpFile;//选中的文件
	private GrpFile nextGroupFile;//选中文件的下一个文件对象
	/**
	 * Handed to the download processor in downloadFile; a message with what == 1 shows the failure
	 * toast. Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 下载失败
				mToastManager.show(R.string.file_downloading_failed);
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		grpId = getIntent().getStringExtra("id");
		grpName = getIntent().getStringExtra("name");
		mListView = (XListView) findViewById(R.id.lv_grpfile);
		mListView.setDivider(null);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemLongClickListener(this);
		registerForContextMenu(mListView);
		mEventManager.addEventListener(EventCode.GET_GROUPFILE_LIST, this,false);
		mEventManager.addEventListener(EventCode.IM_GetGroupInfo, this,false);
		mEventManager.addEventListener(EventCode.DELETE_GROUPFILE, this,false);
		mEventManager.addEventListener(EventCode.GROUP_MANAGER_CHANGED, this,false);
		mEventManager.addEventListener(EventCode.DB_SaveToFolder, this,false);
		mEventManager.addEventListener(EventCode.DOWNLOAD_GROUPFILE, this,false);
		noResult = (LinearLayout) findViewById(R.id.fileList_empty);
		// Each instance of this screen gets its own adapter. It is bound to this group and
		// cleared before the first page is requested.
		mAdapter = new GrpFileListAdapter(this);
		mAdapter.setId(grpId);
		mAdapter.setOnChildViewClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setPullLoadEnable(false);
		this.donwnloadFileList = new ArrayList<GrpFile>();
		mAdapter.clear();
		// Both requests finish in onEventRunEnd: the file list fills the adapter and the group
		// info sets isManager.
		if (SystemUtils.isNetworkAvailable(this)) {
			mEventManager.pushEvent(EventCode.GET_GROUPFILE_LIST, grpId, startIndex, PAGE_COUNT);
			mEventManager.pushEvent(EventCode.IM_GetGroupInfo, grpId);
		} else {
			mToastManager.show(R.string.filelist_getfailed);
		}
		proBar = (ProgressBar) findViewById(R.id.pro_bar);
		proBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
		attribute.mTitleTextStringId = R.string.group_file;
	}
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if (viewId == R.id.ll_download && item instanceof GrpFile) {
			GrpFile grpClickFile = (GrpFile)item;
			donwnloadFileList.add(grpClickFile);
			String ext =  "";
			String fileTag = grpClickFile.getFileTag();
			// Keeps the text after the last dot, so a tag "a.b.JPG" gives "JPG"; a tag with no dot
			// leaves ext empty, and openGrpListFile then does nothing.
			if (fileTag.contains(".")) {
				ext = fileTag.substring(fileTag.lastIndexOf(".") + 1);
			}
			String downloadUrl ="";
			String url = grpClickFile.getUrl();
			//当url未写入数据库或为空时
			if (TextUtils.isEmpty(url)) {
				url = GoComConnection.httpAndPort;
			}
			if (!TextUtils.isEmpty(url) && url.startsWith("https")) {
				downloadUrl = url + "/groupfile/" + grpClickFile.getFileTag();
			}else {
				downloadUrl = "http://" + url + "/groupfile/" + grpClickFile.getFileTag();
			}
			String filePath = IMFilePathManager.getInstance().getGrpFileListPath(grpClickFile.getFileTag(), grpId, grpClickFile.getFileName(), grpClickFile.getFileMsgId());
			File file = new File(filePath);
			// The file is opened only when its length equals the recorded size and it is not being
			// downloaded; a size that cannot be parsed gives -1, which no file length matches, so
			// that case falls through.
			if (file.exists() && file.length()==parseFileSize(grpClickFile.getFileSize()) && !grpClickFile.isDownLoading()) {
				openGrpListFile(filePath, ext, downloadUrl, grpClickFile.getFileName());
			} else {
				// 旧路径下存在文件时直接打开，否则下载
				String oldPath = IMFilePathManager.getInstance().getGrpFileListPathById(grpId, grpClickFile.getFileMsgId());
				File oldFile = new File(oldPath);
				if (oldFile.exists()) {
					openFile(oldPath, ext, false, "");
				} else {
					downloadFile(grpClickFile);
				}
			}
		}
	}
	/**
	 * Returns -1 for a null or non-numeric size, since Long.parseLong throws NumberFormatException
	 * for both.
	 */
	private static long parseFileSize(String size) {
		try {
			return Long.parseLong(size);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	private void downloadFile(GrpFile grpClickFile) {
		// A file that is already downloading is left alone, so repeated taps do not start a second
		// request.
		if (grpClickFile.isDownLoading()) {
		} else {
			mAdapter.notifyDataSetChanged();
			// The handler is set before the request so that a failure in this download shows its
			// toast on this screen.
			GroupFileListDownloadProcessor.getInstance().setHandler(mHandler);
			GroupFileListDownloadProcessor.getInstance().requestDownload(grpClickFile);
		}
	}
	private void openGrpListFile(String filePath, String ext, String downloadUrl, String dispalyName){
		if(!TextUtils.isEmpty(ext)){
			// The extension is lower-cased with a dot added, so "JPG" becomes ".jpg", before it is
			// matched against the image-ending array.
			ext = "." + ext.toLowerCase(Locale.ROOT);
			
			try{
				boolean isImg =  SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingImage), ext);
				if (isImg) {
					openPhoto(filePath, downloadUrl);
				} else {
					openFile(filePath, ext, true, dispalyName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Opens the viewer with one-element lists holding the saved path and the download url,
	 * starting at index 0 of a count of 1.
	 */
	private void openPhoto(String filePath, String url){
		ArrayList<String> strDownloadUrlList = new ArrayList<String>();  
		ArrayList<String> strFileSavePathList = new ArrayList<String>();  
		strFileSavePathList.add(filePath);
		strDownloadUrlList.add(url);  
		ShowChatPhotosActivity.launch(GroupFileListActivity.this, 0, 1,strDownloadUrlList, strFileSavePathList, true);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes the item one before the pressed position as the selected file and the item at the
		// pressed position as the next one. If that lookup throws, nextGroupFile is set to null.
		grpFile = (GrpFile) mAdapter.getItem(position-1);
		try {
			nextGroupFile = (GrpFile)mAdapter.getItem(position);
		} catch (Exception e) {
			e.printStackTrace();
			nextGroupFile = null;
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		//群管理员和发布者具有删除权限
		if (isManager || GCApplication.getLocalUser().equals(grpFile.getFrom())) {
			 menu.add(0, MENU_DELETE_GROUPFILE_MESSAGE, 0, R.string.delete_grpfile);
		}
        
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_GROUPFILE_MESSAGE:
			if (grpFile != null) {
				if (SystemUtils.isNetworkAvailable(this)) {
					// Permission is checked again here as well as when the menu is built; the
					// deletion result arrives as a DELETE_GROUPFILE event.
					if (isManager || GCApplication.getLocalUser().equals(grpFile.getFrom())) {
						String fromId = grpFile.getFrom();
						String fromName = grpFile.getFromName();
						String msgId = grpFile.getFileMsgId();
						mEventManager.pushEvent(EventCode.DELETE_GROUPFILE, fromId, fromName, grpId, msgId);
					}else {
						mToastManager.show(R.string.file_delete_reject);
					}
				} else {
					mToastManager.show(R.string.toast_network_disconnect);
				}
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		final int code = event.getEventCode();
		if (code == EventCode.GET_GROUPFILE_LIST) {
			proBar.setVisibility(View.GONE);
			onLoad();
			//防止重复处理同一事件
			if (!event.isHaveBeenRun()) {
				if (event.isSuccess()) {
					fileList = (List<GrpFile>) event.getReturnParamAtIndex(0);
					if (fileList != null) {
						if (fileList.size() > 0) {
							noResult.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							//给每天的第一个文件添加时间节点
							for (int i = 0; i < fileList.size(); i++) {
								// Only the first file of each day gets a date label. For upload
								// times on days A, A, B the labels are A, empty, B.
								String dateType = DateUtils.getGroupFileTimeShow(Long.parseLong(DateUtils.stringtoLong(fileList.get(i).getUpTime())));
								if (!lastDateType.equals(dateType)) {
									fileList.get(i).setFileDateText(dateType);
									lastDateType = dateType;
								}
							}
							mAdapter.addAll(fileList);
							returnPageCount = fileList.size();
							startIndex += fileList.size();
						}else {
							returnPageCount = 0;
							// An empty first page means the group has no files, so the empty view
							// replaces the list; an empty later page keeps what is shown.
							if (startIndex == 0) {//代表该组的文件为空时显示界面
								noResult.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}
						}
						//不满一页时没有加载更多
						if (returnPageCount < PAGE_COUNT) {
							mListView.setPullLoadEnable(false);
						}else {
							mListView.setPullLoadEnable(true);
						}
					}else {//得到数据若为null时的提示
						mToastManager.show(R.string.filelist_getfailed);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					mToastManager.show(R.string.filelist_getfailed);
				}
				event.setHaveBeenRun(true);
			}
		}else if (code == EventCode.DELETE_GROUPFILE) {
			if (event.isSuccess()) {
				if (grpFile != null) {
					// When the deleted file carried a date header and the next file has none, the
					// header moves to the next file so that day keeps its label.
					if (!TextUtils.isEmpty(grpFile.getFileDateText())
							&& nextGroupFile != null && TextUtils.isEmpty(nextGroupFile.getFileDateText())) {
						nextGroupFile.setFileDateText(grpFile.getFileDateText());
					}
					mAdapter.removeItem(grpFile);
					// The server list also lost one item, so the offset drops by one before
					// autoLoadMore may ask for the next page.
					startIndex-- ;
					autoLoadMore();
					if (mAdapter.getCount() == 0) {//列表为空
						noResult.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
					}else {
						noResult.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
				}
			}else {
				mToastManager.show(R.string.toast_delete_fail);
			}
		}else if (code == EventCode.IM_GetGroupInfo) {
			String id = (String)event.getParamAtIndex(0);
			if (grpId.equals(id)) {
				Group group = (Group) event.getReturnParamAtIndex(0);
				if (group != null) {
					// A null group or a non-manager result clears the flag, so deleting rights are
					// granted only after a positive reply for this group.
					if (group.isManager()) {
						isManager = true;
					}else {
						isManager = false;
					}
				}else {
					isManager = false;
				}
			}
		}else if (code == EventCode.GROUP_MANAGER_CHANGED)
		{
			// Asks for the group info again; the IM_GetGroupInfo branch above then updates
			// isManager.
			mEventManager.pushEvent(EventCode.IM_GetGroupInfo, grpId);
		}else if (code == EventCode.DOWNLOAD_GROUPFILE) {
			GrpFile groupFile = (GrpFile)event.getParamAtIndex(0);
			boolean isInview = mAdapter.isGrpFileViewVisible(groupFile);
			// The list is refreshed only when the finished file's row is currently visible.
			if (isInview) {// 该现实区存在下载完的文件
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	//自动加载更多
	private void autoLoadMore() {
		// After a deletion, another page is fetched only if the last page was full and the
		// remaining rows no longer overflow the screen.
		if (returnPageCount == PAGE_COUNT && !isFullScreen()) {
			if (SystemUtils.isNetworkAvailable(this)) {
				mEventManager.pushEvent(EventCode.GET_GROUPFILE_LIST, grpId, startIndex, PAGE_COUNT);
			}else {
				mToastManager.show(R.string.toast_network_disconnect);
			}
		}
	}
	
	// 一屏是否能显示完全部内容
	private boolean isFullScreen() {
		boolean result = false;
		// Returns true when the list has more rows than are visible, e.g. 20 rows with positions 0
		// to 9 visible gives 20 > 10.
		if (mListView.getCount() > mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void onRefresh() {}
	
	@Override
	public void onLoadMore() {
		//如果服务器返回条数小于请求的条数时不去请求服务器
		if (returnPageCount < PAGE_COUNT) {
			 onLoad();
		}else {
			mEventManager.pushEvent(EventCode.GET_GROUPFILE_LIST, grpId, startIndex, PAGE_COUNT);
		}
	}
	
	/**
	 * 停止加载更多
	 */
	private void onLoad() {
		mListView.stopLoadMore();
	}
	
	public static void launch(Activity activity,String id,String name) {
		Intent it = new Intent(activity, GroupFileListActivity.class);
		it.putExtra("id", id);
		it.putExtra("name", name);
		// With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing instance of this screen
		// in the task are cleared.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//被挂起的下载放入共享键值中
		if (donwnloadFileList.size() > 0) {
			for (GrpFile gf : donwnloadFileList) {
				if (gf.isDownLoading()) {
					SharedPreferenceManager.getSharedPreferences(this).edit().putBoolean(gf.getId(), true).commit();
				}
			}
		}
		// Removes each of the six listeners added in onCreate.
		this.removeEventListener(EventCode.GET_GROUPFILE_LIST);
		this.removeEventListener(EventCode.IM_GetGroupInfo);
		this.removeEventListener(EventCode.DELETE_GROUPFILE);
		this.removeEventListener(EventCode.GROUP_MANAGER_CHANGED);
		this.removeEventListener(EventCode.DB_SaveToFolder);
		this.removeEventListener(EventCode.DOWNLOAD_GROUPFILE);
	}
	
}
