/*
 * Renders video messages the user sent, inheriting the holder and helpers of the left-side video
 * provider. acceptHandle claims only video-typed messages from self. onUpdateView loads the
 * thumbnail, then picks one display state from the message's transfer flags. Those states are
 * upload progress, download progress, finished with duration, or failed with duration plus a
 * warning.
 */
package com.garbenor.im.messageviewprovider;

import android.view.View;
import android.widget.ProgressBar;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

public class VideoViewRightProvider extends VideoViewLeftProvider {


    public VideoViewRightProvider(IMMessageViewProvider.OnViewClickListener onViewClickListener) {
        super(onViewClickListener);
    }

    @Override
    protected void onUpdateView(CommonViewHolder commonViewHolder, XMessage message) {
        VideoViewHolder holder = (VideoViewHolder) commonViewHolder;
        // The thumbnail is loaded from the local thumb file path whatever the transfer state.
        ApplicationPresenter.displayCommonImage(GCApplication.getApplication(),message.getVideoThumbFilePath(),holder.mImageViewVideo);
        // Upload is checked before download, so a message flagged as both shows upload progress.
        if (message.isVideoUploading()){
            ProgressBar pDialog = holder.mProgressBar;
            pDialog.setVisibility(View.VISIBLE);
            pDialog.setProgress(message.getVideoUploadPercentage());
            holder.mTextViewTime.setVisibility(View.GONE);
            holder.mButton.setVisibility(View.GONE);
        }else if (message.isVideoDownloading()){
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mProgressBar.setProgress(message.getVideoDownloadPercentage());
            holder.mTextViewTime.setVisibility(View.GONE);
            holder.mButton.setVisibility(View.GONE);
        }else{
            // Reached only when neither transfer is active. The action button is hidden in all
            // four states.
            if (message.isUploadSuccess()){
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mTextViewTime.setVisibility(View.VISIBLE);
                holder.mTextViewTime.setText(getVideoTimeShow(message.getVideoSeconds()));
                holder.mButton.setVisibility(View.GONE);
            }else{
                holder.mProgressBar.setVisibility(View.GONE);
                // Only the failed-upload state flags the bubble with the warning view.
                setShowWarningView(holder.mViewWarning, true);
                holder.mTextViewTime.setVisibility(View.VISIBLE);
                holder.mTextViewTime.setText(getVideoTimeShow(message.getVideoSeconds()));
                holder.mButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Video messages from other users fail the isFromSelf test and are not claimed here.
     */
    @Override
    public boolean acceptHandle(XMessage hm) {
        // type 4 is a video message
        return hm.isFromSelf()&& hm.getType() == XMessage.TYPE_VIDEO;
    }

}
