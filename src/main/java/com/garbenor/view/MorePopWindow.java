/*
 * A dropdown popup menu anchored at the top right of a parent view, with three rows. One row posts
 * an empty message to a handler supplied by the caller, one reloads an XWalkView, and one copies a
 * URL to the clipboard. The constructor inflates the layout, sizes and styles the window, and
 * wires each row to onClick. showPopupWindow must run before any click, because it stores the
 * context, URL, view and handler that onClick reads. Calling it while the popup is showing
 * dismisses the popup instead, so repeated calls toggle it.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

import org.xwalk.core.XWalkView;

public class MorePopWindow extends PopupWindow implements View.OnClickListener {

    private View conentView;
    private LinearLayout mTransfer,mRefresh,mCopyUrl;
    private Context mContext;
    private String mUrl;
    private XWalkView xWalkView;
    private Handler handler;
    
    public void showPopupWindow(Context context,View parent,int y,String url, XWalkView walkView, Handler handler) {
    	mContext = context;
    	mUrl = url;
    	xWalkView = walkView;
    	this.handler = handler;

        if (!this.isShowing()) {
            showAtLocation(parent, Gravity.RIGHT|Gravity.TOP, 0, y);
        } else {
            this.dismiss();
        }
    }
	@SuppressWarnings("deprecation")
	public MorePopWindow(Activity context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		// 获取自定义布局文件more_popup_dialog.xml的视图
		conentView = inflater.inflate(R.layout.more_popup_dialog, null);
		mTransfer = (LinearLayout) conentView.findViewById(R.id.tv_transfer);
		mRefresh = (LinearLayout) conentView.findViewById(R.id.tv_refresh);
		mCopyUrl = (LinearLayout) conentView.findViewById(R.id.tv_copyUrl);

		// 获取屏幕的高宽
		context.getWindowManager().getDefaultDisplay().getHeight();
		// Width is a third of the display width plus 10 px, e.g. a 1080 px display gives 1080 / 3
		// + 10 = 370 px.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(w / 3 + 10);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// Together with the background drawable set below, this lets a tap outside the popup
		// dismiss it.
		this.setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		mTransfer.setOnClickListener(this);
		mRefresh.setOnClickListener(this);
		mCopyUrl.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_transfer:
			handler.sendEmptyMessage(9);
			dismiss();
			break;
		case R.id.tv_refresh:
			// Without a network the popup stays open and only a toast is shown.
			if(SystemUtils.isNetworkAvailable(mContext)){
				xWalkView.reload(0);
				dismiss();
			}else{
				ToastManager.getInstance(mContext).show(R.string.toast_network_disconnect);
			}
			break;
		case R.id.tv_copyUrl:
			SystemUtils.copyToClipBoard(mContext, mUrl);
			dismiss();
			break;
		default:
			break;
		}
	}

}
