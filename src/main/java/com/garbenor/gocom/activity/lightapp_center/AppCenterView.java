/*
 * Shows a pull-to-refresh page with an auto-rotating banner carousel above a list of lite-app
 * groups, and fills both from event results. The constructor lays out the page, registers this
 * view for the app-list and banner events and requests banners. onEventRunEnd renders each result
 * and caches successful ones in shared preferences; a failed result falls back to that cache.
 * Banner rendering runs initBannerData, which builds the dots and image views, then initViewPager,
 * which installs an endless adapter and drives ImageHandler to advance a page every five seconds.
 * Detaching unregisters the listeners and drops pending carousel messages.
 */
package com.garbenor.gocom.activity.lightapp_center;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import android.widget.TextView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.adapter.AppCenterGridAdapter;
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
 * Registered with the shared AndroidEventManager for the lite-app list and banner event codes,
 * from the constructor until the view is detached.
 */
public class AppCenterView extends LinearLayout implements EventManager.OnEventListener {

    private final View mViewRoot;
    private final Activity mContext;
    private LinearLayout tips = null;
    private LinearLayout appGridContainer;
    private ProgressBar progressBar;
    private AppCenterGridAdapter adapter;/**
     * 广告轮播条幅
     */
    private BannerViewPager vp_banner;

    private ViewGroup group;
    /**
     * One dot per banner, filled only when there is more than one banner, so with a single banner
     * its entries stay null.
     */
    private ImageView[] dots;
    /**
     * Carousel timer; holds this view only weakly, so queued messages stop touching the UI once
     * the view is collected. It is set to null on detach.
     */
    private ImageHandler handler = new ImageHandler(new WeakReference<AppCenterView>(this));
    /**
     * Pages handed out by MyAdapter, reused by position modulo its size; replaced whole by
     * initImageView.
     */
    private List<ImageView> mImageViews = new ArrayList<ImageView>();
    private List<BannerItem> bannerList;
    /**
     * Staging list that initImageView fills, copies into mImageViews and then clears.
     */
    private List<ImageView> temp = new ArrayList<ImageView>();
    private AndroidEventManager mEventManager = AndroidEventManager.getInstance();

