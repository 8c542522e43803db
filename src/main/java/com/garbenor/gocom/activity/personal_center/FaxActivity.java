/*
 * Edits the fax number in the user's vCard. It follows the same flow as the email screen. The card
 * comes from the intent or from a pushed load-vCard event for the local user. Saving, via the
 * title button or the keyboard action, rejects text containing emoji, stores the rest into the
 * card and pushes a save-vCard event. onEventRunEnd closes the screen on success or shows a
 * failure toast. A text watcher shows the clear icon only while the field has text.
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

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.utils.EmojiUtils;

public class FaxActivity extends GCBaseActivity implements View.OnClickListener,TextView.OnEditorActionListener,TextWatcher{
	private EditText faxEdit = null;
	private ImageView faxClear = null;
	/**
	 * Null until supplied by the intent or a successful load; a null card at save time aborts the
	 * screen.
	 */
	private GoComVCard ownGoComVCard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
		addAndManageEventListener(EventCode.IM_SaveVCard);
		addAndManageEventListener(EventCode.IM_LoadVCard);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.setup_fax;
		attribute.mAddBackButton = true;
	}

	public static void launch(Activity activity, GoComVCard ownGoComVCard) {
        Intent intent = new Intent(activity, FaxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GoComVCard", ownGoComVCard);
        activity.startActivity(intent);
    }
	
	private void initControl() {
		// The extra key must match the one written in launch.
		ownGoComVCard = (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
		faxEdit = (EditText)findViewById(R.id.faxEdit);
		faxClear = (ImageView)findViewById(R.id.faxClear);
		faxClear.setOnClickListener(this);
		if(ownGoComVCard!=null){
			faxEdit.setText(ownGoComVCard.mFaxNum);
			if(TextUtils.isEmpty(ownGoComVCard.mFaxNum)){
				faxClear.setVisibility(View.GONE);
			}else{
				faxClear.setVisibility(View.VISIBLE);
			}
		}else {
			mEventManager.pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
			showProgressDialog();
		}
		faxEdit.setOnEditorActionListener(this);
		faxEdit.addTextChangedListener(this);
		addButtonInTitleRight(R.string.name_save);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		onSavebirthday();
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.faxClear:
			faxEdit.setText(null);
			faxClear.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	/**
	 * Stores the fax field into the card and pushes the save event; the outcome is reported in
	 * onEventRunEnd.
	 */
	private void onSavebirthday(){
		// No card yet means the load failed or has not finished, so the screen shows a toast and
		// closes instead of saving.
		if(ownGoComVCard==null){
			mToastManager.show(R.string.cellphone_fail);
			finish();
		}else{
			String faxNum = faxEdit.getText().toString();
			// Empty text passes and saves a blank fax number; any emoji keeps the card unchanged
			// and shows the failure toast.
			if (!EmojiUtils.isContainsEmoji(faxNum)) {
				ownGoComVCard.mFaxNum = faxNum;
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			} else {
				mToastManager.show("传真更改失败");
			}
		}
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSavebirthday();
		// Every editor action triggers a save; returning false keeps default action handling.
		return false;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// A successful save shows a toast and closes the screen; the progress dialog is dismissed
		// in both outcomes.
		if(code==EventCode.IM_SaveVCard){
			if (event.isSuccess()) {
				mToastManager.show("传真更改成功");
				finish();
			} else {
				mToastManager.show("传真更改失败");
			}
			dismissProgressDialog();
		}else if(code==EventCode.IM_LoadVCard){
			if(event.isSuccess()){
				ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				// A successful load may still return no card, so the field is filled only when one
				// is present.
				if(ownGoComVCard!=null){
					faxEdit.setText(ownGoComVCard.mFaxNum);
				}
			}
			dismissProgressDialog();
		}
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the EditText's current text rather than s, hiding the clear icon when the field
		// becomes empty.
		if(TextUtils.isEmpty(faxEdit.getText().toString())){
			faxClear.setVisibility(View.GONE);
		}else{
			faxClear.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	
}
