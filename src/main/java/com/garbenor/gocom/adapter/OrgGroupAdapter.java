package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.View;

import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

/**
 * The groups level of the organisation: each group with its avatar and a triangle, since a tap
 * opens its members.
 */
public class OrgGroupAdapter extends OrgListAdapter<Group> {

	public OrgGroupAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object item, int pos) {
		Group g = (Group) item;
		viewHolder.mTextViewName.setText(g.getName());
		viewHolder.mImageViewAvatar.setVisibility(View.VISIBLE);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefreshGroup(mContext, g.getId(), viewHolder.mImageViewAvatar, false);
		viewHolder.mViewTriangle.setVisibility(View.VISIBLE);
	}
}
