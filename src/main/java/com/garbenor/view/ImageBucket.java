/*
 * Groups one folder's images with their count and a selection flag.
 */
package com.garbenor.view;

import java.util.List;

public class ImageBucket {
	/** 图片的数量 */
	public int count = 0;
	/** 图片文件夹的路径 */
	public String bucketName;
	/** 该文件夹下的图片 */
	public List<ImageItem> imageList;
	/**選中狀態*/
	public  boolean selected = false;
}
