/*
 * A bare View subclass with an empty init hook, built through the XML-inflation constructor.
 */
package com.garbenor.gocom.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SmallView extends View {
    
	public SmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	private void initView() {
	}
}
