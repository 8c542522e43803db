/*
 * Renders location messages sent by the current user by reusing the left-side location rendering,
 * then loading the map picture from the message's photo download URL into the holder's map image
 * view.
 */
package com.garbenor.im.messageviewprovider;

import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

public class LocationViewRightProvider extends LocationViewLeftProvider{

	public LocationViewRightProvider(IMMessageViewProvider.OnViewClickListener onViewClickListener) {
		super(onViewClickListener);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_LOCATION && message.isFromSelf();
	}


	@Override
	protected void onUpdateView(CommonViewHolder holder, XMessage m) {
		// The parent update runs first, so the map image load here is the last step applied to the
		// holder.
		super.onUpdateView(holder, m);
		LocationViewHolder locationHolder = (LocationViewHolder)holder;
		ApplicationPresenter.displayChatLocationInfoImage(
				locationHolder.mapPicture.getContext(), 
				m.getPhotoDownloadUrl(), 
				locationHolder.mapPicture);
	}
	
}
