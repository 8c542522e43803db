/*
 * Searches service numbers by keyword and lets the user subscribe or unsubscribe each result. A
 * search sends SEARCH_SERVICENUMBER; onEventRunEnd stores the results in mAllServicesNumber,
 * filterServiceNumber splits them into subscribed and unsubscribed lists, and setListViewAdapter
 * shows subscribed entries first. Tapping an entry's ll_sub view sends a subscribe or unsubscribe
 * event carrying the id and the entry itself, and the result handler flips that entry's flag and
 * redraws the list. Successful subscriptions append the id to a comma-joined list saved per local
 * user, which the list screen strips when the entry is opened.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.ServiceNumberAdapter;
import com.garbenor.gocom.improtocol.ServiceNumber;

import java.util.ArrayList;
import java.util.List;

public class ServiceNumberAddActivity extends ServiceNumberBaseActivity implements ServiceNumberAdapter.OnChildViewClickListener {
    /**
     * Replaced by a new adapter on every setListViewAdapter call and null before the first one, so
     * the event handlers check it before notifying.
     */
    private ServiceNumberAdapter<ServiceNumber> subscritionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearch.setVisibility(View.VISIBLE);
        mEditText.setOnEditorActionListener(this);
        view.setVisibility(View.VISIBLE);
        // These three codes are the ones whose results onEventRunEnd handles below.
        addAndManageEventListener(EventCode.SEARCH_SERVICENUMBER); //搜索服务号
        addAndManageEventListener(EventCode.UNSUBSCRIBE_SERVICENUMBER); //退订
        addAndManageEventListener(EventCode.SUBSCRIBE_SERVICENUMBER); //订阅
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.subscription;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEventManager.pushEvent(EventCode.GET_ALLSERVICENUMBER);
    }

    private void searchChange() {
        // Trimmed first, so blank input shows no dialog and sends no event.
        String words = mEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(words)) {
        	hideKeybord();
            // The dialog is dismissed in onEventRunEnd when the search event ends, whether or not
            // it succeeded.
            showXProgressDialog();
            mEventManager.pushEvent(EventCode.SEARCH_SERVICENUMBER, words);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnSearch:
                searchChange();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        int code = event.getEventCode();
        if (code == EventCode.SEARCH_SERVICENUMBER) {
            dismissXProgressDialog();
            if (event.isSuccess()) {
                List<ServiceNumber> result = (List<ServiceNumber>) event.getReturnParamAtIndex(0);
                // A null result is treated as no matches, so the filter and size checks below get
                // an empty list.
                mAllServicesNumber = result == null ? new ArrayList<ServiceNumber>() : result;
                // The adapter is built from mSubfilterServicesNumber and
                // mUnsubfilterServicesNumber, so the results are split into them as a full load
                // is (filterServiceNumber then sets the adapter).
                filterServiceNumber();

                if (mSubfilterServicesNumber.size() > 0 || mUnsubfilterServicesNumber.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mTextViewNoresult.setVisibility(View.GONE);
                } else {
                    mListView.setAdapter(null);
                    mListView.setVisibility(View.GONE);
                    mTextViewNoresult.setVisibility(View.VISIBLE);
                    mTextViewNoresult.setText("没有找到\"" + mEditText.getEditableText().toString() + "\"的相关结果");
                }
            }
        } else if (code == EventCode.UNSUBSCRIBE_SERVICENUMBER) {
            dismissXProgressDialog();
            if (event.isSuccess()) {
            	// Index 1 is the entry object pushed by onChildViewClicked; its flag is changed in
            	// place before the adapter is told to redraw.
            	ServiceNumber sn = (ServiceNumber) event.getParamAtIndex(1);
            	if(sn != null){
            		sn.setSubscribed(false);
            	}
                mToastManager.show(R.string.cancel_service_success);
                if (subscritionAdapter != null) {
                    subscritionAdapter.notifyDataSetChanged();
                }
            } else {
                mToastManager.show(R.string.cancel_service_fail);
            }
        } else if (code == EventCode.SUBSCRIBE_SERVICENUMBER) {
        	// A failed event shows nothing; a successful one shows operate_fail unless the server
        	// returned exactly "ok".
        	if(event.isSuccess()){
        		//订阅ok  存储id
        		String isOk=(String) event.getReturnParamAtIndex(0);
        		if(isOk!=null && isOk.equals("ok")){
        			String snId = (String) event.getParamAtIndex(0);
        			ServiceNumber sn = (ServiceNumber) event.getParamAtIndex(1);
                	if(sn != null){
                		sn.setSubscribed(true);
                	}
        			String savedIds= (String) SharedPreferenceManager.getSPValue(
        					GCApplication.getLocalUser()+"service_number", null, "");
        			// Builds the comma-joined list ServiceNumberActivity reads: with nothing saved
        			// and id 34 it stores "34", and a later id 12 makes it "34,12".
        			if(TextUtils.isEmpty(savedIds)){
        				savedIds =snId;
        			}else{
        				savedIds+=","+snId;
        			}
        			
        			SharedPreferenceManager.putSPValue(
        					GCApplication.getLocalUser()+"service_number", savedIds);
        			mToastManager.show(R.string.subscribe_service_success);
        			if (subscritionAdapter != null) {
        				subscritionAdapter.notifyDataSetChanged();
        			}
        		}else{
        			mToastManager.show(R.string.operate_fail);
        		}
        	}
        }
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		super.onItemClick(adapterView, view, position, arg3);
		
		ServiceNumber serviceNumber = (ServiceNumber)adapterView.getItemAtPosition(position);
		if(serviceNumber!=null){
			// Opens the details screen with the id and name as serviceId and serviceName extras;
			// subscription state plays no part here.
			startActivity(new Intent(this, ServiceNumberInfoActivity.class)
			.putExtra("serviceId", serviceNumber.getId())
			.putExtra("serviceName", serviceNumber.getName()));
		}
	}

	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
		// Handles the keyboard's search action or an Enter key. A hardware Enter sends a down and
		// an up event; only the down runs the search, and returning true marks both as handled.
		if (arg1 == EditorInfo.IME_ACTION_SEARCH
				|| (arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
			if (arg2 == null || arg2.getAction() == KeyEvent.ACTION_DOWN) {
				searchChange();
			}
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable e) {
		String words = e.toString().trim();
		// Typing alone never starts a search; only the button or the editor action does.
		if (!TextUtils.isEmpty(words)) 
        {}
	}
	
	public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ServiceNumberAddActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

	@Override
	protected void setListViewAdapter() {
		
		// With both filtered lists empty, the adapter gets no data and no child-click listener;
		// otherwise subscribed entries come first, then unsubscribed ones, each group in the order
		// the filter left it.
		if(mSubfilterServicesNumber.size()<=0 && mUnsubfilterServicesNumber.size()<=0){
			subscritionAdapter = new ServiceNumberAdapter<ServiceNumber>(this,true);
            subscritionAdapter.addAll(null);
            mListView.setAdapter(subscritionAdapter);
        }else{
        	subscritionAdapter = new ServiceNumberAdapter<ServiceNumber>(this,true);
        	subscritionAdapter.setOnChildViewClickListener(this);
            subscritionAdapter.addAll(mSubfilterServicesNumber);
            subscritionAdapter.addAll(mUnsubfilterServicesNumber);
            mListView.setAdapter(subscritionAdapter);
        }
	}

	@Override
	public void onChildViewClicked(Object obj, int id, View view) {
		// Only clicks on ll_sub with a ServiceNumber act; the event sent is the opposite of the
		// current flag, and the object goes along as parameter 1 so the result handler can update
		// it.
		if (id == R.id.ll_sub &&  obj instanceof ServiceNumber) {
			ServiceNumber mSubscrition = (ServiceNumber) obj;
			if(mSubscrition.isSubscribed()){
				mEventManager.pushEvent(EventCode.UNSUBSCRIBE_SERVICENUMBER,mSubscrition.getId(),mSubscrition);
			}else{
				mEventManager.pushEvent(EventCode.SUBSCRIBE_SERVICENUMBER,mSubscrition.getId(),mSubscrition);
			}
		}
	}
}
