/*
 * Form screen that sends a whitelist request, with a typed reason, for the user id passed in the
 * launch intent. The title-bar send button pushes GC_RequestWhitelist with that id and the reason
 * once the trimmed text is non-empty. onEventRunEnd shows a sent toast and closes the screen on
 * success, or a failure toast otherwise. A text watcher shows the clear icon only while the reason
 * holds non-whitespace text, and tapping the icon empties the field.
 */
package com.garbenor.gocom.activity.personal_center.whitelists;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;

/**
 * 新增白名单
 *
 */
public class WhiteListRequestActivity extends GCBaseActivity implements View.OnClickListener,TextWatcher{
	private TextView tv_reason_content=null;
	private ImageView cellphoneclearImageView = null;
	private String mId =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the "id" extra that launch puts in the intent; it is null if the screen is
		// started without it.
		mId = getIntent().getStringExtra("id");
		tv_reason_content=(TextView)findViewById(R.id.reason_content);
		tv_reason_content.addTextChangedListener(this);
		cellphoneclearImageView = (ImageView)findViewById(R.id.reason_clear);
		cellphoneclearImageView.setOnClickListener(this);
		addAndManageEventListener(EventCode.GC_RequestWhitelist);
		addButtonInTitleRight(R.string.send);
	} 
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.add_buddy;
		baseAttribute.mAddBackButton = true;
	}

	
	public static void launch(Activity activity, String id) {
		Intent intent = new Intent(activity, WhiteListRequestActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id",id);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View view) {
		
		// Only the trimmed text is tested, but the untrimmed text is sent: "   " shows the blank
		// toast, while " hi " is sent as " hi ".
		if(! TextUtils.isEmpty(tv_reason_content.getText().toString().trim())){
			
			AndroidEventManager.getInstance().pushEvent(EventCode.GC_RequestWhitelist, mId,tv_reason_content.getText().toString());
		}else{
			mToastManager.show(R.string.add_buddy_blank);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the field instead of s, which gives the same text. Whitespace-only input keeps the
		// icon hidden.
		if(! TextUtils.isEmpty(tv_reason_content.getText().toString().trim())){
			cellphoneclearImageView.setVisibility(View.VISIBLE);
		}else{
			cellphoneclearImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == cellphoneclearImageView.getId()) {
			// Emptying the text fires onTextChanged, which then hides the clear icon.
			tv_reason_content.setText(null);
		}
	}
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// A successful request closes the screen. Any other GC_RequestWhitelist result leaves the
		// form open with a failure toast, so the user can resend.
		if (code == EventCode.GC_RequestWhitelist&&event.isSuccess()) {
			mToastManager.show(R.string.add_buddy_sended);
			finish();
		}else if (code == EventCode.GC_RequestWhitelist) {
			mToastManager.show(R.string.operate_fail);
		}
	}
	
}
