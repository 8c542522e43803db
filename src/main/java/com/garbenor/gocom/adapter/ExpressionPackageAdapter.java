/*
 * Lists emotion packages as rows with an icon, name, description and a subscribe toggle button.
 * The button's background, text and text colours depend on whether the item's subscribed value is
 * the string "true". Each row is inflated once, and its child views are cached in a ViewHolder
 * kept in the view tag. The adapter is the click listener for every button. It forwards each
 * click, with the Emotion stored as the button's tag, to the listener given through
 * setOnChildViewClickListener. That listener is read only when a click happens, so it can be set
 * before or after rows are bound.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.utils.EmotionUtil;
import com.garbenor.view.RoundProgressBar;

public class ExpressionPackageAdapter extends SetBaseAdapter<Emotion> implements View.OnClickListener{
	private Context mContext;
	private OnChildViewClickListener mOnChildViewClickListener;
	private String mId;

	public ExpressionPackageAdapter(Context context) {
		mContext = context;
	}
	public void setId(String id){
		mId = id;
	}
	public void setOnChildViewClickListener(OnChildViewClickListener listener){
		mOnChildViewClickListener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its child views are looked up once into a ViewHolder; a reused
		// row takes that holder back from its tag and skips the lookups.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_expression_package_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageViewIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
			viewHolder.mExpressionName = (TextView)convertView.findViewById(R.id.expressionName);
			viewHolder.mDescription = (TextView)convertView.findViewById(R.id.description);
			viewHolder.mProgressLoading = (RoundProgressBar)convertView.findViewById(R.id.pb_loading);
			viewHolder.download = (RelativeLayout)convertView.findViewById(R.id.ll_download);
			viewHolder.tvButton = (TextView)convertView.findViewById(R.id.tv_button);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();		
		}	
		
		Emotion emotion = (Emotion)getItem(position);
		// A null item leaves the row's texts, icon, button state and button tag as they were last
		// bound.
		if(emotion != null){
			// Tagging the button container with the Emotion lets onClick pass the item itself to
			// the listener without a position lookup.
			viewHolder.download.setTag(emotion);
			viewHolder.mExpressionName.setText(emotion.getName());
			viewHolder.mDescription.setText(emotion.getDescription());
			// The icon field is turned into a full URL by EmotionUtil before the presenter loads
			// it into the row's image.
			String ImageUrl = EmotionUtil.getEmotionUrl(emotion.getIcon());
			ApplicationPresenter.displayEmotionImage(mContext, ImageUrl, viewHolder.mImageViewIcon);
			
			// The subscribed value is compared as a string. Any value other than exactly "true",
			// including null, shows the subscribe styling.
			if ("true".equals(emotion.getSubscribed())){
				viewHolder.download.setBackgroundResource(R.drawable.selector_unsubscribe);
				viewHolder.tvButton.setText("取消");
				ColorStateList colorStateList = mContext.getResources().getColorStateList(R.color.selector_unsubscribe_text);
				viewHolder.tvButton.setTextColor(colorStateList);
			}else{
				viewHolder.download.setBackgroundResource(R.drawable.selector_subscribe);
				viewHolder.tvButton.setText("订阅");
				ColorStateList colorStateList = mContext.getResources().getColorStateList(R.color.selector_subscribe_text);
				viewHolder.tvButton.setTextColor(colorStateList);
			}
				
			
			viewHolder.download.setOnClickListener(this);
		}
		return convertView;
	}
	

	private ColorStateList createColorStateList(int normal, int pressed,int focused) {  
		int[] colors = new int[] { pressed, focused, normal };  
		int[][] states = new int[3][];  
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };  
		states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };  
		states[2] = new int[] { android.R.attr.state_enabled };  
		ColorStateList colorList = new ColorStateList(states, colors);  
		return colorList;  
	}
	private static class ViewHolder{
		public TextView mExpressionName;
		public TextView mDescription;
		public ImageView mImageViewIcon;
		public RoundProgressBar mProgressLoading;
		public RelativeLayout download;
		public TextView tvButton;
	}

	/**
	 * o is the tag of the clicked view (the Emotion, for the download button), and viewId and view
	 * identify which child was clicked.
	 */
	public interface OnChildViewClickListener{
		void onChildViewClicked(Object o, int viewId, View view);
	}
	@Override
	public void onClick(View v) {
		// Clicks that arrive before any listener is set are dropped.
		if (mOnChildViewClickListener != null) {
			mOnChildViewClickListener.onChildViewClicked(v.getTag(), v.getId(), v);
		}
	}
}
