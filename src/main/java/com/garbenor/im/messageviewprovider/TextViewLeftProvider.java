/*
 * Renders incoming text chat messages into a bubble that can show a quoted-reply header and makes
 * web links, phone numbers and mail addresses in it tappable. onSetViewHolder inflates the content
 * layout into each holder, caps text widths against the screen and applies the saved font size.
 * onUpdateView then decodes the message for each bind and picks either the markdown-capable
 * MacdTextView or a plain TextView. It also sizes the reply divider and arrow to the widest
 * measured text. Reply messages arrive as JSON parsed by Gson into ReplyModel, and text after the
 * "!*~*!" marker is dropped. Taps open a dialer, a mail composer or the in-app web view, or push a
 * token event for URLs with %token% or %smartid%; a tap is swallowed once while
 * ChatActivity.tagOfNotClick is set.
 */
package com.garbenor.im.messageviewprovider;

import android.annotation.SuppressLint;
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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.activity.message_center.ReplyBoardActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.macd.MacdTextView;

/**
 * Chosen through acceptHandle; CommonViewProvider calls onCreateViewHolder, then onSetViewHolder,
 * then onUpdateView for each bind.
 */
public class TextViewLeftProvider extends CommonViewProvider {
	
	/**
	 * The click listener is only handed to CommonViewProvider.
	 */
	public TextViewLeftProvider(IMMessageViewProvider.OnViewClickListener viewClickListener) {
		super(viewClickListener);
	}

	/**
	 * Font size in sp, reread from the "fontsizes" preference (default 16) each time a holder is
	 * set up.
	 */
	private int tvSize = 16;
	public static boolean mMarkDownUsing = false;
	/**
	 * Context of the layout most recently set up. It is shared by every holder this provider
	 * serves and is used for dp conversion and for starting activities from click handlers.
	 */
	protected Context mContext;
	
	@Override
	public boolean acceptHandle(XMessage m) {
		// Claims text-type messages only when they were not sent by the current user.
		return m.getType() == XMessage.TYPE_TEXT && m.isFromSelf()==false;
	}
	
	@SuppressLint("NewApi") @Override
	protected void onSetViewHolder(View layout, CommonViewHolder holder) {
		super.onSetViewHolder(layout, holder);
		// Stored first because the dp-to-pixel width caps below and the later click handlers both
		// read it.
		mContext = layout.getContext();
		TextViewHolder tViewHolder = (TextViewHolder)holder;
		// Inflated with no parent, so it gets its layout params only when addView attaches it
		// below.
		View view = LayoutInflater.from(layout.getContext()).inflate(R.layout.message_content_text, null);
		tViewHolder.mReplyRL = (RelativeLayout) view.findViewById(R.id.replay_rl);
		tViewHolder.mReplyName = (TextView) view.findViewById(R.id.replay_name);
		tViewHolder.mReplyContent = (TextView) view.findViewById(R.id.replay_content);
		tViewHolder.mReplyLine = view.findViewById(R.id.replay_line);
		tViewHolder.mReplyInto = (ImageView) view.findViewById(R.id.replay_into);
		tViewHolder.mReplyName.setTextColor(Color.parseColor("#999999"));
		tViewHolder.mReplyContent.setTextColor(Color.parseColor("#999999"));
		// The quoted text is capped 12 dp narrower than the body text, which is capped at screen
		// width minus 130 dp.
		tViewHolder.mReplyContent.setMaxWidth(XApplication.getScreenWidth() - SystemUtils.dipToPixel(mContext, 142));
		tViewHolder.mReplyLine.setBackgroundColor(Color.parseColor("#EAEAEA"));
		tViewHolder.mReplyInto.setImageResource(R.drawable.selector_returninto_left);
		
		tViewHolder.mLayout = (LinearLayout) view.findViewById(R.id.textViewlayout);
		tViewHolder.mTextView = (MacdTextView) view.findViewById(R.id.textView);
		tViewHolder.mTextViewNormal =(TextView) view.findViewById(R.id.textView_normal);
		tViewHolder.infoFrom = (TextView)view.findViewById(R.id.from);
		tViewHolder.line = view.findViewById(R.id.line);
		tViewHolder.mTextView.setClickable(false);
		tViewHolder.mTextView.setMaxWidth(XApplication.getScreenWidth() - SystemUtils.dipToPixel(mContext, 130));
		tViewHolder.mTextViewNormal.setClickable(false);
		tViewHolder.mTextViewNormal.setMaxWidth(XApplication.getScreenWidth() - SystemUtils.dipToPixel(mContext, 130));
		// The generic content view is hidden in favour of the text/voice container. The container
		// is emptied first so that setting up a holder again never stacks a second inflated
		// layout.
		holder.mContentView.setVisibility(View.GONE);
		holder.mTextVoiceView.setVisibility(View.VISIBLE);
		tViewHolder.mTextVoiceView.removeAllViews();
		tViewHolder.mTextVoiceView.removeAllViewsInLayout();
		
		// addView throws if the view already has a parent; the exception is printed and setup
		// continues.
		try {
			tViewHolder.mTextVoiceView.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The preference value is cast to Integer, so it must be stored as an int. Both text views
		// get the same size so that switching between markdown and plain rendering keeps the size.
		tvSize = (Integer) SharedPreferenceManager.getSPValue(null, "fontsizes", 16);
		tViewHolder.mTextView.setTextSize(tvSize);
		tViewHolder.mTextViewNormal.setTextSize(tvSize);
	}

	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new TextViewHolder();
	}
	
