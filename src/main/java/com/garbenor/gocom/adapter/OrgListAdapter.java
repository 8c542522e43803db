package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;

import java.util.Collection;

/**
 * Base of the organisation lists (departments, groups, group members). A row has a check box for
 * picking, an avatar, a name, an info button and a triangle for entries that open a level. The
 * check box and the info button carry the row's item as their tag and report taps to the listener.
 * The row whose children the next level shows is the selected item and is drawn highlighted.
 */
public abstract class OrgListAdapter<T> extends SetBaseAdapter<T> implements View.OnClickListener {

	/**
	 * item is the tag of the tapped view.
	 */
	public interface OnChildViewClickListener {
		public void onChildViewClicked(OrgListAdapter adapter, Object item, int viewId, View v);
	}

	protected Context mContext;

	protected OnChildViewClickListener mOnChildViewClickListener;

	protected OnCheckCallBack mOnCheckCallback;

	protected boolean mIsCheck;

	protected boolean mShowInfoBtn;

	/**
	 * Set while the level is shown as the narrow strip left of a deeper level.
	 */
	protected boolean mIsLv1Back;

	protected Object mSelectItem;

	/**
	 * The section list this adapter is a part of.
	 */
	protected SectionIndexerAdapter mSectionIndexerAdapter;

	public OrgListAdapter(Context context, OnChildViewClickListener listener) {
		mContext = context;
		mOnChildViewClickListener = listener;
	}

	public void setOnChildViewClickListener(OnChildViewClickListener listener) {
		mOnChildViewClickListener = listener;
	}

	public void setOnCheckCallback(OnCheckCallBack callback) {
		mOnCheckCallback = callback;
	}

	public void setIsCheck(boolean bCheck) {
		mIsCheck = bCheck;
	}

	public void setShowInfoBtn(boolean bShow) {
		mShowInfoBtn = bShow;
		notifyDataSetChanged();
	}

	/**
	 * Refreshes at once, since subclasses may count fewer rows in this mode.
	 */
	public void setIsLv1Back(boolean bLv1Back) {
		mIsLv1Back = bLv1Back;
		notifyDataSetChanged();
	}

	public void setSelectItem(Object item) {
		mSelectItem = item;
		notifyDataSetChanged();
	}

	public Object getSelectItem() {
		return mSelectItem;
	}

	public void setSectionIndexerAdapter(SectionIndexerAdapter adapter) {
		mSectionIndexerAdapter = adapter;
	}

	public SectionIndexerAdapter getSectionIndexerAdapter() {
		return mSectionIndexerAdapter;
	}

	public void addAllItem(Collection<T> items) {
		addAll(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = createConvertView();
			viewHolder = onCreateViewHolder();
			onSetViewHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		viewHolder.mViewInfo.setTag(item);
		viewHolder.mViewInfo.setVisibility(mShowInfoBtn ? View.VISIBLE : View.GONE);
		if (viewHolder.mCheckBox != null) {
			viewHolder.mCheckBox.setTag(item);
			if (mIsCheck) {
				viewHolder.mCheckBox.setVisibility(View.VISIBLE);
				viewHolder.mCheckBox.setChecked(mOnCheckCallback.isCheck(item));
			} else {
				viewHolder.mCheckBox.setVisibility(View.GONE);
			}
		}
		if (item == mSelectItem) {
			viewHolder.mViewBack.setBackgroundResource(R.drawable.multilevel_selected_190);
		} else {
			viewHolder.mViewBack.setBackgroundColor(0);
		}
		onUpdateView(viewHolder, item, position);
		return convertView;
	}

	protected View createConvertView() {
		return LayoutInflater.from(mContext).inflate(R.layout.adapter_org_list, null);
	}

	protected ViewHolder onCreateViewHolder() {
		return new ViewHolder();
	}

	/**
	 * Finds the row's views and listens to the info button and, where the layout has one, the
	 * check box.
	 */
	protected void onSetViewHolder(ViewHolder viewHolder, View convertView) {
		viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb);
		viewHolder.mViewBack = convertView.findViewById(R.id.viewBack);
		viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		viewHolder.mViewInfo = convertView.findViewById(R.id.ivInfo);
		viewHolder.mViewTriangle = convertView.findViewById(R.id.ivTriangle);

		viewHolder.mViewInfo.setOnClickListener(this);
		if (viewHolder.mCheckBox != null) {
			viewHolder.mCheckBox.setOnClickListener(this);
			viewHolder.mCheckBox.setFocusable(false);
		}
	}

	protected abstract void onUpdateView(ViewHolder viewHolder, Object item, int pos);

	@Override
	public void onClick(View v) {
		if (mOnChildViewClickListener != null) {
			mOnChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
		}
	}

	public static class ViewHolder {
		public CheckBox mCheckBox;
		/** The row's background, highlighted for the selected item. */
		public View mViewBack;
		public ImageView mImageViewAvatar;
		public TextView mTextViewName;
		public View mViewInfo;
		/** Marks an entry that opens a level below. */
		public View mViewTriangle;
	}
}
