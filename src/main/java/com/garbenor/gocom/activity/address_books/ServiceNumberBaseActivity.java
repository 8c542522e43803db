/*
 * Base screen for listing service numbers, with a lettered section index, a search box with a
 * clear icon, and a list whose adapter each subclass supplies. onCreate builds the views, shows a
 * progress dialog and registers for channel, service-number and login events. refreshServiceNumber
 * pushes GET_ALLSERVICENUMBER; when it succeeds, onEventRunEnd stores the result and
 * filterServiceNumber sorts it into shared lists before calling setListViewAdapter. Conflict and
 * password events show dialogs that send the user back to login. The GC_LoginActivityCreated event
 * finishes the screen unless mDestroyWhenLoginActivityLaunch is cleared.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.improtocol.ServiceNumber;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceNumberBaseActivity extends UserChooseBaseActivity implements
        SectionIndexerView.OnSectionListener, TextView.OnEditorActionListener, TextWatcher,
        AdapterView.OnItemClickListener {

	protected TextView mTextViewLetter;
	protected SectionIndexerView mSectionIndexerView;

	protected ListView mListView;
	protected EditText mEditText;
	protected ImageView ivClear;
	protected TextView mSearch;
	protected View view;
	public TextView mTextViewNoresult;

	/**
	 * Rebuilt as new lists on every filterServiceNumber call: allServiceNumber holds the
	 * unsubscribed entries and alreadyServiceNumber the subscribed ones, so an adapter built on
	 * the old instances is not refreshed.
	 */
	protected List<ServiceNumber> allServiceNumber = null;
	protected List<ServiceNumber> alreadyServiceNumber = null;

	/**
	 * Replaced by each successful load, and a null result becomes an empty list, so it is never
	 * null after a load.
	 */
	protected List<ServiceNumber> mAllServicesNumber = new ArrayList<ServiceNumber>();
	/**
	 * Cleared and refilled in place, so the same instances survive reloads: subscribed entries
	 * with subscribemod "0" go in the first, unsubscribed ones with "0" in the second.
	 */
	protected List<ServiceNumber> mSubfilterServicesNumber = new ArrayList<ServiceNumber>();
	protected List<ServiceNumber> mUnsubfilterServicesNumber = new ArrayList<ServiceNumber>();

	protected SectionIndexerAdapter mSectionAdapter;

	protected boolean mDestroyWhenLoginActivityLaunch = true;

	/**
	 * Zero means no id has been made yet; each id is generated on first need and then reused, so
	 * showDialog gets the same id every time.
	 */
	public int mDialogIdConflict;
	public int mDialogIdUpdatePassWord;
	public int mDialogIdPwdError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set here directly because onInitAttribute sets mSetContentView to false.
		setContentView(R.layout.activity_servicenumberbase);
		mTextViewLetter = (TextView) findViewById(R.id.tvLetter);
		mSectionIndexerView = (SectionIndexerView) findViewById(R.id.si);
		mSectionIndexerView.setOnSectionListener(this);
		mSectionIndexerView.setTextViewPrompt(mTextViewLetter);

		ivClear = (ImageView) findViewById(R.id.ivClear);
		// Both views route to onClick, which handles only ivClear and passes every click to super
		// first.
		ivClear.setOnClickListener(this);
		mSearch = (TextView) findViewById(R.id.btnSearch);
		mSearch.setOnClickListener(this);

		mEditText = (EditText) findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);

		mListView = (ListView) findViewById(R.id.lv);
		mTextViewNoresult = (TextView) findViewById(R.id.tv_noResult);
		mListView.setOnItemClickListener(this);

		view = findViewById(R.id.view);
		mListView.setDivider(null);

		// Stays up until GET_ALLSERVICENUMBER finishes; onEventRunEnd dismisses it whether or not
		// the load succeeded.
		showXProgressDialog();

		addAndManageEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		addAndManageEventListener(EventCode.GET_ALLSERVICENUMBER);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UPDATEINFO);

		addAndManageEventListener(EventCode.IM_Conflict);
		addAndManageEventListener(EventCode.GC_LoginActivityCreated);
		addAndManageEventListener(EventCode.IM_Pwd_Error);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		// Blank text counts as empty after trim, so typing "  " keeps the clear icon hidden.
		if (!TextUtils.isEmpty(mEditText.getText().toString().trim())) {
			ivClear.setVisibility(View.VISIBLE);
		} else {
			ivClear.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mSetContentView = false;
		baseAttribute.mAddBackButton = true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		return false;
	}

	@Override
	public void onSectionSelected(SectionIndexerView siv, int section) {

	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();
		switch (id) {
		case R.id.ivClear:
			// Clearing the text fires onTextChanged, which hides ivClear; the full list is then
			// reloaded and the no-result label hidden.
			mEditText.setText(null);
			refreshServiceNumber();
			mListView.setVisibility(View.VISIBLE);
			mTextViewNoresult.setVisibility(View.GONE);
			break;
		}
	}

	protected void hideKeybord() {
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == mDialogIdConflict) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialogmessage_logout)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Both logout dialogs call loginOut and set
									// MainActivity.finishSource to 1 before launching login.
									GCApplication.loginOut();
									MainActivity.finishSource = 1;
									LoginActivity
											.launch(AddressBooksNewActivity.group);
								}
							});

			return builder.create();
		} else if (id == mDialogIdUpdatePassWord) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(R.string.dialogmessage_updatepwd)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GCApplication.loginOut();
							MainActivity.finishSource = 1;
							// Clears the per-user lock flag, stored under "getislocked" followed
							// by the local user.
							SharedPreferenceManager
									.putSPValue(
											"getislocked"
													+ GCApplication
															.getLocalUser(),
											false);// 将锁定状态置为未锁定
							LoginActivity.launch(ServiceNumberBaseActivity.this);
						}
					}).create();
			return alert;
		} else if (id == mDialogIdPwdError) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.login_pwd_error)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									LoginActivity
											.launch(AddressBooksNewActivity.group);
								}
							});

			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		// These three codes are registered in onCreate but need no handling here.
		if (code == EventCode.PUSH_CHANNEL_SUBSCRIBE
				|| code == EventCode.PUSH_CHANNEL_UNSUBSCRIBE
				|| code == EventCode.PUSH_CHANNEL_UPDATEINFO) {
		} else if (code == EventCode.GET_ALLSERVICENUMBER) {
			dismissXProgressDialog();
			if (event.isSuccess()) {
				// Return value 0 is cast unchecked to a list of ServiceNumber.
				mAllServicesNumber = (List<ServiceNumber>) event
						.getReturnParamAtIndex(0);
				if (mAllServicesNumber == null) {
					mAllServicesNumber = new ArrayList<ServiceNumber>();
				}
				filterServiceNumber();
			}
		} else if (code == EventCode.IM_Conflict) {
			// Param 0 must be an Integer: 1 opens the update-password dialog and any other value
			// opens the general conflict dialog.
			int code_conflict = (Integer) event.getParamAtIndex(0);

			// 1: the password was changed elsewhere
			if (code_conflict == 1) {
				if (mDialogIdUpdatePassWord == 0) {
					mDialogIdUpdatePassWord = generateDialogId();
				}
				showDialog(mDialogIdUpdatePassWord);

			} else {

				if (mDialogIdConflict == 0) {
					mDialogIdConflict = generateDialogId();
				}
				showDialog(mDialogIdConflict);

			}

		} else if (code == EventCode.GC_LoginActivityCreated) {
			if (mDestroyWhenLoginActivityLaunch) {
				finish();
			}
		} else if (code == EventCode.IM_Pwd_Error) {
			if (mDialogIdPwdError == 0) {
				mDialogIdPwdError = generateDialogId();
			}
			showDialog(mDialogIdPwdError);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeEventListener(EventCode.GET_SERVICENUMBER);
		removeEventListener(EventCode.GET_ALLSERVICENUMBER);
		removeEventListener(EventCode.SEARCH_SERVICENUMBER);
		removeEventListener(EventCode.UNSUBSCRIBE_SERVICENUMBER);
		removeEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		removeEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		removeEventListener(EventCode.PUSH_CHANNEL_UPDATEINFO);

		SystemUtils.fixInputMethodManagerLeak(this);
	}

	protected void refreshServiceNumber() {
		mEventManager.pushEvent(EventCode.GET_ALLSERVICENUMBER);
	}

	/**
	 * Each entry goes into exactly one of allServiceNumber or alreadyServiceNumber, and also into
	 * one filter list when its subscribemod is "0". Example: A (subscribed, "0") and B
	 * (unsubscribed, "1") give already=[A], all=[B], sub=[A], unsub=[].
	 */
	protected void filterServiceNumber() {

		allServiceNumber = new ArrayList<ServiceNumber>();
		alreadyServiceNumber = new ArrayList<ServiceNumber>();
		alreadyServiceNumber = new ArrayList<ServiceNumber>();

		mSubfilterServicesNumber.clear();
		mUnsubfilterServicesNumber.clear();

		for (ServiceNumber mServiceNumber : mAllServicesNumber) {
			boolean subscribed = mServiceNumber.isSubscribed();
			if (subscribed) {
				alreadyServiceNumber.add(mServiceNumber);
			} else {
				allServiceNumber.add(mServiceNumber);
			}

			String subscribemod = mServiceNumber.getSubscribemod();
			// Calling equals on the literal means a null subscribemod simply skips the filter
			// lists.
			if ("0".equals(subscribemod)) {
				if (subscribed) {
					mSubfilterServicesNumber.add(mServiceNumber);
				} else {
					mUnsubfilterServicesNumber.add(mServiceNumber);
				}
			}
		}

		setListViewAdapter();
	}

	/**
	 * Called last in filterServiceNumber, after all four lists are rebuilt, so the subclass binds
	 * to current data.
	 */
	protected abstract void setListViewAdapter();
}
