/*
 * Edits the email field of the user's vCard. The card comes from the launching intent; if it is
 * absent, a load-vCard event is pushed for the local user and the field is filled when that event
 * ends. Saving, from the title button or the keyboard action, validates the text, stores it into
 * the card and pushes a save-vCard event. onEventRunEnd closes the screen on success or shows a
 * failure toast. A text watcher keeps the clear icon visible only while the field has text.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.GoComVCard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailActivity extends GCBaseActivity implements View.OnClickListener,TextView.OnEditorActionListener,TextWatcher{
	private EditText emailEditText = null;
	private ImageView emailclearImageView = null;
	/**
	 * Null until it arrives from the intent or a successful load; onSaveEmail treats null as a
	 * failure.
	 */
	private GoComVCard ownGoComVCard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
		addAndManageEventListener(EventCode.IM_SaveVCard);
		addAndManageEventListener(EventCode.IM_LoadVCard);
		emailEditText.setFocusable(true);
		CommonUtils.openInput(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.setup_email;
		attribute.mAddBackButton = true;
	}

	public static void launch(Activity activity,GoComVCard ownGoComVCard) {
        Intent intent = new Intent(activity, EmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GoComVCard", ownGoComVCard);
        activity.startActivity(intent);
    }
	
	private void initControl() {
		// The extra key must match the one written in launch.
		ownGoComVCard = (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
		emailclearImageView = (ImageView)findViewById(R.id.emailClear);
		emailclearImageView.setOnClickListener(this);
		emailEditText = (EditText)findViewById(R.id.emailEdit);
		if(ownGoComVCard!=null){
			emailEditText.setText(ownGoComVCard.mEmail);
			if(TextUtils.isEmpty(ownGoComVCard.mEmail)){
				emailclearImageView.setVisibility(View.GONE);
			}else{
				emailclearImageView.setVisibility(View.VISIBLE);
				// Places the cursor after the existing address.
				emailEditText.setSelection(ownGoComVCard.mEmail.length());
			}
		}else {
			mEventManager.pushEvent(EventCode.IM_LoadVCard,GCApplication.getLocalUser());
			showProgressDialog();
		}
		emailEditText.setOnEditorActionListener(this);
		emailEditText.addTextChangedListener(this);
		addButtonInTitleRight(R.string.name_save);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		onSaveEmail();
	};
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the clear icon is registered with this listener.
		if(id==emailclearImageView.getId()){
			emailEditText.setText(null);
			emailclearImageView.setVisibility(View.GONE);
		}
	}
	private void onSaveEmail(){
		// Accepts either an empty field, which saves a blank email, or text that isEmail matches;
		// anything else shows the change-failed toast and keeps the screen open.
		if(TextUtils.isEmpty(emailEditText.getText().toString())||isEmail(emailEditText.getText().toString())){
			// No card means the load failed or has not finished, so the screen shows a toast and
			// closes without saving.
			if(ownGoComVCard==null){
				mToastManager.show(R.string.email_faile);
				finish();
			}else{
				ownGoComVCard.mEmail = emailEditText.getText().toString();
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				// The progress dialog is dismissed in onEventRunEnd when IM_SaveVCard ends.
				showProgressDialog();
			}
		}else{
			mToastManager.show(R.string.email_changefail);
			
		}
	}
	@Override
	public boolean onEditorAction(TextView view, int keyCode, KeyEvent event) {
		onSaveEmail();
		// Every editor action triggers a save; returning false lets the default action handling
		// continue.
		return false;
	}
	/*
	 * 判断是否是邮箱的正则表达式
	 * isEmail
	 */
	public boolean isEmail(String email) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code==EventCode.IM_SaveVCard){
			if (event.isSuccess()) {
				mToastManager.show(R.string.email_savesuccess);
				finish();
			} else {
				mToastManager.show(R.string.email_savefail);
			}
			dismissProgressDialog();
		}else if(code==EventCode.IM_LoadVCard){
			if(event.isSuccess()){
				// The loaded card is the event's first return value; it replaces the field text
				// and puts the cursor at its end.
				ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				emailEditText.setText(ownGoComVCard.mEmail);
				emailEditText.setSelection(emailEditText.getText().length());
			}
			dismissProgressDialog();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Checks the EditText's current text rather than s, so the icon follows whatever the field
		// holds after each change.
		if(TextUtils.isEmpty(emailEditText.getText().toString())){
			emailclearImageView.setVisibility(View.GONE);
		}else{
			emailclearImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
}
