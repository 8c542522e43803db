/*
 * Searches the organization directory and lists matching departments and users. launch passes an
 * initial key and result list as extras, and onCreate shows them without searching. The search
 * button pushes a GC_SearchORG event with the typed key. onEventRunEnd replaces the list with the
 * returned members or shows the no-result text. Tapping a row opens user details or the department
 * screen. sInstance holds the live instance from onCreate until onDestroy.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.DepartmemberAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Departmember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends GCBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		OrgListAdapter.OnChildViewClickListener, TextWatcher {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
	 * newer search screen is not lost when an older one is destroyed.
	 */
	static SearchActivity sInstance;
	private ListView lv = null;
	protected ImageView ivClear;
	private DepartmemberAdapter mDepartmemberAdapter;
	private EditText mEditText;
	private TextView mTextViewNoresult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		String key = getIntent().getStringExtra("key");
		@SuppressWarnings("unchecked")
		List<Departmember> departs = (List<Departmember>) getIntent().getSerializableExtra(
				"departs");
		mEditText = (EditText) findViewById(R.id.etSearch);
		mTextViewNoresult = (TextView) findViewById(R.id.tv_noResult);

		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		// Needed because setText below runs before the watcher is added, so onTextChanged does not
		// fire for the initial key.
		if (!TextUtils.isEmpty(key))
			ivClear.setVisibility(View.VISIBLE);

		findViewById(R.id.btnSearch).setOnClickListener(this);
		mEditText.setText(key);
		mEditText.addTextChangedListener(this);

		lv = (ListView) findViewById(R.id.lv);
		lv.setDivider(null);
		lv.setOnItemClickListener(this);
		mDepartmemberAdapter = new DepartmemberAdapter(this, this);
		mDepartmemberAdapter.addAll(departs);
		mDepartmemberAdapter.setIsLv1Back(true);
		mDepartmemberAdapter.setShowInfoBtn(true);
		lv.setAdapter(mDepartmemberAdapter);

		addAndManageEventListener(EventCode.GC_SearchORG, true);
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this)
			sInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.search;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(mEditText.getText().toString().trim())) {
			ivClear.setVisibility(View.VISIBLE);
		} else {
			ivClear.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * A null list becomes an empty one, and a list that is not Serializable is copied into an
	 * ArrayList so it can travel as an intent extra.
	 */
	public static void launch(Activity activity, String key, List<Departmember> departs) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra("key", key);
		if (null == departs)
			departs = new ArrayList<Departmember>();
		Serializable seri = departs instanceof Serializable ? (Serializable) departs
				: new ArrayList<Departmember>(departs);
		intent.putExtra("departs", seri);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivClear:
			mEditText.setText(null);
			break;
		case R.id.btnSearch:
			// The key is not trimmed, so a key of only spaces still starts a search; an empty key
			// does nothing.
			String key = mEditText.getEditableText().toString();
			if (!TextUtils.isEmpty(key)) {
				showProgressDialog();
				mEventManager.pushEvent(EventCode.GC_SearchORG, key);
			}
			break;
		}

	}

	@Override
	@SuppressWarnings("unchecked")
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// A failed search leaves the current list and views as they were.
		if (code == EventCode.GC_SearchORG && event.isSuccess()) {
			final List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
			mDepartmemberAdapter.replaceAll(departs);

			// An empty result hides the list and shows the no-result text; any match reverses
			// that.
			if (departs.size() > 0) {
				lv.setVisibility(View.VISIBLE);
				mTextViewNoresult.setVisibility(View.GONE);
			} else {
				lv.setVisibility(View.GONE);
				mTextViewNoresult.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item, int viewId, View v) {
		if (viewId == R.id.ivInfo) {
			launchDetails(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (null != item && item instanceof Departmember) {
			Departmember dm = (Departmember) item;

			// Users open their detail screen by id; any other member is treated as a department
			// and opened with both its id and the member itself.
			if (dm.isUser()) {
				launchUserDetails(dm.getId());

			} else {
				DepartmentMemberActivity.launch(this, dm.getId(), dm);
			}
		}
	}
}