	@SuppressLint("NewApi") @Override
	protected void onUpdateView(CommonViewHolder holder, XMessage m) {
		TextViewHolder tViewHolder = (TextViewHolder)holder;
		// A scene label "from【scene】" and its separator appear only for a non-empty scene type
		// other than "msg". They are hidden otherwise, so a reused holder never keeps a stale
		// label.
		if(!TextUtils.isEmpty(m.getSceneType())&&!"msg".equals(m.getSceneType())){
			tViewHolder.infoFrom.setVisibility(View.VISIBLE);
			tViewHolder.line.setVisibility(View.VISIBLE);
			tViewHolder.infoFrom.setText(tViewHolder.infoFrom.getContext().getString(R.string.from) + "【" + m.getSceneType() + "】");
		}else{
			tViewHolder.infoFrom.setVisibility(View.GONE);
			tViewHolder.line.setVisibility(View.GONE);
		}
		String strContent = m.getContent();
		// Content that contains "{" and parses as ReplyModel counts as a reply, and its body
		// becomes ReplyModel's content. If the model or its content is null, the raw content is
		// shown and the reply header is hidden.
		if(!TextUtils.isEmpty(strContent) && isGoodJson(strContent)){ // 如果是回复
			Gson gson = new Gson();
			ReplyModel replyModel = gson.fromJson(strContent, ReplyModel.class);
			if (replyModel != null) {
				strContent = replyModel.getContent();
			} else {
				strContent = null;
			}
			if (strContent == null) {
				strContent = m.getContent();
				tViewHolder.mReplyRL.setVisibility(View.GONE);
			} else {
				tViewHolder.mReplyRL.setVisibility(View.VISIBLE);
				tViewHolder.mReplyName.setText(replyModel.getFromname() + ":");
				String replyContent = replyModel.getReplayContent();
				// The quoted text is cut at the first marker, so "hello!*~*!extra" shows as
				// "hello".
				if(!TextUtils.isEmpty(replyContent) && replyContent.contains("!*~*!")){
					replyContent = replyContent.substring(0, replyContent.indexOf("!*~*!"));
				}
    			if(m.isFromSelf()){
    				tViewHolder.mReplyContent.setLinkTextColor(Color.parseColor("#CFEDFF"));
    			} else {
    				tViewHolder.mReplyContent.setLinkTextColor(Color.parseColor("#999999"));
    			}
				// The quoted text goes through expression span coding and then getClickableHtml,
				// so links in a quote are tappable too.
				tViewHolder.mReplyContent.setText(getClickableHtml(mContext,ExpressionCoding.spanMessage(tViewHolder.mTextViewNormal.getContext(), replyContent, 0.7f, 0,false ,false), tViewHolder.mReplyContent, m));
			}
		} else {
			tViewHolder.mReplyRL.setVisibility(View.GONE);
		}
		// 过滤掉多余回复信息
		if(!TextUtils.isEmpty(strContent) && strContent.contains("!*~*!")){
			strContent = strContent.substring(0, strContent.indexOf("!*~*!"));
    	}
		if(m.isFromSelf()){
			tViewHolder.mTextView.setTextColor(Color.WHITE);
			tViewHolder.mTextView.setLinkTextColor(Color.WHITE);
		}else{
			tViewHolder.mTextView.setTextColor(Color.BLACK);
			tViewHolder.mTextView.setLinkTextColor(Color.BLACK);
		}
		boolean tagForMarkDown = false;

		// Markdown messages have their link targets normalised by analysisUrlTitle before
		// MacdTextView renders them.
		if(m.isMarkDownUsing()){
			tagForMarkDown = true;
			strContent = analysisUrlTitle(strContent);
		}	
		
		// Exactly one of the two text views is left visible; the width measurement below reads
		// that visibility to choose which one to measure.
		if(tagForMarkDown){
			tViewHolder.mTextView.setVisibility(View.VISIBLE);
			tViewHolder.mTextViewNormal.setVisibility(View.GONE);
			tViewHolder.mTextView.setOnElementClickListener(createOnElementClickListener(tViewHolder.mTextView.getContext(), m));
			if(m.isFromSelf()){
				tViewHolder.mTextView.setLinkTextColor(Color.WHITE);
			}else{
				tViewHolder.mTextView.setLinkTextColor(Color.BLACK);
			}
			// Link colours are set again inside each branch so that the view being shown ends up
			// with the right colour whatever the earlier state.
			tViewHolder.mTextView.setText(getClickableForMackDown(ExpressionCoding.spanMessage(tViewHolder.mTextViewNormal.getContext(), strContent, 0.7f, 0,false ,false), tViewHolder.mTextView, m));
			
		}else{
			tViewHolder.mTextView.setVisibility(View.GONE);
			tViewHolder.mTextViewNormal.setVisibility(View.VISIBLE);
			if(m.isFromSelf()){
				tViewHolder.mTextViewNormal.setLinkTextColor(Color.WHITE);
			}else{
				tViewHolder.mTextViewNormal.setLinkTextColor(Color.BLACK);
			}
			tViewHolder.mTextViewNormal.setText(getClickableHtml(mContext,ExpressionCoding.spanMessage(tViewHolder.mTextViewNormal.getContext(), strContent, 0.7f, 0,false ,false), tViewHolder.mTextViewNormal, m));
		}
		// The divider width is the largest of reply name, reply content and visible body widths.
		// For example, widths of 120, 300 and 250 px give 300 px.
		int replyMaxWidth = 0;
		int measuredWidthCON = measureWidthForView(tViewHolder.mReplyContent);
		int measuredWidthName = measureWidthForView(tViewHolder.mReplyName);
		if (measuredWidthName > measuredWidthCON) {
			replyMaxWidth = measuredWidthName;
		} else {
			replyMaxWidth = measuredWidthCON;
		}
		int measuredWidthTicketConLayout = 0;
		if(tViewHolder.mTextView.getVisibility() == View.VISIBLE) {
			measuredWidthTicketConLayout = measureWidthForView(tViewHolder.mTextView);
		} else {
			measuredWidthTicketConLayout = measureWidthForView(tViewHolder.mTextViewNormal);
		}
		int measuredWidthTicketNum = 0;
		if (replyMaxWidth > measuredWidthTicketConLayout) {
			measuredWidthTicketNum = replyMaxWidth;
		} else {
			measuredWidthTicketNum = measuredWidthTicketConLayout;
		}
		// The divider is 1 dp tall and sits 8 dp below the quoted text.
		RelativeLayout.LayoutParams layoutParamsLine = new RelativeLayout.LayoutParams(measuredWidthTicketNum, CommonUtils.dip2px(mContext, 1));
		layoutParamsLine.addRule(RelativeLayout.BELOW, R.id.replay_content);
		layoutParamsLine.topMargin = CommonUtils.dip2px(mContext, 8);
		tViewHolder.mReplyLine.setLayoutParams(layoutParamsLine);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int marginRight = CommonUtils.dip2px(mContext, 15);
		// The arrow's left margin places it 15 dp in from the divider's right end, clamped at 0.
		// With a 300 px divider and 15 dp equal to 45 px, the margin is 255 px.
		int leftMargin = measuredWidthTicketNum - marginRight > 0 ? measuredWidthTicketNum - marginRight : 0;
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = CommonUtils.dip2px(mContext, 6);
		tViewHolder.mReplyInto.setLayoutParams(layoutParams);
		// The listener is rebuilt on every bind so it captures the current message. The reply
		// board opens only for messages without a group id or whose group is in
		// GCIMSystem.mMapCacheGroupId. The root id comes from parsing the content again.
		tViewHolder.mReplyRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(m.getGroupId()) || (GCIMSystem.mMapCacheGroupId.containsKey(m.getGroupId()))) {
					Intent intent = new Intent(mContext, ReplyBoardActivity.class);
					String content = m.getContent();
					ReplyModel replyModel = null;
					if(!TextUtils.isEmpty(content) && isGoodJson(content)){ // 如果是回复
						Gson gson = new Gson();
						replyModel= gson.fromJson(content, ReplyModel.class);
					}
					intent.putExtra("rootid", replyModel.getRootid());
					intent.putExtra("sender", m.getUserId());
					intent.putExtra("sendername", m.getUserName());
					intent.putExtra("guid", m.getGroupId());
					intent.putExtra("guidname", m.getGroupName());
					mContext.startActivity(intent);
				}
			}
		});
		// Asks for a new layout pass so the text and layout params set above take effect.
		tViewHolder.mTextView.requestLayout();
	}
	
	/**
	 * An UNSPECIFIED spec in both directions yields the width the view wants with no parent limit,
	 * bounded by the max width set in onSetViewHolder. Views marked GONE are measured the same
	 * way.
	 */
	private int measureWidthForView(View view) {
    	int spec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        view.measure(spec,spec);
        return view.getMeasuredWidth();
    }
	
	/**
	 * Returns true when the text is non-empty, contains "{" and Gson parses it as ReplyModel
	 * without throwing. No field has to be present, so "{}" passes and yields empty fields, which
	 * onUpdateView treats as a plain message.
	 */
	public static boolean isGoodJson(String json) {
		if (!TextUtils.isEmpty(json) && json.contains("{")) {
			try {
				Gson gson = new Gson();
				gson.fromJson(json, ReplyModel.class);
				return true;
			} catch (Exception e) {
				e.toString();
				return false;
			}
		} else {
			return false;
		}
    }
	
	private String analysisUrlTitle(String strContent) {
		if(strContent.contains("](")){
			strContent = strContent.replace("](", "](http://");
			if(strContent.contains("](http://http://")){
				strContent = strContent.replace("](http://http://", "](http://");
			}
			if(strContent.contains("](http://https://")){
				strContent = strContent.replace("](http://https://", "](https://");
			}
		}
		return strContent;
	}

	/**
	 * Click handling for elements that MacdTextView matches in markdown text. The message is
	 * captured so token requests can use its group app id or its sender.
	 */
	private MacdTextView.OnElementClickListener createOnElementClickListener(final Context context, final XMessage m) {

		return new MacdTextView.OnElementClickListener() {

			// key names the matched pattern ("link" or "normal"), matchStrings holds the match and its groups
			@Override
			public void onClick(View textView, String data, String key, String[] matchStrings) {
				// A one-shot suppression flag shared with ChatActivity. When it is set, this tap
				// is swallowed and the flag is cleared.
				if(ChatActivity.tagOfNotClick){
					ChatActivity.tagOfNotClick = false;
				}else{
					if (key.equals("link")) // 点击的是消息的链接
					{
					    String title = matchStrings[1];
						String url = matchStrings[2];
						// A URL with a placeholder asks for a token whether or not it matches
						// WEB_URL. Without a placeholder, a valid URL opens the web view and an
						// invalid one only shows a toast.
						if(Patterns.WEB_URL.matcher(url).matches()){
							try {
								// With no group app id, MENU_EVENT_GETTOKEN is pushed with the
								// sender's user id. Otherwise a GroupApp is pushed with
								// GET_GROUP_APP_TOKEN, carrying the app id and the raw URL as its
								// key.
								if((url.contains("%token%"))||(url.contains("%smartid%"))){
									String id = m.getGroupAppId();
									if(TextUtils.isEmpty(id)){
										id = m.getUserId();
										AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN,id, "", url,"viewclick");
									}else{
										GroupApp gApp = new GroupApp();
										gApp.setmId(id);
										gApp.setKey(url);
										gApp.setName("");
										AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
									}
								}else{
									// Any exception here, including mContext not being an
									// Activity, is caught and shown as an invalid-URL toast.
									NetAppWebViewActivity.launch((Activity)mContext, "", url);
								}
							} catch (Exception e) {
								Toast.makeText(context, "URL地址非法，请查验后再试！", Toast.LENGTH_SHORT).show();
							}
						}else{
							try {
								if((url.contains("%token%"))||(url.contains("%smartid%"))){
									String id = m.getGroupAppId();
									if(TextUtils.isEmpty(id)){
										id = m.getUserId();
										AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN,id, "", url,"viewclick");
									}else{
										GroupApp gApp = new GroupApp();
										gApp.setmId(id);
										gApp.setKey(url);
										gApp.setName("");
										AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
									}
								}else{
									Toast.makeText(context, "URL地址不正确，请查验后再试！", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(context, "URL地址不正确，请查验后再试！", Toast.LENGTH_SHORT).show();
							}
						}
					}else if(key.equals("normal")){
						// For a plain match the whole match is the target. It is checked by
						// substring in the order mailto:, tel:, http, so the first hit wins and
						// anything else is ignored.
						String url = matchStrings[0];
						if(url.contains("mailto:")){
				        	Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
				        	intent.setData(Uri.parse(url));
				        	mContext.startActivity(intent);
				        }else if(url.contains("tel:")){
				        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				        	mContext.startActivity(intent);
						}else if(url.contains("http")){
							try {
								if((url.contains("%token%"))||(url.contains("%smartid%"))){
									String id = m.getGroupAppId();
									if(TextUtils.isEmpty(id)){
										id = m.getUserId();
										AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN,id, "", url,"viewclick");
									}else{
										GroupApp gApp = new GroupApp();
										gApp.setmId(id);
										gApp.setKey(url);
										gApp.setName("");
										AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
									}
								}else{
									NetAppWebViewActivity.launch((Activity)mContext, "", url);
								}
							} catch (Exception e) {
								Toast.makeText(context, "URL地址非法，请查验后再试！", Toast.LENGTH_SHORT).show();
							}
				        }
					}
				}
			}

		};
	}
	
	/**
	 * 展示文本，监听mailto:,tel:,http://三类事件
	 */
	private CharSequence getClickableForMackDown(
			SpannableStringBuilder html, TextView textView, final XMessage m) {
		// The text is set here and then again by the caller with the returned builder. Unlike
		// getClickableHtml, this method does no Linkify pass and no tagOfNotClick check, and it
		// always pushes MENU_EVENT_GETTOKEN.
		textView.setText(html);
		// Only link spans already present in the input get a clickable span over the same range;
		// the URLSpans stay attached.
		URLSpan[] urls = html.getSpans(0,html.length(), URLSpan.class);
        for (int i = 0; i < urls.length; i++) {
            final URLSpan span = urls[i];
            int start = html.getSpanStart(span);
            int end = html.getSpanEnd(span);
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                	String url = span.getURL();
                	if(url.contains("mailto:")){
                		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                		intent.setData(Uri.parse(url));
                		mContext.startActivity(intent);
                	}else if(url.contains("tel:")){
                		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                		mContext.startActivity(intent);
                	}else if(url.contains("http")){
                		try {
                			
                			if((url.contains("%token%"))||(url.contains("%smartid%"))){
								String id = m.getGroupAppId();
								if(TextUtils.isEmpty(id)){
									// With no group app id, the token event falls back to the
									// sender's user id.
									id = m.getUserId();
								}
								AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN,id, "", url,"viewclick");
							}else{
								NetAppWebViewActivity.launch((Activity)mContext, "", url);
							}
						} catch (Exception e) {
							Toast.makeText(mContext, "URL地址非法，请查验后再试！", Toast.LENGTH_SHORT).show();
						}
                	}
                }
            };
            html.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return html;

	}
	
	/**
	 * 识别出mailto:,tel:,http://并展示
	 */
	public static CharSequence getClickableHtml(final Context context,
			SpannableStringBuilder html, TextView textView, final XMessage m) {
		// Copies the input so the caller's builder is left unchanged. Linkify.ALL then adds
		// URLSpans for web URLs, mail addresses and phone numbers, which produce the mailto: and
		// tel: targets checked below.
		SpannableStringBuilder spannableString = new SpannableStringBuilder(html);
		Linkify.addLinks(spannableString,Linkify.ALL);
        URLSpan[] urls = spannableString.getSpans(0,
        		spannableString.length(), URLSpan.class);
        for (int i = 0; i < urls.length; i++) {
            final URLSpan span = urls[i];
            int start = spannableString.getSpanStart(span);
            int end = spannableString.getSpanEnd(span);
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                	if(ChatActivity.tagOfNotClick){
						ChatActivity.tagOfNotClick = false;
					}else{
						String url = span.getURL();
						if(url.contains("mailto:")){
							Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
							intent.setData(Uri.parse(url));
							context.startActivity(intent);
						}else if(url.contains("tel:")){
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							context.startActivity(intent);
						}else if(url.contains("http")){
							try {
								if((url.contains("%token%"))||(url.contains("%smartid%"))){
									// The message may be null in this static method; a placeholder
									// link then does nothing on tap.
									if(m!=null){
										String id = m.getGroupAppId();
										if(TextUtils.isEmpty(id)){
											id = m.getUserId();
											AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN,id, "", url,"viewclick");
										}else{
											GroupApp gApp = new GroupApp();
											gApp.setmId(id);
											gApp.setKey(url);
											gApp.setName("");
											AndroidEventManager.getInstance().pushEvent(EventCode.GET_GROUP_APP_TOKEN, gApp);
										}
									}
								}else{
									NetAppWebViewActivity.launch((Activity)context, "", url);
								}
							} catch (Exception e) {
								Toast.makeText(context, "URL地址非法，请查验后再试！", Toast.LENGTH_SHORT).show();
							}
						}
					}
                }
            };
            
            // An exclusive-exclusive span does not grow over text later inserted at either edge of
            // the link.
            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
	}
	

	
	/**
	 * Holds the views found in onSetViewHolder so each onUpdateView can reuse them without looking
	 * them up again.
	 */
	protected static class TextViewHolder extends CommonViewHolder{
		public MacdTextView mTextView;
		public LinearLayout mLayout;
		public TextView infoFrom;
		public View line;
		public TextView mTextViewNormal;
		public RelativeLayout mReplyRL;
		public TextView mReplyName;
		public TextView mReplyContent;
		public View mReplyLine;
		public ImageView mReplyInto;
	}
}
