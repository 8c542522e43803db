package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;

/**
 * One fixed entry row on top of the address book (online address book, groups, subscriptions,
 * organisation description). The screen tells the entries apart by the text in R.id.tvName, so
 * the row has no item. The description entry carries a dot until the current description has
 * been seen.
 */
public class AdbOnlineSectionAdapter extends BaseAdapter {

	private static final String KEY_ORG_DESCRIPTION_READ = "orgdescription_read";

	private Context mContext;
	private String mText;

	/**
	 * The holder of the drawn row; null until the row is drawn.
	 */
	public ViewHolder mViewHolder;

	public AdbOnlineSectionAdapter(Context context, String text) {
		mContext = context;
		mText = text;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_adb_online_section, null);
			mViewHolder = new ViewHolder();
			mViewHolder.mImageViewIcon = (ImageView) convertView.findViewById(R.id.ivAvatar);
			mViewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
			mViewHolder.mViewDot = convertView.findViewById(R.id.tv_Dot);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.mTextViewName.setText(mText);
		if (mContext.getString(R.string.addressbooks_online).equals(mText)) {
			mViewHolder.mImageViewIcon.setImageResource(R.drawable.addressbooks_online);
		} else if (mContext.getString(R.string.group).equals(mText)) {
			mViewHolder.mImageViewIcon.setImageResource(R.drawable.addressbooks_group);
		} else if (mContext.getString(R.string.subscription).equals(mText)) {
			mViewHolder.mImageViewIcon.setImageResource(R.drawable.addressbooks_subscription);
		} else if (mContext.getString(R.string.org_description).equals(mText)) {
			mViewHolder.mImageViewIcon.setImageResource(R.drawable.addressbooks_org_description);
		}
		if (mContext.getString(R.string.org_description).equals(mText) && !isOrgDescriptionRead()) {
			mViewHolder.mViewDot.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.mViewDot.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Counts the current organisation description (GCApplication.smartOrg) as seen and takes the
	 * dot off the row. The screen calls it when the description is opened and when it comes back
	 * with the row drawn. Does nothing while the row is not drawn (holder null).
	 */
	public void doForReadStatus(ViewHolder holder) {
		if (holder == null) {
			return;
		}
		SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + KEY_ORG_DESCRIPTION_READ + "_encrypt", GCApplication.smartOrg);
		holder.mViewDot.setVisibility(View.GONE);
	}

	private boolean isOrgDescriptionRead() {
		String read = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + KEY_ORG_DESCRIPTION_READ + "_encrypt",
				GCApplication.getLocalUser() + KEY_ORG_DESCRIPTION_READ, "");
		return read.equals(GCApplication.smartOrg);
	}

	public static class ViewHolder {
		public ImageView mImageViewIcon;
		public TextView mTextViewName;
		/** The unread dot of the description entry. */
		public View mViewDot;
	}
}
