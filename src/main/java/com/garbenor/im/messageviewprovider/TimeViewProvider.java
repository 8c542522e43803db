package com.garbenor.im.messageviewprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.DateUtils;

/**
 * The time line the chat screen puts above a message sent a while after the one before it
 * (type 0): "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else with the year.
 */
public class TimeViewProvider extends IMMessageViewProvider {

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_TIME;
	}

	@Override
	public View getView(XMessage message, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_time, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvGroupTime);
		tv.setText(DateUtils.importantMsgTime(message.getSendTime()));
		return convertView;
	}
}
