/*
 * Edits the work-station text (mWorkCell) of the user's vCard. The card normally comes in the
 * "GoComVCard" extra from launch; if it is absent, initControl pushes IM_LoadVCard for the local
 * user, and onEventRunEnd fills the field when the load returns. Saving, from the title button or
 * any editor action, copies the text into the card and pushes IM_SaveVCard, and a successful save
 * finishes the activity. A TextWatcher shows the clear button only while the field has text.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.utils.EmojiUtils;

public class StationActivity extends GCBaseActivity implements View.OnClickListener,TextView.OnEditorActionListener,TextWatcher{
	private EditText stationEdit = null;
	private ImageView stationClear = null;
	
	private GoComVCard ownGoComVCard = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	initControl();
    	addAndManageEventListener(EventCode.IM_SaveVCard);
    	addAndManageEventListener(EventCode.IM_LoadVCard);
    }

    @Override
    protected void onDestroy() {
    	 super.onDestroy();
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.setup_station;
        ba.mAddBackButton = true;
    };
    
    public static void launch(Activity activity,GoComVCard ownGoComVCard){
    	Intent intent = new Intent(activity, StationActivity.class);
     	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	intent.putExtra("GoComVCard", ownGoComVCard);
    	activity.startActivity(intent);
    }
    private void initControl(){
    	// Read from the intent extra. It is null when launch was given none, which triggers the
    	// load below.
    	ownGoComVCard = (GoComVCard) getIntent().getSerializableExtra("GoComVCard");
    	stationEdit = (EditText)findViewById(R.id.stationEdit);
    	stationClear = (ImageView)findViewById(R.id.stationClear);
    	stationClear.setOnClickListener(this);
    	if (ownGoComVCard != null) {
			stationEdit.setText(ownGoComVCard.mWorkCell);
			// The text is set before the TextWatcher is attached at the end of this method, so the
			// clear button's initial visibility is set by hand here.
			if(TextUtils.isEmpty(ownGoComVCard.mWorkCell)){
				 stationClear.setVisibility(View.GONE);
			}else{
				stationClear.setVisibility(View.VISIBLE);	
			}
		}else {
			mEventManager.pushEvent(EventCode.IM_LoadVCard,GCApplication.getLocalUser());
			showProgressDialog();
		}
    	stationEdit.setOnEditorActionListener(this);
    	stationEdit.addTextChangedListener(this);
    	addButtonInTitleRight(R.string.name_save);    	
    }
    
    @Override
    protected void onTitleRightButtonClicked(View v) {
    	super.onTitleRightButtonClicked(v);
    	onSavebirthday();
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.stationClear:
				// Clearing the text fires onTextChanged, which hides this button.
				stationEdit.setText(null);
				break;
			default:
				break;
		}
	}
    
    /**
     * With no card, whether it was never passed or not yet loaded, the save stops with a toast and
     * closes the screen. Text containing emoji is refused with a toast and nothing is sent.
     */
    private void onSavebirthday(){
    	if(ownGoComVCard == null){
			mToastManager.show(R.string.cellphone_fail);
			finish();
    	}else{
    		String station = stationEdit.getText().toString();
    		if(!EmojiUtils.isContainsEmoji(station)){
    			ownGoComVCard.mWorkCell = station;
        		AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,ownGoComVCard);
    			showProgressDialog();
    		}else{
    			mToastManager.show("工位更改失败");
    		}

    	}
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSavebirthday();
		return false;
	}

    
    @Override
    public void onEventRunEnd(Event event) {
    	super.onEventRunEnd(event);
    	int code = event.getEventCode();
    	if (code == EventCode.IM_SaveVCard) {
			if(event.isSuccess()){
				mToastManager.show("工位更改成功");
				finish();
			}else{
				mToastManager.show("工位更改失败");
			}
			dismissProgressDialog();
    	}else if (code == EventCode.IM_LoadVCard) {
    		if(event.isSuccess()){
    			 ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
    			 if(ownGoComVCard != null){
    				 stationEdit.setText(ownGoComVCard.mWorkCell);
    			 }
    		}
    		dismissProgressDialog();
		}
    };

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(TextUtils.isEmpty(stationEdit.getText().toString())){
			 stationClear.setVisibility(View.GONE);
		}else{
			stationClear.setVisibility(View.VISIBLE);	
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
}
