/*
 * Renders a one-row header for a search result section. Each of the three constructors sets a
 * different display mode. The first gives a plain heading whose text can be enlarged for search.
 * The second gives a tappable "show more" row that posts a message to the given Handler. The third
 * gives a show-more row whose text has the search key highlighted through HTML. getView applies
 * these flags one after another, so a later block overrides visibility set by an earlier one.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.utils.StringUitls;

public class AdbSearchSectionAdapter extends BaseAdapter {
	private Context mContext;
	private String  mText="";
	/**
	 * Read on every getView and changed through setVisible, which refreshes the row.
	 */
	private boolean mIsShow=true;
	private Handler mHandler;
	private boolean mFromSearch = false;
	/**
	 * Set only by the second constructor; it turns on the tappable show-more mode, which uses
	 * mHandler.
	 */
	private boolean mShowMore = false;
	private String mType = "";
	/**
	 * Set only by the third constructor, together with mKey, the text highlighted inside mText.
	 */
	private boolean isFromShowMore;
	private String mKey;
	public AdbSearchSectionAdapter(Context context,String text,Handler handler,boolean fromSearch) {
		mContext = context;
		mText  = text;
		mHandler = handler;
		mFromSearch = fromSearch;
	}
	public AdbSearchSectionAdapter(Context context,String text,boolean fromSearch,Handler handler,String type) {
		mContext = context;
		mText  = text;
		mHandler = handler;
		mShowMore = fromSearch;
		mType = type;
	}
	public AdbSearchSectionAdapter(Context context,String text,boolean fromShowMore,String key) {
		mContext = context;
		mText  = text;
		isFromShowMore = fromShowMore;
		mKey = key;
	}
	/**
	 * This does not call notifyDataSetChanged, so the new text appears only on the next getView.
	 */
	public void setText(String text) {
		mText = text;
	}
	
	public void setVisible(boolean bShow) {
		mIsShow = bShow;
		notifyDataSetChanged();
	}
	
	public boolean isVisible() {
		return mIsShow;
	}
	
	@Override
	public int getCount() {
		// There is always exactly one row; hiding collapses the row's contents rather than
		// removing the row.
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
		ViewHolder viewHolder;
		if (null==convertView) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_adb_search_section, null);
			viewHolder = new ViewHolder();
			viewHolder.mTextViewName =(TextView) convertView.findViewById(R.id.tvName);
			viewHolder.mAdbLayout = (RelativeLayout)convertView.findViewById(R.id.adb_section);
			viewHolder.mTextViewShowMore = (TextView)convertView.findViewById(R.id.tvshowMore);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.line2 = convertView.findViewById(R.id.line2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mTextViewName.setText(mText);
		if (mIsShow) {
			viewHolder.mTextViewName.setVisibility(View.VISIBLE);
			viewHolder.line.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mTextViewName.setVisibility(View.GONE);
			// When hidden, the row drops its background and minimum height so it takes almost no
			// space.
			convertView.setBackgroundDrawable(null);
			convertView.setMinimumHeight(0);
		}
		if (mShowMore) {
			viewHolder.line.setVisibility(View.GONE);
			viewHolder.mTextViewName.setVisibility(View.GONE);
			viewHolder.mTextViewShowMore.setVisibility(View.VISIBLE);
			viewHolder.mTextViewShowMore.setText(mText);
			viewHolder.mAdbLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The message has what 2 and carries the section type string as obj, so the
					// handler can tell which section was tapped.
					mHandler.sendMessage(mHandler.obtainMessage(2, mType));
				}
			});
		} else {
			viewHolder.mAdbLayout.setBackgroundColor(mContext.getResources().getColor(R.color.grp_settings));
		};
		if (mFromSearch) {
			viewHolder.mTextViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		// This block runs last, so in this mode the highlighted show-more text replaces the plain
		// name set above.
		if (isFromShowMore) {
			viewHolder.mTextViewName.setVisibility(View.GONE);
			viewHolder.mTextViewShowMore.setVisibility(View.VISIBLE);
			viewHolder.mTextViewShowMore.setText(Html.fromHtml(StringUitls.getColorText(mKey,mText)));
		}
		return convertView;
	}

	private static class ViewHolder {
		public View line;
		public View line2;
		public TextView mTextViewName;
		public RelativeLayout mAdbLayout;
		public TextView mTextViewShowMore;
	}
	
}
