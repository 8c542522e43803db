/*
 * Lists whitelist validation records read from the local database and lets the user approve or
 * delete them. onResume pushes DB_ReadWhitelistValidate until one read succeeds, and onEventRunEnd
 * puts the result into the adapter. Tapping accept in a row pushes GC_WhitelistApprove; on success
 * the record is marked done, saved with "updateAll" and the list is read again. Deletion goes
 * through a long press and the context menu, and the row is removed only after
 * DB_DeleteWhitelistValidate succeeds.
 */
package com.garbenor.gocom.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.WhitelistValidateAdapter;
import com.garbenor.gocom.im.WhitelistValidate;

import java.util.List;

public class WhiteListValidateActivity extends GCBaseActivity implements
		AdapterView.OnItemClickListener, WhitelistValidateAdapter.OnChildViewClickListener,
		AdapterView.OnItemLongClickListener {

	private static final int MENU_ID_DELETE = 1;

	private WhitelistValidateAdapter mValidateAdapter;
	protected ListView mListView;
	protected boolean mIsCheck;

	protected TextView tvAccept;
	/**
	 * Set after the first successful read; once true, onResume no longer reloads, and later
	 * reloads come only from the approve result.
	 */
	public boolean mGetSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);

		mValidateAdapter = new WhitelistValidateAdapter(this);
		mValidateAdapter.setOnChildViewClickListener(this);
		mListView.setAdapter(mValidateAdapter);

		addAndManageEventListener(EventCode.DB_ReadWhitelistValidate);
		// IM_LoadVCard results only trigger a redraw of the rows.
		addAndManageEventListener(EventCode.IM_LoadVCard);

		addAndManageEventListener(EventCode.DB_DeleteWhitelistValidate);
		//审核过程
		addAndManageEventListener(EventCode.GC_WhitelistApprove);
		addAndManageEventListener(EventCode.DB_SaveWhitelistValidate);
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// Casts without a check, so every row the adapter returns must be a WhitelistValidate.
		WhitelistValidate bv = (WhitelistValidate) obj;
		DetailUserActivity.launch(this, bv, bv.getUserId());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// A null item consumes the press so no menu opens; otherwise false lets the registered
		// context menu appear for the stored item.
		if (item == null)
			return true;
		setTag(item);
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Object item = getTag();
		// Relies on onItemLongClick having stored the row; its sender name becomes the menu
		// header.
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
				// The record itself is the event parameter, and the result handler reads it back
				// to remove the row.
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
			// The pressed view is kept in tvAccept; the approval itself carries only the record.
			tvAccept = (TextView) v;
			mEventManager.pushEvent(EventCode.GC_WhitelistApprove, (WhitelistValidate) item);
			return;
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.validate;
		attribute.mAddBackButton = true;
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
				// replaceAll swaps the whole list; the flag is set only on success, so a failed
				// read is retried on the next resume.
				mValidateAdapter.replaceAll(list);
				mGetSuccess = true;
			}
		} else if (code == EventCode.GC_WhitelistApprove) {// 客户端同意了白名单申请
			if (event.isSuccess()) {
				// Parameter 0 is the record passed when approval was pushed; it is marked done
				// before saving so the reread shows it as handled.
				WhitelistValidate buddyValidate = (WhitelistValidate) event
						.getParamAtIndex(0);
				buddyValidate.setDone();
				mEventManager.pushEvent(EventCode.DB_SaveWhitelistValidate,
						buddyValidate, "updateAll");
				mEventManager.pushEvent(EventCode.DB_ReadWhitelistValidate);
			} else {
				// On failure the record is left as is and only a toast is shown.
				mToastManager.show(R.string.save_fail);
			}
			dismissProgressDialog();
		} else if(code == EventCode.IM_LoadVCard){
			if(event.isSuccess()) {
				mListView.invalidateViews();	
			}
		}else if(code == EventCode.DB_DeleteWhitelistValidate){
			// The dialog from the delete menu is closed even on failure, when the row stays.
			dismissXProgressDialog();
			if(event.isSuccess()){
				WhitelistValidate buddyValidate = (WhitelistValidate) event.getParamAtIndex(0);
				mValidateAdapter.removeItem(buddyValidate);
			}
		}
 
	}
}
