/*
 * Shows a floating overlay window with a small ball that expands into a left or right control bar
 * holding exit, enlarge, shrink and refresh buttons. Each onStart takes the application's special
 * handler and rebuilds the overlay, first removing any view still attached from an earlier start.
 * Button taps only post empty messages to that shared handler, while callbacks registered on
 * NetAppWebViewActivity either close the overlay and stop the service or post to mHandler, which
 * swaps the enlarge and shrink icons. onDestroy detaches the view and clears the static
 * FloatViewWeb.layoutChanged flag.
 */
package com.garbenor.base.baseviews;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.agora_media.FloatingWindowService;

public class FloatingWebViewService extends Service {

    /**
     * Assigned in onStart before initFloatView wires the buttons, so every click listener posts to
     * the handler fetched on the latest start.
     */
    private Handler specialHandler;
    private WindowManager mWindowManger;

    /**
     * Kept as fields, not locals, because mHandler changes their images and backgrounds long after
     * initFloatView; each start points them at the children of the newly inflated view.
     */
    private ImageView biggerLeft;
    private ImageView biggerRight;
    private ImageView smallLeft;
    private ImageView smallRight;
    private RelativeLayout biggerLeftRL;
    private RelativeLayout biggerRightRL;
    private RelativeLayout smallLeftRL;
    private RelativeLayout smallRightRL;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The default onStartCommand calls onStart, so every startService call arrives here and
        // rebuilds the overlay.
        super.onStart(intent, startId);
        // The cast needs the application class to be GCApplication; any other class throws
        // ClassCastException.
        GCApplication app = (GCApplication) getApplication();
        specialHandler = app.getSpecialHandler();
        initFloatView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared static flag as the X buttons do when collapsing, so its value does not
        // carry over to a later overlay.
        FloatViewWeb.layoutChanged = false;
        // The guard skips removal when the finish callback or a failed addView has already hidden
        // or never shown the view.
        if (viewFloating != null && viewFloating.isShown()){
            viewFloating.setVisibility(View.GONE);
            mWindowManger.removeViewImmediate(viewFloating);
        }
    }

    /**
     * Rebuilt on each start and handed to the view through initFoatView, so the view and this
     * service share one params object.
     */
    private WindowManager.LayoutParams mWindowParams;
    private FloatViewWeb viewFloating;
    private int  widthPixels;

    /**
     * Runs on each onStart; any floating view from an earlier start is removed before a new one is
     * inflated and added. The view is kept in viewFloating, which onDestroy and the finish callback remove.
     */
    private void initFloatView() {
        // Registered on each start with a callback bound to this service instance, so a finish
        // closes this overlay.
        NetAppWebViewActivity.setOnFinishAction(new NetAppWebViewActivity.FinishAction() {
            @Override
            public void onFinish() {//终结后悬浮窗也关闭
                if (viewFloating != null && viewFloating.isShown()){
                    viewFloating.setVisibility(View.GONE);
                    mWindowManger.removeViewImmediate(viewFloating);
                }
                // stopSelf leads to onDestroy. Because the view was set to GONE above, isShown is
                // false there and removal is not repeated.
                FloatingWebViewService.this.stopSelf();
            }
        });

        // Posting to mHandler moves the icon changes onto the thread whose looper mHandler was
        // created with. Any value other than 0, 1 or 2 is ignored.
        NetAppWebViewActivity.setOnFloatingUIChanged(new NetAppWebViewActivity.OnFloatingUIChanged() {
            @Override
            public void onUiChanged(int toScreenType) {
                //界面改变：0代表切换到正常状态、1到最小长方形、2到最大长方形
                if (toScreenType == 0) {
                    mHandler.sendEmptyMessage(BACK_FLOATWEB_NORMAL);
                } else if(toScreenType == 1){
                    mHandler.sendEmptyMessage(BACK_FLOATWEB_SMALLEST);

                }else if(toScreenType == 2){
                    mHandler.sendEmptyMessage(BACK_FLOATWEB_BIGEST);
                }
            }
        });

        mWindowManger = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

        mWindowParams = new WindowManager.LayoutParams();
        /** 设置window type */
        chooseVersionToBuildWindowType();
        // Uses getParent rather than isShown, so a view still attached from an earlier start is
        // removed even if it is hidden. Inflating a second view on top would otherwise leave the
        // old one on screen.
        if (viewFloating != null && viewFloating.getParent() != null) {
            viewFloating.setVisibility(View.GONE);
            mWindowManger.removeViewImmediate(viewFloating);
        }
        // The root of floatview_web must be a FloatViewWeb, or this cast throws.
        viewFloating = (FloatViewWeb) View.inflate(this, R.layout.floatview_web, null);

        final RelativeLayout ball = (RelativeLayout) viewFloating.findViewById(R.id.webfv_ball);
        final RelativeLayout barLeft = (RelativeLayout) viewFloating
                .findViewById(R.id.webfv_bar_left);
        final RelativeLayout barRight = (RelativeLayout) viewFloating
                .findViewById(R.id.webfv_bar_right);
        ImageView leftX = (ImageView) viewFloating.findViewById(R.id.webfv_left_x);
        ImageView rightX = (ImageView) viewFloating
                .findViewById(R.id.webfv_right_x);
        RelativeLayout leftXRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_left_x_rl);
        RelativeLayout rightXRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_right_x_rl);

        biggerLeft = (ImageView) viewFloating.findViewById(R.id.webfv_left_bigger);
        biggerRight = (ImageView) viewFloating.findViewById(R.id.webfv_right_bigger);
        biggerLeftRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_left_bigger_rl);
        biggerRightRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_right_bigger_rl);

        ImageView leftExit = (ImageView) viewFloating.findViewById(R.id.webfv_left_exit);
        ImageView rightExit = (ImageView) viewFloating
                .findViewById(R.id.webfv_right_exit);
        RelativeLayout leftExitRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_left_exit_rl);
        RelativeLayout rightExitRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_right_exit_rl);

        ImageView leftRefresh = (ImageView) viewFloating.findViewById(R.id.webfv_left_refresh);
        ImageView rightRefresh = (ImageView) viewFloating
                .findViewById(R.id.webfv_right_refresh);
        RelativeLayout leftRefreshRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_left_refresh_rl);
        RelativeLayout rightRefreshRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_right_refresh_rl);

        smallLeft = (ImageView) viewFloating.findViewById(R.id.webfv_left_small);
        smallRight = (ImageView) viewFloating
                .findViewById(R.id.webfv_right_small);
        smallLeftRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_left_small_rl);
        smallRightRL = (RelativeLayout) viewFloating.findViewById(R.id.webfv_right_small_rl);

        onClickDone(biggerLeftRL,biggerRightRL,leftExitRL,rightExitRL,leftRefreshRL,rightRefreshRL,smallLeftRL,smallRightRL);
        // The view reports which side was tapped. The ball becomes INVISIBLE, so it keeps its
        // space, and only the bar on that side is shown while the other is GONE.
        viewFloating.setmOnClickAction(new FloatViewWeb.OnClickAction() {

            @Override
            public void onClick(boolean isLeft) {
                if (isLeft) {
                    ball.setVisibility(View.INVISIBLE);
                    barLeft.setVisibility(View.VISIBLE);
                    barRight.setVisibility(View.GONE);
                } else {
                    ball.setVisibility(View.INVISIBLE);
                    barLeft.setVisibility(View.GONE);
                    barRight.setVisibility(View.VISIBLE);
                }

            }
        });
        // The X on either bar collapses back to the ball and clears layoutChanged. The right-hand
        // X does the same.
        leftXRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ball.setVisibility(View.VISIBLE);
                barLeft.setVisibility(View.GONE);
                barRight.setVisibility(View.GONE);
                FloatViewWeb.layoutChanged = false;
            }
        });
        rightXRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ball.setVisibility(View.VISIBLE);
                barLeft.setVisibility(View.GONE);
                barRight.setVisibility(View.GONE);
                FloatViewWeb.layoutChanged = false;
            }
        });

        // 60 dp converted to pixels becomes the fixed window height; the width follows the
        // content.
        int windowSize = CommonUtils.dip2px(this, 60);
        CommonUtils.dip2px(this, 8);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManger.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        mWindowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With Gravity.CENTER, x and y are offsets from the screen centre. On a 1080 px wide
        // screen x = -540, which puts the window's centre on the left edge, and y = 500 moves it
        // 500 px below the centre.
        mWindowParams.x = -width / 2;
        mWindowParams.y = 500;
        mWindowParams.height = windowSize;
        mWindowParams.format = PixelFormat.TRANSPARENT;
        // NOT_FOCUSABLE leaves key input with the app beneath, and NOT_TOUCH_MODAL lets touches
        // outside the overlay reach the windows behind it.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.gravity = Gravity.CENTER;
        // The view gets the params and the manager before it is added, so it has them from its
        // first layout on.
        viewFloating.initFoatView(mWindowParams, mWindowManger);

        // If adding fails, the error is logged and the service stops itself. onDestroy then finds
        // isShown() false and skips removal.
        try {
            mWindowManger.addView(viewFloating, mWindowParams);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * The parameters are the RelativeLayout containers and shadow the fields of the same names.
     * Each left/right pair posts the same code, so both side bars behave the same. The service
     * only forwards these codes; specialHandler decides what they do.
     */
    private void onClickDone(RelativeLayout biggerLeft, RelativeLayout biggerRight, RelativeLayout exitLeft, RelativeLayout exitRight, RelativeLayout refreshLeft, RelativeLayout refreshRight, RelativeLayout smallLeft, RelativeLayout smallRight) {
        exitLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_EXIT);
            }
        });
        exitRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_EXIT);
            }
        });
        biggerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_BIGGER);
            }
        });

        biggerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_BIGGER);
            }
        });

        smallLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_SMALLER);
            }
        });

        smallRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_SMALLER);
            }
        });

        refreshLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_REFRESH);
            }
        });
        refreshRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialHandler.sendEmptyMessage(FLOATWEB_REFRESH);
            }
        });
    }


    /**
     * Returning false lets the Handler's own handleMessage run after this callback, and it does
     * nothing here. BIGEST changes only the enlarge icons and backgrounds, SMALLEST only the
     * shrink icons, and NORMAL restores both sets.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BACK_FLOATWEB_BIGEST:
                    biggerLeft.setImageResource(R.drawable.floatweb_bigest);
                    biggerRight.setImageResource(R.drawable.floatweb_bigest);
                    biggerLeftRL.setBackgroundResource(R.color.transparent);
                    biggerRightRL.setBackgroundResource(R.drawable.bg_left2);
                    break;
                case BACK_FLOATWEB_SMALLEST:
                    smallLeft.setImageResource(R.drawable.floatweb_smallest);
                    smallRight.setImageResource(R.drawable.floatweb_smallest);
                    smallLeftRL.setBackgroundResource(R.color.transparent);
                    smallRightRL.setBackgroundResource(R.color.transparent);
                    break;
                case BACK_FLOATWEB_NORMAL:
                    smallLeft.setImageResource(R.drawable.webfv_small);
                    smallRight.setImageResource(R.drawable.webfv_small);

                    biggerLeft.setImageResource(R.drawable.webfv_bigger);
                    biggerRight.setImageResource(R.drawable.webfv_bigger);

                    biggerLeftRL.setBackgroundResource(R.drawable.selector_floatweb_bg);
                    biggerRightRL.setBackgroundResource(R.drawable.selector_floatweb_left_bg);
                    smallLeftRL.setBackgroundResource(R.drawable.selector_floatweb_bg);
                    smallRightRL.setBackgroundResource(R.drawable.selector_floatweb_bg);
                    break;
            }
            return false;
        }
    });
    /**
     * Codes for mHandler, sent by the onUiChanged callback. They lie in the 298xx range, apart
     * from the 198xx codes below.
     */
    public static final int BACK_FLOATWEB_BIGEST = 29801;
    public static final int BACK_FLOATWEB_SMALLEST = 29802;
    public static final int BACK_FLOATWEB_NORMAL = 29803;

    /**
     * Codes posted to the application's special handler when the bar buttons are tapped.
     */
    public static final int FLOATWEB_EXIT = 19800;
    public static final int FLOATWEB_BIGGER = 19801;
    public static final int FLOATWEB_SMALLER = 19802;
    public static final int FLOATWEB_REFRESH = 19803;
    public static final int FLOATWEB_SCREEN = 19804;

    /**
     * Build the window type based on system version
     */
    private void chooseVersionToBuildWindowType() {
        // From API 26, apps must use TYPE_APPLICATION_OVERLAY for overlays; the older types are
        // refused.
        if (Build.VERSION.SDK_INT >= 26) {
            mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && CommonUtils.cellphoneIdentityInit() != 1013) {
            mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // The static flag lives in FloatingWindowService and is shared with it, so the alert
            // toast is shown at most once until something sets the flag to true again.
            if (FloatingWindowService.uniqueAccessFlag) {
                Toast.makeText(this, R.string.alert_floatview_open, Toast.LENGTH_LONG).show();
                FloatingWindowService.uniqueAccessFlag = false;
            }
        }
    }

}
