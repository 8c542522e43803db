/*
 * Lets the user pick group members to mention. onCreate requests the member list for the group id,
 * and onEventRunEnd stores the answer in groupMember, putting an "all" entry first when the user
 * is a manager. upDateList filters that list by the search text, and buildUserAdapter groups it
 * into sections by pinyin initial. Checkbox clicks add or remove id-to-name pairs in the static
 * mMapAtUsers. handleResult returns that map as the "atMap" extra with RESULT_OK and then clears
 * it.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.address_books.SelectedUsersActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.adapter.OnCheckCallBack;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.UserBaseInfo;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AtMemberActivity extends GCBaseActivity implements TextWatcher,AdapterView.OnItemClickListener, SectionIndexerView.OnSectionListener, AdbAdapter.OnChildViewClickListener, OnCheckCallBack, View.OnTouchListener,View.OnClickListener{
	
	protected EditText mEditText;
	protected SectionIndexerAdapter mSectionAdapter;
	private ListView mListView;
	protected SectionIndexerView mSectionIndexerView;
	protected TextView mTextViewLetter;
	protected RelativeLayout searchImage;
	protected TextView textSize;
	protected Button mButtonOK;
	protected ImageView ivClear;
	private String mId;
	private String mName;
	/**
	 * Full member list as last fetched; every filter starts from it.
	 */
	List<User> groupMember = new ArrayList<User>();
	/**
	 * Static, so the selection outlives any one instance. It is cleared on back and after a result
	 * is returned.
	 */
	public static HashMap<String,String> mMapAtUsers = new HashMap<String, String>();
	ArrayList<HashMap<String, Object>> mDataArrayList = null;
	
	private boolean isManager = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// mName is read here because onInitAttribute uses it as the title.
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		isManager = getIntent().getBooleanExtra("isManager", false);
		super.onCreate(savedInstanceState);
        mListView = (ListView) findViewById(R.id.listdepartmember);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        mTextViewLetter = (TextView)findViewById(R.id.tvLetter);
        mSectionIndexerView = (SectionIndexerView)findViewById(R.id.si);
        mSectionIndexerView.setOnSectionListener(this);
        mSectionIndexerView.setTextViewPrompt(mTextViewLetter);
        mDataArrayList = new ArrayList<HashMap<String,Object>>();
        mSectionAdapter = new SectionIndexerAdapter();
        searchImage = (RelativeLayout) findViewById(R.id.search_image);
        textSize = (TextView) findViewById(R.id.selectedSize);
        mButtonOK = (Button) findViewById(R.id.btnOK);
        
        textSize.setOnClickListener(this);
        mButtonOK.setOnClickListener(this);
		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText(null);
			}
		});
        mEditText = (EditText)findViewById(R.id.etSearch);
        mEditText.addTextChangedListener(this);
        mEditText.setOnTouchListener(this);
        // The progress dialog shown below is dismissed when this request's result arrives.
        mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
        addAndManageEventListener(EventCode.IM_DeleteGroupMember, true);
		addAndManageEventListener(EventCode.IM_ExitToDismissGroup, true);
		addAndManageEventListener(EventCode.GET_TALKING_DETAIL_CHECK);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.OTHERS_EXIT_GROUP);
		showXProgressDialog();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list and the counter, since the public static map may have changed while
		// paused.
		upDateList(groupMember);
		updateTextSize();
	}

	/**
	 * Starts without isManager, so no "all" entry is offered, and with CLEAR_TOP.
	 */
	public static void launch(Activity activity,String id,String name){
		Intent it = new Intent(activity,AtMemberActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("id", id);
		it.putExtra("name", name);
		activity.startActivity(it);
	}
	
	/**
	 * Request code 10086 lets the caller recognise this result.
	 */
	public static void launchForResult(Activity activity,String id,String name,boolean isManager){
		Intent it = new Intent(activity,AtMemberActivity.class);
		it.putExtra("id", id);
		it.putExtra("name", name);
		it.putExtra("isManager", isManager);
		activity.startActivityForResult(it, 10086);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Leaving by back discards the selection.
    	mMapAtUsers.clear();
	}
    
    private void removeAllListener(){
    	mEventManager.removeEventEx(EventCode.IM_GetGroupMembersForDetail, mId);
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
    	super.onInitAttribute(ba);
    	ba.mTitleText = mName;
    	ba.mAddBackButton = true;
    }

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(EventCode.IM_GetGroupMembersForDetail == eventCode){
			dismissXProgressDialog();
			if(event.isSuccess()){
				List<User> temp = (List<User>)event.getReturnParamAtIndex(0);
				groupMember.clear();
				if(isManager){
					// managers may mention the whole group
					User atAll = new User("all","全体成员");
					groupMember.add(0, atAll);
				}
				groupMember.addAll(temp);
				upDateList(groupMember);
				// Only the fetched members are cached, not the "all" entry.
				saveuUsersBaseInfo(temp);
			}else{
				mToastManager.show(R.string.toast_get_member_fail);
			}
		}else if(eventCode == EventCode.IM_DeleteGroupMember){
			if(event.isSuccess()){
				// The tag holds the user whose removal was requested. It is cleared below whether
				// or not the removal succeeded, and on success the list is fetched again.
				Object obj = getTag();
				if(obj != null && obj instanceof User){
					User u = (User)obj;
					groupMember.remove(u);
					mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
				}
			}
			setTag(null);
		}else if(eventCode ==  EventCode.IM_ExitToDismissGroup){
			String gid = (String) event.getParamAtIndex(0);
			// Closes only when the dismissed group is this one.
			if(mId.equals(gid)){
				dismissXProgressDialog();
				finish();
			}
		}else if(eventCode == EventCode.OTHERS_EXIT_GROUP){
			mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		}
	}
	
	private void saveuUsersBaseInfo(List<User> groupMembers) {
		for (User user : groupMembers) {
			UserBaseInfo info = new UserBaseInfo(user.getId());
			info.setName(user.getName());
			GCUserBaseInfoProvider.getInstance().saveUserBaseInfo(info);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(!TextUtils.isEmpty(mEditText.getText().toString().trim())){
			ivClear.setVisibility(View.VISIBLE);
		}else{
			ivClear.setVisibility(View.GONE);
		}
		if(groupMember != null){
			upDateList(groupMember);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * The adapter is detached and the sections cleared before rebuilding. Matching is a
	 * case-sensitive substring test: key "Li" matches "Lily" but not "lily". When nothing matches,
	 * no adapter is set and the list stays empty.
	 */
	private void upDateList(Collection<User> members){
		
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		String key = mEditText.getText().toString();
        if(TextUtils.isEmpty(key)){
        	if(members.size() > 0){
	        	buildUserAdapter(members);
	        	}
        }else{
        	Collection<User> filters = new ArrayList<User>();
    		for(User u : members){
    			if(u.getName().contains(key)){
    				filters.add(u);
    			}
    		}
    		if(filters.size() > 0){
    			buildUserAdapter(filters);
    		}
        }
	}
	
	/**
	 * The "all" entry gets its own header-less section, added inside the loop. Letter sections are
	 * added only after the loop, so "all" is always first whatever its position in users.
	 */
	protected void buildUserAdapter(Collection<User> users){
		HashMap<String, List<User>> map = new HashMap<String, List<User>>();
		List<String> sections = new LinkedList<String>();
		for(User user : users){
			if("all".equals(user.getId())){
				user.setHideInfoView(true);
				AdbUserAdapter adapter = new AdbUserAdapter(this);
				adapter.addItem(user);
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.setIsCheck(true);
				mSectionAdapter.addSection(adapter);
				continue;
			}
			// An empty spelling, or one that does not start with a letter, puts the user under
			// "#".
			String firstSpell = PinyinUtils.getFirstSpell(user.getName());
			if(firstSpell.length() == 0){
				firstSpell = "#";
			}else{
				if(!Character.isLetter(firstSpell.charAt(0))){
					firstSpell = "#";
				}
			}
			List<User> us = map.get(firstSpell);
			if(us == null){
				us = new LinkedList<User>();
				map.put(firstSpell, us);
				sections.add(firstSpell);
			}
			user.setHideInfoView(true);
			us.add(user);
			// Sorting inside the loop gives the same order as sorting once. "#" (code 35) sorts
			// before "A" (code 65), so it comes first.
			Collections.sort(sections);
			
		}
		for(String section : sections){
			mSectionAdapter.addSection(section, new AdbSectionAdapter(this, section));
			for(User user : map.get(section)){
				AdbUserAdapter adapter = new AdbUserAdapter(this);
				adapter.addItem(user);
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.setIsCheck(true);
				// The local user's own row cannot be clicked, so nobody can mention themselves.
				if(GCApplication.getLocalUser().equals(user.getId())){
					adapter.setNoClick(true);
				}
				mSectionAdapter.addSection(adapter);
			}
		}
		// The side index lists only letter sections; the "all" entry has none.
		mSectionIndexerView.setSections(sections);
		mListView.setAdapter(mSectionAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a row toggles its checkbox and runs the same handling as tapping the checkbox
		// itself.
		Object item = parent.getItemAtPosition(position);
		CheckBox check = (CheckBox) view.findViewById(R.id.cb);
		if (check!=null && check.isClickable()){
			check.setChecked(!check.isChecked());
			onChildViewClicked(item, check.getId(), check);
		}	
	}

	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// Turns the touched index letter into a list position and scrolls there.
		int pos = mSectionAdapter.getPositionForSection(section);
        mListView.setSelection(pos);
	}

	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if(viewId == R.id.cb){
			if(v instanceof CheckBox){
			CheckBox cb = (CheckBox) v;
			if(cb.isClickable()){
				User u = (User)item;
				if(cb.isChecked()){
					// Picking "all" returns at once with the map as it stands plus the "all"
					// entry.
					if("all".equals(u.getId())){
						mMapAtUsers.put(u.getId(), u.getName());
						handleResult();
					}else{
						// A new pick is refused once the map holds more than four entries, so at
						// most five people can be chosen. The sixth check is undone and a toast
						// explains why.
						if(mMapAtUsers.size() > 4){
							cb.setChecked(false);
							mToastManager.show(R.string.size_limit);
						}else{
							mMapAtUsers.put(u.getId(),u.getName());
						}
					}
				}else{
					// Unchecking removes the user whether or not they count toward the limit.
					mMapAtUsers.remove(u.getId());
				}
				updateTextSize();
			}else{
				return;
			}
			}
		}
	}

	/**
	 * Greys the label and the OK button when nothing is chosen. Otherwise it shows a count, for
	 * example "已选择:3人" for three picks.
	 */
	protected void updateTextSize() {
		int count = mMapAtUsers.size();
		if(count == 0){
			textSize.setTextColor(getResources().getColor(R.color.text_999));
			textSize.setText("已选择:");
			mButtonOK.setBackgroundResource(R.drawable.disable_select);
		}else{
			textSize.setTextColor(getResources().getColor(R.color.blue_text));
			textSize.setText("已选择:"+count+"人");
			mButtonOK.setBackgroundResource(R.drawable.select_choose_ok);
		}
	}

	@Override
	public boolean isCheck(Object item) {
		User user = (User)item;
		return mMapAtUsers.containsKey(user.getId());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the EditText still take the touch and gain focus; the search icon
		// hides on the first press.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			searchImage.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.selectedSize){
			SelectedUsersActivity.launch(this, "AtMemberActivity", false,mId);
		}else if(v.getId() == R.id.btnOK){
			handleResult();
		}
	}

	/**
	 * Nothing happens when the selection is empty. Clearing after finishing means the next opening
	 * starts with nothing chosen.
	 */
	protected void handleResult() {
		if(mMapAtUsers.size() > 0){
			Intent intent = new Intent();
			intent.putExtra("atMap", mMapAtUsers);
			setResult(RESULT_OK, intent);
			finish();
			mMapAtUsers.clear();
		}
	}
}
