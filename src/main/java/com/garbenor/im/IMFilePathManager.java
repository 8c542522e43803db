package com.garbenor.im;

import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;

import java.io.File;

/**
 * Where the IM files of the logged-in user are kept: the message folder under the app's external
 * files directory (the internal one when there is none), one folder per user.
 */
public class IMFilePathManager {

	private static IMFilePathManager sInstance;

	public static IMFilePathManager getInstance() {
		if (sInstance == null) {
			sInstance = new IMFilePathManager();
		}
		return sInstance;
	}

	private IMFilePathManager() {
	}

	/**
	 * The folder of the local user's message files, made when missing.
	 */
	public String getMessageFolderPath() {
		File root = XApplication.getApplication().getExternalFilesDir(null);
		if (root == null) {
			root = XApplication.getApplication().getFilesDir();
		}
		File folder = new File(root, GCApplication.getLocalUser() + File.separator + "message");
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * A file of a group's file list: groupfiles/group/message id/file name, the file tag standing
	 * in for a missing name.
	 */
	public String getGrpFileListPath(String fileTag, String groupId, String fileName, String fileMsgId) {
		File folder = new File(getMessageFolderPath() + File.separator + "groupfiles" + File.separator
				+ groupId + File.separator + fileMsgId);
		folder.mkdirs();
		String name = TextUtils.isEmpty(fileName) ? null : new File(fileName).getName();
		return new File(folder, TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name) ? fileTag : name)
				.getAbsolutePath();
	}

	/**
	 * Where a group file was kept, by message id, before the files took their names.
	 */
	public String getGrpFileListPathById(String groupId, String fileMsgId) {
		return getMessageFolderPath() + File.separator + "groupfile" + File.separator + groupId
				+ File.separator + fileMsgId;
	}
}
