/*
 * Lets the user pick one of three gender options for their own vCard, stored in mGender as "0",
 * "1" or "2" for the privary, man and woman rows. The vCard is loaded once in initControl, and
 * onResume shows a check image on the row matching the stored value. A tap moves the check, writes
 * the new code and pushes IM_SaveVCard. onEventRunEnd closes the screen on a successful save and
 * otherwise keeps it open with a failure toast.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.im.VCardProvider;

public class SexSetActivity extends GCBaseActivity implements View.OnClickListener{
	
	private RelativeLayout privaryRelativeLayout = null;
	private RelativeLayout manRelativeLayout = null;
	private RelativeLayout womanRelativeLayout = null;
	private ImageView imPrivary = null;
	private ImageView imMan = null;
	private ImageView imWoman = null;
	
	/**
	 * Loaded from VCardProvider for the local user. When it is null, taps only move the check
	 * image and nothing is saved.
	 */
	private GoComVCard ownGoComVCard = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sex);
        // initControl must run before onResume reads ownGoComVCard and the image views.
        initControl();
    	addAndManageEventListener(EventCode.IM_SaveVCard);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// A missing card and a missing gender both default to the privary row. A non-null value
    	// other than "0", "1" or "2" leaves the three images as the layout or an earlier pass set
    	// them.
    	if(ownGoComVCard != null){
    		if(ownGoComVCard.mGender != null){
    			if(ownGoComVCard.mGender.equals("0")){
    				imPrivary.setVisibility(View.VISIBLE);
    				imMan.setVisibility(View.INVISIBLE);
    				imWoman.setVisibility(View.INVISIBLE);
    			}else if (ownGoComVCard.mGender.equals("1")) {
    				imPrivary.setVisibility(View.INVISIBLE);
    				imMan.setVisibility(View.VISIBLE);
    				imWoman.setVisibility(View.INVISIBLE);
				}else if (ownGoComVCard.mGender.equals("2")) {
					imPrivary.setVisibility(View.INVISIBLE);
    				imMan.setVisibility(View.INVISIBLE);
    				imWoman.setVisibility(View.VISIBLE);
				}
    		}else{
    			imPrivary.setVisibility(View.VISIBLE);
				imMan.setVisibility(View.INVISIBLE);
				imWoman.setVisibility(View.INVISIBLE);
    		}
    	}else{
    		imPrivary.setVisibility(View.VISIBLE);
			imMan.setVisibility(View.INVISIBLE);
			imWoman.setVisibility(View.INVISIBLE);
    	}
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.setup_sex;
        ba.mAddBackButton = true;
    };
    
    /**
     * Wires the three rows to onClick; each image view is the check mark for one row.
     */
    public void initControl(){

    	ownGoComVCard = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
    	privaryRelativeLayout = (RelativeLayout)findViewById(R.id.privary_relativeLayout);
    	manRelativeLayout = (RelativeLayout)findViewById(R.id.man_relativeLayout);
    	womanRelativeLayout = (RelativeLayout)findViewById(R.id.woman_relativeLayout);
    	imPrivary = (ImageView)findViewById(R.id.detail_arrow_sex1);
    	imMan = (ImageView)findViewById(R.id.detail_arrow_sex2);
    	imWoman = (ImageView)findViewById(R.id.detail_arrow_sex3);
    	
    	privaryRelativeLayout.setOnClickListener(this);
    	manRelativeLayout.setOnClickListener(this);
    	womanRelativeLayout.setOnClickListener(this);
    }
    
    public static void launch(Activity activity){
    	 Intent intent = new Intent(activity,SexSetActivity.class);
    	 activity.startActivity(intent);
    }

	/**
	 * Each row updates the images before the save completes, so the check stays on the new choice
	 * even if the save fails. The progress dialog is shown only when a save was actually pushed.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privary_relativeLayout:
			imPrivary.setVisibility(View.VISIBLE);
			imMan.setVisibility(View.INVISIBLE);
			imWoman.setVisibility(View.INVISIBLE);
			
			if(ownGoComVCard != null){
				ownGoComVCard.mGender = "0";
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
						ownGoComVCard);
				showProgressDialog();
			}
			break;
		case R.id.man_relativeLayout:
			imPrivary.setVisibility(View.INVISIBLE);
			imMan.setVisibility(View.VISIBLE);
			imWoman.setVisibility(View.INVISIBLE);
			
			if(ownGoComVCard != null){
				ownGoComVCard.mGender = "1";
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
						ownGoComVCard);
				showProgressDialog();
			}
			break;
		case R.id.woman_relativeLayout:
			imPrivary.setVisibility(View.INVISIBLE);
			imMan.setVisibility(View.INVISIBLE);
			imWoman.setVisibility(View.VISIBLE);
			
			if(ownGoComVCard != null){
				ownGoComVCard.mGender = "2";
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
						ownGoComVCard);
				showProgressDialog();
			}
			break;
		}
	}
	
    @Override
    public void onEventRunEnd(Event event) {
    	super.onEventRunEnd(event);
    	int code = event.getEventCode();
    	// On success the activity finishes; dismissProgressDialog still runs afterward on both
    	// paths.
    	if (code == EventCode.IM_SaveVCard) {
			if(event.isSuccess()){
				mToastManager.show(R.string.sex_savesuccess);
				finish();
			}else{
				mToastManager.show(R.string.sex_savefail);
			}
			dismissProgressDialog();
		}
    };
}
