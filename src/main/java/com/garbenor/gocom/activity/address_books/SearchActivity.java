/*
 * Shows a list of organisation entries passed in by the caller and searches for more when the user
 * presses Enter in the search box. The query is pushed as a GC_SearchORG event, and onEventRunEnd
 * either replaces the list with the results or shows the no-result panel. Row taps lead to a
 * forward dialog, a share dialog, user details or a department screen, depending on flags read by
 * the base classes. When mChooseType is 2, a size bar with an OK button is shown and checkbox taps
 * add or remove selections, up to the limit checked by isLimit. The launch method packs the extras
 * that this class and its base classes read.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.NewDepartmemberAdapter;
import com.garbenor.gocom.adapter.OrgListNewAdapter;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.utils.EmojiUtils;
import com.garbenor.utils.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索联系人
 *
 */
public class SearchActivity extends UserChooseBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, OrgListNewAdapter.OnChildViewClickListener,
		TextWatcher {
	/**
	 * Panel shown only when a search succeeds with an empty list; it is hidden again when the
	 * query is cleared.
	 */
	private RelativeLayout mTextViewNoresult;
	private EditText mEditText;
	protected ImageView ivClear;
	private ListView lv = null;
	protected Map<String, List> map;
	protected InputMethodManager mInputMethodManager;
	private SearchActivity sInstance;
	/**
	 * Holds the entries passed in at launch at first; replaceAll swaps in each successful search
	 * result.
	 */
	private NewDepartmemberAdapter mDepartmemberAdapter;
	private ImageView noResultImage;
	private TextView noResultText;

	@SuppressWarnings("unchecked")
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		// Prefilled query text. The clear icon is shown by hand here because setText runs before
		// the TextWatcher is attached, so onTextChanged does not fire for the prefill.
		String key = getIntent().getStringExtra("key");
		// When started through launch, this extra is never null, because launch replaces a null
		// list with an empty one.
		List<Departmember> departs = (List<Departmember>) getIntent()
				.getSerializableExtra("departs");

		mEditText = (EditText) findViewById(R.id.etSearch);
		mTextViewNoresult = (RelativeLayout) findViewById(R.id.tv_noResult);
		noResultImage = (ImageView) findViewById(R.id.noResult_image);
		noResultText = (TextView) findViewById(R.id.noResult_text);
		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		if (!TextUtils.isEmpty(key))
			ivClear.setVisibility(View.VISIBLE);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		mEditText.setText(key);
		// Attached after setText(key), so the prefill does not trigger the empty-text branch of
		// onTextChanged and wipe the adapter.
		mEditText.addTextChangedListener(this);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();

		lv = (ListView) findViewById(R.id.lv);
		lv.setDivider(null);
		lv.setOnItemClickListener(this);

		mDepartmemberAdapter = new NewDepartmemberAdapter(this, this);
		mDepartmemberAdapter.addAll(departs);
		mDepartmemberAdapter.setIsLv1Back(true);
		mDepartmemberAdapter.setShowInfoBtn(true);
		lv.setAdapter(mDepartmemberAdapter);
		// Registers for search results so that onEventRunEnd receives GC_SearchORG completions.
		addAndManageEventListener(EventCode.GC_SearchORG, true);

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN half of Enter starts a search, so one key press pushes one
				// event; returning false lets the key keep its default handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					keyEntry = mEditText.getText().toString().trim();
					// Empty queries, and queries containing emoji, send nothing, and the list
					// stays as it is.
					if (TextUtils.isEmpty(keyEntry) || EmojiUtils.isContainsEmoji(keyEntry)) return false;
					mInputMethodManager.hideSoftInputFromWindow(
							mEditText.getWindowToken(), 0);
					// Offline, no event is pushed; the user only sees a toast and the current list
					// remains.
					if (SystemUtils.isNetworkAvailable(SearchActivity.this)) {
						showProgressDialog();
						mEventManager.pushEvent(EventCode.GC_SearchORG,keyEntry);
					} else
						mToastManager
								.show("网络异常 搜索可能不完整");
				}
				return false;
			}
		});
		initSizeBar();

	};

	/**
	 * Last trimmed query taken from the box when Enter was pressed.
	 */
	private String keyEntry = "";

	/**
	 * The bar and its views are looked up here; mSizeBar is null-checked because findViewById
	 * returns null when the layout lacks that id. Only choose type 2, the checkbox mode handled in
	 * onChildViewClicked, shows the bar and wires the OK button.
	 */
	private void initSizeBar() {
		mSizeBar = (RelativeLayout) findViewById(R.id.size_bar);
		mSelectedSize = (TextView) findViewById(R.id.selectedSize);
		mButtonOK = (Button) findViewById(R.id.btnOK);
		if (mSizeBar != null) {
			if (mChooseType == 2) {
				mSizeBar.setVisibility(View.VISIBLE);
				mButtonOK.setOnClickListener(this);
				mButtonOK.setText(getString(R.string.sure));
			} else
				mSizeBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows when the screen returns to the foreground, then refreshes the selector
		// button state.
		if (mDepartmemberAdapter != null)
			mDepartmemberAdapter.notifyDataSetChanged();
		updateSelectorButton();

		// 延时弹出软键盘
		final Timer timer = new Timer();
		// The task runs once, 800 ms later, on the Timer's own thread; cancelling inside run ends
		// that thread after the single run.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mEditText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEditText, 1);
				timer.cancel();
			}
		}, 800);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the self reference taken in onCreate.
		sInstance = null;
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.search;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimmed text decides the branch: "ab" shows the clear icon, while "" or "   " empties
		// the list and hides both the clear icon and the no-result panel.
		if (!TextUtils.isEmpty(mEditText.getText().toString().trim())) {
			ivClear.setVisibility(View.VISIBLE);
		} else {
			mDepartmemberAdapter.clear();
			mTextViewNoresult.setVisibility(View.GONE);
			ivClear.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Starts this screen; most arguments are copied into extras under fixed keys that the
	 * receiving classes read back.
	 */
	public static void launch(Activity activity, String key,
							  List<Departmember> departsList, String sourceClass,
							  boolean boolIsintransit, boolean isFromShare, String title,
							  String body, String url, String thumbUri, ArrayList<String> photoUriList,
							  String fileUri, boolean addOrCreat, boolean isFromJs, String id,
							  String defaultUserId, String defaultUserName, boolean isFromSingleChat,
							  String userId, String userName) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("sourceClass", sourceClass);
		// A null list becomes an empty one, so the departs extra is always present.
		if (departsList == null) departsList = new ArrayList<Departmember>();
		Serializable seri;
		// Intent extras need a Serializable; a list that is not one is copied into an ArrayList.
		if ((departsList instanceof Serializable)) {
			seri = (Serializable) departsList;
		} else {
			seri = new ArrayList<Departmember>(departsList);
		}
		intent.putExtra("departs", seri);
		intent.putExtra("isintransit", boolIsintransit);
		intent.putExtra("isFromWebShare", isFromShare);
		intent.putExtra("title", title);
		intent.putExtra("body", body);
		intent.putExtra("url", url);
		intent.putExtra("thumbUri", thumbUri);
		intent.putExtra("fileUri", fileUri);
		intent.putStringArrayListExtra("uriPathList", photoUriList);
		intent.putExtra("addOrCreatGrp", addOrCreat);
		intent.putExtra("isFromJS", isFromJs);
		intent.putExtra("id", id);
		intent.putExtra("defaultUserId", defaultUserId);
		intent.putExtra("defaultUserName", defaultUserName);
		intent.putExtra("isFromSingleChat", isFromSingleChat);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ivClear:
				// setText(null) below also fires onTextChanged, whose empty branch hides the clear
				// icon as well.
				mDepartmemberAdapter.clear();
				mTextViewNoresult.setVisibility(View.GONE);
				mEditText.setText(null);
				break;
			case R.id.btnSearch:
				// This button closes the screen; searching happens only through the Enter key.
				finish();
				break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GC_SearchORG) {
			if (event.isSuccess()) {
				// The result list is the first return parameter; a failed event leaves the list
				// untouched.
				List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
				mDepartmemberAdapter.replaceAll(departs);
				if (departs.size() > 0) {
					lv.setVisibility(View.VISIBLE);
					mTextViewNoresult.setVisibility(View.GONE);
				} else {
					// 展示为没有找到相关结果
					lv.setVisibility(View.GONE);
					mTextViewNoresult.setVisibility(View.VISIBLE);
					// The message quotes the box's current text, which can differ from keyEntry if
					// the user typed after sending.
					noResultText.setText("没有找到与"
							+ "\"" + mEditText.getEditableText().toString() + "\""
							+ "相关的结果");
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		Object item = parent.getItemAtPosition(position);
		// Only Departmember rows react; anything else is ignored.
		if (item != null && item instanceof Departmember) {
			Departmember dm = (Departmember) item;
			if (dm.isUser()) { // 用户，我的资料界面
				// In forward mode the row tap opens the dialog directly and then clears the
				// "intransit_encrypt" preference.
				if (boolIsintransit) { // 转发
					showIntransitDialogIsFriend(this,dm.getId(), dm.getName(), true);
					SharedPreferenceManager.putSPValue("intransit_encrypt", "");
				} else if (isFromWebShare) { // 从分享过来的数据
					// Sharing to the local user is refused with a toast; the preference is cleared
					// in either case.
					if (GCApplication.isLocalUser(dm.getId())) {
						mToastManager.show(R.string.toast_cannot_chat_with_self);
					} else {
						showWebShareDialog(this, dm.getId(), dm.getName(),
								"user", "SearchActivity");
					}
					SharedPreferenceManager.putSPValue("intransit_encrypt", "");
				} else
					launchUserDetails(dm.getId(), dm.getName());
			} else { // 部门，部门列表界面
				// Non-user entries open the department member screen for that id.
				DepartmentMemberActivity.launch(this, dm.getId(), dm);
			}
		}
	}

	@Override
	public void onChildViewClicked(OrgListNewAdapter adapter, Object item,
			int viewId, View v) {
		// In choose types 0 and 1, only user items act; any other item returns at once.
		if ((mChooseType == 0)
				|| (mChooseType == 1)) {
			if (item instanceof Departmember && ((Departmember) item).isUser()) {
				Departmember dm = (Departmember) item;
				if (dm.isUser()) { // 用户，我的资料界面
					if (boolIsintransit) { // 转发
						if (GCApplication.isLocalUser(dm.getId())) {
							mToastManager.show(R.string.toast_cannot_chat_with_self);
						} else {
							showIntransitDialogIsFriend(this, dm.getId(),
									dm.getName(), true);
							SharedPreferenceManager.putSPValue("intransit_encrypt", "");
						}
					} else if (isFromWebShare) { // 从分享过来的数据
						if (GCApplication.isLocalUser(dm.getId())) {
							mToastManager.show(R.string.toast_cannot_chat_with_self);
						} else {
							showWebShareDialog(this, dm.getId(), dm.getName(),
									"user", "SearchActivity");
						}
						SharedPreferenceManager.putSPValue("intransit_encrypt", "");
					} else if (isFromJS) {
						addSelectorUser(dm);
						isFinish = true;
						finish();
					} else
						launchUserDetails(dm.getId(), dm.getName());
				} else { // 部门，部门列表界面
					handleUserItemClick(dm, dm.getId(), dm.getName());
				}
			} else {
				return;
			}
		} else if (mChooseType == 2) {
			// In choose type 2 the clicked view is the row's checkbox. A checked box counts as
			// already selected and is removed; an unchecked one is added unless isLimit() is true,
			// in which case it is reset and a limit toast is shown.
			CheckBox cb = (CheckBox) v;
			Departmember dm = (Departmember) item;
			if (cb.isChecked()) {
				removeSelectorUser(dm);
			} else {
				if (isLimit()) {
					cb.setChecked(false);
					OrganizationAddressBookActivity.checkBoxSelecorFour(cb, 0);
					mToastManager
							.show(getString(R.string.selector_adduser_limit));
				} else {
					addSelectorUser(dm);
				}
			}
		}
	}
}
