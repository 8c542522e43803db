/*
 * Edits a name: the "msg" extra prefills the text field, a clear icon empties it, and a save
 * button sits in the title bar. The editor-action listener returns false, which leaves keyboard
 * actions to the default handling.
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

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;

/**
 * 编辑姓名
 */
public class NameActivity extends GCBaseActivity implements View.OnClickListener,
		TextView.OnEditorActionListener {
	private EditText nameEditText = null;
	private ImageView nameclearImageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addButtonInTitleRight(R.string.name_save);

		initControl();
		String msg = getIntent().getStringExtra("msg");
		nameEditText.setText(msg);
		nameEditText.setOnEditorActionListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.name;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity, String msg) {
		Intent intent = new Intent(activity, NameActivity.class);
		// If an instance already exists in the task, CLEAR_TOP finishes the activities above it
		// rather than stacking another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("msg", msg);
		activity.startActivity(intent);

	}

	/**
	 * Looks the views up, so it must run after the content view is in place and before onCreate
	 * fills the text field.
	 */
	private void initControl() {
		nameEditText = (EditText) findViewById(R.id.nameEdit);
		nameclearImageView = (ImageView) findViewById(R.id.nameClear);
		nameclearImageView.setOnClickListener(this);
	}

	

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == nameclearImageView.getId()) {
			nameEditText.setText("");
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// event is null when the action comes from the soft keyboard's action button
		if (event != null) {
			event.getKeyCode();
		}
		// Returning false marks the action as not consumed, so the system's default behaviour for
		// it still runs.
		return false;
	}

}
