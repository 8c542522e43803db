/*
 * Shows department members as avatar tiles in the adapter_group_member_avatar layout, binding only
 * name and avatar.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class OrgDepartmembeAvatarAdapter extends OrgListAdapter<Departmember>{

	public OrgDepartmembeAvatarAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object item, int pos) {
		// item must be a Departmember. The info view is hidden and the background set to colour 0,
		// which is fully transparent, on every bind.
		Departmember dm = (Departmember) item;
		viewHolder.mTextViewName.setText(dm.getName());
		viewHolder.mImageViewAvatar.setVisibility(View.VISIBLE);
		AvatarHttpPresenter mAvatar = new AvatarHttpPresenter();
		mAvatar.displayAvatarWithRefresh(mContext, dm.getId(), dm.getName(), null,viewHolder.mImageViewAvatar,false);
		viewHolder.mViewInfo.setVisibility(View.GONE);
		viewHolder.mViewBack.setBackgroundColor(0);
	}

	@Override
	protected View createConvertView() {
		// Inflated with a null parent, so the root layout params from the XML are not applied.
		return LayoutInflater.from(mContext).inflate(R.layout.adapter_group_member_avatar, null);
	}
}
