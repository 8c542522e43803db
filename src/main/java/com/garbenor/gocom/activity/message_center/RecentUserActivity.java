/*
 * Screen for picking recent contacts and groups, built on RecentUserBaseActivity, that reads its
 * mode from Intent extras set by the static launch and launchForResult helpers. onCreate stores
 * those flags before the base setup runs, then picks a title from inherited state. The title bar
 * button switches between single and multi select and reloads the list. onResume either finishes a
 * pending selection, passing it to the web page unless in white-list mode, or refreshes the
 * selector button and the list. Item taps go through onChildViewClicked, using the name view in
 * transit modes and the check box otherwise.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.address_books.AddressBooksBaseActivity;
import com.garbenor.gocom.activity.address_books.GroupListBaseActivity;

public class RecentUserActivity extends RecentUserBaseActivity{
	private int mRequestCodeAddAddressBook;
	public static boolean isNeedFresh = false;
	private boolean islargephototointransit;
	private boolean isIntransit;
	private String strIntransit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate, so these fields already hold the caller's values
		// during base setup; chooseType defaults to 1 and isintransit to false.
		mChooseType = getIntent().getIntExtra("chooseType", 1);
		isIntransit = getIntent().getBooleanExtra("isintransit", false);
		addOrCreatGrp = getIntent().getBooleanExtra("addOrCreatGrp", false);
		isWhiteList = getIntent().getBooleanExtra("iswhiteList", false);
		// Adding to or creating a group always means picking users only, so it replaces whatever
		// chooseType the intent carried with 2.
		if (addOrCreatGrp) {
			onlySelectUser = true;
			mChooseType = 2;
		}
		islargephototointransit= getIntent().getBooleanExtra("islargephototointransit", false);
		// Read from the key intransit in the intransit_encrypt preferences, with an empty string
		// when absent.
		strIntransit = (String) SharedPreferenceManager.getSPValue("intransit_encrypt", "intransit", "");
		super.onCreate(savedInstanceState);
		// Runs only after super.onCreate, and reads inherited fields such as sourceClass,
		// isFromSingleChat and mId.
		initTitle();
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		if (v instanceof TextView) {
			TextView titleView = (TextView)v;
			// The button's own label holds the mode. Showing the multiselect text means single
			// mode is active, so the tap switches to multi select (chooseType 2) and relabels the
			// button for the way back.
			if (getString(R.string.multiselect).equals(titleView.getText())) {
				mChooseType = 2;
				mIsMultiSelect = true;
				titleView.setText(getString(R.string.singlechoose));
				changeSizeBar();
				updateSelectorButton();
				getRecentUsers();
			}else if (getString(R.string.singlechoose).equals(titleView.getText())) {
				// Leaving multi select empties both the selected-user and selected-group maps, so
				// no earlier picks carry over into single mode.
				mChooseType = 1;
				mIsMultiSelect = false;
				mMapSelectorUsers.clear();
				mMapSelectorGroups.clear();
				titleView.setText(getString(R.string.multiselect));
				changeSizeBar();
				getRecentUsers();
			}
			
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isIntransit = false;
		islargephototointransit = false;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// A title supplied by the web page through the shared selectorJsModel wins; otherwise the
		// recent_select string is used.
		if (!TextUtils.isEmpty(NetAppWebViewActivity.selectorJsModel.getTitle())) {
			ba.mTitleText = NetAppWebViewActivity.selectorJsModel.getTitle();
		}else {
			ba.mTitleTextStringId = R.string.recent_select;
		}
		
		ba.mAddBackButton = true;
	}
	
	protected void initTitle(){

		// Sets a title only when the web page gave none. Example: no sourceClass, not from single
		// chat and an empty mId gives recentuser_text2. No sourceClass with either condition
		// flipped gives text1. With a sourceClass, transit or web share gives text3, and otherwise
		// only white-list mode sets text5.
		if (TextUtils.isEmpty(NetAppWebViewActivity.selectorJsModel.getTitle())) {
			if (TextUtils.isEmpty(sourceClass)) {
				if (!isFromSingleChat && TextUtils.isEmpty(mId)) {
					mTextViewTitle.setText(getResources().getString(R.string.recentuser_text2));
				}else {
					mTextViewTitle.setText(getResources().getString(R.string.recentuser_text1));
				}
				
			}else if (boolIsintransit || isFromWebShare) {
				mTextViewTitle.setText(getResources().getString(R.string.recentuser_text3));
				
			}else {
				if (isWhiteList) {
					mTextViewTitle.setText(getResources().getString(R.string.recentuser_text5));
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Marks the address book and group list screens for reload.
		AddressBooksBaseActivity.isRefresh = true;
		GroupListBaseActivity.isRefresh = true;
		// isFinish means a selection was completed while this screen was away. The result goes to
		// JS unless in white-list mode, the screen closes, and the flag is cleared so it cannot
		// fire again.
		if (isFinish) {
			if (!isWhiteList) {
				sendDatatoJS();
			}
			finish();
			isFinish = false;
		}else {
			updateSelectorButton();
			getRecentUsers();
		}
	}
	@Override
	protected void onOKButtonClicked(View v) {
		// Calls from the web page return the selection to JS and close; other callers get the base
		// OK behaviour.
		if (isFromJS) {
			sendDatatoJS();
			finish();
		}else {
			super.onOKButtonClicked(v);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == mRequestCodeAddAddressBook) {
			//添加联系人
			mEditText.setText(null);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox check = (CheckBox) view.findViewById(R.id.cb);
		TextView tv=(TextView) view.findViewById(R.id.tvName);
		// In transit modes the tap is reported with the name view's tag and the check box is left
		// untouched. Otherwise a check box is toggled before reporting only when it exists and is
		// clickable, so taps on rows without one do nothing.
		if (isIntransit || islargephototointransit) {
			onChildViewClicked(tv.getTag(), tv.getId(), tv);
		}else {
			if (check != null && check.isClickable()) {
				check.setChecked(!check.isChecked());
				onChildViewClicked(check.getTag(), check.getId(), check);
			}
		}
	}

	
	/**
	 * Starts with request code 0; SHOWDIALOG becomes the isintransit flag and the caller's class
	 * name is sent as sourceClass.
	 */
	public static void launchForResult(Activity activity,boolean SHOWDIALOG,int chooseType) {
		Intent in = new Intent(activity,RecentUserActivity.class);
		in.putExtra("isintransit", SHOWDIALOG);
		in.putExtra("chooseType", chooseType);
		in.putExtra("sourceClass", activity.getClass().getName());
		activity.startActivityForResult(in, 0);
	}
	
	public static void launchForResult(Activity activity,boolean isMail,int requestCode,boolean isFromJS,int chooseType) {
		Intent intent = new Intent(activity,RecentUserActivity.class);
		intent.putExtra("ismail", isMail);
		intent.putExtra("isFromJS", isFromJS);
		intent.putExtra("sourceClass", activity.getClass().getName());
		intent.putExtra("chooseType", chooseType);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Always sets isintransit true, so onItemClick takes the name-view path whatever isLargePhoto
	 * is.
	 */
	public static void launch(Activity activity ,boolean isLargePhoto,int chooseType) {
		Intent in = new Intent(activity,RecentUserActivity.class);
		in.putExtra("islargephototointransit", isLargePhoto);
		in.putExtra("isintransit", true);
		in.putExtra("chooseType", chooseType);
		in.putExtra("sourceClass", activity.getClass().getName());
		activity.startActivity(in);
	}

	/**
	 * Group add or create entry: chooseType 2 with addOrCreatGrp, which onCreate turns into
	 * user-only multi select; no sourceClass is sent.
	 */
	public static void launch(Activity activity,String id,String userId,String userName,boolean isFromSingleChat) {
		Intent intent = new Intent(activity,RecentUserActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.putExtra("isFromSingleChat", isFromSingleChat);
		intent.putExtra("chooseType", 2);
		intent.putExtra("addOrCreatGrp", true);
		activity.startActivity(intent);
		
	}

	public static void launch(Activity activity, String id, String name) {
		Intent intent = new Intent(activity, RecentUserActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("chooseType", 2);
		intent.putExtra("addOrCreatGrp", true);
		activity.startActivity(intent);
	}
	
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, RecentUserActivity.class);
		intent.putExtra("sourceClass", activity.getClass().getName());
		intent.putExtra("chooseType", 2);
		intent.putExtra("addOrCreatGrp", true);
		intent.putExtra("iswhiteList", true);
		// This second put replaces the class name put above, so sourceClass arrives as
		// WhiteListActivity.
		intent.putExtra("sourceClass", "WhiteListActivity");
		activity.startActivity(intent);
	}
	
}
