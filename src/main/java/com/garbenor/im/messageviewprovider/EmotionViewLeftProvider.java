/*
 * Shows emotion messages that other users sent. acceptHandle claims them, onSetViewHolder inflates
 * the emotion layout into the holder's content container, and onUpdateView loads the emotion image
 * on each bind. The static mNoRefresh flag is shared by every instance. While it is true, this
 * class's update step leaves the image already shown.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.EmotionUtil;

public class EmotionViewLeftProvider extends CommonViewProvider{

	/**
	 * onSetViewHolder fills these views once. mProgressBarCycle is passed to the image loaders,
	 * and mProgressBar gets a maximum of 100.
	 */
	protected static class PhotoViewHolder extends CommonViewProvider.CommonViewHolder{
	    
	    public ImageView mImageViewPhoto;
	    public ProgressBar mProgressBar;
	    public RelativeLayout imagesRL;
	    public ProgressBar mProgressBarCycle;
	}
	
	public static int delayTimePhotoLoading = 3000;
	private boolean timerFinish = true;
	private Context mContext;
	public static boolean mNoRefresh;
	/**
	 * The listener must itself be a Context, since it is cast and kept for inflating and image
	 * loading. Any other listener type throws ClassCastException here.
	 */
	public EmotionViewLeftProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
		mContext = (Context) l;
	}
	
	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_EMOTION
				&& !message.isFromSelf();
	}
	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
		PhotoViewHolder pHolder = (PhotoViewHolder)viewHolder;
        //photo
		if(message.getType() == XMessage.TYPE_EMOTION && !mNoRefresh){
			if (message.getEmotionIcon() != null) {
				String imageUrl = EmotionUtil.getEmotionUrl(message.getEmotionIcon()) ;
				// A URL that contains ".gif" anywhere, not only at its end, goes to the GIF
				// loader. Every other URL goes to the static chat image loader.
				if(imageUrl.contains(".gif")){
					ApplicationPresenter.displayEmotionImageGif(mContext,imageUrl, pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
				}else{
					ApplicationPresenter.displayEmotionChatImage(mContext,imageUrl, pHolder.mImageViewPhoto, pHolder.mProgressBarCycle);
				}
				
			}
		}
	}
	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new PhotoViewHolder();
	}
	@Override
	protected void onSetViewHolder(View v, CommonViewHolder viewHolder) {
		super.onSetViewHolder(v, viewHolder);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.message_content_emotion, null);
		PhotoViewHolder pHolder = (PhotoViewHolder) viewHolder;
		pHolder.mImageViewPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
		pHolder.imagesRL = (RelativeLayout) view.findViewById(R.id.images_rl);
		pHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.pb);
		pHolder.mProgressBar.setMax(100);
		pHolder.mProgressBarCycle = (ProgressBar) view.findViewById(R.id.loading_cycle);
		// The content container's background is cleared, so only the inflated emotion layout shows
		// inside it.
		pHolder.mContentView.setBackground(null);
		pHolder.mContentView.addView(view);
	}
}
