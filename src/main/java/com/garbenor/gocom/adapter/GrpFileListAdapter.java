/*
 * Binds each GrpFile of one group's file list into a list row, choosing whether the row shows a
 * progress ring, an open button or a download button. That choice uses the item's in-memory
 * downloading flag, a shared-preference flag keyed by the file id, and whether the file already
 * exists on disk. setId should be called before rows are drawn, because the group id is stamped
 * onto each item and used to build local file paths. Each bound row view is remembered with its
 * item for isGrpFileViewVisible. Clicks on a row's download area reach the registered
 * OnChildViewClickListener with that row's GrpFile as the tag.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.GrpFile;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.im.messageprocessor.GroupFileListDownloadProcessor;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

public class GrpFileListAdapter extends SetBaseAdapter<GrpFile> implements View.OnClickListener {

	private String mId;
	/**
	 * Keyed by row view, so rebinding a recycled view replaces its old item and the map holds one
	 * item per row view ever created.
	 */
	protected HashMap<View, GrpFile> mMapConvertViewToGrpFile = new HashMap<View, GrpFile>();
	private Context mContext;

	private OnChildViewClickListener mOnChildViewClickListener;

	public GrpFileListAdapter(Context context) {
		mContext = context;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setOnChildViewClickListener(OnChildViewClickListener onchildviewclicklistener) {
		mOnChildViewClickListener = onchildviewclicklistener;
	}


	@Override
	public View getView(int position, View convertview, ViewGroup viewgroup) {
		ViewHolder viewholder;
		if (convertview == null) {
			convertview = LayoutInflater.from(mContext).inflate(R.layout.adapter_grpfileitem, null);
			viewholder = new ViewHolder();
			viewholder.mImageViewIcon = (ImageView) convertview.findViewById(R.id.ivIcon);
			viewholder.mTextViewName = (TextView) convertview.findViewById(R.id.tvName);
			viewholder.mTextViewTime = (TextView) convertview.findViewById(R.id.upTime);
			viewholder.mTextViewUpName = (TextView) convertview.findViewById(R.id.upName);
			viewholder.mTextViewSize = (TextView) convertview.findViewById(R.id.tvSize);
			viewholder.mProgressLoading = (RoundProgressBar) convertview.findViewById(R.id.pb_loading);
			viewholder.download = (RelativeLayout) convertview.findViewById(R.id.ll_download);
			viewholder.tvButton = (TextView) convertview.findViewById(R.id.tv_button);
			viewholder.dateView = (RelativeLayout) convertview.findViewById(R.id.dateView);
			viewholder.dateTextView = (TextView) convertview.findViewById(R.id.dateTextView);
			viewholder.frLoading = (FrameLayout) convertview.findViewById(R.id.fr_loading);
			viewholder.pause = (ImageView) convertview.findViewById(R.id.pause);
			// The holder rides on the view's tag so recycled rows skip the findViewById lookups.
			convertview.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertview.getTag();
		}
		GrpFile grpfile = (GrpFile) getItem(position);
		if (convertview != null)
			mMapConvertViewToGrpFile.put(convertview, grpfile);
		if (grpfile != null) {
			grpfile.setGroupId(mId);
			// onClick reads this tag back, so a click reports the GrpFile bound to this row.
			viewholder.download.setTag(grpfile);
			if (TextUtils.isEmpty(grpfile.getFileDateText())) {
				viewholder.dateView.setVisibility(View.GONE);
			} else {
				viewholder.dateView.setVisibility(View.VISIBLE);
				viewholder.dateTextView.setText(grpfile.getFileDateText());
			}
			String upname = grpfile.getFromName();
			// Uploader names longer than five characters are cut, e.g. "abcdefg" shows as
			// "abcde...".
			if (upname.length() > 5) {
				upname = upname.substring(0, 5) + "...";
			}
			viewholder.mTextViewUpName.setText(upname);
			// The size arrives as a string; a non-numeric value makes parseLong throw
			// NumberFormatException and the row fails to bind.
			viewholder.mTextViewSize.setText(getFileSizeShow(Long.parseLong(grpfile.getFileSize())));

			String path = IMFilePathManager.getInstance().getGrpFileListPath(grpfile.getFileTag(), mId, grpfile.getFileName(), grpfile.getFileMsgId());
			File file = new File(path);
			// Either the in-memory flag or the persisted flag keyed by file id puts the row in its
			// progress state, with the percentage taken from the download processor.
			if (grpfile.isDownLoading() || SharedPreferenceManager.getSharedPreferences(mContext).getBoolean(grpfile.getId(), false)) 
				{
				viewholder.download.setVisibility(View.GONE);
				viewholder.frLoading.setVisibility(View.VISIBLE);
				viewholder.mProgressLoading.setVisibility(View.VISIBLE);
				viewholder.pause.setVisibility(View.VISIBLE);
				viewholder.mProgressLoading.setProgress(GroupFileListDownloadProcessor.getInstance().getDownloadPercentage(grpfile));
			} else {
				viewholder.download.setVisibility(View.VISIBLE);
				viewholder.frLoading.setVisibility(View.GONE);
				viewholder.mProgressLoading.setVisibility(View.GONE);
				viewholder.pause.setVisibility(View.GONE);
				// A local file counts as downloaded only when its length equals the advertised
				// size, so a partial file still shows the download button.
				if (file.exists() && file.length() == Long.parseLong(grpfile.getFileSize())) {
					viewholder.download.setBackgroundResource(R.drawable.open);
					viewholder.tvButton.setText("查看");
					viewholder.tvButton.setTextColor(mContext.getResources().getColor(R.color.white));
				} else {
					// Fall back to the file stored under the id-based path
					String oldPath = IMFilePathManager.getInstance().getGrpFileListPathById(mId, grpfile.getFileMsgId());
					File oldfile = new File(oldPath);
					// This fallback checks only that the file exists, not its length.
					if (oldfile.exists()) {
						viewholder.download.setBackgroundResource(R.drawable.open);
						viewholder.tvButton.setText("查看");
						viewholder.tvButton.setTextColor(mContext.getResources().getColor(R.color.white));
					} else {
						viewholder.download.setBackgroundResource(R.drawable.bg_download);
						viewholder.tvButton.setText("下载");
						viewholder.tvButton.setTextColor(mContext.getResources().getColor(R.color.blue_download));
					}
				}
			}
			String fileName = grpfile.getFileName();
			viewholder.mTextViewName.setText(fileName);
			viewholder.mTextViewTime.setText(grpfile.getUpTime());
			viewholder.download.setOnClickListener(this);
			// Type codes without a branch here fall through to the generic icon.
			int fileType = SystemUtils.getFileType(grpfile.getFileName());
			if (fileType == 1) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_office);
			} else if (fileType == 2) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pdf);
			} else if (fileType == 3) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pic);
			} else if (fileType == 4) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_media);
			} else if (fileType == 6) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_excel);
			} else if (fileType == 8) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_word);
			} else if (fileType == 7) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_ppt);
			} else if (fileType == 9) {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_zip);
			} else {
				viewholder.mImageViewIcon.setImageResource(R.drawable.msg_icon_other);
			}
			// The computed code is stored on the item so later handlers receive it without
			// recomputing.
			grpfile.setFileType(fileType);
		}
		return convertview;
	}

	private static class ViewHolder {
		public ImageView mImageViewIcon, pause;
		public TextView mTextViewName;
		public TextView mTextViewTime;
		public TextView mTextViewUpName;
		public TextView mTextViewSize;
		public RelativeLayout download;
		public TextView tvButton;
		public RoundProgressBar mProgressLoading;
		public RelativeLayout dateView;
		public TextView dateTextView;
		public FrameLayout frLoading;
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, clicks are ignored.
		if (mOnChildViewClickListener != null) {
			mOnChildViewClickListener.onChildViewClicked(v.getTag(), v.getId(), v);
		}
	}

	/**
	 * Matches by equals against the items last bound to each row view; a null argument returns
	 * true.
	 */
	public boolean isGrpFileViewVisible(GrpFile grpfile) {
		if (grpfile != null) {
			for (GrpFile _file : mMapConvertViewToGrpFile.values()) {
				if (_file.equals(grpfile)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Sizes under 1024 print as bytes, e.g. 500 gives "500B". Otherwise kilobytes use integer
	 * division, so 2047 gives "1KB" and 2048 gives "2KB". From 1024 KB upward, megabytes are
	 * computed from the truncated KB count: 3145728 bytes gives 3072 KB, then 3.0, which formats
	 * as "3.00MB".
	 */
	protected String getFileSizeShow(long size){
		String result=null;
		if(size<1024){
			result=size+"B";
		}else{
			long sizekb=size/1024;
			if(sizekb<1024){
				result=sizekb+"KB";
			}else{
				double sizemb=sizekb/1024.0;
				DecimalFormat df = new DecimalFormat("#.00" );
				result=df.format(sizemb)+"MB";
			}
		}
		return result;
	}
	/**
	 * Receives the clicked view's tag, its view id and the view itself.
	 */
	public interface OnChildViewClickListener {
		void onChildViewClicked(Object obj, int i, View view);
	}


}
