/*
 * Shows one group app's details and lets the user add it to the group or remove it. Every change
 * begins with a fresh GET_GROUP_INFO fetch. The button sends that fetch with a third parameter,
 * "checkIsInstalled" or "checkIsUninstalled". onEventRunEnd then uses the fresh state either to
 * show a toast that the change was already made and refresh, or to push INSTALL_GROUP_APP or
 * UNINSTALL_GROUP_APP. A fetch without the third parameter only redraws the view. groupApp holds
 * the last fetched state, shared by the click handler and every result branch.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.ToastManager;

public class GroupAppInfoActivity extends GCBaseActivity implements View.OnClickListener{

	private String groupAppId;
	private String groupId;
	private Button subscribeBtn = null;
	private ImageView avatar = null;
	private TextView tvGroupAppName,tvFunctionIntro,tvTell,tvIfAdd;
	private GroupApp groupApp = null;
	private String userId;
	private int mDialogInstallFull;
	private int installSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupAppId = getIntent().getStringExtra("groupAppId");
		groupId = getIntent().getStringExtra("groupId");
		userId = getIntent().getStringExtra("userId");
		// Falls back to 0 when the caller did not pass an installed count.
		installSize = getIntent().getIntExtra("installappsize",0);
 
		avatar = (ImageView) findViewById(R.id.groupapp_avatar);
		subscribeBtn = (Button) findViewById(R.id.groupapp_btn);
		tvGroupAppName = (TextView) findViewById(R.id.groupapp_name);
		tvFunctionIntro = (TextView) findViewById(R.id.function_intro);
		tvTell  = (TextView) findViewById(R.id.tellTv);
		tvIfAdd = (TextView) findViewById(R.id.groupapp_no);
		subscribeBtn.setOnClickListener(this);
		// Closed at the start of onEventRunEnd once any registered event ends.
		showXProgressDialog();
		addAndManageEventListener(EventCode.GET_GROUP_INFO);
		addAndManageEventListener(EventCode.UNINSTALL_GROUP_APP);
		addAndManageEventListener(EventCode.INSTALL_GROUP_APP);
		// Two parameters only, so the reply takes the plain refresh branch.
		AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId);
		addAndManageEventListener(EventCode.GROUP_APP_INFO_UPDATE);

	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.detail;
		ba.mAddBackButton = true;
	}
	@Override
	public void onClick(View v) {
		//点击之后状态应该是相反的状态
		showXProgressDialog();
		// A null groupApp, before the first fetch ends or after the app is gone, takes the install
		// check path.
		if (groupApp!=null&&"1".equals(groupApp.ifInstallEd())) {
			AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId,"checkIsUninstalled");
		}else{
			AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId,"checkIsInstalled");
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		if (id == mDialogInstallFull) {
			
			// The OK listener does nothing, so tapping OK just closes the dialog.
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.install_full).setPositiveButton(R.string.ok, l);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Closed for every ended event, so a follow-up fetch pushed by a branch below runs with no
		// progress dialog shown.
		dismissXProgressDialog();
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.GET_GROUP_INFO) {
			// Each fetch replaces groupApp; it is null when the server returns no app.
			groupApp = (GroupApp) event.getReturnParamAtIndex(0);
			// the third parameter is the check state; plain refreshes omit it
			String chekState = (String) event.getParamAtIndex(2);
			if (!TextUtils.isEmpty(chekState)&&"checkIsInstalled".equals(chekState)) {
				// With no app to install, a plain refresh runs and shows the deleted text.
				if (groupApp==null) {
					AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId);
				}else if ("1".equals(groupApp.ifInstallEd())) {
					ToastManager.getInstance(this).show("该应用已被添加");
					AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId);
				}else{
					AndroidEventManager.getInstance().pushEvent(EventCode.INSTALL_GROUP_APP, groupApp.getId(), groupId,userId);
					// Disabled until the install result arrives; the INSTALL_GROUP_APP branch
					// enables it again.
					subscribeBtn.setEnabled(false);
				}
			}else if (!TextUtils.isEmpty(chekState)&&"checkIsUninstalled".equals(chekState)) {
				// A missing app, or one that is no longer installed, means someone already removed
				// it, so the screen only refreshes.
				if (groupApp==null || !"1".equals(groupApp.ifInstallEd())) {
					ToastManager.getInstance(this).show("该应用已被移除");
					AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId);
				}else{
					AndroidEventManager.getInstance().pushEvent(EventCode.UNINSTALL_GROUP_APP, groupApp.getId(),groupId,userId);
					subscribeBtn.setEnabled(false);
				}
			}else{
				
				// Plain refresh: fills in name, state, button text, description and avatar from
				// the fetched app.
				if(groupApp!=null){	
					tvTell.setVisibility(View.VISIBLE);
					tvGroupAppName.setText(""+groupApp.getName());
					if ("1".equals(groupApp.ifInstallEd())) {
						tvIfAdd.setText(""+getResources().getString(R.string.alreadyadd));
						subscribeBtn.setVisibility(View.VISIBLE);
						subscribeBtn.setText(""+getResources().getString(R.string.remove));
					}else {
						tvIfAdd.setText(""+getResources().getString(R.string.noadd));
						subscribeBtn.setVisibility(View.VISIBLE);
						subscribeBtn.setText(""+getResources().getString(R.string.addapp));
					}	
					// Runs after the state branch above, so an app whose isOpen is false hides the
					// button whatever text it was given.
					if (groupApp.isOpen()) {
						subscribeBtn.setVisibility(View.VISIBLE);
					}else{
						subscribeBtn.setVisibility(View.GONE);
					}
					// With no memo, the description falls back to the app name.
					if (TextUtils.isEmpty(groupApp.getMemo())) {
						tvFunctionIntro.setText(""+groupApp.getName());
					}else{
						tvFunctionIntro.setText(""+groupApp.getMemo());
					}
					AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
					avatarHttpPresenter.displayAvatarWithRefreshGroupApp(this, groupApp.getId(), avatar, false);

				}else{
					// INVISIBLE hides the hint but keeps its space in the layout.
					tvTell.setVisibility(View.INVISIBLE);
					tvFunctionIntro.setText("    "+getResources().getString(R.string.alreadydelete));
				}
			}
		}else if (eventCode == EventCode.UNINSTALL_GROUP_APP) {
			// A null result means removal failed, and the button text goes back to remove.
			GroupApp result = (GroupApp) event.getReturnParamAtIndex(0);
			if (result!=null) {
				mToastManager.show(R.string.delete_app_success);
				subscribeBtn.setText(""+getResources().getString(R.string.addapp));
				
				// The result's type and key are copied into groupApp before it is sent out with
				// GROUP_APP_INSTALL, tagged "appuninstall".
				groupApp.setType(result.getType());
				groupApp.setKey(result.getKey());
				
				AndroidEventManager.getInstance().pushEvent(EventCode.GROUP_APP_INSTALL, groupId,"appuninstall",groupApp);
				AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId);
			}else{
				mToastManager.show(R.string.operate_fail);
				subscribeBtn.setText(""+getResources().getString(R.string.remove));
			}
			// Enabled again on success and on failure, undoing the disable in the check branch.
			subscribeBtn.setEnabled(true);
		}else if (eventCode == EventCode.INSTALL_GROUP_APP) {
			GroupApp result = (GroupApp) event.getReturnParamAtIndex(0);
			if (result!=null) {
				mToastManager.show(R.string.add_app_success);
				subscribeBtn.setText(""+getResources().getString(R.string.remove));
				
				// Same as the uninstall branch, but the app is sent tagged "appinstall".
				groupApp.setType(result.getType());
				groupApp.setKey(result.getKey());
				
				AndroidEventManager.getInstance().pushEvent(EventCode.GROUP_APP_INSTALL, groupId,"appinstall",groupApp);
				AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO, groupAppId,groupId);
			}else{
				mToastManager.show(R.string.operate_fail);
				subscribeBtn.setText(""+getResources().getString(R.string.addapp));
			}
			subscribeBtn.setEnabled(true);
		}else if (eventCode == EventCode.GROUP_APP_INFO_UPDATE) {
			// When any screen reports an app update, the details here are fetched again.
			AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_INFO,groupAppId,groupId);
		}
	}

}
