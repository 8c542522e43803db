package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;

/**
 * Base of the organisation search rows: like OrgListAdapter, with a second line for the title
 * (duty). Subclasses draw the check box and attach its listeners themselves; the base reports
 * taps on the info button with the row's item.
 */
public abstract class OrgListNewAdapter<T> extends SetBaseAdapter<T> implements View.OnClickListener {

	/**
	 * item is the row's item; v is the tapped view.
	 */
	public interface OnChildViewClickListener {
		public void onChildViewClicked(OrgListNewAdapter adapter, Object item, int viewId, View v);
	}

	protected Context mContext;

	protected OnChildViewClickListener mOnChildViewClickListener;

	protected boolean mShowInfoBtn;

	protected boolean mIsLv1Back;

	public OrgListNewAdapter(Context context, OnChildViewClickListener listener) {
		mContext = context;
		mOnChildViewClickListener = listener;
	}

	public void setShowInfoBtn(boolean bShow) {
		mShowInfoBtn = bShow;
		notifyDataSetChanged();
	}

	public void setIsLv1Back(boolean bLv1Back) {
		mIsLv1Back = bLv1Back;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_org_list_new, null);
			viewHolder = new ViewHolder();
			onSetViewHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		viewHolder.mViewInfo.setTag(item);
		viewHolder.mViewInfo.setVisibility(mShowInfoBtn ? View.VISIBLE : View.GONE);
		onUpdateView(viewHolder, item, position);
		return convertView;
	}

	protected void onSetViewHolder(ViewHolder viewHolder, View convertView) {
		viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb);
		viewHolder.mViewBack = convertView.findViewById(R.id.viewBack);
		viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		viewHolder.mViewInfo = convertView.findViewById(R.id.ivInfo);
		viewHolder.mViewTriangle = convertView.findViewById(R.id.ivTriangle);

		viewHolder.mViewInfo.setOnClickListener(this);
		// A focusable child would keep the list row from getting item clicks.
		viewHolder.mCheckBox.setFocusable(false);
	}

	protected abstract void onUpdateView(ViewHolder viewHolder, Object obj, int pos);

	@Override
	public void onClick(View v) {
		if (mOnChildViewClickListener != null) {
			mOnChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
		}
	}

	public static class ViewHolder {
		public CheckBox mCheckBox;
		/** The row's background; the part a tap lands on. */
		public View mViewBack;
		public ImageView mImageViewAvatar;
		public TextView mTextViewName;
		/** The member's duty under the name. */
		public TextView mTextViewTitle;
		public View mViewInfo;
		public View mViewTriangle;
	}
}
