package com.garbenor.gocom;

import java.io.File;
import java.io.Serializable;

/**
 * A local file that can be chosen and sent: its path, name and file type (SystemUtils.getFileType,
 * 3 picture and 4 video), and for a file from the file list who sent it and when. Two items are the
 * same when their paths are.
 */
public class FileItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mPath;
	private final String mName;
	private final int mFileType;
	private String mSender;
	private String mSendTime;
	private boolean mIsSelect;

	public FileItem(String path, String name, int fileType) {
		mPath = path;
		mName = name;
		mFileType = fileType;
	}

	public String getPath() {
		return mPath;
	}

	public String getName() {
		return mName;
	}

	public int getFileType() {
		return mFileType;
	}

	/** The length of the file, 0 when it is not there. */
	public long getFileSize() {
		return new File(mPath).length();
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		mSender = sender;
	}

	/** Milliseconds since 1970, as a string. */
	public String getSendTime() {
		return mSendTime;
	}

	public void setSendTime(String sendTime) {
		mSendTime = sendTime;
	}

	public boolean isSelect() {
		return mIsSelect;
	}

	public void setSelect(boolean bSelect) {
		mIsSelect = bSelect;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof FileItem)) {
			return false;
		}
		String path = ((FileItem) o).mPath;
		return mPath == null ? path == null : mPath.equals(path);
	}

	@Override
	public int hashCode() {
		return mPath == null ? 0 : mPath.hashCode();
	}
}
