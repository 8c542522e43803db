/*
 * Shows video messages received from other users: the cover from the local thumbnail path, and
 * either the length as minutes and seconds or, during the download, a progress bar and a cancel
 * button. CommonViewProvider.getView builds or reuses the row. For a new row it gets a
 * VideoViewHolder from onCreateViewHolder, and onSetViewHolder adds the video content to
 * mContentView. onUpdateView fills it for each message, and getView then tags the button with that
 * message so the shared onClick can report it by R.id.btn.
 */
package com.garbenor.im.messageviewprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

/**
 * Video messages (type 4) from other users: the cover with the length, and while the video comes
 * down its bar and a cancel button (R.id.btn). VideoViewRightProvider shows one's own with the same
 * holder and layout.
 */
public class VideoViewLeftProvider extends CommonViewProvider {

	public VideoViewLeftProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_VIDEO && !message.isFromSelf();
	}

	@Override
	public View getView(XMessage m, View convertView, ViewGroup parent) {
		// The base call leaves a VideoViewHolder as the row's tag, so the cast holds; tagging on
		// every bind keeps a reused row's button pointing at the current message.
		View view = super.getView(m, convertView, parent);
		((VideoViewHolder) view.getTag()).mButton.setTag(m);
		return view;
	}

	@Override
	protected void onUpdateView(CommonViewHolder commonViewHolder, XMessage message) {
		VideoViewHolder holder = (VideoViewHolder) commonViewHolder;
		// The cover is loaded again on every bind from the thumbnail's file path, since a reused
		// row still shows the previous message's image.
		ApplicationPresenter.displayCommonImage(GCApplication.getApplication(), message.getVideoThumbFilePath(), holder.mImageViewVideo);
		// During the download the length is hidden in favour of the bar and cancel button.
		// Otherwise the length is shown through getVideoTimeShow, e.g. 125 seconds gives "2:05",
		// and the button is hidden.
		if (message.isVideoDownloading()) {
			holder.mProgressBar.setVisibility(View.VISIBLE);
			holder.mProgressBar.setProgress(message.getVideoDownloadPercentage());
			holder.mTextViewTime.setVisibility(View.GONE);
			holder.mButton.setVisibility(View.VISIBLE);
			holder.mButton.setText(R.string.cancel);
		} else {
			holder.mProgressBar.setVisibility(View.GONE);
			holder.mTextViewTime.setVisibility(View.VISIBLE);
			holder.mTextViewTime.setText(getVideoTimeShow(message.getVideoSeconds()));
			holder.mButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new VideoViewHolder();
	}

	@Override
	protected void onSetViewHolder(View v, CommonViewHolder commonViewHolder) {
		super.onSetViewHolder(v, commonViewHolder);
		VideoViewHolder holder = (VideoViewHolder) commonViewHolder;
		// Inflated once per row, when the holder is new; later binds only change what is shown.
		View view = LayoutInflater.from(v.getContext()).inflate(R.layout.message_content_video, null);
		holder.mImageViewVideo = (ImageView) view.findViewById(R.id.ivVideo);
		holder.mProgressBar = (ProgressBar) view.findViewById(R.id.pb);
		holder.mProgressBar.setMax(100);
		holder.mTextViewTime = (TextView) view.findViewById(R.id.tvTime);
		holder.mButton = (Button) view.findViewById(R.id.btn);
		holder.mButton.setOnClickListener(this);
		// The bubble's background is removed so the cover shows without it.
		holder.mContentView.setBackground(null);
		holder.mContentView.addView(view);
	}

	/**
	 * Also used by the provider of one's own video messages, which shares this layout.
	 */
	protected static class VideoViewHolder extends CommonViewHolder {
		public ImageView mImageViewVideo;
		public ProgressBar mProgressBar;
		public TextView mTextViewTime;
		public Button mButton;
	}
}
