/*
 * Shows the About screen with the installed version filled into a label.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.VersionManager;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;

/**
 * About the app: its name (in the layout) and the installed version.
 */
public class AboutGoComActivity extends GCBaseActivity {

	/**
	 * Plain explicit intent with no extras.
	 */
	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, AboutGoComActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// After the base setup, the version is shown with a V prefix: a version of 2.1.0 reads
		// V2.1.0.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tvVersion)).setText("V" + VersionManager.getVersionManager().getNow_version());
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Set after super, so these win over any values the base assigns.
		ba.mTitleTextStringId = R.string.about_app;
		ba.mAddBackButton = true;
	}
}
