/*
 * Renders channel search results through AdbAdapter's view-holder hooks. onSetViewHolder sets the
 * starting visibilities, and onUpdateView then fills each row from the constructor's search
 * content, keyword, time and match count. The content is cut into a short snippet around the first
 * word of the keyword, and Html.fromHtml with StringUitls.getColorText highlights the keyword in
 * it.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.SearchChannel;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.StringUitls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChannelAdapter extends AdbAdapter<SearchChannel>{
	  private static final SimpleDateFormat TIME_FORMAT
      = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
	
	protected String mKey = "";
	protected String mResult = "";
	protected boolean mAvatarCanClick = false;
	protected boolean mShowResult = false;   //显示结果
	protected SearchChannel sc;  //数据模型 用于单属性递交显示
	protected String mContent = "";   //订阅号消息搜索内容
	protected String mResultKey = "";   //搜索成员功能后，按关键字查找
	protected String name = "";
	protected String firstKey = "";
	protected long mSearchTime;
	protected int mCount;
	public ChannelAdapter(Context context,String mContent,String mKey,long mSearchTime,int mCount) { //此构造函数，对应订阅号消息搜索
		super(context);
		this.mContent = mContent;
		this.mKey = mKey;
		this.mSearchTime = mSearchTime;
		this.mCount = mCount;
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, int pos) {
		// sc, name and firstKey are fields, so each call overwrites them with the current row's
		// values.
		sc = (SearchChannel) getItem(pos);
		name = sc.getName();
		// A name equal to the id is replaced with the user name loaded for that id.
		if(sc.getId().equals(name)){
			name = GCUserBaseInfoProvider.getInstance().loadUserName(sc.getId());
		}
		viewHolder.mTextViewName.setText(name);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefreshChannel(mContext, sc.getId(),viewHolder.mImageViewAvatar, false);
		String firstContent;
		// Only the first space-separated word of the keyword is used to place and highlight the
		// snippet.
		if(!TextUtils.isEmpty(mKey) && mKey.contains(" ")){
			firstKey = mKey.split(" ")[0];
		}else{
			firstKey = mKey;
		}
		if(!TextUtils.isEmpty(mContent)){   //若搜索内容不为空，则为新界面
			viewHolder.mTextViewDepart.setVisibility(View.GONE);
			viewHolder.mSearchContent.setVisibility(View.VISIBLE);
			// If the match starts at index 10 or later, the snippet starts at the match with "..."
			// in front. The cut to 19 characters includes that prefix. For a match at 12 in 40
			// characters, the 28-character tail becomes "..." plus 16 characters plus "...". A
			// missing match (-1) or an early one falls to the else branch.
			if(mContent.toLowerCase().indexOf(firstKey.toLowerCase())>=10){  //若匹配字符串的索引值大于等于10，则从...+匹配字符串开始显示
				firstContent = "..."+mContent.substring(mContent.toLowerCase().indexOf(firstKey.toLowerCase()));
				if(mContent.substring(mContent.toLowerCase().indexOf(firstKey.toLowerCase())).length()>19){
					firstContent = firstContent.substring(0, 19)+"...";
				}
			}else{
				firstContent = mContent;
				if(firstContent.length()>19){
					firstContent = firstContent.substring(0, 19)+"...";
				}
			}
			viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(firstKey, firstContent)));   //设置关键字红色
			viewHolder.mViewInfo.setVisibility(View.GONE);
			viewHolder.mViewSearchTime.setVisibility(View.VISIBLE);
			Date date = new Date(mSearchTime);
			viewHolder.mViewSearchTime.setText(TIME_FORMAT.format(date));
			// In the content layout, names longer than 11 characters are cut to 11 plus "...".
			if(name.length()>11){
				name = name.substring(0, 11)+"...";
			}
			viewHolder.mTextViewName.setText(name);
		}
		if(!TextUtils.isEmpty(mKey)){   //各个传参内容不一时，需要改变的公共属性
			viewHolder.mTextViewName.setTextColor(mContext.getResources().getColor(R.color.search_black));
			viewHolder.mTextViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			viewHolder.mTextViewDepart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		}
		if(mAvatarCanClick){
			if(TextUtils.isEmpty(mKey)){
				viewHolder.mTextViewName.setText(Html.fromHtml(StringUitls
						.getColorText(TextUtils.isEmpty(mResultKey) ? mKey:mResultKey, name)));}
		}
		 // A positive count hides the department line and shows the count, with a line saying how
		 // many records relate to the keyword, in which the keyword is highlighted.
		 if(mCount>0){
			viewHolder.mTextViewDepart.setVisibility(View.GONE);
			viewHolder.mSearchCount.setVisibility(View.VISIBLE);
			viewHolder.mSearchCount.setText(Integer.toString(mCount));
			String tips = "条与\""+mKey+"\"有关的记录";
			viewHolder.mSearchContent.setVisibility(View.VISIBLE);
			viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(mKey, tips)));
		}
		if(mShowResult){
			viewHolder.mSearchResult.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(mResult)){
				viewHolder.mSearchResult.setText(Html
						.fromHtml(StringUitls.getColorText(mResultKey,mResult)));
					}
				}
		}

	/**
	 * Each new holder starts with the department line visible and the info view hidden.
	 * onUpdateView may hide the department line later.
	 */
	@Override
	protected void onSetViewHolder(ViewHolder viewHolder,View convertView) {
		super.onSetViewHolder(viewHolder, convertView);
		viewHolder.mTextViewDepart.setVisibility(View.VISIBLE);
		viewHolder.mViewInfo.setVisibility(View.GONE);
	}


}
