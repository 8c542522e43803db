/*
 * Binds file messages sent by the local user. It picks an icon from the file type, shows the
 * file's base name, and sets a status line, progress bar and action button from the message's
 * transfer state. It replaces only acceptHandle and onUpdateView and inherits the holder and
 * layout from FileViewLeftProvider. Every branch of onUpdateView sets the visibility of both the
 * progress bar and the button, so a reused holder does not carry the previous message's transfer
 * state.
 */
package com.garbenor.im.messageviewprovider;

import android.text.TextUtils;
import android.view.View;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.SystemUtils;

public class FileViewRightProvider extends FileViewLeftProvider{

	public FileViewRightProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
	}
	
    @Override
    public boolean acceptHandle(XMessage message) {
        return message.isFromSelf() && message.getType() == XMessage.TYPE_FILE;
    }
    @Override
    protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
        FileViewHolder fViewHolder = (FileViewHolder) viewHolder;
        //icon image

        int fileType = SystemUtils.getFileType(message.getDisplayName());
        // SystemUtils.getFileType maps the display name to a numeric code. Codes 1–4 and 6–9 each
        // select their own drawable, and any other code, including 5, falls back to
        // msg_icon_other.
        if(fileType == 1){
            fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_office);
        }else if(fileType == 2){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pdf);
        }else if(fileType == 3){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pic);
        }else if(fileType == 4){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_media);
        }else if(fileType == 6){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_excel);
        }else if(fileType == 8){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_word);
        }else if(fileType == 7){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_ppt);
        }else if(fileType == 9){
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_zip);
        }else{
        	fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_other);
        }

        //name
        String fileName =message.getDisplayName();
        // Only the part after the last "/" is shown, so "docs/q/report.pdf" shows "report.pdf" and
        // a name without "/" shows whole. A null or empty name leaves the name view's earlier text
        // in place.
        if(!TextUtils.isEmpty(fileName)){
        	String[] nameStr = fileName.split("/");
        	fViewHolder.mTextViewName.setText(nameStr[nameStr.length-1]);
        }
        
		// Colour and visibility are reset first, because the failure branches recolour the status
		// line and the size branch may hide it.
		fViewHolder.mTextViewStatus.setTextColor(0xff535353);
		fViewHolder.mTextViewStatus.setVisibility(View.VISIBLE);
        
        // An upload in progress takes precedence over a download. Both show their percentage on
        // the bar with a cancel button.
        if(message.isFileUploading()){
            fViewHolder.mProgressBar.setVisibility(View.VISIBLE);
            fViewHolder.mTextViewStatus.setText(R.string.sending);
            fViewHolder.mProgressBar.setProgress(message.getFileUploadPercentage());
            fViewHolder.mButton.setVisibility(View.VISIBLE);
            fViewHolder.mButton.setBackgroundResource(R.drawable.bg_download);
            fViewHolder.mButton.setText(R.string.cancel);
            fViewHolder.mButton.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.blue_download));
        }else if(message.isFileDownloading()){
            fViewHolder.mProgressBar.setVisibility(View.VISIBLE);
            fViewHolder.mTextViewStatus.setText(R.string.receiving);
            fViewHolder.mProgressBar.setProgress(message.getFileDownloadPercentage());
            fViewHolder.mButton.setVisibility(View.VISIBLE);
            fViewHolder.mButton.setBackgroundResource(R.drawable.bg_download);
            fViewHolder.mButton.setText(R.string.cancel);
            fViewHolder.mButton.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.blue_download));
        }else{
            fViewHolder.mProgressBar.setVisibility(View.GONE);
            boolean bShowFileSize = false;
            // && binds tighter than ||, so this reads (uploadSuccess && exists) || (sendSuccess &&
            // exists). A finished transfer whose local file is present shows only its size and no
            // button.
            if(message.isUploadSuccess() && message.isFileExists()
            		|| message.isSendSuccess() && message.isFileExists()){
            	bShowFileSize = true;
            	fViewHolder.mButton.setVisibility(View.GONE);
            }else if(message.isSended() && GCApplication.isIMConnectionSuccess()) {
                if(!message.isFileExists() && !message.isDownloaded()) {
                	bShowFileSize = true;
                	fViewHolder.mButton.setVisibility(View.VISIBLE);
                	fViewHolder.mButton.setText(R.string.receive);
                	fViewHolder.mButton.setBackgroundResource(R.drawable.bg_download);
                	fViewHolder.mButton.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.blue_download));
                } else {
                    fViewHolder.mTextViewStatus.setText(R.string.msg_receive_fail);
                    fViewHolder.mTextViewStatus.setTextColor(0xffa40000);
                    fViewHolder.mButton.setVisibility(View.VISIBLE);
                    fViewHolder.mButton.setBackgroundResource(R.drawable.bg_download);
                    fViewHolder.mButton.setText(R.string.retry);
                    fViewHolder.mButton.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.blue_download));
                }
            } else {
                // Every other state, including a lost IM connection, shows the failure colour, the
                // receive-failure text and a retry button.
                fViewHolder.mTextViewStatus.setText(R.string.msg_receive_fail);
                fViewHolder.mTextViewStatus.setTextColor(0xffa40000);
                fViewHolder.mButton.setVisibility(View.VISIBLE);
                fViewHolder.mButton.setBackgroundResource(R.drawable.bg_download);
                fViewHolder.mButton.setText(R.string.retry);
                fViewHolder.mButton.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.blue_download));
            }
            // Only the two size cases reach this point. A positive size, for example 2048, is
            // shown through getFileSizeShow. A size of 0 or less hides the status line instead.
            if(bShowFileSize){
                if(message.getFileSize() > 0){
                    fViewHolder.mTextViewStatus.setVisibility(View.VISIBLE);
                    fViewHolder.mTextViewStatus.setText(getFileSizeShow(message.getFileSize()));
                }else{
                    fViewHolder.mTextViewStatus.setVisibility(View.GONE);
                }
            }
        }
    }
}
