/*
 * Shows the comments on a moment, one row per GComment. Each row has the commenter's avatar and
 * name, the comment text or a praise icon, the commented moment's text or photo, and a relative
 * time. The constructor initialises the shared universal-image-loader singleton with the app's
 * configuration. getView builds a new row on every call, fills a ViewHolder and passes it to
 * onUpdateView; any exception is printed and the row is returned in whatever state it reached.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.utils.DateUtils;

public class MomentReplayAdapter extends SetBaseAdapter<GComment> {

	protected Context mContext;
	private LayoutInflater inflater;
	private ImageLoader imageLoade;

	public MomentReplayAdapter(Context context) {

		this.mContext = context;
		// ImageLoader is a process-wide singleton, and init runs on it each time an adapter is
		// constructed.
		this.imageLoade = ImageLoader.getInstance();
		imageLoade.init(com.garbenor.utils.ImageLoader
				.getImageLoaderConfiguration(mContext));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// The inflater field is used only to reach the static LayoutInflater.from. A new row
			// is inflated on every call and convertView is never reused, so the holder is not
			// stored as a tag.
			convertView = inflater.from(mContext).inflate(
					R.layout.adapter_momentreplay, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imHead = (ImageView) convertView
					.findViewById(R.id.imHead);// 用户头像
			viewHolder.imPhoto = (ImageView) convertView
					.findViewById(R.id.imPhoto);
			viewHolder.tvComments = (TextView) convertView
					.findViewById(R.id.tvComments);
			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tvName);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.tvReleaseTime);

			onUpdateView(viewHolder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
	

	private void onUpdateView(ViewHolder viewHolder, int pos) {

		GComment gc = (GComment) getItem(pos);


		AvatarHttpPresenter avatarHttpPresenter=new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(mContext, gc.getFrom_userid(), gc.getFrom_username(), null, viewHolder.imHead, false);

		// Comment type 2 shows the praise icon made by spanPrise; every other type shows the
		// comment text with expression spans.
		if (gc.getCommentType() !=2) {
			viewHolder.tvComments.setText(ExpressionCoding.spanMessage(viewHolder.tvComments.getContext(),
					gc.getContent(),
					0.7f,
					ImageSpan.ALIGN_BOTTOM,
					false,
					false));
		} else {
			viewHolder.tvComments.setText(spanPrise(
					viewHolder.tvComments.getContext(),
					"[]",
					0.7f,
					ImageSpan.ALIGN_BOTTOM));
		}

		// When the moment content contains "[image]", the text after that 7-character marker is
		// appended to the moment photo base URL with a "/", so "[image]a.jpg" loads base +
		// "/a.jpg". Otherwise the first six characters are dropped and the rest is rendered as
		// text.
		if (gc.getM_rContent().contains("[image]")) {
			viewHolder.imPhoto.setVisibility(View.VISIBLE);
			int index = gc.getM_rContent().indexOf("[image]");
			String photoUrl=GCApplication.getMomentPhotoUrl()+"/"+gc.getM_rContent().substring(index+7);	
			ApplicationPresenter.displayCommonImage(mContext, photoUrl, viewHolder.imPhoto);
		} else {
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setText(ExpressionCoding.spanMessage(viewHolder.tvContent.getContext(),
					gc.getM_rContent().substring(6),
					0.7f,
					ImageSpan.ALIGN_BOTTOM,
					false,
					false));
		}

		viewHolder.tvName.setText(gc.getFrom_username());
		// DateUtils.timeLogic turns the comment timestamp into the displayed time text.
		viewHolder.tvTime.setText(DateUtils.timeLogic(gc.getTimestemp()));

	}

	/**
	 * A plain holder for the row's views; it lives only for one getView call because rows are
	 * never reused.
	 */
	private class ViewHolder {
		ImageView imHead; // 头像
		TextView tvName;
		TextView tvContent; // 纯文字内容
		ImageView imPhoto; // 图片
		TextView tvComments; // 评论、点赞区
		TextView tvTime;
	}

	// 点赞图片
	private SpannableStringBuilder spanPrise(Context context,
			String strMessage, float fScale, int verticalAlignment) {
		// Appends the message and covers its whole range with the praise_click drawable scaled by
		// fScale, so the two-character "[]" passed in is drawn as the icon; a 40x40 drawable at
		// 0.7 becomes 28x28. A null message returns an empty builder.
		SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
		if (strMessage != null) {
			mSpannableStringBuilder.append(strMessage);
			Drawable d = context.getResources().getDrawable(
					R.drawable.praise_click);
			d.setBounds(
					0,
					0,
					(int) (d.getIntrinsicWidth() * fScale),
					(int) (d.getIntrinsicHeight() * fScale));
			ImageSpan span = new ImageSpan(d, verticalAlignment);
			mSpannableStringBuilder.setSpan(span, 0, strMessage.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return mSpannableStringBuilder;

	}


	
}
