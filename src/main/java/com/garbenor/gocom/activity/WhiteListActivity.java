/*
 * Shows the current whitelist as a list of User rows and lets the user remove entries or open the
 * add screen. Each fetch is a GC_GetWhitelist event, pushed on create and on every resume; when it
 * ends, onEventRunEnd builds a new AddWhiteListAdapter over the returned list. A long press stores
 * the pressed row with setTag, and the context menu and its delete action read it back with
 * getTag. Delete pushes MODIFYWHITELIST with the user's id, and the end of that event pushes
 * another fetch so the list is rebuilt.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.AddWhiteListAdapter;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;

public class WhiteListActivity extends ChooseBaseActivity  implements AddWhiteListAdapter.OnChildViewClickListener,View.OnClickListener,AdapterView.OnItemLongClickListener{
	
	private static final int MENU_ID_DELETE = 1;
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> ids = new ArrayList<String>();
	ArrayList<String> uidList = new ArrayList<String>();
	private ListView mlListView;
	private AddWhiteListAdapter mAdapter;
	private int whilteListCount;
	public static final int ADD_WHITELIST_FROMORG = 1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);
        addImageButtonInTitleRight(R.drawable.selector_creategrp);
        // Results for these codes arrive in onEventRunEnd; GC_DownloadAvatar has no branch of its
        // own there and goes only to super.
        addAndManageEventListener(EventCode.GC_GetWhitelist);
        addAndManageEventListener(EventCode.MODIFYWHITELIST);
        addAndManageEventListener(EventCode.GC_DownloadAvatar);
        getWhiteList();
        mlListView = (ListView)findViewById(R.id.whitelist_lv);
        registerForContextMenu(mlListView);
        mlListView.setOnItemLongClickListener(this);
	}
	
	 @Override
	   	protected void onResume() {
	   		super.onResume();
	   		  // Refetches whenever the screen returns, for example after AddWhiteListActivity
	   		  // closes; on first start this follows the push in onCreate, so two fetches are sent.
	   		  getWhiteList();
	   	}
	
	public void getWhiteList(){
		AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetWhitelist);
	}
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	super.onActivityResult(requestCode, resultCode, intent);
	    }
	 
	 @Override
		public void onChildViewClicked(Object item, int viewId, View v) {
			switch (viewId) {
			case R.id.ivwhitelistinfo:
				launchDetails(item);
				break;
			default:
				break;
			}
		}

	 @Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true for a null item consumes the press so no menu opens; returning false
			// lets the list go on to show the registered context menu, which uses the item stored
			// here.
			Object item = parent.getItemAtPosition(position);
			if(item == null)
				return true;
			setTag(item);
			return false;
		}

	    @Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Expects the row stored by onItemLongClick to be a User; its name becomes the menu
			// header.
			Object item = getTag();
			String str = null;
			User user = (User) item;
			str = user.getName();
			menu.setHeaderTitle(str);
			menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
				super.onCreateContextMenu(menu, v, menuInfo);
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			int id = item.getItemId();
			boolean is = true;
			switch (id) {
			case MENU_ID_DELETE:
			{
				// Only a User tag is acted on; anything else falls through to the base class.
				Object obj = getTag();
				if(obj instanceof User){
					showXProgressDialog();

					User user = (User)obj;
					
					ArrayList<String> wuid = new ArrayList<String>();
					wuid.add(user.getId());
					// Sent as null followed by a one-element list holding the user's id; the list
					// is refetched when this event ends.
					AndroidEventManager.getInstance().pushEvent(EventCode.MODIFYWHITELIST, null,wuid);
				}else{
					is = super.onContextItemSelected(item);
				}
			}
				break;
			default:
				is = super.onContextItemSelected(item);
				break;
			}
			return is;
		}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.whitelist;
		attribute.mAddBackButton = true;
	}
	
	
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		AddWhiteListActivity.launch(this);
	}

	public static void launch(Activity activity){
		Intent intent = new Intent(activity, WhiteListActivity.class);
		// With CLEAR_TOP an existing instance in the task is brought forward and the activities
		// above it are closed, instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected View addImageButtonInTitleRight(int resid) {
		ImageButton ib = new ImageButton(this);
		// Color 0 is fully transparent, so only the drawable shows; the 60-pixel left padding
		// widens the button to the left of its icon.
		ib.setBackgroundColor(0);
		ib.setImageResource(resid);
		ib.setPadding(60, 0, 0, 0);
		addViewInTitleRight(ib, ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, SystemUtils.dipToPixel(this, 14), SystemUtils.dipToPixel(this, 2));
		return ib;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.GC_GetWhitelist){
			if(event.isSuccess()){
				@SuppressWarnings("unchecked")
				ArrayList<User> list = (ArrayList<User>) event.getReturnParamAtIndex(0);
				whilteListCount = list.size();
				mAdapter = new AddWhiteListAdapter(this,list);
				mAdapter.setOnChildViewClickListener(this);
				mlListView.setAdapter(mAdapter);
			}
		}else if(code==EventCode.MODIFYWHITELIST){
			// The dialog opened by the delete action is closed whether or not the change
			// succeeded, and the list is refetched in both cases.
			dismissXProgressDialog();
				AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetWhitelist);
		}
	}	
	
}
