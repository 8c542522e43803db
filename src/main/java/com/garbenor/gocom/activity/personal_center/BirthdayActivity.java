/*
 * Edits the signed-in user's birthday. The vCard comes in the launch intent; when it is absent, an
 * IM_LoadVCard event is pushed and the field is filled once onEventRunEnd reports the result.
 * Saving from the title button or the keyboard action checks the text for emoji and a valid date.
 * It then writes the text into the vCard and pushes IM_SaveVCard; the screen finishes only when
 * that event succeeds. The clear icon follows whether the field holds text, through the
 * TextWatcher.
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
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.EmojiUtils;

public class BirthdayActivity extends GCBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
	private EditText birthdayEdit = null;
	private ImageView birthdayClear = null;
	
	private GoComVCard ownGoComVCard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initControl();

		// Registers both codes so their results reach onEventRunEnd.
		addAndManageEventListener(EventCode.IM_SaveVCard);
		addAndManageEventListener(EventCode.IM_LoadVCard);

		birthdayEdit.setFocusable(true);
		CommonUtils.openInput(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleTextStringId = R.string.setup_birthdate;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity, GoComVCard ownGoComVCard) {
		Intent intent = new Intent(activity, BirthdayActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("GoComVCard", ownGoComVCard);
		activity.startActivity(intent);
	}
	
	private void initControl() {
		ownGoComVCard = (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
		
		birthdayEdit = (EditText) findViewById(R.id.birthdayEdit);
		birthdayClear = (ImageView) findViewById(R.id.birthdayClear);
		birthdayClear.setOnClickListener(this);
		
		// A stored birthday that fails DateUtils.isDate is shown as an empty field rather than the
		// raw value.
		if (ownGoComVCard != null) {
			if (DateUtils.isDate(ownGoComVCard.birthday)) {
				birthdayEdit.setText(ownGoComVCard.birthday);

				if (TextUtils.isEmpty(ownGoComVCard.birthday)) {
					birthdayClear.setVisibility(View.GONE);
				}else {
					birthdayClear.setVisibility(View.VISIBLE);
					// Places the cursor after the text; a 10-character date puts it at position
					// 10.
					birthdayEdit.setSelection(ownGoComVCard.birthday.length());
				}
			}else {
				birthdayEdit.setText(null);
				birthdayClear.setVisibility(View.GONE);
			}
		} else {
			// A progress dialog stays up until the IM_LoadVCard result arrives.
			mEventManager.pushEvent(EventCode.IM_LoadVCard,  GCApplication.getLocalUser());
			showProgressDialog();
		}
		
		birthdayEdit.setOnEditorActionListener(this);
		birthdayEdit.addTextChangedListener(this);
		addButtonInTitleRight(R.string.name_save);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		onSavebirthday();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.birthdayClear) {
			birthdayEdit.setText(null);
			birthdayClear.setVisibility(View.GONE);
		}
	}
	
    private void onSavebirthday() {
		// With no vCard, for example when loading failed or is still running, saving shows a
		// failure message and closes the screen.
		if (ownGoComVCard == null) {
			mToastManager.show(R.string.cellphone_fail);
			finish();
		}else {

			String birthDate = birthdayEdit.getText().toString();
			// Emoji are rejected first. A text that is not a valid date is then cleared, and its
			// clear icon hidden, before the error is shown.
			if(!EmojiUtils.isContainsEmoji(birthDate)) {
				if (DateUtils.isDate(birthDate)) {
					ownGoComVCard.birthday = birthDate;
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
					showProgressDialog();
				}else {
					birthdayEdit.setText(null);
					birthdayClear.setVisibility(View.GONE);
					mToastManager.show(getString(R.string.birthday_error));
				}
			}else{
				mToastManager.show("出生日期更改失败");
			}
		}
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSavebirthday();
        // Returning false lets the default editor action run as well as the save.
        return false;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		
		if (code == EventCode.IM_SaveVCard) {
			// The screen closes only on success; on failure it stays open for another attempt. The
			// dialog is dismissed in both cases.
			if (event.isSuccess()) {
				mToastManager.show("出生日期更改成功");
				finish();
			}else {
				mToastManager.show("出生日期更改失败");
			}
			dismissProgressDialog();
		}else if (code == EventCode.IM_LoadVCard) {
			if (event.isSuccess()) {
				// The loaded vCard replaces the field even if its birthday is invalid; only a
				// valid birthday is written into the edit text.
				ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				if (ownGoComVCard != null && DateUtils.isDate(ownGoComVCard.birthday)) {
					birthdayEdit.setText(ownGoComVCard.birthday);
				}
			}
			dismissProgressDialog();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the EditText itself rather than s, and hides the clear icon whenever the field is
		// left empty.
		if (TextUtils.isEmpty(birthdayEdit.getText().toString())) {
			birthdayClear.setVisibility(View.GONE);
		}else {
			birthdayClear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
