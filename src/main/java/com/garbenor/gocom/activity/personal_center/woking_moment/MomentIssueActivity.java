/*
 * Screen for composing and posting a work-circle moment made of text, up to nine photos and a
 * range of groups. Photos arrive from the camera, from PhotoInterfaceActivity (request 998) or
 * from PhotoSelectorActivity. Each route re-broadcasts the whole listPath as
 * SELECT_PHOTO_FROMWORKCICLE, and onEventRunEnd rebuilds the thumbnail list mPhotoList and the
 * path list mPhotoPathList from it. A group choice arrives as SELECT_GROUP and is stored through
 * SharedPreferenceManager under keys prefixed with the local user. The title-right button reads
 * those keys back to check the post and build a GCMoments. It hands that to MomentsManager and
 * closes the screen.
 */
package com.garbenor.gocom.activity.personal_center.woking_moment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.PhotoInterfaceActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.adapter.IssuePhotoAdapter;
import com.garbenor.gocom.adapter.MenuItemAdapter;
import com.garbenor.gocom.im.GCMoments;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.MomentsManager;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.utils.BitMapLRU;
import com.garbenor.utils.BitmapUtil;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.IssueChatEditView;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.sendmorephoto.PhotoModel;
import com.garbenor.view.sendmorephoto.PhotoSelectorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class MomentIssueActivity extends GCBaseActivity implements AdapterView.OnItemLongClickListener,AbsListView.OnScrollListener,
                                                                PulldownableListView.OnPullDownListener,View.OnClickListener,IssueChatEditView.OnIssueEditListener {
	
    /**
     * Menu ids given to MenuItemAdapter; the dialog click handler branches on the row index (0 or
     * 1), not on these ids.
     */
    protected final static int MENUID_PHOTO_CAMERA= 1;
    
    protected final static int MENUID_PHOTO_FILE = 2;
    
    private IssueChatEditView issueEditView;
    private EditText issueEd;
    /**
     * Lazily created through generateDialogId() the first time a photo dialog is needed; 0 means
     * not yet assigned.
     */
    private int mChoosePhotoDialogId;
    private View mViewTitleRight;
    /**
     * Thumbnails (100x100 requests) shown in the grid, rebuilt from listPath on each photo event
     * and recycled in onDestroy.
     */
    private ArrayList<Bitmap> mPhotoList = new ArrayList<Bitmap>(); 
    /**
     * Original file paths of the selected photos, joined with "," into the moment's picture string
     * when posting.
     */
    private ArrayList<String> mPhotoPathList = new ArrayList<String>();
    /**
     * Group ids and names from the last SELECT_GROUP event; used in preference to the stored range
     * when non-empty.
     */
    private ArrayList<String> mGroupIdList = new ArrayList<String>();
    private ArrayList<String> mGroupNameList = new ArrayList<String>();
    
    private GridView mGridView;
    private IssuePhotoAdapter mAdapter;
    /**
     * Groups returned by the last successful IM_GetGroup event; stays null until the first result
     * arrives.
     */
    private Collection<Group> mGroups;
    private static final int TAKE_PICTURE = 0;
    public static final StringBuffer mTextRangeSB = new StringBuffer();
    private Bitmap issueBmp;
    /**
     * Selected photos, capped at nine by onSendPlugin and onActivityResult; the source of truth
     * that thumbnails and paths are rebuilt from.
     */
    private  ArrayList<PhotoModel> listPath = new ArrayList<PhotoModel>();
    /**
     * Output file of the last takePhoto call, read back when the camera returns and when state is
     * saved.
     */
    private String path = "";
    public String APPLICATION_NAME ="myApp"; 
    public String PREF_TEMP_IMAGES="pref_temp_images";
    private String textString;
    private SharedPreferences sp = XApplication.getApplication()
    		.getSharedPreferences("Gocom", Context.MODE_PRIVATE);
    /**
     * Counts onResume calls so the first resume, which follows onCreate, can be told apart from a
     * return from another screen.
     */
    public int count = 0;
    /**
     * Set when the stored rights list contains the entry "9"; lets the range picker open even when
     * the user belongs to no group.
     */
    private boolean ifHaveRights = false;
    /**
     * Registers the photo, group and upload event listeners before pushing IM_GetGroup, so the
     * group list result is received here.
     */
    protected void onCreate(android.os.Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_momentissue);
    
    	mTextViewTitle.setText(getResources().getString(R.string.post));
        mViewTitleRight = addButtonInTitleRight(R.string.issuecircle);
       
        if(issueEditView == null){
            issueEditView = (IssueChatEditView) findViewById(R.id.issueChatEditView);
        }
        issueEditView.setOnIssueEditListener(this);
        issueEd = (EditText) findViewById(R.id.issueed);
        issueEd.setOnClickListener(this);
        issueEditView.showInputMethod();
        mGridView = (GridView) findViewById(R.id.photoGridView);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        initListener();
        addAndManageEventListener(EventCode.SELECT_PHOTO_FROMWORKCICLE);
        addAndManageEventListener(EventCode.SELECT_PHOTO_FROMWORKCICLECHANGE);
        addAndManageEventListener(EventCode.Upload_MomentPhotos);
        addAndManageEventListener(EventCode.SELECT_GROUP);
        addAndManageEventListener(EventCode.IM_GetGroup, true);
        mEventManager.pushEvent(EventCode.IM_GetGroup);
        mEventManager.pushEvent(EventCode.GC_GetKeyWords,GCApplication.getInstance().getKeyVersion());
        // The stored rights string is split on ","; an empty stored value yields one empty entry,
        // which leaves ifHaveRights false.
        String[] rights = ((String)SharedPreferenceManager.getSPValue("rights_encrypt", "rights", "")).split(",");
  	   for(int i=0;i<rights.length;++i)
  	   {
  		   if("9".equals(rights[i])){
  			   ifHaveRights = true;
  			   break;
  		   }
  	   }
        // After recreation, the text is restored and the saved photo list is re-broadcast so
        // onEventRunEnd rebuilds thumbnails and paths.
        if(savedInstanceState != null){
        	String textString = savedInstanceState.getString("textString");
        	if(textString != null){
        		issueEd.setText(textString);
        	}
        	listPath = (ArrayList<PhotoModel>)savedInstanceState.getSerializable("photoUri");
        	mPhotoList = savedInstanceState.getParcelableArrayList("mPhotoList");
        	AndroidEventManager.getInstance().pushEvent(EventCode.SELECT_PHOTO_FROMWORKCICLE,listPath);
        }
      
        
    };
    
    @Override 
    protected void onResume() {
    	super.onResume(); 
    	// The first call leaves count at 1 and skips the refocus below, because onCreate has
    	// already shown the input method.
    	count++;
    	//从其他页面返回且未显示表情面板时，重新聚焦输入框并切换软键盘
    	if(!IssueChatEditView.ifShowExpression && count >1){
        	issueEd.requestFocus();
    		InputMethodManager imm = (InputMethodManager) issueEd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    	// Refreshes the range label, which may have changed in MomentsGroupListActivity while this
    	// screen was paused.
    	issueEditView.updateTextRange();
    	addAndManageEventListener(EventCode.SELECT_GROUP);
    };

	@Override
	public EditText onInitEd() {
        issueEd = (EditText) findViewById(R.id.issueed);
		return issueEd;
	}
    @Override
	public void onSendPlugin(int viewId) {
		if(viewId == R.id.btnAddPhoto){		
			if(getDataSize() >= 9){
			 Toast.makeText(this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
			}else{
				if(mChoosePhotoDialogId == 0){
					mChoosePhotoDialogId = generateDialogId();
				}
				showDialog(mChoosePhotoDialogId);
			}
		}else if(viewId == R.id.tv_range){
			// Requests a fresh group list, but the check below still uses mGroups from the
			// previous result; a null mGroups never blocks.
			mEventManager.pushEvent(EventCode.IM_GetGroup);
			if(mGroups != null && mGroups.size() == 0 && !ifHaveRights){
				mToastManager.show("您没有加入群组，不可发布工作圈");
				return ;
			}
			startActivity(new Intent(this, MomentsGroupListActivity.class));
		}
	}

	@Override
	public void onSendPluginCheck(int viewId, boolean isCheck) {
		
	}
    
	/**
	 * Appends one thumbnail and binds a new adapter over the whole list; rebuilding n photos
	 * creates n adapters in turn.
	 */
	private void setData(Bitmap bmp){
		mPhotoList.add(bmp);
		mAdapter = new IssuePhotoAdapter(this, mPhotoList);
		mGridView.setAdapter(mAdapter);
	    mAdapter.notifyDataSetChanged();		
	}
	
	 @Override  
	    protected void onSetCropExtra(Intent intent) {  
		 	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));//裁剪后图片存储路径  
	    }
	 
	  @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog;
	        if(id == mChoosePhotoDialogId){
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            MenuItemAdapter adapter = new MenuItemAdapter(this);
	            adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_CAMERA, R.string.photograph));
	            adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_FILE, R.string.choose_from_albums));		   
	            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {				
	    			@Override
	                public void onClick(DialogInterface dialog, int which) {
	    				// Row 0 opens PhotoInterfaceActivity with a timestamped .jpg path under
	    				// /myimage; its result comes back as request 998 with a "photoUri" extra.
	    				if(which == 0){//拍照
	    					Intent intent = new Intent(MomentIssueActivity.this,PhotoInterfaceActivity.class);
	        		        File file = new File(Environment.getExternalStorageDirectory() + "/myimage");
	        		        if (!file.exists()) {
	        		            file.mkdir();
	        		        }
	        			    String vFile = Environment.getExternalStorageDirectory()+ "/myimage/"+ String.valueOf(System.currentTimeMillis()) + ".jpg";
	        			    intent.putExtra("filePath", vFile);
	        				startActivityForResult(intent, 998);
	    				}else if(which == 1){//选择本地图片
	    					// Row 1 passes the remaining free slots, e.g. 3 photos already chosen
	    					// gives 9 - 3 = 6.
	    					PhotoSelectorActivity.launch(MomentIssueActivity.this, 9-listPath.size());
	    				}
	    			}
	            });
	            dialog = builder.create();
	        }else{
	            dialog = super.onCreateDialog(id);
	        }
	        return dialog;
	    }
	  
	  @Override
		protected void onTitleRightButtonClicked(View v) {
		    if(!SystemUtils.isNetworkAvailable(this)){
                ToastManager.getInstance(this).show("网络连接错误！");
            }else {
                super.onTitleRightButtonClicked(v);
                // A post is allowed with text only, photos only or both; blank text with no photos
                // is rejected.
                if(TextUtils.isEmpty(issueEd.getText().toString().trim()) && mPhotoPathList.size() <= 0){
                    mToastManager.show(R.string.content_not_null);
                    return;
                }
                // When an iffromgroup marker is stored, a range is required only if that marker is
                // "GroupChatActivity"; with no marker a range is always required.
                if(!TextUtils.isEmpty((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "iffromgroup_encrypt",GCApplication.getLocalUser() + "iffromgroup",""))){
                    if(SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "iffromgroup_encrypt",GCApplication.getLocalUser() + "iffromgroup","").equals("GroupChatActivity")){
                        if(TextUtils.isEmpty((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetextid_encrypt",GCApplication.getLocalUser() + "rangetextid",""))){
                            mToastManager.show(R.string.select_range);
                            return;
                        }
                    }
                }else{
                    if(TextUtils.isEmpty((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetextid_encrypt",GCApplication.getLocalUser() + "rangetextid",""))){
                        mToastManager.show(R.string.select_range);
                        return;
                    }
                }
                if(!CommonUtils.isNetworkAvailable(this)){
                    Toast.makeText(this, R.string.stopping_publish, Toast.LENGTH_SHORT).show();
                    MomentIssueActivity.this.finish();
                }else if(!StringUitls.isContainKeys(issueEd.getText().toString().trim(), GCApplication.getInstance().getKeys())){
                    // The moment id comes from MomentsManager's counter, turned into a string.
                    GCMoments gc = new GCMoments((MomentsManager.getInstance().getMomentIdCount())+"");
                    if(TextUtils.isEmpty((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetextid_encrypt",GCApplication.getLocalUser() + "rangetextid",""))){
                        // With no stored range, a screen opened from a group falls back to the
                        // group id and name passed by launch.
                        if(getIntent().getBooleanExtra("iffromgroup", false))
                        {
                            if(!TextUtils.isEmpty(getIntent().getStringExtra("mgid")) && !TextUtils.isEmpty(getIntent().getStringExtra("mgname"))){
                                mGroupIdList.add(getIntent().getStringExtra("mgid"));
                                mGroupNameList.add(getIntent().getStringExtra("mgname"));
                            }
                        }
                    }
                    // Receiver type starts at "3" and becomes "2" only when the joined names equal
                    // the literal 全公司.
                    gc.setReceiverType("3");
                    gc.setUserId(GCApplication.getLocalUser());
                    gc.setUserName((String)SharedPreferenceManager.getSPValue("truename_encrypt","truename",GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser())));
                    gc.setContent(issueEd.getText().toString().trim());
                    gc.setFromSelf(true);
                    gc.setReleaseTime(System.currentTimeMillis());
                    gc.setUUID(UUID.randomUUID().toString());
                    gc.setSendSuccess(false);
                    gc.setMomentType("1");
                    // In-memory group lists win over stored values; ids are joined with "," and
                    // names with "|||", the same separators used when storing.
                    if(mGroupIdList.size() > 0){
                        String titlePublic = "全公司";
                        if(titlePublic.equals(StringUitls.getStringFromList(mGroupNameList, "|||").toString())){
                            gc.setReceiverType("2");
                        }
                        gc.setReceiverId(StringUitls.getStringFromList(mGroupIdList, ","));
                        gc.setReceiverName(StringUitls.getStringFromList(mGroupNameList, "|||"));
                    }else if(!TextUtils.isEmpty((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetextid_encrypt",GCApplication.getLocalUser() + "rangetextid",""))){
                        String titlePublicPublic = "全公司";
                        if(titlePublicPublic.equals((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetext_encrypt",GCApplication.getLocalUser() + "rangetext",""))){
                            gc.setReceiverType("2");
                        }
                        gc.setReceiverId((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetextid_encrypt",GCApplication.getLocalUser() + "rangetextid",""));
                        gc.setReceiverName((String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "rangetext_encrypt",GCApplication.getLocalUser() + "rangetext",""));
                    }
                    if(mPhotoPathList.size() > 0){
                        gc.setPicUrlString(StringUitls.getStringFromList(mPhotoPathList, ","));
                    }
                    // The start event is pushed before the send task starts, and the screen
                    // finishes right away without waiting for the upload.
                    mEventManager.pushEvent(EventCode.Moment_SendStart,gc);
                    MomentsManager.getInstance().startMomentSendTask(gc);
                    MomentIssueActivity.this.finish();
                }
            }
		}
	  
	  @Override
	    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
	        super.onInitAttribute(ba);
	        ba.mAddBackButton = true;
	    }
	  /**
	   * The caller's class name and the group id, name and flag travel as extras;
	   * onTitleRightButtonClicked reads mgid, mgname and iffromgroup.
	   */
	  public static void launch(Activity activity,String gId,String gName,Boolean ifFromGroupActivity){
		    Intent intent = new Intent(activity, MomentIssueActivity.class);
		    intent.putExtra("classname", activity.getClass().getName());
		    intent.putExtra("mgid", gId);
		    intent.putExtra("mgname", gName);
		    intent.putExtra("iffromgroup",ifFromGroupActivity);
	        activity.startActivity(intent);
	    }
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
			return false;
		}
		@Override
		public void onStartRun(PulldownableListView pullDownableListView) {

		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		@Override
		public void onClick(View v) {
			// Tapping the text field shows the input method again, for example after the
			// expression panel has hidden it.
			switch (v.getId()) {
			case R.id.issueed:
				issueEditView.showInputMethod();
				break;

			default:
				break;
			}
			
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			// Hides the input method whenever the screen leaves the foreground; onResume brings it
			// back after the first resume.
			issueEditView.hideInputMethod();
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Recycles every thumbnail plus the last bitmaps held in BitmapUtil.bmp and
			// ImageResizer.resultBitmap, skipping those already recycled.
			if(mPhotoList.size() > 0){
				for(int i = 0 ; i < mPhotoList.size(); i++){
					if(!mPhotoList.get(i).isRecycled()){
						mPhotoList.get(i).recycle();
					}
				}
			}
			if(BitmapUtil.bmp != null){
				if(!BitmapUtil.bmp.isRecycled()){
					BitmapUtil.bmp.recycle();
				}
			}
			if(ImageResizer.resultBitmap != null){
				if(!ImageResizer.resultBitmap.isRecycled()){
					ImageResizer.resultBitmap.recycle();
				}
			}
			if(issueBmp != null){
				if(!issueBmp.isRecycled()){
					issueBmp.recycle();
				}
			}
		}
		
		@Override
		public void onEventRunEnd(Event event) {
			super.onEventRunEnd(event);
			int nCode = event.getEventCode();
			// Merges the incoming list into listPath, then rebuilds all thumbnails and paths from
			// scratch.
			if(nCode == EventCode.SELECT_PHOTO_FROMWORKCICLE){
				ArrayList<PhotoModel> listPathTemp = (ArrayList<PhotoModel>) event.getParams()[0];
				//在前一个页面点击添加照片 不清空原有添加照片，多次点击添加照片不会添加重复图片
				for(PhotoModel pm:listPathTemp){
					// Duplicates are judged by PhotoModel.equals; e.g. listPath [A,B] plus
					// incoming [B,C] gives [A,B,C]. When the incoming list is listPath itself,
					// nothing is added and only the rebuild runs.
					if(!listPath.contains(pm)){
						listPath.add(pm);
					}
				}
				issueBmp = null;
				mPhotoPathList.clear();
				mPhotoList.clear();//如果不清空图片显示不了
				for(int i = 0;i< listPath.size() ; i++){
					// A path is recorded even when no thumbnail could be created, so the path list
					// can be longer than the grid.
					issueBmp = BitMapLRU.createBitmap( listPath.get(i).getOriginalPath(),100,100);
					mPhotoPathList.add(listPath.get(i).getOriginalPath());
					 if(issueBmp !=null){
						 setData(issueBmp);
					 }
				}
			}else if(nCode == EventCode.SELECT_PHOTO_FROMWORKCICLECHANGE){
				// Replaces the selection wholesale with the list sent back, for example after
				// photos were removed in the preview.
				listPath = (ArrayList<PhotoModel>) event.getParams()[0];
				issueBmp = null;
				mPhotoList = new ArrayList<Bitmap>(); 
				mPhotoPathList.clear();
				for(int i = 0;i< listPath.size() ; i++){
					issueBmp = BitMapLRU.createBitmap( listPath.get(i).getOriginalPath(),100,100);
					mPhotoPathList.add(listPath.get(i).getOriginalPath());
					if(issueBmp !=null){
						setData(issueBmp);
					}
				}
				// With no photos setData is never called, so the old adapter must be detached here
				// to empty the grid.
				if(listPath.size() == 0){
					mGridView.setAdapter(null);
				}
			}else if(nCode == EventCode.SELECT_GROUP)
			{
				// Display text joins names with ","; ids are stored with a trailing comma, e.g.
				// [a,b] becomes "a,b,", and names with "|||", e.g. "x|||y".
				mGroupIdList = (ArrayList<String>) event.getParams()[0];
				mGroupNameList = (ArrayList<String>) event.getParams()[1];
				if(mGroupNameList != null && mGroupNameList.size() !=0){
					if(mGroupNameList.size() > 1){
						boolean bFirst = true;
						StringBuilder sb = new StringBuilder();
						for(String string : mGroupNameList)
						{
							if(bFirst)
							{
								sb.append(string);
								bFirst = false;
								continue;
							}
							sb.append(",").append(string);
						}
						issueEditView.setRangeText(sb.toString());
					}else{
						issueEditView.setRangeText(mGroupNameList.get(0));
					}
					StringBuilder sbBuilderId = new StringBuilder();
					for(int i = 0; i < mGroupIdList.size();i++){
						sbBuilderId.append(mGroupIdList.get(i)).append(",");
					}
					SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "rangetextid_encrypt", sbBuilderId.toString());
					StringBuilder sbBuilderName = new StringBuilder();
					for(int i = 0; i < mGroupNameList.size();i++){
						if(i == mGroupNameList.size()-1){
							sbBuilderName.append(mGroupNameList.get(i));
						}else{
							sbBuilderName.append(mGroupNameList.get(i)).append("|||");
						}
					}
					SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "rangetext_encrypt", sbBuilderName.toString());
				}
			}else if(nCode == EventCode.IM_GetGroup){
				// Failed group requests keep the previous mGroups.
				if(event.isSuccess()){
					mGroups = (Collection<Group>) event.getReturnParamAtIndex(0);
				}
			}

		    
		}
		
		/**
		 * Counts selected photos, not thumbnails, so it stays correct when a thumbnail failed to
		 * load.
		 */
		private int getDataSize(){
			return listPath.size();
		}

	    /**
	     * A grid cell whose position equals the photo count opens the photo dialog; any other cell
	     * opens ShowChatPhotosActivity at that position with the full selection.
	     */
	    public void initListener(){
	    	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if(position == getDataSize() ){
						if(mChoosePhotoDialogId == 0){
							mChoosePhotoDialogId = generateDialogId();
						}
						showDialog(mChoosePhotoDialogId);
					}else{
						Intent intent = new Intent(MomentIssueActivity.this,ShowChatPhotosActivity.class);
						intent.putExtra("showSelectPhotos", listPath);
						intent.putExtra("showSelectPhotosPosition", position);
						intent.putExtra("className", MomentIssueActivity.this.getClass().getName());
						startActivity(intent);
					}
				}
			});
	    }
	    
	    /**
	     *拍照 
	     */
	    public void takePhoto(){
	    	// Remembers the output path in path before launching, because the camera result
	    	// carries no path; onActivityResult and onSaveInstanceState read it.
	    	Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		    //下面这句指定调用相机拍照后的照片存储的路径  
	    	File vFile = new File(Environment.getExternalStorageDirectory() + "/myimage/", String.valueOf(System.currentTimeMillis()) + ".jpg");  
		        // A missing file gets its parent folder created; an existing file with the same
		        // name is deleted so the camera writes a fresh one.
		        if (!vFile.exists()) {  
		        	File vDirPath = vFile.getParentFile();  
		        	vDirPath.mkdirs();  
		        } else {  
		            if (vFile.exists()) {  
		                vFile.delete();  
		            }  
		        }  
		        path = vFile.getPath();
		      //指定路径在系统自带相机中拍照
		         Uri cameraUri = Uri.fromFile(vFile);
		         openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); //路径
		         startActivityForResult(openCameraIntent, TAKE_PICTURE);
	    }
	    
		  @Override  
		    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		        // Both cases re-broadcast listPath so the grid is rebuilt, even when nothing new
		        // was added.
		        switch (requestCode) {  
		        case TAKE_PICTURE://拍照
		        	// A camera photo is added only when fewer than nine are chosen, the result is
		        	// RESULT_OK and a path was recorded.
		        	if(listPath.size() < 9){
		        		if (resultCode == RESULT_OK) {
		        			if(!TextUtils.isEmpty(path)){
		        				PhotoModel photoModel = new PhotoModel(path); 
		        				if(!listPath.contains(photoModel)){
		        					listPath.add(photoModel);
		        				}	
		        			}
		        		}
		        	}
		        	AndroidEventManager.getInstance().pushEvent(EventCode.SELECT_PHOTO_FROMWORKCICLE,listPath);
		        	break;
		        case 998:
		        	// A cancelled PhotoInterfaceActivity returns no extras, so nothing is added or
		        	// rebuilt.
		        	if(data == null || data.getExtras() == null){
		        		break;
		        	}
		        	PhotoModel photoModel = (PhotoModel) data.getExtras().get("photoUri");
		        	if(listPath.size() < 9){
		        		if(!listPath.contains(photoModel)){
		        			listPath.add(photoModel);
		        		}	
		            }
		        	AndroidEventManager.getInstance().pushEvent(EventCode.SELECT_PHOTO_FROMWORKCICLE,listPath);
		        	break;
		        default:  
		            break;  
		        }  
		    } 
	    
		  
		/**
		 * Returns the DATA column of the first row for the content URI, or null when the query
		 * finds no row.
		 */
		public String getRealPathFromURI(Uri contentUri) {
            String res = null;
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if(cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    res = cursor.getString(column_index);
                    }
            cursor.close();
            return res;
		}
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    	// A camera photo pending in path is added before saving, so a shot taken while the
	    	// activity was destroyed is kept. These keys are the ones onCreate reads back.
	    	if(listPath.size() < 9){
        		if(!TextUtils.isEmpty(path)){
            		PhotoModel photoModel = new PhotoModel(path);
            		if(!listPath.contains(photoModel)){
            			listPath.add(photoModel);
            		}	
        		}
        	}
	    	outState.putString("textString", issueEd.getText().toString());
	    	outState.putSerializable("photoUri",listPath);
	    	outState.putParcelableArrayList("mPhotoList",mPhotoList);
	    	super.onSaveInstanceState(outState);
	    }
	    
	    @Override
	    public void onRestoreInstanceState(Bundle savedInstanceState) {
	    	super.onRestoreInstanceState(savedInstanceState);
	}
}
