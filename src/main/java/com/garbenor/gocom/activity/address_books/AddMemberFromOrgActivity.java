/*
 * Shows the organization tree for adding discussion members, whitelist entries, mail recipients,
 * forward or web share targets, or a user for a JS call. mChooseType picks the mode: 0 opens a
 * tapped user, 1 treats a user tap as a single pick, 2 lets checkboxes build a multi-selection.
 * onChildViewClicked carries both the single-pick branch and the checkbox branch, and both read
 * the flags set at launch. A JS pick sets isFinish and closes the screen, and onResume also
 * finishes while that flag is set.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.personal_center.whitelists.WhiteListActivity;
import com.garbenor.gocom.adapter.DepartmemberAdapter;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.im.XMessage;

import java.util.ArrayList;

/**
 * 组织添加成员
 */
public class AddMemberFromOrgActivity extends OrganizationAddressBookActivity {

	boolean isFromMail = false;
	DepartmemberAdapter adapter;
	ArrayList<String> namelist;
	ArrayList<String> ids;
	/**
	 * Replaced in onInitAttribute by the "sourceClass" extra, which is null when the launching
	 * overload did not set it.
	 */
	String sourceClass = "";
    protected XMessage message;
    protected Boolean boolIslargephototointransit=false;
	private String largePath;
	protected MsgRevoke msgRevoke;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("ismail", false)) {
			isFromMail = true;
		}
		// Defaults to 1 (single pick) when the extra is absent, as with the mail launch overload.
		mChooseType = getIntent().getIntExtra("chooseType", 1);
		changeSizeBar();
		addAndManageEventListener(EventCode.IM_CreateGroup, true);
		addAndManageEventListener(EventCode.IM_AddGroupMember, true);
		// Registered without the flag passed to the other listeners.
		addAndManageEventListener(EventCode.MODIFYWHITELIST);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isFinish is set after a JS pick; if the screen resumes with it set, it closes instead of
		// refreshing.
		if (isFinish) {
			finish();
		} else {
			
			if(organizationRecyclerAdapter!= null){
			    
			    organizationRecyclerAdapter.notifyDataSetChanged();
			}
			updateSelectorButton();
		}
	}
	
	@Override
	public void onChildViewClicked(Object item, int action, View v,ArrayList<Departmember> mDepartList) {
		// The single-pick branch only handles user items in mode 1; the checks after it still run
		// for the same tap.
		if (item instanceof Departmember && ((Departmember)item).isUser() && mChooseType == 1) {
			final Departmember dm = (Departmember)item;
		    if (boolIsintransit) {
		        // Picking yourself is refused with a toast in both forward and web share modes.
		        if(GCApplication.isLocalUser(dm.getId())){
		            mToastManager.show(R.string.toast_cannot_chat_with_self);
		        }else {
					largePath = (String) SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
		            showIntransitDialogIsFriend(this, dm.getId(), dm.getName(), true);
		            // The stored forward marker is cleared once the dialog is shown; in the web
		            // share branch it is cleared even when the pick is refused.
		            SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		        }
		    } else if (isFromWebShare) {
		    	if(GCApplication.isLocalUser(dm.getId())){
		    		mToastManager.show(R.string.toast_cannot_chat_with_self);
		    	} else {
		    		showWebShareDialog(this, dm.getId(), dm.getName(), "user", "AddMemberFromOrgActivity");
		    	}
		    	SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		    } else if (isFromJS) {
		    	// The user is recorded before finish() so the choice is in the selection when the
		    	// screen closes.
		    	addSelectorUser(dm);
		    	isFinish = true;
		    	finish();
		    }
		}
		// Mode 0 opens the tapped employee instead of selecting them.
		if (action == R.id.orgab_employee && mChooseType == 0) {
			if (item instanceof Departmember && ((Departmember)item).isUser()) {
				Departmember dm = (Departmember)item;
				handleUserItemClick(dm, dm.getId(), dm.getName());
			}
		} else if ((action == R.id.orgab_employee || (action == R.id.cb && mChooseType == 2)) && v instanceof CheckBox) {
			CheckBox cb = (CheckBox)v;
			Departmember dm = (Departmember)item;
			// A checked box means the user is selected, so they are removed; mDepartList must be
			// non-empty because its first entry is read.
			if (cb.isChecked()) {
				removeSelectorUser(dm);
				updateSelectorButton();
				Departmember departmember = mDepartList.get(0);
				// If the first entry is a choose-all header marked all chosen, that flag is
				// cleared, since one member is now unselected.
				if (departmember.ismChooseTypeItem() && departmember.isAllChoose()) {
					departmember.setAllChoose(false);
					organizationRecyclerAdapter.notifyDataSetChanged();
				}
			} else {
				// At the selection limit the box is unticked and the user is not added.
				if (isLimit()) {
					cb.setChecked(false);
					checkBoxSelecorFour(cb,0); 
					mToastManager.show(getString(R.string.selector_adduser_limit));
				} else {
					addSelectorUser(dm);
					updateSelectorButton();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		// The title follows sourceClass. The whitelist launch sets "WhiteListActivity", which
		// equals the simple name, so it gets whitelistadd. The other overloads pass getName(), a
		// fully qualified name, so they keep the base title. With no sourceClass extra, as in the
		// web share launch, the title is add_discussion_member.
		super.onInitAttribute(ba);
		ba.mAddBackButton = false;
		sourceClass = getIntent().getStringExtra("sourceClass");
		if (!TextUtils.isEmpty(sourceClass)) {
			if (sourceClass.equals(WhiteListActivity.class.getSimpleName())) {
				ba.mTitleTextStringId = R.string.whitelistadd;
			}
		} else {
			ba.mTitleTextStringId = R.string.add_discussion_member;
		}
	}
	
	public static void launch(Activity source,int chooseType){
		Intent intent = new Intent(source, AddMemberFromOrgActivity.class);
		intent.putExtra("chooseType", chooseType);
		intent.putExtra("addOrCreatGrp", true);
		intent.putExtra("sourceClass", "WhiteListActivity");
		source.startActivity(intent);
	}
	
	/**
	 * Started for a result; the pre-selected names, ids and group ids travel as string lists.
	 */
	public static void launch(Activity source,boolean isMail,ArrayList<String> namelist,ArrayList<String> ids,ArrayList<String> groupids,int requestCode, boolean isFromJS, int chooseType) {
		Intent intent = new Intent(source, AddMemberFromOrgActivity.class);
		intent.putExtra("ismail", isMail);
		intent.putExtra("isFromJS", isFromJS);
		intent.putStringArrayListExtra("names", namelist);
		intent.putStringArrayListExtra("ids", ids);
		intent.putStringArrayListExtra("groupIds", groupids);
		intent.putExtra("sourceClass", source.getClass().getName());
		intent.putExtra("chooseType", chooseType);
		source.startActivityForResult(intent, requestCode);
	}
	
	public static void launch(Activity source, boolean isFromWebShare,String title, String body, String url, 
			String thumbUri, ArrayList<String> photoUriList, String fileUrl, int chooseType) {
		Intent intent = new Intent(source, AddMemberFromOrgActivity.class);
		intent.putExtra("isFromWebShare", isFromWebShare);
		intent.putExtra("title", title);
		intent.putExtra("body", body);
		intent.putExtra("url", url);
		intent.putExtra("thumbUri", thumbUri);
		intent.putExtra("fileUri", fileUrl);
		intent.putExtra("chooseType", chooseType);
		intent.putStringArrayListExtra("uriPathList", photoUriList);
		source.startActivity(intent);
	}
	
	public static void launch(Activity source,String orgId, String fromUserId, String fromUserName, int chooseType) {
		Intent intent = new Intent(source, AddMemberFromOrgActivity.class);
		if (orgId != null) {
			intent.putExtra("id", orgId);
		}
		if (fromUserId != null) {
			intent.putExtra("defaultUserId", fromUserId);
			intent.putExtra("defaultUserName", fromUserName);
		}
		intent.putExtra("chooseType", chooseType);
		intent.putExtra("addOrCreatGrp", true);
		source.startActivity(intent);
	}
	
	public static void launch(Activity source,String orgId, String fromUserId, String fromUserName, String toUserId, String toUserName, boolean fromSingleChat, int chooseType) {
        Intent intent = new Intent(source, AddMemberFromOrgActivity.class);
        if(orgId != null){
            intent.putExtra("id", orgId);
        }
        if (fromUserId != null) {
            intent.putExtra("defaultUserId", fromUserId);
            intent.putExtra("defaultUserName", fromUserName);
        }
        intent.putExtra("userId", toUserId);
        intent.putExtra("userName", toUserName);
        intent.putExtra("isFromSingleChat", fromSingleChat);
        intent.putExtra("chooseType", chooseType);
        intent.putExtra("addOrCreatGrp", true);
        source.startActivity(intent);
    }
	
	/**
	 * Mail mode stores the email address under "defaultUserId" and sets no chooseType, so onCreate
	 * falls back to mode 1.
	 */
	public static void launch(Activity source,String orgId, boolean isMail, String emailAddr) {
		Intent intent = new Intent(source, AddMemberFromOrgActivity.class);
		if (orgId != null) {
			intent.putExtra("id", orgId);
		}
		if (emailAddr != null) {
			intent.putExtra("defaultUserId", emailAddr);
		}
		intent.putExtra("ismail", isMail);
		source.startActivity(intent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog creation is delegated to the shared helper with this activity as context.
		return onCreateDialogActivity(id, this);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		// The base handling runs first, then the screen closes.
		super.onTitleRightButtonClicked(v);
		finish();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int iEventCode = event.getEventCode();
		// The progress dialog shown for an organization search is dismissed once that event ends.
		if (iEventCode == EventCode.GC_SearchORG) {
			dismissProgressDialog();
		}
	}

}
