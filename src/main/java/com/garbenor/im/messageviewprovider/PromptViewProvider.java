/*
 * Renders system prompt messages as one text line plus optional join-approval controls. getView
 * reuses convertView or inflates prompt_view, sizes the text from a stored font-size preference,
 * and uses the message's add-member check flag to choose between the "go check" link and a result
 * label. The message is stored as the tag of both views so onClick can hand it, with the clicked
 * view id, to the registered listener.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

/**
 * 系统提示
 */
public class PromptViewProvider extends IMMessageViewProvider implements View.OnClickListener{

	public PromptViewProvider(IMMessageViewProvider.OnViewClickListener onViewClickListener) {
		super();
		setOnViewClickListener(onViewClickListener);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.getType() == XMessage.TYPE_PROMPT;
	}

	@Override
	public View getView(XMessage m, View convertView, ViewGroup parent) {
		if(convertView == null){
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.prompt_view, null);
		}
		TextView tvGroupTime = (TextView)convertView.findViewById(R.id.tvGroupTime);
		tvGroupTime.setTag(m);
		// The preference defaults to 16 and maps 18 to 13 and 19 to 15; any other value, the
		// default included, gives 12.
		int fontSize = (Integer) SharedPreferenceManager.getSPValue(null, "fontsizes", 16);
		if(fontSize == 18){
			fontSize = 13;
		}else if(fontSize == 19){
			fontSize = 15;
		}else{
			fontSize = 12;
		}
		tvGroupTime.setTextSize(fontSize);
		tvGroupTime.setText(m.getContent());
		TextView goCheck = (TextView) convertView.findViewById(R.id.go_check);
		TextView isChecked = (TextView) convertView.findViewById(R.id.is_checked);
		// Flag 0 hides both views, 1 shows only the link, 2 shows the approved label, 3 the
		// rejected label; any other value leaves a reused view's visibility unchanged.
		if (m.getAddMemberCheckFlag() == 0) {
			goCheck.setVisibility(View.GONE);
			isChecked.setVisibility(View.GONE);
		} else if (m.getAddMemberCheckFlag() == 1) {
			goCheck.setVisibility(View.VISIBLE);
			isChecked.setVisibility(View.GONE);
		} else if (m.getAddMemberCheckFlag() == 2) {
			goCheck.setVisibility(View.GONE);
			isChecked.setText("已同意加入");
			isChecked.setVisibility(View.VISIBLE);
		} else if (m.getAddMemberCheckFlag() == 3) {
			goCheck.setVisibility(View.GONE);
			isChecked.setText("已拒绝加入");
			isChecked.setVisibility(View.VISIBLE);
		}
		// The tag is reset on every bind so a click on a recycled view reports the message now
		// shown.
		goCheck.setTag(m);
		goCheck.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, clicks are ignored.
		if(mOnViewClickListener != null){
			mOnViewClickListener.onViewClicked((XMessage)v.getTag(), v.getId());
		}
	}
}
