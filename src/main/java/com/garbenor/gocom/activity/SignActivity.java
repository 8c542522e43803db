/*
 * Lets the user edit a personal signature and save it through the event manager. onCreate fills
 * the edit box from the "msg" extra and shows how many of 30 characters remain, and a text watcher
 * keeps that count current. The title-bar save button pushes GC_SetSign with the text, and
 * onEventRunEnd shows the outcome, closing the screen only on success.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;

/**
 * 写签名的Activity
 *
 */
public class SignActivity extends GCBaseActivity{

	private EditText signEditText = null;
	private TextView countTextView = null;
	/**
	 * Base for the remaining-characters counter: 12 typed characters show 18. The value is not
	 * clamped, so 35 characters show -5.
	 */
	int num = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initControl();
		addButtonInTitleRight(R.string.save);
		String signMessage = getIntent().getStringExtra("msg");
		signEditText.setText(signMessage);
		countTextView.setText((num-signMessage.length())+"");
		// Registers for GC_SetSign so the save result reaches onEventRunEnd.
		addAndManageEventListener(EventCode.GC_SetSign,true);
		
		signEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed from the whole text after every edit, so pasting and deleting both
				// stay correct.
				int number = num-s.length();
				countTextView.setText(number+"");
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_autograph;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity,String msg){
		Intent intent = new Intent(activity, SignActivity.class);
		// CLEAR_TOP reuses an instance already in the task and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("msg", msg);
		activity.startActivity(intent);
	}
	
	private void initControl(){
		signEditText = (EditText)findViewById(R.id.signEdit);
		countTextView = (TextView) findViewById(R.id.count_tv);
	}
	
	private void setSign(){
		// The text is sent as typed; the outcome comes back in onEventRunEnd under the same code.
		AndroidEventManager.getInstance().pushEvent(EventCode.GC_SetSign, signEditText.getText().toString());
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		showProgressDialog();
		setSign();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int eventCode = event.getEventCode();
		
		if(eventCode == EventCode.GC_SetSign){
			// On failure the screen stays open with the text intact, so the user can retry.
			if(event.isSuccess()){
				mToastManager.show(R.string.sign_signSuccess);
				finish();
			}
			else{
				mToastManager.show(R.string.sign_signFail);
			}
		}
		
		
	}
}
