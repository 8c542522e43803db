/*
 * Binds info messages from other users into a card with title, shortened body, optional source
 * label, optional "from" label and thumbnail. The GCMessage extension strings carry the fields:
 * index 0 is the title, 1 the body and 3 the source, and index 1 of the second set is the
 * thumbnail. The message's scene type decides whether the "from" label and divider show and which
 * image loader is used. getClickableHtml turns a TextView's URL spans into handlers that open
 * mail, the dialer or an in-app web page.
 */
package com.garbenor.im.messageviewprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.StringUitls;

public class InfoViewLeftProvider extends CommonViewProvider implements View.OnClickListener{

	/**
	 * infoFrom and line are shown only for messages whose scene type is non-empty and not "msg".
	 */
	protected static class InfoViewHolder extends CommonViewHolder{
		public TextView infoTitleTextView;
		public TextView infoContextTextView;
		public ImageView infoImageView;
		public TextView infoSourceTextView;
		public TextView infoFrom;
		public View line;

	}
	
	Context mContext;
	String nextUrl;
	ChatActivity ca;
	
	/**
	 * context must be a ChatActivity, since it is cast here. It is also kept as the Context for
	 * resources, image loading and starting activities.
	 */
	public InfoViewLeftProvider(IMMessageViewProvider.OnViewClickListener l, Context context) {
		super(l);
		this.ca = (ChatActivity) context;
		this.mContext = context;
	}
	
	@Override
	public boolean acceptHandle(XMessage message) { 
		return message.getType() == XMessage.TYPE_INFO 
				&& !message.isFromSelf();
	}
	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
		GCMessage gcmsg = (GCMessage)message;
		InfoViewHolder pHolder = (InfoViewHolder) viewHolder;
		String contentString = gcmsg.getExtString(1);
		String sourceText = gcmsg.getExtString(3);
		String date = gcmsg.getExtString(2);
		// The body is passed through getStringWithLines with a limit of 6 and then cut to its
		// first 60 characters. For example, a 75-character body keeps characters 0–59.
		contentString=StringUitls.getStringWithLines(contentString, 6);
		if(contentString.length() > 60){
			contentString = contentString.substring(0, 60);
		}
		// For a scene type such as "news", the label reads the localized "from" text followed by
		// "【news】".
		if(!TextUtils.isEmpty(message.getSceneType()) && !"msg".equals(message.getSceneType())){
			pHolder.infoFrom.setVisibility(View.VISIBLE);
			pHolder.line.setVisibility(View.VISIBLE);
			pHolder.infoFrom.setText(mContext.getResources().getString(R.string.from) + "【" + message.getSceneType() + "】");
		}else{
			pHolder.infoFrom.setVisibility(View.GONE);
			pHolder.line.setVisibility(View.GONE);
		}
		pHolder.infoTitleTextView.setText(gcmsg.getExtString(0));
		// These entity codes are replaced after the 60-character cut, so each one still counts as
		// five characters toward that limit.
		contentString = contentString.replace("&#10;", "\n").replace("&#13;", "\r");
		pHolder.infoContextTextView.setTextColor(Color.GRAY);
		pHolder.infoContextTextView.setText(contentString);
		// A null or whitespace-only source hides the source label.
		if(sourceText != null && !sourceText.trim().equals("")){
			pHolder.infoSourceTextView.setVisibility(View.VISIBLE);
			pHolder.infoSourceTextView.setText("【" + sourceText  + "】");
			pHolder.infoSourceTextView.setTextColor(Color.GRAY);
		}else{
			pHolder.infoSourceTextView.setVisibility(View.GONE);
		}
		String thumb = gcmsg.getExtString2(1);
		// Only a non-empty thumbnail string is unescaped. A null or empty one reaches the loader
		// unchanged.
		if(!TextUtils.isEmpty(thumb)){
			thumb = StringUitls.reverseEscapeStr(thumb);	
		}
		// This is the same scene-type test as above. Scene cards use the group image loader, and
		// all others use the info loader, which also receives the source text.
		if(!TextUtils.isEmpty(message.getSceneType()) && !"msg".equals(message.getSceneType()))
		ApplicationPresenter.displayGroupInfoImage(mContext, thumb, pHolder.infoImageView);
		else ApplicationPresenter.displayInfoImage(mContext, thumb, pHolder.infoImageView,sourceText);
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
		// The layout is inflated with the row view's context and no parent, then added to the
		// holder's content container.
		View view = inflater.inflate(R.layout.message_information, null);
		pHolder.infoTitleTextView = (TextView) view.findViewById(R.id.information_title_textview);
		pHolder.infoContextTextView = (TextView) view.findViewById(R.id.information_boby_textview);
		pHolder.infoImageView = (ImageView) view.findViewById(R.id.information_imageview);
		pHolder.infoSourceTextView = (TextView) view.findViewById(R.id.information_source_textview);
		pHolder.infoFrom = (TextView) view.findViewById(R.id.from);//The information comes from.
		pHolder.line = view.findViewById(R.id.line);
		pHolder.mContentView.setBackgroundResource(R.drawable.shape_corner_bg);
		pHolder.mContentView.addView(view);
		
		
	}
	
	/**
	 * Sets html on textView with every auto-link kind enabled and copies the resulting text. Each
	 * URLSpan's range in the copy is wrapped in a ClickableSpan. The copy is returned, and
	 * textView itself is not given the new spans.
	 */
	private CharSequence getClickableHtml(SpannableStringBuilder html, TextView textView){
        
              textView.setText(html);
               textView.setAutoLinkMask(Linkify.ALL);
              SpannableStringBuilder spannableString = new SpannableStringBuilder(textView.getText());
                URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);

                for(int i = 0; i < spans.length; i++){
               URLSpan span = spans[i];
                int start = spannableString.getSpanStart(span);
                  int end = spannableString.getSpanEnd(span);
              ClickableSpan clickableSpan = new ClickableSpan(){

                        @Override
                       public void onClick(View widget) {
                         String url = span.getURL();
                           // The URL is tested by substring in this order, so "mailto:" wins over
                           // "tel:" and "http". A URL matching none of them does nothing on click,
                           // and the web branch needs mContext to be an Activity.
                           if(url.contains("mailto:")){
                                   //当为邮箱地址时的处理
                                  Intent it = new Intent(Intent.ACTION_SENDTO);
                                  Uri uri = Uri.parse(url);
                                  it.setData(uri);
                                  mContext.startActivity(it);
                           }else if(url.contains("tel:")){
                                    //当为电话号码时的处理
                                   Intent it = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                                   // ACTION_DIAL opens the dialer with the number filled in.
                                   mContext.startActivity(it);
                           }else if(url.contains("http")){
                                   //当为网页链接时处理
                        	    NetAppWebViewActivity.launch((Activity) mContext, "", url);
                           }
                      }
             };
                // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing when text is inserted at
                // either edge.
                spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           }
    return spannableString;
    }
}
