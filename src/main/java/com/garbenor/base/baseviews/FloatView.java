/*
 * Makes a RelativeLayout act as a floating ball that is placed through a WindowManager, and
 * initFoatView must run before any touch because the touch and slide code writes params and calls
 * windowManager. onTouchEvent tracks each gesture: a move past 5 px drags the ball under the
 * finger through updateViewPlaces, a release after a drag slides it sideways to the nearer edge,
 * and a release without a drag is a click. The slide is a Handler loop that re-posts MOVE_SLOWLY
 * every 16 ms and shares xStart, distance, moveStep and count with the edge methods. canClick
 * blocks clicks until the loop ends, and params.x/y hold the ball centre's offset from the screen
 * centre.
 */
package com.garbenor.base.baseviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.base.utils.NoDuplicateClickListener;

public class FloatView extends RelativeLayout {

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private static final int MOVE_SLOWLY = 2;
	/** 播放动态图效果所需的定时时长 */
	private static final int FREQUENCY = 16;
	/** 动态效果的总步数、屏幕宽度、悬浮球半径 */
	private int count, widthPixels, halfBall;
	/** 标识是否是可点击状态 */
	private boolean canClick = true;
	/** 播放动态图效果 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Each message applies one slide step, with count = step*2*|distance|/widthPixels;
			// e.g. width 1080 and distance 260 give 24*260/1080 = 5 steps, so x moves about 52 px
			// every 16 ms.
			switch (msg.what) {
			case MOVE_SLOWLY:
				// 上一轮移动全部完成，则可点击
				if (moveStep == count + 1) {
					canClick = true;
				}

				// 按移动距离占屏幕宽度的比例获得总步数
				count = (int) (step * 2 * Math.abs(distance) / widthPixels);

				// 距离过短时至少走一步，避免除以 0
				if (count == 0) {
					count = 1;
				}

				// 未走完总步数时继续移动
				if (moveStep <= count) {
					// When moveStep equals count, x lands exactly on xStart - distance, the target
					// edge.
					params.x = (int) (xStart - moveStep * distance / count);
					FloatView.this.windowManager.updateViewLayout(
							FloatView.this, params);
					moveStep++;
					// removeCallbacksAndMessages in ACTION_UP cancels this chain when a new drag
					// ends, so two slides never advance the same moveStep.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(MOVE_SLOWLY);
						}
					}, FREQUENCY);
				}

				break;

			default:
				break;
			}
			return true;
		}
	});
	/** 动态效果时，当前步数 和 步数系数 */
	private int moveStep, step = 12;
	/** 是否处于拖动状态，是否是松手状态 */
	private boolean moveStatus, isUp;
	/** 悬浮球 所属的布局参数 */
	private WindowManager.LayoutParams params;
	/** 悬浮球 所属的 WindowManager，用于更新悬浮球位置视图 */
	private WindowManager windowManager;
	/** 记录当前手指本次位置的 xy 坐标值 */
	private float xRaw, yRaw;
	/** 指定拖动开始时，当前View的View坐标系x，y */
	private float xView, yView, nowViewX, nowViewY;
	/** 播放动态效果中，其初始开始位置 和 移动中的距离 */
	private float xStart, distance;
	/** 未拖动时触发的点击事件 */
	private NoDuplicateClickListener noDuplicateClickListener;

	private final Context context;

	/**
	 * 初始化悬浮原点
	 * 
	 * @param params
	 *            布局参数
	 * @param windowManager
	 *            WindowManager
	 */

	public void initFoatView(WindowManager.LayoutParams params, WindowManager windowManager) {
		this.params = params;
		this.windowManager = windowManager;
		// widthPixels is cached for the step count, and halfBall fixes the ball's half-size at 30
		// dp; both keep the values from this call.
		widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		halfBall = CommonUtils.dip2px(context, 30);
	}

