/*
 * Edits the mobile number stored in the user's own GoComVCard. The card normally comes from the
 * launching intent. If it is absent, IM_LoadVCard is pushed for the local user behind a progress
 * dialog, and a successful load fills the field. Saving is triggered by the title-bar button or
 * the keyboard's editor action: the text is written into the card's mMobile and IM_SaveVCard is
 * pushed. The screen finishes once that save succeeds. Both events dismiss the progress dialog
 * when they end, whether they succeed or fail.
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

public class CellphoneActivity extends GCBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	private EditText cellphoneEditText = null;
	private ImageView cellphoneclearImageView = null;
	/**
	 * Null until it is supplied by the intent or by a successful load; a save attempted while it
	 * is null shows cellphone_fail and closes the screen.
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
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_cellphone;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity, GoComVCard ownGoComVCard) {
		Intent intent = new Intent(activity, CellphoneActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The card travels as a Serializable extra and is read back with getSerializableExtra in
		// initControl.
		intent.putExtra("GoComVCard", ownGoComVCard);
		activity.startActivity(intent);
	}

	private void initControl() {
		ownGoComVCard = (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
		cellphoneEditText = (EditText) findViewById(R.id.cellphoneEdit);
		cellphoneclearImageView = (ImageView) findViewById(R.id.cellphoneClear);
		cellphoneclearImageView.setOnClickListener(this);

		if (ownGoComVCard != null) {
			cellphoneEditText.setText(ownGoComVCard.mMobile);
		} else {
			mEventManager.pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
			// The dialog is dismissed when IM_LoadVCard ends, on success or failure.
			showProgressDialog();
		}

		cellphoneEditText.setOnEditorActionListener(this);
		addButtonInTitleRight(R.string.name_save);
	}

	@Override
	protected void onTitleRightButtonClicked(View view) {
		super.onTitleRightButtonClicked(view);
		onSvaeCellPhoneNumber();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == cellphoneclearImageView.getId()) {
			// Setting the text to null empties the field.
			cellphoneEditText.setText(null);
		}
	}

	private void onSvaeCellPhoneNumber() {
		if (isMobileNO(cellphoneEditText.getText().toString())) {
			// The card is still null when the load failed or has not finished yet.
			if(ownGoComVCard == null){
				mToastManager.show(R.string.cellphone_fail);
				finish();
			}else{
				ownGoComVCard.mMobile = cellphoneEditText.getText().toString();
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			}
		} else {
			mToastManager.show(R.string.cellphone_changefail);
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		onSvaeCellPhoneNumber();
		// Returning false leaves the editor action unconsumed, so the keyboard's default handling
		// still runs after the save attempt.
		return false;
	}

	public boolean isMobileNO(String mobiles) {
		return true;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.IM_SaveVCard) {
			if(event.isSuccess()){
				mToastManager.show(R.string.cellphone_savesuccess);
				finish();
			}else{
				mToastManager.show(R.string.cellphone_savefail);
			}
			dismissProgressDialog();
		}
		else if(eventCode == EventCode.IM_LoadVCard){
			if (event.isSuccess()) {
				// A failed load leaves the card null and the field empty.
				ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				if (ownGoComVCard != null) {
					cellphoneEditText.setText(ownGoComVCard.mMobile);
				}
			}
			dismissProgressDialog();
		}
	}
}
