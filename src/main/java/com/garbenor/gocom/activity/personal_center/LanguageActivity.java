/*
 * Lets the user choose the app language: follow the system, simplified Chinese, traditional
 * Chinese or English. onCreate reads the stored language code and marks one of four icons. A tap
 * on a row sets the locale on the app resources, stores a code ("SYS", "CN", "TW" or "EN"), closes
 * this screen and launches MainActivity. It then kills its own process and exits.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;

import java.util.Locale;

public class LanguageActivity extends GCBaseActivity implements View.OnClickListener{
	/**
	 * Selection icons, one per language row; only their backgrounds change, to show the current
	 * choice.
	 */
	ImageView system;
	ImageView cn;
	ImageView tw;
	ImageView en;
	Boolean ifFirst = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		system = (ImageView)findViewById(R.id.system_switch);
		cn = (ImageView)findViewById(R.id.cn_switch);
		tw= (ImageView)findViewById(R.id.tw_switch);
		en = (ImageView)findViewById(R.id.en_switch);
		// Clicks are bound to the enclosing rows, and onClick tells them apart by id.
		findViewById(R.id.system_switch_layout).setOnClickListener(this);
		findViewById(R.id.cn_switch_layout).setOnClickListener(this);
		findViewById(R.id.tw_switch_layout).setOnClickListener(this);
		findViewById(R.id.en_switch_layout).setOnClickListener(this);
		
		// With nothing stored, the device's country code is the default, so on a device whose
		// country is CN the simplified Chinese icon is marked on the first visit.
		String languageString = (String)SharedPreferenceManager.getSPValue("language_encrypt", "language", Locale.getDefault().getCountry());
		// Matches are exact and case-sensitive. Any other value, including "SYS" or a country code
		// such as "US", falls through to marking the system option.
		if (languageString.equals("CN")) {
			cn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			tw.setBackground(null);
			en.setBackground(null);
			system.setBackground(null);
		}else if (languageString.equals("TW")) {
			cn.setBackground(null);
			tw.setBackgroundResource(R.drawable.fontsize_blue_choose);
			en.setBackground(null);
			system.setBackground(null);
		}else if (languageString.equals("EN")){
			cn.setBackground(null);
			tw.setBackground(null);
			en.setBackgroundResource(R.drawable.fontsize_blue_choose);
			system.setBackground(null);
		}else{
			cn.setBackground(null);
			tw.setBackground(null);
			en.setBackground(null);
			system.setBackgroundResource(R.drawable.fontsize_blue_choose);
		}
		
		// Cleared only after the first marking pass in onCreate has finished.
		ifFirst = false;
		
	}
	
	@Override
	protected View onCreateBackButton() {
		return super.onCreateBackButton();
	}
	
	@Override
	protected void onBackClick() {
		// The title bar's back arrow acts like the system back key, closing this screen without
		// storing anything.
		super.onBackPressed();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Supplies the title text and asks the base screen setup for a back button.
		ba.mTitleTextStringId = R.string.set_language;
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		String language = "";
		if (v.getId() == R.id.system_switch_layout) {
			
			Resources resources = getApplicationContext().getResources();// 获得res资源对象  
			Configuration config = resources.getConfiguration();// 获得设置对象  
			DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。  
			// Restores Locale.getDefault() on the shared application resources, undoing any locale
			// an earlier explicit choice had set.
			config.locale = Locale.getDefault();
			resources.updateConfiguration(config, dm);
			
			//获取系统语言
			Locale mLocale = getResources().getConfiguration().locale;
			String lang = mLocale.getLanguage();
			if (lang.equals("zh")) {
				SharedPreferenceManager.putSPValue("language_encrypt", "CN");
			}else{
				SharedPreferenceManager.putSPValue("language_encrypt", "EN");
			}
			
			
			
			// The stored code for this option is "SYS", which onCreate does not match against a
			// specific language, so the system icon is the one marked next time.
			language = "SYS";
			SharedPreferenceManager.putSPValue("language_encrypt", language);
		}else if (v.getId() == R.id.cn_switch_layout) {
			
			Resources resources = getApplicationContext().getResources();// 获得res资源对象  
			Configuration config = resources.getConfiguration();// 获得设置对象  
			DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。  
			// Each explicit choice sets a fixed locale constant and stores a two-letter code that
			// onCreate recognises.
			config.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文  
			resources.updateConfiguration(config, dm);
			
			language = "CN";
			SharedPreferenceManager.putSPValue("language_encrypt", language);
			
		}else if (v.getId() == R.id.tw_switch_layout) {
			
			Resources resources = getApplicationContext().getResources();// 获得res资源对象  
			Configuration config = resources.getConfiguration();// 获得设置对象  
			DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。  
			config.locale = Locale.TRADITIONAL_CHINESE; // 繁体中文  
			resources.updateConfiguration(config, dm);
			
			language = "TW";
			SharedPreferenceManager.putSPValue("language_encrypt", language);
			
		}else if (v.getId() == R.id.en_switch_layout) {
			Resources resources = getResources();// 获得res资源对象  
			Configuration config = resources.getConfiguration();// 获得设置对象  
			DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。  
			config.locale = Locale.ENGLISH ; // 英文  
			resources.updateConfiguration(config, dm);
			
			language = "EN";
			SharedPreferenceManager.putSPValue("language_encrypt", language);
		}
		
		// Every tap, even on the row already marked, ends with this same close, relaunch and exit
		// sequence.
		finish();
		
		MainActivity.finishSource = 1;
		MainActivity.launch(this);
		
		// restart the process so the new locale applies everywhere
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		
	}
	
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, LanguageActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP means that if a LanguageActivity is already in the task, the
		// activities above it are cleared rather than a second copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
