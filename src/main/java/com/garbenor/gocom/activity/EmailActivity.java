/*
 * Lets the local user edit the email address on their own vcard and save it. The vcard comes from
 * the "GoComVCard" extra; when that is absent, an IM_LoadVCard event for the local user fetches it
 * and fills the field. Saving, from the title button or a keyboard action, checks the text with
 * isEmail, writes it into the vcard and pushes IM_SaveVCard; only a successful save closes the
 * screen.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.garbenor.gocom.improtocol.GoComVCard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailActivity extends GCBaseActivity implements View.OnClickListener,TextView.OnEditorActionListener {
	
	private EditText emailEditText = null;
	private ImageView emailclearImageView = null;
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

		attribute.mTitleTextStringId = R.string.setup_email;
		attribute.mAddBackButton = true;
	}
	
	public static void launch(Activity activity,GoComVCard ownGoComVCard){
		Intent it = new Intent(activity,EmailActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("GoComVCard", ownGoComVCard);
		activity.startActivity(it);
	}
	
	
	private void initControl() {
		// Null when the screen was launched without the extra.
		ownGoComVCard				= (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
		
		emailclearImageView			= (ImageView) findViewById(R.id.emailClear);
		emailclearImageView.setOnClickListener(this);
		
		emailEditText				= (EditText) findViewById(R.id.emailEdit);
		if(ownGoComVCard!=null)
			emailEditText.setText(ownGoComVCard.mEmail);
		else{
			// Without a vcard, the local user's vcard is loaded, and the field is filled when the
			// event ends.
			mEventManager.pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
			showProgressDialog();
		}
		emailEditText.setOnEditorActionListener(this);
		
		addButtonInTitleRight(R.string.name_save);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		onSaveEmail();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == emailclearImageView.getId()){
			emailEditText.setText(null);
		}
	}
	
	private void onSaveEmail(){
		// Only text passing isEmail is saved; if no vcard has arrived yet, a failure toast is
		// shown and the screen closes.
		if(isEmail(emailEditText.getText().toString())){
			if(ownGoComVCard==null){
				mToastManager.show(R.string.email_faile);
				EmailActivity.this.finish();
			}else{
				ownGoComVCard.mEmail = emailEditText.getText().toString();
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			}
		}else{
			mToastManager.show(R.string.email_changefail);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSaveEmail();
		// Any editor action triggers a save attempt; returning false lets the editor's default
		// handling run as well.
		return false;
	}
	
	public boolean isEmail(String email) { 
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
	   Pattern p = Pattern.compile (str);  
	   Matcher m = p.matcher(email);  
	   return m.matches();  
	 } 
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int eventcode = event.getEventCode();
		// A failed save keeps the screen and the edited text for another try.
		if(eventcode == EventCode.IM_SaveVCard){
			dismissProgressDialog();
			if(event.isSuccess()){
				mToastManager.show(R.string.email_savesuccess);
				EmailActivity.this.finish();
			}else{
				mToastManager.show(R.string.email_savefail);
			}
		}else if(eventcode == EventCode.IM_LoadVCard){
			if(event.isSuccess()){
				// A null vcard on success leaves the field as it was, and a later save then takes
				// the null branch in onSaveEmail.
				ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				if(ownGoComVCard!=null)
					emailEditText.setText(ownGoComVCard.mEmail);
			}
			dismissProgressDialog();
		}
	}
}
