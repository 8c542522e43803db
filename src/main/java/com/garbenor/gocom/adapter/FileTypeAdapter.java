/*
 * Lists string resource ids as text rows and gives the row at the selected position a different
 * background. The selection starts at -1, so no row is highlighted until setSelectPosition is
 * called, which also redraws the list.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

public class FileTypeAdapter extends SetBaseAdapter<Integer>{
	private int mSelectPosition = -1;
	private Context mContext;
	
	public FileTypeAdapter(Context context) {
		mContext = context;
	}
	
	public void setSelectPosition(int pos){
		mSelectPosition = pos;
		notifyDataSetChanged();
	}
	
	public int getSelectPosition(){
		return mSelectPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_filetype,null);
		}
		
		// The row layout's root must itself be a TextView, because the view is cast directly
		// without a child lookup.
		TextView tv = (TextView)convertView;
		Integer resId = (Integer)getItem(position);
		// Items are resource ids, so setText(int) loads the string from resources.
		tv.setText(resId);
		
		if(position == mSelectPosition){
			tv.setBackgroundResource(R.drawable.multilevel_selected_190);
		}else{
			tv.setBackgroundResource(R.drawable.list_bg_92);
		}
		// Padding is applied after the background, because setting a background drawable can
		// replace the view's padding with the drawable's own.
		tv.setPadding(SystemUtils.dipToPixel(mContext, 5), 0, 0, 0);
		return convertView;
	}

}
