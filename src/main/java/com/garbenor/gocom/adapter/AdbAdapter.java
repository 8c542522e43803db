package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;

/**
 * Base of the address-book and search rows (users, groups, departments, channels, files). Each row
 * holds an avatar, a name with its search lines, an info button and a check box for picking. The
 * check box, the name and the info button carry the row's item as their tag, so a screen can hand
 * them to onChildViewClicked from its own item click as well.
 */
public abstract class AdbAdapter<T> extends SetBaseAdapter<T> implements View.OnClickListener {

	/**
	 * Called for taps on the info button (R.id.ivInfo) and the check box (R.id.cb); item is the
	 * view's tag.
	 */
	public interface OnChildViewClickListener {
		public void onChildViewClicked(Object item, int viewId, View v);
	}

	protected Context mContext;

	protected OnChildViewClickListener mOnChildViewClickListener;

	protected OnCheckCallBack mOnCheckCallback;

	/**
	 * Shows the check box, checked as the callback says.
	 */
	protected boolean mIsCheck;

	/**
	 * The item is picked already and cannot be unpicked: the box shows checked and takes no tap.
	 */
	protected boolean mNoChange;

	/**
	 * The item may not be picked: the box takes no tap.
	 */
	protected boolean mNoClick;

	public AdbAdapter(Context context) {
		mContext = context;
	}

	public void setOnChildViewClickListener(OnChildViewClickListener listener) {
		mOnChildViewClickListener = listener;
	}

	public void setOnCheckCallback(OnCheckCallBack callback) {
		mOnCheckCallback = callback;
	}

	public void setIsCheck(boolean bCheck) {
		mIsCheck = bCheck;
	}

	public void setNoChange(boolean bNoChange) {
		mNoChange = bNoChange;
	}

	public void setNoClick(boolean bNoClick) {
		mNoClick = bNoClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_adb, null);
			viewHolder = new ViewHolder();
			onSetViewHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		viewHolder.mCheckBox.setTag(item);
		viewHolder.mTextViewName.setTag(item);
		viewHolder.mViewInfo.setTag(item);
		if (mIsCheck) {
			viewHolder.mCheckBox.setVisibility(View.VISIBLE);
			viewHolder.mCheckBox.setChecked(mOnCheckCallback.isCheck(item));
			if (mNoChange) {
				viewHolder.mCheckBox.setChecked(true);
			}
			// Both locks leave the box unclickable; the screens test isClickable before acting.
			boolean bLocked = mNoChange || mNoClick;
			viewHolder.mCheckBox.setClickable(!bLocked);
			viewHolder.mCheckBox.setEnabled(!bLocked);
		} else {
			viewHolder.mCheckBox.setVisibility(View.GONE);
		}
		onUpdateView(viewHolder, position);
		return convertView;
	}

	/**
	 * Finds the row's views and listens to the info button and the check box.
	 */
	protected void onSetViewHolder(ViewHolder viewHolder, View convertView) {
		viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
		viewHolder.mTextViewDepart = (TextView) convertView.findViewById(R.id.tvDepart);
		viewHolder.mSearchContent = (TextView) convertView.findViewById(R.id.tvSearchContent);
		viewHolder.mViewSearchTime = (TextView) convertView.findViewById(R.id.tvSearchTime);
		viewHolder.mSearchCount = (TextView) convertView.findViewById(R.id.tvSearchCount);
		viewHolder.mSearchResult = (TextView) convertView.findViewById(R.id.tvSearchResult);
		viewHolder.mViewInfo = convertView.findViewById(R.id.ivInfo);
		viewHolder.mViewLine = convertView.findViewById(R.id.line);
		viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb);

		viewHolder.mViewInfo.setOnClickListener(this);
		viewHolder.mCheckBox.setOnClickListener(this);
		// A focusable child would keep the list row from getting item clicks.
		viewHolder.mCheckBox.setFocusable(false);
	}

	protected abstract void onUpdateView(ViewHolder viewHolder, int pos);

	@Override
	public void onClick(View v) {
		if (mOnChildViewClickListener != null) {
			mOnChildViewClickListener.onChildViewClicked(v.getTag(), v.getId(), v);
		}
	}

	public static class ViewHolder {
		public ImageView mImageViewAvatar;
		public TextView mTextViewName;
		/** Duty, or a file's sender and size. */
		public TextView mTextViewDepart;
		/** The matched text of a search. */
		public TextView mSearchContent;
		public TextView mViewSearchTime;
		/** How many records matched. */
		public TextView mSearchCount;
		/** The matched field of a user, e.g. a phone number. */
		public TextView mSearchResult;
		public View mViewInfo;
		public View mViewLine;
		public CheckBox mCheckBox;
	}
}
