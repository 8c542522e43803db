package com.garbenor.gocom.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.gocom.R;

/**
 * The title row of the search history, with a button that clears it: the tap posts message 3 to
 * the handler. The row has no item.
 */
public class SearchHistoryTitleAdapter extends BaseAdapter {

	private Context mContext;
	private Handler mHandler;

	public SearchHistoryTitleAdapter(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_search_history_title, null);
		}
		convertView.findViewById(R.id.tvClear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(3);
			}
		});
		return convertView;
	}
}
