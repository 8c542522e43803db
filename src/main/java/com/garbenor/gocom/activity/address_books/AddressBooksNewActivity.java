/*
 * Hosts the address-book screen inside an ActivityGroup. onCreate starts AddressBooksActivity
 * through the local activity manager and adds its window's decor view to the container. The static
 * group and container let other code reach this host until onDestroy clears them. Back presses go
 * to the embedded current activity unless MainActivity.finishSource is 1, in which case they are
 * ignored.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.appsee.Appsee;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.MainActivity;

public class AddressBooksNewActivity extends ActivityGroup {
	public static ActivityGroup group;
	public static LinearLayout container;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
		setContentView(R.layout.activity_addressbooksnew);
		Appsee.start("YOUR_APPSEE_API_KEY");
		Appsee.startScreen("AddressBooksNewActivity");
		container = (LinearLayout)findViewById(R.id.container);
		Intent intent = new Intent(this, AddressBooksActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
		Window w = group.getLocalActivityManager().startActivity("AddressBooksActivity", intent);
		View view = w.getDecorView();
		container.addView(view);
	}
	@Override
	public void onBackPressed() {
		if (MainActivity.finishSource != 1) {
			group.getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Appsee.startScreen("AddressBooksNewActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		group=null;
		container=null;
	}
}