	/**
	 * 设置一个无重复点击事件接口
	 * **/
	public void setNoDuplicateClickListener(
			NoDuplicateClickListener noDuplicateClickListener) {
		this.noDuplicateClickListener = noDuplicateClickListener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 获取相对屏幕的位置
		xRaw = event.getRawX();
		// Raw positions go into fields because the edge methods read them after ACTION_UP.
		yRaw = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// xView/yView hold the grip point inside the view, so later moves keep that point
			// under the finger.
			moveStatus = false;
			// 获取相对View的位置
			xView = event.getX();
			yView = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:

			float offsetValueX = Math.abs(event.getX() - xView);
			float offsetValueY = Math.abs(event.getY() - yView);

			// After 5 px on either axis, moveStatus stays true for the rest of the gesture, so
			// small later moves still drag.
			if (moveStatus || offsetValueX > 5 || offsetValueY > 5) {
				moveStatus = true;
				updateViewPlaces();
			}
			break;
		case MotionEvent.ACTION_UP:
			// This local shadows the cached field and is read again, so the side choice uses the
			// current screen width.
			int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
			// 如果移动则 执行合适位置改变方法，否者，执行点击事件
			if (moveStatus) {
				mHandler.removeCallbacksAndMessages(null);
				if (xRaw <= widthPixels / 2) {
					moveToLeftEdge();
				} else {
					moveToRightEdge();
				}
			} else {
				// Clicks are dropped during a slide, because canClick stays false from the edge
				// method until the loop's extra message.
				if (noDuplicateClickListener != null && canClick) {
					noDuplicateClickListener.onClick(FloatView.this);
				}
			}
			yView = xView = 0;
			break;
		default:
			break;
		}
		return true;
	}

	/** 移动到左边距 */
	private void moveToLeftEdge() {
		// 屏幕中间位置
		int middle = context.getResources().getDisplayMetrics().widthPixels / 2
				- halfBall;
		// 移动距离的起始值
		xStart = xRaw - xView - middle;
		// 最终左边距滑动到的位置
		xRaw = -middle;
		// 还未移动完成，不可点击
		canClick = false;
		// 整体移动的距离
		distance = xStart - xRaw;
		// xRaw is overwritten with the target -middle; e.g. width 1080 and halfBall 90 give middle
		// 450, so a finger at 300 with grip 40 gives xStart -190 and distance 260.
		moveStep = 0;
		int middle2 = context.getResources().getDisplayMetrics().heightPixels / 2
				- halfBall;
		// y is set once at the drop position, and only x is animated.
		params.y = (int) (yRaw - yView - middle2);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MOVE_SLOWLY);
			}
		}, FREQUENCY);

	}

	/** 移动到右边界 */
	@SuppressWarnings("deprecation")
	private void moveToRightEdge() {
		// xStart uses the same centre-offset formula as updateViewPlaces and xEnd is the right
		// edge, so distance is negative and x grows each step; e.g. width 1080, halfBall 90,
		// finger 800, grip 40 give xStart 310, xEnd 450, distance -140.
		int maxWidthPx = context.getResources().getDisplayMetrics().widthPixels;
		// 原始悬浮球位置左边距
		xStart = xRaw - xView
				- context.getResources().getDisplayMetrics().widthPixels / 2
				+ halfBall;
		// 最终滑动到的位置：比最大宽度 少一个悬浮球的距离
		float xEnd = maxWidthPx / 2 - halfBall;
		// 还未移动完成，不可点击
		canClick = false;
		// 整体移动的距离
		distance = xStart - xEnd;
		moveStep = 0;

		int middle2 = context.getResources().getDisplayMetrics().heightPixels / 2
				- halfBall;
		params.y = (int) (yRaw - yView - middle2);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MOVE_SLOWLY);
			}
		}, FREQUENCY);

	}

	/** 更新View位置 */
	private void updateViewPlaces() {
		// 获取最新的View view移动中实时xy的坐标
		int halfViewWith = CommonUtils.dip2px(context, 30);

		// Both axes use a 30 dp half-size, so params become the ball centre minus the screen
		// centre, at the finger's raw position less the grip offset.
		int middle = context.getResources().getDisplayMetrics().widthPixels / 2
				- halfViewWith;
		int middle2 = context.getResources().getDisplayMetrics().heightPixels / 2
				- halfViewWith;
		nowViewX = xRaw - xView - middle;
		nowViewY = yRaw - yView - middle2;
		// The int casts truncate toward zero.
		params.x = (int) nowViewX;
		params.y = (int) nowViewY;

		windowManager.updateViewLayout(FloatView.this, params);
	}

	/**
	 * 获取当前手机 状态栏的高度
	 * 
	 * @return 状态栏高度
	 */
	public static int getStatusHeight(Context context) {
		// -1 is returned when the reflective lookup or the resource conversion throws, and the
		// exception is only printed.
		int statusHeight = -1;
		try {
			// Reads the platform's internal status_bar_height resource id through reflection, then
			// converts that dimension to pixels.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int height = Integer.parseInt(clazz.getField("status_bar_height")
					.get(object).toString());
			statusHeight = context.getResources().getDimensionPixelSize(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

}
