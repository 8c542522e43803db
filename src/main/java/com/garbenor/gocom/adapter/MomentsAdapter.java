/*
 * Binds a list of GCMoments to rows of a moments feed. Each row shows the poster's avatar, name
 * and time, and the text cut to 150 characters or 8 lines with a control that expands it. It also
 * shows a photo grid, a publish-range dialog, praise names, and one inflated sub_comments view per
 * comment. getView inflates or reuses a row, looks up its child views into the ViewHolder, and
 * fills them from the moment. It then tags the clickable children with an object under the
 * R.string.momentsView key. Clicks and long clicks on those children all come back to this
 * adapter, which passes the tag, the view id and the view to the listeners set by the owner.
 */
package com.garbenor.gocom.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentActivity;
import com.garbenor.gocom.im.GCMoments;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;

public class MomentsAdapter extends SetBaseAdapter<GCMoments> implements View.OnClickListener,View.OnLongClickListener
{
	/**
	 * Receives the object stored under the R.string.momentsView tag of the long-pressed view, with
	 * that view's id so the caller can tell which child was pressed.
	 */
	public interface OnChildViewLongClickListener{
		void onChildViewLongClicked(Object tag,int viewId,View view);
	}
	
	private OnChildViewLongClickListener mOnChildViewLongClickListener;
	
	/**
	 * Same contract as the long-click interface: the tag is a GCMoments for row-level views and a
	 * GComment for a comment row or for the local user's own praise.
	 */
	public interface OnChildViewClickListener {
		void onChildViewClicked(Object tag,int viewId,View view);
	}
	
	private OnChildViewClickListener mOnChildViewClickListener;
	
	/**
	 * Holds only the most recently inflated sub_comments view; initSubView replaces it once per
	 * comment, and onUpdateView adds each one to the container right after it is inflated.
	 */
	private View subCommentsView;
	private SharedPreferences sp;
	/**
	 * Character limit for collapsed moment text; longer text is cut to this many characters and
	 * shown with the expand control.
	 */
	private int maxlength = 150;
	private DynamicShowPhotoAdapter dynamicShowPhotoAdapter;
	private ShowIssueRangeAdpter showIssueRangeAdpter;
	
	/**
	 * List.set replaces the entry in place, so location must already exist in the list; the list
	 * is then redrawn.
	 */
	public void replaceItem(int location,GCMoments gc)
	{
		mListObject.set(location, gc);
		notifyDataSetChanged();
	}
	
	/**
	 * Both branches put the moment at index 0, so the newest moment is shown at the top.
	 */
	public void addItemToFirst(GCMoments e){
		if (mListObject.size()>0) {
			mListObject.add(0, e);
		} else {
			mListObject.add(e);
		}
		this.notifyDataSetChanged();
	}
	
	protected Context mContext;
	private LayoutInflater inflater;

	public MomentsAdapter(Context context)
	{
		mContext = context;
		sp = XApplication.getApplication().getSharedPreferences(
				"Gocom", Context.MODE_PRIVATE);
	}
	
	public void setOnChildViewLongClickListener(OnChildViewLongClickListener l){
		mOnChildViewLongClickListener = l;
	}
	
	public void setOnChildViewClickListener(OnChildViewClickListener l){
		mOnChildViewClickListener = l;
	}
	
	/**
	 * The child views are looked up again on every call, even for a recycled row. The comment-row
	 * fields are not reset by that lookup, so they still point at the last sub_comments views
	 * inflated for this holder, or are null if none were. That is why the tags below are guarded
	 * by null checks.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		if(convertView == null){
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_moments, null);
			
			viewHolder = new ViewHolder();
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		onSetViewHolder(viewHolder, convertView);
		
		onUpdateView(viewHolder, position); 
		
		/*
		 * for OnClickListener
		 */
		Object obj = getItem(position);
		viewHolder.dynacmic_im.setTag(R.string.momentsView, obj);
		viewHolder.dynacmic_name.setTag(R.string.momentsView, obj);
		if (viewHolder.mGridView!=null) {
			viewHolder.mGridView.setTag(R.string.momentsView, obj);
		} 
		if (viewHolder.name_comments_left!=null) {
			viewHolder.name_comments_left.setTag(R.string.momentsView, obj);
		} 
		if (viewHolder.name_comments_right!=null) {
			viewHolder.name_comments_right.setTag(R.string.momentsView, obj);
		} 
		if (viewHolder.llComment!=null) {
			viewHolder.llComment.setTag(R.string.momentsView, obj);
		} 
		if (viewHolder.llDelete!=null) {
			viewHolder.llDelete.setTag(R.string.momentsView, obj);
		} 
		
