/*
 * Lists group members in the adapter_group_member layout, with a delete button, a set-manager
 * button and a manager marker. onCreateViewHolder supplies MemberViewHolder for the casts in
 * onUpdateView and onSetViewHolder. Both buttons are tagged with the bound User and share this
 * adapter's click listener. Each bind hides both buttons and the info view and shows the marker
 * only for managers.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class OrgGroupMemberForDelAdapter extends OrgListAdapter<User>{
	
	public OrgGroupMemberForDelAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object item, int pos) {
		MemberViewHolder mViewHolder = (MemberViewHolder) viewHolder;
		// The tags let the shared click handler find the user behind either button.
		mViewHolder.mViewDelete.setTag(item);
		mViewHolder.mViewSetManager.setTag(item);
		
		User user = (User) item;
		AvatarHttpPresenter mAvatar = new AvatarHttpPresenter();
		mAvatar.displayAvatarWithRefresh(mContext, user.getId(), user.getName(), null,viewHolder.mImageViewAvatar,false);
		viewHolder.mTextViewName.setText(user.getName());
		viewHolder.mViewInfo.setVisibility(View.GONE);
		// Both action buttons are hidden on every bind, so a reused row never shows a previous
		// user's buttons.
		mViewHolder.mViewDelete.setVisibility(View.GONE);
		mViewHolder.mViewSetManager.setVisibility(View.GONE);
		// The manager marker follows user.isManager() for each row.
		mViewHolder.mViewIsManager.setVisibility(user.isManager() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected View createConvertView() {
		return LayoutInflater.from(mContext).inflate(R.layout.adapter_group_member, null);
	}

	@Override
	protected ViewHolder onCreateViewHolder() {
		return new MemberViewHolder();
	}

	@Override
	protected void onSetViewHolder(ViewHolder viewHolder, View convertView) {
		MemberViewHolder mViewHolder = (MemberViewHolder) viewHolder;
		viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb);
		viewHolder.mViewBack = convertView.findViewById(R.id.viewBack);
		viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		viewHolder.mViewInfo = convertView.findViewById(R.id.ivInfo);
		// The info view is hidden once here at creation and again on every bind.
		viewHolder.mViewInfo.setVisibility(View.GONE);
		
		viewHolder.mViewInfo.setOnClickListener(this);
		// The checkbox is optional in the layout; when present it sends clicks here and is kept
		// from taking focus from the row.
		if(viewHolder.mCheckBox !=null){
			viewHolder.mCheckBox.setOnClickListener(this);
			viewHolder.mCheckBox.setFocusable(false);
		}
		mViewHolder.mViewDelete = convertView.findViewById(R.id.btnDelete);
		mViewHolder.mViewSetManager = convertView.findViewById(R.id.btnSetGrpManager);
		mViewHolder.mViewIsManager = convertView.findViewById(R.id.ivIsManager);
		
		mViewHolder.mViewDelete.setOnClickListener(this);
		mViewHolder.mViewSetManager.setOnClickListener(this);
	}

	/**
	 * Holder that adds the delete, set-manager and manager-marker views.
	 */
	private static class MemberViewHolder extends ViewHolder{
		public View mViewDelete;
		public View mViewSetManager;
		public View mViewIsManager;
	}
}
