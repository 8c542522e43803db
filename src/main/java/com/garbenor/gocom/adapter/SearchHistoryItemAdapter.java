package com.garbenor.gocom.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.gocom.R;

/**
 * One key of the search history. A tap posts message 4 with the key to the handler, which searches
 * it again. The last row of the history has no divider under it. The row has no item.
 */
public class SearchHistoryItemAdapter extends BaseAdapter {

	private Context mContext;
	private String mHistory;
	private Handler mHandler;
	private boolean mIsLast;

	public SearchHistoryItemAdapter(Context context, String history, Handler handler, boolean isLast) {
		mContext = context;
		mHistory = history;
		mHandler = handler;
		mIsLast = isLast;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_search_history_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvHistory);
		tv.setText(mHistory);
		convertView.findViewById(R.id.line).setVisibility(mIsLast ? View.GONE : View.VISIBLE);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendMessage(mHandler.obtainMessage(4, mHistory));
			}
		});
		return convertView;
	}
}
