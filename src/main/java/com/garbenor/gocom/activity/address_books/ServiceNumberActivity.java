/*
 * Lists the user's service numbers grouped into sections by the key PinyinUtils.getFirstSpell
 * gives each name, with a side index bar that jumps to a section. Typing in the search field
 * narrows the list to names containing the text, and a cleared field restores the full list held
 * in alreadyServiceNumber. Each resume pushes GET_ALLSERVICENUMBER, and setListViewAdapter
 * rebuilds the list from alreadyServiceNumber. Tapping a subscribed entry records analytics,
 * strips its id from the saved id list and opens its chat; the title button opens the add screen.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.message_center.ChannelChatActivity;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.ServiceNumberAdapter;
import com.garbenor.gocom.improtocol.ServiceNumber;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceNumberActivity extends ServiceNumberBaseActivity {
    private final static int MENU_ID_DELETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title image button leads to ServiceNumberAddActivity through
        // onTitleRightButtonClicked; the inherited view is hidden here, while the add screen shows
        // it.
        addImageButtonInTitleRight(R.drawable.selector_sevicenumber_icon);
        view.setVisibility(View.GONE);
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.subscription;

    }

    @Override
    public void onSectionSelected(SectionIndexerView sectionIndexerView, int indexer) {
        // The index bar reports a section number, and the adapter maps it to a list position to
        // scroll to.
        int pos = mSectionAdapter.getPositionForSection(indexer);
        mListView.setSelection(pos);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        searchChange(editable.toString());
    }

    private void searchChange(String text) {
        // An empty field rebuilds the full list only when there is data to show; this branch
        // changes the adapter and index bar but not the visibility of the list or the no-result
        // text.
        if (TextUtils.isEmpty(text)) {
            if (alreadyServiceNumber!=null && alreadyServiceNumber.size()>0) {
                mSectionAdapter = getSectionAdapter(alreadyServiceNumber);
                mListView.setAdapter(mSectionAdapter);
            }
        } else {
            List<ServiceNumber> tempSubscriptions = new ArrayList<ServiceNumber>();
            // Plain substring match on the name, so case must match exactly: with text "新", a name
            // "新闻" is kept.
            for (ServiceNumber subscription : alreadyServiceNumber) {
                if (subscription.getName().indexOf(text) != -1) {
                    tempSubscriptions.add(subscription);
                }
            }
            if (tempSubscriptions.size() > 0) {
                mSectionAdapter = getSectionAdapter(tempSubscriptions);
                mListView.setAdapter(mSectionAdapter);
                mListView.setVisibility(View.VISIBLE);
                mTextViewNoresult.setVisibility(View.GONE);
            } else {
                // With no match the index bar is emptied too, so it shows no sections over an
                // empty list.
                mSectionIndexerView.setSections(new ArrayList<String>());
                mListView.setAdapter(null);
                mListView.setVisibility(View.GONE);
                mTextViewNoresult.setVisibility(View.VISIBLE);
                mTextViewNoresult.setText("没有找到\"" + text + "\"的相关结果");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEventManager.pushEvent(EventCode.GET_ALLSERVICENUMBER);
    }

    /**
     * Groups numbers by their first-spell key, keeping input order within a group and adding each
     * key to sections the first time it is seen. If the keys come out as b, a, b, sections becomes
     * [a, b] after sorting, and b's group holds the first and third numbers in that order. Each
     * section adds a header adapter then a ServiceNumberAdapter, and the index bar is reset to the
     * same sorted keys as a side effect.
     */
    private SectionIndexerAdapter getSectionAdapter(List<ServiceNumber> subscriptions) {
        SectionIndexerAdapter adapter = new SectionIndexerAdapter();
        Map<String, List<ServiceNumber>> map = new HashMap<>();
        List<String> sections = new LinkedList<String>();
        for (ServiceNumber subscription : subscriptions) {
            String firstSpell = PinyinUtils.getFirstSpell(subscription.getName());
            List<ServiceNumber> list = map.get(firstSpell);
            if (list == null) {
                list = new LinkedList<>();
                map.put(firstSpell, list);
                sections.add(firstSpell);
            }
            list.add(subscription);
        }
        Collections.sort(sections);
        for (String section : sections) {
            adapter.addSection(section, new AdbSectionAdapter(this, section));
            ServiceNumberAdapter<ServiceNumber> subscritionAdapter = new ServiceNumberAdapter<ServiceNumber>(this, false);
            subscritionAdapter.addAll(map.get(section));
            adapter.addSection(subscritionAdapter);
        }
        mSectionIndexerView.setSections(sections);
        return adapter;
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        super.onTitleRightButtonClicked(v);
        hideKeybord();
        ServiceNumberAddActivity.launch(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ServiceNumberActivity.class);
        // CLEAR_TOP brings an existing instance of this screen to the top, finishing the screens
        // above it, rather than stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		super.onItemClick(adapterView, view, position, arg3);
		
		final ServiceNumber serviceNumber = (ServiceNumber)adapterView.getItemAtPosition(position);
		if(serviceNumber!=null && serviceNumber.isSubscribed()){//若已订阅,则跳转到聊天页面
			//埋点
			String domen = GCApplication.getGoComIMConfig().getDomain();
			// The same "domain:id:name" value is sent under the EnterApp event to both analytics
			// libraries.
			String app_organ = domen + ":" + serviceNumber.getId() + ":" + serviceNumber.getName();
			Map<String,String> map_value = new HashMap<String, String>();
			map_value.put("app", app_organ);
			MobclickAgent.onEvent(this, "EnterApp", map_value);
			Map<String, Object> value = new HashMap<String, Object>();
			value.put("app", app_organ);
			Appsee.addEvent("EnterApp", value);

			// The preference key is the local user plus "service_number". It holds comma-joined
			// ids that the add screen appends on subscribe. Every entry equal to this id is
			// removed, and separators stay.
			String idString=(String) SharedPreferenceManager.getSPValue(
					GCApplication.getLocalUser()+"service_number", null, "");
			// The contains test only skips the split when the id is absent; removal compares whole
			// entries, and limit -1 keeps trailing empties. With saved "12,34,12" and id 12, the
			// array ["12","34","12"] becomes ["","34",""], joined back to ",34,".
			if(!TextUtils.isEmpty(idString) && idString.contains(serviceNumber.getId())){
				String[] ids = idString.split(",", -1);
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].equals(serviceNumber.getId())) {
						ids[i] = "";
					}
				}
				idString = TextUtils.join(",", ids);
			}
			
			// The value is written back even when nothing was removed.
			SharedPreferenceManager.putSPValue(
					GCApplication.getLocalUser()+"service_number", idString);

			Intent intent = new Intent(this,ChannelChatActivity.class);
			intent.putExtra("id", serviceNumber.getId());
			intent.putExtra("name", serviceNumber.getName());
			startActivity(intent);
		}
	}

	@Override
	protected void setListViewAdapter() {
		// Rebuilds the sectioned adapter from the full list, or clears the list when there is
		// none; any search text is not reapplied here.
		if(alreadyServiceNumber.size()>0){
    		mSectionAdapter = getSectionAdapter(alreadyServiceNumber);
            mListView.setAdapter(mSectionAdapter);
        }else{
        	mListView.setAdapter(null);
        }
	}
}
