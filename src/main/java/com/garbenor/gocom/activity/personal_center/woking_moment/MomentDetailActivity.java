/*
 * Shows one moment in full: it requests the moment by the id in the launching intent, renders it,
 * and lets the user praise, un-praise, comment, reply, copy and delete. Results arrive in
 * onEventRunEnd. The loaded moment is kept in gcMoments, and comment saves or deletions are
 * applied to that same object, written back with DB_SaveMoments, and redrawn by updataView. Click
 * and long-click handlers read the GCMoments or GComment that updataView stores in each view's
 * tag, so they only act once a moment has been drawn. A new comment is drafted in mGcomment on a
 * tap and sent only when the edit view calls onSendComment.
 */
package com.garbenor.gocom.activity.personal_center.woking_moment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.adapter.MomentDetailPhotoAdapter;
import com.garbenor.gocom.adapter.ShowIssueRangeAdpter;
import com.garbenor.gocom.im.GCMoments;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.GCmomentChatEditView;

import java.util.ArrayList;

/**
 * Acts as listener for view clicks, long clicks, the comment edit view and the delete-confirmation
 * dialog buttons, telling sources apart by view id or dialog button.
 */
public class MomentDetailActivity extends GCBaseActivity
		implements View.OnClickListener, View.OnLongClickListener, GCmomentChatEditView.OnEditListener,
		DialogInterface.OnClickListener {

	private LinearLayout layoutDetailComment;
	private ImageView ivMomentsDetailAvatar;
	private TextView tvMomentDetailsName;
	private TextView tvMomentDetailTime;
	private TextView tvMomentDetailContent;
	private TextView tvMomentDetailContentPlus;
	private GridView gridViewMomentDetailPhoto;
	private LinearLayout llDetailComment, llDetailPraise;
	private ImageView ivPraise;
	private TextView tvPraise;
	private LinearLayout layoutDetailDeleteMoment, layoutDetailShowLike;
	private ImageButton iButton;
	private TextView tvAnswer, name_comments_left, name_comments_right, comments_content, tvColon;
	private TextView tvDetailPraiseName;
	private LinearLayout layoutDetailComments, layout_comment;
	private MomentDetailPhotoAdapter momentDetailPhotoAdapter;
	private GCmomentChatEditView gcmomentChatEditView;// 评论评论编辑框
	private ShowIssueRangeAdpter showIssueRangeAdpter;
	/**
	 * Draft comment built by onClick for the comment button or a comment row; onSendComment fills
	 * in its text and publishes it.
	 */
	private GComment mGcomment; // 评论
	/**
	 * Comment the user long-pressed; set in onLongClick only for the user's own comments and read
	 * by the delete menu item.
	 */
	private GComment mPressedComment;
	/**
	 * Dialog id for the delete confirmation; 0 means not yet allocated, and it is generated once
	 * and then reused.
	 */
	private int mDeleteMoment;

	private SharedPreferences sp;
	private GCMoments gcMoments;// 当前详情对应的model对象
	private ArrayList<String> listPhotoUrl; // 九宫格图片

	/**
	 * Row view from the latest initSubView call; the row fields below always point into this
	 * latest row.
	 */
	private View subCommentsView;
	private int maxlength = 150;// 动态文本最大长度

	/**
	 * Set by a long press on the moment text and cleared in onCreateContextMenu, so only that one
	 * menu shows Copy instead of Delete.
	 */
	private boolean ifonlyshowwcopy;// 是否只显示复制菜单
	private static final int MENUID_DELETE = 1;
	private static final int MENUID_COPY = 2;

	/**
	 * Text placed on the clipboard when the Copy menu item is chosen; filled by the long press on
	 * the moment text.
	 */
	private String copyContent = "";
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
		// initView must run before initListener, because the listener is attached to the grid view
		// that initView looks up.
		initView();
		initSubView();
		initListener();


		// Listeners are registered before the detail request is pushed, so the IM_MsgDetailInfoEnd
		// result is not missed.
		addAndManageEventListener(EventCode.IM_MsgDetailInfo);
		addAndManageEventListener(EventCode.DB_SaveComments);
		addAndManageEventListener(EventCode.DB_DeleteComments);
		addAndManageEventListener(EventCode.IM_PublishComment);
		addAndManageEventListener(EventCode.IM_Praise);
		addAndManageEventListener(EventCode.IM_DeleteComment);
		addAndManageEventListener(EventCode.DB_DeleteMoments);
		addAndManageEventListener(EventCode.IM_MsgDetailInfoEnd);
		mEventManager.pushEvent(EventCode.IM_MsgDetailInfo, getIntent().getStringExtra("momentId"));

	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = getResources().getString(R.string.detailmoment);

	}

	/**
	 * Lets the edit view send every time, with no local check.
	 */
	@Override
	public boolean onSendCheck() {
		return true;
	}

	/**
	 * Voice, plugin and record-failure callbacks do nothing here; only text comments go through
	 * onSendComment.
	 */
	@Override
	public void onSendVoice(String strPathName) {

	}

	@Override
	public void onSendPlugin(int viewId) {

	}

	@Override
	public void onRecordFail(boolean bFailByNet) {

	}

	public void initListener() {
		gridViewMomentDetailPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Opens the photo viewer at the tapped index; listPhotoUrl is filled by
				// updataView, and the grid is only visible when that list is non-empty.
				ShowChatPhotosActivity.launch(MomentDetailActivity.this, arg2, listPhotoUrl.size(), listPhotoUrl,
						listPhotoUrl, false);
			}
		});
	}

	/**
	 * Also called from onResume, which looks the views up again and reattaches the same listeners.
	 */
	public void initView() {
		layoutDetailComment = (LinearLayout) findViewById(R.id.layoutDetailComment);
		ivMomentsDetailAvatar = (ImageView) findViewById(R.id.ivMomentsDetailAvatar);
		tvMomentDetailsName = (TextView) findViewById(R.id.tvMomentDetailsName);
		tvMomentDetailTime = (TextView) findViewById(R.id.tvMomentDetailTime);
		tvMomentDetailContent = (TextView) findViewById(R.id.tvMomentDetailContent);
		tvMomentDetailContentPlus = (TextView) findViewById(R.id.tvMomentDetailContentPlus);
		gridViewMomentDetailPhoto = (GridView) findViewById(R.id.gridViewMomentDetailPhoto);
		llDetailComment = (LinearLayout) findViewById(R.id.ll_comment);
		llDetailPraise = (LinearLayout) findViewById(R.id.ll_praise);
		ivPraise = (ImageView) findViewById(R.id.iv_praise);
		tvPraise = (TextView) findViewById(R.id.tv_praise);
		layoutDetailDeleteMoment = (LinearLayout) findViewById(R.id.ll_delete);
		layoutDetailShowLike = (LinearLayout) findViewById(R.id.layoutDetailShowLike);
		iButton = (ImageButton) findViewById(R.id.ibtn_range);
		tvDetailPraiseName = (TextView) findViewById(R.id.tvDetailPraiseName);
		layoutDetailComments = (LinearLayout) findViewById(R.id.layoutDetailComments);
		llDetailComment.setOnClickListener(this);
		llDetailPraise.setOnClickListener(this);
		tvMomentDetailContent.setOnLongClickListener(this);
	}

	/**
	 * Inflates a detached comment row and rebinds the row fields to it; updataView calls it once
	 * for each comment so that every row is a new view.
	 */
	public void initSubView() {
		subCommentsView = LayoutInflater.from(this).inflate(R.layout.sub_comments, null);
		tvAnswer = (TextView) subCommentsView.findViewById(R.id.tvanswer);
		name_comments_left = (TextView) subCommentsView.findViewById(R.id.tv_name1);
		name_comments_right = (TextView) subCommentsView.findViewById(R.id.tv_name2);
		comments_content = (TextView) subCommentsView.findViewById(R.id.tv_comments_content);
		tvColon = (TextView) subCommentsView.findViewById(R.id.tv_colon);
		layout_comment = (LinearLayout) subCommentsView.findViewById(R.id.layout_comment);
		layout_comment.setBackgroundResource(R.drawable.selector_moment_comment);
	}

	/**
	 * Rebuilds the whole screen from the moment; it runs on first load and again after each
	 * comment change, so every step resets what it shows.
	 */
	public void updataView(final GCMoments gm) {
		llDetailComment.setTag(gm); // 给评论按钮传值
		if (!TextUtils.isEmpty(gm.getReceiverName())) {
			// Receiver names are joined by "|||"; empty pieces are dropped, so "A|||B|||" gives
			// [A, B].
			String[] issueRange = gm.getReceiverName().split("\\|\\|\\|");
			final ArrayList<String> listIssueRange = new ArrayList<String>();
			for (String str : issueRange) {
				if(!TextUtils.isEmpty(str)) {
					listIssueRange.add(str);
				}
			}
			iButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					View view = View.inflate(MomentDetailActivity.this, R.layout.issuerange_listview, null);
					ListView lv = (ListView) view.findViewById(R.id.listview_issuerange);
					showIssueRangeAdpter = new ShowIssueRangeAdpter(MomentDetailActivity.this, listIssueRange);
					lv.setAdapter(showIssueRangeAdpter);
					AlertDialog.Builder builder = new AlertDialog.Builder(MomentDetailActivity.this);
					Dialog dialog = builder.setView(view).show();
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					// Allows about 30dp per name plus one row; with 3 names that is 120dp, and the
					// dialog is capped at a third of the screen height only when this estimate is
					// larger.
					int withView = SystemUtils.dipToPixel(MomentDetailActivity.this, 30) * (listIssueRange.size() + 1);
					if (withView > XApplication.getScreenHeight() / 3) {
						lp.height = XApplication.getScreenHeight() / 3;
						dialog.getWindow().setAttributes(lp);
					}
				}
			});
		}
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(this, gm.getUserId(), gm.getUserName(), null, ivMomentsDetailAvatar,
				false);
		tvMomentDetailsName.setText(gm.getUserName());
		tvMomentDetailTime.setText(DateUtils.timeLogic(gm.getReleaseTime()));
		StringBuffer stringbuffer = new StringBuffer();
		int lineCount = 0;
		// lineCount ends up as the total number of newlines; the buffer keeps characters until the
		// 8th newline, which is itself not appended, so it holds the first eight lines.
		int i = 0;
		for (int position = 1; i < gm.getContent().length(); i++, position++) {
			char c = gm.getContent().charAt(i);
			if (c == '\n')
				lineCount++;
			if (lineCount < 8)
				stringbuffer.append(c);
		}
		String contentStr;
		// Only text of at most 150 chars with fewer than 8 newlines is shown whole with no expand link.
		// When the text is too long, the length cut below wins over the line cut.
		if (gm.getContent().length() <= maxlength && lineCount < 8) {
			tvMomentDetailContentPlus.setVisibility(View.GONE);
			contentStr = gm.getContent();
		} else {
			tvMomentDetailContentPlus.setVisibility(View.VISIBLE);
			if (gm.getContent().length() > maxlength) { // 内容字数超过设定值,就截断前
														// maxlength 个字符
				contentStr = gm.getContent().substring(0, maxlength);
				// If a '[' falls within the last four characters of the 150-character cut (index
				// 146 to 149), the text from that '[' on is dropped; a '[' at 147 leaves 147
				// characters before "...." is added.
				if (contentStr.lastIndexOf("[") > contentStr.length() - 5) {
					contentStr = contentStr.substring(0, contentStr.lastIndexOf("["));
				}
				contentStr = contentStr + "....";
			} else {
				// Reached only for short text with 8 or more newlines: for 100 characters over 10
				// lines, the first eight lines are shown.
				contentStr = stringbuffer.toString();
			}
			// The expand link shows the untruncated content and then hides itself; short content
			// never gets this listener.
			tvMomentDetailContentPlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String fullContent = gm.getContent();
					tvMomentDetailContent.setText(ExpressionCoding.spanMessage(v.getContext(), fullContent, 0));
					v.setVisibility(View.GONE);
				}
			});
		}
		tvMomentDetailContent.setText(ExpressionCoding.spanMessage(tvMomentDetailContent.getContext(), contentStr, 0));
		// Photo names are comma separated, and each gets the moment-photo base URL and "/" as a
		// prefix; "a.jpg,,b.jpg" gives two URLs.
		String[] photoUrl = gm.getPicUrlString().split(",");
		listPhotoUrl = new ArrayList<String>();
		for (String str : photoUrl) {
			if(!TextUtils.isEmpty(str)){
				listPhotoUrl.add(GCApplication.getMomentPhotoUrl() + "/" + str);
			}
		}
		if (listPhotoUrl.size() > 0) {
			momentDetailPhotoAdapter = new MomentDetailPhotoAdapter(this, listPhotoUrl);
			gridViewMomentDetailPhoto.setVisibility(View.VISIBLE);
			gridViewMomentDetailPhoto.setAdapter(momentDetailPhotoAdapter);
		} else {
			gridViewMomentDetailPhoto.setVisibility(View.GONE);
		}
		// The delete control is shown only for the local user's own moments, and its tag gives
		// onClick the moment to delete.
		if (gm.getUserId().equals(GCApplication.getLocalUser())) {
			layoutDetailDeleteMoment.setVisibility(View.VISIBLE);
			layoutDetailDeleteMoment.setOnClickListener(this);
			layoutDetailDeleteMoment.setTag(gm);
		} else {
			layoutDetailDeleteMoment.setVisibility(View.GONE);
		}

		// Old comment rows are removed first so that repeated calls do not stack duplicates.
		layoutDetailComments.removeAllViews();
		StringBuilder sb = new StringBuilder();
		boolean hasMinePrise = false;
		boolean hasPrise = false;
		// The moment tag makes a tap mean "praise"; if the user's own active praise is found
		// below, the tag is replaced by that comment so a tap cancels it instead.
		llDetailPraise.setTag(gm); // 给赞赋予默认值对应的评论实体
		if (gm.getComments() != null && gm.getComments().size() > 0) { // 说明此条说说有评论
			layoutDetailComment.setVisibility(View.VISIBLE);
			for (int i1 = 0; i1 < gm.getComments().size(); i1++) {
				// Type 2 is a praise, type 1 a plain comment and type 3 a reply; only records with
				// state 1 are shown or counted.
				if (gm.getComments().get(i1).getCommentType() == 2) { // 赞评论
					if (gm.getComments().get(i1).getState() == 1) { // 去除赞评论里面状态为0的记录
						// Only the first praise by the local user is used as the tag for
						// cancelling.
						if (!hasMinePrise && gm.getComments().get(i1).getFrom_userid().equals(GCApplication.getLocalUser())) {
							hasMinePrise = true;
							GComment gcssComment = gm.getComments().get(i1);
							llDetailPraise.setTag(gcssComment);
						}
						hasPrise = true;
						// Each name is followed by a comma, and the trailing one is removed after
						// the loop, so "A,B," becomes "A,B".
						sb.append(gm.getComments().get(i1).getFrom_username() + ",");
					}
				} else if (gm.getComments().get(i1).getCommentType() == 3
						|| gm.getComments().get(i1).getCommentType() == 1) {// 普通评论或回复评论
					// A fresh row is inflated even for a comment whose state is not 1; that row is
					// simply never added.
					initSubView();
					if (gm.getComments().get(i1).getState() == 1) {
						layoutDetailComments.addView(subCommentsView);
						layout_comment.setOnClickListener(this);
						layout_comment.setOnLongClickListener(this);
						name_comments_left.setVisibility(View.VISIBLE);
						comments_content.setVisibility(View.VISIBLE);
						tvColon.setVisibility(View.VISIBLE);
						name_comments_left.setText(gm.getComments().get(i1).getFrom_username());
						// Reply rows also show the target name and the answer word; plain rows
						// keep the layout's defaults for those two views.
						if (gm.getComments().get(i1).getCommentType() == 3) {
							name_comments_right.setText(gm.getComments().get(i1).getTo_username());
							name_comments_right.setVisibility(View.VISIBLE);
							tvAnswer.setVisibility(View.VISIBLE);
						}
						// The tag gives onClick and onLongClick the comment behind this row.
						layout_comment.setTag(gm.getComments().get(i1));
						comments_content.setText(ExpressionCoding.spanMessage(comments_content.getContext(),
								gm.getComments().get(i1).getContent(), 0));
					}
				}

			}
			// The praise button's label is what onClick compares to choose between praising and
			// cancelling, so it must match the tag set above.
			if (hasMinePrise) {
				tvPraise.setText(getResources().getString(R.string.cancel));
				ivPraise.setBackgroundResource(R.drawable.praise_click);
			} else {
				tvPraise.setText(getResources().getString(R.string.primse));
				ivPraise.setBackgroundResource(R.drawable.praise_normal);
			}

			layoutDetailShowLike.setVisibility(hasPrise ? View.VISIBLE : View.GONE);
			if (!TextUtils.isEmpty(sb))
				sb.deleteCharAt(sb.length() - 1);
			tvDetailPraiseName.setText(sb.toString());
			tvDetailPraiseName.setTextSize(14.0f);
		} else {
			layoutDetailComment.setVisibility(View.GONE);
			tvPraise.setText(getResources().getString(R.string.primse));
			ivPraise.setBackgroundResource(R.drawable.praise_normal);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looks up the screen views again and inflates a new detached row each time the activity
		// resumes.
		initView();
		initSubView();
	}

	/**
	 * Stores the moment id under "momentId", the key that onCreate reads to request the detail.
	 */
	public static void launch(Context activity, String messageId) {
		Intent intent = new Intent(activity, MomentDetailActivity.class);
		intent.putExtra("momentId", messageId);
		activity.startActivity(intent);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.IM_MsgDetailInfoEnd) { // 获取单条详情回调后处理数据
			// A null moment means the detail could not be loaded; the action controls are hidden
			// and a toast is shown instead of drawing.
			gcMoments = (GCMoments) event.getParamAtIndex(0);
			if (gcMoments == null) { // gcMoments为null,说明开始执行事物时该帖子已被删除。
				iButton.setVisibility(View.GONE);
				layoutDetailDeleteMoment.setVisibility(View.GONE);
				llDetailComment.setVisibility(View.GONE);
				llDetailPraise.setVisibility(View.GONE);
				tvMomentDetailContentPlus.setVisibility(View.GONE);
				mToastManager.show("获取详情失败，该帖子可能已被删除");
			} else {
				updataView(gcMoments);
			}
		} else if (code == EventCode.DB_SaveComments) { // 刷新comment回调
			// Parameter 0 is the saved comment and parameter 1 the moment's new timestamp, which
			// is applied only when positive.
			GComment gcNew = (GComment) event.getParamAtIndex(0);
			Long momentTimeStemp = (Long) event.getParamAtIndex(1);
			// The comment's moment id is numeric and the moment id is a string, so the number is
			// turned into text for the match; comments for other moments are ignored.
			if (gcMoments != null && gcMoments.getId().equals(gcNew.getM_id() + "")) {
				if (momentTimeStemp > 0)
					gcMoments.setTimestemp(momentTimeStemp);
				gcMoments.addComment(gcNew); // 添加评论
				// Writes the changed moment back to the cache before redrawing, so both stay in
				// step.
				mEventManager.pushEvent(EventCode.DB_SaveMoments, gcMoments); // 添加完评论后同步缓存记录
				updataView(gcMoments);
			}
		} else if (code == EventCode.DB_DeleteComments) { // 刷新comment回调
			// Parameter 1 is the deleted comment's id as text, parsed to int for the lookup, and
			// parameter 3 is the new timestamp.
			String ctsId = (String) event.getParamAtIndex(1);
			Long momentTimeStemp = (Long) event.getParamAtIndex(3);
			if (gcMoments != null) {
				if (momentTimeStemp > 0)
					gcMoments.setTimestemp(momentTimeStemp);
				gcMoments.removeComment(gcMoments.getCommentById(Integer.parseInt(ctsId))); // 删除评论
				mEventManager.pushEvent(EventCode.DB_SaveMoments, gcMoments);
				updataView(gcMoments);
			}
		} else if (code == EventCode.DB_DeleteMoments) {
			// Deleting the moment closes the detail screen.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The view's tag decides which of the two values is set; this local gcMoments hides the
		// field of the same name within this method.
		GComment gcomment = null;
		GCMoments gcMoments = null;
		if (v.getTag() instanceof GComment) {
			gcomment = (GComment) v.getTag();
		} else if (v.getTag() instanceof GCMoments) {
			gcMoments = (GCMoments) v.getTag();
		}
		switch (v.getId()) {
		case R.id.ll_delete:
			// Keeps the moment for the dialog's button callback, which does not get the view.
			mgGcMoments = gcMoments;
			// The id is generated once, so later taps show the same dialog id.
			if (mDeleteMoment == 0)
				mDeleteMoment = generateDialogId();
			showDialog(mDeleteMoment);
			break;
		case R.id.ll_praise:
			// The label decides the action; gcMoments is non-null only when the tag is still the
			// moment, meaning no own praise was found.
			if (getResources().getString(R.string.primse).equals(tvPraise.getText().toString())) {
				if (gcMoments != null) {
					mEventManager.pushEvent(EventCode.IM_Praise, GCApplication.getLocalUser(), gcMoments.getId());
				}
			} else {
				if (getResources().getString(R.string.cancel).equals(tvPraise.getText().toString())) {
					// Here the tag is the user's own praise comment, which is sent for deletion.
					mEventManager.pushEvent(EventCode.IM_DeleteComment, gcomment);
				}
			}
			break;
		case R.id.ll_comment:
			// The tag is null until updataView has run, so taps before the detail loads do
			// nothing.
			if (v.getTag() != null) {
				if (gcmomentChatEditView == null) {
					// The edit view is looked up on first use and then reused.
					gcmomentChatEditView = (GCmomentChatEditView) findViewById(R.id.gcmomentChatEditView);
				}
				gcmomentChatEditView.setVisibility(View.VISIBLE);
				gcmomentChatEditView.setInputEditHint("");
				gcmomentChatEditView.showInputMethod();
				gcmomentChatEditView.setOnEditListener(this);
				// Drafts a plain comment (type 1) to the moment's author; the text is added later
				// in onSendComment.
				mGcomment = new GComment(0);
				mGcomment.setFrom_userid(GCApplication.getLocalUser());
				mGcomment.setFrom_username(
						(String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", ""));
				mGcomment.setTo_userid(gcMoments.getUserId());
				mGcomment.setTo_username(gcMoments.getUserName());
				mGcomment.setM_id(Integer.parseInt(gcMoments.getId()));
				mGcomment.setIsfromself(true);
				mGcomment.setIsReaded(true);
				mGcomment.setCommentType(1);
			}
			break;
		case R.id.layout_comment:
			if (gcmomentChatEditView == null) {
				gcmomentChatEditView = (GCmomentChatEditView) findViewById(R.id.gcmomentChatEditView);
			}
			gcmomentChatEditView.setVisibility(View.VISIBLE);
			gcmomentChatEditView.showInputMethod();
			gcmomentChatEditView.setOnEditListener(this);
			mGcomment = new GComment(0);
			mGcomment.setFrom_userid(GCApplication.getLocalUser());
			mGcomment.setTo_userid(gcomment.getFrom_userid());
			mGcomment.setTo_username(gcomment.getFrom_username());
			mGcomment.setM_id(gcomment.getM_id());
			mGcomment.setIsfromself(true);
			mGcomment.setIsReaded(true);
			mGcomment.setFrom_username((String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename",
					GCApplication.getLocalUser()));
			// Tapping one's own comment drafts a plain comment with no hint; tapping someone
			// else's drafts a reply (type 3) with a "reply name" hint.
			if (GCApplication.getLocalUser().equals(gcomment.getFrom_userid())) {
				mGcomment.setCommentType(1);
				gcmomentChatEditView.setInputEditHint("");
			} else {

				mGcomment.setCommentType(3);
				gcmomentChatEditView.setInputEditHint(getString(R.string.comment_replay) + " " + gcomment.getFrom_username());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Builds only the delete confirmation here; both of its buttons go to onClick(DialogInterface,
	 * int).
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		if (id == mDeleteMoment) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_delete).setPositiveButton(R.string.delete, this).setNegativeButton(R.string.cancel,
					this);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	/**
	 * Moment waiting for delete confirmation; set in onClick just before the dialog is shown.
	 */
	private GCMoments mgGcMoments;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Confirming sends the delete request; the screen closes later, on DB_DeleteMoments.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			mEventManager.pushEvent(EventCode.IM_DeleteMoment, mgGcMoments);
		} else {
			dismissDialog(mDeleteMoment);
		}
	}

	@Override
	public void onSendComment(CharSequence s) {
		// Hides the edit view and keyboard before publishing; mGcomment must already have been
		// drafted by a tap in onClick.
		if (gcmomentChatEditView != null) {
			gcmomentChatEditView.hideAllPullUpView(true);
			gcmomentChatEditView.hideInputMethod();
			gcmomentChatEditView.setVisibility(View.GONE);
		}
		mGcomment.setContent(String.valueOf(s));
		// The saved comment comes back through DB_SaveComments, which adds it and redraws.
		mEventManager.pushEvent(EventCode.IM_PublishComment, mGcomment);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("");
		// Resetting the flag here means any later context menu shows Delete unless another long
		// press on the text sets it again.
		if (ifonlyshowwcopy) {
			menu.add(0, MENUID_COPY, 0, R.string.copy);
			ifonlyshowwcopy = false;
		} else {
			menu.add(0, MENUID_DELETE, 0, R.string.delete);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENUID_DELETE) {
			// mPressedComment was set in onLongClick to the pressed comment.
			mEventManager.pushEvent(EventCode.IM_DeleteComment, mPressedComment);
		} else if (id == MENUID_COPY) {
			SystemUtils.copyToClipBoard(this, copyContent);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Always returns true, so each long press is consumed and no click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.tvMomentDetailContent:
			ifonlyshowwcopy = true;
			registerForContextMenu(tvMomentDetailContent);
			openContextMenu(tvMomentDetailContent);
			// The menu item is chosen only after this method returns, so the text is in place
			// before Copy can use it.
			copyContent = tvMomentDetailContent.getText().toString();
			break;
		case R.id.layout_comment:
			GComment gm = (GComment) v.getTag();
			mPressedComment = gm;
			// The delete menu opens only for comments written by the local user; long presses on
			// other comments do nothing.
			if (mPressedComment.getFrom_userid().equals(GCApplication.getLocalUser())) {
				if (v instanceof LinearLayout) {
					LinearLayout lv = (LinearLayout) v;
					registerForContextMenu(lv);
					openContextMenu(lv);
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

}
