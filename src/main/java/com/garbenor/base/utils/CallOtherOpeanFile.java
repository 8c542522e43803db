package com.garbenor.base.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.garbenor.gocom.R;
import com.garbenor.utils.ToastManager;

import java.io.File;
import java.util.Locale;

/**
 * 调用第三方应用打开文件。
 */
public class CallOtherOpeanFile {

	/**
	 * Offers the file to the apps that can view its type, which comes from ext (".zip" or
	 * "zip"). With no such app a toast says the file cannot be opened.
	 */
	public void openFile(Context context, File file, String ext) {
		String extension = ext == null ? "" : ext.toLowerCase(Locale.ENGLISH);
		if (extension.startsWith(".")) {
			extension = extension.substring(1);
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			mimeType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastManager.getInstance(context).show(R.string.toast_cannot_open_file);
		}
	}
}
