package com.garbenor.utils;

import java.io.File;

/**
 * 计算文件或文件夹的大小。
 */
public class FileSizeUtils {

	/** sizeType: bytes */
	private static final int SIZETYPE_B = 1;
	/** sizeType: kilobytes */
	private static final int SIZETYPE_KB = 2;
	/** sizeType: megabytes */
	private static final int SIZETYPE_MB = 3;
	/** sizeType: gigabytes */
	private static final int SIZETYPE_GB = 4;

	/**
	 * Size of the file, or of everything inside the folder, in the unit sizeType names (1 B,
	 * 2 KB, 3 MB, 4 GB; 1024 steps). A path that does not exist has size 0.
	 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		File file = new File(filePath);
		long blockSize = file.isDirectory() ? getFolderSize(file) : file.length();
		return formatFileSize(blockSize, sizeType);
	}

	private static long getFolderSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	private static double formatFileSize(long size, int sizeType) {
		switch (sizeType) {
		case SIZETYPE_KB:
			return size / 1024.0;
		case SIZETYPE_MB:
			return size / 1048576.0;
		case SIZETYPE_GB:
			return size / 1073741824.0;
		default:
			return size;
		}
	}
}
