/*
 * Lets the user edit the IM server IP. On open, the field is filled with the IP from
 * GCApplication's GoComIMConfig, and the clear icon empties it. The title-bar save button writes
 * the edited text back as the new IP, keeping the config's username, password and port.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.GoComVCard;

public class ServiceActivity extends GCBaseActivity implements View.OnClickListener{

	ImageView serviceClear = null;
	EditText serviceEdit = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Asks the base activity to add a back button to the title bar.
		ba.mAddBackButton = true;
	}
	private void initControl(){
		serviceClear = (ImageView)findViewById(R.id.serviceClear);
		serviceEdit = (EditText)findViewById(R.id.serviceEdit);
		serviceClear.setOnClickListener(this);
		GoComIMConfig config = GCApplication.getGoComIMConfig();
		serviceEdit.setText(config.getIP()); 
		addButtonInTitleRight(R.string.name_save);
	}
	
	/**
	 * Starts the screen with startActivity, so the caller gets no result.
	 */
	public static void launch(Activity activity,GoComVCard ownGoComVCard) {
		Intent intent = new Intent(activity,ServiceActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Only the IP changes; username, password and port are read from the current config and
		// passed back unchanged.
		GCApplication.getGoComIMConfig().set(GCApplication.getGoComIMConfig().getUsername(), GCApplication.getGoComIMConfig().getPwd(), serviceEdit.getText().toString(), GCApplication.getGoComIMConfig().getPort());
	}

	@Override
	public void onClick(View v){
		if (v.getId() == serviceClear.getId()) {
			serviceEdit.setText(null);
		} 
	}
}
