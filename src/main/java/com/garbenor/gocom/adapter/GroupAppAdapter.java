/*
 * Shows group apps as rows with an icon and a name, loading each icon through AvatarHttpPresenter
 * by the app's id. The adapter is generic in E so lists of any GroupApp subtype can be bound,
 * while getView reads each item as a plain GroupApp. Child views are looked up once per inflated
 * row and cached in a ViewHolder kept in the view tag.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class GroupAppAdapter<E extends GroupApp> extends SetBaseAdapter<E> {
	private Context context;

	public GroupAppAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_groupapp, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.groupapp_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.groupapp_name);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		GroupApp groupapp = (GroupApp) getItem(position);

		// A new presenter is created on every bind, so no loader state is shared between rows.
		AvatarHttpPresenter avatarHttpPresenter=new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefreshGroupApp(context, groupapp.getId(), viewHolder.icon,false);
		viewHolder.name.setText(groupapp.getName());

		return convertView;
	}
	
	/**
	 * Non-static inner holder that keeps the icon and name views of one inflated row.
	 */
	class ViewHolder{
		ImageView icon;
		TextView name;
	}
	
}
