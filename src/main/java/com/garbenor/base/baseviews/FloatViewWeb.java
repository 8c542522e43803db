/*
 * Implements a floating ball hosted by a WindowManager, whose touch handling depends on the static
 * layoutChanged flag. While the flag is false, onInterceptTouchEvent claims every touch, and
 * onTouchEvent times the press, drags past 50 px through updateViewPlaces, and on release either
 * reports a tap or starts the edge slide. Once the flag is set, onTouchEvent returns false and
 * interception falls back to the RelativeLayout default. The slide shares xStart, distance,
 * moveStep and count between the edge methods and the MOVE_SLOWLY Handler loop, which re-posts
 * every 16 ms. initFoatView must run before any touch.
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

/**
 * Ball variant where a press shorter than 100 ms, while no slide is running, is a tap. A tap reports the side to OnClickAction
 * and sets layoutChanged. A longer press slides the ball to the nearer edge.
 */
public class FloatViewWeb extends RelativeLayout {

	public FloatViewWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * leftTag is true when the tap's xRaw is at or below widthPixels/2.
	 */
	public interface OnClickAction {
		void onClick(boolean leftTag);
	}

	/** 播放动态效果中，其初始开始位置x 和 移动中的距离 */
	private float xStart, distance;
	/** 无重复点击事件接口 */
	private NoDuplicateClickListener noDuplicateClickListener;

	private final Context context;
	/** 悬浮球 所属的 WindowManager，用于更新悬浮球位置视图 */
	private WindowManager windowManager;
	/** 动态效果的总步数、屏幕宽度、悬浮球半径 */
	private int count, widthPixels, halfBall;
	private static final int FREQUENCY = 16;
	/** 组件视图的宽高 */
	private int measuredHeightHalf, measuredWidthHalf;
	/** 播放动态图效果 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MOVE_SLOWLY:
				// moveStep equals count + 1 only on the message after the final step, and that
				// message re-enables taps.
				if (moveStep == count + 1) {
					canClick = true;
				}
				// 按移动距离占屏幕宽度的比例获得总步数
				count = (int) (step * 2 * Math.abs(distance) / widthPixels);

				// Short slides round down to zero steps, so forcing one step turns the move into a
				// single jump and keeps the division below off zero; e.g. distance 40 on width
				// 1080 gives 24*40/1080 = 0.
				if (count == 0) {
					count = 1;
				}

				if (moveStep <= count) {
					params.x = (int) (xStart - moveStep * distance / count);

					// If updateViewLayout throws, the exception is printed and nothing is
					// re-posted, so the slide stops at the last applied step.
					try {
						FloatViewWeb.this.windowManager.updateViewLayout(
								FloatViewWeb.this, params);
						moveStep++;

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mHandler.sendEmptyMessage(MOVE_SLOWLY);
							}
						}, FREQUENCY);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				break;

			default:
				break;
			}
			return true;
		}
	});
	/** 记录当前手指本次位置的 xy 坐标值 */
	private float xRaw, yRaw;
	/** 指定拖动开始时，当前View的View坐标系x，y */
	private float xView, yView, nowViewX, nowViewY;
	/** 标识是否是可点击状态 */
	private boolean canClick = true;
	/**
	 * Being static, the flag is shared by every instance, and this class only ever sets it to
	 * true, after a tap, which turns off its own touch handling.
	 */
	public static boolean layoutChanged = false;
	/**
	 * Holds the side of the last tap and is shared across instances.
	 */
	public static boolean leftTag = false;
	/** 动态效果时，当前步数 和 步数系数 */
	private int moveStep, step = 12;
	/** 悬浮球 所属的布局参数 */
	private WindowManager.LayoutParams params;
	private OnClickAction mOnClickAction;

	private static final int MOVE_SLOWLY = 2;
	/** 是否处于拖动状态，是否是松手状态 */
	private boolean moveStatus, isUp;
	/**
	 * Wall-clock times of the last down and up, compared to separate a tap (under 100 ms) from a
	 * longer press.
	 */
	private long mDownTime, mUpTime;

	/**
	 * 初始化悬浮原点
	 * 
	 * @param params
	 * @param windowManager
	 */

	public void initFoatView(WindowManager.LayoutParams params, WindowManager windowManager) {
		this.params = params;
		this.windowManager = windowManager;

		// widthPixels serves both the step count and the tap side, and halfBall fixes the ball's
		// half-size at 30 dp for the slide methods.
		widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		halfBall = CommonUtils.dip2px(context, 30);
	}

	/**
	 * 设置一个无重复点击事件接口
	 * 
	 * @param noDuplicateClickListener
	 */
	public void setNoDuplicateClickListener(
			NoDuplicateClickListener noDuplicateClickListener) {
		this.noDuplicateClickListener = noDuplicateClickListener;
	}

	public void setmOnClickAction(OnClickAction mOnClickAction) {
		this.mOnClickAction = mOnClickAction;
	}

