/*
 * Shows an app center: a pull-to-refresh list of app groups under an auto-advancing banner
 * carousel. Data arrives as events from the shared AndroidEventManager, and onEventRunEnd renders
 * each result. When the list or banner event succeeds, the result is cached in
 * SharedPreferenceManager under a key built from the server domain and IP. When it fails, the
 * cached copy is rendered instead. Banner results pass through initBannerData (dots and image
 * views) and then initViewPager (adapter and auto-advance), with ImageHandler timing each advance
 * through delayed messages. Tapping a banner opens its URL, first through the token event when the
 * URL holds %token% or %smartid%.
 */
package com.garbenor.gocom.activity.lightapp_center;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.appsee.Appsee;
import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.improtocol.AppItem;
import com.garbenor.gocom.improtocol.BannerItem;
import com.garbenor.gocom.improtocol.LiteAppGroup;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.BannerViewPager;
import com.garbenor.view.LiteAppGroupView;
import com.garbenor.view.scrollviewrefresh.PullDownElasticImp;
import com.garbenor.view.scrollviewrefresh.PullDownScrollView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 应用中心，顶部为banner轮播图
 */

public class AppCenterViewsActivity extends GCBaseActivity {
    /**
     * Pull-down container. Both the list result and the banner result call finishRefresh on it,
     * and so do the refresh branches that push no list request.
     */
    private PullDownScrollView refreshableView;
    /**
     * Set from the IS_NOT_REFRESH event. onResume reloads the app list once while it is true and
     * then clears it.
     */
    private boolean isRefresh = false;
    private LinearLayout appGridContainer;
    private ProgressBar progressBar;
    /**
     * Opened when the activity is constructed. It is read only by getBannerImgList, as a second
     * source when the SharedPreferenceManager value is empty.
     */
    public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", MODE_PRIVATE);

    protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();
    private LinearLayout tips = null;
    /**
     * Separates the encoded image and the encoded URL inside one cached banner entry, while ";"
     * ends each entry. String.split reads it as a regex, but '!' and '~' are not metacharacters,
     * so it matches literally.
     */
    private String stringSplit = "!~~~~!";
    private ScrollView appScrollView;
    private BannerViewPager vp_banner;
    private ViewGroup group;
    /**
     * Current banners. initImageView and the banner click handler read it by index, so it must be
     * assigned before initBannerData and initViewPager run.
     */
    private List<BannerItem> bannerList;
    /**
     * One indicator per banner, sized in onEventRunEnd before initBannerData fills it. With a
     * single banner its slot stays null.
     */
    private ImageView[] dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before the refresh listener and vp_banner setup below, because they
        // use the views it looks up.
        ButterKnife.bind(this);
        initView();

