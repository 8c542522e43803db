/*
 * Shows the organisation directory as a stack of list levels managed by OrgListBaseActivity, and
 * routes a picked person to one of three outcomes. When the static NetAppWebViewActivity.ISRADIO
 * is 1, the pick is returned to the caller. When the launch intent asked for forwarding, the user
 * confirms and a forward event is pushed. Otherwise the base click handling runs. Dialogs, the
 * progress dialog and the overlay spinner are all built on AddressBooksNewActivity.group rather
 * than on this activity. A back press either slides the stack back one level, or swaps the
 * container content or finishes with a result.
 */
package com.garbenor.gocom.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;

import java.util.List;

public class OrgActivity extends OrgListBaseActivity implements View.OnClickListener{
	 /**
	  * Photo path read from the "largephotopath" preference when a forward dialog opens; the
	  * confirm button pushes it with LARGE_INTRANSIT_FROMSINGLE.
	  */
	 private String largePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subscribes to the forwarding event codes, including the single-chat ones this screen
		// pushes itself from the confirmation dialog.
		addAndManageEventListener(EventCode.INTRANSIT_FROMSINGLE);
		addAndManageEventListener(EventCode.INTRANSIT_FROMGROUP);
		addAndManageEventListener(EventCode.LARGE_INTRANSIT_FROMSINGLE);
		addAndManageEventListener(EventCode.LARGE_INTRANSIT_FROMGROUP);
		Intent in = getIntent();
		// Both forwarding flags are set from the intent before super.onCreate runs, and they
		// default to false when the extras are absent.
		isIntransit = in.getBooleanExtra("isintransit", false);
		islargephototointransit = in.getBooleanExtra("islargephototointransit", false);
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isIntransit = false;
		islargephototointransit = false;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.org;
		ba.mAddBackButton = true;
	}
	
	@Override
	protected ListView addNewListViewWithAdapter(OrgListAdapter adapter) {
		((TextView)mButtonBack).setText(R.string.org_parent_directory);
		mButtonBack.setVisibility(View.VISIBLE);
		return super.addNewListViewWithAdapter(adapter);
	}
	
	@Override
	protected void onWillBackFirstList() {
		this.setBackButtonText(R.string.back);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.GC_SearchORG){
			// The progress dialog is dismissed whether or not the search succeeded.
			dismissProgressDialog();
			if(event.isSuccess()){
				// On success the search box is cleared and SearchOrgActivity opens with the query
				// (param 0) and the returned department list (return param 0).
				mEditText.setText(null);
				@SuppressWarnings("unchecked")
				List<Departmember> departs = (List<Departmember>)event.getReturnParamAtIndex(0);
				SearchOrgActivity.launch(this,(String)event.getParamAtIndex(0),departs);
			}
		}
	}

	@Override
	protected void onClickUser(Object obj) {
		// User and GroupMember picks react at once, but a Departmember reacts only when isUser()
		// is true, so department rows do nothing here; only this Departmember branch offers
		// forwarding.
		if(obj instanceof User){
			User user = (User)obj;
			// Radio mode is one-shot: ISRADIO is reset to 0 before handling, so the pick after a
			// completed one takes the normal path.
			if(NetAppWebViewActivity.ISRADIO==1){
				NetAppWebViewActivity.ISRADIO=0;
				handleUserItemClickRadio(user.getId(),user.getName());
			}else{
				handleUserItemClick(user.getId(),user.getName());
			}
		}else if(obj instanceof GroupMember){
			GroupMember gm = (GroupMember)obj;
			if(NetAppWebViewActivity.ISRADIO==1){
				NetAppWebViewActivity.ISRADIO=0;
				handleUserItemClickRadio(gm.getId(),gm.getName());
			}else{
				handleUserItemClick(gm.getId(),gm.getName());
			}
		}else if(obj instanceof Departmember){
			Departmember dm = (Departmember)obj;
			if(dm.isUser()){
				if(NetAppWebViewActivity.ISRADIO==1){
					NetAppWebViewActivity.ISRADIO=0;
					handleUserItemClickRadio(dm.getId(),dm.getName());
				}else{
					// forwarding a message or a large photo: ask for confirmation first
					if(isIntransit || islargephototointransit){
						  // The path is read even when only isIntransit is set, in which case the
						  // confirm button does not use it; the default is an empty string.
						  largePath = SharedPreferenceManager.getSharedPreferences(this).getString("largephotopath", "");
						   showIntransitDialogIsFriend(this,dm.getId(),dm.getName());
					}else{
						handleUserItemClick(dm.getId(),dm.getName());
					}

				}
				  
			}
		}	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		if(id == mDialogIdConflict){
			// The dialog is built on the group activity's context, as are the progress dialogs
			// below.
			AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
			builder.setMessage(R.string.dialogmessage_logout)
			.setCancelable(false)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					GCApplication.loginOut();
					// finishSource is set to 1 on the main activity instance before the login
					// screen is launched.
					MainActivity.sInstance.finishSource=1;
					LoginActivity.launch(AddressBooksNewActivity.group);
				}
			});
			result = builder.create();
		}else if(id == mDialogIdPwdError){
			AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
			builder.setMessage(R.string.login_pwd_error)
			.setCancelable(false)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					LoginActivity.launch(AddressBooksNewActivity.group);
				}
			});
			result = builder.create();
		}else{
			result = super.onCreateDialog(id);
		}
		return result;
	}
	
    /**
     * On confirm, isIntransit takes precedence: it pushes INTRANSIT_FROMSINGLE with (id, name),
     * otherwise the large-photo flag pushes LARGE_INTRANSIT_FROMSINGLE with largePath added.
     * Either way the activity then finishes. Cancel only dismisses, so the list stays open for
     * another pick.
     */
    public void showIntransitDialogIsFriend(Context context, final String id,final String name){
	AlertDialog.Builder bd = new AlertDialog.Builder(context);
	bd.setTitle(R.string.intransitto);
	bd.setMessage(name);
	bd.setCancelable(false);
	bd.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {  
                            dialog.dismiss();
                            if(isIntransit){
                            	AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMSINGLE, id,name);
                            }else if(islargephototointransit){
                            	AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMSINGLE, id,name,largePath);
                            }
                            finish();
                        }  
                    }); 
	bd.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {  
                            dialog.dismiss();  
                        }  
                    }); 
	Dialog alertDialog = bd.create();
	alertDialog.show();
}
    
    public void showIntransitDialogIsNotFriend(Context context, final String id,final String name){
	AlertDialog.Builder bd = new AlertDialog.Builder(context);
	bd.setTitle(R.string.hint);
	// The message is the name directly followed by the "not friend" string; confirming opens
	// DetailUserActivity for that id and finishes this screen.
	bd.setMessage(name+getResources().getString(R.string.notfriend));
	bd.setCancelable(false);
	bd.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {  
                            dialog.dismiss();
                            DetailUserActivity.launch(OrgActivity.this,id);
                            finish();
                        }  
                    }); 
	bd.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {  
                            dialog.dismiss();  
                        }  
                    }); 
	Dialog alertDialog = bd.create();
	alertDialog.show();
}
	
	@Override
	protected void handleUserItemClickRadio( String userId, String name) {
		// Picking yourself shows a toast, keeps radio mode and leaves the screen open.
		if(GCApplication.isLocalUser(userId)){
			NetAppWebViewActivity.ISRADIO=1;
			mToastManager.show(R.string.toast_cannot_chat_with_self);
			return;
		}
		Intent in = new Intent(this,NetAppWebViewActivity.class);
		// setResult keeps a reference to this intent object, so the extras added afterwards still
		// reach the caller; result code 8 carries "radioname" and "radioid".
		setResult(8,in);
		in.putExtra("radioname", name);
		in.putExtra("radioid",userId);
		finish();
				
	}
	
	@Override
	public void onBackPressed() {
		if(mMultiLevelViews.size()>1){
			// A press while the previous slide is still running is ignored. A new slide starts at
			// mListLv2MinLeftMargin and covers the rest of the screen width over 1000 ms, stepped
			// by mRunnableMoveList.
			if(mScroller.isFinished()){
				mIsBack = true;
				mScroller.startScroll(mListLv2MinLeftMargin, 0, XApplication.getScreenWidth()-mListLv2MinLeftMargin, mListLv2MinLeftMargin, 1000);
				mHandler.post(mRunnableMoveList);
				
				try{
					// Index size-2 is the list that becomes top once the slide ends; its button
					// info is shown again and its selection cleared, and any failure is only
					// logged.
					SectionIndexerAdapter baseAdapter  = getSectionAdapter(mMultiLevelViews.size()-2);
					
					baseAdapter.setShowBtnInfo(true);
					baseAdapter.setSelectItem(null);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// With two levels, size-2 is 0, meaning the first list is coming back.
				if(mMultiLevelViews.size()-2==0)
					onWillBackFirstList();
			}
		}else{
			// At the first level in radio mode, radio mode is cleared and result 8 is returned
			// with no extras, so the caller gets no pick.
			if(NetAppWebViewActivity.ISRADIO==1){
				NetAppWebViewActivity.ISRADIO=0;
				Intent in = new Intent(this,NetAppWebViewActivity.class);
				setResult(8,in);
				finish();
			}else{
				// When neither forwarding marker is set, the container's content is replaced by a
				// fresh AddressBooksActivity window, started through the group's
				// LocalActivityManager, and this activity is not finished. Otherwise both markers
				// are cleared and the screen finishes with result 0.
				if (!SharedPreferenceManager.getSharedPreferences(this).getString("intransit", "").equals("intransit") && !ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")) {
					AddressBooksNewActivity.container.removeAllViews();  
					 Intent intent = new Intent(this, AddressBooksActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					  final Window w = AddressBooksNewActivity.group.getLocalActivityManager().startActivity("AddressBooksActivity",intent);
					  final View view = w.getDecorView();
					  AddressBooksNewActivity.container.addView(view);
				}else{
					SharedPreferenceManager.getSharedPreferences(this).edit().putString("intransit", "").commit();
					ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT ="";
					Intent intent = new Intent();
					setResult(0,intent);
					finish();
				}
			}
		}
	}
	
	@Override
	protected void showProgressDialog(String strTitle, String strMessage) {
		// A dialog is created only when none exists, so repeated calls do not stack dialogs; it is
		// indeterminate and cannot be cancelled.
		if(mProgressDialog == null){
			mProgressDialog = ProgressDialog.show(AddressBooksNewActivity.group, strTitle, strMessage, true, false);
		}
	}
	
	@Override
	protected void dismissProgressDialog() {
		try{
			super.dismissProgressDialog();
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}catch(Exception e){}
		// The field is nulled even if dismiss threw, so the next showProgressDialog call creates a
		// fresh dialog.
		mProgressDialog = null;
	}
	
		@Override
		protected void showXProgressDialog() {
			// The overlay is a 60dp window with a translucent black background and a 50dp spinner
			// at its centre. FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets touches outside the
			// small window reach the windows behind. The showing flag is set only after addView
			// succeeds, which prevents a second add.
			if(!mIsXProgressDialogShowing){
				try{
					FrameLayout layout = new FrameLayout(AddressBooksNewActivity.group);
					layout.setBackgroundColor(0x90000000);
					ProgressBar pb = new ProgressBar(AddressBooksNewActivity.group);
					pb.setIndeterminate(true);
					int pbSize = SystemUtils.dipToPixel(AddressBooksNewActivity.group, 50);
					FrameLayout.LayoutParams lpPb = new FrameLayout.LayoutParams(pbSize,pbSize);
					lpPb.gravity = Gravity.CENTER;
					layout.addView(pb,lpPb);
					
					int size = SystemUtils.dipToPixel(AddressBooksNewActivity.group, 60);
					WindowManager windowManager = (WindowManager) AddressBooksNewActivity.group.getSystemService(Context.WINDOW_SERVICE);  
			        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(  
			        		size,size, WindowManager.LayoutParams.TYPE_APPLICATION,  
			                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,  
			                PixelFormat.RGBA_8888);
			        lp.gravity = Gravity.CENTER;
			        windowManager.addView(layout, lp);  
					mViewXProgressDialog = layout;
					mIsXProgressDialogShowing = true;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void dismissXProgressDialog() {
			if(mIsXProgressDialogShowing){
				WindowManager windowManager = (WindowManager) AddressBooksNewActivity.group.getSystemService(Context.WINDOW_SERVICE); 
				// The view is removed through the same group window manager that added it.
				windowManager.removeView(mViewXProgressDialog);
				mViewXProgressDialog = null;
				mIsXProgressDialogShowing = false;
			}
		}

}
