/*
 * Screen that lists stored whitelist validation requests and lets the user open a requester's
 * details, accept a request or delete it. Records are read with DB_ReadWhitelistValidate on each
 * resume until one read succeeds; after that, mGetSuccess stops reads on resume. Accepting pushes
 * GC_WhitelistApprove; on success the record is marked done, saved, and the list is read again.
 * Deleting pushes DB_DeleteWhitelistValidate and removes the item from the adapter once that
 * succeeds. A long press stores the row in the tag that the context menu methods read back, and
 * IM_LoadVCard results only redraw the visible rows.
 */
package com.garbenor.gocom.activity.personal_center.whitelists;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.adapter.WhitelistValidateAdapter;
import com.garbenor.gocom.im.WhitelistValidate;

import java.util.List;

public class WhiteListValidateActivity extends GCBaseActivity implements
		AdapterView.OnItemClickListener, WhitelistValidateAdapter.OnChildViewClickListener,
		AdapterView.OnItemLongClickListener {
	private static final int MENU_ID_DELETE = 1;

	protected ListView mListView;
	private WhitelistValidateAdapter mValidateAdapter;
	/**
	 * Set after the first successful read so that later resumes skip reloading; the approve path
	 * starts its own reread.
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
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.DB_DeleteWhitelistValidate);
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
		// A failed read leaves the flag false, so the next resume shows the progress dialog and
		// tries again.
		if (!mGetSuccess) {
			showXProgressDialog();
			mEventManager.pushEvent(EventCode.DB_ReadWhitelistValidate);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);

		// The cast assumes every adapter item is a WhitelistValidate; the record and its user id
		// and name are passed on to the detail screen.
		WhitelistValidate buddyValidate = (WhitelistValidate) obj;
		DetailUserActivity.launch(this, buddyValidate,
				buddyValidate.getUserId(), buddyValidate.getmToName());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj == null) {
			return true;
		}

		setTag(obj);
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Depends on onItemLongClick having just stored the pressed record in the tag.
		Object obj = getTag();

		WhitelistValidate buddyValidate = (WhitelistValidate) obj;
		menu.setHeaderTitle(buddyValidate.getFromName());
		menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_DELETE:
			Object obj = getTag();
			if (obj instanceof WhitelistValidate) {
				// The progress dialog is dismissed in onEventRunEnd when the delete finishes.
				showXProgressDialog();
				WhitelistValidate buddyValidate = (WhitelistValidate) obj;
				mEventManager.pushEvent(EventCode.DB_DeleteWhitelistValidate,
						buddyValidate);
				return true;
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onChildViewClicked(Object obj, int id, View view) {
		if (id == R.id.tvAccept) {
			// Only the accept view reacts; the record itself is the event parameter, and
			// onEventRunEnd reads it back from the same index.
			mEventManager.pushEvent(EventCode.GC_WhitelistApprove,
					(WhitelistValidate) obj);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.validate;
		baseAttribute.mAddBackButton = true;

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.DB_ReadWhitelistValidate) {
			dismissXProgressDialog();
			if (event.isSuccess()) {
				List<WhitelistValidate> validateList = (List<WhitelistValidate>) event
						.getReturnParamAtIndex(0);
				mValidateAdapter.replaceAll(validateList);
				mGetSuccess = true;
			}
		} else if (code == EventCode.GC_WhitelistApprove) {
			if (event.isSuccess()) {
				WhitelistValidate buddyValidate = (WhitelistValidate) event
						.getParamAtIndex(0);
				// The record is marked done, then the save (with "updateAll") and a reread are
				// pushed in that order; the reread replaces the adapter contents.
				buddyValidate.setDone();
				mEventManager.pushEvent(EventCode.DB_SaveWhitelistValidate,
						buddyValidate, "updateAll");
				mEventManager.pushEvent(EventCode.DB_ReadWhitelistValidate);
			} else {
				mToastManager.show(R.string.save_fail);
			}
			// Runs on both success and failure.
			dismissProgressDialog();

		} else if (code == EventCode.IM_LoadVCard) {
			if (event.isSuccess()) {
				// A loaded card changes no adapter data, so the visible rows are only redrawn.
				mListView.invalidateViews();
			}
		
		} else if (code == EventCode.DB_DeleteWhitelistValidate) {
			dismissXProgressDialog();
			if (event.isSuccess()) {
				WhitelistValidate buddyValidate = (WhitelistValidate) event
						.getParamAtIndex(0);
				// The deleted record is removed from the adapter directly, with no reread from the
				// database.
				mValidateAdapter.removeItem(buddyValidate);
			}
		}
	}

}
