/*
 * Shows a single fixed row of four search-type entries: address, groups, chat history and files.
 * Clicking any entry opens SearchTypeActivity with the clicked view's id, so the activity tells
 * the search type from that id. The visibility flag is kept through setVisible and read back
 * through isVisible.
 */
package com.garbenor.gocom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.SearchTypeActivity;

public class SearchTipsSectionAdapter extends BaseAdapter implements View.OnClickListener{

	private boolean mIsShow = true;
	private String mText;
	private String mKey;

	private Context mContext;
	private Activity mActivity;
	
	public SearchTipsSectionAdapter(Context context, Activity activity) {
		super();
		mContext = context;
		mActivity = activity;
	}
	
	public void setText(String text){
	    mText = text;
	}
	
	/**
	 * Stores the flag and calls notifyDataSetChanged so the list redraws.
	 */
	public void setVisible(boolean bShow){
		mIsShow = bShow;
		notifyDataSetChanged();
	}
	
	public boolean isVisible(){
	    return mIsShow;
	}
	
	@Override
	public int getCount() {
		// Always one row, whatever the data, so getItem and getItemId return placeholder values.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_search_tips_section, null);
			holder = new ViewHolder();
			holder.mSearchTypeAddress=(LinearLayout)convertView.findViewById(R.id.search_address);
			holder.mSearchTypeGroups=(LinearLayout)convertView.findViewById(R.id.search_groups);
			holder.mSearchHistory=(LinearLayout)convertView.findViewById(R.id.search_chat_history);
			holder.mSearchTypeFile=(LinearLayout)convertView.findViewById(R.id.search_file);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set on every bind, so a recycled row also routes its clicks to this
		// adapter.
		holder.mSearchTypeAddress.setOnClickListener(this);
		holder.mSearchTypeGroups.setOnClickListener(this);
		holder.mSearchHistory.setOnClickListener(this);
		holder.mSearchTypeFile.setOnClickListener(this);
		return convertView;
	}

	private static class ViewHolder{
		public LinearLayout mSearchTypeAddress;
		public LinearLayout mSearchTypeGroups;
		public LinearLayout mSearchHistory;
		public LinearLayout mSearchTypeFile;
	}

	@Override
	public void onClick(View v) {
		// The clicked layout's id, one of the four search ids, is passed on as the search type.
		SearchTypeActivity.launch(mActivity,v.getId());
	}
}
