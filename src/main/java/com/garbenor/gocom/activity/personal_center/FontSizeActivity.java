/*
 * Lets the user pick one of four text sizes, 16, 17, 18 or 19, and stores the choice under the
 * preference key "fontsizes". onCreate reads the stored size, looks up the views through
 * initControl and marks the matching option's icon. Tapping one of the four rows moves the mark,
 * writes the new size and closes the screen. An option is marked by giving its icon the blue
 * choice background and clearing the other three.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;

public class FontSizeActivity extends GCBaseActivity implements View.OnClickListener{

	/**
	 * 最大字体
	 */
	private  ImageView fontoversizedBtn;
	/**
	 * 标准字体
	 */
	private  ImageView fontstandardBtn;
	/**
	 * 大号字体
	 */
	private  ImageView	fontbigBtn;
	/**
	 * 中号字体
	 */
	private  ImageView  font_middleBtn;
	
	/*
	 * 选择标志
	 */
	private int fontSize;
	
	/**
	 * Tappable rows that wrap each icon; all four send clicks to onClick, which tells them apart
	 * by view id.
	 */
	private RelativeLayout fontstandardlayout;
    private RelativeLayout fontbiglayout;
    private RelativeLayout fontoversizedlayout; 
    private RelativeLayout fontmiddlelayout;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_setupfontsize);
		 // The stored value is cast to Integer, so the preference must hold an int; with nothing
		 // stored it falls back to 16, the standard size.
		 fontSize =  (Integer) SharedPreferenceManager.getSPValue(null,"fontsizes", 16);
		 // Must run before the switch below, since the icon fields stay null until initControl
		 // looks them up.
		 initControl();
		 switch (fontSize) {
        case 16:
       	 fontstandardBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
        	 break;
        case 17:
       	 font_middleBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
        	 break;
        case 18:
        	fontbigBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
        	 break;
       case 19:
      	 fontoversizedBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
        	 break;
        	
       // Any stored value outside 16 to 19, for example 20, marks the standard option, so one icon
       // is always marked.
       default:
    	   fontstandardBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
    	   break;
        }
	}
     
    private void initControl() {
		fontstandardBtn = (ImageView) findViewById(R.id.font_standardBtn);
		fontbigBtn = (ImageView) findViewById(R.id.font_big);
		fontoversizedBtn = (ImageView) findViewById(R.id.font_oversized);
		font_middleBtn = (ImageView) findViewById(R.id.font_middleBtn);
		
		fontstandardlayout =(RelativeLayout)findViewById(R.id.font_standard_layout);
		fontbiglayout = (RelativeLayout)findViewById(R.id.font_big_layout);
		fontoversizedlayout =(RelativeLayout)findViewById(R.id.font_oversized_layout);
		fontmiddlelayout =(RelativeLayout)findViewById(R.id.font_middle_layout);
		
        // Listeners go on the rows rather than the small icons, so a tap anywhere in a row counts.
        fontstandardlayout.setOnClickListener(this);
        fontbiglayout.setOnClickListener(this);
        fontoversizedlayout.setOnClickListener(this);
        fontmiddlelayout.setOnClickListener(this);
		
	}
   

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Supplies the title text and asks the base screen setup for a back button.
		ba.mTitleTextStringId = R.string.setup_fontSize;
		 
		ba.mAddBackButton = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		

	}


	@Override
	public void onClick(View v) {
		int size = 12;
		// Each case marks its own icon and clears the other three so that only one stays marked,
		// then picks the size to store: standard 16, middle 17, big 18, oversized 19.
		switch (v.getId()) {
		case R.id.font_standard_layout:
			 
			fontstandardBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			
		    fontbigBtn.setBackground(null);
			fontoversizedBtn.setBackground(null);
			font_middleBtn.setBackground(null);
		
			size = 16;
			break;

		case R.id.font_middle_layout:
			font_middleBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			
			fontstandardBtn.setBackground(null);
            fontbigBtn.setBackground(null);
			fontoversizedBtn.setBackground(null);
       
			size = 17;
			break;
		case R.id.font_big_layout:
			fontbigBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
		    
			fontstandardBtn.setBackground(null);
			fontoversizedBtn.setBackground(null);
			font_middleBtn.setBackground(null);
		
			size = 18;
			break;
		case R.id.font_oversized_layout:
			fontoversizedBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
		   
			fontbigBtn.setBackground(null);
			fontstandardBtn.setBackground(null);
			font_middleBtn.setBackground(null);
       
			size = 19;
			break;

		default:
			break;
		}
		// The value is written before finish(), so whoever reads "fontsizes" next sees the new
		// size; the screen closes after any tap, even on the option already marked.
		SharedPreferenceManager.putSPValue("fontsizes", size);
		finish();
		
	}
	 /**
	  * Opens this screen from the given activity with a plain intent and no extras or flags.
	  */
	 public static void launch(Activity activity) {
			Intent intent = new Intent(activity, FontSizeActivity.class);
		
			activity.startActivity(intent);
		}
}
