/*
 * Shows the general-settings screen. Each time it resumes, it reads the stored language code, font
 * size and picture-compression flag and writes their labels into the bound text views. Its rows
 * open the language, font-size, chat-background and picture-transfer screens. The
 * clear-recent-chat row shows a confirmation dialog whose buttons call back into this activity.
 * Confirming clears unread counts, messages and the recent-chat list on a background task, with a
 * progress dialog shown meanwhile.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.PictureTransferSetupActivity;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.im.ConfigManager;

import java.util.Locale;

public class CommonSettingActivity extends GCBaseActivity implements DialogInterface.OnClickListener {
	@BindView(R.id.setup_fontsize_relativelayout)RelativeLayout fontSizeSet;
	@BindView(R.id.tv_textsize)TextView fontSizeText;
	@BindView(R.id.setup_language_relativelayout)RelativeLayout languageSet;
	@BindView(R.id.setup_language)TextView languageText;
	@BindView(R.id.setup_chatBackground)RelativeLayout chatBackgroundSet;
	@BindView(R.id.picQualitySetId)RelativeLayout picQualitySet;
	@BindView(R.id.picture_quality_text)TextView picQualityText;
	@BindView(R.id.setup_clearRecentChat)RelativeLayout clearRecentChatSet;

	/**
	 * Id of the clear-recent-chat confirmation dialog. 0 means it has not been allocated yet. It
	 * is generated on the first click and then reused, so onCreateDialog recognises the same id
	 * every time.
	 */
	private int mDialogIdDeleteMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Falls back to the device locale's country code when no language is stored. Any value
		// other than CN, TW or EN, for example a default country of "US", shows the
		// system-language label. An empty result leaves the label as it was.
		String language= (String) SharedPreferenceManager.getSPValue("language_encrypt", "language", Locale.getDefault().getCountry());
		if (!TextUtils.isEmpty(language)) {
			if (language.equals("CN")) {
				languageText.setText(R.string.language_cn);
			} else if (language.equals("TW")) {
				languageText.setText(R.string.language_tw);
			} else if (language.equals("EN")) {
				languageText.setText(R.string.language_en);
			} else {
				languageText.setText(R.string.language_system);
			}
		}
		
		//设置字体显示
		String fontsText = "";
		// The stored size defaults to 16, the standard label. 17 maps to middle, 18 to big and 19
		// to oversized. Any other value, such as 20, falls to the default branch and also shows
		// the big label.
		int fontSize = (Integer) SharedPreferenceManager.getSPValue(null,
				"fontsizes",16);
		switch (fontSize) {
		case 16:
			fontsText = getString(R.string.setup_fontStandard);
			break;
		case 17:
			fontsText = getString(R.string.setup_fontmiddle);
			break;
		case 18:
			fontsText = getString(R.string.setup_fontBig);
			break;
		case 19:
			fontsText = getString(R.string.setup_fontOversized);
			break;
		default:
			fontsText = getString(R.string.setup_fontBig);
			break;
		}
		fontSizeText.setText(fontsText);
		// Refreshed in onResume so that returning from PictureTransferSetupActivity shows the
		// newly chosen mode.
		if (ConfigManager.getInstance().isPictureTransferCompressed()) {
			picQualityText.setText(getString(R.string.compressed_transfer));
		} else {
			picQualityText.setText(getString(R.string.raw_transfer));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.general_set;
		attribute.mAddBackButton = true;
	}
	
	@OnClick({R.id.setup_language_relativelayout,R.id.setup_fontsize_relativelayout,R.id.setup_chatBackground,
		R.id.picQualitySetId,R.id.setup_clearRecentChat})
	protected void onClick(View v){
		switch (v.getId()) {
		case R.id.setup_language_relativelayout:
			LanguageActivity.launch(this);
			break;
		case R.id.setup_fontsize_relativelayout:
			FontSizeActivity.launch(this);
			break;
		case R.id.setup_chatBackground:
			BackgroundActivity.launch(this);
			break;
		case R.id.picQualitySetId:
			PictureTransferSetupActivity.launch(this);
			break;
		case R.id.setup_clearRecentChat:
			// Only the first click allocates an id; later clicks show the same dialog id again.
			if(mDialogIdDeleteMsg == 0) {
				mDialogIdDeleteMsg = generateDialogId();
			}
			showDialog(mDialogIdDeleteMsg);
			break;
		default:
			break;
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the confirmation id is built here, and other ids go to the base class. Both buttons
		// use this activity as their listener, so onClick(DialogInterface, int) receives both.
		if(id == mDialogIdDeleteMsg) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.setup_clean)
        	.setMessage(R.string.setup_prompt_delete)
        	.setPositiveButton(R.string.ok, this)
        	.setNegativeButton(R.string.cancel, this);
        	dialog = builder.create();
        }else {
        	dialog = super.onCreateDialog(id);
		}
        return dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
		// Only the positive button starts the clearing work; the negative button just lets the
		// dialog close.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			showProgressDialog();
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread in this order: clear unread counts only if any exist,
					// run the message-delete event, then clear the recent-chat list.
					if (RecentChatManager.getInstance().getUnreadMessageTotalCount() > 0) {
						RecentChatManager.getInstance().clearUnreadMessageCount(null);
					}
					mEventManager.runEvent(EventCode.DB_DeleteMessage);
					RecentChatManager.getInstance().clearRecentChat();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread once the background steps have returned, hiding the
					// progress dialog shown before execute.
					dismissProgressDialog();
				}

			}.execute();
		}
    }
    public static void launch(Activity activity) {
		Intent intent = new Intent(activity, CommonSettingActivity.class);
		// CLEAR_TOP reuses an instance already in the task and drops the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
