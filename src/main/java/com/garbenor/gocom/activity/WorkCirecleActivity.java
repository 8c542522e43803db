/*
 * Builds the moments tab: a pull-to-refresh list with an inflated header row, backed by
 * MomentsAdapter. It also keeps a WhitelistValidateAdapter and handles the same whitelist
 * validation events as the validation screen: reads on resume until one succeeds, approval marks a
 * record done and saves it, and deletion from the context menu removes it. The list view shows
 * mAdapter, while validation results go into mValidateAdapter. Pull-to-refresh asks
 * RecentChatManager for all recent chats and ends the refresh at once; a load clears the moments
 * adapter.
 */
package com.garbenor.gocom.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.adapter.MomentsAdapter;
import com.garbenor.gocom.adapter.WhitelistValidateAdapter;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.im.WhitelistValidate;
import com.garbenor.view.MomentsPullToRefreshListView;

import java.util.List;

public class WorkCirecleActivity extends GCBaseActivity implements
AdapterView.OnItemClickListener, MomentsAdapter.OnChildViewClickListener, WhitelistValidateAdapter.OnChildViewClickListener, AdapterView.OnItemLongClickListener{
	
	private static final int MENU_ID_DELETE = 1;
	
	private View headerView;
	private LayoutInflater inflater;
	protected MomentsPullToRefreshListView mListView;
	private MomentsAdapter mAdapter;
	
	/**
	 * Receives the validation list from reads and deletes; it is not the adapter set on mListView.
	 */
	private WhitelistValidateAdapter mValidateAdapter;
	
	protected TextView tvAccept;
	
	public boolean mGetSuccess = false;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mValidateAdapter = new WhitelistValidateAdapter(this);
		mValidateAdapter.setOnChildViewClickListener(this);
		
		// Inflated with a null root, so layout attributes on the header layout's root element are
		// not applied.
		headerView = LayoutInflater.from(this).inflate(R.layout.activity_workcirecleheader, null);
		mListView = (MomentsPullToRefreshListView)findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);
		// The header takes position 0 and carries no data item, so getItemAtPosition returns null
		// for it.
		mListView.addHeaderView(headerView);
		mAdapter = new MomentsAdapter(this);
		mAdapter.setOnChildViewClickListener(this);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnRefreshListener(new MomentsPullToRefreshListView.RefreshListener() {
			
			@Override
			public void onRefresh() {
				// 刷新消息页面所有联系人及其信息
				RecentChatManager.getInstance().getAllRecentChat();
				// The refresh indicator is ended right after the request is issued, without
				// waiting for its result.
				mListView.onRefreshFinish();
			}
		}
		
		);
		mListView.setOnLoadListener(new MomentsPullToRefreshListView.LoadListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

			@Override
			public void onLoad() {
				// Loading more clears the moments adapter and then ends both load states.
				mAdapter.clear();
				mListView.loadComplete();
				mListView.loadingFinish();
			}
		});
		// The same finishing calls the listeners use are made once at start, before any refresh or
		// load.
		mListView.onRefreshFinish();
		mListView.loadComplete();
		mListView.loadingFinish();
		
		addAndManageEventListener(EventCode.DB_ReadWhitelistValidate);
		addAndManageEventListener(EventCode.IM_LoadVCard);

		addAndManageEventListener(EventCode.DB_DeleteWhitelistValidate);
		//审核过程
		addAndManageEventListener(EventCode.GC_WhitelistApprove);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!mGetSuccess) {
			showXProgressDialog();
			mEventManager.pushEvent(EventCode.DB_ReadWhitelistValidate);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		// Filters out the header row, whose item is null, and any row that is not a validation
		// record.
		if (!(obj instanceof WhitelistValidate))
			return;
		WhitelistValidate bv = (WhitelistValidate) obj;
		DetailUserActivity.launch(this, bv, bv.getId(), null);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Pressing the header yields null and is consumed, so no menu opens there; other rows are
		// stored for the context menu.
		if(item == null)
			return true;
		setTag(item);
		return false;
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Object item = getTag();
		// Expects the stored row to be a WhitelistValidate, whose sender name becomes the header.
		WhitelistValidate wvalidate = (WhitelistValidate) item;
		menu.setHeaderTitle(wvalidate.getFromName());
		menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean is = true;
		switch (id) {
		case MENU_ID_DELETE:
			Object obj = getTag();
			if (obj instanceof WhitelistValidate) {
				showXProgressDialog();

				WhitelistValidate wvalidate = (WhitelistValidate) obj;
				// Deletion is confirmed in onEventRunEnd, which removes the record from
				// mValidateAdapter on success.
				mEventManager.pushEvent(EventCode.DB_DeleteWhitelistValidate, wvalidate);
			} else {
				is = super.onContextItemSelected(item);
			}
			break;
		default:
			is = super.onContextItemSelected(item);
			break;
		}
		return is;
	}
	
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		switch (viewId) {
		case R.id.tvAccept:
			tvAccept = (TextView) v;
			// Approval carries only the record; the pressed view is kept in tvAccept.
			mEventManager.pushEvent(EventCode.GC_WhitelistApprove, (WhitelistValidate) item);
			return;
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		// Shown without a back button and titled from the tab_moments string.
		attribute.mAddBackButton = false;
		attribute.mTitleText = getResources().getString(R.string.tab_moments);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {

	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.DB_ReadWhitelistValidate) {// 客户端读取了本地白名单案验证数据
			dismissXProgressDialog();
			if (event.isSuccess()) {
				@SuppressWarnings("unchecked")
				List<WhitelistValidate> list = (List<WhitelistValidate>) event
				.getReturnParamAtIndex(0);
				mValidateAdapter.replaceAll(list);
				// Set only on success, so onResume retries a failed read on the next return.
				mGetSuccess = true;
			}
		} else if (code == EventCode.GC_WhitelistApprove) {// 客户端同意了白名单申请
			if (event.isSuccess()) {
				WhitelistValidate buddyValidate = (WhitelistValidate) event
				.getParamAtIndex(0);
				// The record passed with the approval is marked done and saved with "updateAll",
				// and a reread follows so the stored list reflects it.
				buddyValidate.setDone();
				mEventManager.pushEvent(EventCode.DB_SaveWhitelistValidate,
						buddyValidate, "updateAll");
				mEventManager.pushEvent(EventCode.DB_ReadWhitelistValidate);
			} else {
				mToastManager.show(R.string.save_fail);
			}
			dismissProgressDialog();
		} else if(code == EventCode.IM_LoadVCard){
			if(event.isSuccess()) {
				// Profile card loads redraw the visible rows of the moments list.
				mListView.invalidateViews();	
			}
		}else if(code == EventCode.DB_DeleteWhitelistValidate){
			// The dialog is closed whatever the outcome; only a successful delete removes the
			// record.
			dismissXProgressDialog();
			if(event.isSuccess()){
				WhitelistValidate buddyValidate = (WhitelistValidate) event.getParamAtIndex(0);
				mValidateAdapter.removeItem(buddyValidate);
			}
		}
	}
}
