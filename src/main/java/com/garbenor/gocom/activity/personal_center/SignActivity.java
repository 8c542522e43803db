/*
 * Edits the user's personal signature. The current text arrives as the "msg" extra and is placed
 * in an EditText, and a counter shows how many of 50 characters remain. The title-bar save button
 * shows a progress dialog and calls setSign, which refuses text containing emoji locally and
 * otherwise pushes GC_SetSign. onEventRunEnd closes the dialog and finishes the activity on
 * success.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.utils.EmojiUtils;

public class SignActivity extends GCBaseActivity {

	private EditText signEditText = null;
	private TextView countTextView = null;

	private TextView signCancle;

	/**
	 * Character budget for the counter, which shows num minus the current length; for example, 12
	 * characters give 38.
	 */
	int num = 50;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initControl();
		addButtonInTitleRight(R.string.save);
		String signMessage = getIntent().getStringExtra("msg");
		// A vCard with no sign yet passes none.
		if(signMessage == null){
			signMessage = "";
		}
		
		signEditText.setText(signMessage);//输入框默认值
		//输入框光标默认位置
		signEditText.setSelection(signMessage.length());
		// The initial text is set before the TextWatcher is attached, so the counter must be
		// filled here; the watcher keeps it current afterwards.
		countTextView.setText(""+(num-signMessage.length()));
		addAndManageEventListener(EventCode.GC_SetSign, true);

		// 输入改变时监听，改变count
		signEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = num-s.length();
				countTextView.setText("" + number);
			}
		});
		signEditText.setFocusable(true);
		//自动弹出软键盘
		CommonUtils.openInput(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_autograph;
		// No back button is added; the sign_cancle view finishes the activity instead.
		ba.mAddBackButton = false;
	}
	
	public static void launch(Activity activity ,String message){
    	 Intent intent = new Intent(activity, SignActivity.class);
         // Clears any activities above an existing SignActivity in the task.
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("msg", message);
    	 activity.startActivity(intent);
    } 
	/**
	 * 初始化控件
	 */
	private void initControl() {
		signEditText = (EditText) findViewById(R.id.signEdit);
		countTextView = (TextView) findViewById(R.id.count_tv);
		signCancle = (TextView) findViewById(R.id.sign_cancle);
		signCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void setSign(){
		String sign = signEditText.getText().toString();
		if(!EmojiUtils.isContainsEmoji(sign)){
			AndroidEventManager.getInstance().pushEvent(EventCode.GC_SetSign, sign);
		}else{
			// onTitleRightButtonClicked showed the progress dialog before this call, and no event
			// will end it on this path, so it is dismissed here.
			dismissProgressDialog();
			mToastManager.show(R.string.sign_signFail);
		}
	}
	
	@Override
    protected void onTitleRightButtonClicked(View v) {
        showProgressDialog();
        setSign();
    }
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GC_SetSign) {
			dismissProgressDialog();
			if (event.isSuccess()) {
				mToastManager.show(R.string.sign_signSuccess);
				finish();
			} else {
				mToastManager.show(R.string.sign_signFail);
			}
		}
	}
}
