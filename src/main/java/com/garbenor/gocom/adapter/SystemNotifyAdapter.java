/*
 * Lists system notifications newest first and renders each row with the sender's avatar, name, a
 * relative send time, the content and a colored review-state label. The inherited list drives
 * display order, while mMapTargetToMessage indexes the same items by message id for findItem.
 * Every add, replace and remove override updates both so the two stay aligned. Row binding
 * resolves a display name, starts the avatar load and formats the timestamp through
 * getSendTimeShow.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.SystemNotify;
import com.garbenor.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SystemNotifyAdapter extends SetBaseAdapter<SystemNotify>{
    
	private static final SimpleDateFormat DATEFORMAT_HM = new SimpleDateFormat("H:mm", Locale.getDefault());
	private static final SimpleDateFormat DATEFORMAT_MD = new SimpleDateFormat("M月d日", Locale.getDefault());
	private static final SimpleDateFormat DATEFORMAT_YMD = new SimpleDateFormat("y年M月d日", Locale.getDefault());
	private Context mContext;
	
	/**
	 * Keyed by message id, so a second notification with the same id replaces the first here while
	 * the list keeps both.
	 */
	protected HashMap<String, SystemNotify> mMapTargetToMessage = new HashMap<String, SystemNotify>();
	
	public SystemNotifyAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * 根据id来判断是不是新通知
	 */
	public boolean containSN(SystemNotify sn) {
		// Scans the list linearly and compares message ids, unlike findItem, which looks up the
		// map.
		for (SystemNotify temp: mListObject) {
			if (temp.getMsgId().equals(sn.getMsgId())) {
				return true;
			}
		}
		return false;
	}
	
	public SystemNotify findItem(String strMessageId){
		return mMapTargetToMessage.get(strMessageId);
	}
	
	@Override
	public void addItem(SystemNotify item) {
		// Inserting at index 0 keeps the newest notification at the top; the map is updated here
		// directly because the parent's addItem is not called.
		mListObject.add(0,item);
       mMapTargetToMessage.put(item.getMsgId(), item);
       notifyDataSetChanged();
	}
	
	@Override
	public void replaceAll(Collection<SystemNotify> itmes) {
		super.replaceAll(itmes);
		
		// The parent replaces the list first; the map is then cleared and rebuilt from the same
		// collection, so ids from the previous set are no longer findable.
		mMapTargetToMessage.clear();
		for(SystemNotify item : itmes){
			mMapTargetToMessage.put(item.getMsgId(), item);
		}
	}
	
	@Override
	public void addAll(Collection<SystemNotify> itmes) {
		super.addAll(itmes);
		
		// Items with ids already in the map overwrite the earlier entries.
		for(SystemNotify item : itmes){
			mMapTargetToMessage.put(item.getMsgId(), item);
		}
	}
	
	@Override
	public void removeItem(SystemNotify item) {
		super.removeItem(item);
		mMapTargetToMessage.remove(item.getMsgId());
	}

	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if(view == null){
        	view = LayoutInflater.from(mContext).inflate(R.layout.system_notify_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mUserAvatar = (ImageView)view.findViewById(R.id.user_avater);
            viewHolder.mUserName = (TextView)view.findViewById(R.id.user_name);
            viewHolder.mDateTime = (TextView)view.findViewById(R.id.date_time);
           
            viewHolder.mApplyDesc = (TextView)view.findViewById(R.id.apply_desc);
           
            viewHolder.mCheckState = (TextView)view.findViewById(R.id.check_state);
           
           
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        SystemNotify sn = (SystemNotify)getItem(position);
        
        String name = sn.getUserName();
        // A blank name, or one that is only the user id, falls back to the name cached by the user
        // info provider.
        if(TextUtils.isEmpty(name) || name.equals(sn.getUserId())){
            name = GCUserBaseInfoProvider.getInstance().loadUserName(sn.getUserId());
        }
        AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
        avatarHttpPresenter.displayAvatarWithRefresh(mContext, sn.getUserId(), name,null, viewHolder.mUserAvatar, false);
        viewHolder.mUserName.setText(name);
        viewHolder.mDateTime.setText(getSendTimeShow(sn.getDateTime().longValue())); 
        viewHolder.mApplyDesc.setText(sn.getContent());
        int iCheckState = sn.getCheckState();
        // State 0 shows a blue pending-review label, while 1 (agreed) and 2 (rejected) use gray;
        // any other value leaves the label as it was before.
        switch(iCheckState){
        case 0:
        	viewHolder.mCheckState.setTextColor(mContext.getResources().getColor(R.color.check_blue));
        	viewHolder.mCheckState.setText("待审核");
        	break;
        case 1:
        	viewHolder.mCheckState.setTextColor(mContext.getResources().getColor(R.color.line_gray));
        	viewHolder.mCheckState.setText("已同意");
        	break;
        case 2:
        	viewHolder.mCheckState.setTextColor(mContext.getResources().getColor(R.color.line_gray));
        	viewHolder.mCheckState.setText("已拒绝");
        	break;
        }
        return  view;
	}
	
    private String getSendTimeShow(long lSendTime){
    	// Returns "" for a zero timestamp. Otherwise it picks the shortest format: hour and minute
    	// for today (for example 9:05), month and day within the current year, and the full year,
    	// month and day before that. If formatting throws, the trace is printed and null is
    	// returned.
    	if(lSendTime == 0){
    		return "";
    	}
    	
    	String strTimeShow = null;
    	try {
	    	if(DateUtils.isToday(lSendTime)){
	    		strTimeShow = DATEFORMAT_HM.format(new Date(lSendTime));
	    	}else if(DateUtils.isInCurrentYear(lSendTime)){
	    		strTimeShow = DATEFORMAT_MD.format(new Date(lSendTime));
	    	}else{
	    		strTimeShow = DATEFORMAT_YMD.format(new Date(lSendTime));
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return strTimeShow;
    }
	
	/**
	 * Stores the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
        public ImageView mUserAvatar;
        public TextView mUserName;
        public TextView mDateTime;
        
        public TextView mApplyDesc;
        public TextView mCheckState;
    }
}
