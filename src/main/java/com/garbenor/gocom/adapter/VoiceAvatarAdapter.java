/*
 * Feeds a grid of voice-call participants, drawing each as a round avatar with a name and dimming
 * offline or muted ones. getView records the cell bound at each position so that muteImage can
 * reach it later. muteImage only posts a message; the handler, running on the looper of the thread
 * that built the adapter, finds that cell's avatar drawable and applies the mute state.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates a fresh cell on every call. The last bound cell per position is kept in
 * viewsHolderList, so mute state can later be applied by position.
 */
public class VoiceAvatarAdapter extends BaseAdapter{
	
	private Context context;
	private List<UserAvatar>  avatarList = new ArrayList<UserAvatar>();
	private ArrayList<View>  viewsHolderList = new ArrayList<View>();
	/**
	 * Message code for the mute toggle: obj carries the position and arg1 carries 1 for muted or 0
	 * for unmuted.
	 */
	private static final int ALTERNATE_IMAGE = 8001;
	private int cellWidth = 0;
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			switch(msg.what){
			case ALTERNATE_IMAGE:
				int position = (Integer) msg.obj;
				int muteState = msg.arg1;
				// Positions with no recorded cell are ignored, and so are cells whose image has no
				// drawable yet.
				if(position < viewsHolderList.size()){
					View holdView = viewsHolderList.get(position);
					ImageView imageView = (ImageView) holdView.findViewById(R.id.avatar_image);
					Drawable drawable = imageView.getDrawable();
					if( drawable != null){
						CommonUtils.mutableDrawable(drawable, muteState);
					}
				}
				break;
			}
			return true;
		}
	});
	
    
	public VoiceAvatarAdapter(Context con) {
		context = con;
	}
	
	public void setCellWidth(int width) {
		this.cellWidth = width;
	}

	public void setListForGridView(List<UserAvatar> list) {
		// The caller's list is kept rather than copied, so appendPoiList and clearList change that
		// same list.
		this.avatarList = list;
		notifyDataSetChanged();
	}
	
	public void appendPoiList(List<UserAvatar> list) {
		avatarList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void clearList() {
		// Unlike the other list setters, this does not notify observers.
		avatarList.clear();
	}

	@Override
	public int getCount() {
		return this.avatarList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.avatarList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.voice_avatar_cell, null);
		// Binds only when the parent holds exactly position children, that is, when this cell will
		// become its next child. Any other call returns an unbound cell that is not recorded. For
		// example, with two cells already in the parent, only a call for position 2 is bound.
		if(parent.getChildCount() == position) {
			UserAvatar avatar = avatarList.get(position);
			ImageView imageView = (ImageView) view.findViewById(R.id.avatar_image);
			AvatarHttpPresenter avar = new AvatarHttpPresenter();
			avar.displayAudioCircleAvatarImage(context, avatar.getGocomId(), avatar.getName(), imageView, true);
			TextView name = (TextView) view.findViewById(R.id.avatar_name);
			name.setText(avatar.getName());
			
			String muteState = avatar.getMute();
			//离线的图片处理
			if(muteState!=null&&muteState.equals("offline")){
				if(imageView.getDrawable()!=null){
					CommonUtils.mutableDrawable(imageView.getDrawable(), 1);
				}
				
			}
			
			// A cell already recorded at this position is replaced; a new position is appended.
			if(position < viewsHolderList.size()){
				viewsHolderList.set(position,view);
			}else{
				viewsHolderList.add(view);
			}
			
		}
		return view;
	}
	
	public void muteImage(int position,boolean isMute){
		// Nothing is posted until at least one cell has been recorded.
		if(viewsHolderList.size() != 0 ){
			Message msg = mHandler.obtainMessage(ALTERNATE_IMAGE);
			msg.obj = position;
			if(isMute){
				msg.arg1 = 1;
			}else{
				msg.arg1 = 0;
			}
			mHandler.sendMessage(msg);
		}
	}

}