	/**
	 * 布局变化后交给默认的拦截逻辑，否则拦截所有触摸事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Starting at true means children get no touches until layoutChanged is set.
		boolean flag = true;

		if (layoutChanged) {
			flag = super.onInterceptTouchEvent(ev);
		} else {
			ev.getAction();
		}

		return flag;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once a tap has set layoutChanged, returning false leaves every later event unhandled by
		// this view.
		if (layoutChanged) {
			return false;
		} else {

			// 获取相对屏幕的位置
			xRaw = event.getRawX();
			yRaw = event.getRawY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Stores the press start so ACTION_UP can measure how long the press lasted.
				mDownTime = System.currentTimeMillis();

				moveStatus = false;
				xView = event.getX();
				yView = event.getY();

				break;
			case MotionEvent.ACTION_MOVE:

				// MotionEvent类中，可以通过getX和getY获取触控点位置
				// getRawX和getRawY也是获取触控点位置，但是是手机屏幕的位置
				float offsetValueX = Math.abs(event.getX() - xView);
				float offsetValueY = Math.abs(event.getY() - yView);

				// The drag threshold here is 50 px, and moveStatus stays true for the rest of the
				// gesture.
				if (moveStatus || offsetValueX > 50 || offsetValueY > 50) {
					moveStatus = true;
					updateViewPlaces();
				}
				break;
			case MotionEvent.ACTION_UP:

				mUpTime = System.currentTimeMillis();
				// 点击事件
				if ((mUpTime - mDownTime) < 100 && canClick) {
					if (mOnClickAction != null) {
						if (xRaw <= widthPixels / 2) {
							leftTag = true;
						} else {
							leftTag = false;
						}

						mOnClickAction.onClick(leftTag);

						// This runs after the callback returns and turns off this view's touch
						// handling from the next event on.
						layoutChanged = true;

					}

				} else {

					// A slower release, or any release while a slide runs, cancels the old loop
					// and slides to the nearer edge, even when the finger never moved.
					mHandler.removeCallbacksAndMessages(null);
					int middlex = context.getResources().getDisplayMetrics().widthPixels / 2;
					if (xRaw <= middlex) {
						moveToLeftEdge();
					} else {
						moveToRightEdge();
					}
					// The grip offsets are cleared only on this path, and the tap path keeps them.
					yView = xView = 0;
				}

				break;
			default:
				break;
			}
			return true;
		}
	}

	/** 移动到左边距 */
	private void moveToLeftEdgeZero() {
		// 屏幕中间位置
		int middle = context.getResources().getDisplayMetrics().widthPixels / 2
				- halfBall;
		// 移动距离的起始值
		xStart = 0;
		// 最终左边距滑动到的位置
		xRaw = -middle;
		// 还未移动完成，不可点击
		canClick = false;
		// 整体移动的距离
		distance = xStart - xRaw;
		// Starting from xStart 0, the screen centre, makes distance equal middle; e.g. width 1080
		// and halfBall 90 give distance 450 and 24*450/1080 = 10 steps to the left edge.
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

	/** 移动到左边距 */
	public void moveToLeftEdge() {
		// Callable from outside, this reads xRaw, xView, yRaw and yView as the latest touch left
		// them, and replaces xRaw with the target -middle.
		int middle = context.getResources().getDisplayMetrics().widthPixels / 2
				- halfBall;
		xStart = xRaw - xView - middle;
		xRaw = -middle;
		canClick = false;
		distance = xStart - xRaw;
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

	/** 移动到右边界 */
	private void moveToRightEdge() {
		// xStart is the ball centre's offset from the screen centre and xEnd is the right-edge
		// offset, so distance is negative and each step raises params.x.
		int maxWidthPx = context.getResources().getDisplayMetrics().widthPixels;
		// 原始悬浮球位置左边距
		xStart = xRaw
				- xView
				- context.getResources().getDisplayMetrics().widthPixels / 2
				+ halfBall;
		// 最终滑动到的位置：以屏幕中心为原点，右边距处（半屏宽度减去悬浮球半径）
		float xEnd = maxWidthPx / 2 - halfBall;
		// 还未移动完成，不可点击
		canClick = false;
		// 整体移动的距离
		distance = xStart - xEnd;
		moveStep = 0;

		int middle2 = context.getResources().getDisplayMetrics().heightPixels / 2
				- halfBall;
		// y is fixed once at the release position, and only x is animated.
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
		int halfViewWith = getMeasuredWidth() / 2;
		int halfViewHeight = getMeasuredHeight() / 2;

		// These half-sizes come from the measured view, so params hold the ball centre's offset
		// from the screen centre during a drag.
		int middle = context.getResources().getDisplayMetrics().widthPixels / 2
				- halfViewWith;
		int middle2 = context.getResources().getDisplayMetrics().heightPixels / 2
				- halfViewHeight;
		nowViewX = xRaw - xView - middle;
		nowViewY = yRaw - yView - middle2;
		params.x = (int) nowViewX;
		params.y = (int) nowViewY;

		windowManager.updateViewLayout(FloatViewWeb.this, params);
	}

	/**
	 * 获取当前手机 状态栏的高度
	 * 
	 * @param context
	 * @return
	 */
	public static int getStatusHeight(Context context) {
		// Any failure in the reflective lookup leaves -1 as the result, and the exception is only
		// printed.
		int statusHeight = -1;
		try {
			// Resolves the internal status_bar_height resource id by reflection, then converts it
			// to pixels for this context.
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
