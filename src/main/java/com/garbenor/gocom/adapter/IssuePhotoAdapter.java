package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;

import java.util.ArrayList;

/**
 * The photos picked for a new moment, followed by an "add" cell while fewer than nine are picked.
 * The add cell is the position just past the last photo and has no item.
 */
public class IssuePhotoAdapter extends SetBaseAdapter<Bitmap> {

	private static final int MAX_PHOTO = 9;

	private Context mContext;

	public IssuePhotoAdapter(Context context, ArrayList<Bitmap> listPhoto) {
		mContext = context;
		// The screen's own list: it is cleared and refilled there.
		mListObject = listPhoto;
	}

	@Override
	public int getCount() {
		int nCount = mListObject.size();
		return nCount < MAX_PHOTO ? nCount + 1 : nCount;
	}

	@Override
	public Object getItem(int position) {
		return position < mListObject.size() ? mListObject.get(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_issue_photo, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivPhoto);
		if (position < mListObject.size()) {
			iv.setImageBitmap(mListObject.get(position));
		} else {
			iv.setImageResource(R.drawable.moment_add_photo);
		}
		return convertView;
	}
}
