package com.garbenor.view.sendmorephoto;

import java.io.Serializable;

/**
 * A chosen photo, known by its file path. Two models of the same path are equal.
 */
public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String originalPath;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PhotoModel)) {
			return false;
		}
		String other = ((PhotoModel) o).originalPath;
		return originalPath == null ? other == null : originalPath.equals(other);
	}

	@Override
	public int hashCode() {
		return originalPath == null ? 0 : originalPath.hashCode();
	}
}
