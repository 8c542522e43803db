/*
 * Offers two entries for adding to a whitelist: from the address book picker or from the
 * organization picker. A tap on either view starts the matching picker for a result. The same
 * empty uidList is passed as both list arguments to the organization picker.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.gocom.R;

import java.util.ArrayList;

public class AddWhiteListActivity extends ChooseBaseActivity implements View.OnClickListener{
	
	
	/**
	 * Both request codes have the value 1.
	 */
	public static final int ADD_WHITELIST_FROMADB = 1;
	public static final int ADD_WHITELIST_FROMORG = 1;
	/**
	 * Passed twice to the organization picker launch.
	 */
	ArrayList<String> uidList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Calls the superclass setContentView directly, bypassing any override in this class.
		super.setContentView(R.layout.activity_addwhitelist);
		findViewById(R.id.viewAddWhiteListFromAdb).setOnClickListener(this);
		findViewById(R.id.viewAddWhiteListFromOrg).setOnClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.whitelistadd;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, AddWhiteListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	/**
	 * Left empty, so the right title button has no action on this screen.
	 */
	@Override
	protected void onTitleRightButtonClicked(View v) {

		
	}
	
	@Override
	public void onClick(View v) {
		// The base click handling runs first, then the clicked view's id picks which picker to
		// start.
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.viewAddWhiteListFromAdb) {
			AddMemberFromAdbActivity.launchForResult(this, ADD_WHITELIST_FROMADB);
		}else if (id == R.id.viewAddWhiteListFromOrg) {
			AddMemberFromOrgActivity.launchForResult(this, true, uidList, uidList, ADD_WHITELIST_FROMORG);
		}
	}
}
