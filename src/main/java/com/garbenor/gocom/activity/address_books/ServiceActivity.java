/*
 * Shows the server address from the shared IM configuration in an editable field, lets a clear
 * icon empty it, and on the title bar's save button writes the edited text back as the new
 * address.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.GoComVCard;

/**
 * 服务器界面 
 */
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
		ba.mAddBackButton = true;
	}

	/**
	 * 初始化控件
	 */
	private void initControl() {
		serviceClear = (ImageView)findViewById(R.id.serviceClear);
		serviceEdit = (EditText)findViewById(R.id.serviceEdit);
		serviceClear.setOnClickListener(this);
		
		GoComIMConfig goComIMConfig = GCApplication.getGoComIMConfig();
		
		serviceEdit.setText(goComIMConfig.getIP());
		
		addButtonInTitleRight(R.string.name_save);
	}

	/**
	 * 打开服务器设置界面
	 * @param activity 启动的Acyivity
	 * @param ownGoComVCard 源用户
	 */
	public static void launch(Activity activity, GoComVCard ownGoComVCard) {
		
		// The intent carries no extras; the screen reads everything it shows from the shared
		// configuration.
		Intent intent = new Intent(activity,ServiceActivity.class);
		
		activity.startActivity(intent);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Rewrites the whole configuration, passing the current username, password and port
		// unchanged so only the address takes the field's text; the text is passed as typed, with
		// no check, even when empty.
		GCApplication.getGoComIMConfig().set(
				GCApplication.getGoComIMConfig().getUsername(),
				GCApplication.getGoComIMConfig().getPwd(), 
				serviceEdit.getText().toString(),
				GCApplication.getGoComIMConfig().getPort());
	}
	
	@Override
	public void onClick(View arg0) {
		int id=arg0.getId();
		// Only the clear icon is handled; it empties the field but saves nothing until save is
		// pressed.
		if(id==serviceClear.getId()){
			serviceEdit.setText(null);
		}
	}

	
}
