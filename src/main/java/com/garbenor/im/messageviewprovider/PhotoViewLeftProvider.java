package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

import java.io.File;

/**
 * Photo messages (type 3) from other users: the thumbnail once it is on the device, else the
 * picture from its url, with the bar of the thumbnail's download. PhotoViewRightProvider shows
 * one's own with the same holder and layout.
 */
public class PhotoViewLeftProvider extends CommonViewProvider {

	protected static class PhotoViewHolder extends CommonViewProvider.CommonViewHolder {

		public ImageView mImageViewPhoto;
		public ProgressBar mProgressBar;
		public RelativeLayout imagesRL;
		public ProgressBar mProgressBarCycle;
	}

	public static int delayTimePhotoLoading = 3000;
	private Context mContext;
	/**
	 * Set while the input panels open, so the list's relayout does not load the pictures again.
	 */
	public static boolean mNoRefresh;

	public PhotoViewLeftProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
		// The listener is the chat screen.
		mContext = (Context) l;
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_PHOTO && !message.isFromSelf();
	}

	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage m) {
		PhotoViewHolder pHolder = (PhotoViewHolder) viewHolder;
		if (!mNoRefresh) {
			Bitmap bm = BitmapFactory.decodeResource(XApplication.getApplication().getResources(), R.drawable.default_pic);
			pHolder.mImageViewPhoto.setImageBitmap(bm);
			String url = m.getThumbPhotoDownloadUrl();
			if (url == null) {
				url = m.getPhotoDownloadUrl();
			}
			boolean bGif = url != null && url.contains(".gif");
			if (m.isThumbPhotoFileExists()) {
				File file = new File(m.getThumbPhotoFilePath());
				pHolder.mProgressBarCycle.setVisibility(View.VISIBLE);
				if (bGif) {
					ApplicationPresenter.displayChatLocalImageGif(mContext, file, pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
				} else {
					ApplicationPresenter.displayChatLocalImage(mContext, file, pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
				}
			} else if (url != null) {
				// The spinner is left to the bar while the thumbnail comes down.
				pHolder.mProgressBarCycle.setVisibility(m.isThumbPhotoDownloading() ? View.GONE : View.VISIBLE);
				if (bGif) {
					ApplicationPresenter.displayChatImageGif(mContext, url, pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
				} else {
					ApplicationPresenter.displayChatImage(mContext, url, pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
				}
			} else {
				pHolder.mProgressBarCycle.setVisibility(View.GONE);
			}
		}
		if (m.isThumbPhotoDownloading()) {
			pHolder.mProgressBar.setVisibility(View.VISIBLE);
			pHolder.mProgressBar.setProgress(m.getThumbPhotoDownloadPercentage());
		} else {
			pHolder.mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new PhotoViewHolder();
	}

	@Override
	protected void onSetViewHolder(View v, CommonViewHolder viewHolder) {
		super.onSetViewHolder(v, viewHolder);
		View view = LayoutInflater.from(mContext).inflate(R.layout.message_content_photo, null);
		PhotoViewHolder pHolder = (PhotoViewHolder) viewHolder;
		pHolder.mImageViewPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
		pHolder.imagesRL = (RelativeLayout) view.findViewById(R.id.images_rl);
		pHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.pb);
		pHolder.mProgressBar.setMax(100);
		pHolder.mProgressBarCycle = (ProgressBar) view.findViewById(R.id.loading_cycle);
		// The picture shows without the bubble behind it.
		pHolder.mContentView.setBackground(null);
		pHolder.mContentView.addView(view);
	}
}
