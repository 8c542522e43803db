/*
 * Lets the user set their gender to one of three rows: the first row (code "0"), man ("1") or
 * woman ("2"). Only the selected row's arrow image is visible. The local user's vCard is loaded
 * once in onCreate, onResume reflects its gender, and a click changes that same card object and
 * pushes IM_SaveVCard. onEventRunEnd then closes the screen on success or shows a failure toast.
 */
package com.garbenor.gocom.activity;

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
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.im.VCardProvider;

public class SexSetActivity extends GCBaseActivity implements View.OnClickListener{

	private RelativeLayout privaryRelativeLayout=null;
	private RelativeLayout manRelativeLayout=null;
	private RelativeLayout womanRelativeLayout=null;
	
	private ImageView imPrivary=null;
	private ImageView imMan=null;
	private ImageView imWoman=null;
	
	private GoComVCard ownGoComVCard=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sex);
		
		initControl();
		
		addAndManageEventListener(EventCode.IM_SaveVCard);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		
		// A null card or null gender selects the first row. An unrecognized gender code changes no
		// visibility, so the layout's defaults remain.
		if(ownGoComVCard != null){
			if(ownGoComVCard.mGender!=null){
				if(ownGoComVCard.mGender.equals("0")){
					imPrivary.setVisibility(View.VISIBLE);
					imMan.setVisibility(View.INVISIBLE);
					imWoman.setVisibility(View.INVISIBLE);
				}else if(ownGoComVCard.mGender.equals("1")){
					imPrivary.setVisibility(View.INVISIBLE);
					imMan.setVisibility(View.VISIBLE);
					imWoman.setVisibility(View.INVISIBLE);
				}else if(ownGoComVCard.mGender.equals("2")){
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
	}

	public void initControl(){
		ownGoComVCard = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
		
		privaryRelativeLayout=(RelativeLayout) findViewById(R.id.privary_relativeLayout);
		manRelativeLayout=(RelativeLayout) findViewById(R.id.man_relativeLayout);
		womanRelativeLayout=(RelativeLayout) findViewById(R.id.woman_relativeLayout);
		
		imPrivary = (ImageView) findViewById(R.id.detail_arrow_sex1);
		imMan = (ImageView) findViewById(R.id.detail_arrow_sex2);
		imWoman = (ImageView) findViewById(R.id.detail_arrow_sex3);
		
		privaryRelativeLayout.setOnClickListener(this);
		manRelativeLayout.setOnClickListener(this);
		womanRelativeLayout.setOnClickListener(this);
	}
	
	public static void launch(Activity activity){
		Intent intent=new Intent(activity,SexSetActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privary_relativeLayout:
			imPrivary.setVisibility(View.VISIBLE);
			imMan.setVisibility(View.INVISIBLE);
			imWoman.setVisibility(View.INVISIBLE);

			// With no cached card, only the arrows change and nothing is saved. Otherwise the card
			// is modified in place before the save is pushed, so the in-memory gender changes even
			// if the save fails.
			if(ownGoComVCard != null){
				ownGoComVCard.mGender="0";
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			}
			break;

		case R.id.man_relativeLayout:
			imPrivary.setVisibility(View.INVISIBLE);
			imMan.setVisibility(View.VISIBLE);
			imWoman.setVisibility(View.INVISIBLE);
			
			if(ownGoComVCard != null){
				ownGoComVCard.mGender="1";
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			}
			break;
		case R.id.woman_relativeLayout:
			imPrivary.setVisibility(View.INVISIBLE);
			imMan.setVisibility(View.INVISIBLE);
			imWoman.setVisibility(View.VISIBLE);
			if(ownGoComVCard != null){
				ownGoComVCard.mGender="2";
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
				showProgressDialog();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		// The progress dialog is dismissed on both outcomes. Only success finishes the activity,
		// so after a failure the user can pick again.
		if (eventCode == EventCode.IM_SaveVCard) {
			if(event.isSuccess()){
				mToastManager.show(R.string.sex_savesuccess);
				this.finish();
			}else{
				mToastManager.show(R.string.sex_savefail);
			}
			dismissProgressDialog();
		}
	}
}
