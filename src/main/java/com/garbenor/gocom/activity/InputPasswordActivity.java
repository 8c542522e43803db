/*
 * Takes a four-field lock password and, depending on the type extra, checks it (`TYPE_AUTH`, the
 * default), sets it (`TYPE_SET`) or removes it (`TYPE_REMOVE`). The entry is compared with
 * `GCApplication.getLockPwd()`, and a new one is stored under "lockpwd" in
 * `SharedPreferenceManager`'s preferences. Each field's `TextWatcher` enables and focuses the next
 * field once it holds text, so entry moves left to right. The fourth watcher acts on the joined
 * entry, then clears every field for the next try. Success sets `RESULT_OK` and finishes.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

public class InputPasswordActivity extends GCBaseActivity{

	public static final int TYPE_AUTH = 0;
	public static final int TYPE_SET = 1;
	public static final int TYPE_REMOVE = 2;
	
	private EditText firstEditText = null;
	private EditText seconEditText = null;
	private EditText thirdEditText = null;
	private EditText fourthEditText = null;

	private TextView mTextViewName;
	
	/**
	 * Holds `TYPE_AUTH`, `TYPE_SET` or `TYPE_REMOVE` from the "type" extra; `launch()` passes no
	 * type, so it opens in `TYPE_AUTH`.
	 */
	private int mType;
	/**
	 * True in `TYPE_SET` while the existing password must still be confirmed; it is cleared once
	 * the entry matches.
	 */
	private boolean mIsInputOldPwd;
	/**
	 * The first entry of the new password in `TYPE_SET`. It stays null until that entry is made
	 * and is reset to null when the second entry differs.
	 */
	private String mSurePwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before `super.onCreate` so the value is already false while the base `onCreate`
		// runs.
		mCheckProcessInfo = false;
		super.onCreate(savedInstanceState);
		this.initControl();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.password_switch;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity,InputPasswordActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	public static void launchForResult(Activity activity,int requestCode,int type){
		Intent intent = new Intent(activity,InputPasswordActivity.class);
		intent.putExtra("type", type);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onBackPressed() {
		// In `TYPE_AUTH` the back key is swallowed, so it cannot dismiss the unlock screen.
		if(mType != TYPE_AUTH){
			super.onBackPressed();
		}
	}
	
	private void initControl() {
		firstEditText = (EditText) findViewById(R.id.passwordchange_first);
		seconEditText = (EditText) findViewById(R.id.passwordchange_second);
		thirdEditText = (EditText) findViewById(R.id.passwordchange_third);
		fourthEditText = (EditText) findViewById(R.id.passwordchange_fourth);

		firstEditText.setFocusableInTouchMode(true);
		firstEditText.requestFocus();

		// Only the first field accepts input at the start; each watcher enables the next one in
		// turn.
		seconEditText.setEnabled(false);
		thirdEditText.setEnabled(false);
		fourthEditText.setEnabled(false);

		firstEditText.addTextChangedListener(mFirstWatcher);
		seconEditText.addTextChangedListener(mSecondWatcher);
		thirdEditText.addTextChangedListener(mThirdWatcher);
		fourthEditText.addTextChangedListener(mFourthWatcher);
		
		mTextViewName = (TextView) findViewById(R.id.tvName);
		mType = getIntent().getIntExtra("type", TYPE_AUTH);
		if(mType == TYPE_SET){
			final String oldPwd = GCApplication.getLockPwd();
			// With no stored password, `TYPE_SET` goes straight to new-password entry; otherwise
			// the old password is asked for first.
			if(TextUtils.isEmpty(oldPwd)){
				mTextViewName.setText(R.string.password_input);
			}else{
				mTextViewName.setText(R.string.password_input_old);
				mIsInputOldPwd = true;
			}
		}else if(mType == TYPE_REMOVE){
			mTextViewName.setText(R.string.password_input);
		}else{
			mTextViewName.setText(R.string.password_unlock);
			// Auth mode hides the title back button as well, matching the blocked back key.
			mButtonBack.setVisibility(View.GONE);
		}

		seconEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Delete in this field clears the first three fields and restarts at the first.
				// Returning false lets the key still reach the field.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					firstEditText.setText(null);
					seconEditText.setText(null);
					thirdEditText.setText(null);
					firstEditText.requestFocus();
				}
				return false;
			}
		});

		thirdEditText.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					firstEditText.setText(null);
					seconEditText.setText(null);
					thirdEditText.setText(null);
					firstEditText.requestFocus();
				}
				return false;
			}
		});

		fourthEditText.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					firstEditText.setText(null);
					seconEditText.setText(null);
					thirdEditText.setText(null);
					firstEditText.requestFocus();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After 998 ms on the `Timer`'s own thread, the soft keyboard is requested for the first
		// field; flag 1 is `SHOW_IMPLICIT`. The timer then cancels itself so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) firstEditText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(firstEditText, 1);
				timer.cancel();
			}
		}, 998);
	}


	private TextWatcher mFirstWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reacts only when the field has text, so clearing it does nothing; `updateEditText`
			// runs with this watcher detached.
			if (firstEditText.getText().length() > 0) {
				seconEditText.setEnabled(true);
				seconEditText.requestFocus();
				updateEditText(firstEditText, mFirstWatcher);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private TextWatcher mSecondWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (seconEditText.getText().length() > 0) {
				thirdEditText.setEnabled(true);
				thirdEditText.requestFocusFromTouch();

				updateEditText(seconEditText, mSecondWatcher);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private TextWatcher mThirdWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (thirdEditText.getText().length() > 0) {
				fourthEditText.setEnabled(true);
				fourthEditText.requestFocusFromTouch();

				updateEditText(thirdEditText, mThirdWatcher);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private TextWatcher mFourthWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs when the fourth field gets text; `getCurrentInputPwd` joins the four fields,
			// e.g. 1, 2, 3, 4 gives "1234". `String.equals` returns false for a null stored
			// password, so an unset password never matches.
			if (fourthEditText.getText().length() > 0) {
				if(mType == TYPE_SET){
					if(mIsInputOldPwd){
						final String pwd = getCurrentInputPwd();
						if(pwd.equals(GCApplication.getLockPwd())){
							mTextViewName.setText(R.string.password_input);
							mIsInputOldPwd = false;
						}else{
							mToastManager.show(R.string.toast_pwd_fail);
						}
					}else{
						// Setting a new password takes two passes: the first entry is kept in
						// `mSurePwd`, and the second must equal it before "lockpwd" is written.
						if(mSurePwd == null){
							mSurePwd = getCurrentInputPwd();
							mTextViewName.setText(R.string.password_sure);
						}else{
							final String pwd = getCurrentInputPwd();
							if(mSurePwd.equals(pwd)){
								// `commit` writes synchronously, so the new password is stored
								// before the result is set and the screen finishes.
								SharedPreferenceManager.getSharedPreferences(InputPasswordActivity.this).edit().putString("lockpwd", pwd).commit();
								setResult(RESULT_OK);
								finish();
							}else{
								mTextViewName.setText(R.string.password_input);
								// On a mismatch, both entries are discarded and setting starts
								// again from the first new entry.
								mSurePwd = null;
								mToastManager.show(R.string.toast_twice_pwd_inconsistent);
							}
						}
					}
				}else if(mType == TYPE_REMOVE){
					final String pwd = getCurrentInputPwd();
					if(pwd.equals(GCApplication.getLockPwd())){
						SharedPreferenceManager.getSharedPreferences(InputPasswordActivity.this).edit().remove("lockpwd").commit();
						setResult(RESULT_OK);
						finish();
					}else{
						mToastManager.show(R.string.toast_pwd_fail);
					}
				}else{
					final String pwd = getCurrentInputPwd();
					if(pwd.equals(GCApplication.getLockPwd())){
						setResult(RESULT_OK);
						finish();
					}else{
						mToastManager.show(R.string.toast_pwd_fail);
					}
				}

				// Runs after every outcome, including a finish, so each try starts with empty
				// fields and only the first one enabled. `onResume` is called directly to schedule
				// the keyboard again.
				firstEditText.setText(null);
				seconEditText.setText(null);
				thirdEditText.setText(null);
				fourthEditText.setText(null);
				seconEditText.setEnabled(false);
				thirdEditText.setEnabled(false);
				fourthEditText.setEnabled(false);
				firstEditText.requestFocusFromTouch();
				onResume();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Detaches `tw` so any text events fired while the input type is switched to
	 * `TYPE_TEXT_FLAG_CAP_WORDS` and back skip this watcher. `tw` is then reattached.
	 */
	protected void updateEditText(EditText editText, TextWatcher tw) {
		editText.removeTextChangedListener(tw);
		int oldType = editText.getInputType();
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		editText.setInputType(oldType);
		editText.addTextChangedListener(tw);
	}

	/**
	 * Concatenates the fields in order; empty fields add nothing, so the result can be shorter
	 * than four characters.
	 */
	protected String getCurrentInputPwd() {
		return firstEditText.getText().toString()
				+ seconEditText.getText().toString()
				+ thirdEditText.getText().toString()
				+ fourthEditText.getText().toString();
	}
}
