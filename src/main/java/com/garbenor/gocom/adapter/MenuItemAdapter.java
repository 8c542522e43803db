package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;

/**
 * The rows of a choice dialog (AlertDialog.Builder.setAdapter), one text per MenuItem in the order
 * they were added; the dialog reports the row's position.
 */
public class MenuItemAdapter extends SetBaseAdapter<MenuItemAdapter.MenuItem> {

	private Context mContext;

	public MenuItemAdapter(Context context) {
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.select_dialog_item, parent, false);
		}
		MenuItem item = (MenuItem) getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.mTextResId);
		return convertView;
	}

	public static class MenuItem {
		public final int mId;
		public final int mTextResId;

		public MenuItem(int id, int textResId) {
			mId = id;
			mTextResId = textResId;
		}
	}
}
