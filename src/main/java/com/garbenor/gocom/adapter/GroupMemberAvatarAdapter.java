/*
 * Variant of OrgListAdapter for group members that inflates its own avatar row layout. Every
 * member gets a name and an avatar loaded by user id. The info view is hidden and the back view's
 * background is cleared.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class GroupMemberAvatarAdapter extends OrgListAdapter<User>{

	public GroupMemberAvatarAdapter(Context context,
			OnChildViewClickListener listener) {
		super(context, listener);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object o,int pos) {
		User user=(User)o;
		viewHolder.mTextViewName.setText(user.getName());
		viewHolder.mImageViewAvatar.setVisibility(View.VISIBLE);
		AvatarHttpPresenter avatarHttpPresenter=new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(mContext, user.getId(), user.getName(), null, viewHolder.mImageViewAvatar,false);
		viewHolder.mViewInfo.setVisibility(View.GONE);
		// Colour 0 is fully transparent in ARGB, so any background left on the back view is
		// removed.
		viewHolder.mViewBack.setBackgroundColor(0);
	}
	
	@Override
	protected View createConvertView() {
		return LayoutInflater.from(mContext).inflate(R.layout.adapter_group_member_avatar, null);
	}
}
