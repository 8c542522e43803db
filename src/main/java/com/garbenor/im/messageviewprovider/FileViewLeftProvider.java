/*
 * Shows file messages received from other users: an icon chosen by the type code of the display
 * name, the last segment of that name, a status line, and a button whose text follows the download
 * state. CommonViewProvider.getView builds or reuses the row. Only for a new row does it call
 * onCreateViewHolder for a FileViewHolder and onSetViewHolder, which adds the file content to
 * mContentView. onUpdateView then fills that content for every message. The button is tagged with
 * the current message after each bind, so the shared onClick reports it by R.id.btn like the row's
 * other views.
 */
package com.garbenor.im.messageviewprovider;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.SystemUtils;

/**
 * File messages (type 5) from other users: an icon by the kind of file, its name, and its size
 * or state, with a button (R.id.btn) to receive it or to cancel its download.
 * FileViewRightProvider shows one's own with the same holder and layout.
 */
public class FileViewLeftProvider extends CommonViewProvider {

	public FileViewLeftProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		return !message.isFromSelf() && message.getType() == XMessage.TYPE_FILE;
	}

	@Override
	public View getView(XMessage m, View convertView, ViewGroup parent) {
		// The base call leaves a FileViewHolder, new or reused, as the row's tag, so the cast
		// holds. The button is tagged here because the base class does not know it, and a reused
		// row would otherwise report its previous message.
		View view = super.getView(m, convertView, parent);
		((FileViewHolder) view.getTag()).mButton.setTag(m);
		return view;
	}

	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage message) {
		FileViewHolder fViewHolder = (FileViewHolder) viewHolder;
		// Codes 1 to 4 and 6 to 9 each select their own drawable, and any other code, 5 and 0
		// included, gets msg_icon_other.
		int fileType = SystemUtils.getFileType(message.getDisplayName());
		if (fileType == 1) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_office);
		} else if (fileType == 2) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pdf);
		} else if (fileType == 3) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_pic);
		} else if (fileType == 4) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_media);
		} else if (fileType == 6) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_excel);
		} else if (fileType == 8) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_word);
		} else if (fileType == 7) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_ppt);
		} else if (fileType == 9) {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_zip);
		} else {
			fViewHolder.mImageViewIcon.setImageResource(R.drawable.msg_icon_other);
		}

		String fileName = message.getDisplayName();
		if (!TextUtils.isEmpty(fileName)) {
			// Only the part after the last '/' is shown, e.g. "docs/a/report.pdf" shows
			// "report.pdf". An empty or null name sets no text here.
			String[] nameStr = fileName.split("/");
			fViewHolder.mTextViewName.setText(nameStr[nameStr.length - 1]);
		}

		// Colour, visibility and button look are reset on every bind because rows are reused and
		// the failure branch below turns the status red.
		fViewHolder.mTextViewStatus.setTextColor(0xff535353);
		fViewHolder.mTextViewStatus.setVisibility(View.VISIBLE);
		fViewHolder.mButton.setBackgroundResource(R.drawable.bg_download);
		fViewHolder.mButton.setTextColor(GCApplication.getApplication().getResources().getColor(R.color.blue_download));
		// While downloading, the bar shows the percentage (its maximum is 100) and the button
		// offers to cancel.
		if (message.isFileDownloading()) {
			fViewHolder.mProgressBar.setVisibility(View.VISIBLE);
			fViewHolder.mProgressBar.setProgress(message.getFileDownloadPercentage());
			fViewHolder.mTextViewStatus.setText(R.string.receiving);
			fViewHolder.mButton.setVisibility(View.VISIBLE);
			fViewHolder.mButton.setText(R.string.cancel);
		} else {
			fViewHolder.mProgressBar.setVisibility(View.GONE);
			// A file already on the device needs no button. One downloaded before but missing
			// offers retry, and one never downloaded offers receive.
			if (message.isFileExists()) {
				fViewHolder.mButton.setVisibility(View.GONE);
			} else if (message.isDownloaded()) {
				// Tried before without the file coming down whole.
				fViewHolder.mButton.setVisibility(View.VISIBLE);
				fViewHolder.mButton.setText(R.string.retry);
			} else {
				fViewHolder.mButton.setVisibility(View.VISIBLE);
				fViewHolder.mButton.setText(R.string.receive);
			}
			// The failure text wins over the size. Otherwise a known size is shown, e.g. 3000
			// bytes gives "2KB" by integer division, and a size of 0 or less hides the status
			// line.
			if (message.isDownloaded() && !message.isFileExists()) {
				fViewHolder.mTextViewStatus.setText(R.string.msg_receive_fail);
				fViewHolder.mTextViewStatus.setTextColor(0xffa40000);
			} else if (message.getFileSize() > 0) {
				fViewHolder.mTextViewStatus.setText(getFileSizeShow(message.getFileSize()));
			} else {
				fViewHolder.mTextViewStatus.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected CommonViewHolder onCreateViewHolder() {
		return new FileViewHolder();
	}

	@Override
	protected void onSetViewHolder(View v, CommonViewHolder viewHolder) {
		super.onSetViewHolder(v, viewHolder);
		FileViewHolder fViewHolder = (FileViewHolder) viewHolder;
		// Inflated once per row and added to mContentView, which the base class leaves visible;
		// the button's clicks go to the shared onClick.
		View view = LayoutInflater.from(v.getContext()).inflate(R.layout.message_content_file, null);
		fViewHolder.mImageViewIcon = (ImageView) view.findViewById(R.id.ivIcon);
		fViewHolder.mTextViewName = (TextView) view.findViewById(R.id.tvFileName);
		fViewHolder.mTextViewStatus = (TextView) view.findViewById(R.id.tvStatus);
		fViewHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.pb);
		fViewHolder.mProgressBar.setMax(100);
		fViewHolder.mButton = (Button) view.findViewById(R.id.btn);
		fViewHolder.mButton.setOnClickListener(this);
		fViewHolder.mContentView.addView(view);
	}

	/**
	 * Also used by the provider of one's own file messages, which shares this layout.
	 */
	protected static class FileViewHolder extends CommonViewHolder {
		public ImageView mImageViewIcon;
		public TextView mTextViewName;
		public TextView mTextViewStatus;
		public ProgressBar mProgressBar;
		public Button mButton;
	}
}
