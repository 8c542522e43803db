/*
 * Shows video files as thumbnail tiles with an optional selection mark, using FileItemAdapter's
 * context and choose flag. Thumbnails come from a process-wide cache keyed by file path that holds
 * soft references. The garbage collector may drop those bitmaps, and getView then regenerates
 * them.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频文件列表 item 的 adapter
 */

public class VideoFileItemAdapter extends FileItemAdapter {
	/**使用软引用，当内存不足时自动回收*/
	private static Map<String, SoftReference<Bitmap>> sMapPathToThumbnail = new HashMap<String, SoftReference<Bitmap>>();
	
	public VideoFileItemAdapter(Context context, boolean isChoose) {
		super(context, isChoose);
	}
	
	private static class ViewHolder{
        public ImageView mImageView;
        public View mViewCheck;
    }
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
        if(view == null){
        	view = LayoutInflater.from(mContext).inflate(R.layout.adapter_fileitem_pic, null);
        	viewHolder = new ViewHolder();
        	viewHolder.mImageView = (ImageView)view.findViewById(R.id.iv);
        	viewHolder.mViewCheck = view.findViewById(R.id.ivCheck);
        	
        	// Outside choose mode the check mark starts hidden, but the selection check below
        	// still sets it for each item.
        	if(!mIsChoose){
        		viewHolder.mViewCheck.setVisibility(View.GONE);
        	}
            view.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder)view.getTag();
        }
        final FileItem item = (FileItem)getItem(position);
        Bitmap bmp = null;
        
        // A missing entry and a collected reference both leave bmp null and lead to regeneration.
        SoftReference<Bitmap> sr = sMapPathToThumbnail.get(item.getPath());
        if (sr != null)
        	bmp = sr.get();
        
        if(bmp == null){
        	// The thumbnail is decoded from the file on the calling thread. A null result is not
        	// cached, so an unreadable file is decoded again each time its row binds and shows the
        	// default video image.
        	bmp = ThumbnailUtils.createVideoThumbnail(item.getPath(), Thumbnails.MINI_KIND);
        	if (bmp != null)
        		sMapPathToThumbnail.put(item.getPath(), new SoftReference<Bitmap>(bmp));
        }
        
        if(bmp == null){
            viewHolder.mImageView.setImageResource(R.drawable.msg_video_default);
        }else{
            viewHolder.mImageView.setImageBitmap(bmp);
        }
        
        if(item.isSelect()){
        	viewHolder.mViewCheck.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mViewCheck.setVisibility(View.GONE);
		}
        return view;		
	}
}
