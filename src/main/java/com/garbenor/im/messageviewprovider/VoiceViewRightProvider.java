package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.view.View;

import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

/**
 * Voice messages (type 2) sent by the current user: a spinner while the voice goes up (or comes
 * down again), the warning mark once an upload has failed.
 */
public class VoiceViewRightProvider extends VoiceViewLeftProvider {

	public VoiceViewRightProvider(IMMessageViewProvider.OnViewClickListener l, Context context) {
		super(l, context);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_VOICE && message.isFromSelf();
	}

	@Override
	protected void onUpdateView(CommonViewHolder holder, XMessage m) {
		VoiceViewHolder vHolder = (VoiceViewHolder) holder;
		updateVoiceView(vHolder, m);
		if (m.isVoiceUploading() || m.isVoiceDownloading()) {
			vHolder.mProgressBar.setVisibility(View.VISIBLE);
		} else {
			vHolder.mProgressBar.setVisibility(View.GONE);
			if (!m.isUploadSuccess()) {
				setShowWarningView(vHolder.mViewWarning, true);
			}
		}
	}
}
