/*
 * Shows file entries, each with a type icon, the last path segment as its name, a size label and a
 * checkbox. The icon comes from SystemUtils.getFileType applied to the name, and for images and
 * audio the item's own file type is a fallback. The checkbox is shown only while choose mode is
 * on, and it mirrors each item's isSelect flag. The caller changes selection on the items, and the
 * list must be redrawn to reflect it.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

public class FileItemAdapter extends SetBaseAdapter<FileItem>{

	protected Context mContext;
	/**
	 * Choose mode controls checkbox visibility for all rows at once; setIsChoose changes it and
	 * redraws the list.
	 */
	protected boolean mIsChoose;
	
	public FileItemAdapter(Context context,boolean bChoose) {
		mContext = context;
		this.mIsChoose =bChoose;
	}
	
	
	public void setIsChoose(boolean bChoose){
		mIsChoose = bChoose;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_fileitem, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageViewIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
			viewHolder.mTextViewName = (TextView)convertView.findViewById(R.id.tvName);
			viewHolder.mTextViewSize = (TextView)convertView.findViewById(R.id.tvSize);
			viewHolder.mCheckBox = (CheckBox)convertView.findViewById(R.id.cb);
			// A checkbox that can neither take focus nor be clicked does not consume touches, so
			// the list's own item click still fires for the row.
			viewHolder.mCheckBox.setFocusable(false);
			viewHolder.mCheckBox.setClickable(false);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();	
		}
		FileItem fileItem = (FileItem)getItem(position);
		
		int fileType = SystemUtils.getFileType(fileItem.getName());
		
			// The branches are checked in order, and the type derived from the name wins. A name
			// giving 1 shows the office icon even when the item's own type is 3. The item's
			// getFileType() is consulted only for 3 and 4.
			if(fileType == 1){//文档
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_office);
				
			}else if(fileType ==2){//pdf
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pdf);
				
			}else if(fileType == 3|| fileItem.getFileType()==3){//图片
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pic);
				
			}else if(fileType == 4|| fileItem.getFileType()==4){//音频
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_media);
				
			}else if(fileType ==6){//excel
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_excel);
				
			}else if(fileType ==8){//word
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_word);
				
			}else if(fileType ==7){//ppt
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_ppt);
				
			}else if(fileType ==9){//压缩包
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_zip);
				
			}else{//其他
				viewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_other);
				
			}
		
		// For example, "a/b/report.pdf" splits into three parts and shows "report.pdf". An empty
		// or null name leaves a reused row's previous text in place.
		String file = fileItem.getName();
		if(!TextUtils.isEmpty(file)){
			String[] str = file.split("/");
			viewHolder.mTextViewName.setText(str[str.length - 1]);
		}
		
		viewHolder.mTextViewSize.setText(mContext.getString(R.string.choose_file_size) + "  "+getFileSizeShow(fileItem.getFileSize()));
		
		if(this.mIsChoose){
			viewHolder.mCheckBox.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mCheckBox.setVisibility(View.GONE);
		}
		// The checked state is set on every bind, so a reused row never keeps the previous item's
		// tick.
		if(fileItem.isSelect()){
			viewHolder.mCheckBox.setChecked(true);
		}else{
			viewHolder.mCheckBox.setChecked(false);
		}
		return convertView;
	}	
	
	/**
	 * Sizes under 1024 are shown in bytes, otherwise in whole kilobytes by integer division. 1023
	 * gives "1023B", 1536 gives "1KB", and 5 MB stays in kilobytes as "5120KB".
	 */
	protected String getFileSizeShow(long size){
		String str;
		if(size < 1024){
			str = size+"B";
		}else{
			size = size / 1024;
			str = size+"KB";
		}
		return str;
	}
	
	private static class ViewHolder{
		public ImageView mImageViewIcon;
		public TextView mTextViewName;
		public TextView mTextViewSize;
		public CheckBox mCheckBox;
	}

}
