/*
 * Shows the available chat background drawables in a grid, marks the one in use, and on a tap
 * saves the tapped one and moves the mark to it. onCreate fills the private adapter with resource
 * ids from ChatBackgroundProvider and seeds its selected id. onItemClick saves through the
 * provider and then updates the adapter. The adapter compares each tile's id with the stored
 * selected id every time a tile is drawn.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.R;

public class ChooseChatBackgroundActivity extends GCBaseActivity implements AdapterView.OnItemClickListener{
	
	private ChatBgAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView gv = (GridView) findViewById(R.id.gv);
		gv.setOnItemClickListener(this);
		mAdapter = new ChatBgAdapter(this);
		// The selection is set before the items are added, so the first draw already marks the
		// saved background.
		mAdapter.setSelectResId(ChatBackgroundProvider.getCurrentBackgroundResId());
		for(Integer id : ChatBackgroundProvider.getBackgroundResIds()){
			mAdapter.addItem(id);
		}
		gv.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.choose_chat_background;
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity, ChooseChatBackgroundActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		// Items are the Integer resource ids added in onCreate, and instanceof is already false
		// for null.
		if(obj != null && obj instanceof Integer){
			Integer res = (Integer) obj;
			// The background is saved before the grid is updated; tapping the tile that is already
			// chosen saves the same id again and redraws.
			ChatBackgroundProvider.saveBackground(res.intValue());
			mAdapter.setSelectResId(res);
		}
	}

	private static class ChatBgAdapter extends SetBaseAdapter<Integer>{
		private Context mContext;
		/**
		 * Compared by value against each item's id in getView, so duplicate ids in the list would
		 * all show as selected.
		 */
		private int mSelectResId;
		
		public ChatBgAdapter(Context context){
			mContext = context;
		}
		
		public void setSelectResId(int resId){
			mSelectResId = resId;
			// getView reads mSelectResId on every bind, so without this refresh the visible tiles
			// would keep the old selection overlay.
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_chatbg, null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv);
				viewHolder.mViewSelected = convertView.findViewById(R.id.viewSelected);
				// The holder is stored in the tag so recycled views skip the findViewById lookups.
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			int resId = (Integer) getItem(position);
			viewHolder.mImageView.setImageResource(resId);
			// Both branches are needed because a recycled view may still show the overlay from an
			// earlier position; if R1 is selected and R2 is drawn into R1's old view, the overlay
			// is hidden here.
			if(mSelectResId == resId){
				viewHolder.mViewSelected.setVisibility(View.VISIBLE);
			}else{
				viewHolder.mViewSelected.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private static class ViewHolder{
			public ImageView mImageView;
			public View mViewSelected;
		}
	}
}
