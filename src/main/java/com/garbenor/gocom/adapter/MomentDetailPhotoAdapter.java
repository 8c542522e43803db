/*
 * Keeps the photo URLs passed at construction and shows each one in a photo cell. The image
 * loading is left to ApplicationPresenter.displayCommonImage.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;

import java.util.ArrayList;

/**
 * The photos of a moment on its detail screen, loaded from their URLs.
 */
public class MomentDetailPhotoAdapter extends SetBaseAdapter<String> {

	private Context mContext;

	public MomentDetailPhotoAdapter(Context context, ArrayList<String> listPhotoUrl) {
		mContext = context;
		// The URLs are added only once, here. The constructor takes no GridView, so unlike the
		// moments list grid the column count is left to the screen.
		mListObject.addAll(listPhotoUrl);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_moment_photo, null);
		}
		// The ImageView is found by id on every call, because this adapter keeps no view holder in
		// the cell's tag.
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivPhoto);
		ApplicationPresenter.displayCommonImage(mContext, (String) getItem(position), iv);
		return convertView;
	}
}
