/*
 * Renders group rows for search and listing screens. showSearchContent sets the matched text, key,
 * time, count, divider flag and member list, which every row shares. onUpdateView loads the avatar
 * and highlights the key in the group name. It then fills the second line from matched content or
 * a matching member's name, followed by a record count and the group's size. Later checks
 * overwrite views set by earlier ones, so their order decides what shows.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.StringUitls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdbGroupAdapter extends AdbAdapter<Group> {

	public AdbGroupAdapter(Context context) {
        super(context);
    }

	protected String mContent;
	protected int mCount;
	protected long mSearchTime;
	protected List<User> members;
	public void showSearchContent(String content,String key,long searchTime,int count,boolean isShowLine,List<User> member){
		mContent = content;
		mKey = key;
		mSearchTime = searchTime;
		mCount = count;
		mIsShowLine = isShowLine;
        members = member;
	}
    protected String mKey = "";
    protected boolean mIsShowLine = true;
    protected String firstKey = "";
    /**
     * This is set only when the key contains a space, so for a single-word key it keeps whatever
     * value the last multi-word pass left.
     */
    private boolean isContainsAllWords = false;
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM月dd日 HH:mm",Locale.getDefault());
	@Override
    protected void onUpdateView(ViewHolder viewHolder, int pos) {
       Group g = (Group) getItem(pos);
        // A new presenter is created for every bound row.
        AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
        avatarHttpPresenter.displayAvatarWithRefreshGroup(mContext, g.getId(), viewHolder.mImageViewAvatar, false);
        if(!TextUtils.isEmpty(mKey)){
        	viewHolder.mTextViewName.setTextColor(mContext.getResources().getColor(R.color.search_black));
        	viewHolder.mTextViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        
        // A multi-word key highlights only its first word, and only when the group name contains
        // every word, ignoring case; otherwise the whole key is searched and highlighted. For
        // example, key "dev team" on "Dev Team A" highlights "dev".
        if(!TextUtils.isEmpty(mKey) && mKey.contains(" ")){
                String[] split = mKey.split(" ");
                firstKey = split[0];
                isContainsAllWords = true;
                for (String s : split) {
                    if (!g.getName().toLowerCase().contains(s.toLowerCase())){
                        isContainsAllWords = false;
                        break;
                    }
                }
        } else
            firstKey = mKey;
            String newKey = firstKey;
            if (!isContainsAllWords){
                newKey = mKey;
            }
			String subName = "";
			// If the key first appears at index 10 or later, the name snippet starts there after
			// "..."; any snippet over 19 characters is cut to 19 plus "...".
			int beginIndexName = g.getName().toLowerCase().indexOf(newKey.toLowerCase());
			if (beginIndexName >= 10) {
				subName = "..."+g.getName().substring(beginIndexName);
				if(g.getName().substring(beginIndexName).length()>19){
					subName = subName.substring(0, 19);
					subName = subName+"...";
				}
			} else {
				subName = g.getName();
				if (g.getName().length() > 19) {
					subName = subName.substring(0, 19);
					subName = subName + "...";
				}
			}
            viewHolder.mTextViewName.setText(Html.fromHtml(StringUitls.getColorText(newKey, subName)));
	     if(mIsShowLine){
	    	 viewHolder.mViewLine.setVisibility(View.VISIBLE);
	     }else{
	    	 viewHolder.mViewLine.setVisibility(View.GONE);
	     }
        // With matched content, the content snippet is cut around firstKey by the same 10/19 rule
        // and the search time is shown. The highlighted name is then replaced by plain text cut to
        // 11 characters plus "...". Both branches of the key check do the same, so a 15-character
        // name shows its first 11 characters and "...".
        if(!TextUtils.isEmpty(mContent)){
        	viewHolder.mTextViewDepart.setVisibility(View.GONE);
        	viewHolder.mViewInfo.setVisibility(View.GONE);
        	viewHolder.mSearchContent.setVisibility(View.VISIBLE);
              String s = "";
			int beginIndex = mContent.toLowerCase().indexOf(firstKey.toLowerCase());
			if (beginIndex >= 10) {
				s = "..."+mContent.substring(beginIndex);
				if(mContent.substring(beginIndex).length()>19){
					s = s.substring(0, 19);
					s = s+"...";
				}
			} else {
				s = mContent;
				if (mContent.length() > 19) {
					s = s.substring(0, 19);
					s = s + "...";
				}
			}
        	viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(firstKey, s)));
			viewHolder.mViewSearchTime.setVisibility(View.VISIBLE);
            String name ="";
			Date date = new Date(mSearchTime);
			viewHolder.mViewSearchTime.setText(TIME_FORMAT.format(date));
        	if(!TextUtils.isEmpty(mKey)){
                name =g.getName();
				if (g.getName().length() > 11) {
					name = name.substring(0, 11);
					name = name + "...";
				}
            viewHolder.mTextViewName.setText(name);
        	}else {
            name = g.getName();
				if (g.getName().length() > 11) {
					name = name.substring(0, 11);
					name = name + "...";
				}
            viewHolder.mTextViewName.setText(name);
        }

		}else if (members != null && members.size() > 0){
            String name = "";
            for (User member : members) {
                if (g.getId().equals(member.getTag())){
                    name = member.getName();
                    break;
                }
            }
            if (!TextUtils.isEmpty(name)){
                viewHolder.mTextViewDepart.setVisibility(View.GONE);
                viewHolder.mSearchContent.setVisibility(View.VISIBLE);
                String s = "成员包含:" + name;
                viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(firstKey, s)));
            }
        }
        // A positive count replaces the second line with the count and a phrase quoting the full
        // key, and shortens the name to 11 characters. This overrides any text set by the content
        // or member branches.
        if (mCount>0){
        	viewHolder.mTextViewDepart.setVisibility(View.GONE);
        	viewHolder.mViewInfo.setVisibility(View.GONE);
        	viewHolder.mSearchCount.setVisibility(View.VISIBLE);
        	viewHolder.mSearchCount.setText(Integer.toString(mCount));
            String name = g.getName();
			if (g.getName().length() > 11) {
				name = name.substring(0, 11);
				name = name + "...";
			}
            viewHolder.mTextViewName.setText(name);
        	String s = "条与\""+mKey+"\"有关的记录";
        	viewHolder.mSearchContent.setVisibility(View.VISIBLE);
        	viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(mKey, s)));
        }
        // Per-group flags apply last: the info view can be hidden, and the size line uses
        // getGroupCount, falling back to getUserCount when that is empty, giving for example
        // "12人".
        if (g.isHideInfoView()){
        	viewHolder.mViewInfo.setVisibility(View.GONE);
        }
        if (g.isShowSize()){
        	viewHolder.mSearchContent.setVisibility(View.VISIBLE);
        	String count = g.getGroupCount();
        	if (TextUtils.isEmpty(count)){
        		count = g.getUserCount();
			}
        	viewHolder.mSearchContent.setText(count+"人");
        }
    }
	
}
