/*
 * Shows picture files as thumbnails, with a check mark on selected items. getView binds each
 * FileItem through getBitmap, which decodes the file at reduced size. The result goes into a
 * static map of soft references keyed by path and shared by all instances. The garbage collector
 * may clear entries, and a cleared entry is decoded again.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class PicFileItemAdapter  extends FileItemAdapter {
	
	
	/**
	 * Static, so cached thumbnails outlive a single adapter; entries are never removed, only their
	 * referents cleared.
	 */
	private static HashMap<String,SoftReference<Bitmap>> sMapPathToBitmap = new HashMap<String,SoftReference<Bitmap>>();
	
	public PicFileItemAdapter(Context context, boolean usingInADir) {
		super(context, usingInADir);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_fileitem_pic, null);
			vh = new ViewHolder();
			vh.mImageView = (ImageView) convertView.findViewById(R.id.iv);
			vh.mViewCheck = convertView.findViewById(R.id.ivCheck);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		FileItem fi = (FileItem) getItem(position);
		// An item that is not cached is decoded here, on the thread that calls getView.
		vh.mImageView.setImageBitmap(getBitmap(fi.getPath()));
		if(fi.isSelect()){
			vh.mViewCheck.setVisibility(View.VISIBLE);
		}else{
			vh.mViewCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	protected Bitmap getBitmap(String filePath){
		// A cache hit needs both a map entry and a referent that has not been cleared.
		SoftReference<Bitmap> sr = sMapPathToBitmap.get(filePath);
		Bitmap bmp = null;
		if(sr != null){
			bmp = sr.get();
		}
		if(bmp == null){
			BitmapFactory.Options op = new BitmapFactory.Options();
			// The first pass reads only width and height, without allocating pixels.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, op);
			
			// The target edge is 100 dp in pixels, for example 300 px at 3x density.
			int maxWidth = SystemUtils.dipToPixel(mContext, 100);
			
			if(op.outWidth <= maxWidth && op.outHeight <= maxWidth){
				bmp = BitmapFactory.decodeFile(filePath);
			}else{
				if(op.outWidth > op.outHeight){
					// The sample size is the longer side divided by the target, rounded down. A
					// 4000x3000 image with a 300 px target gives 4000/300 = 13, and a 450x200
					// image gives 1, which is full size.
					op.inSampleSize = op.outWidth/maxWidth;
				}else{
					op.inSampleSize = op.outHeight/maxWidth;
				}
				op.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(filePath, op);
			}
			
			// A failed decode returns null and is not cached, so it is tried again on the next
			// bind.
			if(bmp != null){
				sMapPathToBitmap.put(filePath, new SoftReference<Bitmap>(bmp));
			}
			
		}
		return bmp;
	}
	
	private static class ViewHolder{
		public ImageView mImageView;
		public View mViewCheck;
	}
	
}
