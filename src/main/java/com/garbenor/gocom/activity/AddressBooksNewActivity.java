/*
 * Hosts AddressBooksActivity as an embedded child window inside the container layout through the
 * LocalActivityManager, exposing itself and the container as static fields. Back presses go to the
 * current child, and resume and pause are reported to MobclickAgent.
 */
package com.garbenor.gocom.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.gocom.R;

public class AddressBooksNewActivity extends ActivityGroup {
	public static LinearLayout container;
	public static ActivityGroup group;
	 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before startActivity because the child is started through this static field.
		group=this;
		setContentView(R.layout.activity_addressbooksnew);
		container=(LinearLayout)findViewById(R.id.container);
		Intent intent=new Intent(this,AddressBooksActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window w=group.getLocalActivityManager().startActivity("AddressBooksActivity", intent);
		View view=w.getDecorView();
		container.addView(view);
	}
	
	 @Override
	 public void onBackPressed() {
		String name=group.getLocalActivityManager()
                .getCurrentActivity().getComponentName().getClassName();
		String adb=AddressBooksActivity.class.getName();
		String choo=OrgActivity.class.getName();
			// When finishSource equals 1 the back press is dropped entirely, and neither the host
			// nor the child handles it.
			if (MainActivity.sInstance.finishSource!=1) {
				group.getLocalActivityManager()
	                .getCurrentActivity().onBackPressed();
			}
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();
		 MobclickAgent.onResume(this);
	 }

		 @Override
	 protected void onPause() {
		 super.onPause();
		 MobclickAgent.onPause(this);
	 }
}