    private View titleBar;
    /**
     * Read only by getBannerImgList, as a fallback source under the key without the "_encrypt"
     * suffix.
     */
    public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);

    /**
     * Separates the serialized image and link inside one cached banner entry; entries themselves
     * end with ";".
     */
    private String stringSplit = "!~~~~!";

    private PullDownScrollView refreshableView;
    private ScrollView appScrollView;

    /**
     * Minimum gap in milliseconds between two network refreshes started by pulling down.
     */
    private static final int INTERVAL_TIME_1 = 20000;/**
     * 最近点击时间
     */
    public static long lastClickTime = 0;

    /**
     * The context is cast to Activity, so this view must be created with an Activity.
     */
    public AppCenterView(Context context,AttributeSet arr,boolean arg) {

        super(context,arr);
        mContext = (Activity) context;
        mViewRoot = View.inflate(context, R.layout.activity_appcenterviews, null);
        addView(mViewRoot);

        LinearLayout liteAppPage = (LinearLayout) mViewRoot.findViewById(R.id.lite_app_page);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) liteAppPage.getLayoutParams();

        // Value in dp, converted to pixels below and added to the page height.
        int statusBarHeight = 80;

        float tabDimen = mContext.getResources().getDimension(R.dimen.main_activity_tab_height);


        int displayH = SystemUtils.getDisplayHeight(mContext);


        // Page height is display height minus tab height plus status bar plus 80dp; e.g. 1920 px
        // display, 150 px tabs, 72 px status bar and density 3 give 1920 - 150 + 72 + 240 = 2082
        // px.
        params.height = (int) (displayH - tabDimen + getStatusBarHeight() + SystemUtils.dip2px(mContext, statusBarHeight));
        liteAppPage.setLayoutParams(params);

        initView();
        // initView hides the progress bar, so it is shown again here; onEventRunEnd hides it when
        // any result arrives.
        progressBar.setVisibility(View.VISIBLE);

        titleBar = mViewRoot.findViewById(R.id.appcenter_titlebar);
        TextView titleName = (TextView) mViewRoot.findViewById(R.id.title_name);
        ImageView titleBack = (ImageView) mViewRoot.findViewById(R.id.title_back);

        titleName.setText(mContext.getString(R.string.apply_center));
        titleBack.setVisibility(View.INVISIBLE);

        refreshableView = (PullDownScrollView) mViewRoot.findViewById(R.id.refreshable_view);
        appScrollView = (ScrollView) mViewRoot.findViewById(R.id.app_scroll_view);

        refreshableView.setPullDownElastic(new PullDownElasticImp(mContext));
        // With network and more than 20 s since the last refresh, both lists are requested and the
        // spinner stops when onEventRunEnd handles them; otherwise the spinner stops at once.
        // Offline, banners are still requested so an unsuccessful result lets onEventRunEnd show
        // cached banners.
        refreshableView.setRefreshListener(new PullDownScrollView.RefreshListener() {
            @Override
            public void onRefresh(PullDownScrollView pullDownScrollView) {
                if (SystemUtils.isNetworkAvailable(mContext)) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Example: last refresh at 10000 ms and now 25000 ms gives 15000, not above
                    // 20000, so no request is sent.
                    if ((currentTime - lastClickTime) > INTERVAL_TIME_1) {
                        lastClickTime = currentTime;
                        mEventManager.pushEvent(EventCode.GET_LITE_APP_LIST);
                        mEventManager.pushEvent(EventCode.GET_LITE_APP_BANNER);
                    } else {
                        refreshableView.finishRefresh();
                    }
                } else {

                    mEventManager.pushEvent(EventCode.GET_LITE_APP_BANNER);
                    refreshableView.finishRefresh();
                    Toast.makeText(mContext, R.string.toast_network_disconnect, Toast.LENGTH_SHORT).show();
                }

            }
        });



        vp_banner.setFocusable(false);
        // Only the banner is requested at construction; the app list is requested only by a
        // pull-down refresh.
        addListenerOnStart();
    }
    /**
     * Looks up the platform's status bar dimension by name; returns its pixel value, or 0 if the
     * resource is not found.
     */
    public float getStatusBarHeight() {
        float result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimension(resourceId);
        }
        return result;
    }
    /**
     * Stops event delivery and pending carousel steps so nothing updates this view after it leaves
     * the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeListenerOnFinish();

        handler.removeCallbacksAndMessages(null);
        handler = null;

        mEventManager.removeEventListener(EventCode.GET_LITE_APP_BANNER, this);
    }

    /**
     * Listeners are added before the push so that the banner result reaches this view.
     */
    public void addListenerOnStart() {
        mEventManager.addEventListener(EventCode.GET_LITE_APP_LIST, this, false);

        mEventManager.addEventListener(EventCode.GET_LITE_APP_BANNER, this, false);

        //初始化广告数据
        mEventManager.pushEvent(EventCode.GET_LITE_APP_BANNER);
    }

    private void removeListenerOnFinish() {
        mEventManager.removeEventListener(EventCode.GET_LITE_APP_LIST, this);

        //广告条幅
        mEventManager.removeEventListener(EventCode.GET_LITE_APP_BANNER, this);
    }

    /**
     * 初始化此视图
     */
    private void initView() {
        // Runs from the constructor before any of these views is used, so every field set here is
        // non-null afterwards.
        appGridContainer = (LinearLayout) mViewRoot.findViewById(R.id.app_grid_container);
        progressBar = (ProgressBar) mViewRoot.findViewById(R.id.netAppViewLoad);
        progressBar.setVisibility(View.GONE);
        tips = (LinearLayout) mViewRoot.findViewById(R.id.no_result_tips);
        //广告
        vp_banner = (BannerViewPager) mViewRoot.findViewById(R.id.vp_banner);
        group = (ViewGroup) mViewRoot.findViewById(R.id.viewGroup);

        //设置banner图片高度158dp
        FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams) vp_banner.getLayoutParams();
        // The dots group below gets a 143dp top margin, which places it 15dp above the bottom of
        // this 158dp banner.
        frameLayout.height = dip2px(mContext, 158);
        vp_banner.setLayoutParams(frameLayout);

        //设置viewpage为可滑动
        vp_banner.setScanScroll(true);

        //设置viewpage的底部dot位置
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) group.getLayoutParams();
        params.setMargins(0, dip2px(mContext, 143), 0, 0);
        group.setLayoutParams(params);
    }

    /**
     * Converts dp to pixels as densityDpi / 160 times dp, rounded by adding 0.5 before truncating;
     * e.g. 240 dpi and 3dp give 4.5 + 0.5 = 5 px.
     */
    public static int dip2px(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.densityDpi / 160f * dipValue + 0.5f);
    }

    /**
     * Marks only the dot at selectItems as selected. It is called only when there are several
     * banners, the only case in which every dots entry is set.
     */
    private void setImageBackground(int selectItems) {
        for (int i = 0; i < dots.length; i++) {
            if (i == selectItems) {
                dots[i].setBackgroundResource(R.drawable.application_switch_c);//应用管理滚动角标选中
            } else {
                dots[i].setBackgroundResource(R.drawable.application_switch_n);//应用管理滚动角标正常
            }
        }
    }

    /**
     * 获取事件通知
     *
     * @param event{@link Event}
     */
    @Override
    public void onEventRunEnd(Event event) {

        // The progress bar is hidden for either event code, successful or not.
        progressBar.setVisibility(View.GONE);

        int code = event.getEventCode();

        //获取应用列表数据
        if (code == EventCode.GET_LITE_APP_LIST) {
            List<LiteAppGroup> appGroupList = null;

            if (event.isSuccess()) {

                // Element 0 of a successful list event is taken to be the list of groups, which is
                // then cached for offline use.
                appGroupList = (List<LiteAppGroup>) event.getReturnParamAtIndex(0);

                saveAppList(appGroupList);
            } else {
                //获取本地先前保存的应用列表数据
                appGroupList = getAppList();
            }

            // Counts groups having at least one item with a non-empty Android field; only those
            // are added. Example: group A with one such item and group B with none give validCount
            // 1 and one group view.
            int validCount = 0;
            if (appGroupList.size() > 0) {
                // The old groups are cleared only when the new list is non-empty; an empty list
                // leaves them in place but hides the container below.
                appGridContainer.removeAllViews();

                for (LiteAppGroup ag : appGroupList) {

                    if (ag.getmAppList() != null && ag.getmAppList().size() > 0) {

                        int dataSize = 0;
                        for (AppItem item : ag.getmAppList())
                            if (!TextUtils.isEmpty(item.getmAndroid()))
                                dataSize++;

                        validCount += dataSize > 0 ? 1 : 0;
                        if (dataSize > 0) {
                            appGridContainer.addView(new LiteAppGroupView(mContext, ag));
                        }
                    }
                }
            }

            if (validCount <= 0) {
                tips.setVisibility(View.VISIBLE);
                appGridContainer.setVisibility(View.GONE);
            } else {
                tips.setVisibility(View.GONE);
                appGridContainer.setVisibility(View.VISIBLE);
            }

            // The main tab is notified after every list result, whether fresh or cached.
            mEventManager.pushEvent(EventCode.NOTIFY_MAIN_TAB, false);

            refreshableView.finishRefresh();

            appGridContainer.setFocusable(false);
            // Scrolls back to the top so the refreshed content is seen from its start.
            appScrollView.smoothScrollTo(0, 0);

        } else if (code == EventCode.GET_LITE_APP_BANNER) {
            // Banners without an image are dropped; any banner that has one makes the banner,
            // title bar and dots visible.
            if (event.isSuccess()) {
                bannerList = (List<BannerItem>) event.getReturnParamAtIndex(0);
                if (bannerList != null) {

                    Iterator<BannerItem> iterator = bannerList.iterator();
                    while (iterator.hasNext()) {
                        if (TextUtils.isEmpty(iterator.next().getImg())) {
                            iterator.remove();
                        } else {
                            vp_banner.setVisibility(View.VISIBLE);
                            titleBar.setVisibility(VISIBLE);
                            group.setVisibility(View.VISIBLE);
                        }
                    }

                    // Sized after filtering, so dots match the banners that remain.
                    dots = new ImageView[bannerList.size()];
                    //初始化广告圆点图标和添加进viewGroup
                    initBannerData(bannerList);

                    //初始化广告视图
                    initViewPager();
                    //缓存广告条幅
                    saveBannerImgList(bannerList);
                    // With no banners left, initViewPager has already hidden the banner and dots;
                    // only the title bar is shown.
                    if (bannerList.size() <= 0) {
                        titleBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On failure the cached banners are shown, or the banner and dots are hidden when
                // the cache is empty.
                bannerList = getBannerImgList();
                if (bannerList != null && bannerList.size() > 0) {
                    titleBar.setVisibility(View.VISIBLE);
                    vp_banner.setVisibility(View.VISIBLE);
                    group.setVisibility(View.VISIBLE);
                    dots = new ImageView[bannerList.size()];
                    //初始化广告圆点图标和添加进viewGroup
                    initBannerData(bannerList);
                    //初始化广告视图
                    initViewPager();
                } else {
                    titleBar.setVisibility(View.VISIBLE);
                    vp_banner.setVisibility(View.GONE);
                    group.setVisibility(View.GONE);
                }
            }
            refreshableView.finishRefresh();
        }
    }

    /**
     * Reads an integer badge count stored under a key made of a fixed prefix, the local user and
     * appId; 0 when nothing is stored.
     */
    public int getLiteAppBadge(String appId) {
        return (Integer) SharedPreferenceManager.getSPValue(null, "lite_app_badge" + GCApplication.getLocalUser() + appId, 0);
    }

//获取/显示轮播广告
    private void initBannerData(List<BannerItem> bannerList) {

        group.removeAllViews();

        for (int i = 0; i < bannerList.size(); i++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));

            // A single banner gets no dots: rotation is stopped, the group is hidden and its dot
            // is never added.
            if (bannerList.size() == 1) {
                //清空掉定时发送切换任务
                handler.removeMessages(ImageHandler.MSG_UPDATE_IMAGE);
                handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                group.setVisibility(View.GONE);

            } else {
                dots[i] = imageView;
                if (i == 0) {
                    dots[i].setBackgroundResource(R.drawable.application_switch_c);
                } else {
                    dots[i].setBackgroundResource(R.drawable.application_switch_n);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int pix = CommonUtils.dip2px(mContext, 3.0f);
                layoutParams.leftMargin = pix;
                layoutParams.rightMargin = pix;

                group.addView(imageView, layoutParams);
            }
        }

        //初始化图片list
        if (bannerList.size() == 2) {
            initImageView(4, true);
        } else {
            initImageView(bannerList.size(), false);
        }
    }

    //初始化图片list
    private void initImageView(int size, boolean isSize2) {
        File dirs = mContext.getCacheDir();
        dirs.getPath();

        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            String imgUrl;
            if (size == 4 && isSize2 == true) {
                imgUrl = URLDecoder.decode(bannerList.get(i % 2).getImg());
            } else {
                imgUrl = URLDecoder.decode(bannerList.get(i).getImg());
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(mContext).load(imgUrl).placeholder(R.drawable.default_pic).into(imageView);

            temp.add(imageView);
        }

        // Replaces the previous pages all at once, so the adapter never sees a half-built list.
        mImageViews.clear();
        for (ImageView img : this.temp) {
            mImageViews.add(img);
        }

        temp.clear();
    }


    /**
     * A new adapter is set each time, so the pager rebuilds its pages from the current
     * mImageViews.
     */
    private void initViewPager() {


        vp_banner.setAdapter(new MyAdapter());
        if (bannerList.size() > 1) {

            vp_banner.setCurrentItem(0, false);
            // Resets the handler's page counter to 0 so the next automatic step moves to page 1
            // rather than continuing from an old count.
            handler.sendMessage(Message.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, 0, 0));
            setImageBackground(0);
            //viewpage可滑动
            vp_banner.setScanScroll(true);

            // Any pending step is removed before scheduling, so repeated banner results do not
            // stack several timers.
            handler.removeMessages(ImageHandler.MSG_UPDATE_IMAGE);
            handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
            vp_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Keeps the handler's counter at the page the user reached, so the next
                    // automatic step continues from there.
                    handler.sendMessage(Message.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, position, 0));

                    if (bannerList.size() > 1) {
                        // Dot index is the position modulo the banner count; e.g. two banners and
                        // page 5 select dot 1.
                        setImageBackground(position % bannerList.size());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        // Each automatic step only changes the page. The next step is scheduled
                        // when the scroll settles back to idle. Dragging cancels the pending step,
                        // which pauses rotation until the user lets go.
                        case ViewPager.SCROLL_STATE_IDLE:
                            //设置定时切换任务
                            handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            //手指按下
                            handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                            //清空掉定时发送切换任务
                            handler.removeMessages(ImageHandler.MSG_UPDATE_IMAGE);
                            break;
                    }
                }
            });
        } else if (bannerList.size() == 1) {
            // One banner is shown fixed: the page listener is removed and swiping is turned off.
            vp_banner.setCurrentItem(0);
            vp_banner.setOnPageChangeListener(null);
            //viewpage无法左右滑动
            vp_banner.setScanScroll(false);
        } else {
            // No banners: both the banner and its dots are hidden.
            vp_banner.setVisibility(View.GONE);
            group.setVisibility(View.GONE);
        }
    }

    //保存list
    public void saveAppList(List<LiteAppGroup> appList) {
        StringBuffer buffer = new StringBuffer();
        for (LiteAppGroup app : appList) {
            buffer.append(StringUitls.getStringFromObject(app) + ";");
        }

        buffer.toString();
        SharedPreferenceManager.putSPValue("lite_app_group_list" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP() + "_encrypt", buffer.toString());
    }

    //获取list
    public List<LiteAppGroup> getAppList() {
        String key = "lite_app_group_list" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP();
        // Reads under the same domain and IP key that saveAppList writes.
        String appListString = (String) SharedPreferenceManager.getSPValue(key + "_encrypt", key, "");
        List<LiteAppGroup> list = new ArrayList<LiteAppGroup>();
        // An empty cache yields an empty list, which makes onEventRunEnd show the no-result tips.
        // Split drops the trailing empty piece, so "a;b;" gives two groups.
        if (!TextUtils.isEmpty(appListString.trim())) {
            String[] array = appListString.split(";");
            for (String e : array) {
                list.add((LiteAppGroup) StringUitls.getObjectFromString(e));
            }
        }
        return list;
    }

    //保存广告图片和点击跳转的链接
    public void saveBannerImgList(List<BannerItem> bannerList) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bannerList.size(); i++) {
            buffer.append(StringUitls.getStringFromObject(bannerList.get(i).getImg()) + stringSplit + StringUitls.getStringFromObject(bannerList.get(i).getUrl()) + ";");
        }

        buffer.toString();
        SharedPreferenceManager.putSPValue("bannerImglist" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP() + "_encrypt", buffer.toString());
    }

    public List getBannerImgList() {
        String key = "bannerImglist" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP();
        String bannerList = (String) SharedPreferenceManager.getSPValue(key + "_encrypt", key, "");
        // Falls back to the key without the suffix, read from the sp preferences, when the main
        // read gives nothing.
        if (TextUtils.isEmpty(bannerList)) {
            bannerList = sp.getString("bannerImglist" + GCApplication.getGoComIMConfig().getDomain() + GCApplication.getGoComIMConfig().getIP(), "");
        }
        List<BannerItem> list = new ArrayList<>();
        if (!TextUtils.isEmpty(bannerList.trim())) {
            String[] array = bannerList.split(";");
            for (String e : array) {
                // An entry without the separator keeps an empty link, so its banner is shown but
                // its link is empty.
                String[] arr = e.split(stringSplit);
                String img = (String) StringUitls.getObjectFromString(arr[0]);
                String url = "";
                if (arr.length > 1) {
                    url = (String) StringUitls.getObjectFromString(arr[1]);
                }
                BannerItem item = new BannerItem();
                item.setImg(img);
                item.setUrl(url);
                list.add(item);
            }
        }
        return list;
    }

    //处理广告轮播
    public static class ImageHandler extends Handler {

        /**
         * 请求更新显示的View.
         */
        public static final int MSG_UPDATE_IMAGE = 1;
        /**
         * 请求暂停轮播.
         */
        public static final int MSG_KEEP_SILENT = 2;
        /**
         * 请求恢复轮播.
         */
        public static final int MSG_BREAK_SILENT = 3;
        /**
         * 记录最新的页号，当用户手动滑动时需要记录新页号，否则会使下一个视图跳回原位置.
         */
        public static final int MSG_PAGE_CHANGED = 4;

        //轮询间隔时间
        public static final long MSG_DELAY = 5000;
        /**
         * Page index the next automatic step advances from; set from MSG_PAGE_CHANGED and
         * increased by each step.
         */
        private int currentItem = 0;

        private WeakReference<AppCenterView> weakReference;

        protected ImageHandler(WeakReference<AppCenterView> wk) {
            weakReference = wk;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The view may already be collected when a delayed message runs; then the message is
            // ignored.
            AppCenterView appCenterView = weakReference.get();

            if (appCenterView == null) {
                //视图已经回收，无需再处理UI了
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    currentItem++;
                    appCenterView.vp_banner.setCurrentItem(currentItem);
                    break;
                case MSG_KEEP_SILENT:
                    // 只要不发送消息就暂停了
                    break;
                case MSG_BREAK_SILENT:
                    // Restarts rotation by scheduling a step after MSG_DELAY on the view's
                    // handler.
                    appCenterView.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                case MSG_PAGE_CHANGED:
                    // 记录当前的页号，避免播放的时候页面显示不正确。
                    currentItem = msg.arg1;
                    break;
                default:
                    break;
            }
        }
    }

    //设置banner栏图片适配器
    public class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            //设置成最大，使用户看不到边界
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //返回要显示的条目内容, 创建条目
        @Override
        public Object instantiateItem(View container, final int position) {

            //container: 容器: ViewPager
            //position:  要创建页面的位置
            try {
                // Example: three views and position 7 give view 1.
                final int urlPosition = position % mImageViews.size();
                ImageView img;
                img = mImageViews.get(urlPosition);

                // The same ImageView serves many positions, so it is detached from any earlier
                // parent before being added again.
                ViewParent vp = img.getParent();
                if (vp != null) {
                    ViewGroup parent = (ViewGroup) vp;
                    parent.removeView(img);
                }

                ((ViewPager) container).addView(img, 0);

                // A click records an analytics event, then opens the banner link if the network is
                // up; otherwise a toast reports the outage.
                img.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (SystemUtils.isNetworkAvailable(getContext())) {
                            Map<String, String> map_value = new HashMap<String, String>();
                            map_value.put("key", "default");
                            MobclickAgent.onEvent(mContext, "BannerClick", map_value);

                            Map<String, Object> appsee_value = new HashMap<String, Object>();
                            appsee_value.put("key", "default");
                            Appsee.addEvent("BannerClick", appsee_value);
                            // With two banners there are four pages, so the view index is reduced
                            // mod 2 to the banner index; e.g. view 3 gives banner 1.
                            if (bannerList.size() == 2) {
                                if (bannerList.get(urlPosition % mImageViews.size() % 2).getUrl() != null) {
                                    String url = URLDecoder.decode(bannerList.get(urlPosition % mImageViews.size() % 2).getUrl());

                                    // Links containing the %token% or %smartid% placeholders are
                                    // sent as MENU_EVENT_GETTOKEN with the link instead of being
                                    // opened directly.
                                    if (url.contains("%token%") || url.contains("%smartid%")) {
                                        mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, "", "", url, "");
                                    } else {
                                        NetAppWebViewActivity.launch(mContext, "", url);
                                    }
                                }
                            } else {
                                if (bannerList.get(urlPosition % mImageViews.size()).getUrl() != null) {
                                    String url = URLDecoder.decode(bannerList.get(urlPosition % mImageViews.size()).getUrl());

                                    if (url.contains("%token%") || url.contains("%smartid%")) {
                                        mEventManager.pushEvent(EventCode.MENU_EVENT_GETTOKEN, "", "", url, "");
                                    } else {
                                        NetAppWebViewActivity.launch(mContext, "", url);
                                    }
                                }
                            }
                        } else {
                            ToastManager.getInstance(getContext()).show("网络中断!");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            Object obj = null;

            // Returns the same view that was added above, which isViewFromObject compares by
            // identity; null when there are no pages.
            if (mImageViews.size() != 0) {
                obj = mImageViews.get(position % mImageViews.size());
            } else {
                vp_banner.setVisibility(View.GONE);
                group.setVisibility(View.GONE);
            }

            return obj;
        }

        /**
         * 移除条目的
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
        }
    }

}
