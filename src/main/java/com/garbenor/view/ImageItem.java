/*
 * Describes one image by its id, thumbnail and source paths, display name, and a selection flag
 * that starts false.
 */
package com.garbenor.view;

import java.io.Serializable;

public class ImageItem implements Serializable{
	private static final long serialVersionUID = -7188270558443739436L;
	/** 图片的imageId */
	public String imageId;
	/** 图片的文件地址 */
	public String thumbnailPath;
	/** 图片的原始文件地址 */
	public String sourcePath;
	/**選中狀態*/
	public  boolean isSelected ;
	public String displayName;
	public ImageItem(){
		isSelected = false;
	}
}
