package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Btns;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

/**
 * The row every ordinary message has: the sender's avatar beside a bubble, on the left for
 * messages from others (with the sender's name in a group) and on the right for one's own, and a
 * warning mark for one's own message that failed. A subclass puts its own content into the bubble
 * once per row (onSetViewHolder, adding to mContentView, or to mTextVoiceView for text and voice)
 * and fills it for each message (onUpdateView). Clicks on the avatar, the bubble, the warning mark
 * and the row go to the listener by the id of the view.
 */
public abstract class CommonViewProvider extends IMMessageViewProvider implements
		View.OnClickListener, View.OnLongClickListener {

	private AvatarHttpPresenter mAvatarHttpPresenter = new AvatarHttpPresenter();

	public CommonViewProvider(IMMessageViewProvider.OnViewClickListener listener) {
		setOnViewClickListener(listener);
	}

	@Override
	public View getView(XMessage m, View convertView, ViewGroup parent) {
		CommonViewHolder holder = convertView == null ? null : (CommonViewHolder) convertView.getTag();
		// The default provider can get both sides, so a row of the other side is not reused.
		if (holder == null || holder.mIsFromSelf != m.isFromSelf()) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					m.isFromSelf() ? R.layout.message_common_right : R.layout.message_common_left, null);
			holder = onCreateViewHolder();
			holder.mIsFromSelf = m.isFromSelf();
			onSetViewHolder(convertView, holder);
			convertView.setTag(holder);
		}
		onSetBaseView(holder, m);
		onUpdateView(holder, m);
		return convertView;
	}

	protected CommonViewHolder onCreateViewHolder() {
		return new CommonViewHolder();
	}

	/**
	 * Finds the views of the row; the bubble shows mContentView until a subclass switches to
	 * mTextVoiceView.
	 */
	protected void onSetViewHolder(View v, CommonViewHolder holder) {
		holder.mViewRow = v.findViewById(R.id.msg_common);
		holder.mImageViewAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
		holder.mTextViewName = (TextView) v.findViewById(R.id.tvName);
		holder.mContentView = (ViewGroup) v.findViewById(R.id.viewContent);
		holder.mTextVoiceView = (ViewGroup) v.findViewById(R.id.textVoiceviewContent);
		holder.mViewWarning = v.findViewById(R.id.ivWarning);
		holder.mContentView.setVisibility(View.VISIBLE);
		holder.mTextVoiceView.setVisibility(View.GONE);

		holder.mViewRow.setOnClickListener(this);
		holder.mViewRow.setOnLongClickListener(this);
		holder.mImageViewAvatar.setOnClickListener(this);
		holder.mImageViewAvatar.setOnLongClickListener(this);
		holder.mContentView.setOnClickListener(this);
		holder.mContentView.setOnLongClickListener(this);
		holder.mTextVoiceView.setOnClickListener(this);
		holder.mTextVoiceView.setOnLongClickListener(this);
		holder.mViewWarning.setOnClickListener(this);
	}

	private void onSetBaseView(CommonViewHolder holder, XMessage m) {
		holder.mViewRow.setTag(m);
		holder.mImageViewAvatar.setTag(m);
		holder.mContentView.setTag(m);
		holder.mTextVoiceView.setTag(m);
		holder.mViewWarning.setTag(m);

		Context context = holder.mImageViewAvatar.getContext();
		boolean bGroupApp = !TextUtils.isEmpty(m.getSceneType()) && !"msg".equals(m.getSceneType());
		if (m.isFromSelf()) {
			mAvatarHttpPresenter.displayAvatarWithRefresh(context, GCApplication.getLocalUser(),
					GCApplication.getLocalUserName(), null, holder.mImageViewAvatar, false);
		} else if (bGroupApp && !TextUtils.isEmpty(m.getGroupAppId())) {
			mAvatarHttpPresenter.displayAvatarWithRefreshGroupApp(context, m.getGroupAppId(),
					holder.mImageViewAvatar, false);
		} else {
			mAvatarHttpPresenter.displayAvatarWithRefresh(context, m.getUserId(), m.getUserName(), null,
					holder.mImageViewAvatar, false);
		}

		if (!m.isFromSelf() && m.isFromGroup()) {
			holder.mTextViewName.setVisibility(View.VISIBLE);
			holder.mTextViewName.setText(m.getUserName());
		} else {
			holder.mTextViewName.setVisibility(View.GONE);
		}

		// A sending that has ended without success; subclasses also show it for failed uploads.
		setShowWarningView(holder.mViewWarning, m.isFromSelf() && m.isSended() && !m.isSendSuccess());
	}

	protected abstract void onUpdateView(CommonViewHolder holder, XMessage m);

	protected void setShowWarningView(View viewWarning, boolean bShow) {
		viewWarning.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * e.g. 512 gives "512B", 2048 gives "2KB".
	 */
	protected String getFileSizeShow(long size) {
		String str;
		if (size < 1024) {
			str = size + "B";
		} else {
			size = size / 1024;
			str = size + "KB";
		}
		return str;
	}

	/**
	 * Minutes and seconds, e.g. 75 gives "1:15".
	 */
	protected String getVideoTimeShow(int nSeconds) {
		int nSecond = nSeconds % 60;
		return (nSeconds / 60) + ":" + (nSecond < 10 ? "0" + nSecond : String.valueOf(nSecond));
	}

	/**
	 * A view tagged with its message is reported by its id; a status button carries its Btns
	 * under its own id and the message under R.string.status_msg_tag.
	 */
	@Override
	public void onClick(View v) {
		if (mOnViewClickListener != null) {
			if (v.getTag() instanceof XMessage) {
				mOnViewClickListener.onViewClicked((XMessage) v.getTag(), v.getId());
			} else if (v.getTag(v.getId()) instanceof Btns) {
				mOnViewClickListener.onStatusMsgButtonClicked((Btns) v.getTag(v.getId()),
						(XMessage) v.getTag(R.string.status_msg_tag));
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (mOnViewClickListener != null && v.getTag() instanceof XMessage) {
			return mOnViewClickListener.onViewLongClicked((XMessage) v.getTag(), v.getId(), v, 0);
		}
		return false;
	}

	public static class CommonViewHolder {
		/** Which side's layout the row was made from. */
		public boolean mIsFromSelf;
		public View mViewRow;
		public ImageView mImageViewAvatar;
		public TextView mTextViewName;
		public ViewGroup mContentView;
		public ViewGroup mTextVoiceView;
		public View mViewWarning;
	}
}
