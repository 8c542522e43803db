/*
 * Lets the user pick departments, groups, discussions and users through the inherited organization
 * picker and add them to the address books. The selection lives in the four inherited check maps.
 * Pressing OK sends their key sets in one GC_AddAddressBooksEx event. The matching run-end
 * callback then closes the screen on success or shows a failure toast.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;

public class AddAddressBooksActivity extends AddMemberFromOrgActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class creates
		// the screen.
		mChooseAssociateUser = false;
		super.onCreate(savedInstanceState);
		addAndManageEventListener(EventCode.GC_AddAddressBooksEx,true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.add_addressbooks;
	}
	public static void launchForResult(Activity activity, int mRequestCode) {
		Intent intent = new Intent(activity, AddAddressBooksActivity.class);
		activity.startActivityForResult(intent, mRequestCode);
	}
	

	@Override
	protected void onOKButtonClicked(View v) {
		// Nothing is sent, and no message is shown, unless at least one item of any kind is
		// checked.
		if (mMapCheckDeparts.size() > 0 || mMapCheckDiscussions.size() > 0 || mMapCheckGroups.size() > 0 || mMapCheckUsers.size() > 0) {
			showProgressDialog();
			// The key sets go in the order departments, groups, discussions, users, which differs
			// from the order of the check above.
			mEventManager.pushEvent(EventCode.GC_AddAddressBooksEx, mMapCheckDeparts.keySet(),mMapCheckGroups.keySet(),mMapCheckDiscussions.keySet(),mMapCheckUsers.keySet());
		}
	}
	
	@Override
	protected int getChooseShowCount() {
		return mChooseCount;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventcode =  event.getEventCode();
		// Only this screen's own event is handled here; any other codes are left to the super
		// call.
		if (eventcode == EventCode.GC_AddAddressBooksEx) {
			if (event.isSuccess()) {
				finish();
			}else{
				mToastManager.show(R.string.toast_addressbooks_fail);
			}
		}
	}
	
	@Override
	protected void addCheckUser(String userId, String userName, boolean isRestore) {
		// On a restore call, the local user is refused with a toast and not passed to the base.
		// The last two sections are refreshed so the list reflects that the local user was not
		// added.
		if (isRestore && GCApplication.isLocalUser(userId)) {
			mToastManager.show(R.string.toast_cannot_add_self_adb);
			notifyLastTwoSectionAdapter();
		}else{
			super.addCheckUser(userId, userName, isRestore);
		}
	}
}
