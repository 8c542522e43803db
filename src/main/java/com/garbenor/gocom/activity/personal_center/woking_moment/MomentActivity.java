/*
 * Shows a feed of moments (posts) with a header for the local user and a tip for unread comments,
 * either for everything or, when opened from GroupChatActivity, for one group. Data arrives
 * asynchronously: onCreate asks the event manager to read a page from the local database, and when
 * that read finishes, onRefresh asks the IM server for newer items. Every result comes back
 * through onEventRunEnd, which updates the adapter together with two lookup maps, one keyed by
 * moment id and one by UUID, that must stay in step with it. Click and long-click callbacks from
 * the adapter build comments, toggle praise, or delete moments and comments through further
 * events. The newest and oldest seen moment ids are stored per user in shared preferences.
 */
package com.garbenor.gocom.activity.personal_center.woking_moment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.adapter.MomentsAdapter;
import com.garbenor.gocom.im.GCMoments;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.im.MomentsManager;
import com.garbenor.gocom.parampool.DBReadMomentsParam;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.XComment;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.GCmomentChatEditView;
import com.garbenor.view.MomentsPullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Serves as its own listener for adapter child clicks and long clicks, pull-to-refresh and
 * load-more, the comment editor, and the delete-confirmation dialog buttons.
 */
public class MomentActivity extends GCBaseActivity implements MomentsAdapter.OnChildViewClickListener,
		MomentsAdapter.OnChildViewLongClickListener, MomentsPullToRefreshListView.RefreshListener,
		MomentsPullToRefreshListView.LoadListener, GCmomentChatEditView.OnEditListener, DialogInterface.OnClickListener {
	
	/**
	 * Menu item ids: onCreateContextMenu adds one of them and onContextItemSelected branches on
	 * it.
	 */
	private static final int				MENUID_DELETE_COMMENT	= 1;
	private static final int				MENUID_COPY				= 2;
	protected MomentsPullToRefreshListView 	mListView;
	protected TextView						tv_local_name,tvAccept;;
	protected TextView						tv_replay_content;
	private ImageView						iv_headGround = null;
	private ImageView						iv_local_head = null;
	private ImageView						iv_replay_head = null;
	private MomentsAdapter					mAdapter;
	private LinearLayout					ll_tip_newComment;
	private LinearLayout					ll_sending_moment;
	private GCmomentChatEditView 			gcmomentChatEditView;
	/**
	 * Read parameters shared with the DB_ReadMoments event. It carries the group mode and group
	 * id, the read offset (mLastPosition), the page size (mReadCount) and the result list
	 * (mMoments). The DB_ReadMoments handler replaces this object with the one the event returns.
	 */
	private DBReadMomentsParam				mp	=	new DBReadMomentsParam(GCApplication.getLocalUser());
	private LayoutInflater 					inflater;
	private View 							headerView;
	/**
	 * Both maps point at the same moment objects the adapter holds. The id map serves server-side
	 * lookups; the UUID map finds moments sent from this device before the server id is known. Any
	 * add, remove or replace in the adapter must also update these maps.
	 */
	private LinkedHashMap<String, GCMoments>	mMapIdToMomentList	=	new LinkedHashMap<String, GCMoments>();
	private LinkedHashMap<String, GCMoments> mMapUUIdToMomentList = new LinkedHashMap<String, GCMoments>();
	/**
	 * Set when the moment text is long-pressed, and copied to the clipboard if the copy menu item
	 * is chosen.
	 */
	private String							copyContent = "" ;
	/**
	 * Set by the IM_ChangeGroupName event. It makes the publish button take the range text stored
	 * in preferences rather than the group name passed in the intent.
	 */
	private boolean							ifGroupNameChange = false;
	/**
	 * 跳转
	 * @param activity
	 */
	public static void launch(Activity activity, String gId, String gName) {
		Intent intent = new Intent(activity, MomentActivity.class);
		intent.putExtra("classname", activity.getClass().getName());
		intent.putExtra("mgid", gId);
		intent.putExtra("mgname", gName);
		activity.startActivity(intent);
	}
	/**
	 * mGcomment is the comment being composed, built by onChildViewClicked and sent by
	 * onSendComment. mPressedComment is the long-pressed comment that the delete menu item
	 * removes.
	 */
	private	GComment			mGcomment;
	private	GComment			mPressedComment;
	public 		static Activity		momentActivity;
	/**
	 * Dialog id for the delete confirmation, generated on first use; 0 means none has been
	 * generated yet.
	 */
	private			int					mDeleteMoment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mNotifyConnection	=	true;
		super.onCreate(savedInstanceState);
		momentActivity = this;
		inflater = LayoutInflater.from(MomentActivity.this);
		// Inflated without a parent because the list adds it as a header view further below.
		headerView = inflater.inflate(R.layout.activity_momentheader, null);
		// Group mode only when the caller was GroupChatActivity; the group id then limits both the
		// database read and the server requests.
		if(!TextUtils.isEmpty(getIntent().getStringExtra("classname")) 
				&& getIntent().getStringExtra("classname").equals(GroupChatActivity.class.getName())){
			mp.isFromGroup = true;
			mp.groupId	=	getIntent().getStringExtra("mgid");
		}else{
			mp.isFromGroup = false;
		}
		
		mListView = (MomentsPullToRefreshListView) findViewById(R.id.lv);
		tv_local_name = (TextView)headerView.findViewById(R.id.tv_local_name);
		iv_local_head = (ImageView)headerView.findViewById(R.id.iv_local_head);
		iv_headGround = (ImageView)headerView.findViewById(R.id.iv_header_background);
		
		ll_tip_newComment = (LinearLayout)headerView.findViewById(R.id.ll_tip_newComment);
		ll_sending_moment = (LinearLayout)headerView.findViewById(R.id.ll_sending_moment);
		
		tv_replay_content = (TextView)headerView.findViewById(R.id.tv_replay_content);
		iv_replay_head = (ImageView) headerView.findViewById(R.id.iv_replay_head);
		
		// Runs after the tip views have been looked up, because initHeader sets their contents and
		// visibility.
		initHeader();
		
		ll_tip_newComment.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				MomentReplayActivity.launch(MomentActivity.this);
				ll_tip_newComment.setVisibility(View.GONE);
			}
		});
		
		// Prefers the stored real name; if it is empty, falls back to the name loaded for the
		// local user id.
		String local =  (String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", "");
		if(TextUtils.isEmpty(local)){
			local = GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser());
		}
		tv_local_name.setText(local);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(MomentActivity.this, GCApplication.getLocalUser(),
				local, null, iv_local_head,false);
		// The options give the resource's own size, so the bitmap is decoded at screen width with
		// its height scaled to keep the aspect ratio. For example, a 1080 px screen and a 720x406
		// resource give 1080*406/720 = 609.
		BitmapFactory.Options options = ImageResizer.getOptionsFromResource(this.getResources(), R.drawable.workcirecle_header_bg);
		iv_headGround.setImageBitmap(ImageResizer.decodeSampledBitmapFromResource(this.getResources(), R.drawable.workcirecle_header_bg,XApplication.getScreenWidth(),XApplication.getScreenWidth()*options.outHeight/options.outWidth));
		// The view itself is fixed at a 406:720 ratio of the screen width, e.g. 1440 px wide gives
		// 1440*406/720 = 812 px high.
		iv_headGround.setLayoutParams(new RelativeLayout.LayoutParams( XApplication.getScreenWidth(), XApplication.getScreenWidth()*406/720));
		mListView.setDivider(null);
		// Registering even a null click listener marks an Android view clickable, so taps on the
		// header are consumed by the header.
		headerView.setOnClickListener(null);
		mListView.addHeaderView(headerView);
		
		mAdapter = new MomentsAdapter(this);
		mAdapter.setOnChildViewClickListener(this);	
		mAdapter.setOnChildViewLongClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);	
		// Adds the publish button; its clicks arrive in onTitleRightButtonClicked.
		addImageButtonInTitleRight(R.drawable.btn_lssue_selector);
		
		mp.mMoments		=	new ArrayList<GCMoments>();
		// The table check is queued ahead of the first read. The true flag on the read tells the
		// DB_ReadMoments handler that this is the initial load, so it follows up with a network
		// refresh.
		mEventManager.pushEvent(EventCode.DB_MomentsTableCheck, "uuid");
		
		mEventManager.pushEvent(EventCode.DB_ReadMoments, mp,true);
		
		// Opening the feed clears the per-user new-moment dot, both in preferences and through an
		// event.
		SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"momentdot", false);
		mEventManager.pushEvent(EventCode.ClearUnreadNewMonentDot);
		
		// Results of these events arrive in onEventRunEnd; only some of the codes have a branch
		// there.
		addAndManageEventListener(EventCode.DB_ReadWhitelistValidate);
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.DB_ReadMoments);
		addAndManageEventListener(EventCode.IM_GetMoments);
		addAndManageEventListener(EventCode.IM_GetMomentsEnd);
		addAndManageEventListener(EventCode.IM_GetMonentsMsg_DOWN);
		addAndManageEventListener(EventCode.DB_DeleteMoments);
		addAndManageEventListener(EventCode.DB_SaveComments);
		addAndManageEventListener(EventCode.DB_DeleteComments);
		addAndManageEventListener(EventCode.IM_PublishComment);
		addAndManageEventListener(EventCode.IM_Praise);
		addAndManageEventListener(EventCode.IM_DeleteComment);
		addAndManageEventListener(EventCode.IM_DeleteMoment);
		addAndManageEventListener(EventCode.Comments_Changed);
		addAndManageEventListener(EventCode.ISSUE_SUCEED);
		addAndManageEventListener(EventCode.START_ISSUE_MOMENT);
		addAndManageEventListener(EventCode.Moment_SendStart); 
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
	}
	
	/**
	 * When unread comments exist, shows the avatar of the first unread comment's sender and the
	 * count, capped as "99+" above 99. For example, 150 unread shows "99+" followed by the
	 * new-comment text, and 7 shows "7" followed by it.
	 */
	private void initHeader() {
		if(MomentsManager.getInstance().getUnreadCommentsTotalCount()>0){
			XComment xc = (XComment) MomentsManager.getInstance().getUnreadComments().get(0);
			ll_tip_newComment.setVisibility(View.VISIBLE);
			AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
			avatarHttpPresenter.displayAvatarWithRefresh(MomentActivity.this, xc.getFrom_userid(), xc.getFrom_username(),
					null, iv_replay_head, true);
			
			int UnreadCommentsTotalCount = MomentsManager.getInstance().getUnreadCommentsTotalCount();
			if(UnreadCommentsTotalCount > 99){
				tv_replay_content.setText("99+" + getString(R.string.moments_new_comment));
			}else{
				tv_replay_content.setText(UnreadCommentsTotalCount+""+getString(R.string.moments_new_comment));
			}
		}else{
			ll_tip_newComment.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the adapter, both maps and the read offset, then reads the first page from the
	 * database again. The false flag keeps the read handler from calling onRefresh, so a pull-down
	 * that found changes does not start another network request.
	 */
	private void initData() {
		mMapIdToMomentList.clear();
		mMapUUIdToMomentList.clear();
		mAdapter.clear();
		mp.mLastPosition = 0;
		if(mp.mMoments!=null)
			mp.mMoments.clear();
		else
			mp.mMoments		=	new ArrayList<GCMoments>();
		mEventManager.pushEvent(EventCode.DB_ReadMoments, mp,false);
		mListView.onRefreshFinish(false);
	}
	
	/**
	 * The static reference is cleared so nothing reaches this activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		momentActivity = null;
		super.onDestroy();
		momentActivity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (gcmomentChatEditView != null) {
			gcmomentChatEditView.hideAllPullUpView(true);
			gcmomentChatEditView.hideInputMethod();
			gcmomentChatEditView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	@Override
	public void onRefresh() {
		mListView.reset();
		if(GCApplication.isIMConnectionSuccess()){
			mEventManager.pushEvent(EventCode.ClearUnreadNewMonentDot);
			mEventManager.pushEvent(EventCode.IM_GetMoments,getTenFromList(0,mAdapter.getAllItem()),"0",mp.isFromGroup,mp.groupId);
		}else{
			mListView.onRefreshFinish(false);
			mToastManager.show(R.string.toast_network_disconnect);
		}
		
	}
	
	@Override
	public void onLoad() {
		if(!TextUtils.isEmpty(getIntent().getStringExtra("classname")) 
				&& getIntent().getStringExtra("classname").equals(GroupChatActivity.class.getName())){
			mp.isFromGroup = true;
		}else{
			mp.isFromGroup = false;
		}
		mEventManager.pushEvent(EventCode.IM_GetMoments,getTenFromList(1,mAdapter.getAllItem()),"1",mp.isFromGroup,mp.groupId);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		//会话条目长按，显示操作菜单
		menu.setHeaderTitle("");
		if(ifonlyshowwcopy){
			menu.add(0, MENUID_COPY, 0, R.string.copy);
			ifonlyshowwcopy =	false;
		}else
			menu.add(0, MENUID_DELETE_COMMENT, 0, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUID_DELETE_COMMENT:
			//删除
			mEventManager.pushEvent(EventCode.IM_DeleteComment, mPressedComment);
			break;
		case MENUID_COPY:
			//复制
			SystemUtils.copyToClipBoard(this, copyContent);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onChildViewLongClicked(Object item, int viewId, View v) {
		if(viewId == R.id.layout_comment){
			final GComment gm	=	(GComment)item;
			mPressedComment		=	gm;
			if(gm.getFrom_userid().equals(GCApplication.getLocalUser())){
				if (v instanceof LinearLayout) {
					LinearLayout lv = (LinearLayout) v;
					registerForContextMenu(lv);
					openContextMenu(lv);
				}
			}
		}else if(viewId == R.id.tvMomentsContent){
			ifonlyshowwcopy =	true;
			if (v instanceof TextView) {
				TextView tView = (TextView) v;
				registerForContextMenu(tView);
				openContextMenu(tView);
				copyContent = tView.getText().toString();
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id,Bundle args){
		if(id == mDeleteMoment){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_delete)
				   .setPositiveButton(R.string.delete, this)
				   .setNegativeButton(R.string.cancel, this);
			return builder.create();
		}
		return super.onCreateDialog(id, args);
	}
	private GCMoments mgGcMoments = null;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			if(mgGcMoments.getSendSuccess()){
				mEventManager.pushEvent(EventCode.IM_DeleteMoment, mgGcMoments);
			}else{ 
				mEventManager.runEvent(EventCode.DB_DeleteMoments,GCApplication.getLocalUser(),"",mgGcMoments.getUUID());
			}
		}else{
			dismissDialog(mDeleteMoment);
		}
	}
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		GCMoments gcmoments = null;
		GComment gcomment = null;
		if(item instanceof GCMoments)
			gcmoments = 	(GCMoments) item;
		else gcomment = 	(GComment)	item;
		
		if(viewId == R.id.ll_delete){
			mgGcMoments = gcmoments;
			if(mDeleteMoment == 0)
				mDeleteMoment =	generateDialogId();
			showDialog(mDeleteMoment);
			
		}else if(viewId == R.id.ll_comment){
			if (gcmomentChatEditView == null) {
				gcmomentChatEditView = (GCmomentChatEditView)findViewById(R.id.gcmomentChatEditView);	
			}
			gcmomentChatEditView.setVisibility(View.VISIBLE);
			gcmomentChatEditView.setInputEditHint("");
			gcmomentChatEditView.showInputMethod();
			gcmomentChatEditView.setOnEditListener(this);
			// New type-1 comment on the clicked moment, addressed to its author. The moment's
			// string id is parsed into the comment's integer moment id, and the moment text is
			// kept as the referenced content.
			mGcomment	=	new GComment(0);
			mGcomment.setFrom_userid(GCApplication.getLocalUser());
			mGcomment.setM_id(Integer.parseInt(gcmoments.getId()));
			mGcomment.setFrom_userid(GCApplication.getLocalUser());
			mGcomment.setFrom_username((String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", ""));
			mGcomment.setIsfromself(true);
			mGcomment.setIsReaded(true);
			mGcomment.setTo_userid(gcmoments.getUserId());
			mGcomment.setTo_username(gcmoments.getUserName());
			mGcomment.setM_rContent(gcmoments.getContent());
			mGcomment.setCommentType(1);
		}else if(viewId == R.id.ll_praise){
			
			// Praise toggles by the label shown. The praise text sends IM_Praise for the moment.
			// The cancel text means the row was bound with the user's own praise comment as its
			// item, and that comment is deleted.
			TextView tvPraise	 =	(TextView)v.findViewById(R.id.tv_praise);	
			if(getResources().getString(R.string.primse).equals(tvPraise.getText().toString())){
				if(gcmoments!=null){
					mEventManager.pushEvent(EventCode.IM_Praise, GCApplication.getLocalUser(), gcmoments.getId());
				}

				
			}else if(getResources().getString(R.string.cancel).equals(tvPraise.getText().toString())){
				mEventManager.pushEvent(EventCode.IM_DeleteComment, gcomment);
			}
		}else if(viewId == R.id.layout_comment){
			if (gcmomentChatEditView == null) {
				gcmomentChatEditView = (GCmomentChatEditView)findViewById(R.id.gcmomentChatEditView);	
			}
			gcmomentChatEditView.setVisibility(View.VISIBLE);
			gcmomentChatEditView.showInputMethod();
			gcmomentChatEditView.setOnEditListener(this);
			// Reply to an existing comment on the same moment. Replying to one's own comment is
			// sent as a plain type-1 comment with no hint; replying to someone else is type 3,
			// with a hint "reply <name>".
			mGcomment	=	new GComment(0);
			mGcomment.setFrom_userid(GCApplication.getLocalUser());
			mGcomment.setTo_userid(gcomment.getFrom_userid());
			mGcomment.setTo_username(gcomment.getFrom_username());
			mGcomment.setM_id(gcomment.getM_id());
			mGcomment.setIsfromself(true);
			mGcomment.setIsReaded(true);
			// Here the sender name falls back to the local user id, not the empty string used for
			// direct comments.
			mGcomment.setFrom_username((String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", GCApplication.getLocalUser()));
			if(GCApplication.getLocalUser().equals(gcomment.getFrom_userid())){
				mGcomment.setCommentType(1);
				gcmomentChatEditView.setInputEditHint("");
			}else{
				mGcomment.setCommentType(3);
				gcmomentChatEditView.setInputEditHint(getString(R.string.comment_replay)+" "+gcomment.getFrom_username());
			}
			
		}
	}
	@Override
	public void onSendComment(CharSequence s) {
		if (gcmomentChatEditView != null) {
			gcmomentChatEditView.hideAllPullUpView(true);
			gcmomentChatEditView.hideInputMethod();
			gcmomentChatEditView.setVisibility(View.GONE);
		}
		mGcomment.setContent(String.valueOf(s));
		mEventManager.pushEvent(EventCode.IM_PublishComment, mGcomment);

	}
	@Override
	public boolean onSendCheck() {
		return true;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.IM_GetMomentsEnd) {
			//下拉（新的） ，上拉（旧的）
			String str = (String) event.getParamAtIndex(0);
			List<GCMoments> newXMomentsL = (List<GCMoments>) event.getParamAtIndex(1);
			List<GCMoments> oldXMomentsL = (List<GCMoments>) event.getParamAtIndex(2);
			GCMoments gmOld,gcNew;
			int location;
			if ("0".equals(str)) {
				//下拉
				if(newXMomentsL.size()>0||oldXMomentsL.size()>0){
					initData();
				}else{
					mListView.onRefreshFinish(false);
					if(mAdapter.getCount() ==	0){
						mListView.loadComplete();
					}
				}
			} else if ("1".equals(str)) {
				//上拉
				if(newXMomentsL.size()>0){
					mAdapter.addAll(newXMomentsL);
					addToMap(newXMomentsL);
					minMomentId = Integer.parseInt(newXMomentsL.get(newXMomentsL.size()-1).getId());
				}else{
					mListView.loadComplete();
				}
				mListView.loadingFinish();
			}
			
			//保留旧的ID数据刷新
			if (oldXMomentsL.size() > 0) {
				for (int i = 0; i < oldXMomentsL.size(); i++) {
					gcNew = oldXMomentsL.get(i);
					gmOld = mMapIdToMomentList.get(gcNew.getId());
					if (gmOld != null) {
						location = mAdapter.getAllItem().indexOf(gmOld);
						mAdapter.replaceItem(location, gcNew);
					}
				}
			}
			saveMaxMinId();
		}else if(code == EventCode.DB_ReadMoments){
			//全部取出数据
			mp	=	(DBReadMomentsParam)event.getParamAtIndex(0);
			boolean ifirst =(Boolean) event.getParamAtIndex(1);
			List<GCMoments> newXMomentsL = mp.mMoments;
			if(newXMomentsL.size()>0){
				mp.mLastPosition	=	mp.mLastPosition+newXMomentsL.size();
				maxMomentId = Integer.parseInt(newXMomentsL.get(0).getId());
				minMomentId = Integer.parseInt(newXMomentsL.get(newXMomentsL.size()-1).getId());
				// Ids are stored only while the highest id is below Integer.MAX_VALUE-100.
				if(maxMomentId <Integer.MAX_VALUE-100)
					saveMaxMinId();
				mAdapter.addAll(newXMomentsL);
				addToMap(newXMomentsL);
			}
			// Only the initial read, flagged true in onCreate, triggers the network refresh.
			if(ifirst){
				onRefresh();
			}
			// A short page means the database has no more rows; for example, mReadCount 10 with 6
			// returned stops load-more.
			if(newXMomentsL.size()<mp.mReadCount){
				mListView.loadComplete();
			}
		}else if(code == EventCode.DB_DeleteMoments){
			//删除朋友圈
		
			 String momentId = (String) event.getParamAtIndex(1);
			 String momentUUId = (String) event.getParamAtIndex(2);
			 if(!TextUtils.isEmpty(momentId)){
				 if (mMapIdToMomentList.get(momentId) != null) {
						mAdapter.removeItem(mMapIdToMomentList.get(momentId));
						mMapUUIdToMomentList.remove(mMapIdToMomentList.get(momentId).getUUID());
						mMapIdToMomentList.remove(momentId);
						
					}
			 }else{
				 if (mMapUUIdToMomentList.get(momentUUId) != null) {
						mAdapter.removeItem(mMapUUIdToMomentList.get(momentUUId));
						mMapIdToMomentList.remove(mMapUUIdToMomentList.get(momentUUId).getId());
						mMapUUIdToMomentList.remove(momentUUId);
						
					}
			 }
			
		}else if(code == EventCode.DB_SaveComments){
			GCMoments gmOld;
			// A saved comment is attached to its moment unless one with the same id is already
			// there. A timestamp above 0 updates the moment. The moment is then saved to the
			// database again and its row is redrawn.
			GComment gcNew = (GComment)event.getParamAtIndex(0);
			Long momentTimeStemp = (Long) event.getParamAtIndex(1);
			gmOld = mMapIdToMomentList.get(gcNew.getM_id() + "");
			if (gmOld != null) {
				int location = mAdapter.getAllItem().indexOf(gmOld);
				if(momentTimeStemp>0){
					gmOld.setTimestemp(momentTimeStemp);
				}
				if(gmOld.getCommentById(gcNew.getId()) ==	null)
					gmOld.addComment(gcNew);
				mEventManager.pushEvent(EventCode.DB_SaveMoments, gmOld);
				mAdapter.replaceItem(location, gmOld);
				
			}
		}else if(code == EventCode.DB_DeleteComments){
			//删除评论
			try {
				// Ids arrive as strings; a malformed comment id or a missing moment makes the
				// parse or removal throw, and the catch only logs it.
				String ctsId = (String) event.getParamAtIndex(1);
				String mtsId = (String) event.getParamAtIndex(2);
				Long momentTimeStemp = (Long) event.getParamAtIndex(3);
				GCMoments gmOld = null;
				gmOld = mMapIdToMomentList.get(mtsId);
				if (gmOld != null) {
					int location = mAdapter.getAllItem().indexOf(gmOld);
					if(momentTimeStemp>0){
						gmOld.setTimestemp(momentTimeStemp);
					}
					gmOld.removeComment(gmOld.getCommentById(Integer.parseInt(ctsId)));
					mEventManager.pushEvent(EventCode.DB_SaveMoments, gmOld);
					mAdapter.replaceItem(location, gmOld);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}else if(code == EventCode.Comments_Changed){
			//评论改变
			initHeader();
		}else if(code == EventCode.ISSUE_SUCEED){
			// A published moment replaces the local placeholder, found by UUID first and then by
			// id. The id map is re-keyed because the server id can differ, while the UUID map
			// keeps the old UUID pointing at the new object.
			GCMoments gm	=	(GCMoments)event.getParamAtIndex(0);
			GCMoments gmOld;
			int location;
			gmOld	=	mMapUUIdToMomentList.get(gm.getUUID());
			if(gmOld	==	null)
				gmOld	= mMapIdToMomentList.get(gm.getId());
			if(gmOld != null){
				location = mAdapter.getAllItem().indexOf(gmOld);
				mAdapter.replaceItem(location, gm);
				mMapIdToMomentList.remove(gmOld.getId());
				mMapIdToMomentList.put(gm.getId(), gm);
				mMapUUIdToMomentList.put(gmOld.getUUID(), gm);
			}
		}else if(code == EventCode.START_ISSUE_MOMENT){
			
		}else if(code == EventCode.Moment_SendStart){
			// A moment being sent goes to the top of the list at once. In group mode it is shown
			// only when its receiver list contains this group id. Moments with no receiver id are
			// not shown.
			GCMoments gm	=	(GCMoments)event.getParamAtIndex(0);
			if(!TextUtils.isEmpty(gm.getReceiverid())){
				if(!TextUtils.isEmpty(mp.groupId)){
					if(gm.getReceiverid().contains(mp.groupId)){
						mAdapter.addItemToFirst(gm);
						mMapIdToMomentList.put(gm.getId(), gm);
						mMapUUIdToMomentList.put(gm.getUUID(), gm);
					}
				}else{
					mAdapter.addItemToFirst(gm);
					mMapIdToMomentList.put(gm.getId(), gm);
					mMapUUIdToMomentList.put(gm.getUUID(), gm);
				}
			}
			
			
		}else if(code == EventCode.IM_ChangeGroupName){
			ifGroupNameChange = true;
		}
	}
	private int maxMomentId;
	private int minMomentId;
	private boolean ifonlyshowwcopy =	false;
	
	/**
	 * Indexes each moment by id and UUID; an entry with an existing key overwrites the earlier
	 * one.
	 */
	private void addToMap(List<GCMoments> newXMomentsL){
		for(int i=0;i < newXMomentsL.size();i++){
			mMapIdToMomentList.put(newXMomentsL.get(i).getId(), newXMomentsL.get(i));
			mMapUUIdToMomentList.put(newXMomentsL.get(i).getUUID(), newXMomentsL.get(i));
		}
	}
	/**
	 * The stored max only grows and the stored min only shrinks. For example, a stored max of 50
	 * and a current max of 57 writes 57, while a current min of 48 against a stored 40 leaves 40.
	 */
	private void saveMaxMinId() {
		// Appending "" turns whatever type the preference returns into a string before parsing.
		// When no value is stored, the defaults are the integer extremes, so the comparisons below
		// write the current ids.
		int maxId = Integer.parseInt(SharedPreferenceManager.getSPValue(null, GCApplication.getLocalUser()+"momentmaxid",Integer.MIN_VALUE) + "");
		int minId = Integer.parseInt(SharedPreferenceManager.getSPValue(null, GCApplication.getLocalUser()+"momentminid",Integer.MAX_VALUE) + "");
		if(maxId	<	maxMomentId)
			SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"momentmaxid", maxMomentId);
		if(minId	>	minMomentId)
			SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"momentminid", minMomentId);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton	=	true;
		ba.mTitleText		=	getResources().getString(R.string.tab_moments);
	}
	@Override
	protected void onTitleRightButtonClicked(View v) {
			if(!TextUtils.isEmpty(getIntent().getStringExtra("classname")) 
					&& getIntent().getStringExtra("classname").equals(GroupChatActivity.class.getName())){
				SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"iffromgroup_encrypt", "GroupChatActivity");
				if(ifGroupNameChange){
					MomentIssueActivity.launch(MomentActivity.this, getIntent().getStringExtra("mgid"),(String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()+"rangetext_encrypt", GCApplication.getLocalUser()+"rangetext", ""),true);
				}else{
					SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"rangetext_encrypt", getIntent().getStringExtra("mgname"));
					SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"rangetextid_encrypt", getIntent().getStringExtra("mgid"));
					MomentIssueActivity.launch(MomentActivity.this, getIntent().getStringExtra("mgid"),getIntent().getStringExtra("mgname"),true);
				}
				
			}else{
				SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"iffromgroup_encrypt", "");
				MomentIssueActivity.launch(MomentActivity.this, "","",false);
			}
	}
	
	/**
	 * 添加右边layout
	 */
	@Override
	protected View addImageButtonInTitleRight(int resId) {
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundResource(resId);
		addViewInTitleRight(ib, RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, SystemUtils.dipToPixel(this, 14),
				SystemUtils.dipToPixel(this, 2));
		return ib;
	}


	/**
	 * The editor's voice, recording-failure and plugin callbacks do nothing here; only text
	 * comments are sent, through onSendComment.
	 */
	@Override
	public void onSendVoice(String strPathName) {
		
	}




	@Override
	public void onRecordFail(boolean bFailByNet) {
		
	}
	@Override
	public void onSendPlugin(int viewId) {
		
	}
	/**
	 * Direction 0 returns all successfully sent items when the list is no longer than mReadCount,
	 * otherwise the first ten sent ones. Direction 1 returns the whole list when it is small,
	 * otherwise its last ten entries; for example, 25 items with mReadCount 10 give items 15 to
	 * 24.
	 */
	private List<GCMoments> getTenFromList(int orientation,List<GCMoments> list){
		List<GCMoments> gList = new ArrayList<GCMoments>();
		if(orientation == 0){
			if(list.size()<=mp.mReadCount){
				for(GCMoments gm:list){
					if(gm.getSendSuccess())
						gList.add(gm);
				}
			}else{
				for(int i=0;i<list.size()&&gList.size()<10;i++){
					if(list.get(i).getSendSuccess())
						gList.add(list.get(i));
				}
			}
		}else if(orientation ==	1){
			if(list.size()<=mp.mReadCount){
				gList	=	list;
			}else
				gList.addAll(list.subList(list.size()-10, list.size()));
		}
		return gList;
	}
}
