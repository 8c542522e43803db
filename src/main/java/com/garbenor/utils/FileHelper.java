package com.garbenor.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作：取扩展名、复制、删除、把Bitmap保存为文件。
 */
public class FileHelper {

	/**
	 * The text after the last dot of the file name, without the dot. For example "a/b.PDF" gives
	 * "PDF". A null path or a name without a dot gives defExt.
	 */
	public static String getFileExt(String path, String defExt) {
		if (TextUtils.isEmpty(path)) {
			return defExt;
		}
		String name = new File(path).getName();
		int pos = name.lastIndexOf('.');
		if (pos >= 0 && pos < name.length() - 1) {
			return name.substring(pos + 1);
		}
		return defExt;
	}

	/**
	 * Copies srcPath to dstPath, creating the folders of dstPath. Note the order: the destination
	 * comes first.
	 */
	public static boolean copyFile(String dstPath, String srcPath) {
		if (TextUtils.isEmpty(dstPath) || TextUtils.isEmpty(srcPath)) {
			return false;
		}
		if (dstPath.equals(srcPath)) {
			return true;
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			File dst = new File(dstPath);
			checkOrCreateParent(dst);
			is = new FileInputStream(srcPath);
			os = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
	}

	public static boolean deleteFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/**
	 * Saves the bitmap as a JPEG (quality 80) and keeps the bitmap usable.
	 */
	public static boolean saveBitmapToFile(String pathDst, Bitmap bmp) {
		return saveBitmapToFile(pathDst, bmp, false);
	}

	/**
	 * Saves the bitmap as a JPEG (quality 80), creating the folders of pathDst. With bRecycle the
	 * bitmap is recycled afterwards.
	 */
	public static boolean saveBitmapToFile(String pathDst, Bitmap bmp, boolean bRecycle) {
		if (TextUtils.isEmpty(pathDst) || bmp == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(pathDst);
			checkOrCreateParent(file);
			fos = new FileOutputStream(file);
			boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(fos);
			if (bRecycle && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
	}

	private static void checkOrCreateParent(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
