package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;

/**
 * Voice messages (type 2) from other users: the length in seconds beside a speaker mark that is
 * animated while the message plays, and a spinner while the voice file comes down. The bubble is
 * mTextVoiceView, as for text. VoiceViewRightProvider shows one's own with the same holder.
 */
public class VoiceViewLeftProvider extends CommonViewProvider {

	protected Context mContext;

	public VoiceViewLeftProvider(IMMessageViewProvider.OnViewClickListener l, Context context) {
		super(l);
		mContext = context;
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_VOICE && !message.isFromSelf();
	}

	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new VoiceViewHolder();
	}

	@Override
	protected void onSetViewHolder(View v, CommonViewHolder holder) {
		super.onSetViewHolder(v, holder);
		VoiceViewHolder vHolder = (VoiceViewHolder) holder;
		View view = LayoutInflater.from(v.getContext()).inflate(R.layout.message_content_voice, null);
		vHolder.mImageViewVoice = (ImageView) view.findViewById(R.id.ivVoice);
		vHolder.mTextViewTime = (TextView) view.findViewById(R.id.tvVoiceTime);
		vHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.pbVoice);
		vHolder.mContentView.setVisibility(View.GONE);
		vHolder.mTextVoiceView.setVisibility(View.VISIBLE);
		vHolder.mTextVoiceView.removeAllViews();
		vHolder.mTextVoiceView.addView(view);
	}

	@Override
	protected void onUpdateView(CommonViewHolder holder, XMessage m) {
		VoiceViewHolder vHolder = (VoiceViewHolder) holder;
		updateVoiceView(vHolder, m);
		vHolder.mProgressBar.setVisibility(m.isVoiceDownloading() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The length and the speaker mark, animated while this message plays.
	 */
	protected void updateVoiceView(VoiceViewHolder vHolder, XMessage m) {
		vHolder.mTextViewTime.setText(m.getVoiceSeconds() + "\"");
		if (VoicePlayProcessor.getInstance().isPlaying(m)) {
			vHolder.mImageViewVoice.setImageResource(m.isFromSelf()
					? R.drawable.animlist_voice_right : R.drawable.animlist_voice_left);
			Drawable d = vHolder.mImageViewVoice.getDrawable();
			if (d instanceof AnimationDrawable) {
				((AnimationDrawable) d).start();
			}
		} else {
			vHolder.mImageViewVoice.setImageResource(m.isFromSelf()
					? R.drawable.voice_right : R.drawable.voice_left);
		}
	}

	protected static class VoiceViewHolder extends CommonViewHolder {
		public ImageView mImageViewVoice;
		public TextView mTextViewTime;
		public ProgressBar mProgressBar;
	}
}
