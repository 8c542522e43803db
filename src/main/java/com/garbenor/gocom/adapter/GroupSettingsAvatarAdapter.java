/*
 * Fills a list of avatars for group settings from User items. An item whose id is "addUser" is a
 * placeholder drawn with the add-member drawable. All other items get an avatar fetched by id and
 * name. Child views are cached in a ViewHolder kept in the view tag.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

/**
 * Declared with the raw SetBaseAdapter type, so items are not checked at compile time; getView
 * casts each one to User.
 */
public class GroupSettingsAvatarAdapter extends SetBaseAdapter {

	private Context context;

	public GroupSettingsAvatarAdapter(Context context) {
		this.context = context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.grp_settings_avatar_cell, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageViewAvatar = (ImageView)convertView.findViewById(R.id.avatar_image);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();	
		}
		
		User users = (User)getItem(position);
		// Calling equals on the literal means a null id takes the avatar branch instead of
		// throwing.
		if ("addUser".equals(users.getId())) {
			// The placeholder bitmap is decoded again on every bind, using the application's
			// resources rather than the adapter's context.
			Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),R.drawable.add_member);
			viewHolder.mImageViewAvatar.setImageBitmap(bitmap);
		} else {
			// A new presenter per bind loads the member's avatar by id and name into the cached
			// image view.
			AvatarHttpPresenter avatar = new AvatarHttpPresenter();
			avatar.displayAvatarWithRefresh(context, users.getId(), users.getName(), null, viewHolder.mImageViewAvatar, false);
		}
		return convertView;
	}
	private static class ViewHolder{	
		public ImageView mImageViewAvatar;
	}

}
