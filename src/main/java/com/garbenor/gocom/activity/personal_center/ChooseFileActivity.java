/*
 * Lets the user browse files recorded through the DB_ReadFolder event, grouped into six
 * categories, and either pick some to return to the caller or, when opened without the choose
 * flag, delete them in an edit mode. onCreate and refreshData split the loaded items into per-type
 * adapters keyed 1 to 9, and changeSelectFileType fills the list or grid for the chosen category
 * from those adapters. Files added from the system picker, gallery, crop or video chooser are
 * saved through DB_SaveToFolder, put into the matching adapter and selected at once. The keys of
 * mMapChooseFileItemToView are the current selection: OK returns them, and back in edit mode
 * deletes them.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.FileItemAdapter;
import com.garbenor.gocom.adapter.FileTypeAdapter;
import com.garbenor.gocom.adapter.PicFileItemAdapter;
import com.garbenor.gocom.adapter.VideoFileItemAdapter;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ChooseFileActivity extends ChooseBaseActivity
							   implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	/**
	 * value为ArrayList<FileItem>
	 */
	public static final String EXTRA_RETURN_CHOOSE_FILEITEMS = "choose_file_items";
	
	private ListView listViewFileType;
	private ViewSwitcher mViewSwitcher;
	private ListView mListView;
	private GridView mGridView;
	
	private FileItemAdapter mAllAdapter;
	private FileTypeAdapter mFileTypeAdapter;
	
	/**
	 * One adapter per stored file type, keys 1 to 9; types 3 and 4 use the picture and video
	 * adapters shown in the grid, the rest feed the list.
	 */
	private SparseArray<FileItemAdapter> mMapFileTypeToAdapter = new SparseArray<FileItemAdapter>();
	/**
	 * Keys are the currently selected items; OK returns them and edit-mode back deletes them. Each
	 * value is the icon view made in addChooseItem.
	 */
	private HashMap<FileItem,View> mMapChooseFileItemToView = new HashMap<FileItem, View>();
	
	
	private View mViewChooseFromSystemFolder;
	private TextView mTextViewChooseFromSystemFolder;
	
	/**
	 * Set from the "choose" extra, which only launchForResult sets to true; mIsChoose is copied
	 * from it and neither changes afterwards.
	 */
	private boolean bChoose;
	
	private boolean mIsChoose;
	private boolean mIsEdit;
	private TextView mViewTitleRight;
	
	/**
	 * Zero until the first system-folder pick, then generated once and reused so onActivityResult
	 * can recognise the reply.
	 */
	private int mRequestCodeChooseFile;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the choose flag there is nothing to confirm, so the OK bar is hidden and the
		// right title button becomes an edit toggle.
		bChoose = getIntent().getBooleanExtra("choose", false);
		if(!bChoose){
			findViewById(R.id.viewChooseBar).setVisibility(View.GONE);
		}
		mIsChoose = bChoose;
		
		
		mViewTitleRight = (TextView) addButtonInTitleRight(
				mIsChoose?R.string.cancel:R.string.edit);
		
		listViewFileType = (ListView) findViewById(R.id.lv);
		listViewFileType.setDivider(null);
		listViewFileType.setOnItemClickListener(this);
		
		mViewChooseFromSystemFolder = findViewById(R.id.viewChooseFromSystemFolder);
		mViewChooseFromSystemFolder.setOnClickListener(this);
		
		mButtonOK = (Button) findViewById(R.id.btnOK);
		mButtonOK.setOnClickListener(this);
		
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.vs);
		//all office pdf other
		mListView = (ListView) findViewById(R.id.lvLevel2);
		//picture video
		mGridView = (GridView) findViewById(R.id.gv);
		
		mTextViewChooseFromSystemFolder = (TextView) findViewById(R.id.tvChooseFromSystemFolder);
		

		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mGridView.setOnItemClickListener(this);
		
		mAllAdapter = new FileItemAdapter(this, bChoose);
		
		mFileTypeAdapter = new FileTypeAdapter(this);
		
		addAndManageEventListener(EventCode.REFRESH_CHOOSE_FILE);
		
		// An empty list is handed to DB_ReadFolder, and whatever it holds afterwards is spread
		// over the per-type adapters below.
		List<FileItem> listFile = new ArrayList<FileItem>();
	    mEventManager.runEvent(EventCode.DB_ReadFolder,listFile);
		
		mMapFileTypeToAdapter.put(1, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(2, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(3, new PicFileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(4, new VideoFileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(5, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(6, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(7, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(8, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(9, new FileItemAdapter(this, bChoose));
		
		// Every stored item must have a type from 1 to 9, because the SparseArray returns null for
		// any other key and addItem would then fail.
		for(FileItem fi:listFile){
			FileItemAdapter adapter = mMapFileTypeToAdapter.get(fi.getFileType());
			adapter.addItem(fi);
		}
		
		// Six category rows; their positions 0 to 5 are the values changeSelectFileType and
		// onClick test for (all, office, pdf, picture, video, other).
		mFileTypeAdapter.addItem(R.string.choose_file_all);
		mFileTypeAdapter.addItem(R.string.choose_file_office);
		mFileTypeAdapter.addItem(R.string.choose_file_pdf);
		mFileTypeAdapter.addItem(R.string.choose_file_pic);
		mFileTypeAdapter.addItem(R.string.choose_file_video);
		mFileTypeAdapter.addItem(R.string.choose_file_other);
		
		listViewFileType.setAdapter(mFileTypeAdapter);
		changeSelectFileType(0);
	}

	
	@Override
	protected void onDestroy() {
		
		
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
		attribute.mTitleTextStringId = R.string.choose_file;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		final int evtCode = event.getEventCode();
		if(evtCode == EventCode.REFRESH_CHOOSE_FILE){
			refreshData();
		}
		
	}
	private void refreshData(){
		mAllAdapter.clear();
		mFileTypeAdapter.clear();
		// The per-type adapters are replaced, not emptied, so any adapter still attached to the
		// list or grid stops being updated until changeSelectFileType attaches the new one.
		mMapFileTypeToAdapter.clear();
		// Resetting to -1 makes sure the changeSelectFileType(0) call below is not skipped by its
		// same-position guard, so the "All" view is rebuilt from the new data.
		mFileTypeAdapter.setSelectPosition(-1);
		List<FileItem> listFile = new ArrayList<FileItem>();
	    mEventManager.runEvent(EventCode.DB_ReadFolder,listFile);
		
		mMapFileTypeToAdapter.put(1, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(2, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(3, new PicFileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(4, new VideoFileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(5, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(6, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(7, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(8, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(9, new FileItemAdapter(this, bChoose));
		for(FileItem fi:listFile){
			FileItemAdapter adapter = mMapFileTypeToAdapter.get(fi.getFileType());
			adapter.addItem(fi);
		}
		
		mFileTypeAdapter.addItem(R.string.choose_file_all);
		mFileTypeAdapter.addItem(R.string.choose_file_office);
		mFileTypeAdapter.addItem(R.string.choose_file_pdf);
		mFileTypeAdapter.addItem(R.string.choose_file_pic);
		mFileTypeAdapter.addItem(R.string.choose_file_video);
		mFileTypeAdapter.addItem(R.string.choose_file_other);
		
		listViewFileType.setAdapter(mFileTypeAdapter);
		changeSelectFileType(0);
	}
	public static void launchForResult(Activity activity,int requestCode){
		Intent intent = new Intent(activity,ChooseFileActivity.class);
		// Only this entry point sets choose mode; the picked items come back in the result intent
		// under EXTRA_RETURN_CHOOSE_FILEITEMS.
		intent.putExtra("choose", true);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity,ChooseFileActivity.class);
		activity.startActivity(intent);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b = false;
		// The back key finishes the screen directly here instead of being passed on to the
		// superclass key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 监听返回事件
			finish();
			b = true;
		} else {
			b = super.onKeyUp(keyCode, event);
		}
		return b;
	}


	@Override
	protected void onTitleRightButtonClicked(View v) {
		// In choose mode the right button reads "cancel" and simply leaves; otherwise it toggles
		// edit mode, in which the back button is relabelled "delete".
		if(mIsChoose){
			onBackPressed();
		}else{
			mIsEdit = !mIsEdit;
			
			// Every stored adapter shows selection marks while editing; the adapters built fresh
			// for positions 1 and 2 take their mode only when they are created.
			mAllAdapter.setIsChoose(mIsEdit);
			final int size = mMapFileTypeToAdapter.size();
			for(int i = 0;i < size;i++){
				FileItemAdapter adapter = mMapFileTypeToAdapter.valueAt(i);
				adapter.setIsChoose(mIsEdit);
			}
			
			if(mIsEdit){
				mViewTitleRight.setText(R.string.cancel);
				setBackButtonText(R.string.delete);
			}else{
				mViewTitleRight.setText(R.string.edit);
				setBackButtonText(R.string.back);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if(mIsChoose){
			super.onBackPressed();
		}else if(mIsEdit){
			// While editing, the back button acts as "delete": the selected items are removed from
			// storage through DB_DeleteFileItem and from both the combined and per-type adapters,
			// then the toggle below leaves edit mode.
			Collection<FileItem> listSels = mMapChooseFileItemToView.keySet();
			if(listSels.size() > 0){
				mEventManager.runEvent(EventCode.DB_DeleteFileItem, listSels);
				mToastManager.show(R.string.toast_delete_success);
				for(FileItem fi:listSels){
					mAllAdapter.removeItem(fi);
					FileItemAdapter adapter = mMapFileTypeToAdapter.get(fi.getFileType());
					adapter.removeItem(fi);
				}
				// Cleared only after the loop, because listSels is a live view of this map's keys.
				mMapChooseFileItemToView.clear();
			}
			
			onTitleRightButtonClicked(mViewTitleRight);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on the category list switch category; clicks on file entries toggle selection in
		// choose or edit mode and open the file otherwise.
		if(parent.getId() == R.id.lv){
			changeSelectFileType(position);
		}else if(mIsChoose || mIsEdit){
			Object obj = parent.getItemAtPosition(position);
			if(obj != null && obj instanceof FileItem){
				FileItem fi = (FileItem) obj;
				
				if(fi.isSelect()){
					deleteChooseItem(fi);
				}else{
					addChooseItem(fi);
				}
			}
		}else{
			Object obj = parent.getItemAtPosition(position);
			if(obj != null && obj instanceof FileItem){
				FileItem fi = (FileItem) obj;
				// Pictures and videos are opened with fixed "jpg" and "mp4" extensions; other
				// files pass the extension taken from their name, plus the name itself.
				if(fi.getFileType() == 3){
					openFile(fi.getPath(), "jpg", false,"");
				}else if(fi.getFileType() == 4){
					openFile(fi.getPath(), "mp4", false,"");
				}else{
					openFile(fi.getPath(), FileHelper.getFileExt(fi.getName(),""), false, fi.getName());
				}
			}
		}
	}

	protected void changeSelectFileType(int position){
		// Re-selecting the current category does nothing, so the combined list is rebuilt only
		// when position 0 is entered from another position.
		if(mFileTypeAdapter.getSelectPosition() != position){
			mFileTypeAdapter.setSelectPosition(position);
			// Child 0 of the switcher is the list (all, office, pdf, other) and child 1 the grid
			// (picture, video). The system-folder row is hidden for office, pdf and other, since
			// onClick handles only positions 0, 3 and 4.
			if(position == 0){
				mViewSwitcher.setDisplayedChild(0);
				mViewChooseFromSystemFolder.setVisibility(View.VISIBLE);
				mTextViewChooseFromSystemFolder.setText(R.string.choose_from_systemfolder);
			}else if(position == 1 || position == 2 || position == 5){
				mViewSwitcher.setDisplayedChild(0);
				mViewChooseFromSystemFolder.setVisibility(View.GONE);
			}else{
				mViewSwitcher.setDisplayedChild(1);
				mViewChooseFromSystemFolder.setVisibility(View.VISIBLE);
				if (position == 3) {
					mTextViewChooseFromSystemFolder.setText(R.string.choose_picture_from_systemfolder);
				} else {
					mTextViewChooseFromSystemFolder.setText(R.string.choose_video_from_systemfolder);
				}
			}
				
			
			if(position == 0){
				// The list is detached before mAllAdapter is cleared and refilled from all nine
				// type adapters, then attached again.
				mListView.setAdapter(null);
				mAllAdapter.clear();
				final int size = mMapFileTypeToAdapter.size();
				for(int i = 0;i < size;i++){
					FileItemAdapter adapter = mMapFileTypeToAdapter.valueAt(i);
					mAllAdapter.addAll(adapter.getAllItem());
				}
				mListView.setAdapter(mAllAdapter);
			}else if(position == 1){
				mListView.setAdapter(null);
				// Built fresh on every selection from types 1, 6, 7 and 8. Position 2 below is built
				// from type 2.
				FileItemAdapter adapter = new FileItemAdapter(this, bChoose || mIsEdit);
				adapter.addAll(mMapFileTypeToAdapter.get(1).getAllItem());
				adapter.addAll(mMapFileTypeToAdapter.get(6).getAllItem());
				adapter.addAll(mMapFileTypeToAdapter.get(7).getAllItem());
				adapter.addAll(mMapFileTypeToAdapter.get(8).getAllItem());
				mListView.setAdapter(adapter);
			}else if(position == 2){
				mListView.setAdapter(null);
				FileItemAdapter adapter = new FileItemAdapter(this, bChoose || mIsEdit);
				adapter.addAll(mMapFileTypeToAdapter.get(2).getAllItem());
				mListView.setAdapter(adapter);
			}else if(position == 3){
				mGridView.setAdapter(mMapFileTypeToAdapter.get(3));
			}else if(position == 4){
				mGridView.setAdapter(mMapFileTypeToAdapter.get(4));
			}else{
				// Position 5, "other", shows the stored type-5 adapter directly.
				mListView.setAdapter(mMapFileTypeToAdapter.get(5));
			}
		}
		
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		final int id = v.getId();
		if(id == R.id.viewChooseFromSystemFolder){
			// The temporary picture file is deleted first, so a file found at that path in
			// onPictureChooseResult was written during this pick.
			if (mFileTypeAdapter.getSelectPosition() == 3) {
				FileHelper.deleteFile(FilePaths.getChatPictureChooseFilePath());
				launchPictureChoose(true);
			} else if (mFileTypeAdapter.getSelectPosition() == 4) {
				launchVideoChoose();
			} else if (mFileTypeAdapter.getSelectPosition() == 0){
				try {
					if (mRequestCodeChooseFile == 0) {
						mRequestCodeChooseFile = generateRequestCode();
					}
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("application/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(intent, mRequestCodeChooseFile);
				} catch (Exception e) {
				}
			}
		}else if(id == R.id.btnOK){
			long curTime = System.currentTimeMillis();
			// lastTime is updated on every click, so a click counts only when more than 1000 ms
			// have passed since the previous one. Example: clicks at 0, 500 and 1200 ms after a
			// first valid click: the second is ignored, and the third is ignored too, since 1200 −
			// 500 = 700.
			if(curTime - lastTime > 1000){
				if(mMapChooseFileItemToView.size() > 0){
					ArrayList<FileItem> listFileItems = new ArrayList<FileItem>(mMapChooseFileItemToView.keySet());
					boolean isBeyoundSize = false;
					boolean isZeroSize = false;
					long fileSize;
					for (int i = 0;i<listFileItems.size();i++) {
						fileSize = listFileItems.get(i).getFileSize();
						// The limit is the value from getOfflineFileSize parsed as megabytes; for
						// "20" it is 20 × 1024 × 1024 = 20,971,520 bytes, and a file of that size
						// or more rejects the whole selection. The loop stops at the first
						// oversize or empty file, so that item decides which toast appears.
						if (fileSize>=Integer.parseInt(GoComConnection.getOfflineFileSize())*1024L*1024L) {
							isBeyoundSize = true;
							break;
						}else if(fileSize == 0){
							isZeroSize = true;
							break;
						}
					}
					if (isBeyoundSize) {
						
						mToastManager.show("文件大小超过最大限制( "+GoComConnection.getOfflineFileSize()+"M ),已取消上传");
					}else if(isZeroSize){
						mToastManager.show(R.string.filesize_zero);
					}else {
						Intent intent = new Intent();
						intent.putExtra(
								EXTRA_RETURN_CHOOSE_FILEITEMS,
								listFileItems);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					
				}
			}
			lastTime = curTime;
		}
	}
	
	// 上次点击时间
	private long lastTime;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == mRequestCodeChooseFile){
				Uri mUri = data.getData();
				if (mUri != null) {
					File file = null;
					String path = null;
					try {
						// For content URIs the DATA column is queried for a real path. If the
						// cursor is missing or has no row, the method returns and nothing is
						// added.
						if ("content".equals(mUri.getScheme())) {
							// 使用游标查询获取
							Cursor cursor = managedQuery(mUri, new String[] { MediaStore.MediaColumns.DATA },
									null, null, null);
							if (cursor == null)
								return;
							if (!cursor.moveToFirst())
								return;
							// 返回文件的绝对路径
							path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							// 路径不为空
							if (path != null) {
								file = new File(path);
							} else if(CommonUtils.cellphoneIdentityInit() == 1013){
								File externalDir = Environment.getExternalStorageDirectory();  
							    String str = mUri.toString();  
							    str = str.replace("%3A", ":");  
							    str= str.replace("%2F", "/");
							    String[] arr = str.split(":");  
							    String str2 = arr[2];  
							    str2 = Uri.decode(str2);  
							    path = externalDir + "/" + str2;  
							    file = new File(path);
								
							}
						} else {
							// 文件类型的Uri，直接转换为文件
							file = new File(URI.create(mUri.toString()));
							// 直接取出路径
							path = file.getAbsolutePath();
						}
						// The new file is saved, added to both the combined and its type adapter,
						// and selected at once, so it is returned if the user presses OK.
						int fileType = SystemUtils.getFileType(path);
						mEventManager.runEvent(EventCode.DB_SaveToFolder,path,file.getName(),fileType,"","");
						FileItem fi = new FileItem(path, file.getName(), fileType);
						mAllAdapter.addItem(fi);
						FileItemAdapter adapter = mMapFileTypeToAdapter.get(fileType);
						adapter.addItem(fi);
						addChooseItem(fi);
					} catch (Exception e) {
						e.printStackTrace();
						if(mUri!=null&&"content".equals(mUri.getScheme())){
							path = mUri.toString();
							if(path.contains("/storage")){
								String[] str = path.split("/storage");
								path = "/storage"+str[1];
							}
							file = new File(path);
							if(file != null){
								int fileType = SystemUtils.getFileType(path);
								mEventManager.runEvent(EventCode.DB_SaveToFolder,path,file.getName(),fileType,"","");
								FileItem fi = new FileItem(path, file.getName(), fileType);
								mAllAdapter.addItem(fi);
								FileItemAdapter adapter = mMapFileTypeToAdapter.get(fileType);
								adapter.addItem(fi);
								addChooseItem(fi);
							}else{
								mToastManager.show("不支持该格式类型");
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onSetCropExtra(Intent taggedIntent) {
		// Crop output goes to the chat picture path as PNG; onPictureChooseResult reads that file
		// when the crop result has no URI.
		taggedIntent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FilePaths
						.getChatPictureChooseFilePath())));
		taggedIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.PNG.toString());
	}
	@Override
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		if (data != null) {
			 Uri mUri = data.getData();
			// 如果Uri不为空
			if (mUri != null) {
				// 文件类型的Uri，直接取路径
				if(mUri.toString().startsWith("file")){
					String picPath = mUri.getPath();
					String picName = picPath.substring(picPath.lastIndexOf("/") + 1);
					addPhotoFileItem(picPath,picName);
				}else{
					Cursor cursor = managedQuery(mUri, new String[] {
							MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media.DATA }, null, null, null);
					if ((cursor != null) && cursor.moveToFirst()) {
						String picName = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
						String picPath = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Images.Media.DATA));
						addPhotoFileItem(picPath, picName);
					}
				}
			} else {
				// 如果Uri为空
				File file = new File(FilePaths.getChatPictureChooseFilePath());
				// 如果图片存在
				if (file.exists()) {
					addPhotoFileItem(FilePaths.getChatPictureChooseFilePath(),null);
				} else {
						// 获取Bitmap对象
					Object obj = data.getParcelableExtra("data");
					if (obj != null && obj instanceof Bitmap) {
						Bitmap bmp = (Bitmap) obj;
						FileHelper.saveBitmapToFile(FilePaths.getChatPictureChooseFilePath(), bmp);
						addPhotoFileItem(FilePaths.getChatPictureChooseFilePath(),null);
					}
				}
			}
		}
	}
	protected void addPhotoFileItem(String originalPath,String picName){
		// Only the last path component of the name is kept, and an empty name, "." or ".." is
		// replaced by a random UUID, so the copy always lands directly inside the import folder.
		if(!TextUtils.isEmpty(picName)){
			picName = new File(picName).getName();
		}
		if(TextUtils.isEmpty(picName) || ".".equals(picName) || "..".equals(picName)){
			picName = UUID.randomUUID().toString();
		}
		String path = FilePaths.getImportFolderPath()+picName;
		// The picture is copied into the import folder and stored as type 3. It goes only into the
		// picture adapter, so the combined list shows it once position 0 is entered again from
		// another category.
		FileHelper.copyFile(path, originalPath);
		mEventManager.runEvent(EventCode.DB_SaveToFolder,path,picName,3,"","");
		FileItemAdapter adapter = mMapFileTypeToAdapter.get(3);
		FileItem fi = new FileItem(path, picName, 3);
		adapter.addItem(fi);
		addChooseItem(fi);
	}
	@Override
	protected void onVideoChoose(String path,long size) {
		super.onVideoChoose(path,size);
		File file = new File(path);
		// Videos are stored under their original path as type 4, without copying, and are selected
		// immediately.
		mEventManager.runEvent(EventCode.DB_SaveToFolder,path,file.getName(),4,"","");
		FileItemAdapter adapter = mMapFileTypeToAdapter.get(4);
		FileItem fi = new FileItem(path, file.getName(), 4);
		adapter.addItem(fi);
		addChooseItem(fi);
	}




	@Override
	protected void onChooseViewRemoved(Object o) {
		super.onChooseViewRemoved(o);
		if(o instanceof FileItem){
			FileItem fi = (FileItem) o;
			// The base class has already removed the chip, so the map entry is dropped first;
			// deleteChooseItem then finds no view and does not try to remove the chip a second
			// time.
			mMapChooseFileItemToView.remove(fi);
			deleteChooseItem(fi);
		}
		
	}


	protected void addChooseItem(FileItem fileItem){
		fileItem.setSelect(true);
		// Both views are invalidated because the selected item may be on either the list or the
		// grid.
		mListView.invalidateViews();
		mGridView.invalidateViews();
		
		ImageView iv = new ImageView(this);
		// The icon is chosen from the type derived from the file name; the stored type still
		// yields the picture or video icon when the name gives no match for those.
		final int fileType = SystemUtils.getFileType(fileItem.getName());
		if(fileType == 1){
			iv.setImageResource(R.drawable.msg_icon_office);
		}else if(fileType == 2){
			iv.setImageResource(R.drawable.msg_icon_pdf);
		}else if(fileType == 3 || fileItem.getFileType() == 3){
			iv.setImageResource(R.drawable.msg_icon_pic);
		}else if(fileType == 4 || fileItem.getFileType() == 4){
			iv.setImageResource(R.drawable.msg_icon_media);
		}else if(fileType == 6){
			iv.setImageResource(R.drawable.msg_icon_excel);
		}else if(fileType == 8){
			iv.setImageResource(R.drawable.msg_icon_word);
		}else if(fileType == 7){
			iv.setImageResource(R.drawable.msg_icon_ppt);
		}else if(fileType == 9){
			iv.setImageResource(R.drawable.msg_icon_zip);
		}else{
			iv.setImageResource(R.drawable.msg_icon_other);
		}
		
		addChooseView("user");
		mMapChooseFileItemToView.put(fileItem, iv);
	}
	
	protected void deleteChooseItem(FileItem fileItem){
		fileItem.setSelect(false);
		mListView.invalidateViews();
		mGridView.invalidateViews();
		
		// The chooser chip is removed only when the item was actually in the selection, so
		// deselecting an unselected item leaves the bar unchanged.
		View view = mMapChooseFileItemToView.remove(fileItem);
		if(view != null){
			removeChooseView("user");
		}
	}


}
