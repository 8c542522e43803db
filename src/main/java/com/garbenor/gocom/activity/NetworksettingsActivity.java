/*
 * Edits the IM server address, port and login domain held in the shared GoComIMConfig. loadData
 * copies the stored values into three text fields. The title-bar save button checks the input in a
 * fixed order, then writes all three values with one config.set call and closes the screen. Any
 * failed check shows a toast and leaves the screen open without saving.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.ToastManager;

/**
 * 网络设置
 */
public class NetworksettingsActivity extends GCBaseActivity {

	private EditText mEtNetworkServerAddress, mEtNetworkServerPort, mEtNetworkLoginDomain;
	private Button mBtnLoginNetworkSettingsSave;
	
	/**
	 * Fetched once when the activity object is constructed; loading and saving both go through
	 * this same config object.
	 */
	private final GoComIMConfig config = GCApplication.getGoComIMConfig();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEtNetworkServerAddress = (EditText)findViewById(R.id.etNetworkServerAddress);
		mEtNetworkServerPort = (EditText)findViewById(R.id.etNetworkServerPort);
		mEtNetworkLoginDomain = (EditText)findViewById(R.id.etNetworkLoginDomain);
		addButtonInTitleRight(R.string.save);
		
		loadData();

	}
	
	

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.network_settings;
		ba.mAddBackButton = true;
	}



	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, NetworksettingsActivity.class);
		activity.startActivity(intent);
	}
	
	private void loadData() {
		String ip = config.getIP();
		// Concatenation always yields a string, so a stored port of 0 is what leaves the field
		// empty.
		String port = config.getPort()+"";
		String domain = config.getDomain();
	
		mEtNetworkServerAddress.setText(ip == null ? "" : ip);
		mEtNetworkServerPort.setText((port == null || port.equals("0")) ? "" : port);
		mEtNetworkLoginDomain.setText(domain == null ? "" : domain);
	
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Each field is trimmed, so whitespace-only input counts as empty. The checks run in this
		// order: address present, port present, address a valid domain or IP, then port numeric
		// and in range.
		String networkServerAddr = mEtNetworkServerAddress.getText().toString().trim();
		String networkServerPort = mEtNetworkServerPort.getText().toString().trim();
		String networkLoginDomain = mEtNetworkLoginDomain.getText().toString().trim();

		/*判断服务器地址格式是否正确*/
		if(TextUtils.isEmpty(networkServerAddr)){
			ToastManager.getInstance(this).show(getResources().getString(R.string.service_change));
			
		}else if(TextUtils.isEmpty(networkServerPort)){
			ToastManager.getInstance(this).show(getResources().getString(R.string.toast_server_port_error));
			
		}else if(networkServerAddr.length()>0&&(!StringUitls.isValidateDomain(networkServerAddr)&&!StringUitls.isValidateIp(networkServerAddr))){
			ToastManager.getInstance(this).show(getResources().getString(R.string.toast_server_ip_error));
			
		}else{
			// The port text is non-empty here because of the earlier branch. For example, "abc"
			// fails to parse and "70000" parses but lies outside 1–65535; both show the same port
			// toast and return without saving.
			int port = 0;
			if(networkServerPort.length()>0){
				try {
					port = Integer.parseInt(networkServerPort);
				} catch (NumberFormatException e) {
					ToastManager.getInstance(this).show(getResources().getString(R.string.toast_server_port_error));
					return;
				}
				if(port<=0||port>65535){
					ToastManager.getInstance(this).show(getResources().getString(R.string.toast_server_port_error));
					return;
				}
			}
			
			// The domain is saved as typed and may be empty; only the address and port are
			// checked.
			config.set(networkServerAddr,port,networkLoginDomain);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden using the clicked title button's window token before the
			// screen closes.
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			
			ToastManager.getInstance(this).show(getResources().getString(R.string.toast_server_network_save_ok));
			finish();
		}
	}

	

}
