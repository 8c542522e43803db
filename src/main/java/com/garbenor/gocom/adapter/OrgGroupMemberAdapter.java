/*
 * Lists group members with avatar and name, using the parent adapter's default row layout and
 * holder.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;

import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class OrgGroupMemberAdapter extends OrgListAdapter<GroupMember>{

	public OrgGroupMemberAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object item, int pos) {
		// item must be a GroupMember; every bind creates a new presenter to load the avatar.
		GroupMember gm = (GroupMember) item;
		AvatarHttpPresenter mAvatar = new AvatarHttpPresenter();
		mAvatar.displayAvatarWithRefresh(mContext, gm.getId(), gm.getName(), null,viewHolder.mImageViewAvatar,false);
		viewHolder.mTextViewName.setText(gm.getName());
	}
	
}
