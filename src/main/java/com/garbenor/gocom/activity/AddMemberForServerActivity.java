/*
 * Shows the inherited organization picker in checkbox mode with its search list hidden, and
 * collects the checked user ids. On OK, the ids are joined with commas and the "data" extra is
 * appended. The result is passed with the "url" extra to AttendanceWebViewActivity under a fixed
 * title.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garbenor.gocom.R;

import java.util.Set;

public class AddMemberForServerActivity extends AddMemberFromOrgActivity{
	private ListView mListViewSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the base class builds the list in checkbox mode.
		mIsCheck = true;
		super.onCreate(savedInstanceState);
		addButtonInTitleRight(R.string.cancel);
		mListViewSearch = (ListView) findViewById(R.id.lvSearch);
		mListViewSearch.setDivider(null);
		// The search result list is hidden from the start.
		mListViewSearch.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onOKButtonClicked(View v) {
		// With no user checked, OK does nothing.
		if (mMapCheckUsers.size() <= 0) {
			return;
		} 
		if (mMapCheckUsers != null && mMapCheckUsers.size() > 0) {
			// Each id is followed by a comma; for ids a and b this gives "a,b,", and the trailing
			// comma is cut below to "a,b".
			StringBuffer users = new StringBuffer();
			Set<String> set = mMapCheckUsers.keySet();
			for (String uid : set) {
				users.append(uid).append(",");
			}
			if (users.toString().endsWith(",")) {
				sendDataToServer(users.toString().substring(0, users.toString().length() - 1));
			}else {
				sendDataToServer(users.toString());
			}
		}
	}
	protected void sendDataToServer(String users) {
		if (null != users) {
			// The "data" extra is joined after one more comma, so "a,b" with data "c" becomes
			// "a,b,c". One trailing comma is removed if the result ends with one.
			users = users + "," + getIntent().getStringExtra("data");
			if (users.endsWith(",")) {
				users = users.substring(0, users.length() - 1);
			}
		}
		// The target page comes from the launching intent's "url" extra.
		String url = getIntent().getStringExtra("url");
		AttendanceWebViewActivity.launch(this, "审批结果", url, users);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.add_forsever_member;
	}

	/**
	 * Puts no extras, so "url" and "data" are absent for this launch.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, AddMemberForServerActivity.class);
		activity.startActivity(intent);
	}
	/**
	 * Only non-null arguments become extras; "url" and "data" are not set by this launcher.
	 */
	public static void launch(Activity activity,String id,String defaultUserId) {
		Intent intent = new Intent(activity, AddMemberForServerActivity.class);
		if (id != null) {
			intent.putExtra("id", id);
		}
		if (defaultUserId != null) {
			intent.putExtra("defaultUserId", defaultUserId);
		}
		activity.startActivity(intent);
	}
}
