/*
 * Shows a dialog-sized editor prefilled with a greeting for the name passed in the launching
 * Intent. It caps the text at num characters and keeps a live remaining count, then returns the
 * text as the activity result. onCreate reads the extra, builds the views through initWidget and
 * addListener, sizes the window, and loads the stored province and coordinates. The send button
 * hands the text back with result code 1, while pressing back sets the static BACK flag instead.
 */
package com.garbenor.gocom.activity.personal_center.whitelists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.gocom.R;

public class WriteWishesActivity extends Activity implements View.OnClickListener {

	Button sendBtn;
	EditText sendWishesEt;
	TextView showLoctionTv, showRemainingWordsTv;
	/**
	 * Character limit shared by the initial count, the watcher's count and the truncation check.
	 */
	int num = 50;// 字符数
	String myProvince, presentName;
	SharedPreferences myShare;
	double latitude, longitude;
	public static int BACK = 0, SENDWISH = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		// The launching Intent must carry extras that contain "presentname", since getExtras() is
		// dereferenced directly.
		presentName = in.getExtras().getString("presentname");
		setFinishOnTouchOutside(false);
		// requestWindowFeature has to run before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_write_wishes);
		initWidget();
		sendWishesEt.setText(presentName+"为示例公司送上祝福");

		showRemainingWordsTv.setText("剩余:" + (num - sendWishesEt.getText().toString().length()));
		sendWishesEt.requestFocus();
		// Puts the cursor after the prefilled text so typing appends to it.
		sendWishesEt.setSelection(sendWishesEt.getText().toString().length());
		addListener();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window takes half the screen height and 90% of its width; on a 1080x1920 display
		// that is 972 wide by 960 high.
		p.height = (int) (d.getHeight() * 0.5);
		p.width = (int) (d.getWidth() * 0.9);
		getWindow().setAttributes(p);
		// 读取地址显示在textview上
		myShare = getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Coordinates are stored as strings and parsed here, with built-in fallbacks when nothing
		// is saved under the key.
		longitude = Double.parseDouble(myShare.getString("longitude", "116.364677"));
		latitude = Double.parseDouble(myShare.getString("latitude", "40.049297"));
		myProvince = myShare.getString("currentProvince", "");
		showLoctionTv.setText(myProvince);
		sendWishesEt.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = num - s.length();
				showRemainingWordsTv.setText("剩余:" + number);
				selectionStart = sendWishesEt.getSelectionStart();
				selectionEnd = sendWishesEt.getSelectionEnd();
				// 超出字数上限时删掉刚输入的字符
				if (temp.length() > num) {
					int selection1 = selectionStart;
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selection1 - 1;
					sendWishesEt.setText(s);
					sendWishesEt.setSelection(tempSelection);
				}
			}
		});
		// Shows the keyboard on entry and resizes the window layout when the keyboard appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	public void initWidget() {
		sendBtn = (Button) findViewById(R.id.send_btn);
		showLoctionTv = (TextView) findViewById(R.id.show_loction_tv);
		showRemainingWordsTv = (TextView) findViewById(R.id.remaining_words_tv);
		sendWishesEt = (EditText) findViewById(R.id.send_wishes_et);
	}

	public void addListener() {
		sendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send_btn) {
			String strWish;
			// Newlines become spaces in the returned text. The empty check below looks at the raw
			// text, so a field holding only newlines still passes and returns spaces.
			strWish = sendWishesEt.getText().toString().replaceAll("\n", " ");
			if (sendWishesEt.getText().toString() == null
					|| sendWishesEt.getText().toString().equals("")) {
				Toast.makeText(WriteWishesActivity.this, "祝福内容不能为空！", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent data = new Intent();
				data.putExtra("wishcontent", strWish);
				// The launching activity receives result code 1 with the "wishcontent" extra once
				// finish() closes this one.
				setResult(1, data);
				finish();
			}
		} 
	}

	/**
	 * 返回键事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// BACK is static, so it stays 1 for later readers until something resets it.
		WriteWishesActivity.BACK = 1;

	}
}