		return convertView;
	}
	
	/**
	 * Inflates one new comment row and points the holder's comment fields at its views. Each call
	 * therefore makes those fields refer to the newest row only, and a caller must finish setting
	 * up that row before calling again.
	 */
	public void initSubView(ViewHolder viewHolder){
		LayoutInflater inflater = this.inflater;
		subCommentsView = LayoutInflater.from(mContext).inflate(R.layout.sub_comments, null);
		
		viewHolder.tvAnswer = (TextView) subCommentsView.findViewById(R.id.tvanswer);
		viewHolder.name_comments_left = (TextView) subCommentsView
				.findViewById(R.id.tv_name1);
		viewHolder.name_comments_right = (TextView) subCommentsView
				.findViewById(R.id.tv_name2);
		viewHolder.comments_content = (TextView) subCommentsView
				.findViewById(R.id.tv_comments_content);
		viewHolder.tvColon = (TextView) subCommentsView.findViewById(R.id.tv_colon);
		viewHolder.layout_comment = (LinearLayout) subCommentsView
				.findViewById(R.id.layout_comment);
		viewHolder.layout_comment.setBackgroundResource(R.drawable.selector_moment_comment);
		
		viewHolder.name_comments_left.setOnClickListener(this);
		viewHolder.name_comments_right.setOnClickListener(this);
	}
	
	protected void onSetViewHolder(ViewHolder viewHolder, View convertView){
		viewHolder.dynacmic_im = (ImageView) convertView.findViewById(R.id.iv_momentsavatar);
		viewHolder.dynacmic_name = (TextView) convertView.findViewById(R.id.tvMomentsName);
		viewHolder.dynacmic_range = (TextView) convertView.findViewById(R.id.tvMomentsRange);
		viewHolder.dynacmic_time = (TextView) convertView.findViewById(R.id.tvMomentsTime);
		viewHolder.dynacmic_content = (TextView) convertView.findViewById(R.id.tvMomentsContent);
		viewHolder.dynacmic_contentPlus = (TextView) convertView.findViewById(R.id.tvMomentsContentPlus);
		viewHolder.llComment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
		viewHolder.llComment.setOnClickListener(this);
		viewHolder.llPraise = (LinearLayout) convertView.findViewById(R.id.ll_praise);
		viewHolder.llPraise.setOnClickListener(this);
		viewHolder.tvPraise = (TextView) convertView.findViewById(R.id.tv_praise);
		viewHolder.ivPraise = (ImageView) convertView.findViewById(R.id.iv_praise);
		viewHolder.llDelete = (LinearLayout) convertView.findViewById(R.id.ll_delete);
		viewHolder.mGridView = (GridView) convertView.findViewById(R.id.gridViewMomentsPhoto);
		viewHolder.layoutPraise = (LinearLayout) convertView.findViewById(R.id.ll_praisenames);
		viewHolder.imPraise = (ImageView) convertView.findViewById(R.id.im_praise);
		viewHolder.tvPraiseName = (TextView) convertView.findViewById(R.id.tv_praise_name);
		viewHolder.ll_comments_container = (LinearLayout) convertView.findViewById(R.id.ll_comments_container);
		viewHolder.layoutPraiseNames = (LinearLayout) convertView.findViewById(R.id.ll_comments);
		viewHolder.iButton = (ImageButton) convertView.findViewById(R.id.ibtn_range);
		
		viewHolder.dynacmic_im.setOnClickListener(this);	
		viewHolder.dynacmic_name.setOnClickListener(this);
	}
	
	protected static class ViewHolder {
		ImageView dynacmic_im = null;// 头像
		TextView dynacmic_name = null;// 姓名
		TextView dynacmic_range = null;// 范围
		TextView dynacmic_time = null;// 发送时间
		TextView dynacmic_content = null;// 发送内容
		TextView dynacmic_contentPlus = null; // "全文"
		
		// 多人评论区，用于sub_comments.xml的inflater生成的多个评论的布局
		LinearLayout ll_comments_container = null;

		// 多个评论中的其中一条的视图变量
		LinearLayout layout_comment = null;
		TextView name_comments_left = null;
		TextView name_comments_right = null;
		TextView tvAnswer = null;
		TextView comments_content = null;
		TextView tvColon = null;
		
		GridView mGridView = null;// 动态九宫格控件
		// 此时刻的点赞名容器
		LinearLayout layoutPraise = null;
		ImageView imPraise = null;// 点赞图片
		TextView tvPraiseName = null;// 点赞名

		// 点赞、评论、删除功能
		View llPraise = null;// 点赞按钮容器
		ImageView ivPraise = null;// 点赞按钮点的图片
		TextView tvPraise = null;// 点赞两个字
		View llComment = null;// 评论按钮容器
		View llDelete = null;// 删除按钮容器

		LinearLayout layoutPraiseNames = null;// 点赞和评论人名字的容器
		
		ImageButton iButton = null;
		
		
	}

	private void onUpdateView(ViewHolder viewHolder,int pos){
		
		final GCMoments gm = (GCMoments) getItem(pos);
		
		// 显示动态配图
		if (!TextUtils.isEmpty(gm.getPicUrlString())) {
			final String[] photoUrl = gm.getPicUrlString().split(",");
			final ArrayList<String> listPhotoUrl = new ArrayList<String>();
			for (String str : photoUrl) {
				if (gm.getSendSuccess() && GCApplication.isIMConnectionSuccess()) {
					listPhotoUrl.add(GCApplication.getMomentPhotoUrl()+"/"+str);
				} else if (gm.getSendSuccess() && !GCApplication.isIMConnectionSuccess()) {
					listPhotoUrl.add(GCApplication.getLastMomentPhotoUrl()+"/"+str);
				} else {
					listPhotoUrl.add("file://" + str);
				}		
			}
			if (listPhotoUrl.size()>0) {
				dynamicShowPhotoAdapter = new DynamicShowPhotoAdapter(mContext,listPhotoUrl,viewHolder.mGridView);
				viewHolder.mGridView.setVisibility(View.VISIBLE);
				viewHolder.mGridView.setVerticalSpacing(2);
				viewHolder.mGridView.setHorizontalSpacing(2);
				viewHolder.mGridView.setAdapter(dynamicShowPhotoAdapter);
				
				// A tap on a photo opens the viewer at that index with the whole list of URLs,
				// using MomentActivity.momentActivity as the launching context.
				viewHolder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ShowChatPhotosActivity.launch(MomentActivity.momentActivity, position, listPhotoUrl.size(), listPhotoUrl, listPhotoUrl, false);
				}
				});
			} else {
				viewHolder.mGridView.setVisibility(View.GONE);
			}
		} else {
			viewHolder.mGridView.setVisibility(View.GONE);
		}

		
		// A new presenter is made for each bind; it loads the poster's avatar into the row's image
		// view by user id and name.
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(mContext, 
				gm.getUserId(), 
				gm.getUserName(),
				null, viewHolder.dynacmic_im,false);

		viewHolder.dynacmic_name.setText(gm.getUserName());// 显示姓名
		viewHolder.dynacmic_time.setText(DateUtils.timeLogic(gm.getReleaseTime()));// 显示动态发布时间
		
		if (TextUtils.isEmpty(gm.getContent())) {
			viewHolder.dynacmic_content.setVisibility(View.GONE);
			viewHolder.dynacmic_contentPlus.setVisibility(View.GONE);
		} else {
			viewHolder.dynacmic_content.setVisibility(View.VISIBLE);
			viewHolder.dynacmic_content.setOnLongClickListener(this);
			
			
			StringBuffer sb = new StringBuffer();

			int lineCount = 0;
			for (int i = 0, position = 1; i < gm.getContent().length(); i++, position++) {
				char c = gm.getContent().charAt(i);
				if (c == '\n') {
					lineCount++;
				}
				// 只保留前8行文字
				if (lineCount < 8) {
					sb.append(c);
				}
			}
			
			String contentStr = "";

			// Shown whole only when at most maxlength (150) long and with at most 7 newlines, i.e.
			// at most 8 lines.
			if (gm.getContent().length() <= maxlength && lineCount < 8) {
				viewHolder.dynacmic_contentPlus.setVisibility(View.GONE);// 控件中不需要出现全文字样

				contentStr = gm.getContent();
			} else {
				viewHolder.dynacmic_contentPlus.setVisibility(View.VISIBLE);// 控件中出现全文字样				
				// Over 150 characters, the first 150 are used whatever the line count. Otherwise
				// the text reached here only because it has 8 or more newlines, so the 8-line
				// buffer is used.
				if (gm.getContent().length() > maxlength) {
					contentStr = gm.getContent().substring(0, maxlength);
					// If a '[' falls in the last four characters of the cut, the text is cut again
					// before it. For example, with '[' at index 147 the text keeps 147 characters
					// before the dots are added.
					if ((contentStr.lastIndexOf("[")) > (contentStr.length()-5)) {
						contentStr = contentStr.substring(0, contentStr.lastIndexOf("["));
					}
					contentStr = contentStr + "....";
				} else {
					
					contentStr = sb.toString();
				}

				// The expand control puts the full text, passed through
				// ExpressionCoding.spanMessage, into the content view and hides itself.
				viewHolder.dynacmic_contentPlus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String fullContent = gm.getContent();
						viewHolder.dynacmic_content.setText(ExpressionCoding.spanMessage(v.getContext(), fullContent, 0));
						v.setVisibility(View.GONE);
					}
				});
			}
			
			
			viewHolder.dynacmic_content.setText(ExpressionCoding.spanMessage(
					viewHolder.dynacmic_content.getContext(), contentStr, 0));	
		}
		
		
		// 发布范围
		if (!TextUtils.isEmpty(gm.getReceiverName())) {
			// Publish-range names are separated by "|||", and empty pieces are dropped. For
			// example, "A|||B|||" gives the list [A, B].
			final String[] issueRange = gm.getReceiverName().split("\\|\\|\\|");
			final ArrayList<String> listIssueRange = new ArrayList<String>();
			
			for (String str : issueRange) {
				if (!TextUtils.isEmpty(str)) {
					listIssueRange.add(str);
				}
			}
			viewHolder.iButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					View view = View.inflate(mContext, R.layout.issuerange_listview, null);
					ListView lv = (ListView) view.findViewById(R.id.listview_issuerange);
					showIssueRangeAdpter = new ShowIssueRangeAdpter(mContext,listIssueRange);
					lv.setAdapter(showIssueRangeAdpter);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		            AlertDialog dialog = builder.setView(view).show();
		            
		           
		            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		            // The list height is estimated as 30dp per entry plus one extra. For example,
		            // if 30dp is 90px and there are 9 entries, the estimate is 900px; on a 1920px
		            // screen this exceeds the 800px cap, so the dialog height is set to 800.
		            int withView = SystemUtils.dipToPixel(mContext, 30)*(listIssueRange.size()+1); 
		            		            
		            //列表高大于屏幕高的5/12则设定高度为屏幕高的5/12
		            if (withView>XApplication.getScreenHeight()*5/12) {
		            	lp.height = XApplication.getScreenHeight()*5/12;
		            	dialog.getWindow().setAttributes(lp);
					}
				}
			});

		} else {
			// Clears a listener left by a recycled row, so a moment with no range opens no dialog.
			viewHolder.iButton.setOnClickListener(null);
		}
		
		// Only the local user's own moments get the delete control, and it is tagged with the
		// moment in getView.
		if (gm.getUserId().equals(GCApplication.getLocalUser())) {
			viewHolder.llDelete.setVisibility(View.VISIBLE);
			viewHolder.llDelete.setOnClickListener(this);
		} else {
			viewHolder.llDelete.setVisibility(View.GONE);
		}
		// Comment rows from the row's previous binding are removed before new ones are added, so a
		// recycled row never shows another moment's comments.
		viewHolder.ll_comments_container.removeAllViews();
		// Defaults the praise control's tag to the moment. If the local user's praise is found
		// below, the tag becomes that GComment, which lets a click handler tell "praise" from
		// "cancel praise".
		viewHolder.llPraise.setTag(R.string.momentsView, gm);
		// 显示点赞状态和点赞人名和评论人名和评论
		if (gm.getComments() != null && gm.getComments().size() > 0) {
			viewHolder.layoutPraiseNames.setVisibility(View.VISIBLE);
			boolean hasPrise = false,hasMePrise = false ;
			//获取点赞人名字的字符串
			StringBuilder sb = new StringBuilder();
			// Type 2 entries are praises and add names. Types 1 and 3 each inflate one comment
			// row, and type 3 also shows the replied-to name and the tvAnswer view. Type 1 leaves
			// those two views as the layout inflates them. Any other type is skipped.
			for (int i = 0; i < gm.getComments().size(); i++) {
				//点赞
				if (gm.getComments().get(i).getCommentType() == 2) {	
					if (!hasMePrise) {
						if (gm.getComments().get(i).getFrom_userid().equals(GCApplication.getLocalUser())) {
							hasMePrise = true;
							GComment gcssComment = gm.getComments().get(i);
							viewHolder.llPraise.setTag(R.string.momentsView, gcssComment);
						}
					}
					
					hasPrise = true;
					// A name is added, followed by a comma, only if the text so far does not
					// already list it as a whole name. The trailing comma is cut when the names are displayed.
					if (!("," + sb.toString()).contains("," + gm.getComments().get(i).getFrom_username() + ",")) {
						// For example, with "Ann,Bob," already built, the check looks for ",Bob,"
						// in ",Ann,Bob,", finds it, and adds nothing.
						sb.append(gm.getComments().get(i).getFrom_username()+",");	
					}
					//评论
				} else if (gm.getComments().get(i).getCommentType() == 3 || gm.getComments().get(i).getCommentType() == 1) {	
					
				
					initSubView(viewHolder);
					viewHolder.ll_comments_container.addView(subCommentsView);
					viewHolder.layout_comment.setOnClickListener(this);
					viewHolder.layout_comment.setOnLongClickListener(this);

					viewHolder.name_comments_left.setVisibility(View.VISIBLE);
					viewHolder.comments_content.setVisibility(View.VISIBLE);
					viewHolder.tvColon.setVisibility(View.VISIBLE);

					viewHolder.name_comments_left.setText(gm.getComments().get(i).getFrom_username());
					if (gm.getComments().get(i).getCommentType() == 3) {
						viewHolder.name_comments_right.setText(gm.getComments().get(i).getTo_username());
						viewHolder.name_comments_right.setVisibility(View.VISIBLE);
						viewHolder.tvAnswer.setVisibility(View.VISIBLE);
					}

					viewHolder.layout_comment.setTag(R.string.momentsView, gm.getComments().get(i));
					viewHolder.name_comments_left.setTag(R.string.momentsView, gm);
					viewHolder.name_comments_right.setTag(R.string.momentsView, gm);
					viewHolder.comments_content.setText(ExpressionCoding.spanMessage(viewHolder.comments_content.getContext(),gm.getComments().get(i).getContent(),0));
				}
			}

			//设置点赞状态，显示或者隐藏点赞人容器
			viewHolder.tvPraise.setText(mContext.getResources().getString(hasMePrise ? R.string.cancel : R.string.primse));
			viewHolder.ivPraise.setBackgroundResource(hasMePrise ?R.drawable.praise_click:R.drawable.praise_normal);
			
			// The names string always ends with a comma when hasPrise is true, so one character is
			// cut. For example, "Ann,Bob," is shown as "Ann,Bob".
			viewHolder.layoutPraise.setVisibility(hasPrise?View.VISIBLE:View.GONE);
			//显示点赞人
			viewHolder.tvPraiseName.setText(hasPrise?sb.substring(0, sb.length()-1):"");
		} else {
			viewHolder.layoutPraiseNames.setVisibility(View.GONE);
			viewHolder.tvPraise.setText(mContext.getResources().getString(R.string.primse));
			viewHolder.ivPraise.setBackgroundResource(R.drawable.praise_normal);
		}
		
		//没有发送成功的动态 点赞 评论  不可见
		if ( gm.getSendSuccess()) {
			// Praise and comment controls are shown only for moments whose send succeeded.
			viewHolder.llPraise.setVisibility(View.VISIBLE);
			viewHolder.llComment.setVisibility(View.VISIBLE);
		} else {
			viewHolder.llPraise.setVisibility(View.GONE);
			viewHolder.llComment.setVisibility(View.GONE);
		}
			
	}

	
	@Override
	public void onClick(View v) {
		// Every clickable child registered with this adapter lands here. Nothing happens if no
		// listener is set.
		if (mOnChildViewClickListener!=null) {
			mOnChildViewClickListener.onChildViewClicked(v.getTag(R.string.momentsView), v.getId(), v);
			
		}
		
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns true even when no listener is set, so the long press is always consumed and no
		// click follows it.
		if (mOnChildViewLongClickListener!=null) {
			mOnChildViewLongClickListener.onChildViewLongClicked(v.getTag(R.string.momentsView), v.getId(), v);
			
		}
		return true;
	}
	
}
