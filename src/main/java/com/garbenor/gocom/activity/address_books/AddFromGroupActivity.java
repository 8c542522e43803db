/*
 * Shows a list of groups to pick from when forwarding, sharing from the web or selecting for a JS
 * call. The launch overloads start it with the mode flags and content in intent extras. A row tap
 * is handed to onChildViewClicked. In forward or share modes the name view is passed as an
 * immediate pick. Otherwise the row's checkbox is toggled and then passed.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;

import java.util.ArrayList;

public class AddFromGroupActivity extends GroupListBaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The selector button is only refreshed on resume when the screen was opened through the
		// JS path.
		if (isFromJS) {
			updateSelectorButton();
		}
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		isRefresh = false;
		CheckBox cb = (CheckBox)view.findViewById(R.id.cb);
		final TextView tv = (TextView)view.findViewById(R.id.tvName);
		// In forward and share modes the tap is reported with the name view's tag and id, so the
		// row counts as a direct pick and no checkbox is toggled.
		if (boolIsintransit||boolIslargephototointransit||isFromWebShare) {
			onChildViewClicked(tv.getTag(), tv.getId(), tv);
		} else {
			// The checkbox is flipped before the callback, so the callback sees the new state; a
			// row with no clickable checkbox ignores the tap.
			if (cb != null && cb.isClickable()) {
				cb.setChecked(!cb.isChecked());
				onChildViewClicked(cb.getTag(), cb.getId(), cb);
			}
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.group;
		ba.mAddBackButton = true;
	}
	
	/**
	 * Starts the forward or JS selection mode; sourceClass carries the caller's fully qualified
	 * class name.
	 */
	public static void launch(Activity source,boolean intransit,boolean islargephototointransit,int chooseType, boolean isFromJS){
		Intent intent = new Intent(source, AddFromGroupActivity.class);
		intent.putExtra("isintransit",intransit);
		intent.putExtra("islargephototointransit",islargephototointransit);
		intent.putExtra("sourceClass", source.getClass().getName());
		intent.putExtra("chooseType", chooseType);
		intent.putExtra("isFromJS", isFromJS); //是否来自组织架构的js接口调用
		source.startActivity(intent);
	}
	
	/**
	 * Starts the web share mode; the photo list travels under "uriPathList" and the file under
	 * "fileUri".
	 */
	public static void launch(Activity source, boolean isFromWebShare, String title, String body, String url, 
			String thumbUri, ArrayList<String> photoUriList, String fileUri, int chooseType) {
		Intent intent = new Intent(source, AddFromGroupActivity.class);
		intent.putExtra("isFromWebShare", isFromWebShare);
		intent.putExtra("title", title);
		intent.putExtra("body", body);
		intent.putExtra("url", url);
		intent.putExtra("thumbUri", thumbUri);
		intent.putExtra("fileUri", fileUri);
		intent.putExtra("chooseType", chooseType);
		intent.putExtra("sourceClass", source.getClass().getName());
		intent.putStringArrayListExtra("uriPathList", photoUriList);
		source.startActivity(intent);
	}
}
