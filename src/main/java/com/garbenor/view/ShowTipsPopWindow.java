package com.garbenor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garbenor.gocom.R;

/**
 * Full-width popup that closes when tapped, when touched outside, or 5 s after showPopWindow.
 */
public class ShowTipsPopWindow extends PopupWindow {

	private View conentView;
	public final int TIMER_Dissmiss = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case TIMER_Dissmiss:
					dismiss();
					break;
			}
		}
	};

	@SuppressLint("InflateParams")
	public ShowTipsPopWindow(final Activity context, int type, boolean manager) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		conentView = inflater.inflate(R.layout.showtips_popwindow, null);

		context.getWindowManager().getDefaultDisplay().getHeight();
		int w = context.getWindowManager().getDefaultDisplay().getWidth();

		// 设置弹窗页面
		this.setContentView(conentView);
		// 设置弹窗宽度
		this.setWidth(w);
		// 设置弹窗高度
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹窗可点击
		this.setFocusable(true);
		// 设置点击窗口外边窗口消失可以自动关闭弹窗
		this.setOutsideTouchable(true);
		this.update();
		// A non-null background is what lets outside touches dismiss the popup on older Android
		// versions.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置弹窗背景
		this.setBackgroundDrawable(dw);

		conentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowTipsPopWindow.this.dismiss();
			}
		});
	}

	/**
	 * 显示popupWindow
	 *
	 * @param parent
	 */
	public void showPopWindow(Activity activity,View parent,int height) {
		// Toggles the popup: it shows at the top-right, offset down by height, or dismisses if
		// already showing. A dismiss message is queued every time and replaces any earlier
		// pending one, so the popup closes 5 s after the latest call.
		if (!this.isShowing()) {
			this.showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, 0, height);
		} else {
			this.dismiss();
		}
		//发送销毁pop window的信号
		mHandler.removeMessages(TIMER_Dissmiss);
		mHandler.sendEmptyMessageDelayed(TIMER_Dissmiss, 5000);
	}
}