        refreshableView.setPullDownElastic(new PullDownElasticImp(this));
        refreshableView.setRefreshListener(new PullDownScrollView.RefreshListener() {

            @Override
            public void onRefresh(PullDownScrollView view) {
                // With a network, a pull reloads both list and banner at most once per 20 s. For
                // example, a pull at t=0 loads, one at 15000 ms only stops the spinner, and one at
                // 25000 ms loads again. Offline, only the banner event is pushed so the carousel
                // can still be rebuilt, for example from its cache.
                if (SystemUtils.isNetworkAvailable(AppCenterViewsActivity.this)) {
                    long currentTime = java.util.Calendar.getInstance().getTimeInMillis();
                    // lastClickTime is static, so the 20 s window is shared by every instance of
                    // this activity.
                    if (currentTime - lastClickTime > (long) INTERVAL_TIME_1) {
                        lastClickTime = currentTime;
                        mEventManager.pushEvent(EventCode.GET_LITE_APP_LIST);
                        mEventManager.pushEvent(EventCode.GET_LITE_APP_BANNER);
                    } else {
                        refreshableView.finishRefresh();
                    }
                } else {
                    mEventManager.pushEvent(EventCode.GET_LITE_APP_BANNER);
                    refreshableView.finishRefresh();
                    Toast.makeText(AppCenterViewsActivity.this, R.string.toast_network_disconnect, Toast.LENGTH_SHORT).show();
                }
            }

        });
        vp_banner.setFocusable(false);
        addListenerOnStart();
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
        super.onInitAttribute(attribute);
        // The screen has no back button and uses the app-center title string.
        attribute.mAddBackButton = false;
        attribute.mTitleTextStringId = R.string.apply_center;
    }

    /**
     * Registers for five event codes, all removed again in onDestroy. The banner listener is added
     * before the banner request is pushed so its result reaches onEventRunEnd. The app list is not
     * requested here. It loads on a pull, on REFRESH_LITE_APP_LIST, or in onResume after
     * IS_NOT_REFRESH sets isRefresh.
     */
    public void addListenerOnStart() {
        mEventManager.addEventListener(EventCode.GET_LITE_APP_LIST, this, false);
        mEventManager.addEventListener(EventCode.GET_LITE_APP_BANNER, this, false);
        mEventManager.pushEvent(EventCode.GET_LITE_APP_BANNER);
        mEventManager.addEventListener(EventCode.IS_NOT_REFRESH, this, false);
        mEventManager.addEventListener(EventCode.MENU_EVENT_GETTOKEN, this, false);
        mEventManager.addEventListener(EventCode.REFRESH_LITE_APP_LIST, this, false);//用于页面切换，APP数量变化更新
    }


    private void initView() {
        refreshableView = (PullDownScrollView) findViewById(R.id.refreshable_view);
        appScrollView = (ScrollView) findViewById(R.id.app_scroll_view);
        appGridContainer = (LinearLayout) findViewById(R.id.app_grid_container);
        progressBar = (ProgressBar) findViewById(R.id.netAppViewLoad);
        progressBar.setVisibility(View.GONE);
        tips = (LinearLayout) findViewById(R.id.no_result_tips);
        vp_banner = (BannerViewPager) findViewById(R.id.vp_banner);
        group = (ViewGroup) findViewById(R.id.viewGroup);

        FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams) vp_banner.getLayoutParams();
        // Fixes the banner height at 158 dp and places the dot row 143 dp from the top, 15 dp less
        // than the banner height.
        frameLayout.height = dip2px(this, 158.0F);
        vp_banner.setLayoutParams(frameLayout);
        // Swiping starts enabled. initViewPager turns it off when there is exactly one banner.
        vp_banner.setScanScroll(true);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) group.getLayoutParams();
        params.setMargins(0, dip2px(this, 143.0F), 0, 0);
        group.setLayoutParams(params);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (isRefresh) {
            AndroidEventManager.getInstance().pushEvent(EventCode.GET_LITE_APP_LIST);
            isRefresh = false;
        }
        // Reports the screen name to the Appsee analytics library each time the activity resumes.
        Appsee.startScreen("AppCenterViewsActivity");

    }

    /**
     * Converts dp to pixels with densityDpi/160 as the scale, rounding to the nearest pixel. At
     * 480 dpi the scale is 3, so 158 dp gives 474.5, truncated to 474. At 240 dpi, 143 dp gives
     * 215.
     */
    public static int dip2px(Context context, float dipValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        return (int) (dm.densityDpi / 160f * dipValue + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // Removes every listener that addListenerOnStart and the app-list code registered, so no
        // later event result touches this destroyed activity's views.
        super.onDestroy();
        AndroidEventManager.getInstance().removeEventListener(EventCode.IS_NOT_REFRESH, this);
        AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_GETTOKEN, this);
        AndroidEventManager.getInstance().removeEventListener(EventCode.REFRESH_LITE_APP_LIST, this);
        AndroidEventManager.getInstance().removeEventListener(EventCode.GET_LITE_APP_LIST, this);
        AndroidEventManager.getInstance().removeEventListener(EventCode.GET_LITE_APP_BANNER, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static String maxLength = "";
    public static boolean isClicked = false;
    /**
     * Start time of the last pull that triggered a reload. A value of 0 lets the first pull
     * through at once.
     */
    public static long lastClickTime = 0;
    /**
     * Minimum gap in milliseconds between reload pulls: 20 seconds.
     */
    private static final int INTERVAL_TIME_1 = 20000;

    @Override

    public void onEventRunEnd(Event event) {
        // Dispatches on the event code. Each branch handles the result of a request made either
        // here or elsewhere in the app.
        int eventCode = event.getEventCode();
        if (eventCode == EventCode.IS_NOT_REFRESH) {
            // Parameter 0 is a Boolean, and it takes effect at the next onResume.
            isRefresh = (Boolean) event.getParamAtIndex(0);
        } else if (eventCode == EventCode.REFRESH_LITE_APP_LIST) {
            // Only re-requests the list. The result comes back here through the GET_LITE_APP_LIST
            // branch.
            AndroidEventManager.getInstance().pushEvent(EventCode.GET_LITE_APP_LIST);
        } else if (eventCode == EventCode.MENU_EVENT_GETTOKEN) {
            // isHaveBeenRun, set after the launch below, makes sure one token result opens at most
            // one page here. Return parameter 0 is the new token, 1 is gid and 2 is groupurl.
            if (event.isSuccess() && !event.isHaveBeenRun()) {
                final String newtoken = (String) event.getReturnParamAtIndex(0);
                final String gid = (String) event.getReturnParamAtIndex(1);
                final String groupurl = (String) event.getReturnParamAtIndex(2);
                final String url = (String) event.getReturnParamAtIndex(3);
                // Chooses the target: gid if it contains "http" or "local", but groupurl wins when
                // it qualifies too. If neither qualifies, fu stays empty and launch still receives
                // an empty string.
                String fu = "";
                if (!TextUtils.isEmpty(gid) && (gid.contains("http") || gid.contains("local"))) {
                    fu = gid;
                }
                if (!TextUtils.isEmpty(groupurl) && (groupurl.contains("http") || groupurl.contains("local"))) {
                    fu = groupurl;
                }
                if (!TextUtils.isEmpty(fu) && fu.contains("%token%")) {
                    fu = fu.replace("%token%", newtoken);
                }
                if (!TextUtils.isEmpty(fu) && fu.contains("%smartid%")) {
                    fu = fu.replace("%smartid%", CharactorUtils.compositeSmartIdForUrlEncode());
                }
                if (!TextUtils.isEmpty(fu) && fu.contains("%groupid%")) {
                    fu = fu.replace("%groupid%", gid);
                }
                NetAppWebViewActivity.launch(this, "", fu);
                event.setHaveBeenRun(true);
            }
        } else if (eventCode == EventCode.GET_LITE_APP_LIST) {
            // On success, return parameter 0 is the fresh group list and is cached at once. On
            // failure, the cached list is used, which is empty if nothing was saved.
            List<LiteAppGroup> gList = null;
            if (event.isSuccess()) {
                gList = (List<LiteAppGroup>) event.getReturnParamAtIndex(0);
                saveAppList(gList);
            } else {
                gList = getAppList();
            }
            int remain = 0;

            // A group is shown only if at least one of its apps has a non-empty Android field, and
            // remain counts the groups shown. For example, group A with two apps, one blank, and
            // group B with only blank apps gives remain = 1 and shows only A. An empty list skips
            // removeAllViews, so old views stay, but the container is hidden below.
            if (gList.size() > 0) {
                appGridContainer.removeAllViews();
                for (LiteAppGroup ag : gList) {
                    if (ag.getmAppList() != null && ag.getmAppList().size() > 0) {
                        int appCount = 0;
                        for (AppItem i : ag.getmAppList()) {
                            if (TextUtils.isEmpty(i.getmAndroid())) {
                                continue;
                            }
                            appCount++;
                        }
                        if ((appCount > 0)) {
                            remain++;
                            LiteAppGroupView liteAppGroupView = new LiteAppGroupView(this, ag);
                            appGridContainer.addView(liteAppGroupView);
                        }
                    }

                }
            }
            if (remain <= 0) {
                tips.setVisibility(View.VISIBLE);
                appGridContainer.setVisibility(View.GONE);
            } else {
                tips.setVisibility(View.GONE);
                appGridContainer.setVisibility(View.VISIBLE);
            }


            // After any list result: notify the main tab with false, stop the refresh spinner, and
            // scroll back to the top.
            mEventManager.pushEvent(EventCode.NOTIFY_MAIN_TAB, false);
            refreshableView.finishRefresh();
            appGridContainer.setFocusable(false);
            appScrollView.smoothScrollTo(0, 0);
        } else if (eventCode == EventCode.GET_LITE_APP_BANNER) {
            // Drops banners without an image. Any banner that stays makes the carousel and dot row
            // visible. If every banner is dropped, initViewPager sees size 0 and hides both. dots
            // is sized after filtering, so it matches the remaining banners.
            if (event.isSuccess()) {
                bannerList = (List<BannerItem>) event.getReturnParamAtIndex(0);
                if (bannerList != null) {
                    Iterator<BannerItem> iterator = bannerList.iterator();
                    while (iterator.hasNext()) {
                        BannerItem item = iterator.next();
                        if (TextUtils.isEmpty(item.getImg())) {
                            iterator.remove();
                        } else {
                            vp_banner.setVisibility(View.VISIBLE);
                            group.setVisibility(View.VISIBLE);
                        }
                    }
                    dots = new ImageView[bannerList.size()];
                    // 加载初始数据
                    initBannerData(bannerList);
                    // 加载轮播控件数据
                    initViewPager();

                    // The filtered list is cached only after it is rendered, so the cache holds
                    // only banners with images.
                    saveBannerImgList(bannerList);
                }
            } else {
                // On failure, the cached banners are shown. When the cache is empty, the carousel
                // and dot row are hidden.
                bannerList = getBannerImgList();
                if (bannerList != null && bannerList.size() > 0) {
                    vp_banner.setVisibility(View.VISIBLE);
                    group.setVisibility(View.VISIBLE);
                    dots = new ImageView[bannerList.size()];
                    // 加载初始数据
                    initBannerData(bannerList);
                    // 加载轮播控件数据
                    initViewPager();
                } else {
                    vp_banner.setVisibility(View.GONE);
                    group.setVisibility(View.GONE);
                }
            }
            refreshableView.finishRefresh();
        }
    }

    /**
     * 把应用分组列表保存到SharedPreferenceManager
     */
    public void saveAppList(List<LiteAppGroup> appList) {

        // Encodes each group with StringUitls.getStringFromObject and ends each with ";".
        // getAppList splits on ";", so the round trip holds only while an encoded group contains
        // no ";".
        StringBuffer sb = new StringBuffer();
        for (LiteAppGroup a : appList) {
            sb.append(StringUitls.getStringFromObject(a) + ";");
        }
        String key = sb.toString();
        // The key includes the server domain and IP, so each server keeps its own cached list.
        SharedPreferenceManager.putSPValue("lite_app_group_list" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP() + "_encrypt", key);
    }

    /**
     * 获取保存到SharedPreferenceManager中的应用分组列表
     *
     * @return List
     */
    public List<LiteAppGroup> getAppList() {
        // Passes both the "_encrypt" key and the plain key to getSPValue, with "" as the default.
        String key = "lite_app_group_list" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP();
        String appListString = (String) SharedPreferenceManager.getSPValue(key + "_encrypt", key, "");

        List<LiteAppGroup> list = new ArrayList<LiteAppGroup>();

        // An empty or blank string gives an empty list. A trailing ";" adds no empty element,
        // because String.split drops trailing empty strings.
        if (TextUtils.isEmpty(appListString.trim())) {
            return list;
        } else {
            String[] split = appListString.split(";");
            for (String s : split) {
                list.add((LiteAppGroup) StringUitls.getObjectFromString(s));
            }
        }
        return list;
    }

    /**
     * Runs the carousel timer. It holds the activity only weakly, and once the activity has been
     * collected every message is ignored. MSG_UPDATE_IMAGE advances one page but does not
     * reschedule itself. The next advance is queued by the IDLE scroll state that follows the page
     * change, so the loop continues only while the page listener from initViewPager is set.
     */
    public static class ImageHandler extends Handler {
        public static final int MSG_UPDATE_IMAGE = 1;
        public static final int MSG_KEEP_SILENT = 2;
        public static final int MSG_BREAK_SILENT = 3;
        public static final int MSG_PAGE_CHANGED = 4;
        //轮播间隔时间
        public static final long MSG_DELAY = 5000;
        /**
         * Mirrors the ViewPager's page index. MSG_PAGE_CHANGED resets it, and each automatic
         * advance adds one within the adapter's Integer.MAX_VALUE pages.
         */
        private int currentItem = 0;
        private WeakReference<AppCenterViewsActivity> weakReference;

        protected ImageHandler(WeakReference<AppCenterViewsActivity> wk) {
            weakReference = wk;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppCenterViewsActivity appCenterViewsActivity = weakReference.get();
            if (appCenterViewsActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    currentItem++;
                    appCenterViewsActivity.vp_banner.setCurrentItem(currentItem);
                    break;
                case MSG_PAGE_CHANGED:
                    currentItem = msg.arg1;
                    break;
                case MSG_KEEP_SILENT:
                    break;
                case MSG_BREAK_SILENT:
                    // Queues the next advance after MSG_DELAY.
                    appCenterViewsActivity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
            }
        }
    }

    /**
     * Receives the views built in initImageView. They are then copied to mImageViews in one step
     * and it is cleared.
     */
    private List<ImageView> temp = new ArrayList<>();//保存图片控件的临时集合
    /**
     * Page views the adapter cycles through by position modulo size. One view is reused for every
     * page that maps to it.
     */
    private List<ImageView> mImageViews = new ArrayList<ImageView>();
    /**
     * Built when the activity is constructed, so it exists before any banner result arrives.
     */
    private ImageHandler handler = new ImageHandler(new WeakReference<>(this));

    //初始化指示点和轮播图片
    private void initBannerData(List<BannerItem> mList) {
        // Removes the previous dots, then adds one dot per banner with the first selected. When
        // there is exactly one banner, no dots are added.
        group.removeAllViews();
        for (int i = 0; i < mList.size(); i++) {
            //循环加入点点
            ImageView imageView = new ImageView(this);
            // These 10×10 params are replaced by mParams when the dot is added to group.
            imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(10, 10));
            //默认选中第一张图片

            if (mList.size() == 1) {
                // A single banner gets no dots. Its pending advance is cancelled,
                // MSG_KEEP_SILENT is sent, and the dot row is hidden.
                handler.removeMessages(ImageHandler.MSG_UPDATE_IMAGE);
                handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                group.setVisibility(View.GONE);
            } else {
                // Stored only for two or more banners, so setImageBackground, which is called only
                // in that case, never meets a null dot.
                dots[i] = imageView;
                if (i == 0) {
                    dots[i].setBackgroundResource(R.drawable.application_switch_c);

                } else {
                    dots[i].setBackgroundResource(R.drawable.application_switch_n);
                }

                //设置图片点点左右间距
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // 3 dp on both sides, so neighbouring dots are 6 dp apart.
                int leftAndRightMargin = CommonUtils.dip2px(this, 3);
                mParams.leftMargin = leftAndRightMargin;
                mParams.rightMargin = leftAndRightMargin;
                group.addView(imageView, mParams);
            }
        }
        // Two banners get four page views, banner 0, 1, 0, 1, so the page on each side of the
        // current one is a different view. With only two views, both neighbours would be the same
        // ImageView, and instantiateItem would keep moving it between slots.
        if (mList.size() == 2) {
            initImageView(4, true);
        } else {
            initImageView(mList.size(), false);
        }

    }

    /**
     * Builds `amount` page views from bannerList. When bool is set, 4 views map as i % 2, giving
     * banners 0, 1, 0, 1. Otherwise view i shows banner i. Each image path is URL-decoded and
     * loaded by Glide with the application context, using default_pic as the placeholder.
     */
    private void initImageView(int amount, boolean bool) {
        File file = getCacheDir();
        String root = file.getPath();
        for (int i = 0; i < amount; i++) {
            ImageView imageView = new ImageView(this);
            String filepath = "";
            if (amount == 4 && bool) {
                filepath = URLDecoder.decode(bannerList.get(i % 2).getImg());
            } else {
                filepath = URLDecoder.decode(bannerList.get(i).getImg());
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(GCApplication.getApplication())
                    .load(filepath).placeholder(R.drawable.default_pic).into(imageView);
            temp.add(imageView);
        }
        // mImageViews switches to the new set only after every view is built.
        mImageViews.clear();
        for (ImageView img : temp) {
            mImageViews.add(img);
        }
        temp.clear();
    }

    /**
     * A new adapter is set on each call. With two or more banners, paging starts at page 0, so
     * there is no page to its left, and the handler's index, the first dot and a 5 s advance are
     * set up. Any advance already queued is removed first, so a rebuild does not queue two.
     */
    private void initViewPager() {
        vp_banner.setAdapter(new MyAdapter());
        if (bannerList.size() > 1) {
            vp_banner.setCurrentItem(0, false);
            handler.sendMessage(Message.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, 0, 0));
            setImageBackground(0);
            //滚动
            vp_banner.setScanScroll(true);
            handler.removeMessages(ImageHandler.MSG_UPDATE_IMAGE);
            handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);

            vp_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {

                    // Keeps the handler's index on the page shown, whether the page changed by
                    // swipe or by automatic advance.
                    handler.sendMessage(Message.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, i, 0));
                    if (bannerList.size() > 1) {
                        // Maps the endless page index to a dot. With 3 banners, page 7 selects dot
                        // 1. With 2 banners, page 5 selects dot 1, and view 5 % 4 = 1 also shows
                        // banner 1.
                        setImageBackground(i % bannerList.size());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    // Once a scroll settles, the next automatic advance is scheduled 5 s later.
                    // While the user drags, the pending advance (MSG_UPDATE_IMAGE) is cancelled.
                    switch (i) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                            handler.removeMessages(ImageHandler.MSG_UPDATE_IMAGE);
                            break;
                    }

                }
            });
        } else if (bannerList.size() == 1) {//如果只有1张的时候
            // A single banner stays fixed. With no page listener and swiping off, no advance is
            // ever queued.
            vp_banner.setCurrentItem(0);
            vp_banner.setOnPageChangeListener(null);
            vp_banner.setScanScroll(false);
        } else {
            // No banners: carousel and dots are hidden.
            vp_banner.setVisibility(View.GONE);
            group.setVisibility(View.GONE);
        }
    }

    /**
     * Exposes Integer.MAX_VALUE pages, so the carousel seems endless. Page p shows mImageViews[p %
     * size]. destroyItem does nothing, so views stay attached until instantiateItem reuses them
     * for another position.
     */
    public class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            try {
                // If mImageViews is empty, the modulo throws ArithmeticException. The catch
                // absorbs it, and the code below then hides the carousel and returns null.
                int urlPosition = position % mImageViews.size();
                ImageView img = mImageViews.get(urlPosition);
                // Detaches a reused view from its current parent first, because a View with a
                // parent cannot be added to another one.
                ViewParent vp = img.getParent();
                if (vp != null) {
                    ViewGroup parent = (ViewGroup) vp;
                    parent.removeView(img);
                }
                ViewPager vpPager = (ViewPager) container;
                vpPager.addView(img, 0);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When online, each tap logs a "BannerClick" event to Umeng and Appsee and
                        // then opens the banner's URL. A null URL does nothing.
                        if (SystemUtils.isNetworkAvailable(AppCenterViewsActivity.this)) {

                            Map<String, String> map_value = new HashMap<>();
                            map_value.put("key", "default");
                            MobclickAgent.onEvent(AppCenterViewsActivity.this, "BannerClick", map_value);
                            Map<String, Object> appsee_value = new HashMap<>();
                            appsee_value.put("key", "default");
                            Appsee.addEvent("BannerClick", appsee_value);
                            // urlPosition is already below mImageViews.size(), so only the final %
                            // 2 changes it. With two banners and four views, view 3 maps to banner
                            // 1.
                            if (bannerList.size() == 2) {
                                if (bannerList.get(urlPosition % mImageViews.size() % 2).getUrl() != null) {
                                    String url = URLDecoder.decode(bannerList.get(urlPosition % mImageViews.size() % 2).getUrl());
                                    // URLs with a token or smart id placeholder go through
                                    // MENU_EVENT_GETTOKEN, whose result is filled in and launched
                                    // in onEventRunEnd. Other URLs open directly.
                                    if (url.contains("%token%") || url.contains("%smartid%")) {
                                        mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, "", "", url, "");
                                    } else {
                                        NetAppWebViewActivity.launch(AppCenterViewsActivity.this, "", url);
                                    }
                                }
                            } else {
                                if (bannerList.get(urlPosition % mImageViews.size()).getUrl() != null) {
                                    String url = URLDecoder.decode(bannerList.get(urlPosition % mImageViews.size()).getUrl());
                                    if (url.contains("%token%") || url.contains("%smartid%")) {
                                        mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, "", "", url, "");
                                    } else {
                                        NetAppWebViewActivity.launch(AppCenterViewsActivity.this, "", url);
                                    }
                                }
                            }

                        } else {
                            // Offline taps only show a network-interrupted toast.
                            ToastManager.getInstance(AppCenterViewsActivity.this).show("网络中断!");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the same view that was added, which satisfies isViewFromObject's identity
            // check.
            if (mImageViews.size() != 0) {
                return mImageViews.get(position % mImageViews.size());
            } else {
                vp_banner.setVisibility(View.GONE);
                group.setVisibility(View.GONE);
                return null;

            }
        }
    }

    /**
     * 设置选中的tip的背景
     *
     * @param selectItems
     */
    private void setImageBackground(int selectItems) {
        // Selects the dot at selectItems and resets all others. The index must already be reduced
        // modulo the banner count.
        for (int i = 0; i < dots.length; i++) {
            if (i == selectItems) {
                dots[i].setBackgroundResource(R.drawable.application_switch_c);
            } else {
                dots[i].setBackgroundResource(R.drawable.application_switch_n);
            }
        }
    }

    /**
     * 把BannerImgUrlList保存到SharedPreferenceManager
     */
    public void saveBannerImgList(List<BannerItem> bannerList) {

        // Each banner becomes encoded image + stringSplit + encoded URL + ";". Two banners give
        // "I1!~~~~!U1;I2!~~~~!U2;", where In and Un are the encoded forms.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bannerList.size(); i++) {
            sb.append(StringUitls.getStringFromObject(bannerList.get(i).getImg()) + stringSplit + StringUitls.getStringFromObject(bannerList.get(i).getUrl()) + ";");
        }
        String key = sb.toString();
        SharedPreferenceManager.putSPValue("bannerImglist" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP() + "_encrypt", key);
    }

    /**
     * 获取保存到SharedPreferenceManager中的bannerList
     *
     * @return bannerList
     */
    public List getBannerImgList() {
        // Reads the SharedPreferenceManager value first. If it is empty, it falls back to the
        // plain "Gocom" preferences under the key without "_encrypt".
        String key = "bannerImglist" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP();
        String bannerImgListString = (String) SharedPreferenceManager.getSPValue(key + "_encrypt", key, "");
        if (TextUtils.isEmpty(bannerImgListString)) {
            bannerImgListString = sp.getString("bannerImglist" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP(), "");
        }
        List<BannerItem> list_bannerList = new ArrayList<BannerItem>();
        if (TextUtils.isEmpty(bannerImgListString.trim())) {
            return list_bannerList;
        } else {
            String[] split = bannerImgListString.split(";");
            for (String s : split) {
                // Splits one entry into image and URL. An entry with no URL part keeps url as "".
                String[] encoding = s.split(stringSplit);
                String img = "";
                String url = "";
                img = (String) StringUitls.getObjectFromString(encoding[0]);
                if (encoding.length > 1) {
                    url = (String) StringUitls.getObjectFromString(encoding[1]);
                }
                BannerItem bannerItem = new BannerItem();
                bannerItem.setImg(img);
                bannerItem.setUrl(url);
                list_bannerList.add(bannerItem);
            }
        }
        return list_bannerList;
    }

    @Override
    public void onBackPressed() {
        // IllegalStateException from the default back handling is printed and swallowed, so
        // pressing back does not crash the activity.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
