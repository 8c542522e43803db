/*
 * Shows group members as avatar tiles; in edit mode every member except the local user gets a
 * delete button. MemberViewHolder adds the delete view: onCreateViewHolder supplies it, and
 * onSetViewHolder and onUpdateView cast to it. Clicks on the info, checkbox and delete views all
 * go to this adapter's own listener, and the delete view is tagged with the bound User.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class OrgGroupMemberAvatarAdapter extends OrgListAdapter<User>{
	/**
	 * Edit mode flag; it is false until setIsEdit is called.
	 */
	private boolean mIsEdit;
	
	public OrgGroupMemberAvatarAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}
	
	public void setIsEdit(boolean bEdit){
		mIsEdit = bEdit;
		// Redraws all rows so the delete buttons appear or disappear together.
		notifyDataSetChanged();
	}
	
	public boolean isEdit(){
		return mIsEdit;
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object item, int pos) {
		MemberViewHolder mViewHolder = (MemberViewHolder) viewHolder;
		// The tag lets the shared click handler tell which user the delete button belongs to.
		mViewHolder.mViewDelete.setTag(item);
		
		User user = (User) item;
		AvatarHttpPresenter mAvatar = new AvatarHttpPresenter();
		mAvatar.displayAvatarWithRefresh(mContext, user.getId(), user.getName(), null,viewHolder.mImageViewAvatar,false);
		viewHolder.mTextViewName.setText(user.getName());
		viewHolder.mViewInfo.setVisibility(View.GONE);
		viewHolder.mViewBack.setBackgroundColor(0);
		
		if(mIsEdit){
			// The local user never gets a delete button, even in edit mode.
			if(GCApplication.isLocalUser(user.getId())){
				mViewHolder.mViewDelete.setVisibility(View.GONE);
			}else{
				mViewHolder.mViewDelete.setVisibility(View.VISIBLE);
			}
		}else{
			mViewHolder.mViewDelete.setVisibility(View.GONE);
		}
	}

	@Override
	protected View createConvertView() {
		return LayoutInflater.from(mContext).inflate(R.layout.adapter_group_member_avatar, null);
	}

	@Override
	protected ViewHolder onCreateViewHolder() {
		return new MemberViewHolder();
	}

	@Override
	protected void onSetViewHolder(ViewHolder viewHolder, View convertView) {
		MemberViewHolder mViewHolder = (MemberViewHolder) viewHolder;
		// The checkbox may be absent from the layout, hence the null check below; the info and
		// delete views are used without a check.
		viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb);
		viewHolder.mViewBack = convertView.findViewById(R.id.viewBack);
		viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		viewHolder.mViewInfo = convertView.findViewById(R.id.ivInfo);
		
		viewHolder.mViewInfo.setOnClickListener(this);
		if(viewHolder.mCheckBox !=null){
			viewHolder.mCheckBox.setOnClickListener(this);
			// Made non-focusable so the checkbox does not take focus away from the list row.
			viewHolder.mCheckBox.setFocusable(false);
		}
		mViewHolder.mViewDelete= convertView.findViewById(R.id.btnDelete);
		mViewHolder.mViewDelete.setOnClickListener(this);
	}

	/**
	 * Holder that adds the delete view.
	 */
	private static class MemberViewHolder extends ViewHolder{
		public View mViewDelete;
	}
}
