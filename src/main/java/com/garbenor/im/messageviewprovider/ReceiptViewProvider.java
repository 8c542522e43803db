/*
 * Renders receipt-type chat messages as a single text line using the message_time layout, with the
 * text size taken from the stored font-size preference. Content equal to the please_add_friend
 * string is shown with its trailing phrase highlighted, and other content has two characters
 * trimmed from each end. Clicks on the text forward the message and view id to the registered
 * listener.
 */
package com.garbenor.im.messageviewprovider;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

public class ReceiptViewProvider extends IMMessageViewProvider 
		implements View.OnClickListener{

	public ReceiptViewProvider(OnViewClickListener listener){
		setOnViewClickListener(listener);
	}
	
	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_RECEIPT;
	}

	@Override
	public View getView(XMessage message, View view, ViewGroup parent) {
		if (view == null) {
			// Inflates only when no recycled view is supplied; a recycled view is reused as it is.
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_time, null);
		} 
		
		TextView tv = (TextView) view.findViewById(R.id.tvGroupTime);
		
		tv.setOnClickListener(this);
		// The tag carries the message to onClick, which passes it to the listener.
		tv.setTag(message);
		int fSize = SharedPreferenceManager.getSharedPreferences(view.getContext()).getInt("fontsizes", 16);
		// Maps the stored size to a smaller text size: 16 gives 12, 18 gives 13, 19 gives 15, and
		// any other value, such as 17, gives 12.
		switch(fSize){
		case 16:
			fSize = 12;
			break;
		case 18:
			fSize = 13;
			break;
		case 19:
			fSize = 15;
			break;
		default:
			fSize = 12;
			break;
		}
		tv.setTextSize(fSize);
		if(message.getContent().equals(GCApplication.getApp().getResources().getString(R.string.please_add_friend))){
			String contentString = message.getContent();
			String add_friend_behind = GCApplication.getApp().getResources().getString(R.string.please_add_friend_behind);
			// Colours the last occurrence of the please_add_friend_behind text in #ffde00.
			int start = contentString.lastIndexOf(add_friend_behind);
			int end = start+add_friend_behind.length();
			SpannableStringBuilder style = new SpannableStringBuilder(contentString);
			style.setSpan(new ForegroundColorSpan(Color.parseColor("#ffde00")),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(style);
		}else{
		
			String s = message.getContent();
			// Drops two characters from each end, so "xxHelloyy" becomes "Hello".
			s = s.substring(2,s.length()-2);
			tv.setText(s);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if(mOnViewClickListener != null){
			mOnViewClickListener.onViewClicked((XMessage) v.getTag(), v.getId());
		}
	}
	
}
