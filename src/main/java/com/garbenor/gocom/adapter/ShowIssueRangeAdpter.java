package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;

import java.util.ArrayList;

/**
 * The names of the groups a moment was published to, one per row, shown in the range dialog.
 */
public class ShowIssueRangeAdpter extends SetBaseAdapter<String> {

	private Context mContext;

	public ShowIssueRangeAdpter(Context context, ArrayList<String> listIssueRange) {
		mContext = context;
		mListObject.addAll(listIssueRange);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_issue_range, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvName);
		tv.setText((String) getItem(position));
		return convertView;
	}
}
