/*
 * Fills each user row of a search result list in onUpdateView, given a holder and a position. The
 * row first shows the user's avatar, name and duty. Search state set beforehand through
 * setSearchChatHistoryContent and setShowNumberResult then switches the row to a chat-history
 * snippet with its time, a count of matching records, or the contact detail that matched the key.
 * getLocalResult picks that detail from the user's vcard. The search state is held in fields
 * shared by all rows, so it must be set before the list is redrawn.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.VCardProvider;
import com.garbenor.utils.StringUitls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdbUserAdapter extends AdbAdapter<User>{

	protected String mKey = "";
	protected String mResult = "";
	protected boolean mShowResult = false;
	protected String mContent="";
	/**
	 * Shared by every row; it formats the record time as month, day, hour and minute.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM月dd日 HH:mm",Locale.getDefault());
	protected long mSearchTime;
	protected int mCount;
	/**
	 * user, name and firstKey are overwritten on each onUpdateView call and hold only the last row
	 * drawn.
	 */
	protected User user;
	protected String name = "";
	protected boolean mIsShowLine = true;
	protected String firstKey = "";
	public AdbUserAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Stores the chat-history search state read by every row. Non-empty content switches rows to
	 * snippet mode, and a positive count switches them to record-count mode. Nothing is redrawn
	 * here.
	 */
	public void setSearchChatHistoryContent(String content,long time,String key,int count,boolean isShowLine) {
		mKey = key;
		mContent = content;
		mSearchTime = time;
		mCount = count;
		mIsShowLine = isShowLine;
	}
	
	public void setShowNumberResult(boolean isShowResult,String sreconetent){
		mShowResult = isShowResult;
		mResult = sreconetent;
				
	}
	@Override
	protected void onUpdateView(ViewHolder viewHolder, int pos) {
		 user = (User) getItem(pos);
		 name = user.getName();
		// When the stored name is just the id, a display name is looked up by that id instead.
		if (user.getId().equals(name)) {
			name = GCUserBaseInfoProvider.getInstance().loadUserName(user.getId());
		} 
		AvatarHttpPresenter avatarHttpPresenter=new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(mContext, user.getId(),name, null, viewHolder.mImageViewAvatar, false);
		GoComVCard vcard = VCardProvider.getInstance().loadVCard(user.getId());
		// With no vcard the duty view is hidden.
		if (vcard!=null) {
			if(TextUtils.isEmpty(vcard.mDuty)){
				viewHolder.mTextViewDepart.setVisibility(View.GONE);
			}else{
				String duty = vcard.mDuty;
				// Duty is capped at 18 characters: a 25-character duty shows its first 18
				// characters plus "...", 21 in all.
				if(duty.length()>18){
					duty = duty.substring(0, 18)+"...";
				}
				viewHolder.mTextViewDepart.setVisibility(View.VISIBLE);
				viewHolder.mTextViewDepart.setText(duty);
			}
		} else {
			viewHolder.mTextViewDepart.setVisibility(View.GONE);
		}
		//根据是否需要显示分隔线来设置是否显示
		if (mIsShowLine) {
			viewHolder.mViewLine.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mViewLine.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mKey)){
			viewHolder.mTextViewName.setTextColor(mContext.getResources().getColor(R.color.search_black));
			viewHolder.mTextViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16); 
			viewHolder.mTextViewDepart.setTextSize(TypedValue.COMPLEX_UNIT_SP,14); 
		}
		// Only the first space-separated word is highlighted; for the key "li wang", firstKey is
		// "li".
		if (!TextUtils.isEmpty(mKey)&&mKey.contains(" ")) {
			firstKey = mKey.split(" ")[0];
		} else {
			firstKey = mKey;
		}
		viewHolder.mTextViewName.setText(Html.fromHtml(StringUitls.getColorText(firstKey,name)));
		//按记录搜索
		if (!TextUtils.isEmpty(mContent)) {
			viewHolder.mTextViewDepart.setVisibility(View.GONE);
			viewHolder.mSearchContent.setVisibility(View.VISIBLE);
			// Case-insensitive search for the key in the record text; a miss gives -1, which falls
			// to the else branch.
			int lastIndexOf = mContent.toLowerCase().indexOf(firstKey.toLowerCase());
			String firstSubContent;
			// Take content of 40 characters with the key at index 12: the text from that index is
			// 28 characters long. So "..." plus those 28 is cut to its first 19 characters and
			// another "..." is added, 22 in all. If the key sits before index 10 or is absent, the
			// whole content is shown, cut at 19 characters plus "...".
			if (lastIndexOf>=10) {
				firstSubContent = "..." + mContent.substring(lastIndexOf);
				if (mContent.substring(lastIndexOf).length()>19) {
					firstSubContent = firstSubContent.substring(0, 19) + "...";
				}
			} else {
				firstSubContent = mContent;
				if (firstSubContent.length()>19) {
					firstSubContent = firstSubContent.substring(0,19)+"...";
				}
			}
			viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(firstKey,firstSubContent)));
			viewHolder.mViewInfo.setVisibility(View.GONE);
			viewHolder.mViewSearchTime.setVisibility(View.VISIBLE);
			Date date = new Date(mSearchTime);
			viewHolder.mViewSearchTime.setText(TIME_FORMAT.format(date));
			// The name is cut to 11 characters and set as plain text, replacing the highlighted
			// name set above.
			if (name.length()>11) {
				name = name.substring(0,11)+"...";
			}
			viewHolder.mTextViewName.setText(name);
		}
		//显示全部与关键字有关的记录的个数
		if (mCount>0) {
			viewHolder.mTextViewDepart.setVisibility(View.GONE);
			viewHolder.mViewInfo.setVisibility(View.GONE);
			viewHolder.mSearchCount.setVisibility(View.VISIBLE);
			viewHolder.mSearchCount.setText(Integer.toString(mCount));
			String count = "条与\""+mKey+"\"有关的记录";
			if (name.length()>11) {
				name = name.substring(0,11)+"...";
			}
			viewHolder.mTextViewName.setText(name);
			viewHolder.mSearchContent.setVisibility(View.VISIBLE);
			viewHolder.mSearchContent.setText(Html.fromHtml(StringUitls.getColorText(mKey,count)));
		}
		// Show the user's uid, phone, mobile, email, tel or fax that matches the key.
		if(mShowResult){
			viewHolder.mSearchResult.setVisibility(View.VISIBLE);
			String localResult = null;
			// A result passed to setShowNumberResult takes priority; otherwise the matching vcard
			// field is looked up.
			if(!TextUtils.isEmpty(mResult)){
				localResult = mResult;
			}else{
				localResult = getLocalResult(vcard);
			}
			if (!TextUtils.isEmpty(localResult)) {
				int lastIndexOf = localResult.toLowerCase().indexOf(firstKey.toLowerCase());
				String firstSubContent;
				// Uses the same 10 and 19 character snippet rule as the chat-history text, then
				// wraps the result in parentheses.
				if (lastIndexOf>=10) {
					firstSubContent = "..." + localResult.substring(lastIndexOf);
					if (localResult.substring(lastIndexOf).length()>19) {
						firstSubContent = firstSubContent.substring(0, 19) + "...";
					}
				} else {
					firstSubContent = localResult;
					if (firstSubContent.length()>19) {
						firstSubContent = firstSubContent.substring(0,19) + "...";
					}
				}
				viewHolder.mSearchResult.setText(Html.fromHtml(StringUitls.getColorText(firstKey, "("+firstSubContent+")")));
			} else {
				viewHolder.mSearchResult.setVisibility(View.GONE);
			}
		}
		
		// Checked last, so this user flag hides the info view whatever the modes above set.
		if (user.isHideInfoView()) {
			viewHolder.mViewInfo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the vcard field that matches the key, or null when vcard is null or nothing matches.
	 * A phone or mobile match comes back as "****" when mIsopen is the string "false".
	 */
	protected String getLocalResult(GoComVCard vcard){
		if(vcard != null){
			// Multi-word key: non-empty fields are lowercased and checked in order (uid, company
			// phone, mobile, email, tel, fax), and the first field containing every word wins. For
			// the key "li 138" and the mobile "13800", "138" matches but "li" does not, so that
			// field is skipped.
			if(mKey.contains(" ")){
				String result = null;
				List<String> resuLt = new ArrayList<String>();
				if(!TextUtils.isEmpty(vcard.mUid)){
					resuLt.add(vcard.mUid.toLowerCase());
				}
				if(!TextUtils.isEmpty(vcard.mCPhone)){
					resuLt.add(vcard.mCPhone.toLowerCase());
				}
				if(!TextUtils.isEmpty(vcard.mMobile)){
					resuLt.add(vcard.mMobile.toLowerCase());
				}
				if(!TextUtils.isEmpty(vcard.mEmail)){
					resuLt.add(vcard.mEmail.toLowerCase());
				}
				if(!TextUtils.isEmpty(vcard.mTel)){
					resuLt.add(vcard.mTel.toLowerCase());
				}
				if(!TextUtils.isEmpty(vcard.mFaxNumber)){
					resuLt.add(vcard.mFaxNumber.toLowerCase());
				}	
				boolean isContainsAllKeys = false;
				String[] keys = mKey.split(" ");
				if(resuLt.size()>0){
					for(String info:resuLt){//遍历用户信息的每一项
						// Once a field has matched every word, the outer loop stops, so later
						// fields cannot replace the result.
						if(isContainsAllKeys){
							break;
						}
						for(String key:keys){//遍历关键字，其中一个关键字不满足就继续下一项
							if(!info.contains(key.toLowerCase())){
								isContainsAllKeys = false;
								result = null;
								break;
							}else{
								isContainsAllKeys = true;
								result = info;
							}
						}
					}
				}
				if(result!=null){
					// The match is the lowercased copy, and it is compared with the raw phone and
					// mobile values to decide the masking.
					if(result.equals(vcard.mCPhone)||result.equals(vcard.mMobile)){
						if("false".equals(vcard.mIsopen)){
							result = "****";
						}
					}
				}
				return result;
			}else if(!TextUtils.isEmpty(vcard.mUid)&&vcard.mUid.toLowerCase().contains(firstKey.toLowerCase())){
				return vcard.mUid;
			}else if(!TextUtils.isEmpty(vcard.mCPhone)&&vcard.mCPhone.toLowerCase().contains(firstKey.toLowerCase())){
				if("false".equals(vcard.mIsopen)){
					return "****";
				}else{
					return vcard.mCPhone;
				}
			}else if(!TextUtils.isEmpty(vcard.mMobile)&&vcard.mMobile.toLowerCase().contains(firstKey.toLowerCase())){
				if("false".equals(vcard.mIsopen)){
					return "****";
				}else{
					return vcard.mMobile;
				}
			}else if(!TextUtils.isEmpty(vcard.mEmail)&&vcard.mEmail.toLowerCase().contains(firstKey.toLowerCase())){
				return vcard.mEmail;
			}else if(!TextUtils.isEmpty(vcard.mTel)&&vcard.mTel.toLowerCase().contains(firstKey.toLowerCase())){
				return vcard.mTel;
			}else if(!TextUtils.isEmpty(vcard.mFaxNumber)&&vcard.mFaxNumber.toLowerCase().contains(firstKey.toLowerCase())){
				return vcard.mFaxNumber;
			}
		}
		return null;
	}
}
