/*
 * Lets the user choose the app language: follow the system, simplified Chinese, traditional
 * Chinese or English. The choice is stored as "language" ("SYS", "CN", "TW" or "EN") in
 * `SharedPreferenceManager`'s preferences. `onCreate` reads it to mark the chosen row blue and the
 * rest grey, and a click applies the new locale by updating the resources' configuration. Both
 * back paths launch `MainActivity`.
 */
package com.garbenor.gocom.activity;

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

import java.util.Locale;

public class LanguageActivity extends GCBaseActivity implements android.view.View.OnClickListener{

	
    ImageView system, cn, tw, en;
    /**
     * True until `onCreate` has applied the stored choice, then false.
     */
    Boolean ifFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		system = (ImageView) findViewById(R.id.system_switch);
		cn = (ImageView) findViewById(R.id.cn_switch);
		tw = (ImageView) findViewById(R.id.tw_switch);
		en = (ImageView) findViewById(R.id.en_switch);
		findViewById(R.id.system_switch_layout).setOnClickListener(this);
		findViewById(R.id.cn_switch_layout).setOnClickListener(this);
		findViewById(R.id.tw_switch_layout).setOnClickListener(this);
		findViewById(R.id.en_switch_layout).setOnClickListener(this);
		
		// A missing key is read as "CN". Any value other than "CN", "TW" or "EN", such as "SYS",
		// marks the system row.
		String modelStr = SharedPreferenceManager.getSharedPreferences(this).getString("language", "CN");
	    if(modelStr.equals("CN")){
	    	cn.setBackgroundResource(R.drawable.newset_blue_choose);
			tw.setBackgroundResource(R.drawable.newset_grat_choose);
			en.setBackgroundResource(R.drawable.newset_grat_choose);
			system.setBackgroundResource(R.drawable.newset_grat_choose);
	    }else if(modelStr.equals("TW")){
	    	cn.setBackgroundResource(R.drawable.newset_grat_choose);
			tw.setBackgroundResource(R.drawable.newset_blue_choose);
			en.setBackgroundResource(R.drawable.newset_grat_choose);
			system.setBackgroundResource(R.drawable.newset_grat_choose);
	    }else if(modelStr.equals("EN")){
	    	cn.setBackgroundResource(R.drawable.newset_grat_choose);
			tw.setBackgroundResource(R.drawable.newset_grat_choose);
			en.setBackgroundResource(R.drawable.newset_blue_choose);
			system.setBackgroundResource(R.drawable.newset_grat_choose);
	    }else{
	    	cn.setBackgroundResource(R.drawable.newset_grat_choose);
			tw.setBackgroundResource(R.drawable.newset_grat_choose);
			en.setBackgroundResource(R.drawable.newset_grat_choose);
			system.setBackgroundResource(R.drawable.newset_blue_choose);
	    }
		
		
		ifFirst = false;
	}
	
	@Override
	protected void onBackClick() {
		MainActivity.launch(this);
	}
	
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.system_switch_layout){
			// Restores `Locale.getDefault()` on the application resources. The key then ends as
			// "SYS" in every case, because the last write replaces the "CN" or "EN" chosen from
			// whether the language is "zh".
			Resources resources = this.getApplicationContext().getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			config.locale = Locale.getDefault();
			resources.updateConfiguration(config, dm);
			Locale locale = getResources().getConfiguration().locale;
			if(locale.getLanguage().equals("zh")){
				SharedPreferenceManager.getSharedPreferences(this).edit().putString("language", "CN").commit();
			}else{
				SharedPreferenceManager.getSharedPreferences(this).edit().putString("language", "EN").commit();
			}
			SharedPreferenceManager.getSharedPreferences(this).edit().putString("language", "SYS").commit();
		}else if(v.getId() == R.id.cn_switch_layout){
			// Each fixed choice sets its locale on the resources' configuration and then stores
			// its own code, which `onCreate` reads to highlight the row.
			Resources resources = this.getApplicationContext().getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			config.locale = Locale.SIMPLIFIED_CHINESE;
			resources.updateConfiguration(config, dm);
			SharedPreferenceManager.getSharedPreferences(this).edit().putString("language", "CN").commit();
		}else if(v.getId() == R.id.tw_switch_layout){
			Resources resources = this.getApplicationContext().getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			config.locale = Locale.TRADITIONAL_CHINESE;
			resources.updateConfiguration(config, dm);
			SharedPreferenceManager.getSharedPreferences(this).edit().putString("language", "TW").commit();
		}else if(v.getId() == R.id.en_switch_layout){
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			config.locale = Locale.ENGLISH;
			resources.updateConfiguration(config, dm);
			SharedPreferenceManager.getSharedPreferences(this).edit().putString("language", "EN").commit();
		}
		// After any choice, this screen and the running MainActivity are finished and MainActivity
		// is launched again, so its views load strings in the new locale. If MainActivity.sInstance
		// is null, no MainActivity is running and it is only launched.
		finish();
		if(MainActivity.sInstance != null){
			MainActivity.sInstance.finishSource=1;
			MainActivity.sInstance.finish();
		}
		MainActivity.launch(this);
	}
	
	@Override
	protected View onCreateBackButton() {
		return super.onCreateBackButton();
	}


	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.set_language;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity){
		Intent it = new Intent(activity,LanguageActivity.class);
		// With `FLAG_ACTIVITY_CLEAR_TOP`, an instance already in the task is brought forward and
		// the activities above it are cleared.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
	@Override
	public void onBackPressed() {
		MainActivity.launch(this);
	}
}
