package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.FileItemAdapter;
import com.garbenor.gocom.adapter.FileTypeAdapter;
import com.garbenor.gocom.adapter.PicFileItemAdapter;
import com.garbenor.gocom.adapter.VideoFileItemAdapter;
import com.garbenor.utils.FileHelper;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Lists stored files by type. Launched with "choose" it returns the selected items; otherwise the
 * title button toggles an edit mode whose back action deletes the selection.
 */
public class ChooseFileActivity extends ChooseBaseActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	public final static String EXTRA_RETURN_CHOOSE_FILEITEMS = "choose_file_items";
	
	private SparseArray<FileItemAdapter> mMapFileTypeToAdapter = new SparseArray<FileItemAdapter>();
	private FileTypeAdapter mFileTypeAdapter;
	
	private ListView mListView;
	private GridView mGridView;
	
	private ViewSwitcher mViewSwitcher;
	private View mViewChooseFromSystemFolder;
	private TextView mTextViewChooseFromSystemFolder;
	
	private boolean mIsChoose;
	private boolean mIsEdit;
	
	private TextView mViewTitleRight;
	
	private FileItemAdapter mAllAdapter;//所有文件
	
	/**
	 * The keys are the current selection: btnOK returns them and edit-mode back deletes them.
	 * Lookups rely on FileItem's equals and hashCode.
	 */
	private HashMap<FileItem, View> mMapChooseFileItemToView = new HashMap<FileItem, View>();
	
	private int mRequestCodeChooseFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only launchForResult sets this extra. Without it the choose bar is hidden and the title
		// button starts as edit.
		boolean bChoose = getIntent().getBooleanExtra("choose", false);
		if(!bChoose){
			findViewById(R.id.viewChooseBar).setVisibility(View.GONE);
		}
		
		mIsChoose = bChoose;
		
		mViewTitleRight = (TextView) addButtonInTitleRight(mIsChoose ? R.string.cancel : R.string.edit);
		
		List<FileItem> items = new ArrayList<FileItem>();
		mEventManager.runEvent(EventCode.DB_ReadFolder, items);
		
		// file types: 1 office, 2 pdf/txt, 3 picture, 4 video, 5 other
		mMapFileTypeToAdapter.put(1, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(2, new FileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(3, new PicFileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(4, new VideoFileItemAdapter(this, bChoose));
		mMapFileTypeToAdapter.put(5, new FileItemAdapter(this, bChoose));
		
		mAllAdapter = new FileItemAdapter(this, bChoose);
		
		// getFileType must be 1 to 5. Any other value gets null from the SparseArray, and addItem
		// then throws NullPointerException.
		for(FileItem fi : items){
			FileItemAdapter fiAdapter = mMapFileTypeToAdapter.get(fi.getFileType());
			fiAdapter.addItem(fi);
		}
		
		ListView listViewFileType = (ListView) findViewById(R.id.lv);
		listViewFileType.setDivider(null);
		listViewFileType.setOnItemClickListener(this);
		mFileTypeAdapter = new FileTypeAdapter(this);
		// Insertion order fixes the positions: 0 all, then 1 to 5 equal to the file type keys
		// above. changeSelectFileType and onClick depend on this.
		mFileTypeAdapter.addItem(R.string.choose_file_all);
		mFileTypeAdapter.addItem(R.string.choose_file_office);
		mFileTypeAdapter.addItem(R.string.choose_file_pdf);
		mFileTypeAdapter.addItem(R.string.choose_file_pic);
		mFileTypeAdapter.addItem(R.string.choose_file_video);
		mFileTypeAdapter.addItem(R.string.choose_file_other);
		listViewFileType.setAdapter(mFileTypeAdapter);
		
		mViewChooseFromSystemFolder = findViewById(R.id.viewChooseFromSystemFolder);
		mViewChooseFromSystemFolder.setOnClickListener(this);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.vs);
		mListView = (ListView) findViewById(R.id.lvLevel2);
		mGridView = (GridView) findViewById(R.id.gv);
		mTextViewChooseFromSystemFolder = (TextView) findViewById(R.id.tvChooseFromSystemFolder);
		
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mGridView.setOnItemClickListener(this);
		
		// Shows the "all" list first. This has no effect if position 0 is already the selected
		// position.
		changeSelectFileType(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.choose_file;
	}
	
	public static void launchForResult(Activity activity, int requestCode){
		Intent intent = new Intent(activity, ChooseFileActivity.class);
		intent.putExtra("choose", true);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity, ChooseFileActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bHandle = false;
		// The back key finishes directly without going through onBackPressed, so it never runs the
		// edit-mode delete.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			bHandle = true;
		}else
			bHandle = super.onKeyUp(keyCode, event);
		return bHandle;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		// Outside choose mode the button toggles edit mode. The back button then reads "delete",
		// and onBackPressed performs the deletion.
		if(!mIsChoose){
			mIsEdit = !mIsEdit;
			mAllAdapter.setIsChoose(mIsEdit);
			for(int i=0,count=mMapFileTypeToAdapter.size();i<count;i++){
				FileItemAdapter fiAdapter = mMapFileTypeToAdapter.valueAt(i);
				fiAdapter.setIsChoose(mIsEdit);
			}
			if(mIsEdit){
				mViewTitleRight.setText(R.string.cancel);
				setBackButtonText(R.string.delete);
			}else{
				mViewTitleRight.setText(R.string.edit);
				setBackButtonText(R.string.back);
			}
		}else{
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if(mIsChoose){
			super.onBackPressed();
		}else if(mIsEdit){
			// keySet is a live view of the map, so the event and the loop must use it before
			// clear(). With nothing selected this only leaves edit mode.
			Collection<FileItem> items = mMapChooseFileItemToView.keySet();
			if(items.size() > 0){
				mEventManager.runEvent(EventCode.DB_DeleteFileItem, items);
				mToastManager.show(R.string.toast_delete_success);
				for(FileItem fi : items){
					mAllAdapter.removeItem(fi);
					FileItemAdapter fiAdapter = mMapFileTypeToAdapter.get(fi.getFileType());
					fiAdapter.removeItem(fi);
				}
				mMapChooseFileItemToView.clear();
			}
			// Leaves edit mode by toggling it back.
			onTitleRightButtonClicked(mViewTitleRight);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The type list, the second-level list and the grid all share this listener.
		if(parent.getId() == R.id.lv){
			changeSelectFileType(position);
		}else if(mIsChoose || mIsEdit) {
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
				// Pictures and videos open with a fixed extension; other files use the extension
				// of their name.
				if(fi.getFileType() == 3)
					openFile(fi.getPath(), "jpg");
				else if(fi.getFileType() == 4)
					openFile(fi.getPath(), "mp4");
				else
					openFile(fi.getPath(), FileHelper.getFileExt(fi.getName(), ""));
			}
		}
	}
	
	protected void changeSelectFileType(int position){
		if(mFileTypeAdapter.getSelectPosition() != position){
			mFileTypeAdapter.setSelectPosition(position);
			// Positions 0, 1, 2 and 5 use the list (child 0); 3 and 4 use the grid (child 1),
			// where the system-folder entry is always shown.
			if(position == 0 || position == 1
					|| position == 2
					|| position == 5){
				mViewSwitcher.setDisplayedChild(0);
				if(position == 0){
					mViewChooseFromSystemFolder.setVisibility(View.VISIBLE);
					mTextViewChooseFromSystemFolder.setText(R.string.choose_from_systemfolder);
				}else{
					mViewChooseFromSystemFolder.setVisibility(View.GONE);
				}
			}else{
				mViewSwitcher.setDisplayedChild(1);
				mViewChooseFromSystemFolder.setVisibility(View.VISIBLE);
				if(position == 3){
					mTextViewChooseFromSystemFolder.setText(R.string.choose_picture_from_systemfolder);
				}else{
					mTextViewChooseFromSystemFolder.setText(R.string.choose_video_from_systemfolder);
				}
			}
			if(position == 0){
				mListView.setAdapter(null);//mAllAdapter还要复用，所以要先清空
				// The "all" list is rebuilt from the type adapters each time it is shown, so items
				// added only to a type adapter appear here next time.
				mAllAdapter.clear();
				for(int i=0,count=mMapFileTypeToAdapter.size();i<count;i++){
					FileItemAdapter fiAdapter = mMapFileTypeToAdapter.valueAt(i);
					mAllAdapter.addAll(fiAdapter.getAllItem());
				}
				mListView.setAdapter(mAllAdapter);
			}else{
				if(position == 1){
					mListView.setAdapter(mMapFileTypeToAdapter.get(1));
				}else if(position == 2){
					mListView.setAdapter(mMapFileTypeToAdapter.get(2));
				}else if(position == 3){
					mGridView.setAdapter(mMapFileTypeToAdapter.get(3));
				}else if(position == 4){
					mGridView.setAdapter(mMapFileTypeToAdapter.get(4));
				}else{
					mListView.setAdapter(mMapFileTypeToAdapter.get(5));
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if(id == R.id.viewChooseFromSystemFolder){
			if(mFileTypeAdapter.getSelectPosition() == 3){
				// Removes the old crop output first, so the exists() check in
				// onPictureChooseResult only sees a new picture.
				FileHelper.deleteFile(FilePaths.getChatPictureChooseFilePath());
				launchPictureChoose();
			}else if(mFileTypeAdapter.getSelectPosition() == 4){
				launchVideoChoose();
			}else if(mFileTypeAdapter.getSelectPosition() == 0){
				try {
					// Generated once and reused, so onActivityResult can recognise the reply. 0
					// means not yet generated.
					if(mRequestCodeChooseFile == 0)
						mRequestCodeChooseFile = generateRequestCode();
					Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
					intent.setType("application/*");  
					intent.addCategory(Intent.CATEGORY_OPENABLE);  
					startActivityForResult(intent, mRequestCodeChooseFile);
				} catch (Exception e) {
				}
			}
		}else if(id == R.id.btnOK){
			// OK does nothing while the selection is empty.
			if(mMapChooseFileItemToView.size() > 0){
				Intent intent = new Intent();
				ArrayList<FileItem> items = new ArrayList<FileItem>(mMapChooseFileItemToView.keySet());
				intent.putExtra(EXTRA_RETURN_CHOOSE_FILEITEMS, items);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}  
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == mRequestCodeChooseFile){
				try {
					Uri uri = data.getData();
					if(uri != null){
						String path = null;
						File file;
						// Content URIs are resolved through their "_data" column, and a result
						// with no row is ignored. Other URIs are turned into a File directly.
						if("content".equals(uri.getScheme())){
							Cursor cursor = managedQuery(uri, new String[]   
			                        {"_data"}, null, null, null);  
							if(cursor != null && cursor.moveToFirst()){
								path = cursor.getString(cursor.getColumnIndex("_data"));
								file = new File(path);
							}else
								return;
						}else{
							file = new File(URI.create(uri.toString()));  
		                 path = file.getAbsolutePath();  
						}
						
						String extName = FileHelper.getFileExt(path, "");
						// Only "pdf" and "txt" give type 2. Everything else picked here, office
						// documents included, is stored as type 5.
						int fileType = 5;
						if("pdf".equals(extName) || "txt".equals(extName)){
							fileType = 2;
						}
						
						// The picked file is recorded at its original path and is not copied.
						String savePath = path;
						
						mEventManager.runEvent(EventCode.DB_SaveToFolder, savePath, file.getName(), fileType);
						FileItem fi = new FileItem(savePath, file.getName(), fileType);
						// Also added to mAllAdapter because this picker is only launched from
						// position 0, where mAllAdapter is the adapter on screen.
						mAllAdapter.addItem(fi);
						FileItemAdapter fiAdapter = mMapFileTypeToAdapter.get(fileType);
						fiAdapter.addItem(fi);
						addChooseItem(fi);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mToastManager.show("不支持该格式类型");
				}
			}
		}
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		intent.putExtra("output", Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
	}
	
	@Override
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		if(data != null){
			Uri uri = data.getData();
			if(uri != null){
				// The picture may arrive as a URI, as the crop output file, or as an inline "data"
				// bitmap. They are tried in that order.
				Cursor cursor = managedQuery(uri, new String[]{"_display_name","_data"}, null, null, null);
				if(cursor != null && cursor.moveToFirst()){
					String name = cursor.getString(cursor.getColumnIndex("_display_name"));
					String path = cursor.getString(cursor.getColumnIndex("_data"));
					addPhotoFileItem(path, name);
				}
			}else{
				File file = new File(FilePaths.getChatPictureChooseFilePath());
				if(file.exists()){
					addPhotoFileItem(FilePaths.getChatPictureChooseFilePath(), null);
				}else{
					Parcelable obj = data.getParcelableExtra("data");
					if(obj != null && obj instanceof Bitmap){
						Bitmap bmp = (Bitmap) obj;
						FileHelper.saveBitmapToFile(FilePaths.getChatPictureChooseFilePath(), bmp);
						addPhotoFileItem(FilePaths.getChatPictureChooseFilePath(), null);
					}
				}
			}
		}
	}
	
	protected void addPhotoFileItem(String path, String name){
		// Without a display name a random UUID is used, so the copy has no extension.
		if(name != null)
			name = new File(name).getName();
		if(TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name))
			name = UUID.randomUUID().toString();
		// The name is appended to the import folder path with no separator added.
		String filePath = FilePaths.getImportFolderPath() + name;
		FileHelper.copyFile(filePath, path);
		mEventManager.runEvent(EventCode.DB_SaveToFolder, filePath, name, 3);
		FileItemAdapter fiAdapter = mMapFileTypeToAdapter.get(3);
		FileItem fileItem = new FileItem(filePath, name, 3);
		fiAdapter.addItem(fileItem);
		addChooseItem(fileItem);
	}
	
	@Override
	protected void onVideoChoose(String videoPath, long length) {
		super.onVideoChoose(videoPath, length);
		File file = new File(videoPath);
		String name = file.getName();
		mEventManager.runEvent(EventCode.DB_SaveToFolder, videoPath, name, 4);
		FileItemAdapter fiAdapter = mMapFileTypeToAdapter.get(4);
		FileItem fileItem = new FileItem(videoPath, name, 4);
		fiAdapter.addItem(fileItem);
		addChooseItem(fileItem);
	}
	
	@Override
	protected void onChooseViewRemoved(Object obj) {
		super.onChooseViewRemoved(obj);
		if(obj instanceof FileItem){
			FileItem fi = (FileItem) obj;
			// The entry is removed first, so deleteChooseItem finds no view and does not remove
			// the already removed view a second time.
			mMapChooseFileItemToView.remove(fi);
			deleteChooseItem(fi);
		}
	}
	
	protected void addChooseItem(FileItem fileItem){
		fileItem.setSelect(true);
		// Redraws visible cells in both views so the new selection state shows.
		mListView.invalidateViews();
		mGridView.invalidateViews();
		ImageView iv = new ImageView(this);
		int fileType = fileItem.getFileType();
		// A type outside 1 to 5 gets an ImageView with no image.
		if(fileType == 1){
			iv.setImageResource(R.drawable.select_bar_office);
		}else if(fileType == 2){
			iv.setImageResource(R.drawable.select_bar_pdf);
		}else if(fileType == 3){
			iv.setImageResource(R.drawable.select_bar_pic);
		}else if(fileType == 4){
			iv.setImageResource(R.drawable.select_bar_media);
		}else if(fileType == 5){
			iv.setImageResource(R.drawable.select_bar_other);
		}
		addChooseView(iv, fileItem);
		// Keeps the icon so deleteChooseItem can remove it from the choose bar.
		mMapChooseFileItemToView.put(fileItem, iv);
	}
	
	protected void deleteChooseItem(FileItem fileItem){
		fileItem.setSelect(false);
		mListView.invalidateViews();
		mGridView.invalidateViews();
		View v = mMapChooseFileItemToView.remove(fileItem);
		if(v != null){
			removeChooseView(v);
		}
	}
}
