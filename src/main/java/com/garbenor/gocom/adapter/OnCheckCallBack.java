/*
 * Callback asking whether a given list item is checked.
 */
package com.garbenor.gocom.adapter;

public interface OnCheckCallBack {
	boolean isCheck(Object item);
}
