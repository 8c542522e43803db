/*
 * Lets the user pick one of three text sizes and saves the choice. onCreate reads the size stored
 * under the "fontsizes" preference key, binds the three icons and their row layouts, then
 * highlights the icon that matches. onClick highlights the tapped row's icon, writes 16, 18 or 19
 * to the same key and closes the screen. launch is the entry point other activities use to open
 * it.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;

public class FontSizeActivity extends GCBaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setupfontsize);
		// Defaults to 16 when nothing has been saved yet, so a first visit highlights the standard
		// option.
		fontSize = SharedPreferenceManager.getSharedPreferences(this).getInt("fontsizes", 16);
		
		// Must run before the switch below, because the switch uses the icon fields that
		// initControl assigns.
		initControl();
		switch(fontSize){
		case 16:
			fontstandardBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontbigBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			break;
		case 18:
			fontbigBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontstandardBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			break;
		case 19:
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontbigBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontstandardBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			break;
		// Any stored value other than 16, 18 or 19 highlights the standard option but leaves the
		// saved value as it is.
		default :
			fontstandardBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontbigBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			break;
		}
	}
	
	private void initControl(){
		fontstandardBtn = (ImageView) findViewById(R.id.font_standardBtn);
		fontbigBtn		= (ImageView) findViewById(R.id.font_big);
		fontoversizedBtn= (ImageView) findViewById(R.id.font_oversized);
		
		fontstandardlayout = (RelativeLayout) findViewById(R.id.font_standard_layout);
		fontbiglayout      = (RelativeLayout) findViewById(R.id.font_big_layout);
		fontoversizedlayout= (RelativeLayout) findViewById(R.id.font_oversized_layout);
		
		// Clicks are taken on the whole row layouts rather than the icons, and all of them go to
		// onClick, which tells them apart by view id.
		fontstandardlayout.setOnClickListener(this);
		fontbiglayout.setOnClickListener(this);
		fontoversizedlayout.setOnClickListener(this);
	}
	
    
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_fontSize;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	private ImageView fontstandardBtn;
	private ImageView fontbigBtn;
	private ImageView fontoversizedBtn;
	
	private RelativeLayout fontstandardlayout;
	private RelativeLayout fontbiglayout;
	private RelativeLayout fontoversizedlayout;
	
	private int fontSize;

	@Override
	public void onClick(View v) {
		int flag = 12;
		switch(v.getId()){
		case R.id.font_standard_layout:
			fontstandardBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontbigBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			flag =16;
			break;
		case R.id.font_big_layout:
			fontbigBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontstandardBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			flag =18;
			break;
		case R.id.font_oversized_layout:
			fontoversizedBtn.setBackgroundResource(R.drawable.newset_blue_choose);
			fontbigBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			fontstandardBtn.setBackgroundResource(R.drawable.newset_grat_choose);
			flag=19;
			break;
		
		}
		// commit writes to storage synchronously, so the new size is saved before finish closes
		// the activity.
		SharedPreferenceManager.getSharedPreferences(this).edit().putInt("fontsizes", flag).commit();
		finish();
	}
	
	public static void launch(Activity activity) {
		Intent it = new Intent(activity, FontSizeActivity.class);
		activity.startActivity(it);
	}
}
