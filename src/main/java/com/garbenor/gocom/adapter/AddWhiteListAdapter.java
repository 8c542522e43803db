/*
 * Lists users, one row each, showing an avatar, the name and an info icon. The icon is tagged with
 * its row's User and uses the adapter itself as click listener. onClick therefore hands that User,
 * the icon's id and the view to the registered OnChildViewClickListener.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

import java.util.ArrayList;

public class AddWhiteListAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * Held by reference, so getCount and getView read the caller's list directly; changes show
	 * after notifyDataSetChanged.
	 */
	private ArrayList <User> arrayList;
	private LayoutInflater inflater=null;
	private Context mContext;
	private OnChildViewClickListener mOnChildViewClickListener;
	public interface OnChildViewClickListener{
		public void onChildViewClicked(Object groupTag,int viewId,View view);
	}
	public AddWhiteListAdapter(Context context,ArrayList <User>arrayList){
		this.arrayList=arrayList;
		inflater=LayoutInflater.from(context);
		mContext=context;
	}
	public void setOnChildViewClickListener(OnChildViewClickListener listener){
		mOnChildViewClickListener=listener;
	}
	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a row's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_whitelist, null);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The child views are looked up again on every call, recycled rows included.
		viewHolder.imAvatar=(ImageView) convertView.findViewById(R.id.iv_whiteAvatar);
		viewHolder.tvName=(TextView)convertView.findViewById(R.id.tvwhitelistname);
		viewHolder.imWhiteListInfo=(ImageView) convertView.findViewById(R.id.ivwhitelistinfo);
		viewHolder.tvName.setText(arrayList.get(position).getName());
			viewHolder.imWhiteListInfo.setVisibility(View.VISIBLE);
			viewHolder.imWhiteListInfo.setOnClickListener(this);
			AvatarHttpPresenter avatarHttpPresenter=new AvatarHttpPresenter();
			avatarHttpPresenter.displayAvatarWithRefresh(mContext, arrayList.get(position).getId(), arrayList.get(position).getName(), null, viewHolder.imAvatar, false);
			Object obj =getItem(position);
			// Tagging the icon with the row's User lets the shared onClick know which row was
			// tapped.
			viewHolder.imWhiteListInfo.setTag(obj);
		return convertView;
	}
	private class ViewHolder{
		 ImageView imAvatar;
		 TextView tvName;
		 ImageView imWhiteListInfo;
	}
	@Override
	public void onClick(View v) {
		// With no listener registered, taps on the icon do nothing.
		if(mOnChildViewClickListener!=null)
			mOnChildViewClickListener.onChildViewClicked(v.getTag(), v.getId(), v);
	}

}
