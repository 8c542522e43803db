package com.garbenor.view;

import android.widget.PopupWindow;

/**
 * The pop-up of a service account's sub-menu. Its content and size are set by the caller.
 */
public class MenuPopWindow extends PopupWindow {

	public MenuPopWindow() {
		super();
	}
}
