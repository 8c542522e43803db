/*
 * Shows an organisation directory as a stack of list views that slide in from the right, one view
 * per level, starting from a root list of top departments. Taps and checkbox changes push requests
 * through mEventManager, and onEventRunEnd turns each result into a new or replaced level. Every
 * level's adapter is rebuilt by grouping entries under first-letter sections, and the side letter
 * index is refreshed to match. mMultiLevelViews is the shared stack, with the root at index 0 and
 * the visible top last. mScroller and mRunnableMoveList animate list margins on each push and pop.
 * In check mode, picks are recorded through the parent chooser's add/remove methods and the last
 * two levels are redrawn.
 */
package com.garbenor.gocom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.ixmerix.util.Share;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.DepartmemberAdapter;
import com.garbenor.gocom.adapter.OrgDepartmemberAdapter;
import com.garbenor.gocom.adapter.OrgGroupAdapter;
import com.garbenor.gocom.adapter.OrgGroupMemberAdapter;
import com.garbenor.gocom.adapter.OrgGroupMemberForDelAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.adapter.RootOrgAdapter;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Base screen for browsing and choosing people; onClickUser and onWillBackFirstList are empty
 * hooks for subclasses to fill.
 */
public class OrgListBaseActivity extends UserChooseBaseActivity implements
		AdapterView.OnItemClickListener, OrgListAdapter.OnChildViewClickListener,TextWatcher,View.OnTouchListener, GestureDetector.OnGestureListener,SectionIndexerView.OnSectionListener{
	/**
	 * Each view's tag holds the adapter it shows, and getAdapter, getSectionAdapter and
	 * getIndexAdapter read that tag back, so every view added here must have its tag set to its
	 * adapter.
	 */
	protected List<View> mMultiLevelViews = new ArrayList<View>();
	private ListView listViewRoot;
	/**
	 * Reread from shared preferences on every onResume; group clicks compare it with "intransit"
	 * to choose the confirm dialog over opening or loading the group.
	 */
	private String strIntransit;
	/**
	 * Read from the "largephotopath" preference just before the dialog is shown, and sent with
	 * LARGE_INTRANSIT_FROMGROUP when the user confirms.
	 */
	private String largePath;
	protected boolean isIntransit,islargephototointransit;
	/**
	 * Position of the last tapped row, or index of the last checked item; the forward animation
	 * scrolls the previous list to it.
	 */
	private int count1;
	/**
	 * Item counts of the previous adapter before and after setIsLv1Back(true); their difference
	 * shifts count1, e.g. 12 before, 10 after and count1 7 selects row 5.
	 */
	private int countBeforeSelect;
	private int countAfterSelect;

	protected RelativeLayout mLayoutListView;
	protected View mViewShadow;
	/**
	 * True when the tapped list had left margin 0, i.e. it was the left one of the visible lists;
	 * decides whether a new level replaces or follows, and which animation runs.
	 */
	protected boolean mIsClickLv1;
	/**
	 * Set for the pop animation; when the scroller ends, mRunnableMoveList removes the top view
	 * and clears this flag.
	 */
	protected boolean mIsBack;
	/**
	 * Used only as a value interpolator: its current X and Y are copied into layout margins by
	 * mRunnableMoveList and nothing is scrolled directly.
	 */
	protected Scroller mScroller;
	/**
	 * Resting left margin, 115dp in pixels, of a list shown beside the one beneath it.
	 */
	protected int mListLv2MinLeftMargin;
	/**
	 * Shadow sits this many pixels, 7dp, left of the edge of the moving list.
	 */
	protected int mShadowOffset;

	protected ImageView ivClear;
	protected EditText mEditText;

	/**
	 * Main-thread handler that the animation runnable reposts itself on, once per step.
	 */
	protected Handler mHandler;
	/**
	 * Selection mode flag passed to every adapter so rows show checkboxes; it also turns group
	 * taps into member loads and routes tapped users needing approval to the add-member chat.
	 */
	protected boolean mIsCheck;
	/**
	 * Id of the root plugin row that opens the group list.
	 */
	private static final int PLUGID_GROUP = 1;

	private SectionIndexerView sectionIndexerView;
	
	private GestureDetector mygesture;
	/**
	 * A rightward fling must travel more than this many pixels horizontally to count as back.
	 */
	private static final int FLING_MIN_DISTANCE = 120;
	// X轴的移动速度（像素/秒） 
	private static final int FLING_MIN_VELOCITY = 200;
	
	/**
	 * Views are found before use, the root list is wrapped and tagged before it joins the stack,
	 * then GC_GetORG is pushed with no params, which onEventRunEnd treats as the root load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutListView = (RelativeLayout) findViewById(R.id.layoutListView);
		mViewShadow = findViewById(R.id.viewShadow);

		playAnimation();
		
		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);

		// Only the root is shown, so the shadow starts at the screen's right edge.
		setViewShadowLeftMargin(XApplication.getScreenWidth());

		listViewRoot = (ListView) findViewById(R.id.lv);
		listViewRoot.setOnItemClickListener(this);
		listViewRoot.setDivider(null);
		
		// Placeholder root content; the GC_GetORG result replaces it at index 0 with
		// letter-grouped sections.
		RootOrgAdapter mRootAdapter = new RootOrgAdapter(this,this);
		mRootAdapter.setIsLv1Back(true);
		mRootAdapter.setShowInfoBtn(true);
		mRootAdapter.setIsCheck(mIsCheck);
		mRootAdapter.setOnCheckCallback(this);
		
		SectionIndexerAdapter rootSection = new SectionIndexerAdapter();
		rootSection.addSection(mRootAdapter);
		listViewRoot.setAdapter(rootSection);
		// The tag must be the SectionIndexerAdapter so getSectionAdapter(0) can cast it.
		listViewRoot.setTag(rootSection);
		mMultiLevelViews.add(listViewRoot);

		mScroller = new Scroller(this);
		mHandler = XApplication.getApplication().getMainThreadHandler();
		// Converted to pixels once here because layout margins are set in pixels.
		mListLv2MinLeftMargin = SystemUtils.dipToPixel(this, 115);
		mShadowOffset = SystemUtils.dipToPixel(this, 7);

		// Fed from dispatchTouchEvent; only onFling acts, turning a rightward swipe into back.
		mygesture = new GestureDetector(this);
		listViewRoot.setOnTouchListener(this);
		showXProgressDialog();
		// No id param marks this as the root request; onEventRunEnd loads the root and auto-opens
		// its first entry.
		mEventManager.pushEvent(EventCode.GC_GetORG);
		
		// 字母列表
		sectionIndexerView = (SectionIndexerView)findViewById(R.id.si);
		sectionIndexerView.setOnSectionListener(this);
		TextView tv = (TextView)findViewById(R.id.tvLetter);
		sectionIndexerView.setTextViewPrompt(tv);
		
	}
	/**
	 * 列表播放动画
	 */
	private void playAnimation() {

		// Any exception is swallowed so a missing layout or animation cannot stop onCreate.
		try {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_content);
			ll.setAnimation(AnimationUtils
					.loadAnimation(this, R.anim.alpha_in_animation));
		} catch (Exception e) {
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// IM_* listeners are removed in onPause, so only GC_GetORG is removed here.
		removeEventListener(EventCode.GC_GetORG);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are added on every resume and the IM_* ones removed on every pause, so group
		// results arriving while paused are not handled.
		addAndManageEventListener(EventCode.GC_GetORG, true);
		addAndManageEventListener(EventCode.GC_GetDomain, true);
		addAndManageEventListener(EventCode.IM_GetGroup, true);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.IM_GetGroupMember, true);
		addAndManageEventListener(EventCode.IM_GetGroupMembersForDetail, true);

		// Reread because the stored flag can change while this screen is paused.
		strIntransit = SharedPreferenceManager.getSharedPreferences(this).getString("intransit", "");
		// With exactly the root and one level open, and the root's selected row being the group
		// plugin, the group list is re-requested; since the root has a selection, the result
		// replaces level 1 instead of pushing.
		if(mMultiLevelViews.size() == 2){
			SectionIndexerAdapter adapter = getSectionAdapter(0);
			Object item = adapter.getSelectItem();
			if(item instanceof RootOrgAdapter.PluginItem
					&& ((RootOrgAdapter.PluginItem) item).mPluginId == PLUGID_GROUP){
				mEventManager.pushEvent(EventCode.IM_GetGroup, item, adapter);
			}
		}
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		removeEventListener(EventCode.IM_GetGroup);
		removeEventListener(EventCode.IM_GetGroupInfo);
		removeEventListener(EventCode.IM_GetGroupMember);
		removeEventListener(EventCode.IM_GetGroupMembersForDetail);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Uses the trimmed text, so whitespace only hides the clear button.
		String name = mEditText.getText().toString().trim();
		if(!TextUtils.isEmpty(name)){
			ivClear.setVisibility(View.VISIBLE);
		}else{
			ivClear.setVisibility(View.GONE);
		}
	}
	/**
	 * Removes the view at index and shows the letter index of the level beneath; index must be at
	 * least 1, because the root has no level under it.
	 */
	protected void removeMultiLevelView(int index){
		View view = mMultiLevelViews.get(index);
		mLayoutListView.removeView(view);
		mMultiLevelViews.remove(index);
		SectionIndexerAdapter sectionIndexerAdapter = getSectionAdapter(index - 1);
		sectionIndexerView.setSections(sectionIndexerAdapter.getSectionList());
	}
	/**
	 * Long back drops every level but the root at once, without animation, and then either reloads
	 * the address-book host or finishes.
	 */
	@Override
	protected void onBackLongClick() {
        // Removes the last view size-1 times, e.g. three views become just the root; skipped while
        // an animation runs.
        if(mMultiLevelViews.size() > 1){
        	if(mScroller.isFinished()){
	        	int temp = mMultiLevelViews.size();
	        	for(int i = 1;i<temp;i++){
		    		View view = mMultiLevelViews.get(mMultiLevelViews.size()-1);
					mLayoutListView.removeView(view);
					mMultiLevelViews.remove(mMultiLevelViews.size()-1);
	        	}
        	}
        }else{
        	super.onBackLongClick();	
        }
        MainActivity.sInstance.finishSource = 1;
	    // When AddressBooksNewActivity's static group and container are set, its container gets a
	    // fresh AddressBooksActivity started with CLEAR_TOP through the group's
	    // LocalActivityManager instead of this activity finishing.
	    if(AddressBooksNewActivity.group != null && AddressBooksNewActivity.container != null){
	    	AddressBooksNewActivity.container.removeAllViews();
	    	Intent intent = new Intent(this,AddressBooksActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	Window w = AddressBooksNewActivity.group.getLocalActivityManager().startActivity("AddressBooksActivity", intent);
	    	View view = w.getDecorView();
	    	AddressBooksNewActivity.container.addView(view);
	    }else{
	    	finish();
	    }
							// In forward mode, clears both the preference and the static flag
							// before finishing, so the next opening starts out of forward mode.
							if(strIntransit.equals("intransit") || 
									ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
								SharedPreferenceManager.getSharedPreferences(OrgListBaseActivity.this).edit().putString("intransit", "").commit();
								ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT = "";//转发大图列表
								finish();
							}
		
		
	}
	/**
	 * Every back-key event except ACTION_UP is consumed here and true is returned: a normal press
	 * runs onBackPressed, and repeats flagged as long press run onBackLongClick.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && 
				event.getAction() != KeyEvent.ACTION_UP) {
			MainActivity.sInstance.finishSource = 1;
			
			if(event.isLongPress())
				onBackLongClick();
			else
				onBackPressed();
			
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	/**
	 * Pops one level with an animation, or leaves the activity when only the root remains.
	 */
	@Override
	public void onBackPressed() {
		if(mMultiLevelViews.size() > 1){
			// Ignored while an animation runs, so fast presses cannot start overlapping
			// animations.
			if(mScroller.isFinished()){
				mIsBack = true;
				// X runs from the resting margin to the screen width (top list slides out) and Y
				// from 0 to that margin; e.g. width 1080 and margin 345 give X 345→1080 and Y
				// 0→345.
				mScroller.startScroll(mListLv2MinLeftMargin, 0, XApplication.getScreenWidth() - mListLv2MinLeftMargin, mListLv2MinLeftMargin, 1000);
				mHandler.post(mRunnableMoveList);
	
				// The level below becomes the top: its info buttons return and its selection is
				// cleared so the same row can be tapped again.
				SectionIndexerAdapter sectionIndexerAdapter = getSectionAdapter(mMultiLevelViews.size() - 2);
				sectionIndexerAdapter.setShowBtnInfo(true);
				sectionIndexerAdapter.setSelectItem(null);
				// Index 0 means the pop lands on the root, reported through onWillBackFirstList
				// instead of resetting the back state.
				if((mMultiLevelViews.size() - 2) != 0){
					sectionIndexerAdapter.setLv1Back(false);
				}else{
					// 刚好退到第一级组织
					onWillBackFirstList();
				}
			}
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * Hook for subclasses, called when a pop animation starts that ends on the root list.
	 */
	protected void onWillBackFirstList(){
		
	}
	/**
	 * Keeps the shadow view beside the left edge of the moving list during animations.
	 */
	protected void setViewShadowLeftMargin(int margin){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewShadow.getLayoutParams();
		lp.leftMargin = margin;
		mViewShadow.setLayoutParams(lp);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);

		final int id = v.getId();
		if (id == R.id.ivClear) {
			mEditText.setText(null);
		}else if (id == R.id.btnSearch) {
			// Checked untrimmed, so a key of spaces still starts a search; the query goes out as
			// GC_SearchORG with this activity, and onEventRunEnd here has no branch for that code.
			String key = mEditText.getEditableText().toString();

			if(!TextUtils.isEmpty(key)){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				
		        // In forward mode, the parent chooser's showProgressDialog(null, null) is called
		        // directly, skipping this class's override.
		        if(isIntransit || islargephototointransit){
		        	super.showProgressDialog(null, null);
		        }else{
					showProgressDialog();
		        }
		        mEventManager.pushEventEx(EventCode.GC_SearchORG, this, key);
			}
		}
	}

	/**
	 * Tap handling: ignored during animation, and a null item or a tap on the already selected
	 * item returns early, so a level is not reloaded twice.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		count1 = position;
		if(mScroller.isFinished()){
			mIsBack = false;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) parent.getLayoutParams();
			if(lp.leftMargin == 0){
				mIsClickLv1 = true;
			}else{
				mIsClickLv1 = false;
			}
			// The adapter is found by the tapped list's position in the stack and is passed with
			// the request so the result can find its level again.
			SectionIndexerAdapter adapter = getSectionAdapter(mMultiLevelViews.indexOf(parent));
			Object item = parent.getItemAtPosition(position);
			if(item == null || item == adapter.getSelectItem()){
				return;
			}
			if(item instanceof Departmember){
				Departmember dm = (Departmember) item;
				if(dm.isUser()){
					// In check mode, a user not in the address book who needs approval opens the
					// add-member chat instead of being chosen, unless it is the local user, who is
					// then ignored.
					if(mIsCheck && !GCApplication.isInAddressBooks(dm.getId(), User.class.getName()) && dm.isNeedApprove()){
						if(!GCApplication.isLocalUser(dm.getId()))
							SingleChatActivity.launchFromAddMember(this, dm.getId(), dm.getName());
					}else{
						onClickUser(dm);
					}
				}else{
					showXProgressDialog();
					// Department ids go back to the server; the result reaches SectionAdapterType
					// with dm and adapter as params 1 and 2.
					mEventManager.pushEvent(EventCode.GC_GetORG,dm.getId(),dm,adapter);
				}
			}else {
				onHandleClickOtherItem(item, adapter);
			}
		}
	}
	
	
	/**
	 * Handles rows that are not Departmember: the group plugin loads the group list, a Group is
	 * forwarded, loaded or opened in chat, and group members or users go to onClickUser.
	 */
	protected void onHandleClickOtherItem(Object obj,SectionIndexerAdapter adapter){
		if(obj instanceof RootOrgAdapter.PluginItem){
			RootOrgAdapter.PluginItem pItem = (RootOrgAdapter.PluginItem) obj;
			if(pItem.mPluginId == PLUGID_GROUP){
				showXProgressDialog();
				mEventManager.pushEvent(EventCode.IM_GetGroup,pItem,adapter);
			}
		}else if(obj instanceof Group){
			final Group group = (Group) obj;
			showXProgressDialog();
			// Forward mode is signalled by either the preference flag or ShowChatPhotosActivity's
			// static flag.
			if(strIntransit.equals("intransit") ||
					ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
				
				largePath = SharedPreferenceManager.getSharedPreferences(this).getString("largephotopath", "");
				
				// The progress dialog shown just above is dismissed here, since this branch waits
				// on the dialog and not on a request.
				dismissXProgressDialog();
				showIntransitDialogList(this,group.getId(),group.getName());
				// The preference flag is cleared once the dialog is shown; only the cancel button
				// restores the in-memory copy.
				SharedPreferenceManager.getSharedPreferences(this).edit().putString("intransit", "").commit();

			}else{
				// Check mode loads the group's members as a new level; otherwise the group chat
				// opens.
				if(mIsCheck)
					mEventManager.pushEvent(EventCode.IM_GetGroupMember,group.getId(),group,adapter);
				else
					GroupChatActivity.launch(this, group.getId(),group.getName());
			}
		}else if(obj instanceof GroupMember){
			GroupMember gMember = (GroupMember) obj;
			if(!GCApplication.isInAddressBooks(gMember.getId(), User.class.getName())
					&& gMember.isNeedapprove()){
				SingleChatActivity.launchFromAddMember(this, gMember.getId(), gMember.getName());
			}else{
				// A group member that needs no approval, or is already in the address book, is
				// treated like a tapped user.
				Share.d("click user");
				onClickUser(obj);
			}
		}else if(obj instanceof User){
			onClickUser(obj);
		}
	}
	
	/**
	 * Hook for subclasses: receives a tapped user as Departmember, GroupMember or User.
	 */
	protected void onClickUser(Object obj){
		
	}
	
	/**
	 * Same dispatch as the SectionIndexerAdapter overload, for callers that hold an
	 * OrgListAdapter; its group-list request carries only the plugin item.
	 */
	protected void onHandleClickOtherItem(Object obj,OrgListAdapter adapter){
		if(obj instanceof RootOrgAdapter.PluginItem){
			RootOrgAdapter.PluginItem pItem = (RootOrgAdapter.PluginItem) obj;
			if(pItem.mPluginId == PLUGID_GROUP){
				showXProgressDialog();
				mEventManager.pushEvent(EventCode.IM_GetGroup,pItem);
			}
		}else if(obj instanceof Group){
			final Group group = (Group) obj;
			showXProgressDialog();
			if(strIntransit.equals("intransit") ||
					ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
				
				largePath = SharedPreferenceManager.getSharedPreferences(this).getString("largephotopath", "");
				
				dismissXProgressDialog();
				showIntransitDialogList(this,group.getId(),group.getName());
				SharedPreferenceManager.getSharedPreferences(this).edit().putString("intransit", "").commit();

			}else{
				if(mIsCheck)
					mEventManager.pushEvent(EventCode.IM_GetGroupMember,group.getId(),group,adapter);
				else
					GroupChatActivity.launch(this, group.getId(),group.getName());
			}
		}else if(obj instanceof GroupMember){
			GroupMember gMember = (GroupMember) obj;
			if(!GCApplication.isInAddressBooks(gMember.getId(), User.class.getName())
					&& gMember.isNeedapprove()){
				SingleChatActivity.launchFromAddMember(this, gMember.getId(), gMember.getName());
			}else{
				onClickUser(obj);
			}
		}else if(obj instanceof User){
			onClickUser(obj);
		}
	}
	/**
	 * Modal confirm dialog; confirming pushes the forward event through the AndroidEventManager
	 * singleton and finishes the screen.
	 */
	public void showIntransitDialogList(Context context,final String id,final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.intransitto);
		builder.setMessage(name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				// The large-photo event also carries largePath; either way the static flag is then
				// reset.
				if(ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
					AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMGROUP, id,name,largePath);
				}else{		
					AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMGROUP, id,name);
				}
				ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT = "";
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// The preference flag was already cleared, so cancel restores the in-memory flag
				// to keep later group taps in forward mode.
				strIntransit = "intransit";
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Routes results by event code; params are the values given to pushEvent, and return param 0
	 * holds the fetched list.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		final int code = event.getEventCode();
		if(code == EventCode.GC_GetORG){
			dismissXProgressDialog();
			// A null param 0 marks the root request from onCreate; clicks always send a department
			// id here.
			Object obj = event.getParamAtIndex(0);
			if(obj == null){
				if(event.isSuccess()){
					if(!TextUtils.isEmpty(sourceClass))
						if(sourceClass.equals(AddWhiteListActivity.class.getName())){
							
						}
					// The root list is replaced by letter-grouped RootOrgAdapter sections, which
					// also resets the letter index.
					List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
					changeAdapter(0,getSectionAdapter(departs, RootOrgAdapter.class));
					if(departs.size() > 0){
						// Posted so the new adapter has laid out its children before a tap at list
						// position 1 is simulated, opening that entry as the first level.
						new Handler().post(new Runnable(){
		
							@Override
							public void run() {
								listViewRoot.performItemClick(//调用的是父类 AbsListView.java
										listViewRoot.getChildAt(1), // the clicked item 
										1,// position
										listViewRoot.getAdapter().getItemId(1)); // row id
							}
							
						});
						
					}
				}else{
					mToastManager.show(R.string.toast_disconnect);
				}
			}else if(event.isSuccess()){
				
				// Param 1 is the tapped department and param 2 the adapter of the list it came
				// from, as sent by onItemClick and onChildViewClicked.
				final Object arg1 = event.getParamAtIndex(1);
				final Object arg2 = event.getParamAtIndex(2);
				if(arg1 != null && arg2 != null && 
						arg1 instanceof Departmember
						&& (arg2 instanceof DepartmemberAdapter || 
								arg2 instanceof SectionIndexerAdapter)){
					Departmember dm = (Departmember) arg1;
					SectionAdapterType(event, dm, (SectionIndexerAdapter)arg2);
				}
			}
		}else if(code == EventCode.GC_GetDomain){
			if(event.isSuccess()){
				if(!mIsCheck){
					
				}
				if(isIntransit){
					
				}
				List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
				((DepartmemberAdapter)getAdapter(0)).replaceAll(departs);
			}else{
				mToastManager.show(R.string.toast_disconnect);
			}
		}else if(code == EventCode.IM_GetGroup){
			// bHasSelect is read before notifChildren(pItem), so it reflects whether the list
			// already had a selection: if so the top level is replaced, otherwise a group level is
			// pushed.
			if(event.isSuccess()){
				Object arg0 = event.getParamAtIndex(0);
				if(arg0 != null && arg0 instanceof RootOrgAdapter.PluginItem){
					RootOrgAdapter.PluginItem pItem = (RootOrgAdapter.PluginItem) arg0;
					Object arg2 = event.getParamAtIndex(1);
					SectionIndexerAdapter adapter = (SectionIndexerAdapter) arg2;
					boolean bHasSelect = false;
					if(adapter.getSelectItem() != null){
						bHasSelect = true;
					}
					if(pItem != null)
						adapter.notifChildren(pItem);
					Collection<Group> groups = (Collection<Group>) event.getReturnParamAtIndex(0);
					List<Group> tmpList = new ArrayList<Group>();
					tmpList.addAll(groups);
					SectionIndexerAdapter sectionIndexerAdapter = getSectionAdapter(tmpList);
					if(bHasSelect){
						changeAdapter(mMultiLevelViews.size() -1, sectionIndexerAdapter);
					}else{
						addNewListViewWithAdapter(sectionIndexerAdapter);
					}
					// One info request per group; each success refreshes level 1, where the group
					// list sits.
					for(Group g:groups){
						mEventManager.pushEvent(EventCode.IM_GetGroupInfo,g.getId());
					}
				}
			}
		}else if(code == EventCode.IM_GetGroupInfo){
			if(event.isSuccess()){
				if(mMultiLevelViews.size() > 1){
					SectionIndexerAdapter adapter = getSectionAdapter(1);
					if(adapter instanceof SectionIndexerAdapter){
						adapter.notifChildren();
					}
				}
			}
		}else if(code == EventCode.IM_GetGroupMember){
			// Params are the group id, the Group, the adapter and an optional Boolean asking to
			// check the whole group.
			if(event.isSuccess()){
				Object arg1 = event.getParamAtIndex(1);
				Object arg2 = event.getParamAtIndex(2);
				if(arg1 != null && arg2 != null && 
						arg1 instanceof Group
						&& arg2 instanceof SectionIndexerAdapter){
					Group group = (Group) arg1;
					SectionIndexerAdapter adapter = (SectionIndexerAdapter) arg2;
					List<GroupMember> groupMembers =
							(List<GroupMember>)event.getReturnParamAtIndex(0);
					List<GroupMember> groupMembersSelect =
							filterGroupMembers((List<GroupMember>)event.getReturnParamAtIndex(0));
					boolean bHasSelect = false;
					if(adapter.getSelectItem() != null){
						bHasSelect = true;
					}
					adapter.notifChildren(group);
					// The filtered members are cached per group id, and onChildViewClicked uses
					// this cache to check a group without fetching again.
					mMapIdToGroupMember.put(group.getId(),groupMembersSelect);
					Object arg3 = event.getParamAtIndex(3);
					if(arg3 != null && arg3 instanceof Boolean){
						if((Boolean) arg3){
							addCheckGroup(group.getId());
						}
					}
					if(bHasSelect){
						// The level is built from the unfiltered list, while the cache above
						// stores the filtered one.
						changeAdapter(mMultiLevelViews.size() -1,getSectionAdapterMember(groupMembers));
					}else{
						addNewSectionListViewMember(groupMembers);
					}
				}
			}
		}else if(code == EventCode.IM_GetGroupMembersForDetail){
			// Discussion members go in a plain OrgGroupMemberForDelAdapter and not a sectioned
			// one, and param 2 must be an OrgListAdapter.
			if(event.isSuccess()){
				Object arg1 = event.getParamAtIndex(1);
				Object arg2 = event.getParamAtIndex(2);
				if(arg1 != null && arg2 != null && 
						arg1 instanceof Discussion
						&& arg2 instanceof OrgListAdapter){
					Discussion dis = (Discussion) arg1;
					OrgListAdapter adapter = (OrgListAdapter) arg2;
					List<User> users = (List<User>)event.getReturnParamAtIndex(0);
					boolean bHasSelect = false;
					if(adapter.getSelectItem() != null){
						bHasSelect = true;
					}
					// The discussion is marked selected before the level is built, so the row
					// shows as open.
					adapter.setSelectItem(dis);
					mMapIdToDiscussionMember.put(dis.getId(),users);
					Object arg3 = event.getParamAtIndex(3);
					if(arg3 != null && arg3 instanceof Boolean){
						if((Boolean) arg3){
							addCheckDiscussion(dis.getId());
						}
					}
					if(bHasSelect){
						OrgGroupMemberForDelAdapter gAdapter = 
								(OrgGroupMemberForDelAdapter) getAdapter(mMultiLevelViews.size()-1);
						gAdapter.replaceAll(users);
					}else{
						OrgGroupMemberForDelAdapter newAdapter = new OrgGroupMemberForDelAdapter(this, this);
						newAdapter.addAllItem(users);
						addNewListViewWithAdapter(newAdapter);
					}
				}
			}
		}
	}
	
	int count = 0;
	/**
	 * Caches the filtered children per department id and applies the optional check flag, then
	 * decides whether a level is pushed, replaced or only refreshed.
	 */
	private void SectionAdapterType(Event event,Departmember dm,SectionIndexerAdapter adapter) {
		boolean bHasSelect = false;
		List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
		List<Departmember> departsSelect = filterDepartmembers((List<Departmember>)event.getReturnParamAtIndex(0));
		mMapIdToDepartChilds.put(dm.getId(),departsSelect);
		Object arg3 = event.getParamAtIndex(3);
		if(arg3 != null && arg3 instanceof Boolean){
			if((Boolean) arg3){
				addCheckDepartmember(dm.getId());
			}
		}
		// False when the source list has left the stack, e.g. it was popped before the reply came;
		// then only the visible checkboxes are redrawn.
		boolean isMult = isMultiViewAdapter(adapter);
		if(isMult){
			if(adapter.getSelectItem() != null){
				bHasSelect = true;
			}
			adapter.notifChildren(dm);
			/*
			 * LeftMargin为0说明点击的是第一级
			 */
			if(bHasSelect){
				// Example: root shows dept A open at level 1 and B is tapped in the left list, so
				// the level is replaced; a tap in the right list pushes a new level instead.
				if(mIsClickLv1){
					changeAdapter(mMultiLevelViews.size() -1,getSectionAdapter(departs, DepartmemberAdapter.class));
				}else{
					addNewSectionListView(departs);
				}
			}else{
				addNewSectionListView(departs);
			}
		}else{
			notifyLastTwoSectionAdapter();
		}
	}
	/**
	 * Common setup for each new body adapter: info button, check mode, child-view clicks and check
	 * callback all point back to this activity.
	 */
	protected void setNewOrgAdapterAttr(OrgListAdapter adapter){
		adapter.setShowInfoBtn(true);
		adapter.setIsCheck(mIsCheck);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);  	
	}
	/**
	 * Adapter and tag are set together so tag lookups always match what the list shows.
	 */
	protected void changeAdapter(int index,OrgListAdapter adapter) {
		ListView lv = (ListView) mMultiLevelViews.get(index);
		lv.setAdapter(adapter);
		lv.setTag(adapter);
	}
	protected void changeAdapter(int index,SectionIndexerAdapter adapter) {
		ListView lv = (ListView) mMultiLevelViews.get(index);
		lv.setAdapter(adapter);
		lv.setTag(adapter);
	}
	/**
	 * Wraps departments in a plain OrgDepartmemberAdapter, without letter sections.
	 */
	protected ListView addNewListView(List<Departmember> departs) {
		DepartmemberAdapter adapter = new OrgDepartmemberAdapter(this,this);
		adapter.addAllItem(departs);
		return addNewListViewWithAdapter(adapter);
	}
	/**
	 * The given adapter's items are rebuilt into a sectioned DepartmemberAdapter level; the given
	 * adapter is only set up and not attached.
	 */
	@SuppressWarnings({ "unchecked"})
	protected ListView addNewListViewWithAdapter(OrgListAdapter adapter) {
		
		mButtonBack.setVisibility(View.VISIBLE);
		
		setNewOrgAdapterAttr(adapter);
	
		// getAdapter casts the top level's tag, so it must hold an OrgListAdapter here.
		OrgListAdapter adapterPrev = getAdapter(mMultiLevelViews.size() - 1); 
		adapterPrev.setShowInfoBtn(false);
		ListView listView = addNewSectionListView(adapter.getAllItem());
		if(mIsClickLv1){
			mScroller.startScroll(XApplication.getScreenWidth(), 0, mListLv2MinLeftMargin - XApplication.getScreenWidth(), 0, 1000);
			mHandler.post(mRunnableMoveList);
		}else{
			// Counts before and after setIsLv1Back let the animation correct count1 for rows that
			// call hides.
			countBeforeSelect = adapterPrev.getCount();
			adapterPrev.setIsLv1Back(true);
			countAfterSelect = adapterPrev.getCount();
			mScroller.startScroll(mListLv2MinLeftMargin,XApplication.getScreenWidth(),0 - mListLv2MinLeftMargin, mListLv2MinLeftMargin - XApplication.getScreenWidth(), 1000);
			mHandler.post(mRunnableMoveList);
		}
		return listView;
	}
	/**
	 * Builds letter-grouped DepartmemberAdapter sections and pushes them as a new level.
	 */
	@SuppressWarnings("rawtypes")
	protected ListView addNewSectionListView(List<Departmember> departs) {
		SectionIndexerAdapter adapter = getSectionAdapter(departs,DepartmemberAdapter.class);
		return addNewListViewWithAdapter(adapter);
	}
	/**
	 * 集体组
	 * @param departs
	 * @return adapter
	 */
	protected ListView addNewSectionListViewMember(List<GroupMember> departs) {
		SectionIndexerAdapter adapter = getSectionAdapterMember(departs);
		return addNewListViewWithAdapter(adapter);
	}
	/**
	 * dm层，顶级
	 * @param departs 
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private SectionIndexerAdapter getSectionAdapter(List<Departmember> departs,Class cla){
		SectionIndexerAdapter adapter = new SectionIndexerAdapter();
		HashMap<String, List<Departmember>> map = new HashMap<String, List<Departmember>>();
		List<String> sections = new LinkedList<String>();
		for(Departmember departmember:departs){
			String firstSpell = PinyinUtils.getFirstSpell(departmember.getName());
			List<Departmember> list = map.get(firstSpell);
			if(list == null){
				list = new LinkedList<Departmember>();
				map.put(firstSpell, list);
				sections.add(firstSpell);
			}
			list.add(departmember);
		}
		// Natural String order; every section adds a header adapter and then its body adapter.
		Collections.sort(sections);
		for(String section:sections){
			adapter.addSection(section,new AdbSectionAdapter(this,section));
			OrgListAdapter<Departmember> baseAdapter = null;
			// cla must be DepartmemberAdapter.class or RootOrgAdapter.class, since no other branch
			// creates baseAdapter.
			if(cla == DepartmemberAdapter.class){
				baseAdapter = new DepartmemberAdapter(this,this);
			}else if(cla == RootOrgAdapter.class){
				baseAdapter = new RootOrgAdapter(this,this);
				// In check or forward mode every root section adapter gets a group plugin row.
				if(mIsCheck || isIntransit || islargephototointransit){
					((RootOrgAdapter)baseAdapter).addPluginItem(new RootOrgAdapter.PluginItem(PLUGID_GROUP, R.drawable.multilevel_group,R.string.groups));
				}
			}
			baseAdapter.addAll(map.get(section));
			baseAdapter.setOnCheckCallback(this);
			baseAdapter.setIsCheck(mIsCheck);
			baseAdapter.setSectionIndexerAdapter(adapter);
			adapter.addSection(baseAdapter);
		}
		// Side effect: the letter index shows these sections even before the adapter is attached;
		// an empty list yields no sections.
		sectionIndexerView.setSections(sections);
		return adapter;
	}
	/**
	 * group层
	 * @param departs 
	 * @return
	 */
	private SectionIndexerAdapter getSectionAdapter(List<Group> departs){
		SectionIndexerAdapter adapter = new SectionIndexerAdapter();
		HashMap<String, List<Group>> map = new HashMap<String, List<Group>>();
		List<String> sections = new LinkedList<String>();
		for(Group departmember:departs){
			String firstSpell = PinyinUtils.getFirstSpell(departmember.getName());
			List<Group> list = map.get(firstSpell);
			if(list == null){
				list = new LinkedList<Group>();
				map.put(firstSpell, list);
				sections.add(firstSpell);
			}
			list.add(departmember);
		}
		Collections.sort(sections);
		for(String section:sections){
			adapter.addSection(section,new AdbSectionAdapter(this,section));
			OrgGroupAdapter baseAdapter = new OrgGroupAdapter(this,this);
			setNewOrgAdapterAttr(baseAdapter);
			baseAdapter.addAll(map.get(section));
			baseAdapter.setSectionIndexerAdapter(adapter);
			adapter.addSection(baseAdapter);
		}
		sectionIndexerView.setSections(sections);
		return adapter;
	}
	/**
	 * 点击集体组后调用
	 * @param groupMembers 
	 * @return
	 */
	private SectionIndexerAdapter getSectionAdapterMember(List<GroupMember> groupMembers){
		SectionIndexerAdapter adapter = new SectionIndexerAdapter();
		HashMap<String, List<GroupMember>> map = new HashMap<String, List<GroupMember>>();
		List<String> sections = new LinkedList<String>();
		for(GroupMember departmember:groupMembers){
			String firstSpell = PinyinUtils.getFirstSpell(departmember.getName());
			List<GroupMember> list = map.get(firstSpell);
			if(list == null){
				list = new LinkedList<GroupMember>();
				map.put(firstSpell, list);
				sections.add(firstSpell);
			}
			list.add(departmember);
		}
		Collections.sort(sections);
		for(String section:sections){
			adapter.addSection(section,new AdbSectionAdapter(this,section));
			OrgGroupMemberAdapter baseAdapter = new OrgGroupMemberAdapter(this,this);
			setNewOrgAdapterAttr(baseAdapter);
			baseAdapter.addAll(map.get(section));
			baseAdapter.setSectionIndexerAdapter(adapter);
			adapter.addSection(baseAdapter);
		}
		sectionIndexerView.setSections(sections);
		return adapter;
	}
	/**
	 * Creates, tags and stacks a new list view, then animates it in.
	 */
	@SuppressWarnings("rawtypes")
	protected ListView addNewListViewWithAdapter(SectionIndexerAdapter adapter) {
		
		mButtonBack.setVisibility(View.VISIBLE);
		
		// The cast fails when the top tag is an OrgListAdapter, which changeAdapter's other
		// overload can set; any exception is swallowed.
		try {
			getSectionAdapter(mMultiLevelViews.size() - 1).setShowBtnInfo(false);
		} catch (Exception e) {
		}
		ListView listView = new ListView(this);
		// A transparent selector and cache hint stop row highlights and dark flashes while
		// scrolling.
		listView.setSelector(new ColorDrawable(0x00000000)); 
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setBackgroundColor(Color.WHITE);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setTag(adapter);
		// -1 is MATCH_PARENT; the list starts off-screen with its left margin equal to the screen
		// width.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1,-1);
		lp.leftMargin = XApplication.getScreenWidth();
		mLayoutListView.addView(listView,mMultiLevelViews.size(),lp);
		mMultiLevelViews.add(listView);
		// If the left list was tapped, X runs from the screen width to the resting margin;
		// otherwise X runs from margin to 0 for the old top list and Y from screen width to margin
		// for the new one, e.g. 1080→345.
		if(mIsClickLv1){
			mScroller.startScroll(XApplication.getScreenWidth(), 0, mListLv2MinLeftMargin - XApplication.getScreenWidth(), 0, 1000);
			mHandler.post(mRunnableMoveList);
		}else{
			mScroller.startScroll(mListLv2MinLeftMargin,XApplication.getScreenWidth(),0 - mListLv2MinLeftMargin, mListLv2MinLeftMargin - XApplication.getScreenWidth(), 1000);
			mHandler.post(mRunnableMoveList);
		}
		return listView;
	}
	/**
	 * Caller must know the level holds an OrgListAdapter; a SectionIndexerAdapter tag throws
	 * ClassCastException.
	 */
	@SuppressWarnings("rawtypes")
	protected OrgListAdapter getAdapter(int viewIndex){
		
		return (OrgListAdapter) mMultiLevelViews.get(viewIndex).getTag();
	}
	protected SectionIndexerAdapter getSectionAdapter(int viewIndex){
		return (SectionIndexerAdapter) mMultiLevelViews.get(viewIndex).getTag();
	}
	/**
	 * BaseAdapter accepts both tag types; used only for the identity check in isMultiViewAdapter.
	 */
	private BaseAdapter getIndexAdapter(int viewIndex){
		return (BaseAdapter) mMultiLevelViews.get(viewIndex).getTag();
	}
	/**
	 * Each run advances mScroller, copies its values into margins and reposts itself; once
	 * finished, a back animation removes the top view.
	 */
	protected Runnable mRunnableMoveList = new Runnable() {
		
		@Override
		public void run() {
			if(mScroller.computeScrollOffset()){
				if(mIsBack){
					View lv1 = mMultiLevelViews.get(mMultiLevelViews.size() - 2);
					View lv2 = mMultiLevelViews.get(mMultiLevelViews.size() - 1);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lv2.getLayoutParams();
					lp.leftMargin = mScroller.getCurrX();
					lv2.setLayoutParams(lp);
					// With only the root below, the root's right margin shrinks as the top list
					// leaves, so the root widens to full screen.
					if(mMultiLevelViews.size() == 2){
						lp = (RelativeLayout.LayoutParams) lv1.getLayoutParams();
						lp.rightMargin = XApplication.getScreenWidth() - mScroller.getCurrX();
						lv1.setLayoutParams(lp);
						setViewShadowLeftMargin(mScroller.getCurrX() - mShadowOffset);
					}else{
						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) lv1.getLayoutParams();
						// Deeper levels: the list underneath slides from 0 back to its resting
						// margin using Y.
						lp1.leftMargin = (int) mScroller.getCurrY();
						lp1.rightMargin = 0;
						lv1.setLayoutParams(lp1);
						setViewShadowLeftMargin(mScroller.getCurrY() - mShadowOffset);
					}
					
					mHandler.post(this);
				}else{
					// The new list moves by its left margin while the left list's right margin
					// keeps it ending where the new one starts.
					if(mIsClickLv1){
						View lv1 = mMultiLevelViews.get(mMultiLevelViews.size() - 2);
						View lv2 = mMultiLevelViews.get(mMultiLevelViews.size() - 1);
						int currx = mScroller.getCurrX();
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lv2.getLayoutParams();
						lp.leftMargin = (int)currx;
						lv2.setLayoutParams(lp);
						lp = (RelativeLayout.LayoutParams) lv1.getLayoutParams();
						lp.rightMargin = XApplication.getScreenWidth() - (int)currx;
						lv1.setLayoutParams(lp);
						setViewShadowLeftMargin(currx - mShadowOffset);
						mHandler.post(this);
					}else{
						View lv2 = mMultiLevelViews.get(mMultiLevelViews.size() - 2);
						View lv3 = mMultiLevelViews.get(mMultiLevelViews.size() - 1);
						RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) lv2.getLayoutParams();
						// The old top list moves left using X, its right edge following the new
						// list's left edge given by Y.
						lp2.leftMargin = (int) mScroller.getCurrX();
						lp2.rightMargin = XApplication.getScreenWidth() - mScroller.getCurrY();
						 ((ListView) lv2).setSelection(count1-(countBeforeSelect-countAfterSelect));	
						lv2.setLayoutParams(lp2);
						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) lv3.getLayoutParams();
						lp1.leftMargin = (int) mScroller.getCurrY();
						lv3.setLayoutParams(lp1);
						setViewShadowLeftMargin(mScroller.getCurrY() - mShadowOffset);
						mHandler.post(this);
					}
				}
			}else{
				if(mIsBack){
					removeMultiLevelView(mMultiLevelViews.size() - 1);
					mIsBack = false;
				}
			}
			
		}
	};
	/**
	 * Info icon opens details; checkbox changes add or remove picks by item type and redraw the
	 * visible levels.
	 */
	@Override
	public void onChildViewClicked(OrgListAdapter adapter,Object item, int viewId, View v) {
		if(viewId == R.id.ivInfo){
			launchDetails(item);
		}else if(viewId == R.id.cb){
			try{
				// Index inside the adapter, later used by the forward animation to keep the row in
				// view.
				count1=adapter.getAllItem().indexOf(item);
			}catch(Exception e){
				e.printStackTrace();
			}
			CheckBox cb = (CheckBox)v;
			if(cb.isChecked()){
				if(item instanceof Departmember){
					Departmember dm = (Departmember) item;
					if(dm.isUser()){
						addCheckUser(dm.getId(),dm.getName(),true);
						notifyLastTwoSectionAdapter();
					}else{
						SectionIndexerAdapter nowAdapter = adapter.getSectionIndexerAdapter();
						// With only the root, or when checking in the left list, a department
						// opens beside it (mIsClickLv1 true); from the top list it opens as a new
						// level. Param true checks the department once loaded.
						if(mMultiLevelViews.size() == 1){
							mIsClickLv1 = true;
							showXProgressDialog();
							mEventManager.pushEvent(EventCode.GC_GetORG,dm.getId(),dm,nowAdapter,true);
						}else{
							SectionIndexerAdapter lastAdapterSection = getSectionAdapter(mMultiLevelViews.size() - 1);
							if(lastAdapterSection == nowAdapter){
								mIsClickLv1 = false;
								showXProgressDialog();
								mEventManager.pushEvent(EventCode.GC_GetORG, dm.getId(),dm, nowAdapter,true);
							}else{
								mIsClickLv1 = true;
								showXProgressDialog();
								mEventManager.pushEvent(EventCode.GC_GetORG, dm.getId(),dm, nowAdapter,true);
							}
						}
					}
				}else if(item instanceof Group){
					Group g = (Group) item;
					if(mMultiLevelViews.size() == 1){
						mIsClickLv1 = true;
						showXProgressDialog();
						mEventManager.pushEvent(EventCode.IM_GetGroupMember,g.getId(),g,adapter,true);
					}else{
						SectionIndexerAdapter nowAdapter = adapter.getSectionIndexerAdapter();
						SectionIndexerAdapter lastAdapterSection = getSectionAdapter(mMultiLevelViews.size() - 1);
						// Same rule for groups: from the top list a new level is pushed, otherwise
						// the level to the right is replaced.
						if(nowAdapter == lastAdapterSection){
							mIsClickLv1 = false;
							showXProgressDialog();
							mEventManager.pushEvent(EventCode.IM_GetGroupMember,g.getId(),g,nowAdapter,true);
						}else{
							mIsClickLv1 = true;
							showXProgressDialog();
							mEventManager.pushEvent(EventCode.IM_GetGroupMember,g.getId(),g,nowAdapter,true);
							// Cached members allow the group to be checked at once; only a missing
							// cache entry asks for them again.
							Collection<GroupMember> members = mMapIdToGroupMember.get(g.getId());
							if(members == null){
								showXProgressDialog();
								mEventManager.pushEvent(EventCode.IM_GetGroupMember,g.getId(),g,nowAdapter,true);
							}else{
								addCheckGroup(g.getId());
								notifyLastTwoSectionAdapter();
							}
						}
					}
				}else if(item instanceof GroupMember){
					GroupMember m = (GroupMember) item;
					addCheckUser(m.getId(),m.getName(),true);
					notifyLastTwoSectionAdapter();
				}else if(item instanceof User){
					User u = (User) item;
					addCheckUser(u.getId(),u.getName(),true);
					notifyLastTwoSectionAdapter();
				}
			}else{
				// Unchecking needs no fetch: each type is removed from the picks, Discussion
				// included, then the visible levels are redrawn.
				if(item instanceof Departmember){
					Departmember dm = (Departmember) item;
					if(dm.isUser()){
						removeCheckUser(dm.getId(),true);
					}else{
						removeCheckDepartmember(dm.getId());
					}
					notifyLastTwoSectionAdapter();
				}else if(item instanceof Group){
					Group g = (Group) item;
					removeCheckGroup(g.getId());
					notifyLastTwoSectionAdapter();
				}else if(item instanceof GroupMember){
					GroupMember m = (GroupMember) item;
					removeCheckUser(m.getId(),true);
					notifyLastTwoSectionAdapter();
				}else if(item instanceof Discussion){
					Discussion d = (Discussion) item;
					removeCheckDiscussion(d.getId());
					notifyLastTwoSectionAdapter();
				}else if(item instanceof User){
					User u = (User) item;
					removeCheckUser(u.getId(),true);
					notifyLastTwoSectionAdapter();
				}
			}
		}
	}

	/**
	 * After the parent chooser removes a picked entry, visible checkboxes are redrawn to match.
	 */
	@Override
	protected void onChooseViewRemoved(Object tag) {
		super.onChooseViewRemoved(tag);
		notifyLastTwoSectionAdapter();
	}
	/**
	 * Redraws the top level and the one under it, which are the only lists on screen; both tags
	 * must be SectionIndexerAdapter.
	 */
	protected void notifyLastTwoSectionAdapter(){
		int size = mMultiLevelViews.size();
		SectionIndexerAdapter adapter = getSectionAdapter(size - 1);
		adapter.notifChildren();
		if(size > 1){
			adapter = getSectionAdapter(size - 2);
			adapter.notifChildren();
		}
	}
	/**
	 * Identity match against every level's tag; false means the adapter's level is no longer
	 * shown.
	 */
	protected boolean isMultiViewAdapter(SectionIndexerAdapter adapter){
		int count = mMultiLevelViews.size();
		for(int index = 0;index<count;index++){
			if(getIndexAdapter(index) == adapter){
				return true;
			}
		}
		return false;
	}
	/**
	 * Every touch reaches the gesture detector first, and its result is ignored so lists still
	 * scroll and click normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mygesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The root list defers to Activity.onTouchEvent, which normally returns false, so the list's
	 * own touch handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	/**
	 * Back needs a rightward move over 120px, speed over 200px/s, and an upward rise under 50px;
	 * e.g. x 100→300 at 500px/s counts. Returns false, so nothing is consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY&& e1.getY() - e2.getY()<50){
		}else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY && e1.getY() - e2.getY()<50){
			onBackPressed();
		}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	/**
	 * Letters belong to the top level, since each builder resets the index; picking one scrolls
	 * the top list to that section's first position.
	 */
	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		int size = mMultiLevelViews.size();
		SectionIndexerAdapter adapter = getSectionAdapter(size - 1);
		int pos = adapter.getPositionForSection(section);
		ListView mListView = (ListView) mMultiLevelViews.get(size - 1);
		mListView.setSelection(pos);
		
	}
}
