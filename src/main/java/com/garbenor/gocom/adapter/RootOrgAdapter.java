package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The first level of the organisation: the root departments, followed by plugin entries such as
 * the groups entry. A plugin row shows its icon and name and opens its own list; it has no check
 * box and no info button.
 */
public class RootOrgAdapter extends DepartmemberAdapter {

	/**
	 * An entry that is not a department, told apart by mPluginId.
	 */
	public static class PluginItem {
		public int mPluginId;
		public int mIconResId;
		public int mNameResId;

		public PluginItem(int pluginId, int iconResId, int nameResId) {
			mPluginId = pluginId;
			mIconResId = iconResId;
			mNameResId = nameResId;
		}
	}

	private List<PluginItem> mListPluginItem = new ArrayList<PluginItem>();

	public RootOrgAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}

	public void addPluginItem(PluginItem item) {
		mListPluginItem.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return super.getCount() + mListPluginItem.size();
	}

	@Override
	public Object getItem(int position) {
		int nCount = super.getCount();
		if (position < nCount) {
			return super.getItem(position);
		}
		return mListPluginItem.get(position - nCount);
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object o, int pos) {
		if (o instanceof PluginItem) {
			PluginItem item = (PluginItem) o;
			viewHolder.mTextViewName.setText(item.mNameResId);
			viewHolder.mImageViewAvatar.setVisibility(View.VISIBLE);
			viewHolder.mImageViewAvatar.setImageResource(item.mIconResId);
			viewHolder.mViewTriangle.setVisibility(View.VISIBLE);
			viewHolder.mViewInfo.setVisibility(View.GONE);
			if (viewHolder.mCheckBox != null) {
				viewHolder.mCheckBox.setVisibility(View.GONE);
			}
		} else {
			super.onUpdateView(viewHolder, o, pos);
		}
	}
}
