/*
 * Binds department members into the row views provided by OrgListAdapter. Entries that are users
 * show their name and an avatar fetched by id, with the triangle hidden. Other entries hide the
 * avatar and show the triangle instead.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.View;

import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class DepartmemberAdapter extends OrgListAdapter<Departmember>{

	public DepartmemberAdapter(Context context,
			OnChildViewClickListener listener) {
		super(context, listener);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object o,int pos) {
		Departmember dm=(Departmember)o;
		viewHolder.mTextViewName.setText(dm.getName());
		// Each branch sets both the avatar and the triangle visibility, so a row never keeps the
		// settings left by the other branch.
		if(dm.isUser()){
			viewHolder.mImageViewAvatar.setVisibility(View.VISIBLE);
			AvatarHttpPresenter avatarHttpPresenter=new AvatarHttpPresenter();
			avatarHttpPresenter.displayAvatarWithRefresh(mContext, dm.getId(), dm.getName(), null, viewHolder.mImageViewAvatar,false);
			viewHolder.mViewTriangle.setVisibility(View.GONE);
		}else{
			viewHolder.mImageViewAvatar.setVisibility(View.GONE);
			viewHolder.mViewTriangle.setVisibility(View.VISIBLE);
		}
	}

}
