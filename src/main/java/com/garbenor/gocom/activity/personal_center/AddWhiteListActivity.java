/*
 * Offers two ways to add whitelist members: tapping a row opens either the address-book picker or
 * the organization picker, both launched with mode 2. Before either launch, a shared-preference
 * encryption flag is cleared. The organization branch then also stores an "addgroup" flag for the
 * picker to read.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.address_books.AddMemberFromAdbActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromOrgActivity;

import java.util.ArrayList;

public class AddWhiteListActivity extends ChooseBaseActivity implements View.OnClickListener{
	public static final int ADD_WHITELIST_FROMADB=1;	// 从通讯录添加
	public static final int ADD_WHITELIST_FROMORG=1;	// 从组织机构添加
	private boolean isMultiSelect;		// 是否为多选


	ArrayList<String> uidList = new ArrayList<String>();	// 选中的用户id列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwhitelist);
		this.findViewById(R.id.viewAddWhiteListFromAdb).setOnClickListener(this);
		this.findViewById(R.id.viewAddWhiteListFromOrg).setOnClickListener(this);
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.whitelistadd;
		ba.mAddBackButton = true;
	}

	/**
	 * Left empty, so a tap on the title's right-hand area does nothing on this screen.
	 */
	@Override
	protected void onTitleRightButtonClicked(View v){
	}

	/** 跳转添加白名单页面 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, AddWhiteListActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and drops activities
		// above it instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	@Override
	public void onClick(View v){
		super.onClick(v);
		int id = v.getId();
		//清除加密标识
		SharedPreferenceManager.putSPValue("intransit_encrypt","");
		if(id==R.id.viewAddWhiteListFromAdb){
			AddMemberFromAdbActivity.launch(this,2,"filterGroup");
		}else if(id==R.id.viewAddWhiteListFromOrg){
			//组织加密标识
			SharedPreferenceManager.putSPValue("addgroup_encrypt","addgroup");
			AddMemberFromOrgActivity.launch(this,2);
		}

	}

}
