/*
 * Shows a grid of chat background images supplied by ChatBackgroundProvider, marks the one
 * currently in use, and saves the one the user taps. onCreate fills ChatBgAdapter with the
 * provider's resource ids and its current selection. onItemClick stores the tapped id through the
 * provider, then hands it back to the adapter, whose redraw moves the selection marker. launch
 * opens the screen from any Activity.
 */
package com.garbenor.gocom.activity.personal_center;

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

import com.bumptech.glide.Glide;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;

public class ChooseChatBackgroundActivity extends GCBaseActivity implements AdapterView.OnItemClickListener{

    private ChatBgAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        GridView gv = (GridView) findViewById(R.id.gv);
        gv.setOnItemClickListener(this);
        mAdapter = new ChatBgAdapter(this);
        // The selection is set before the grid gets its adapter, so the first drawing already
        // marks the saved background.
        mAdapter.setSelectResId(ChatBackgroundProvider.getCurrentBackgroundResId());
        for(Integer resId:ChatBackgroundProvider.getBackgroundResIds()){
            mAdapter.addItem(resId);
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
        // Gives the screen a back button and a title from string resources.
        ba.mAddBackButton = true;
        ba.mTitleTextStringId = R.string.choose_chat_background;
    }
    
    public static void launch(Activity activity){
        Intent it = new Intent(activity, ChooseChatBackgroundActivity.class);
        activity.startActivity(it);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds Integer resource ids, so the instanceof check both rejects null and
        // guards the cast.
        Object obj = parent.getItemAtPosition(position);
        if(obj != null && obj instanceof Integer){
            Integer resId = (Integer) obj;
            // Saving comes before the adapter update, so the provider holds the new choice by the
            // time the grid redraws.
            ChatBackgroundProvider.saveBackground(resId.intValue());
            mAdapter.setSelectResId(resId);
        }
    }
    
    private static class ChatBgAdapter extends SetBaseAdapter<Integer>{
        
        private Context mContext;
        /**
         * Holds the resource id to mark; it is 0 until setSelectResId is first called.
         */
        private int mSelectResId;
        
        public ChatBgAdapter(Context context){
            mContext = context;
        }
        
        public void setSelectResId(int resId){
            mSelectResId = resId;
            // Redraws every visible cell so the old selection loses its marker and the new one
            // gains it.
            notifyDataSetChanged();
        }
        
        private static class ViewHolder{
            public View mViewSelected;
            public ImageView mImageView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null){
                // Inflates a row only when no recycled view is offered; the holder stored as its
                // tag saves repeated lookups on reuse.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_chatbg, null);
                viewHolder = new ViewHolder();
                viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv);
                viewHolder.mViewSelected = convertView.findViewById(R.id.viewSelected);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final int resId = (Integer) getItem(position);
            Glide.with(mContext)
             .load(resId)
             .into(viewHolder.mImageView);
            if(mSelectResId == resId){
                viewHolder.mViewSelected.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mViewSelected.setVisibility(View.GONE);
            }
            return convertView;
        }
        
    }

}
