/*
 * Lets the user edit the mobile number on their own vCard and save it through the event manager.
 * The card normally arrives in the launch intent. When it is absent, initControl pushes
 * IM_LoadVCard and shows a progress dialog, and onEventRunEnd fills the field once the load
 * returns. Saving copies the field text into the card's mMobile and pushes IM_SaveVCard. The
 * result comes back in onEventRunEnd, which shows a toast, dismisses the dialog and finishes the
 * screen on success. A clear icon beside the field is kept visible only while the field has text.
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

public class CellphoneActivity extends GCBaseActivity implements
		View.OnClickListener ,TextView.OnEditorActionListener,TextWatcher{

	/**
	 * Sets the title and turns off the base back button; the cancel text view wired in initControl
	 * is this screen's way out.
	 */
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_cellphone;
		ba.mAddBackButton = false;
	}

	private EditText cellphoneEditText = null;
	private ImageView   cellphoneclearImageView = null;
	/**
	 * The card being edited. It is null until it comes from the intent or from a successful
	 * IM_LoadVCard, and saving will not push anything while it is null.
	 */
	private GoComVCard ownGoComVCard = null;
	private TextView cellphoneCancle;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();

		// Registers both codes so onEventRunEnd receives the save result and the load result.
		addAndManageEventListener(EventCode.IM_SaveVCard);
		addAndManageEventListener(EventCode.IM_LoadVCard);
		cellphoneEditText.setFocusable(true);
		CommonUtils.openInput(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Passes the card as a serializable extra under "GoComVCard", the same key initControl reads
	 * back. CLEAR_TOP drops any activities stacked above an existing instance in the task.
	 */
	public static void launch(Activity activity,GoComVCard ownGoComVCard) {
		Intent it = new Intent(activity,CellphoneActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("GoComVCard", ownGoComVCard);
		activity.startActivity(it);
	}

	private void initControl(){

		ownGoComVCard = (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
		cellphoneEditText = (EditText) findViewById(R.id.cellphoneEdit);
		cellphoneclearImageView = (ImageView) findViewById(R.id.cellphoneClear);
		cellphoneCancle = (TextView) findViewById(R.id.cellphone_cancle);

		cellphoneclearImageView.setOnClickListener(this);

		// With a card, the field is prefilled. The cursor goes to the end, so an 11-digit number
		// puts the selection at index 11, and the clear icon shows only if there is a number.
		if(ownGoComVCard!= null) {
			cellphoneEditText.setText(ownGoComVCard.mMobile);
			if(TextUtils.isEmpty(ownGoComVCard.mMobile)){
				cellphoneclearImageView.setVisibility(View.GONE);
			} else {
				cellphoneclearImageView.setVisibility(View.VISIBLE);
				cellphoneEditText.setSelection(ownGoComVCard.mMobile.length());
			}

		} else {
			// Without a card, the user's own card is requested and a progress dialog is shown;
			// onEventRunEnd dismisses it whether the load succeeds or fails.
			mEventManager.pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
			showProgressDialog();
		}

		cellphoneEditText.setOnEditorActionListener(this);
		cellphoneEditText.addTextChangedListener(this);

		// The title-bar save button is handled by onTitleRightButtonClicked, which runs the same
		// save path as the keyboard action.
		addButtonInTitleRight(R.string.name_save);

		cellphoneCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});



	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		onSvaeCellPhoneNumber();
	}



	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == cellphoneclearImageView.getId()) {
			cellphoneEditText.setText(null);
			cellphoneclearImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by the title save button and the editor action. With no card loaded, it shows
	 * cellphone_fail and closes without pushing any event.
	 */
	private void onSvaeCellPhoneNumber() {
		if(isMobileNO(cellphoneEditText.getText().toString())) {
			if (ownGoComVCard == null) {
				mToastManager.show(R.string.cellphone_fail);
				this.finish();
			} else {
				// The number is written into the card object before the save is pushed, so the
				// in-memory card keeps the new number even if the save then fails.
				ownGoComVCard.mMobile = cellphoneEditText.getText().toString();
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			}
		} else {
			mToastManager.show(R.string.cellphone_changefail);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSvaeCellPhoneNumber();
		return false;
	}

	public boolean isMobileNO(String mobiles) {
		return true;
	}

	/**
	 * On a failed save the screen stays open so the user can retry, and the progress dialog is
	 * dismissed on both outcomes. A failed load leaves the card null, so a later save ends in
	 * cellphone_fail.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_SaveVCard) {
			if(event.isSuccess()) {
				mToastManager.show(R.string.cellphone_savesuccess);
				finish();
			}else {
				mToastManager.show(R.string.cellphone_savefail);
			}
			dismissProgressDialog();
		}else if(code == EventCode.IM_LoadVCard){
			if(event.isSuccess()){
				// The loaded card replaces the field value, but unlike initControl it does not
				// move the cursor to the end.
				ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				if(ownGoComVCard != null){
					cellphoneEditText.setText(ownGoComVCard.mMobile);
				}
			}
			dismissProgressDialog();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}


	/**
	 * Checks the whole field rather than the changed span, so the icon tracks typing, pasting and
	 * the clear button alike.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(TextUtils.isEmpty(cellphoneEditText.getText().toString()))
		{
			cellphoneclearImageView.setVisibility(View.GONE);
		}
		else
		{
			cellphoneclearImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
