/*
 * Lets the user edit the IM server address, port and login domain, pre-filled from stored
 * preferences or the shared GoComIMConfig, and saves them back into that config. onCreate makes
 * this activity the listener for the three text fields and their clear icons, then calls loadData
 * to fill the fields and the address history. The title-bar save button validates the input and
 * commits it. A comma-joined list of previously saved addresses is kept in preferences and
 * mirrored in autoCompleteTextsList, and it feeds the address field's drop-down suggestions.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworksettingsActivity extends GCBaseActivity implements View.OnClickListener,TextWatcher{
	private EditText mEtNetworkServerPort;
	private EditText mEtNetworkLoginDomain;
	private ImageView ivClear,serverPortClear,domainClear;
	private String[] autoCompleteTexts;
	/**
	 * Shared config object, fetched once when the activity is constructed; it supplies the
	 * defaults in loadData and receives the saved values.
	 */
	private final GoComIMConfig config=GCApplication.getGoComIMConfig();
	/**
	 * In-memory copy of the saved address history; the save path checks it so an address already
	 * present is not appended a second time.
	 */
	private List<String> autoCompleteTextsList=new ArrayList<String>();
	private AutoCompleteTextView mEtNetworkServerAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEtNetworkServerAddress=(AutoCompleteTextView)findViewById(R.id.etNetworkServerAddress);
		mEtNetworkServerPort=(EditText)findViewById(R.id.etNetworkServerPort);
		mEtNetworkLoginDomain=(EditText)findViewById(R.id.etNetworkLoginDomain);
		ivClear=(ImageView)findViewById(R.id.ivClear);
		serverPortClear=(ImageView)findViewById(R.id.serverportclear);
		domainClear=(ImageView)findViewById(R.id.domainclear);
		ivClear.setOnClickListener(this);
		serverPortClear.setOnClickListener(this);
		domainClear.setOnClickListener(this);
		// Watchers are attached before loadData, so the setText calls there already run
		// onTextChanged and set each clear icon's visibility.
		mEtNetworkServerAddress.addTextChangedListener(this);
		mEtNetworkServerPort.addTextChangedListener(this);
		mEtNetworkLoginDomain.addTextChangedListener(this);
		addButtonInTitleRight(R.string.save);
		loadData();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId=R.string.network_settings;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity,NetworksettingsActivity.class);
		activity.startActivity(intent);
	}
	/**加载数据*/
	private void loadData(){
			// Config values are the defaults; a stored ip or domain replaces them only when
			// non-empty, and a stored port only when non-zero.
			String ip = config.getIP();
			String port = config.getPort()+"";
			String domain = config.getDomain();
			String mIP=(String)SharedPreferenceManager.getSPValue("ip_encrypt", "ip","");
			int mPort=(Integer)SharedPreferenceManager.getSPValue(null, "port", 0);
			String mDomain=(String) SharedPreferenceManager.getSPValue("domain_encrypt", "domain", "");
			if (!TextUtils.isEmpty(mIP)) {
				ip = mIP;
			}
			if (mPort!=0) {
				port = mPort+"";
			}
			if (!TextUtils.isEmpty(mDomain)) {
				domain = mDomain;
			}
			mEtNetworkServerAddress.setText(ip != null ? ip : "");
			ivClear.setVisibility(ip != null ? View.VISIBLE : View.GONE);
			// A port of 0 shows as an empty field: with a stored port of 0 and a config port of 0
			// the field gets "" rather than "0".
			mEtNetworkServerPort.setText(port == null||port.equals("0") ? "" : port);
			mEtNetworkLoginDomain.setText(domain == null ? "" : domain);
			String autoCompleteText = (String) SharedPreferenceManager.getSPValue("autocompletetext_encrypt", "autocompletetext", "");
			// Splitting an empty history yields one empty element, so the list and adapter are
			// only filled when the stored string has non-blank content; "a,b" gives two
			// suggestions.
			autoCompleteTexts = autoCompleteText.split(",");
			if (!autoCompleteText.trim().equals("")) {
				List<String> tempList = Arrays.asList(autoCompleteTexts);
				for (String str : tempList) {
					autoCompleteTextsList.add(str);
				}
				mEtNetworkServerAddress.setAdapter(new ArrayAdapter<String>(this, R.layout.activity_autocomplete_item, autoCompleteTexts));
			}
	}
	
	@Override
	public void onClick(View v) {
		// Each clear icon empties only its own field and hides itself; the emptied text also
		// reaches onTextChanged, which applies the same visibility rule.
		switch (v.getId()) {
		case R.id.ivClear:
			mEtNetworkServerAddress.setText("");
			ivClear.setVisibility(View.GONE);
			break;
		case R.id.serverportclear:
			mEtNetworkServerPort.setText("");
			serverPortClear.setVisibility(View.GONE);
			break;
		case R.id.domainclear:
			mEtNetworkLoginDomain.setText("");
			domainClear.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
    	String networkServerAddr = mEtNetworkServerAddress.getText().toString().trim();// 服务器
    	String networkServerPort = mEtNetworkServerPort.getText().toString().trim();// 端口号
    	String networkLoginDomain = mEtNetworkLoginDomain.getText().toString().trim();// 登录域
		// All three fields must be non-empty after trimming; otherwise only a reminder toast is
		// shown and nothing is saved.
		if (!TextUtils.isEmpty(networkServerAddr)&&!TextUtils.isEmpty(networkServerPort)&&!TextUtils.isEmpty(networkLoginDomain)) {
			// The address is accepted if it passes either the domain check or the IP check in
			// StringUitls.
			if (networkServerAddr.length()>0&&!StringUitls.isValidateDomain(networkServerAddr)&&!StringUitls.isValidateIp(networkServerAddr)) {
				mToastManager.show(getResources().getString(R.string.toast_server_ip_error));
			}else{
				// 端口号判断
				int port=0;
				if (networkServerPort.length()>0) {
					try {				
						// Non-numeric input such as "80a" throws and stops the save; a numeric
						// value must then lie in 1..65535, so "8080" passes while "0" or "70000"
						// are rejected.
						port = Integer.parseInt(networkServerPort);
					} catch (NumberFormatException e) {
						mToastManager.show(getResources().getString(R.string.toast_server_port_error));
						return;
					}
					if(port <= 0 || port > 65535){
						mToastManager.show(getResources().getString(R.string.toast_server_port_error));
						return;
					}
				}
				// The config is only written after both the address check and the port check have
				// passed.
				config.set(networkServerAddr, port, networkLoginDomain);
				// A new address is appended to the history, and the whole list is re-joined with
				// commas and written to preferences.
				if(!autoCompleteTextsList.contains(networkServerAddr)){
					autoCompleteTextsList.add(networkServerAddr);		
					SharedPreferenceManager.putSPValue("autocompletetext_encrypt", StringUitls.getStringFromList(autoCompleteTextsList,","));
				}
				// Hides the soft keyboard using the save button's window token before the screen
				// closes.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);    //隐藏输入法
				mToastManager.show(getResources().getString(R.string.toast_server_network_save_ok));
				finish();
			}
			
		}else{
			mToastManager.show(getResources().getString(R.string.toast_please_fill_full));
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * All three fields share this watcher, so any change re-checks every field, and each clear
	 * icon is shown only while its field has non-blank text.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(mEtNetworkServerAddress.getText().toString().trim())) {
			ivClear.setVisibility(View.VISIBLE);
		}else{
			ivClear.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(mEtNetworkServerPort.getText().toString().trim())) {
			serverPortClear.setVisibility(View.VISIBLE);
		}else{
			serverPortClear.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(mEtNetworkLoginDomain.getText().toString().trim())) {
			domainClear.setVisibility(View.VISIBLE);
		}else{
			domainClear.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	
	}
}
