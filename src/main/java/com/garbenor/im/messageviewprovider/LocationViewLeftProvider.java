/*
 * Binds location messages from other users. The address text is the first "||"-separated field of
 * the location string, and a map picture is loaded from the message's photo download URL.
 * onSetViewHolder inflates the location layout into the holder's content container, and
 * onUpdateView refills the address and map on every bind.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

public class LocationViewLeftProvider extends CommonViewProvider {

   private Context mContext;
	
	/**
	 * The listener must be a Context, since it is cast and kept for inflating the layout.
	 */
	public LocationViewLeftProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
		mContext = (Context) l;
	}
	
	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_LOCATION && !message.isFromSelf();
	}
	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
		LocationViewHolder lHolder = (LocationViewHolder) viewHolder;
		String locationStr = message.getLocationAdress();
		// fields are separated by "||", the address comes first
		if (!TextUtils.isEmpty(locationStr)) {
			// split takes a regex, so each "|" is escaped. For example, "Main St||x||y" shows
			// "Main St". A string without "||" shows whole. An empty string clears the
			// address.
			String[] strArray = locationStr.split("\\|\\|");
			lHolder.locationAddress.setText("" + strArray[0]);
		} else {
			lHolder.locationAddress.setText("");
		}
		// The map picture is loaded with the map view's own context and the photo download URL.
		ApplicationPresenter.displayChatLocationInfoImage(lHolder.mapPicture.getContext(), message.getPhotoDownloadUrl(), lHolder.mapPicture);
		
	}
	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new LocationViewHolder();
	}
	@Override
	protected void onSetViewHolder(View v, CommonViewHolder viewHolder) {
		super.onSetViewHolder(v, viewHolder);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.message_content_location, null);
		LocationViewHolder lHolder = (LocationViewHolder) viewHolder;
		lHolder.locationAddress = (TextView) view.findViewById(R.id.location_address);
		lHolder.mapPicture = (ImageView) view.findViewById(R.id.map_picture);
		lHolder.mapPin = (ImageView) view.findViewById(R.id.map_pin);
		lHolder.mContentView.setBackgroundResource(R.drawable.shape_stroke_bg);
		lHolder.mContentView.addView(view);
	}
	
	
	/**
	 * onSetViewHolder looks up all three views, but onUpdateView writes only locationAddress and
	 * mapPicture.
	 */
	protected static class LocationViewHolder extends CommonViewHolder{
	    
		public TextView locationAddress;
		public ImageView mapPicture;
		public ImageView mapPin;
	}
}
