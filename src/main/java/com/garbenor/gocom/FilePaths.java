package com.garbenor.gocom;

import com.garbenor.core.XApplication;

import java.io.File;

/**
 * Fixed files of the app, under its external files directory (the internal one when there is
 * none) so that the camera and the cropper can write them. Each folder is made when asked for.
 */
public class FilePaths {

	private static String getFolder(String name) {
		File root = XApplication.getApplication().getExternalFilesDir(null);
		if (root == null) {
			root = XApplication.getApplication().getFilesDir();
		}
		File folder = new File(root, name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/** The picture the camera takes. */
	public static String getCameraSaveFilePath() {
		return getFolder("camera") + File.separator + "camera.jpg";
	}

	/** The picture chosen, or cropped, for a chat. */
	public static String getChatPictureChooseFilePath() {
		return getFolder("camera") + File.separator + "choose.jpg";
	}

	/** The small avatar made before it is uploaded. */
	public static String getAvatarTempFilePath() {
		return getFolder("avatar") + File.separator + "avatar_temp.jpg";
	}

	/** The big avatar made before it is uploaded. */
	public static String getAvatarBigFilePath() {
		return getFolder("avatar") + File.separator + "avatar_big.jpg";
	}

	/** The folder of the files taken into the file list, with a separator at its end. */
	public static String getImportFolderPath() {
		return getFolder("import") + File.separator;
	}

	/** The picture of a service account. */
	public static String getBizImageFilePath(String id) {
		return getFolder("biz") + File.separator + id + ".png";
	}
}
