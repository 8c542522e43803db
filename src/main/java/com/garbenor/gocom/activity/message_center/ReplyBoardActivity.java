/*
 * Shows the replies under one message thread, fetched page by page through the event manager and
 * rendered in an XListView with an optional header for the original message. onCreate reads the
 * thread ids from the Intent and pushes the first request with fromId 0. It also arms a
 * five-second timer that hides the spinner through mHandler. Each GET_REPLY_LIST result builds the
 * adapter and header only on the first page, appends rows, moves fromId to the last row's id, and
 * turns load-more off when a page has fewer than PAGENUM rows. Tapping a reply's action area
 * stores that reply in the static mReplyModelAlone and opens the group or single chat.
 */
package com.garbenor.gocom.activity.message_center;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.custom_listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 帖子回复板
 * 
 */
public class ReplyBoardActivity extends GCBaseActivity implements XListView.IXListViewListener,AdapterView.OnItemClickListener{

	/** 回复列表 */
	private XListView replyListView;
	private ReplyListViewAdapter replyListViewAdapter;
	/**
	 * Last page delivered by GET_REPLY_LIST; the same list object is edited when the header row is
	 * removed.
	 */
	private List<ReplyModel> mReplyWholeList;

	private String rootid, sender, guid,senderName,guidName;
	/**
	 * Paging cursor. "0" asks for the first page and also tells onEventRunEnd to build the adapter
	 * and header; after that it holds the id of the last row received.
	 */
	private String fromId = "0";
	private static final int PAGENUM= 20;
	/**
	 * Row count of the latest page after any header removal; onLoadMore requests more only while
	 * it is at least PAGENUM.
	 */
	private int returnPageCount = 0;
	public ArrayList<ReplyModel> mListData = new ArrayList<ReplyModel>();
	/** 回复表头 */
	private View replyHeader;
	private long mTimeCreate;
	private Timer timer;
	/**
	 * Static and set just before a chat screen is launched; onCreate clears it so a value from an
	 * earlier visit is dropped.
	 */
	public static ReplyModel mReplyModelAlone;//点击回复存储的一条回复；
	private View progressBar;
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mReplyModelAlone = null;
		mTimeCreate =System.currentTimeMillis();
		replyListView = findView(R.id.reply_listview);
		progressBar = findView(R.id.progressbar_reply);
		// The list stays hidden behind the spinner until showViewsAction handles the first page;
		// pull-to-refresh is off and load-more is on until a short page arrives.
		progressBar.setVisibility(View.VISIBLE);
		replyListView.setVisibility(View.INVISIBLE);
		replyListView.setPullLoadEnable(true);
		replyListView.setPullRefreshEnable(false);
		replyListView.setXListViewListener(this);
		replyListView.setOnItemClickListener(this);
		// Registers for the reply list result before dataAction pushes the request; intitIntent
		// must run first so rootid, sender and guid are set.
		addAndManageEventListener(EventCode.GET_REPLY_LIST);
		intitIntent();
		dataAction();
		// Fallback: after five seconds message 1 hides the spinner even if no page has arrived,
		// though the list stays invisible until data comes. The Timer thread posts to mHandler
		// rather than touching the view itself.
		timer = new Timer();  
        timer.schedule(new TimerTask() {  
            @Override  
            public void run() {  
               mHandler.sendEmptyMessage(1);
            }  
        }, 5000);
	}

	/**
	 * 显示回复的消息头部；
	 * @param replyHeader
	 * @param replyModelHeader
	 */
	private void intitHeader(View replyHeader,final ReplyModel replyModelHeader) {
		ImageView iconHeader = (ImageView) replyHeader.findViewById(R.id.rh_icon);
		TextView nameHeader = (TextView) replyHeader.findViewById(R.id.rh_name);
		TextView timeHeader = (TextView) replyHeader.findViewById(R.id.rh_time);
		TextView contentHeader = (TextView) replyHeader.findViewById(R.id.rh_content);
		RelativeLayout replyAction = (RelativeLayout) replyHeader.findViewById(R.id.rh_three);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(this, replyModelHeader.getOriId(), replyModelHeader.getOriName(), null, iconHeader, false);
		nameHeader.setText(replyModelHeader.getOriName());
		//时间相关
        String oriTime = replyModelHeader.getOriTime();
        // stringtoLong yields a numeric string or null; on null the time view is left empty.
        String stringTime = DateUtils.stringtoLong(oriTime);
        if (stringTime!= null) {
        	String showTime = DateUtils.importantMsgTime(Long.parseLong(stringTime));
        	timeHeader.setText(showTime);
		}
       //内容相关
		String headerContent = replyModelHeader.getContent();
		// Text from the marker !*~*! onward is cut off; without the marker the whole content is
		// shown.
		if (headerContent.contains("!*~*!")) {
			headerContent = headerContent.substring(0, headerContent.indexOf("!*~*!"));
		}
		contentHeader.setLinkTextColor(Color.BLACK);
		contentHeader.setText(TextViewLeftProvider.getClickableHtml(this,
				ExpressionCoding.spanMessage(this, headerContent, 0.7f, 0, false, false),contentHeader,null));

		// Tapping the header's reply area opens the group chat when a group id was passed,
		// otherwise the single chat with the sender, storing this model in mReplyModelAlone first.
		replyAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(guid)) {
					mReplyModelAlone = replyModelHeader;
					GroupChatActivity.launch(ReplyBoardActivity.this, guid, guidName, "2");
				}else {
					mReplyModelAlone = replyModelHeader;
					SingleChatActivity.launch(ReplyBoardActivity.this, sender, senderName, "1");
				}
			}
		});
	
	}

	/** 取出上一个界面传进来的值 */
	private void intitIntent() {
		Intent intent = getIntent();
		rootid = intent.getStringExtra("rootid");
		sender = intent.getStringExtra("sender");
		guid = intent.getStringExtra("guid");
		senderName = intent.getStringExtra("sendername");
		guidName = intent.getStringExtra("guidname");
	}

	private void dataAction(){
		// An empty guid means a one-to-one thread fetched by sender; otherwise the group request
		// is used. Both carry rootid and the fromId cursor.
		if (TextUtils.isEmpty(guid)) {
			mEventManager.pushEvent(
					EventCode.IM_GetReplyListsMessages,
					rootid, sender,fromId);
		}else {
			mEventManager.pushEvent(
					EventCode.IM_GetReplyGroupMessages,
					rootid, guid,fromId);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.reply_topmsg;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			// Stopping the timer and clearing queued messages keeps message 1 from reaching a
			// destroyed screen.
			timer.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GET_REPLY_LIST) {
			// The first parameter must be an ArrayList of ReplyModel, since it is cast to
			// ArrayList below.
			mReplyWholeList = (List<ReplyModel>) event.getParamAtIndex(0);
			if (mReplyWholeList.size() > 0) {
				ReplyModel replyHeaderModel = mReplyWholeList.get(0);
				// A first row of type o is the original message: it is pulled out of the rows and,
				// on the first page, shown as the header. Because tempList is the same object as
				// mReplyWholeList, a 20-row page with a header counts as 19 below and disables
				// load-more.
				if (replyHeaderModel.getReplyType().equals("o")) {
					ArrayList<ReplyModel> tempList=(ArrayList<ReplyModel>)mReplyWholeList;
					tempList.remove(0);
					// Only the first page (fromId still "0") creates the adapter, so later pages
					// just append to it.
					if ("0".equals(fromId)) {
						showViewsAction(replyHeaderModel);
					}
					replyListViewAdapter.addAll(tempList);
				} else {
					ArrayList<ReplyModel> tempList=(ArrayList<ReplyModel>)mReplyWholeList;
					if ("0".equals(fromId)) {
						showViewsAction(null);
					}
					
					replyListViewAdapter.addAll(tempList);
				}
				// Guards the case where the page held only the header, which leaves the list empty
				// after removal.
				if (mReplyWholeList.size() > 0) {
					fromId = mReplyWholeList.get(mReplyWholeList.size() - 1).getId();
				}
				returnPageCount = mReplyWholeList.size();
				// Example: 20 rows keep load-more on, and the next request starts after the last
				// id; 12 rows mean the end was reached.
				if (returnPageCount < PAGENUM) {
					replyListView.setPullLoadEnable(false);
				} else {
					replyListView.setPullLoadEnable(true);
				}
			}else {
				// An empty page also ends paging. On the very first page this leaves the adapter
				// uncreated and the list hidden.
				replyListView.setPullLoadEnable(false);
			}
		}
	}
	


	private void showViewsAction( final ReplyModel replyHeaderModel) {

		// A new adapter is set first, then the header view is added only when a header model
		// exists.
		replyListViewAdapter =new ReplyListViewAdapter(mListData);
		replyHeader = View.inflate(this, R.layout.item_replyheader, null);
		replyListView.setAdapter(replyListViewAdapter);

		if (replyHeaderModel != null) {
			replyListView.addHeaderView(replyHeader);
			intitHeader(replyHeader, replyHeaderModel);
		}
		progressBar.setVisibility(View.GONE);
		replyListView.setVisibility(View.VISIBLE);

	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// A short last page means nothing more is available, so the footer is stopped without a
		// request.
		if (returnPageCount < PAGENUM) {
			replyListView.stopLoadMore();
		} else {
			// Repeats the request from dataAction with the current fromId; when offline, the
			// footer stops and a toast is shown.
			if (SystemUtils.isNetworkAvailable(this)) {
				if (TextUtils.isEmpty(guid)) {
					mEventManager.pushEvent(
							EventCode.IM_GetReplyListsMessages,
							rootid, sender,fromId);
				}else {
					mEventManager.pushEvent(
							EventCode.IM_GetReplyGroupMessages,
							rootid, guid,fromId);
				}
			} else {
				replyListView.stopLoadMore();
				mToastManager.show(R.string.toast_network_disconnect);
			}
		}

	
	}
	
	public class ReplyListViewAdapter extends SetBaseAdapter<ReplyModel>{

		public ReplyListViewAdapter(ArrayList<ReplyModel> listReplyModel){
		}
		
		@Override
		 public View getView(final int position, View convertView, ViewGroup parent)
		 {
			 
			 // A fresh row is inflated on every call, so no state is kept in reused views;
			 // expansion state lives in the model's shown flag instead.
			 convertView = View.inflate(ReplyBoardActivity.this, R.layout.item_replylistview, null);
			 ImageView iconReply = (ImageView) convertView.findViewById(R.id.rlistview_icon);
			 TextView nameMain = (TextView) convertView.findViewById(R.id.rlistview_name);
			 TextView timeReply = (TextView) convertView.findViewById(R.id.rlistview_time);
			 TextView contentMain = (TextView) convertView.findViewById(R.id.rlistview_content);
			 final TextView nameUP = (TextView) convertView.findViewById(R.id.rlist_replyname);
			 final TextView contentUP = (TextView) convertView.findViewById(R.id.rlist_replycontent);
			 final ImageView openIcon = (ImageView) convertView.findViewById(R.id.open_icon);
			 RelativeLayout actionReply = (RelativeLayout) convertView.findViewById(R.id.rlistview_three);
			
			 final ReplyModel replyModel = (ReplyModel) getItem(position);
			 
			 //头像
			 AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
			 avatarHttpPresenter.displayAvatarWithRefresh(parent.getContext(), replyModel.getOriId(), replyModel.getOriName(), null, iconReply, false);
			 nameMain.setText(replyModel.getOriName());
			 
			 //回复人的评论内容	 
			 String replyContent = replyModel.getReplayContent();
			 // Reply text may be empty; the marker is searched for only in non-empty text.
			 if (!TextUtils.isEmpty(replyContent)&&replyContent.contains("!*~*!")) {
				 replyContent = replyContent.substring(0, replyContent.indexOf("!*~*!"));
			 }
			 contentUP.setLinkTextColor(Color.parseColor("#999999"));
			 contentUP.setText(TextViewLeftProvider.getClickableHtml(ReplyBoardActivity.this,
			 ExpressionCoding.spanMessage(ReplyBoardActivity.this, replyContent, 0.7f, 0, false, false),contentUP,null));
			 
				//如果评论内容超过一行，默认显示一行，箭头向下
				int lineCount = SystemUtils.measureTextLength(parent.getContext(), contentUP);
				if(lineCount<1){
					openIcon.setVisibility(View.GONE);
				}else{
					contentUP.setSingleLine(true);
					openIcon.setVisibility(View.VISIBLE);
				}
				// The stored flag then overrides that default, so a row expanded earlier is
				// redrawn expanded.
				if(replyModel.isShown()){
					contentUP.setSingleLine(false);
					openIcon.setImageResource(R.drawable.reply_close_icon);
				}else{
					contentUP.setSingleLine(true);
					openIcon.setImageResource(R.drawable.reply_open_icon);
				}
			 
			 //原评论者 显示人	 
			 nameUP.setText(replyModel.getFromname()+":");
			 //原评论内容
			 String content = replyModel.getContent();
			 if (!TextUtils.isEmpty(content)&&content.contains("!*~*!")) {
				 content = content.substring(0, content.indexOf("!*~*!"));
			 }
			 contentMain.setLinkTextColor(Color.BLACK);
			 contentMain.setText(TextViewLeftProvider.getClickableHtml(ReplyBoardActivity.this,
					 ExpressionCoding.spanMessage(ReplyBoardActivity.this, content, 0.7f, 0, false, false),contentMain,null));
			 
			//时间相关
		        String oriTime = replyModel.getOriTime();
		        String stringTime = DateUtils.stringtoLong(oriTime);
		        if (stringTime!= null) {
		        	String showTime = DateUtils.importantMsgTime(Long.parseLong(stringTime));
		        	timeReply.setText(showTime);
				}
			  // Same routing as the header: group chat when guid is set, otherwise single chat,
			  // with this row's model stored in mReplyModelAlone.
			  actionReply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					if (!TextUtils.isEmpty(guid)) {
						mReplyModelAlone = replyModel;
						GroupChatActivity.launch(ReplyBoardActivity.this, guid, guidName, "2");
					}else {
						mReplyModelAlone = replyModel;
						SingleChatActivity.launch(ReplyBoardActivity.this, sender, senderName, "1");
					}
				}
			});
			  
			  // Toggles between full and single-line text and saves the choice on the model, so
			  // the next getView keeps it.
			  openIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(!replyModel.isShown()){
					
						contentUP.setSingleLine(false);
						openIcon.setImageResource(R.drawable.reply_close_icon);
						replyModel.setShown(true);
					}else{
						contentUP.setSingleLine(true);
						replyModel.setShown(false);
						openIcon.setImageResource(R.drawable.reply_open_icon);
					}
				}
			});
			return convertView;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	

	 /**
	  * Returns the view as whatever type the caller assigns it to. The cast is unchecked because
	  * of erasure, so a wrong type shows up as a ClassCastException at the caller's assignment.
	  */
	 public final <E extends View> E findView(int id){
			try {
				return (E) findViewById(id);
			} catch (ClassCastException ex) {
				throw ex;
			}
		}
	 
		/**
		 * Created while the activity is constructed on the main thread, so messages sent from the
		 * Timer thread are handled there. Message 1 hides the spinner and other codes are ignored.
		 */
		Handler mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					progressBar.setVisibility(View.GONE);
					break;

				default:
					break;
				}
				return true;
			}
		});
}
