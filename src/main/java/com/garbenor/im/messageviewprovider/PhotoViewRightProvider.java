/*
 * Draws photo messages sent by the current user. Each update first puts a default bitmap in the
 * image view, then picks a source: the thumbnail URL, else the full photo URL, else the local
 * photo file, which Glide loads only if the file exists. URL sources go through
 * ApplicationPresenter, with a separate call when the URL contains ".gif". The linear progress bar
 * shows upload or thumbnail download percentage, and comfirmBarCycle hides the spinner while
 * either transfer runs. When nothing is in progress and the upload did not succeed, the warning
 * view is shown.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

import java.io.File;

public class PhotoViewRightProvider extends PhotoViewLeftProvider{
	
	private Context mContext;
	private boolean unLoading;

	public PhotoViewRightProvider(IMMessageViewProvider.OnViewClickListener onViewClickListener) {
		super(onViewClickListener);
		// The listener doubles as the Glide context, so it must be a Context; any other listener
		// makes this cast throw ClassCastException.
		mContext=(Context) onViewClickListener;
	}
	
	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_PHOTO && message.isFromSelf();
	}

	@Override
	protected void onUpdateView(CommonViewHolder holder, XMessage m){
		PhotoViewHolder photoHolder = (PhotoViewHolder)holder;
		Context ctx = photoHolder.mImageViewPhoto.getContext();
		// The placeholder is decoded from application resources on every update and set before any
		// load starts.
		Bitmap bm  = BitmapFactory.decodeResource(XApplication.getApplication().getResources(), R.drawable.default_pic);
		photoHolder.mImageViewPhoto.setImageBitmap(bm);
		String thumbpic = m.getThumbPhotoDownloadUrl();
		String tempPic = thumbpic;
		// Fallback example: thumbnail null and full URL "a/b.gif" gives tempPic "a/b.gif", which
		// takes the gif branch below.
		if(tempPic == null){
			tempPic = m.getPhotoDownloadUrl();
		}
		if(tempPic == null){
			// Reached only when both URLs are null; the file path must then be non-null, since new
			// File(null) throws NullPointerException.
			File pic=new File(m.getPhotoFilePath());
			if(pic.exists()){
				Glide.with(mContext)
					.load(pic)
					.asBitmap()
					.error(R.drawable.default_pic)
					.into(photoHolder.mImageViewPhoto);
			}
			// Both bars are hidden in the local-file case whether or not the file exists, and the
			// warning view is left as it was.
			photoHolder.mProgressBar.setVisibility(View.GONE);
			photoHolder.mProgressBarCycle.setVisibility(View.GONE);
		}else{
				// The check matches ".gif" anywhere in the string, not only at the end.
				if(tempPic.contains(".gif")){
					comfirmBarCycle(m,photoHolder);
					ApplicationPresenter.displayNormalImageGif(ctx,tempPic,photoHolder.mImageViewPhoto,photoHolder.mProgressBarCycle);
				}else{
					comfirmBarCycle(m,photoHolder);
					ApplicationPresenter.displayChatImage(ctx,tempPic,photoHolder.mImageViewPhoto,photoHolder.mProgressBarCycle);
				}
				// Precedence: upload in progress, then thumbnail download, then upload success;
				// anything else is treated as a failed send and shows the warning.
				if(m.isPhotoUploading()){
					ProgressBar pb =photoHolder.mProgressBar;
					pb.setVisibility(View.VISIBLE);
					pb.setProgress(m.getPhotoUploadPercentage());
				}else if(m.isThumbPhotoDownloading()){
					photoHolder.mProgressBar.setVisibility(View.VISIBLE);
					photoHolder.mProgressBar.setProgress(m.getThumbPhotoDownloadPercentage());
				}else if(m.isUploadSuccess()){
					photoHolder.mProgressBar.setVisibility(View.GONE);
				}else{
					photoHolder.mProgressBar.setVisibility(View.GONE);
					setShowWarningView(photoHolder.mViewWarning, true);
				}
		}
	}

	/**
	 * Shows the spinner only when neither an upload nor a thumbnail download is running, because
	 * the linear bar already shows those.
	 */
	private void comfirmBarCycle(XMessage m, PhotoViewHolder photoHolder) {
		// 正在下载资源,不显示菊花
		if(m.isPhotoUploading() || m.isThumbPhotoDownloading()){
			photoHolder.mProgressBarCycle.setVisibility(View.GONE);
		}else{
			photoHolder.mProgressBarCycle.setVisibility(View.VISIBLE);
		}
	}
}
