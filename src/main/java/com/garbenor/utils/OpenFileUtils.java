package com.garbenor.utils;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.garbenor.core.XApplication;

import java.io.File;

/**
 * 按文件类型生成交给其他应用打开文件的 Intent。
 */
public class OpenFileUtils {

	private static Intent getViewIntent(File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The other app reads the file through the manifest's FileProvider.
		intent.setDataAndType(FileProvider.getUriForFile(XApplication.getApplication(),
				XApplication.getApplication().getPackageName() + ".fileprovider", file), mimeType);
		return intent;
	}

	public static Intent getHtmlFileIntent(File file) {
		return getViewIntent(file, "text/html");
	}

	public static Intent getImageFileIntent(File file) {
		return getViewIntent(file, "image/*");
	}

	public static Intent getPdfFileIntent(File file) {
		return getViewIntent(file, "application/pdf");
	}

	public static Intent getTextFileIntent(File file) {
		return getViewIntent(file, "text/plain");
	}

	/**
	 * Audio and video are opened from the start, not added to a running playlist.
	 */
	public static Intent getAudioFileIntent(File file) {
		Intent intent = getViewIntent(file, "audio/*");
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		return intent;
	}

	public static Intent getVideoFileIntent(File file) {
		Intent intent = getViewIntent(file, "video/*");
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		return intent;
	}

	public static Intent getWordFileIntent(File file) {
		return getViewIntent(file, "application/msword");
	}

	public static Intent getExcelFileIntent(File file) {
		return getViewIntent(file, "application/vnd.ms-excel");
	}

	public static Intent getPPTFileIntent(File file) {
		return getViewIntent(file, "application/vnd.ms-powerpoint");
	}

	public static Intent getApkFileIntent(File file) {
		return getViewIntent(file, "application/vnd.android.package-archive");
	}
}
