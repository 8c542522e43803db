/*
 * Shows emotion messages sent by the local user. It reuses the holder and view setup of
 * EmotionViewLeftProvider and replaces only acceptHandle and onUpdateView. Unlike the parent, its
 * binding runs even when the shared mNoRefresh flag is set.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.EmotionUtil;

public class EmotionViewRightProvider extends EmotionViewLeftProvider {

	private Context mContext;
	private boolean unLoading;

	public EmotionViewRightProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
		mContext = (Context) l;
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_EMOTION
				&& message.isFromSelf();
	}

	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
		PhotoViewHolder pHolder = (PhotoViewHolder) viewHolder;

		Context context = pHolder.mImageViewPhoto.getContext();

		// default_pic is decoded and set on every bind before loading starts. The holder therefore
		// shows this placeholder rather than an earlier image while the emotion loads, and keeps
		// it when the message has no emotion icon.
		Bitmap defaultBitmap = BitmapFactory.decodeResource(XApplication
				.getApplication().getResources(), R.drawable.default_pic);

		pHolder.mImageViewPhoto.setImageBitmap(defaultBitmap);

		if (message.getEmotionIcon() != null) {
			String imageUrl = EmotionUtil
					.getEmotionUrl(message.getEmotionIcon());
			// This uses the same ".gif" substring rule as the received side, with the image view's
			// own context.
			if (imageUrl.contains(".gif")) {
				ApplicationPresenter.displayEmotionImageGif(context, imageUrl,
						pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
			} else {
				ApplicationPresenter.displayEmotionChatImage(context, imageUrl,
						pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
			}
		}
	}
}
