package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;

import java.util.ArrayList;

/**
 * The photo grid of a moment in the moments list. The grid gets one column for a single photo,
 * two for four photos (two rows of two) and three otherwise. URLs may be remote or "file://" for
 * a moment not sent yet.
 */
public class DynamicShowPhotoAdapter extends SetBaseAdapter<String> {

	private Context mContext;

	public DynamicShowPhotoAdapter(Context context, ArrayList<String> listPhotoUrl, GridView gridView) {
		mContext = context;
		mListObject.addAll(listPhotoUrl);
		int nCount = listPhotoUrl.size();
		if (nCount == 1) {
			gridView.setNumColumns(1);
		} else if (nCount == 4) {
			gridView.setNumColumns(2);
		} else {
			gridView.setNumColumns(3);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_moment_photo, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivPhoto);
		ApplicationPresenter.displayCommonImage(mContext, (String) getItem(position), iv);
		return convertView;
	}
}
