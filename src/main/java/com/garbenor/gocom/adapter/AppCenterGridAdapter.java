/*
 * Shows lite apps as square grid cells, each a quarter of the display width, with an unread badge
 * read from shared preferences under a key built from the local user and the app id. A tap records
 * an analytics event, then either opens the app's Android URL at once through openWebView or, when
 * that URL holds a %token% or %smartid% placeholder, pushes a GET_LITE_APP_TOKEN event. The
 * adapter registers itself for that event code in its constructor, so onEventRunEnd receives the
 * result, fills in the placeholders and launches. Each launch path first calls changeAppBadge,
 * which resets stored badges and pushes tab and refresh events.
 */
package com.garbenor.gocom.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.lightapp_center.SpecialGridView;
import com.garbenor.gocom.improtocol.AppItem;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCenterGridAdapter extends SetBaseAdapter<AppItem>implements EventManager.OnEventListener {

    private List<ResolveInfo> mAllApps;
    private PackageManager mPackageManager;
    private Context mContext;
    private boolean mSameGridView;
    /**
     * Static, so it is shared by every instance; getView adds one for each cell it binds outside a
     * measure pass.
     */
    public static int count = 0;
    private boolean mSamePosition;
    /**
     * Static fields shared across instances; the constructor resets both, so a new adapter starts
     * from an empty URL and position -99.
     */
    private static String webUrlBefore ="";
    private static int positionBefore = -99;
    private String webUrlNow;
    private double hashCodeBefore;
    private int hashCodeNow;
    private int positionNow;
    private ArrayList<String> arrPkgList = new ArrayList<String>();
    private boolean mSameWebUrl;
    /**
     * Display width in pixels, read once at construction. Cells are displayWidth / 4 square and
     * icons displayWidth / 11, by integer division: a 1080 px display gives 270 px cells and 98 px
     * icons.
     */
    private int displayWidth = 0;
    private int limitedTime;
    private int countAppAdapter;

    /**
     * Registers this adapter for GET_LITE_APP_TOKEN, so token results pushed from a cell click
     * come back through onEventRunEnd. The count argument is kept in countAppAdapter.
     */
    public AppCenterGridAdapter(Context context, int count) {

        webUrlNow = "";
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();
        AndroidEventManager.getInstance().addEventListener(
                EventCode.GET_LITE_APP_TOKEN, this, false);
        webUrlBefore = "";
        positionBefore = -99;

        appItems = new ArrayList<>();
        limitedTime = 0;
        countAppAdapter = count;
    }

    /**
     * Opened when the instance is created, before the constructor body runs, on the private
     * "Gocom" preferences file.
     */
    public SharedPreferences sp = XApplication
            .getApplication()
            .getSharedPreferences("Gocom",
                    Context.MODE_PRIVATE);

    /**
     * 保存轻应用提醒数值到SP
     * 
     * @param badge
     */
    public void saveLiteAppBadge(String app_id, int badge) {

        // The key joins "lite_app_badge", the local user and the app id, so each user keeps a
        // separate badge for each app. For a user that renders as "u1" and app "a7", the key is
        // "lite_app_badgeu1a7".
        SharedPreferenceManager.putSPValue("lite_app_badge"
                + GCApplication.getLocalUser() + app_id, badge);
    }

    /**
     * 得到轻应用的提醒数值
     * 
     * @param app_id
     */
    public int getLiteAppBadge(String app_id) {
        // Falls back to 0 when nothing is stored for this user and app. The cast expects the
        // stored value to be an Integer.
        int badge = (Integer) SharedPreferenceManager
                .getSPValue(null, "lite_app_badge"
                        + GCApplication.getLocalUser() + app_id, 0);
        return badge;
    }

    /**
     * 根据轻应用接口返回的不同的expire值，进行不同的刷新变更操作
     * 
     * @param item
     * @param dotTextView
     */
    public void changeAppBadge(AppItem item, View dotTextView) {
        int badge = 0;
        // A badge of -2 on the item means "use the stored value". Any other value from the item is
        // used directly.
        if (item.getBadge() == -2) {
            badge = getLiteAppBadge(item.getId());
        } else {
            badge = item.getBadge();
        }
        // -1 marks a dot-style reminder, which is cleared when the app is opened: the stored badge
        // becomes 0 and the dot is hidden. NOTIFY_MAIN_TAB is pushed only when a dot view was
        // passed in. IS_NOT_REFRESH false is pushed in both cases. A positive badge pushes
        // IS_NOT_REFRESH true, and 0 or other negatives push nothing.
        if (badge == -1) {
            saveLiteAppBadge(item.getId(), 0);
            if (dotTextView != null) {
                dotTextView.setVisibility(View.GONE);
                AndroidEventManager.getInstance().pushEvent(
                        EventCode.NOTIFY_MAIN_TAB, false);
            }
            AndroidEventManager.getInstance().pushEvent(
                    EventCode.IS_NOT_REFRESH, false);
        } else if (badge > 0) {
            AndroidEventManager.getInstance().pushEvent(
                    EventCode.IS_NOT_REFRESH, true);
        }

    }

    /**
     * setBackground, used for placeholder cells, needs API 16.
     */
    @TargetApi(16)
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflate = LayoutInflater.from(mContext);
        // A new view is inflated on every call and convertView is ignored, so each cell is built
        // fresh at the fixed square size.
        View view = inflate.inflate(R.layout.app_item_view, null);
        view.setLayoutParams(new AbsListView.LayoutParams(displayWidth / 4,
            displayWidth / 4));

        final AppItem item;
        // The parent must be a SpecialGridView. While it is measuring, only the empty sized cell
        // is returned, so no item is bound, no badge is read and the static count is not changed.
        if (!((SpecialGridView) parent).isOnMeasure) {
           count +=1;
            item = (AppItem) getItem(position);
            int id = ((SpecialGridView) parent).getId();
            int hashCode = ((SpecialGridView) parent).hashCode();
            LinearLayout image_container = (LinearLayout) view
                    .findViewById(R.id.image_container);
            ImageView imageView = (ImageView) view.findViewById(R.id.btnPhoto);
            TextView nameTx = (TextView) view.findViewById(R.id.btnName);
            TextView tvNumber = (TextView) view.findViewById(R.id.tv_Number);
            TextView tvDot = (TextView) view.findViewById(R.id.tv_Dot);

            int badge = 0;
            // Items without an id render as placeholder cells with the default background and no
            // icon or name.
            if (item.getId() != null) {
                image_container.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                nameTx.setVisibility(View.VISIBLE);

                badge = getLiteAppBadge(item.getId());
                // Maps the stored badge to the views. -1 shows the dot, 0 hides both views, 1 to
                // 99 show the number, anything above 99 shows "99+" (for example 150), and other
                // negatives hide both.
                switch (badge) {
                case -1:
                    tvNumber.setVisibility(View.GONE);
                    tvDot.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    tvNumber.setVisibility(View.GONE);
                    tvDot.setVisibility(View.GONE);
                    break;
                default:
                    if (badge > 0) {// 正常
                        if (badge > 99) {
                            tvNumber.setText("99+");
                        } else {
                            tvNumber.setText(String.valueOf(badge));
                        }
                        tvNumber.setVisibility(View.VISIBLE);
                        tvDot.setVisibility(View.GONE);
                    } else {// 小于1的数字，不显示
                        tvNumber.setVisibility(View.GONE);
                        tvDot.setVisibility(View.GONE);
                    }
                    break;
                }

                ViewGroup.LayoutParams para = imageView.getLayoutParams();
                para.height = displayWidth / 11;
                para.width = displayWidth / 11;
                imageView.setLayoutParams(para);

                // Final copy of the dot view, so the click listener can hand it to changeAppBadge
                // or the token event.
                final TextView dotTextView = tvDot;
                // 启动网页
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String domain = GCApplication.getGoComIMConfig().getDomain() ;
                        // The analytics label is domain:id:name and is sent to both analytics
                        // libraries before the app is opened.
                        String appInfo = domain + ":" + item.getId() + ":"
                                + item.getName();
                        Map<String, String> map_value = new HashMap<String, String>();
                        map_value.put("app", appInfo);
                        MobclickAgent.onEvent(mContext, "AppClick", map_value);
                        Map<String, Object> appsee_value = new HashMap<String, Object>();
                        appsee_value.put("app", appInfo);
                        Appsee.addEvent("AppClick", appsee_value);

                        // 如果url中有带有%token%字符串，则需要在获取到access_token后，重新装配URL地址
                        String androidUrl = item.getmAndroid();

                        // Placeholder URLs cannot be opened yet. The item, true (read as
                        // isAndroid) and the dot view are pushed as params 0 to 2, which
                        // onEventRunEnd reads back in the same order.
                        if (androidUrl.contains("%token%")
                                || androidUrl.contains("%smartid%")) {
                            AndroidEventManager.getInstance().pushEvent(
                                EventCode.GET_LITE_APP_TOKEN, item, true,
                                dotTextView);
                        } else {
                            openWebView(item, dotTextView,false);
                        }
                    }
                });

                // The avatar is loaded with refresh set to true only while
                // MainActivity.mLauchOneTimeOnly is set and the network is available; otherwise
                // false is passed.
                if (MainActivity.mLauchOneTimeOnly
                        && CommonUtils.isNetworkAvailable((Activity) mContext)) {
                    AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
                    avatarHttpPresenter.displayAvatarWithRefreshLiteApp(
                        mContext, item.getId(), imageView, true);
                } else {
                    AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
                    avatarHttpPresenter.displayAvatarWithRefreshLiteApp(
                        mContext, item.getId(), imageView, false);
                }
                // The name is trimmed and passed to StringUitls.dealDetailString with the cell
                // width, a quarter of the display.
                nameTx.setText(StringUitls.dealDetailString(nameTx, item
                        .getName().trim(), displayWidth / 4));
            } else {
                image_container.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                nameTx.setVisibility(View.GONE);
                view.setBackground(mContext.getResources().getDrawable(
                    R.drawable.lite_app_default));
            }
        }
        return view;
    }

    /**
     * http, https and local URLs open in the in-app web view. Any other URL is parsed as an intent
     * URI and started directly. If parsing or starting throws, the item's download URL opens in
     * the web view instead. The badge is updated before each launch.
     */
    private void openWebView(final AppItem item, final TextView dotTextView,
            boolean isTokenFailed) {
        // 非网页地址时通过url跳转打开APP
        String androidUrl = item.getmAndroid();
        if (androidUrl.startsWith("http://") || androidUrl.startsWith("https://")
                || androidUrl.startsWith("local://")) {
            changeAppBadge(item, dotTextView);
            // Set when fetching the token failed. Both placeholders are then removed, not filled,
            // before the page opens.
            if (isTokenFailed) {
                androidUrl = androidUrl.replace("%token%", "").replace(
                    "%smartid%", "");
            }
            NetAppWebViewActivity.launch((Activity) mContext, item.getName(),
                androidUrl);
        } else {
            try {
                Intent LaunchIntent = Intent.getIntent(androidUrl);
                LaunchIntent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                changeAppBadge(item, dotTextView);
                mContext.startActivity(LaunchIntent);
            } catch (Exception e) {
                e.printStackTrace();

                changeAppBadge(item, dotTextView);
                NetAppWebViewActivity.launch((Activity) mContext, item.getName(),
                    item.getAdownload());
            }
        }

    }

    private final ArrayList<AppItem> appItems;

    /**
     * Returns true for any position other than 0. At position 0, an item not yet in appItems is
     * recorded and false is returned. Each repeat of a recorded item increments limitedTime, and
     * true is returned once it passes 22, that is from the 23rd repeat on.
     */
    private boolean identifySameQuery(int pos, AppItem item, ViewGroup parent) {
        boolean ret = false;
        if(pos == 0){
            boolean contains = appItems.contains(item);
            if (!contains) {
                appItems.add(item);
            } else {
                ++limitedTime;
                if (limitedTime > 22)
                    ret = true;
          }
        }else{
            ret = true;
        }
        return ret;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onEventRunEnd(Event event) {
        int code = event.getEventCode();

        // Handles only token events not yet marked as run. setHaveBeenRun at the end stops the
        // same event from launching the app twice.
        if (code == EventCode.GET_LITE_APP_TOKEN && !event.isHaveBeenRun()) {
            AppItem item = (AppItem) event.getParamAtIndex(0);
            Boolean isAndroid = (Boolean) event.getParamAtIndex(1);
            TextView tvDot = (TextView) event.getParamAtIndex(2);

            String url = item.getmAndroid();
            String name = item.getName();

            // On success, return param 0 is the token. It replaces %token%, and %smartid% is
            // replaced with CharactorUtils.compositeSmartIdForUrlEncode().
            if (event.isSuccess()) {
                // 获取到token后，重新装配URL
                String token = (String) event.getReturnParamAtIndex(0);
                if (url.contains("%token%")) {
                    url = url.replace("%token%", token);
                }
                if (url.contains("%smartid%")) {
                    url = url.replace("%smartid%",
                        CharactorUtils.compositeSmartIdForUrlEncode());
                }

                // With isAndroid true, the filled URL follows the same rules as openWebView: web
                // schemes go to the web view, other URLs are started as intents, and the download
                // URL is the fallback. With false, the URL always opens in the web view.
                if (isAndroid) {//android端
                    if (url.startsWith("http://") || url.startsWith("https://")
                            || url.startsWith("local://")) {
                          changeAppBadge(item, tvDot);
                          // 根据expire值改变状态
                          NetAppWebViewActivity.launch((Activity) mContext, name,
                          url);
                    } else {
                        try {
                            Intent LaunchIntent = Intent.getIntent(url);
                            LaunchIntent
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            changeAppBadge(item, tvDot);
                            mContext.startActivity(LaunchIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            changeAppBadge(item, tvDot);
                            NetAppWebViewActivity.launch((Activity) mContext, name,
                                    item.getAdownload());
                        }
                    }
                }else{
                    changeAppBadge(item, tvDot);
                    // 根据expire值改变状态
                    NetAppWebViewActivity
                            .launch((Activity) mContext, name, url);
                }
            } else {
                // When the token request fails, openWebView is called with isTokenFailed true,
                // which strips the placeholders and opens the app anyway.
                openWebView(item, tvDot, true);
            }
            event.setHaveBeenRun(true);
        }
    }
}
