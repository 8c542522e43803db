/*
 * Settings menu screen: rows open sub-settings screens, a switch stores the shake-to-clear
 * preference, and one row confirms, then deletes stored messages and recent chats. onCreate binds
 * the rows and registers this activity as click, switch and dialog listener. onResume rereads the
 * language and font-size labels from preferences each time the screen returns, so choices made on
 * the sub-screens show up. The clear action goes through a managed dialog whose positive button
 * starts a background task.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.view.SlideSwitchView;

import java.util.Locale;

public class SystemSetActivity extends GCBaseActivity 
					implements SlideSwitchView.OnSwitchChangedListener,View.OnClickListener,DialogInterface.OnClickListener
{
	/**
	 * Dialog id for the clear-history confirmation; 0 until the first click generates one, then
	 * reused.
	 */
	private int mDialogIdDeleteMsg;
	private SharedPreferences share;
	private RelativeLayout newMsgRelativelayout=null;
	private RelativeLayout pic_transfer_layout=null;
	private RelativeLayout backgroundLayout=null;
	private RelativeLayout clearLayout=null;
	private RelativeLayout privacyLayout=null;
	private RelativeLayout languageLayout=null;//选择语言
	private RelativeLayout fontSizeLayout=null;//选择字体大小
	private TextView languageTextView=null;
	private TextView fontSizeTextView=null;
	private SlideSwitchView mSlideSwitchViewClearAllMsg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systemset);
		initControl();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId=R.string.syssetup;
		ba.mAddBackButton=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Defaults to the device locale's country code, so with no saved choice a device in, say,
		// country US falls to the follow-system label; an empty value sets no label at all.
		String language=SharedPreferenceManager.getSharedPreferences(this).getString("language", Locale.getDefault().getCountry());
		if(!TextUtils.isEmpty(language)){
			if(language.equals("CN")){
				languageTextView.setText(R.string.language_cn);
			}else if(language.equals("TW")){
				languageTextView.setText(R.string.language_tw);
			}else if(language.equals("EN")){
				languageTextView.setText(R.string.language_en);
			}else{
				languageTextView.setText(R.string.language_system);
			}
		}
		
		// Defaults to 16 when never stored. Mapping: 16 standard, 18 big, 19 oversized; any other
		// value, e.g. 17 or 20, shows the big label.
		int fontSize = SharedPreferenceManager.getSharedPreferences(this).getInt("fontsizes", 16);
		String fontSizeString=getString(R.string.setup_fontStandard);
		switch (fontSize) {
		case 16:
			fontSizeString=getString(R.string.setup_fontStandard);
			break;
		case 18:
			fontSizeString=getString(R.string.setup_fontBig);
			break;
		case 19:
			fontSizeString=getString(R.string.setup_fontOversized);
			break;
		default:
			fontSizeString=getString(R.string.setup_fontBig);
			break;
		}
		fontSizeTextView.setText(fontSizeString);
		
	}
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, SystemSetActivity.class);
		// If this screen is already in the task, the activities above it are closed rather than
		// stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	private void initControl(){
		newMsgRelativelayout=(RelativeLayout) findViewById(R.id.new_msg_relativelayout);
		pic_transfer_layout=(RelativeLayout) findViewById(R.id.picQualitySetId);
		backgroundLayout=(RelativeLayout) findViewById(R.id.setup_chatBackground);
		clearLayout=(RelativeLayout) findViewById(R.id.setup_clearRecentChat);
		privacyLayout=(RelativeLayout)findViewById(R.id.setup_privacy);
		languageLayout=(RelativeLayout)findViewById(R.id.setup_language_relativelayout);
		languageTextView=(TextView) findViewById(R.id.setup_language);
		mSlideSwitchViewClearAllMsg=(SlideSwitchView) findViewById(R.id.mSlideSwitchViewClearAllMsg);
		// Set from the saved shakeclear value (false when unset) before the listener is attached
		// at the end of this method, so this initial setChecked is not written back to
		// preferences.
		mSlideSwitchViewClearAllMsg.setChecked(SharedPreferenceManager.getSharedPreferences(this).getBoolean("shakeclear", false));
		fontSizeLayout=(RelativeLayout) findViewById(R.id.setup_fontsize_relativelayout);
		fontSizeTextView=(TextView) findViewById(R.id.tv_textsize);
		newMsgRelativelayout.setOnClickListener(this);
		pic_transfer_layout.setOnClickListener(this);
		backgroundLayout.setOnClickListener(this);
		languageLayout.setOnClickListener(this);
		clearLayout.setOnClickListener(this);
		privacyLayout.setOnClickListener(this);
		fontSizeLayout.setOnClickListener(this);
		mSlideSwitchViewClearAllMsg.setOnChangeListener(this);
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_msg_relativelayout:
			MessageNotificationActivity.launch(SystemSetActivity.this);
			break;
		case R.id.picQualitySetId:
			PictureTransferSetupActivity.launch(SystemSetActivity.this);
			break;
		case R.id.setup_chatBackground:
			BackgroundActivity.launch(SystemSetActivity.this);
			break;
		case R.id.setup_fontsize_relativelayout:
			FontSizeActivity.launch(SystemSetActivity.this);
			break;
		case R.id.setup_clearRecentChat:
			// Generated once, so later clicks show the same managed dialog id.
			if (mDialogIdDeleteMsg == 0) {
				mDialogIdDeleteMsg = generateDialogId();
			}
			showDialog(mDialogIdDeleteMsg);
			break;
		case R.id.setup_privacy:
			SetUpPrivacyActivity.launch(SystemSetActivity.this);
			break;
		case R.id.setup_language_relativelayout:
			LanguageActivity.launch(SystemSetActivity.this);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
		switch (switchView.getId()) {
		case R.id.mSlideSwitchViewClearAllMsg:
			// commit writes the preference synchronously on the UI thread.
			SharedPreferenceManager.getSharedPreferences(this).edit().putBoolean("shakeclear", isChecked).commit();
			break;

		default:
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Only the clear-history id is built here; other ids go to the base class. Both buttons
		// report to this activity's onClick(DialogInterface, int).
		if (id == mDialogIdDeleteMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_clean)
					.setMessage(R.string.setup_prompt_delete)
					.setPositiveButton(R.string.ok, this)
					.setNegativeButton(R.string.cancel, this);

			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// -1 is DialogInterface.BUTTON_POSITIVE; the cancel button does nothing here and the
		// dialog simply closes.
		if (which == -1) {
			showProgressDialog();
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					mEventManager.runEvent(EventCode.DB_DeleteMessage,this);
					RecentChatManager.getInstance().clearRecentChat();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Back on the UI thread after both deletions return, closing the progress
					// dialog opened before execute.
					dismissProgressDialog();
				}

			}.execute();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
