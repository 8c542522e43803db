/*
 * Renders a list of message records as rows, showing exactly one content block of a shared row
 * layout chosen by each record's message type. getView inflates a row or reuses one, caches its
 * child views in a ViewHolder, sets the send time and source label, then runs one branch per type
 * that hides the other blocks and fills the chosen one. The helper methods below turn the record's
 * raw ext strings into display text: send time, voice seconds, file name and size, video duration,
 * and fields split on the "!~~~~!" separator. Image loading is delegated to static
 * ApplicationPresenter methods.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.MessageLocationItem;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.EmotionUtil;
import com.garbenor.utils.StringUitls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageLocationItemAdapter extends SetBaseAdapter<MessageLocationItem>
{
	
	/**
	 * Holds every child view found once per inflated row, so a reused row skips the findViewById
	 * lookups; it is stored as the row's tag.
	 */
	class ViewHolder {
    	TextView textContent;
    	RelativeLayout textContent_rl;
    	TextView textContent_reply;
    	TextView textContent_reply_up;
    	TextView timeTx;
    	RelativeLayout imageContent;
    	ImageView  iv_content;
    	TextView textFileName;
    	TextView textFileSize;
    	LinearLayout fileContent;
    	TextView textVioceTime;
    	LinearLayout voiceContent;
    	ImageView  playIcon;
    	TextView tvVideoTime;
    	ImageView iv_location;
    	TextView locationAddress;
    	RelativeLayout locationContent;
    	LinearLayout infoContent;
    	TextView infoTitle;
    	ImageView infoImageView;
    	TextView infoBody;
    	TextView tvFrom;
    	ImageView iv_emotion;
    	
    }
	private Context context;
	/**
	 * The context is kept for inflating rows and for every image-loading call in getView.
	 */
	public MessageLocationItemAdapter(Context context) {
		super();
		
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Rows are recycled, so a reused row keeps whatever blocks the previous item left visible;
		// for that reason each type branch below sets the visibility of every content block, and a
		// new branch must do the same.
		if(null == convertView){
			vh = new ViewHolder();
	    	convertView = LayoutInflater.from(context).inflate(R.layout.location_msg_list_item, null);
        	vh.timeTx = (TextView) convertView.findViewById(R.id.time_tx);
        	vh.textContent = (TextView) convertView.findViewById(R.id.text_content);
        	vh.textContent_rl = (RelativeLayout) convertView.findViewById(R.id.text_content_rl);
        	vh.textContent_reply = (TextView) convertView.findViewById(R.id.text_content_reply);
        	vh.textContent_reply_up = (TextView) convertView.findViewById(R.id.text_content_replyup);
        	vh.imageContent = (RelativeLayout) convertView.findViewById(R.id.image_content);
        	vh.voiceContent = (LinearLayout) convertView.findViewById(R.id.voice_content);
        	vh.textVioceTime = (TextView) convertView.findViewById(R.id.tvVoiceView);
        	vh.fileContent = (LinearLayout) convertView.findViewById(R.id.file_content);
        	vh.textFileName = (TextView) convertView.findViewById(R.id.file_name);
        	vh.textFileSize = (TextView) convertView.findViewById(R.id.file_size);
        	vh.playIcon = (ImageView) convertView.findViewById(R.id.ivPlay);
        	vh.iv_content = (ImageView) convertView.findViewById(R.id.iv_content);
        	vh.tvVideoTime = (TextView) convertView.findViewById(R.id.tvVideoTime);
        	vh.locationAddress = (TextView) convertView.findViewById(R.id.location_title);
    		vh.infoContent = (LinearLayout) convertView.findViewById(R.id.info_content);
    		vh.infoTitle = (TextView) convertView.findViewById(R.id.info_title);
    		vh.infoImageView = (ImageView) convertView.findViewById(R.id.info_imageview);
    		vh.infoBody = (TextView) convertView.findViewById(R.id.info_boby);
    		vh.tvFrom = (TextView) convertView.findViewById(R.id.tv_from);
    		
    		vh.iv_location = (ImageView) convertView.findViewById(R.id.iv_location);
    		vh.locationContent = (RelativeLayout) convertView.findViewById(R.id.location_content);
			vh.iv_emotion = (ImageView) convertView.findViewById(R.id.iv_emotion);
    		
    		convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
    	final MessageLocationItem locationMsg = (MessageLocationItem) getItem(position);
    	// The send time string is parsed as epoch milliseconds; a value of "0" makes
    	// getSendTimeShow return empty text.
    	vh.timeTx.setText(getSendTimeShow(Long.parseLong(locationMsg.getSendTime())));
    	// A record with an empty group name gets a fixed label instead of a group name.
    	if (TextUtils.isEmpty(locationMsg.getGroupName())) {
    		vh.tvFrom.setText("点对点会话");
		}else{
			vh.tvFrom.setText(locationMsg.getGroupName());
		}
    	// The reply container is hidden for every type up front; only the plain text branch shows
    	// it again, and only for a reply.
    	vh.textContent_rl.setVisibility(View.GONE);
    	if (locationMsg.getMessageType() == 2) {
    		vh.textContent.setVisibility(View.GONE);
    		vh.imageContent.setVisibility(View.GONE);
    		vh.fileContent.setVisibility(View.GONE);
    		vh.infoContent.setVisibility(View.GONE);
    		vh.locationContent.setVisibility(View.GONE);
    		vh.iv_emotion.setVisibility(View.GONE);
    		// 显示语音标签
    		vh.voiceContent.setVisibility(View.VISIBLE);
    		// The seconds are followed by a double quote, so an ext string of "1000" shows 20".
    		vh.textVioceTime.setText(getVoiceSeconds(locationMsg.getExtString())+"\"");
		}
		else if (locationMsg.getMessageType() == 17) {
			vh.textContent.setVisibility(View.GONE);
			vh.imageContent.setVisibility(View.GONE);
			vh.fileContent.setVisibility(View.GONE);
			vh.infoContent.setVisibility(View.GONE);
			vh.voiceContent.setVisibility(View.GONE);
			vh.iv_emotion.setVisibility(View.GONE);
			// 显示地图
			vh.locationContent.setVisibility(View.VISIBLE);
			// The map picture is loaded from the ext string, while the address text comes from the
			// map address field.
			ApplicationPresenter.displayChatLocationInfoImage(context, locationMsg.getExtString(),vh.iv_location);
			//详细地址
			String locationStr = locationMsg.getMapAddress();
			if (!TextUtils.isEmpty(locationStr)) {
				// The regex splits on the literal "||" and only the first part is shown, e.g.
				// "A||B" shows "A"; text without the separator is shown whole.
				String[] strArray = locationStr.split("\\|\\|");
				vh.locationAddress.setText(""+strArray[0]);
			}else {
				vh.locationAddress.setText("");
			}
		}
		else if(locationMsg.getMessageType() == 3 || locationMsg.getMessageType() == 4){
			vh.textContent.setVisibility(View.GONE);
			vh.fileContent.setVisibility(View.GONE);
			vh.infoContent.setVisibility(View.GONE);
			vh.voiceContent.setVisibility(View.GONE);
			vh.locationContent.setVisibility(View.GONE);
			vh.playIcon.setVisibility(View.GONE);
			vh.tvVideoTime.setVisibility(View.GONE);
			vh.iv_emotion.setVisibility(View.GONE);
			vh.imageContent.setVisibility(View.VISIBLE);
			if (locationMsg.getMessageType() == 3) {
				ApplicationPresenter.displayChatImage(context, locationMsg.getContent(), vh.iv_content,null);
			}else {
				vh.playIcon.setVisibility(View.VISIBLE);
				vh.tvVideoTime.setVisibility(View.VISIBLE);
				ApplicationPresenter.displayChatImage(context, locationMsg.getVedioThumbUrl(),vh.iv_content,null);
				vh.tvVideoTime.setText(getVideoTimeShow(getVideoSeconds(locationMsg.getExtString())));
			}
		}
		else if (locationMsg.getMessageType()  == 5) {
			vh.textContent.setVisibility(View.GONE);
			vh.imageContent.setVisibility(View.GONE);
			vh.voiceContent.setVisibility(View.GONE);
			vh.infoContent.setVisibility(View.GONE);
			vh.locationContent.setVisibility(View.GONE);
			vh.iv_emotion.setVisibility(View.GONE);
			vh.fileContent.setVisibility(View.VISIBLE);
			// The file name is shortened by StringUitls.dealDetailString to fit displayWidth minus
			// 50 before it is set on the view.
			String fileName = StringUitls.dealDetailString(vh.textFileName,getDispalyName(locationMsg), GCApplication.displayWidth-50);
			vh.textFileName.setText(fileName);
			// An ext string that does not parse gives a size of 0, shown as "0B".
			vh.textFileSize.setText("文件大小  "+getFileSizeShow(getFileSize(locationMsg.getExtString())));
		}
		else if (locationMsg.getMessageType() == 15) {
			vh.infoContent.setVisibility(View.VISIBLE);
			vh.imageContent.setVisibility(View.GONE);
			vh.voiceContent.setVisibility(View.GONE);
			vh.textContent.setVisibility(View.GONE);
			vh.locationContent.setVisibility(View.GONE);
			vh.fileContent.setVisibility(View.GONE);
			vh.iv_emotion.setVisibility(View.GONE);
			// The info card reads fields by index from the ext string: 0 is the title, 1 the body
			// and 3 the source. Its image URL is field 1 of the second ext string. Any missing
			// field comes back as an empty string.
			String titleString = getExtString(locationMsg.getExtString(),0);
			String contentString = getExtString(locationMsg.getExtString(),1);
			String souceText = getExtString(locationMsg.getExtString(),3);//来源
			vh.infoTitle.setText(titleString);
			ApplicationPresenter.displayInfoImage(context, getExtString(locationMsg.getExtString2(),1), vh.infoImageView,souceText);
			vh.infoBody.setText(contentString);
		}
		else if (locationMsg.getMessageType() == 20) {
			vh.textContent.setVisibility(View.GONE);
			vh.imageContent.setVisibility(View.GONE);
			vh.locationContent.setVisibility(View.GONE);
			vh.voiceContent.setVisibility(View.GONE);
			vh.infoContent.setVisibility(View.GONE);
			vh.fileContent.setVisibility(View.GONE);
			vh.iv_emotion.setVisibility(View.VISIBLE);
			// Icon names containing "gif" use the gif loader and all others use the common image
			// loader; both build the URL with EmotionUtil.getEmotionUrl.
			if (locationMsg.getEmotionIcon().contains("gif")) {
				ApplicationPresenter.displayChatImageGif(context, EmotionUtil.getEmotionUrl(locationMsg.getEmotionIcon()), vh.iv_emotion,null);
			}else{
				ApplicationPresenter.displayCommonImage(context, EmotionUtil.getEmotionUrl(locationMsg.getEmotionIcon()), vh.iv_emotion);
			}
		}
		else{
			vh.textContent.setVisibility(View.VISIBLE);
			vh.imageContent.setVisibility(View.GONE);
			vh.locationContent.setVisibility(View.GONE);
			vh.voiceContent.setVisibility(View.GONE);
			vh.infoContent.setVisibility(View.GONE);
			vh.fileContent.setVisibility(View.GONE);
			vh.iv_emotion.setVisibility(View.GONE);
			String content = locationMsg.getContent();
			// Content that passes the JSON check is read as a ReplyModel. If its reply content is
			// empty, the raw JSON string itself is rendered. Otherwise the reply container shows
			// "fromname:replaycontent" above the model's own content.
			if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
				Gson gson = new Gson();
				ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
				if (TextUtils.isEmpty(replyModel.getReplayContent())) {
					vh.textContent.setVisibility(View.VISIBLE);
					vh.textContent_rl.setVisibility(View.GONE);
					vh.textContent.setText(ExpressionCoding.spanMessage(context, content, 0.7f, ImageSpan.ALIGN_BOTTOM,false, false));
				}else {
					vh.textContent_rl.setVisibility(View.VISIBLE);//回复别人
					vh.textContent.setVisibility(View.GONE);
					String upString = replyModel.getFromname() +":"+  replyModel.getReplayContent();
					vh.textContent_reply_up.setText(ExpressionCoding.spanMessage(context, upString, 0.7f, ImageSpan.ALIGN_BOTTOM,false, false));
					vh.textContent_reply.setText(ExpressionCoding.spanMessage(context,replyModel.getContent() , 0.7f, ImageSpan.ALIGN_BOTTOM,false, false));
				}
			}else {
				vh.textContent.setVisibility(View.VISIBLE);
				vh.textContent_rl.setVisibility(View.GONE);
				// Non-JSON or empty content is rendered through ExpressionCoding.spanMessage at
				// 0.7 scale with bottom alignment, the same call used for replies.
				vh.textContent.setText(	ExpressionCoding.spanMessage(context, content, 0.7f, ImageSpan.ALIGN_BOTTOM,false, false));
			}
		}
		return convertView;
	}
	/**
	 * Today's times show as "H:mm", earlier dates this year as month and day, and older dates with
	 * the year. Zero returns "". If formatting throws, the trace is printed and null is returned.
	 */
	private String getSendTimeShow(long lSendTime) {
		if(lSendTime == 0){
			return "";
		}
		
		String strResult = null;
		try {
		    Date date = new Date(lSendTime);
		    boolean blnCurrentDay = DateUtils.isToday(lSendTime);
		    
			if(blnCurrentDay){
				strResult = DATEFORMAT_HM.format(date);
			}else if(DateUtils.isInCurrentYear(lSendTime)){
				strResult = DATEFORMAT_MD.format(date);
			}else{
				strResult = DATEFORMAT_YMD.format(date);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
	/**
	 * These formatters are static, so they are shared by all adapter instances and use the default
	 * locale.
	 */
	private static final SimpleDateFormat DATEFORMAT_HM = new SimpleDateFormat(
            "H:mm", Locale.getDefault());
	private static final SimpleDateFormat DATEFORMAT_MD = new SimpleDateFormat(
            "M月d日", Locale.getDefault());
	private static final SimpleDateFormat DATEFORMAT_YMD = new SimpleDateFormat(
            "y年M月d日", Locale.getDefault());
	
	/**
	 * Divides the raw ext value by 50 with integer division and raises anything below 1 to 1. For
	 * example, "30" gives 0, which becomes "1". Text that does not parse, including null, gives
	 * "0".
	 */
	public String getVoiceSeconds(String mExtString) {// 语音秒数
		String voiceTime = "0";
		try {
			int lSeconds = Integer.parseInt(mExtString) / 50;
			lSeconds = lSeconds <= 0 ? 1 : lSeconds;
			voiceTime = String.valueOf(lSeconds);
		} catch (Exception e) {
		}
		return voiceTime;
	}

	/**
	 * Takes the first "!~~~~!" field of the second ext string and returns its last "/" segment, so
	 * "a/b/123.jpg!~~~~!x" gives "123.jpg". A null ext string or an empty first field falls back
	 * to the message id.
	 */
	public String getDispalyName(MessageLocationItem myMessage) {// 需要显示的文件名
		String fileName;
		String extString = myMessage.getExtString2();
		if (extString == null) {
			fileName = myMessage.getMessageId();
		}else {
			String[] extStrings = extString.split("!~~~~!");
			if (extStrings.length>0) {
				String[] nameStr = null;
				if (!TextUtils.isEmpty(extStrings[0])) {
					nameStr = extStrings[0].split("/");
				}
				
				if (nameStr != null) {
					int size = nameStr.length;
					fileName = nameStr[size-1];// 类似123.jpg
				}else {
					fileName = myMessage.getMessageId();
				}
			}else {
				fileName = myMessage.getMessageId();
			}
		}
		
		return fileName;
	}
	/**
	 * Returns the field at the given index after splitting on "!~~~~!", or "" when the string is
	 * null or has too few fields. Because split drops trailing empty fields, those also come back
	 * as "".
	 */
	public String getExtString(String mExtString,int postion) {// 按位置取扩展字段
		if (mExtString == null) {
			return "";
		}else {
			String[] extStrings = mExtString.split("!~~~~!");
			if (extStrings.length>postion) {
				return extStrings[postion];
			}else {
				return "";
			}
			
		}
		
	}
	/**
	 * Sizes below 1024 show in bytes; larger sizes show whole kilobytes rounded down, so 1536
	 * shows "1KB". There is no larger unit, so 5 MB shows "5120KB".
	 */
	protected String getFileSizeShow(long size) {

		if (size < 1024) {
			return size + "B";
		} else {
			long sizeKB = size / 1024;
			return sizeKB + "KB";
		}
	}
	/**
	 * Returns 0 when the text does not parse as a long, including when it is null.
	 */
	public long getFileSize(String mExtString) {
		long lSize = 0;
		try {
			lSize = Long.parseLong(mExtString);
		} catch (Exception e) {
		}
		return lSize;
	}

	/**
	 * Returns 0 when the text does not parse as an int, including when it is null.
	 */
	public int getVideoSeconds(String mExtString) {
		int lSeconds = 0;
		try {
			lSeconds = Integer.parseInt(mExtString);
		} catch (Exception e) {
		}
		return lSeconds;
	}

	/**
	 * Formats as mm:ss, zero-padding values below 10, so 75 gives "01:15". Minutes never wrap into
	 * hours, so 3700 gives "61:40".
	 */
	protected String getVideoTimeShow(int lSeconds) {
		int minute = lSeconds / 60;
		int second = lSeconds % 60;

		String strMinute = minute > 9 ? String.valueOf(minute) : ("0" + minute);
		String strSecond = second > 9 ? String.valueOf(second) : ("0" + second);
		return strMinute + ":" + strSecond;
	}
}
