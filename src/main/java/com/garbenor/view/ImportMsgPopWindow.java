/*
 * Shows a small popup whose whole content is one button for deleting a pinned top message.
 * showPopupWindow records the activity, guid and message, then centers the window on a given
 * point. A tap sends a delete event if the network is up, and the window then closes. onClick
 * reads curLongClickTopMsg, so showPopupWindow must run first.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.TopMessage;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

public class ImportMsgPopWindow extends PopupWindow implements OnClickListener {
	private View conentView;
	private TopMessage curLongClickTopMsg;
	private String guid;
    private Activity activity;
	/**
	 * Measuring with UNSPECIFIED specs gives the content's natural size before it is laid out.
	 * Subtracting half of that size centers the window on (relativeWidth, bottomMargin). For
	 * example, 200×80 content at (500, 900) is placed at (400, 860). On API level N the window is
	 * centered in the parent instead.
	 */
	public void showPopupWindow(Activity activity, View parent, int relativeWidth,int bottomMargin,String id,TopMessage topMsg,int locationHeight) {
		this.activity = activity;
		guid =id;
		curLongClickTopMsg = topMsg;
	    if (!this.isShowing()) {
    		int widthSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
    		int heightSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
    		conentView.measure(widthSpec, heightSpec);
    		int win_w = conentView.getMeasuredWidth()/2;
    		int win_h = conentView.getMeasuredHeight()/2;
    		if(Build.VERSION.SDK_INT==Build.VERSION_CODES.N){
    			showAtLocation(parent, Gravity.CENTER, 0, 0);
    		}else{
		         showAtLocation(parent, Gravity.NO_GRAVITY, relativeWidth-win_w, bottomMargin-win_h);
    		}
	    } else {
	        this.dismiss();
	    }
	}
	
	/**
	 * Looks up the status_bar_height dimension by name. Returns 0 when no identifier is found or
	 * the lookup throws.
	 */
	private int getStatusBarHeight() {
		try {
			Resources resource = XApplication.getApplication().getResources();
			int resourceId = resource.getIdentifier("status_bar_height","dimen", "Android");
			if (resourceId != 0) {
				return resource.getDimensionPixelSize(resourceId);
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public ImportMsgPopWindow(Activity context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.delete_importmsg_popwindow, null);

		this.setContentView(conentView);
		// The window wraps its content in both directions. Focusable, outside touch and a
		// transparent background together let outside taps close it.
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		ColorDrawable dw = new ColorDrawable(0x0);
		this.setBackgroundDrawable(dw);
		// The entire content view is the single click target.
		conentView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The event carries the local user's id and name, the guid and the state id of the pinned
		// message. Without a network, a toast is shown instead, and the window closes in both
		// cases.
		if (SystemUtils.isNetworkAvailable(activity)) {
			AndroidEventManager.getInstance().pushEvent(EventCode.DELETE_TOP_MESSAGE, GCApplication.getLocalUser(),
					GCApplication.getLocalUserName(), guid, curLongClickTopMsg.getStateId());
		} else {
			ToastManager.getInstance(activity).show(R.string.toast_network_disconnect);
		}
		dismiss();
	}
}
