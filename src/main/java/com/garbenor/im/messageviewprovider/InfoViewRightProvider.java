/*
 * Binds info messages sent by the local user into the same information layout as the received
 * side. It fills the title, the body cut to 60 characters, an optional bracketed source and a
 * thumbnail. It reads the same GCMessage extension indexes but has no scene-type "from" label.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.StringUitls;

public class InfoViewRightProvider extends CommonViewProvider implements View.OnClickListener{

	protected static class InfoViewHolder extends CommonViewHolder{
		public TextView infoTitleTextView;
		public TextView infoContextTextView;
		public ImageView infoImageView;
		public TextView infoSourceTextView;
		public ImageView mViewWarning;

	}
	
	Context mContext;
	String nextUrl;
	ChatActivity ca;
	BizViewProvider.BizViewHolder viewHolder = new BizViewProvider.BizViewHolder();

	
	/**
	 * context must be a ChatActivity, since it is cast here.
	 */
	public InfoViewRightProvider(IMMessageViewProvider.OnViewClickListener l, Context context) {
		super(l);
		this.ca = (ChatActivity) context;
		this.mContext = context;
	}
	
	@Override
	public boolean acceptHandle(XMessage message) { 
		// The ternary is equivalent to type == TYPE_INFO && isFromSelf().
		return message.getType() == XMessage.TYPE_INFO 
				? message.isFromSelf() : false;
	}
	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
		GCMessage gcmsg = (GCMessage)message;
		InfoViewHolder pHolder = (InfoViewHolder) viewHolder;
		String contentString = gcmsg.getExtString(1);
		String sourceText = gcmsg.getExtString(3);
		String date = gcmsg.getExtString(2);
		// The body goes through getStringWithLines with a limit of 6, is cut to at most 60
		// characters, and only then has its line-feed and carriage-return entity codes replaced.
		contentString=StringUitls.getStringWithLines(contentString, 6);
		if(contentString.length() > 60){
			contentString = contentString.substring(0, 60);
		}
		pHolder.infoTitleTextView.setText(gcmsg.getExtString(0));
		contentString = contentString.replace("&#10;", "\n").replace("&#13;", "\r");
		pHolder.infoContextTextView.setText(contentString);
		pHolder.infoContextTextView.setTextColor(Color.GRAY);
		// A null or whitespace-only source hides the label. Any other source is shown inside 【】.
		if(sourceText != null && !sourceText.trim().equals("")){
			pHolder.infoSourceTextView.setVisibility(View.VISIBLE);
			pHolder.infoSourceTextView.setText("【" + sourceText  + "】");
			pHolder.infoSourceTextView.setTextColor(Color.GRAY);

		}else{
			pHolder.infoSourceTextView.setVisibility(View.GONE);
		}
		String thumb = gcmsg.getExtString2(1);
		  if(!TextUtils.isEmpty(thumb)){
			  thumb = StringUitls.reverseEscapeStr(thumb);
			    
			}
		
		// The info image loader is always used with the source text. A null or empty thumb reaches
		// it unchanged.
		ApplicationPresenter.displayInfoImage(mContext, thumb, pHolder.infoImageView,sourceText);

	}
	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new InfoViewHolder();
	}
	@Override
	protected void onSetViewHolder(View v, CommonViewHolder viewHolder) {
		super.onSetViewHolder(v, viewHolder);
		InfoViewHolder pHolder = (InfoViewHolder) viewHolder;
		LayoutInflater inflater = LayoutInflater.from(v.getContext());
		View view = inflater.inflate(R.layout.message_information, null);
		pHolder.infoTitleTextView = (TextView) view.findViewById(R.id.information_title_textview);
		pHolder.infoContextTextView = (TextView) view.findViewById(R.id.information_boby_textview);
		pHolder.infoImageView = (ImageView) view.findViewById(R.id.information_imageview);
		pHolder.infoSourceTextView = (TextView) view.findViewById(R.id.information_source_textview);
		// Only four views of the layout are looked up, and the "from" label and divider keep their
		// inflated state.
		pHolder.mContentView.setBackgroundResource(R.drawable.shape_corner_bg);
		pHolder.mContentView.addView(view);
		
	}
	
}
