/*
 * Shows the address book member picker inherited from AddressBooksBaseActivity and reacts to
 * organization and group-membership events. The "sourceClass" extra decides the mode. Launched
 * from RecentUserActivity, it is a plain list titled with the friend string. Launched without a
 * source, it is a checkbox list titled for adding discussion members. Two transit flags from the
 * intent make row taps pass the name view instead of toggling a checkbox.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;

public class AddMemberFromAdbActivity extends AddressBooksBaseActivity {

	/**
	 * Replaced in onCreate by the extra, which may be null; every later use goes through
	 * TextUtils.isEmpty first.
	 */
	private String sourceClass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Checkbox mode is the default and is turned off only for RecentUserActivity. Both steps
		// happen before super.onCreate.
		mIsCheck = true;
		sourceClass = getIntent().getStringExtra("sourceClass");
		if (!TextUtils.isEmpty(sourceClass) && sourceClass.equals(RecentUserActivity.class.getName())) {
			mIsCheck = false;
		}
		super.onCreate(savedInstanceState);
		// Both transit flags default to false and are read only after super.onCreate has run.
		boolIsintransit = getIntent().getBooleanExtra("isintransit", false);
		boolIslargephototointransit = getIntent().getBooleanExtra("islargephototointransit", false);
		addButtonInTitleRight(R.string.cancel);
		// Registers the five events this picker listens for while it is alive.
		addAndManageEventListener(EventCode.GC_GetORG, true);
		addAndManageEventListener(EventCode.IM_GetGroupMember, true);
		addAndManageEventListener(EventCode.IM_GetGroupMembersForDetail, true);
		addAndManageEventListener(EventCode.IM_CreateGroup, true);
		addAndManageEventListener(EventCode.IM_AddGroupMember, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		// A non-empty source other than RecentUserActivity sets no title here, so the base title
		// remains.
		if (!TextUtils.isEmpty(sourceClass)) {
			if (sourceClass.equals(RecentUserActivity.class.getName())) {
				ba.mTitleText = getResources().getString(R.string.friend);
			}
		}else {
			ba.mTitleTextStringId = R.string.add_discussion_member;
		}
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, AddMemberFromAdbActivity.class);
		activity.startActivity(intent);
	}

	public static void launch(Activity activity, String id, String defaultUserId, String defaultUserName) {
		Intent intent = new Intent(activity, AddMemberFromAdbActivity.class);
		if (id != null) {
			intent.putExtra("id", id);
		}
		// The default user's name is stored only when an id is given, so it can never arrive
		// without one.
		if (defaultUserId != null) {
			intent.putExtra("defaultUserId", defaultUserId);
			intent.putExtra("defaultUserName", defaultUserName);
		}
		activity.startActivity(intent);
	}

	public static void launchForResult(Activity activity, int mRequestCode) {
		Intent intent = new Intent(activity, AddMemberFromAdbActivity.class);
		// Records the caller's class, which picks the title and the check mode.
		intent.putExtra("sourceClass", activity.getClass().getName());
		activity.startActivityForResult(intent, mRequestCode);
	}
	
	public static void launchForResultIntransit(Activity activity,Boolean boolIsintransit,Boolean boolIslargephototointransit,int mRequestCode) {
		Intent intent = new Intent(activity, AddMemberFromAdbActivity.class);
		intent.putExtra("sourceClass", activity.getClass().getName());
		// These Boolean arguments are unboxed by putExtra, so they must not be null.
		intent.putExtra("isintransit", boolIsintransit);
		intent.putExtra("islargephototointransit", boolIslargephototointransit);
		activity.startActivityForResult(intent, mRequestCode);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// The right title button is labelled cancel in onCreate and acts as back.
		onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
		TextView tv = (TextView) view.findViewById(R.id.tvName);
		// In transit mode, the row's name view and its tag are reported without touching the
		// checkbox. Otherwise the checkbox is flipped first and then reported, and rows without
		// one are ignored.
		if (boolIsintransit || boolIslargephototointransit) {
			onChildViewClicked(tv.getTag(), tv.getId(), tv);
		}else {
			if (cb != null) {
				cb.setChecked(!cb.isChecked());
				onChildViewClicked(cb.getTag(), cb.getId(), cb);
			}
		}
	}

}
