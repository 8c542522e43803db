/*
 * Lists whitelist validation requests with an avatar, a resolved name, the request reason and an
 * accept button that greys out once the request is done. getView reuses row holders and delegates
 * to the protected hooks onSetViewHolder for wiring and onUpdateView for binding, so a subclass
 * can replace either. The adapter is itself the click listener for the accept view and the check
 * box. It forwards each click to the registered OnChildViewClickListener along with the clicked
 * view's id, which lets the receiver tell the two views apart.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.WhitelistValidate;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.VCardProvider;

public class WhitelistValidateAdapter extends SetBaseAdapter<WhitelistValidate> implements OnClickListener{
	

	/**
	 * Receives the clicked view's tag as item, its view id as iActionId, and the view itself.
	 */
	public static interface OnChildViewClickListener{
        public void onChildViewClicked(Object item,int iActionId,View viewClick);
    }

	protected Context mContext;
	private OnChildViewClickListener mOnChildViewClickListener;
	private boolean mIsCheck;
	private OnCheckCallBack mOnCheckCallback;
	
	public WhitelistValidateAdapter(Context context) {
		mContext = context;
	}
	
    /**设置点击的回调接口
     * @param l 点击回调接口
     */
    public void setOnChildViewClickListener(OnChildViewClickListener l){
    	mOnChildViewClickListener = l;
    }
    
    public void setOnCheckCallback(OnCheckCallBack checkCallback) {
		mOnCheckCallback = checkCallback;
	}
    
    public void setIsCheck(boolean isCheck) {
		mIsCheck = isCheck;
		notifyDataSetChanged();
	}	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
        if(view == null){
          view = LayoutInflater.from(mContext).inflate(R.layout.adapter_validate, null);
            viewHolder = new ViewHolder();
            onSetViewHolder(viewHolder, view);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        Object item = getItem(position);
        // Tagging the accept view with the row's item lets onClick pass that item to the listener,
        // and the tag is refreshed whenever a recycled row is rebound.
        viewHolder.mViewInfo.setTag(item);
        onUpdateView(viewHolder, position);
        
        return view;
	}
	
	protected void onUpdateView(ViewHolder viewHolder,int pos){
		WhitelistValidate mWhitelistValidate = (WhitelistValidate) getItem(pos);
		GoComVCard vCard = VCardProvider.getInstance().loadVCard(mWhitelistValidate.getUserId());
		AvatarHttpPresenter avar = new AvatarHttpPresenter();
		// With no cached vCard, the avatar is requested with a null name.
		avar.displayAvatarWithRefresh(mContext, mWhitelistValidate.getUserId(), vCard == null ? null : vCard.mUsername, null, viewHolder.mImageViewAvatar, false);
		// The vCard name is used unless the card is missing or its name only repeats the user id;
		// in that case the name sent with the request is shown.
		if(vCard!=null && !vCard.mUsername.equals(mWhitelistValidate.getUserId())){
			viewHolder.mTextViewName.setText(vCard.mUsername);
		}else{
			viewHolder.mTextViewName.setText(mWhitelistValidate.getFromName());
		}
		viewHolder.mTextViewValidateInfo.setText(mWhitelistValidate.getReason());	
		
		TextView txReqList = (TextView)viewHolder.mViewInfo;
		
		// isDone 1 renders a grey, transparent, disabled accepted label. Any other value restores
		// the enabled blue accept button, which a recycled row needs after showing the disabled
		// look.
		if (mWhitelistValidate.getIsDone() == 1) {
			txReqList.setBackgroundColor(0);
			txReqList.setTextColor(Color.parseColor("#b5b5b5"));
			txReqList.setText(GCApplication.getApplication().getString(R.string.accept_had));
			txReqList.setEnabled(false);
		} else {
			txReqList.setBackgroundResource(R.drawable.selector_btn_accept);
			txReqList.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.login_blue));
			txReqList.setText(GCApplication.getApplication().getString(R.string.accept));
			txReqList.setEnabled(true);
			viewHolder.mViewInfo.setOnClickListener(this);
		}
		
	}
	
	protected void onSetViewHolder(ViewHolder viewHolder,View view){
        viewHolder.mCheckBox = (CheckBox)view.findViewById(R.id.cb);
        viewHolder.mImageViewAvatar = (ImageView)view.findViewById(R.id.ivAvatar);
        viewHolder.mTextViewName = (TextView)view.findViewById(R.id.tvName);
        viewHolder.mTextViewValidateInfo = (TextView)view.findViewById(R.id.tvValidateInfo);
        viewHolder.mViewInfo = view.findViewById(R.id.tvAccept);
        viewHolder.mViewInfo.setOnClickListener(this);
        viewHolder.mCheckBox.setOnClickListener(this);
        // A non-focusable check box inside a list row lets item clicks still reach the row.
        viewHolder.mCheckBox.setFocusable(false);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped while no listener is set.
		if(mOnChildViewClickListener != null){
            mOnChildViewClickListener.onChildViewClicked(v.getTag(),v.getId(),v);
        }
	}

	protected static class ViewHolder{
        public CheckBox mCheckBox;
        public ImageView mImageViewAvatar;
        public TextView mTextViewName;
        public TextView mTextViewValidateInfo;
        public View mViewInfo;
    }

}
