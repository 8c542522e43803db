/*
 * Renders file rows for keyed listings. The icon comes from the type code that SystemUtils derives
 * from the file name, and the item's stored file type also selects the picture and media icons.
 * The name is cut around the first search word and highlighted. The second line shows sender, send
 * time and a readable size built by getFileSizeShow.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.R;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdbFileAdapter extends AdbAdapter<FileItem> {

    public AdbFileAdapter(Context context, String key) {
        super(context);
        this.mKey = key;
    }

    /**
     * When non-empty, the search key switches the text to search colours and sizes, and its first
     * space-separated word becomes firstKey for the snippet and highlight.
     */
    protected String mKey = "";
    protected String firstKey = "";

	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Override
    protected void onUpdateView(ViewHolder viewHolder, int pos) {
       FileItem file = (FileItem) getItem(pos);
        int type = SystemUtils.getFileType(file.getName());
        if (type==1){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_office);
        }else if (type==2){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_pdf);
        }else if (type==3||file.getFileType()==3){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_pic);
        }else if (type==4||file.getFileType()==4){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_media);
        }else if (type==6){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_excel);
        }else if (type==8){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_word);
        }else if (type==7){
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_ppt);
        }else if (type==9) {
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_zip);
        }else {
            viewHolder.mImageViewAvatar.setImageResource(R.drawable.msg_icon_other);
        }
        
        if(!TextUtils.isEmpty(mKey)){
        	viewHolder.mTextViewName.setTextColor(mContext.getResources().getColor(R.color.search_black));
        	viewHolder.mTextViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        	viewHolder.mTextViewDepart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        if(!TextUtils.isEmpty(mKey) && mKey.contains(" ")){
                String[] split = mKey.split(" ");
                firstKey = split[0];
        } else
            firstKey = mKey;

			String name = file.getName();
        	String s = "";
        	// Snippet rule: if the key first appears at index 10 or later, the text starts there
        	// with a leading "...". Text longer than 19 characters is cut to 19 plus "...". For
        	// example, a 40-character name with the key at index 15 shows "..." plus 16
        	// characters, then "...". An empty firstKey matches at index 0.
        	int beginIndex = name.toLowerCase().indexOf(firstKey.toLowerCase());
			if (beginIndex >= 10) {
				s = "..."+name.substring(beginIndex);
				if(name.substring(beginIndex).length()>19){
					s = s.substring(0, 19);
					s = s+"...";
				}
			} else {
				s = name;
				if (name.length() > 19) {
					s = s.substring(0, 19);
					s = s + "...";
				}
			}
            viewHolder.mTextViewName.setText(Html.fromHtml(StringUitls.getColorText(firstKey, s)));
			viewHolder.mTextViewDepart.setVisibility(View.VISIBLE);
			// Without a send time, the line shows the size alone or sender plus size. With one,
			// the time string is parsed as epoch milliseconds and formatted with TIME_FORMAT.
			if(TextUtils.isEmpty(file.getSendTime())){
				if(TextUtils.isEmpty(file.getSender())){
					viewHolder.mTextViewDepart.setText(getFileSizeShow(file.getFileSize()));
				}else{
					viewHolder.mTextViewDepart.setText(file.getSender()+"   "+getFileSizeShow(file.getFileSize()));
				}
			}else{
				Date date = new Date(Long.parseLong(file.getSendTime()));
				viewHolder.mTextViewDepart.setText(file.getSender()+"   "+TIME_FORMAT.format(date)+"   "+getFileSizeShow(file.getFileSize()));
			}
			
        	viewHolder.mViewInfo.setVisibility(View.GONE);
    }
    /**
     * Sizes under 1024 bytes show as bytes. Otherwise size is divided by 1024 in place and shown
     * as whole KB if under 1024, or as MB with two decimals. For example, 5,000 bytes gives 4KB by
     * integer division, and 3,145,728 bytes becomes 3072 KB and then 3.00MB.
     */
    protected String getFileSizeShow(long size){
  		String sizeString = "";
  		DecimalFormat df ;
  		if(size < 1024l){
  			sizeString = size+"B";
  		}else if((size = size/1024) < 1024l){
  			sizeString = size +"KB";
  		}else{
  			double size1 = (double)size / (double)1024;
  			df = new DecimalFormat("#.00");
  			sizeString = df.format(size1)+"MB";
  		}
  		return sizeString;
  		
  	}
}
