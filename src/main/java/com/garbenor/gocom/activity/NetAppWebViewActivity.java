package com.garbenor.gocom.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.google.gson.Gson;
import com.garbenor.base.baseviews.FloatingWebViewService;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.address_books.SelectorJsModel;
import com.garbenor.gocom.activity.lightapp_center.LocationDialog;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.message_center.BusinessChatActivity;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.adapter.MenuItemAdapter;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoInApplyUploadProcessor;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.NetWorkUtil;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.MorePopWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;
import org.xwalk.core.internal.extension.BuiltinXWalkExtensions;

@SuppressLint("SetJavaScriptEnabled")
public class NetAppWebViewActivity extends GCBaseActivity implements OnClickListener{
	
	/**
	 * Static listener told about zoom changes made through the handler: 2 when text zoom reaches
	 * its 200 maximum, 1 at its 40 minimum, 0 otherwise. Being static, it is shared by every
	 * instance and stays set until it is replaced.
	 */
	public static OnFloatingUIChanged mOnFloatingUIChanged;
	/**
	 * Static callback run from onDestroy, and also just before an openWindow command launches a
	 * new instance of this activity.
	 */
	public static FinishAction mFinishAction;
	public interface OnFloatingUIChanged{
		
		public void onUiChanged(int position);
	}
	
	/**
	 * Intent extra keys. EXTRA_NAME is read only by the openAppMsgList command, EXTRA_MYID is
	 * filled by launchForSport and compared with a page-supplied group id, and EXTRA_PARAMS
	 * carries the POST parameters for work-place mode.
	 */
	protected static final String EXTRA_NAME = "name";
	protected static final String EXTRA_TITLE = "title";
	protected static final String EXTRA_MYID = "myid";
	protected static final String EXTRA_URL = "url";
	protected static final String EXTRA_PARAMS = "params";
	protected static final String EXTRA_ISWORKPALACE = "isworkpalace";
	protected static final String EXTRA_ISTRANSFER = "istransfer";
	
	protected XWalkView xWalkView;
	
	/**
	 * Target page URL, taken from the intent in onCreateBackButton. Once its placeholders are
	 * substituted, the result overwrites it, so later substitutions find nothing to replace. An
	 * empty value selects the portal page built from the login credentials.
	 */
	protected String mUrl;
	
	protected Map<String, String> params; 
	
	/**
	 * Set by onBackPressedWeb. The next onBackPressed only clears it instead of navigating, so one
	 * back action is not handled twice.
	 */
	protected Boolean ifBack = false;
	
	protected ImageView mViewLoad;
	protected View shareViewTitle;
	protected RelativeLayout viewTitle;
	protected RelativeLayout viewTitleContainer;
	private LinearLayout loadingContainer;
	private ProgressBar bar;
	/**
	 * True until onLoadStarted arms the load timeout. The refresh paths set it back to true, so
	 * each refresh arms exactly one new timeout.
	 */
	private boolean isPbShow = true;
	private ImageView zoomIn;
	private ImageView zoomOut;
	private ImageView zoomInRight;
	private ImageView zoomOutRight;
	private RelativeLayout topReturn;
	ImageView topreturnLeftReturn,topreturnLeftChange,topreturnLeftClose,topreturnRightClose,topreturnRightChange,topreturnRightReturn;
	LinearLayout topreturnLeft,topreturnRight;
	private PackageManager mPackageManager;
	private List<ResolveInfo> mAllApps;
	
	String strUserName;
	String strPwd;
	ArrayList<String> outboxids = new ArrayList<String>();
	/**
	 * Reused list of selected user ids. parseSelectedUsers clears and refills it and hands this
	 * same list object to selectorJsModel.
	 */
	ArrayList<String> uidList = new ArrayList<String>();
	/**
	 * Package names of launcher activities. It is appended on each package-name launchApp command,
	 * is not cleared in this class, and is used only for a contains check.
	 */
	ArrayList<String> arrPkgList = new ArrayList<String>();
	String pkg = null;
	String strPhotoPath;
	/**
	 * Names of JavaScript functions supplied by the page (parts 3 and 4 of a gocom_exec prompt).
	 * sCallbackMethod is overwritten by most commands, so only the most recent command's callback
	 * is kept.
	 */
	String sCallbackMethod = null;
	String sCallbackMethodSuceed = null;
	String sCallbackMethodFailed = null;
	protected boolean isWorkPlaceTools;
	String titleString="";
	/**
	 * Static settings from the last capture command. postUrl is the absolute upload address.
	 * maxLength, when set, is divided into the longer picture side to choose a downsampling factor
	 * in onPictureChooseResult and onCameraResult.
	 */
	public static String postUrl = "";
	public static String maxLength = "";
	/**
	 * Result of the last DB_ReadMessageCount query made by the openAppMsgList command.
	 */
	protected int mMessageCount = 0;
	/**
	 * Page titles keyed by URL, filled by onReceivedTitle. onLoadFinished prefers the entry for
	 * the finished URL over the latest title. Hashtable rejects null keys and values, so a put
	 * with a null URL or title throws.
	 */
	private Map<String,String> titleMap = new Hashtable<String,String>();
	private boolean isNeedTransfer = false;
	/**
	 * Set by onLoadFinished and cleared by each refresh; the 15 second check armed in
	 * onLoadStarted reads it.
	 */
	private boolean isLoadFinish = false;
	/**
	 * Text zoom percentage passed to setTextZoom. It starts at 100 and moves in steps of 20
	 * between 40 and 200, through the zoom buttons and handler codes 19801 and 19802.
	 */
	private int defaltSize = 100;//缩放比例
	/**
	 * Reset to 0 whenever a prompt reaches onJavascriptModalDialog. Location results are passed to
	 * the page only while it is at most 1.
	 */
	int count;
	private boolean flag;
	byte[] result = null;
	/**
	 * Builds the view, wires the clients and event listeners, then picks one of three load paths.
	 * Work-place mode posts to mUrl in the background; an empty mUrl loads the portal page;
	 * otherwise mUrl has its placeholders filled and is loaded directly. It ends by showing the
	 * first-run hint or starting the floating service, and by registering the home-key receiver
	 * that onDestroy unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags are read before super.onCreate. isWorkPlaceTools picks the load path below,
		// and isNeedTransfer picks the title-right button and the refresh behaviour.
		isWorkPlaceTools = getIntent().getBooleanExtra(EXTRA_ISWORKPALACE, false);
		isNeedTransfer = getIntent().getBooleanExtra(EXTRA_ISTRANSFER, false);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netappwebview);
		// Each code registered here is answered in onEventRunEnd; a code missing from this list
		// never reaches that method.
		addAndManageEventListener(EventCode.IM_SendMessageSuccess);
		addAndManageEventListener(EventCode.IM_SENDSPORTMSG);//发运动消息成功
		addAndManageEventListener(EventCode.IM_SENDFAILD);//发送消息失败
		addAndManageEventListener(EventCode.SEND_MY_LOCATION);
		addAndManageEventListener(EventCode.GETLOCATION);
		addAndManageEventListener(EventCode.LOCATIONRESULTFORNETAPP);
		addAndManageEventListener(EventCode.IM_Conflict);
		addAndManageEventListener(EventCode.UploadChatPhoto);//上传拍照或图库图片
		addAndManageEventListener(EventCode.UploadChatFile);
		addAndManageEventListener(EventCode.SendEmail_File);//上传文件
		addAndManageEventListener(EventCode.IM_GetGroupMember);
		
		mPackageManager = getPackageManager();
		
		xWalkView = (XWalkView) findViewById(R.id.netAppWebView);
		// Remote debugging of page content is turned on only when the application is built
		// debuggable.
		XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		// Kept in a field because the zoom handlers later change text zoom through it.
		settings = xWalkView.getSettings();	
		settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
		settings.setLoadWithOverviewMode(true);
		// Pages are fetched from the network on each load instead of from cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		xWalkView.setResourceClient(new MyResourceClient(xWalkView));
		xWalkView.setUIClient(new MyUIClient(xWalkView));
		
		viewTitle = (RelativeLayout) findViewById(R.id.viewTitle);
		viewTitleContainer = (RelativeLayout) findViewById(R.id.viewTitleContainer);
		shareViewTitle = findViewById(R.id.shareViewTitle);
		loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
		mViewLoad = (ImageView) findViewById(R.id.netAppViewLoad);
		
		zoomIn = (ImageView) findViewById(R.id.btn_zoom_in);
		zoomOut = (ImageView) findViewById(R.id.btn_zoom_out);
		zoomInRight = (ImageView) findViewById(R.id.btn_zoom_in_right);
		zoomOutRight = (ImageView) findViewById(R.id.btn_zoom_out_right);
		
		// Must run before topReturn is used on the next line, because this call is what assigns
		// topReturn.
		initTopReturnSetting();
		topReturn.setVisibility(View.GONE);
		loadingContainer.setVisibility(View.GONE);
		
		GCApplication.getGoComIMConfig();

		// The login user and password feed the portal URL here and in onBackPressedWeb. The
		// password also feeds the MD5 placeholder in urlToMyUrl.
		GoComIMConfig cc = GCApplication.getGoComIMConfig();
		strUserName = GCApplication.getLocalUser();
		strPwd = cc.getPwd();

		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		if (isWorkPlaceTools){
			topReturn.setVisibility(View.GONE);
			// The POST runs off the main thread and only the load is posted back to it. An empty
			// response leaves the view unloaded.
			new Thread() {
				public void run() {
					super.run();
					final String wpResult = HttpUtils.postHttpParam(mUrl, params);
					runOnUiThread(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(wpResult)) {
								xWalkView.load(wpResult, null);
							}
						}
					});
				};
			}.start();
		}else{
			if(TextUtils.isEmpty(mUrl)){
				if(strUserName != null && strPwd != null){
					if (GCApplication.getAsUrlPrefix().contains("http://null")) {
						mToastManager.show(R.string.toast_network_disconnect);
					} else {
						mUrl = GCApplication.getAsUrlPrefix() + "WebAppWindow.jsp?username="+ strUserName + 
								"&password="+ Base64.encodeToString(strPwd.getBytes(), 0);
						xWalkView.load(mUrl, null);
					}
				}
			}else{
				// If MD5 is unavailable, the exception is only logged and the URL is loaded with
				// its placeholders unchanged.
				try {
					mUrl = urlToMyUrl(mUrl);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			    xWalkView.load(mUrl, null);
			    // Downloads are not saved here; the download URL is handed to any app that can
			    // view it.
			    xWalkView.setDownloadListener(new XWalkDownloadListener(this) {
					
					@Override
					public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
						Uri uri = Uri.parse(s);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
			}
		}
		
		// In transfer mode the title bar gets a "more" image button, otherwise a refresh text
		// button. onTitleRightButtonClicked tells the two apart by checking isNeedTransfer.
		if (isNeedTransfer){
			addImageButtonInTitleRight(R.drawable.img_more_btn);
		}else{
			addButtonInTitleRight(R.string.refresh);
		}
		
		zoomIn.setOnClickListener(this);
		zoomOut.setOnClickListener(this);
		zoomInRight.setOnClickListener(this);
		zoomOutRight.setOnClickListener(this);
		
		final RelativeLayout hintRL = (RelativeLayout) findViewById(R.id.hint_screen_rl);
		final ImageView hintImage = (ImageView) findViewById(R.id.hint_screen_image);
		final TextView hintBnt = (TextView) findViewById(R.id.hint_screen_bnt);
		// The hint overlay is shown only while the stored flag is still 1, and the flag is written
		// as 0 on that first show. In that case the floating service waits until the hint button
		// is pressed; on later starts it is launched at once.
		mOnceStartHint = (Integer) (SharedPreferenceManager.getSPValue("once_hint", "once_hint", 1));
		if (mOnceStartHint == 1){
			hintRL.setVisibility(View.VISIBLE);
			SharedPreferenceManager.putSPValue("once_hint", 0);
		}else{
			Intent intent = new Intent(this,FloatingWebViewService.class);
			((GCApplication)getApplication()).setSpecialHandler(handler);
			startService(intent);
		}
		
		// Spins the hint image from 0 to 90 degrees over 1.2 seconds after a 0.5 second delay,
		// restarting without end until the hint button cancels it.
		final ObjectAnimator anim = ObjectAnimator.ofFloat(hintImage, "rotation", 0f, 90f);
		anim.setDuration(1200);
		anim.setStartDelay(500);
		anim.setRepeatMode(ValueAnimator.RESTART);
		anim.setRepeatCount(ValueAnimator.INFINITE);
		anim.start();
		
		hintBnt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				anim.cancel();
				hintRL.setVisibility(View.GONE);
				//启动悬浮Service,并设置代理handler
				Intent intent = new Intent(NetAppWebViewActivity.this,FloatingWebViewService.class);
				((GCApplication)getApplication()).setSpecialHandler(handler);
				startService(intent);
			}
		});
		//注册消息接受器，接收广播，关闭该Activity操作
		IntentFilter mHomeKeyFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
		// Paired with unregisterReceiver in onDestroy. Because it is registered here rather than
		// in onResume, the receiver stays active while the activity is in the background.
		registerReceiver(mHomeKeyEventReceiver, mHomeKeyFilter); 
	}
	
	/**
	 * 在anchorView下方显示消息弹窗
	 * @param anchorView
	 */
	private void createPopupWinForMsgTitle(View anchorView) {
		// 利用layoutinflater获得View
		View view = View.inflate(this, R.layout.popupwindow_message, null);
		// A focusable drop-down shown under anchorView. A click on either the root area or the
		// group row dismisses it, and the dismiss listener itself does nothing.
		final PopupWindow popupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		View popwinmsgGroupLL = view.findViewById(R.id.popwinmsg_groupll);
		View popupRoot = view.findViewById(R.id.popup_root);
		
		// 设置popupWindow获得焦点
		popupWindow.setFocusable(true);
		// 设置popupWindow之外的地方可以被点击
		popupWindow.setOutsideTouchable(true);
		// 设置popupWindow之外的地方的被点击时触发的动作
		popupRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		// 当设置了popupWindow的 setBackgroundDrawable之后，这个点击监听才能起作用
		popwinmsgGroupLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		// 设置popupWindow是否消失时， onDismiss将会调用
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		// 将popopWindow某一控件的下方展现
		popupWindow.showAsDropDown(anchorView); // 设置popupWindow弹出的位置
	}
	/**
	 * Copy of the stored hint flag; 1 means the hint overlay has not been shown yet.
	 */
	private int mOnceStartHint = 1;
	
	/**
	 * Binds the two mirrored corner control groups and routes every control to onClick; the whole
	 * group starts hidden.
	 */
	private void initTopReturnSetting() {
		topreturnLeftReturn = (ImageView) findViewById(R.id.topreturn_left_return);
		topreturnLeftChange=(ImageView) findViewById(R.id.topreturn_left_change);
		topreturnLeftClose=(ImageView) findViewById(R.id.topreturn_left_close);
		topreturnLeft=(LinearLayout) findViewById(R.id.topreturn_left);
		
		topreturnRightClose=(ImageView) findViewById(R.id.topreturn_right_close);
		topreturnRightChange=(ImageView) findViewById(R.id.topreturn_right_change);
		topreturnRightReturn=(ImageView) findViewById(R.id.topreturn_right_return);
		topreturnRight=(LinearLayout) findViewById(R.id.topreturn_right);
		topReturn=(RelativeLayout) findViewById(R.id.topreturn);
		
		topreturnLeftReturn.setOnClickListener(this);
		topreturnLeftChange.setOnClickListener(this);
		topreturnLeftClose.setOnClickListener(this);
		
		topreturnRightClose.setOnClickListener(this);
		topreturnRightChange.setOnClickListener(this);
		topreturnRightReturn.setOnClickListener(this);
		topReturn.setVisibility(View.GONE);
	}
	
	/**
	 * Dispatches the corner controls. The return buttons toggle their side's extra controls and
	 * zoom buttons, the change buttons move the group to the other side, close finishes, and the
	 * four zoom buttons change text zoom in steps of 20. Example: from 180 a zoom-in gives 200,
	 * which is clamped and shows the largest-size icon on both sides. From 60 a zoom-out gives 40
	 * and shows the smallest-size icon.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topreturn_left_return:
			// The close button's visibility is the toggle state: hidden means collapsed, so this
			// tap expands the group.
			if (topreturnLeftClose.getVisibility()!=View.VISIBLE){
				topreturnLeftChange.setVisibility(View.VISIBLE);
				topreturnLeftClose.setVisibility(View.VISIBLE);
				zoomIn.setVisibility(View.VISIBLE);
				zoomOut.setVisibility(View.VISIBLE);
			}else{
				topreturnLeftChange.setVisibility(View.GONE);
				topreturnLeftClose.setVisibility(View.GONE);
				zoomIn.setVisibility(View.GONE);
				zoomOut.setVisibility(View.GONE);
			}
			break;
		case R.id.topreturn_right_close:
			finish();;
			break;
		case R.id.topreturn_right_change:
			changeButtonToLeft();
			break;
		case R.id.topreturn_left_change:
			changeButtonToRight();
			break;
		case R.id.topreturn_left_close:
			finish();
			break;
		case R.id.topreturn_right_return:
			if (topreturnRightClose.getVisibility() !=View.VISIBLE){
				topreturnRightChange.setVisibility(View.VISIBLE);
				topreturnRightClose.setVisibility(View.VISIBLE);
				zoomInRight.setVisibility(View.VISIBLE);
				zoomOutRight.setVisibility(View.VISIBLE);
			}else{
				topreturnRightChange.setVisibility(View.GONE);
				topreturnRightClose.setVisibility(View.GONE);
				zoomInRight.setVisibility(View.GONE);
				zoomOutRight.setVisibility(View.GONE);
			}
			break;
		// The left and right zoom buttons share defaltSize, so both sides act on one zoom level.
		case R.id.btn_zoom_in:
			defaltSize+=20;
			
			// Any in-range value restores the normal icons on all four buttons, which undoes a
			// largest-size or smallest-size icon set earlier.
			if (defaltSize>=200){
				defaltSize=200;
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
			}else{
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			settings.setTextZoom(defaltSize);
			break;
		case R.id.btn_zoom_out:
			defaltSize-=20;
			
			if (defaltSize<=40){
				defaltSize=40;
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
			}else{
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			
			settings.setTextZoom(defaltSize);
			
			break;
		case R.id.btn_zoom_in_right:
			defaltSize+=20;
			
			if (defaltSize>=200){
				defaltSize=200;
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
			}else{
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			
			settings.setTextZoom(defaltSize);
			break;
		case R.id.btn_zoom_out_right:
			defaltSize-=20;
			
			if (defaltSize<=40){
				defaltSize=40;
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
			}else{
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			
			settings.setTextZoom(defaltSize);
			break;
		default:
			break;
		}
		
	}
	
	private XWalkSettings settings;
	
	/**
	 * INVISIBLE keeps the hidden group's layout space, unlike GONE.
	 */
	private void changeButtonToLeft() {
		topreturnLeft.setVisibility(View.VISIBLE);
		topreturnRight.setVisibility(View.INVISIBLE);
	}
	
	private void changeButtonToRight() {
		topreturnLeft.setVisibility(View.INVISIBLE);
		topreturnRight.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Substitutes two placeholders. "%gcusername%" becomes the stored "user_encrypt" value, or
	 * empty if none. "%gcmd5password%" becomes the lowercase hex MD5 of strPwd; a null password
	 * adds no input, so the digest of empty input is used. Example of the hex step: byte -1
	 * becomes 255 and then "ff", and byte 10 becomes "0a", giving 32 characters for the 16-byte
	 * digest.
	 */
	private String urlToMyUrl(String url) throws NoSuchAlgorithmException {

		String uid = (String) SharedPreferenceManager.getSPValue("user_encrypt",
				"user", "");
		String s = url.replace("%gcusername%", uid);
		MessageDigest md = MessageDigest.getInstance("MD5"); // 生成一个MD5加密计算摘要
		if (strPwd != null)
			md.update(strPwd.getBytes());
		byte[] b = md.digest();// 计算得到md5摘要
		StringBuffer buf = new StringBuffer("");
		for ( int offset = 0 ; offset < b.length; offset++) {
			int i = b[offset];
			// Java bytes are signed, so negative values are shifted into 0..255 before formatting.
			if (i < 0)
				i += 256;
			// Pads single-digit values so each byte yields exactly two characters.
			if (i < 16)
				buf.append("0");
			buf.append(Integer.toHexString(i));
		}
		return s.replace("%gcmd5password%", buf.toString());
	}
	
	protected void onStop() {
		super.onStop();
	};
	
	/**
	 * Tears down the view first, then clears the static extension map, dismisses the location
	 * dialog and drops cached titles. It then detaches the handler from the application, notifies
	 * mFinishAction and unregisters the home-key receiver registered in onCreate.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (xWalkView != null) {
			xWalkView.stopLoading();
			xWalkView.onDestroy();
			leakMapReset();
		}else{
			xWalkView =  (XWalkView) findViewById(R.id.netAppWebView);
			xWalkView.onDestroy();
			leakMapReset();
		}
		
		if(locationDialog != null){
			locationDialog.dismiss();
		}
		titleMap.clear();
		((GCApplication)getApplication()).setSpecialHandler(null);
		
		if (mFinishAction != null){
			mFinishAction.onFinish();
		}
		
		unregisterReceiver(mHomeKeyEventReceiver); 
	};
	
	/**
	 * Static, so the action is shared by all instances and runs on each instance's onDestroy.
	 */
	public static void setOnFinishAction(FinishAction finishAction){
		mFinishAction = finishAction;
	}
	
	/**
	 * Reaches the private static map "sBuiltinExtensions" of BuiltinXWalkExtensions by reflection
	 * and empties it. If the field is not found, nothing happens. Only IllegalAccessException is
	 * caught, so a field holding another type fails the cast with an exception.
	 */
	public static void leakMapReset(){
        try {  
            Class<BuiltinXWalkExtensions> clazz =  BuiltinXWalkExtensions.class;  
            Field field[] = clazz.getDeclaredFields();  
            Field f = null;  
            for (int i = 0; i < field.length; i++) {  
                Field field2 = field[i];  
                if (field2.getName().equals("sBuiltinExtensions")) {  
                    f = field2;  
                }  
            }  
            if (f != null) {  
                f.setAccessible(true);  
                HashMap<String, String> map = (HashMap<String, String>) f.get(null);  
                map.clear(); 
            }   
        } catch (IllegalAccessException e) {   
            e.printStackTrace();  
        }  
    } 
	
	/**
	 * Request codes for onActivityResult and message codes for the handler share one numbering.
	 * GETLOCTIONFAILD, GETLOCTION and TRANSFER are handler codes, while SCANRESULT,
	 * CAMERA_WITH_DATA, CHOOSE_USER, RADIO and the two file chooser codes are request codes.
	 */
	public static final int SCANRESULT = 2;
	public static final int CAMERA_WITH_DATA = 3;
	public static final int PHOTO_PICKED_WITH_DATA = 4;
	/**
	 * Timer for the getLocation timeout, cancelled by its own task or by a valid location result.
	 */
	Timer mTimer;
	public static final int CHOOSE_USER=5;
	public static final int GETLOCTIONFAILD = 6;
	public static final int GETLOCTION = 7;
	public static final int RADIO = 8;
	public static final int TRANSFER = 9;
	public static final int FILECHOOSER_RESULTCODE = 10;
    public static final int H5_FILECHOOSER_RESULTCODE = 11;
    /**
     * Pending callback from the page's file input. onActivityResult answers it once and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
	/**
	 * True from a selectUsers command until its answer is sent. While true, onEventRunEnd skips
	 * the generic photo-upload reply so that reply does not reach the picker's callback.
	 */
	private boolean isChooseUser = false;
	/**
	 * Uploads one chosen file, but only while the IM connection is up; offline, nothing is
	 * uploaded and the page gets no reply. Before uploading, it maps the message's file path to a
	 * type label (1 office, 2 pdf, 3 pic, 4 media, 5 other), which the SendEmail_File branch of
	 * onEventRunEnd reports back. Other type values get no label.
	 */
	public void uploadFile(FileItem fileItem,XMessage m){
		
		if (GCApplication.isIMConnectionSuccess()) {// 是否在线状态
			
			if (fileItem.getFileType() == 1) {
				mMapPathtoType.put(m.getFilePath(),"office");
			} else if (fileItem.getFileType() == 2) {
				mMapPathtoType.put(m.getFilePath(),"pdf");
			} else if (fileItem.getFileType() == 3) {
				mMapPathtoType.put(m.getFilePath(),"pic");
			} else if (fileItem.getFileType() == 4) {
				mMapPathtoType.put(m.getFilePath(),"media");
			} else if (fileItem.getFileType() == 5) {
				mMapPathtoType.put(m.getFilePath(),"other");
			}

			FileMessageUploadProcessor.getInstance()
					.requestUpload(m);
		}
		
	}
	
	/**
	 * Both orientation cases are empty, so only the superclass reacts to the change.
	 */
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			
			break;
		default:
			break;
		}
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * Routes results by request code, answering the page through the callback name stored when the
	 * request was made. Every result except the H5 file chooser one also reaches
	 * xWalkView.onActivityResult at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == FILECHOOSER_RESULTCODE ) {
			if (intent != null) {
				// Labels from an earlier batch are dropped before the new files are queued.
				mMapPathtoType.clear();
				
				ArrayList<FileItem> fileItems =(ArrayList<FileItem>)intent.getSerializableExtra("choose_file_items");
				if (fileItems == null || fileItems.size() == 0) {
					return;
				}
					
				// Each file becomes a TYPE_FILE message whose tag name is the file's MD5 plus its
				// extension. Pictures (type 3) without an extension get ".jpg" and media (type 4)
				// get ".mp4". Other types keep the plain name and a bare MD5 tag. Example: "clip"
				// of type 4 shows as "clip.mp4" with tag "<md5>.mp4", while "a.pdf" of type 2 gets
				// the tag "<md5>". lastIndexOf(".") > 0 treats a name that only begins with a dot
				// as having no extension.
				for (FileItem fileItem : fileItems) {
					
					GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_FILE);
					if (fileItem.getFileType() == 3) {
						
						if (fileItem.getName().lastIndexOf(".") > 0) {
							m.setDisplayName(fileItem.getName());
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								String fileTagName = Encrypter.getFileMD5(file)
										+ "."
										+ fileItem.getName().substring(fileItem.getName().lastIndexOf(".")+1);
								m.setFileTagName(fileTagName);
							}
						} else {
							m.setDisplayName(fileItem.getName() + ".jpg");
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								
								m.setFileTagName(Encrypter.getFileMD5(file)+ ".jpg");
							}
						}
					} else if (fileItem.getFileType() == 4) {
						
						if (fileItem.getName().lastIndexOf(".") > 0) {
							m.setDisplayName(fileItem.getName());
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								
								m.setFileTagName(Encrypter.getFileMD5(file)
										+ "."
										+ fileItem.getName().substring(fileItem.getName().lastIndexOf(".")+1));
							}
						} else {
							m.setDisplayName(fileItem.getName() + ".mp4");
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								
								m.setFileTagName(Encrypter.getFileMD5(file) + ".mp4");
							}
						}
						
					} else {
						m.setDisplayName(fileItem.getName());
						File file = new File(fileItem.getPath());
						if (file.exists()) {
							m.setFileTagName(Encrypter.getFileMD5(file));
						}
					}
					// The fixed user id and the copy into the message's file path come before
					// uploadFile, which keys its type label on that same path.
					m.setUserId("Mail");
					m.setFileSize(fileItem.getFileSize());

					FileHelper.copyFile(m.getFilePath(), fileItem.getPath());

					uploadFile(fileItem,(XMessage) m);
				}
			}

		}else if (requestCode == H5_FILECHOOSER_RESULTCODE) {
	        if (null != mUploadMessage) {
		        Uri result = intent == null || resultCode != RESULT_OK ? null
		                : intent.getData();
		        mUploadMessage.onReceiveValue(result);
		        mUploadMessage = null;
	        }
	        return;

	    } else if (requestCode == SCANRESULT) {
			if (intent != null && intent.getExtras() != null) {
				String scanResultStr = intent.getExtras().getString("scan_str");
				// The scanned text passes through WebViewActivity.escapeJs before it is placed
				// inside the quoted callback argument.
				xWalkView.load("javascript:" + sCallbackMethod + "('" + WebViewActivity.escapeJs(scanResultStr) + "')", null);
			}
		} else if (requestCode == CAMERA_WITH_DATA) {// 照相	
			Bitmap bp = (Bitmap) intent.getParcelableExtra("data");
			if (bp != null) {
			}
		} else if (requestCode == CHOOSE_USER) {
			if (intent == null)
				return;
			ArrayList<String> names = intent.getStringArrayListExtra("names");
			ArrayList<String> ids = intent.getStringArrayListExtra("ids");
			intent.getStringArrayListExtra("groupIds");
			ArrayList<String> grpids = intent.getStringArrayListExtra("grpids");
			ArrayList<String> grpnames = intent.getStringArrayListExtra("grpnames");
			ArrayList<String> appids = intent.getStringArrayListExtra("appids");
			ArrayList<String> appnames = intent.getStringArrayListExtra("appnames");
			StringBuilder sbJson = new StringBuilder();
			StringBuilder sbJsonGrp = new StringBuilder();
			StringBuilder sbJsonApp = new StringBuilder();
			if ((ids == null || ids.size() == 0) &&
					(grpids == null || grpids.size() == 0) && 
					(appids == null || appids.size() == 0)){
				return;
			}
			if (ids != null && ids.size() > 0){
				for (int i = 0;i < ids.size() ; i++) {
					sbJson.append("{userId:'" + ids.get(i) + "',username:'" + names.get(i) + "'},");
				}
			}
			
			if (grpids != null && grpids.size() > 0) {
				for (int i = 0;i < grpids.size() ; i++) {
					sbJsonGrp.append("{grpid:'" + grpids.get(i) + "',grpname:'" + grpnames.get(i) + "'},");
				}
			}
			
			if (appids != null && appids.size() > 0){
				for (int i = 0;i < appids.size() ; i++) {
					sbJsonApp.append("{appid:'" + appids.get(i) + "',appname:'" + appnames.get(i) + "'},");
				}
			}
			
			// Each loop leaves a trailing comma, which is removed here so the arrays parse.
			if (!TextUtils.isEmpty(sbJson) && sbJson.lastIndexOf(",") == sbJson.length()-1){
				sbJson  = sbJson.replace(sbJson.length()-1, sbJson.length(), "");
			}
			if (!TextUtils.isEmpty(sbJsonGrp) && sbJsonGrp.lastIndexOf(",") == sbJsonGrp.length()-1){
				sbJsonGrp = sbJsonGrp.replace(sbJsonGrp.length()-1, sbJsonGrp.length(), "");
			}
			if (!TextUtils.isEmpty(sbJsonApp) && sbJsonApp.lastIndexOf(",") == sbJsonApp.length()-1){
				sbJsonApp = sbJsonApp.replace(sbJsonApp.length()-1, sbJsonApp.length(), "");
			}
			String strtemp;
			// Groups without apps add a groups array; any apps add both a groups and an apps
			// array; otherwise only users are sent.
			if (!TextUtils.isEmpty(sbJsonGrp) && TextUtils.isEmpty(sbJsonApp)){
				strtemp = "{users:["+sbJson.toString()+"],groups:["+sbJsonGrp.toString()+"]}";
			}else if (!TextUtils.isEmpty(sbJsonApp)){
				strtemp = "{users:["+sbJson.toString()+"],groups:["+sbJsonGrp.toString()+"],apps:["+sbJsonApp.toString()+"]}";
			}else{
				strtemp = "{users:["+sbJson.toString()+"]}";
			}
			// eval turns the literal into an object before the callback receives it. isChooseUser
			// is cleared only on this path.
			xWalkView.load("javascript:"+sCallbackMethod+"(eval("+strtemp+"))", null);
			isChooseUser = false;
		} else if (requestCode == RADIO) {
			// Single-choice result. A missing id or name concatenates as the text "null", and the
			// check below then skips the callback.
			if (intent == null)
				return;
			String id = intent.getStringExtra("radioid");
			String name = intent.getStringExtra("radioname");

			StringBuilder sbJson = new StringBuilder();
			sbJson.append("{userId:'" + id + "',username:'" + name + "'},");
			String strtemp = "{users:["+sbJson.toString()+"]}";
			if (!strtemp.contains("null")){
				xWalkView.load("javascript:"+sCallbackMethod+"(eval("+strtemp+"))", null);
			}
		}
		//解决拍照,转换为H5的File的上传
		if (xWalkView != null)
    		xWalkView.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Opens a page in a new instance of this activity; an empty URL does nothing.
	 */
	public static void launch(Activity activity, String strTitle, String strUrl) {
		if (!TextUtils.isEmpty(strUrl)) {
			Intent intent = new Intent(activity, NetAppWebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, strTitle);
			intent.putExtra(EXTRA_URL, strUrl);
			activity.startActivity(intent);
		}

	}
	
	public static void launch(Activity activity, String strTitle, String strUrl, boolean transfer) {

		if (!TextUtils.isEmpty(strUrl)) {
			Intent intent = new Intent(activity, NetAppWebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, strTitle);
			intent.putExtra(EXTRA_URL, strUrl);
			intent.putExtra(EXTRA_ISTRANSFER, transfer);
			activity.startActivity(intent);
		}
	}
	//用于工作台webview
	public static void launch(Activity activity, String strTitle, String strUrl, boolean isWorkPlaceTools, Map<String, String> params) {

		if (!TextUtils.isEmpty(strUrl)) {
			Intent intent = new Intent(activity, NetAppWebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, strTitle);
			intent.putExtra(EXTRA_URL, strUrl);
			intent.putExtra(EXTRA_ISWORKPALACE, isWorkPlaceTools);
			if (params != null){
				Bundle bundle=new Bundle(); 
				bundle.putSerializable(EXTRA_PARAMS, (Serializable) params);
				intent.putExtras(bundle);
			}
			activity.startActivity(intent);
		}
	}
	
	/**
	 * The group id is stored under EXTRA_MYID, which the sendGroupInfoMsg command compares with
	 * the page's guid before sending.
	 */
	public static void launchForSport(Activity activity, String strTitle, String strUrl,String groupId,String userId) {
		if (!TextUtils.isEmpty(strUrl)) {
			Intent intent = new Intent(activity, NetAppWebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, strTitle);
			intent.putExtra(EXTRA_URL, strUrl);
			intent.putExtra(EXTRA_MYID,groupId);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Runs on the main thread. Codes 19800 and 19804 finish the page, and 19801 and 19802 zoom the
	 * text like the zoom buttons but also tell mOnFloatingUIChanged the new state. Code 19803
	 * reloads much like onTitleRightButtonClicked without its transfer branch. The remaining codes
	 * come from this class: location timeout, location dialog and transfer.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 19800:
				finish();
				break;
				
			// Example: at 180, code 19801 gives 200, clamps there and reports 2; at 100 it gives
			// 120 and reports 0.
			case 19801:
				defaltSize+=20;
				if (defaltSize >= 200) {
					defaltSize=200;
					zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
					zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
					if (mOnFloatingUIChanged != null)
						mOnFloatingUIChanged.onUiChanged(2);
				}else{
					zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
					zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
					zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
					zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
					if (mOnFloatingUIChanged != null)
						mOnFloatingUIChanged.onUiChanged(0);
				}
				settings.setTextZoom(defaltSize);
				
				break;
				
			case 19802:
				defaltSize-=20;
				if (defaltSize <= 40) {
					defaltSize=40;
					zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
					zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
					if (mOnFloatingUIChanged != null)
						mOnFloatingUIChanged.onUiChanged(1);
				}else{
					zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
					zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
					zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
					zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
					if (mOnFloatingUIChanged != null)
						mOnFloatingUIChanged.onUiChanged(0);
				}
				
				settings.setTextZoom(defaltSize);
				
				break;
				
			// Resets the load flags so onLoadStarted arms a fresh timeout. It then posts again in
			// work-place mode, reloads the current page when mUrl is empty, or loads mUrl with its
			// placeholders filled. Nothing loads while the network is down.
			case 19803:
				isPbShow = true;
				isLoadFinish = false;
				if (isWorkPlaceTools){
					new Thread() {
						public void run() {
							super.run();
							final String wpResult = HttpUtils.postHttpParam(mUrl, params);
							runOnUiThread(new Runnable() {
								public void run() {
									if (!TextUtils.isEmpty(wpResult)) {
										xWalkView.load(wpResult, null);
									}
								}
							});
						};
					}.start();
				}else{
					if (SystemUtils.isNetworkAvailable(NetAppWebViewActivity.this)) {
						if(TextUtils.isEmpty(mUrl)){
							xWalkView.reload(0);
						}else{
							try {
								mUrl = urlToMyUrl(mUrl);
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							}
							xWalkView.load(mUrl, null);
						}
						
					} else {
						mToastManager.show(R.string.toast_network_disconnect);
					}
				}
				
				break;
				
			case 19804:
				finish();
				break;
			// Posted by the getLocation timer 6 seconds after the request, unless a valid location
			// cancels the timer first.
			case GETLOCTIONFAILD:              
				xWalkView.load("javascript:"+ sCallbackMethod + "('get loction faild')", null);
				break;
			// Shows the location dialog at the bottom, 25 dp above the edge, without dimming the
			// page; touching outside cannot close it.
			case GETLOCTION:
				locationDialog=new LocationDialog(NetAppWebViewActivity.this, R.style.location_dialog_style);
				Window window = locationDialog.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setGravity(Gravity.BOTTOM);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.x = 0;
		        lp.y = SystemUtils.dipToPixel(GCApplication.getApp().getApplicationContext(),25);
				window.setAttributes(lp);
				
				locationDialog.setCanceledOnTouchOutside(false);
				locationDialog.show();
				break;
			// Finishes this page, marks the stored state as forwarding, and opens the recent-user
			// picker with mChooseType.
			case TRANSFER:
				finish();
				SharedPreferenceManager.putSPValue("intransit_encrypt", "intransit");//更新状态为转发
				RecentUserActivity.launchForResult(NetAppWebViewActivity.this, true, mChooseType);
				break;
			}
		}
	};
	/**
	 * Mode passed to RecentUserActivity in the transfer flow.
	 */
	private int mChooseType = 1;//选择用户的方式
	public static final int MENUID_PHOTO_CAMERA = 1;
	public static final int MENUID_PHOTO_FILE = 2;
	/**
	 * Maps a message file path to its type label. uploadFile fills it, and an entry is removed
	 * once its SendEmail_File result has been reported.
	 */
	private HashMap<String, String> mMapPathtoType = new HashMap<String, String>();
	class MyUIClient extends XWalkUIClient {
		 
		 MyUIClient(XWalkView view) {
             super(view);
		 }

		/**
		 * Caches each title under the view's current URL and keeps the latest title for
		 * onLoadFinished.
		 */
		@Override
		public void onReceivedTitle(XWalkView view, String title) {
			super.onReceivedTitle(view, title);
			titleMap.put(view.getUrl(), title);
			titleString = title;
			
		}
		
		/**
		 * Stores the page's upload callback and opens a system chooser for any openable content;
		 * the pick comes back under H5_FILECHOOSER_RESULTCODE. A second chooser opened before the
		 * first returns replaces the stored callback.
		 */
		@Override 
        public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType,String capture) {
            mUploadMessage = uploadFile;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i,"File Browser"), H5_FILECHOOSER_RESULTCODE);
        }
		
		/**
		 * Handles the bridge. A prompt default of the form gocom_exec###command###Base64
		 * JSON###callback###second callback is consumed here; any other dialog gets the default
		 * handling. Example: gocom_exec###showInfo###<Base64 of {"userId":"u1"}>###cb opens
		 * DetailUserActivity for u1. The prompt is confirmed before the command runs, so the
		 * page's prompt call returns at once and any answer arrives later through a "javascript:"
		 * load.
		 */
		@Override
		public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type,
				String url, String message, String defaultValue,
				XWalkJavascriptResult result) {
			count = 0;
			boolean handled = false;
			if (defaultValue.startsWith("gocom_exec")) {
				// Every command needs at least three parts. Commands that reply read part 3, and
				// some read part 4 for a failure or fallback reply.
				final String[] strCallbackMethod = defaultValue.split("###");
				byte[] bUrl = Base64.decode(strCallbackMethod[2], Base64.DEFAULT);
				result.confirm();
				if (strCallbackMethod[1].equals("chatWithUser")) {
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("userId")) {
							String uid = myObject.getString("userId");
							SingleChatActivity.launch(NetAppWebViewActivity.this, uid, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else if (strCallbackMethod[1].equals("getLocation")) {
					sCallbackMethod = strCallbackMethod[3];
					mTimer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							mTimer.cancel();
							handler.sendEmptyMessage(GETLOCTIONFAILD);
						}
					};
					mTimer.schedule(task, 6000);
					handler.sendEmptyMessage(GETLOCTION);
				}else if (strCallbackMethod[1].equals("openWindow")) {
					try {
						URL oldUrl = new URL(url);
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("url")) {
							if (mFinishAction != null){
								mFinishAction.onFinish();
							}
							String newUrl = myObject.getString("url");
							newUrl = new URL(oldUrl,newUrl).toString();
							NetAppWebViewActivity.launch(NetAppWebViewActivity.this, "", newUrl);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					
				} else if (strCallbackMethod[1].equals("showInfo")) {
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("userId")) {
							String uid = myObject.getString("userId");
							DetailUserActivity.launch(NetAppWebViewActivity.this, uid, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else if (strCallbackMethod[1].equals("selectUsers")) {
					sCallbackMethod = strCallbackMethod[3];
					isChooseUser = true;
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						Gson gson = new Gson();
						selectorJsModel = gson.fromJson(new String(bUrl), SelectorJsModel.class);
						if (myObject.has("selType")) {
							parseSelectedUsers(myObject);
							parseSelectedGrp(myObject);
							parseSelectedApp(myObject);
							parseBanUsers(myObject);
							if (selectorJsModel.getSelType().equals("0")){
								ISRADIO = 1;
								RecentUserActivity.launchForResult(NetAppWebViewActivity.this, true,
										CHOOSE_USER,true,1);
							}else{
								RecentUserActivity.launchForResult(NetAppWebViewActivity.this, true, CHOOSE_USER,true,2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else if (strCallbackMethod[1].equals("capture")) {
					sCallbackMethod = strCallbackMethod[3];
					JSONObject myObject = null;
					try {
						myObject = new JSONObject(new String(bUrl));
						if (myObject.has("posturl")) {
							postUrl = myObject.getString("posturl");
							if (!postUrl.contains("http")) {
								String urlString = postUrl.substring(1, postUrl.length());
								postUrl = url.substring(0, url.lastIndexOf("/") + 1) + urlString;
							}
						}
						if (myObject.has("maxlength")) {
							maxLength = myObject.getString("maxlength");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String typeCamera = "";
					if (myObject.has("type")) {
						try {
							typeCamera =  myObject.getString("type");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					if (typeCamera.equals("0")) {
						createDialog().show();
					}else if (typeCamera.equals("1")) {
						launchCamera(false);
					}else if (typeCamera.equals("2")) {
						launchPictureChoose(false);
					}else {
						createDialog().show();
					}
				
				} else if (strCallbackMethod[1].equals("tdcode")) {
					sCallbackMethod = strCallbackMethod[3];
					for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(i, info);
						if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
							Intent in = new Intent(NetAppWebViewActivity.this,CaptureActivity.class);
							startActivityForResult(in, SCANRESULT);
							break;
						}
					}
				}else if (strCallbackMethod[1].equals("launchApp")) {
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("app")) {
							String info = myObject.getString("app");
							if (info!=null&&info.indexOf("://")>0) {
								Uri uri = Uri.parse(myObject.getString("app"));
								PackageManager packageManager = getPackageManager();
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
								boolean isValid = !list.isEmpty();
								if (isValid) {
									startActivity(intent);
								} else {
									if (strCallbackMethod.length>=5) {
										if (strCallbackMethod[4]!=null) {
											xWalkView.load("javascript:"+strCallbackMethod[4]+"('no activity deal scheme')", null);
										}
									}
								}
							} else {
								Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
								mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								mAllApps = mPackageManager.queryIntentActivities(mainIntent, 0);
								int i = 0;
								while (i < mAllApps.size()) {
									ResolveInfo res = mAllApps.get(i);
									pkg = res.activityInfo.packageName;
									arrPkgList.add(pkg);
									i++;
								}
								if (arrPkgList.contains(info)) {
									Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(info);
									LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(LaunchIntent);
								} else {
									xWalkView.load("javascript:"+strCallbackMethod[4]+"('"+info+"')", null);
								}
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				} else if (strCallbackMethod[1].equals("sendInfoMsg")) {
					try {
						sCallbackMethodSuceed = strCallbackMethod[3];
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("receivers") && myObject.has("sourceId") && myObject.has("source")
								&& myObject.has("title") && myObject.has("subject") && myObject.has("url")
								&& myObject.has("iconUrl")) {
							
							String infoReceivers = myObject.getString("receivers");
							String infoSourceId = myObject.getString("sourceId");
							String infoSource =  myObject.getString("source");
							String infoTitle = myObject.getString("title");
							String infoSubject = myObject.getString("subject");
							String infoUrl = myObject.getString("url");
							String infoIconUrl = myObject.getString("iconUrl");
							onSendInformation1(infoTitle, infoSubject, infoUrl, infoIconUrl, infoSourceId,
									infoSource, "", infoReceivers);
						}
					} catch (JSONException e2) {
						e2.getMessage();
					}
				} else if (strCallbackMethod[1].equals("openAppMsgList")) {
					Intent intent = new Intent(NetAppWebViewActivity.this, BusinessChatActivity.class);
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("appId")) {
							String appId = myObject.getString("appId");
							if (!TextUtils.isEmpty(appId)) {
								DBReadMessageCountParam param = new DBReadMessageCountParam(0, appId,
										getIntent().getStringExtra(EXTRA_NAME));
								AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadMessageCount, param);
								mMessageCount = param.mReturnCount;
								if (mMessageCount > 0) {
									intent.putExtra("id", appId);
									intent.putExtra("name", param.mName);
									startActivity(intent);
								}else{
									xWalkView.load("javascript:"+strCallbackMethod[4]+"('')", null);
								}
							}else{
								xWalkView.load("javascript:"+strCallbackMethod[4]+"('')", null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (strCallbackMethod[1].equals("getAppUUID")) {
					String uIDString = SystemUtils.getUDIDNum(GCApplication.getInstance());
					if (TextUtils.isEmpty(uIDString)) {
						xWalkView.load("javascript:"+strCallbackMethod[4]+"('没有获取到设备标识')", null);
					} else {
						xWalkView.load("javascript:"+strCallbackMethod[3]+"('"+uIDString+"')", null);
					}
				} else if (strCallbackMethod[1].equals("startLogin")) {
					String user = null;
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("port")) {
							myObject.getString("port");
						}
						if (myObject.has("user")) {
							user = myObject.getString("user");
							user.substring(user.lastIndexOf("@") + 1);
						}
						if (myObject.has("ip")) {
							myObject.getString("ip");
						}

						if (myObject.has("smartid")) {
							String smartid = myObject.getString("smartid");
							String smartIdResouce = CharactorUtils.decodeSmartId("<SMART_ID_KEY>","<SMART_ID_VECTOR>",smartid);
							String[] splits = smartIdResouce.split("/-/");
							user=splits[0];
							if (splits.length>2){
								SharedPreferenceManager.putSPValue("user_encrypt", user);//储存用户名
							}
						}
						LoginActivity.launchFromResetPassWord(NetAppWebViewActivity.this,user);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				
				} else if (strCallbackMethod[1].equals("sendGroupInfoMsg")) {
					sCallbackMethodSuceed =strCallbackMethod[3];
					sCallbackMethodFailed=strCallbackMethod[4];
					String guid = null;
					String title = null;
					String body = null;
					String sportUrl = null;
					String sourceid = null;
					String source = null;
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("guid")) {
							guid = myObject.getString("guid");
						}
						if (myObject.has("title")) {
							title = myObject.getString("title");
						}
						if (myObject.has("body")) {
							body = myObject.getString("body");
						}
						if (myObject.has("url")) {
							sportUrl = myObject.getString("url");
						}
						if (myObject.has("srcid")) {
							sourceid =  myObject.getString("srcid");
						}
						if (myObject.has("srcname")) {
							source =  myObject.getString("srcname");
						}
						String myID = getIntent().getStringExtra(EXTRA_MYID);
						if (guid.equals(myID)){
							AndroidEventManager.getInstance().pushEvent(EventCode.IM_SENDSPORTMSG,title,
									body,sportUrl,sourceid,source);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("closeWebWindow")) {
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("cmd")){
							String cmd = myObject.getString("cmd");
							if (("closeWebWindow").equals(cmd)){
								finish();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("closeWindow")) {
					finish();
				} else if (strCallbackMethod[1].equals("maxWindow")) {
					viewTitle.setVisibility(View.GONE);
					Rect rectangle = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
					int statusBarHeight = rectangle.top;
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
					shareViewTitle.setLayoutParams(params);
					shareViewTitle.setVisibility(View.VISIBLE);
					topReturn.setVisibility(View.GONE);
					xWalkView.evaluateJavascript("javascript:"+strCallbackMethod[3]+"('success')",new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							
						}
					});
				} else if (strCallbackMethod[1].equals("getSmartKeys")) {
					String keyBase64=Base64.encodeToString("<SMART_ID_KEY>".getBytes(),0);
					String vectorBase64=Base64.encodeToString("<SMART_ID_VECTOR>".getBytes(),0);
					JSONObject jsonString=new JSONObject();
					try {
						jsonString.put("key", keyBase64);
						jsonString.put("vector", vectorBase64);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					xWalkView.evaluateJavascript("javascript:"+strCallbackMethod[3]+"(eval("+jsonString.toString()+"))",new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							
						}
					});
					for (int i=0;i<strCallbackMethod.length;i++) {
						String tag=strCallbackMethod[i];
						
					}
				
				}else if (strCallbackMethod[1].equals("uploadFile")) {
					sCallbackMethod = strCallbackMethod[3];
						try {
							ChooseFileActivity.launchForResult(NetAppWebViewActivity.this, FILECHOOSER_RESULTCODE);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}else if (strCallbackMethod[1].equals("getWifiSSIDs")) {
					sCallbackMethod = strCallbackMethod[3];
					StringBuilder sbJson = new StringBuilder();
				   try {
					   if (!TextUtils.isEmpty(NetWorkUtil.getWifiSsid(NetAppWebViewActivity.this))){
						   sbJson.append("{ssid:'" + NetWorkUtil.getWifiSsid(NetAppWebViewActivity.this) + "',bssid:'" + NetWorkUtil.getWifiBssid(NetAppWebViewActivity.this) + "'}");
								xWalkView.load("javascript:"+sCallbackMethod+"(eval("+sbJson.toString()+"))", null);
				   }else{
						xWalkView.load("javascript:"+strCallbackMethod[4]+"('')", null);
				   }
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
				}else if (strCallbackMethod[1].equals("getNetworkStatus")) {
					sCallbackMethod = strCallbackMethod[3];
					try {
						String netWorkStatus = NetWorkUtil.getCurrentNetworkType(NetAppWebViewActivity.this);
						xWalkView.load("javascript:"+strCallbackMethod[3]+"('"+netWorkStatus+"')", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Every gocom_exec prompt counts as handled, including unknown commands, so none
				// of them reaches the default prompt dialog.
				handled = true;
			} else {
				handled = super.onJavascriptModalDialog(view, type, url,message, defaultValue, result);
			}

			return handled;
		}

		
		
	}
	
	
	LocationDialog locationDialog;

	/**
	 * Sends a TYPE_INFO card message to id, after first finishing any open BusinessChatActivity.
	 * Null fields become empty strings, and description, sourceid, source and memo are stored as
	 * successive extra strings after the title. The message is saved synchronously before the
	 * recent-chat update and the send are queued.
	 */
	public void onSendInformation1(String title,String description,String url,String thumb,String sourceid,
			String source,String memo,String id) {
		if (BusinessChatActivity.sInstance != null){
			BusinessChatActivity.sInstance.finish();
		}
		GCMessage message = new GCMessage(XMessage.buildMessageId(),XMessage.TYPE_INFO);
		if (title == null)
			title = "";
		if (description == null)
			description = "";
		if (sourceid == null)
			sourceid = "";
		if (source == null)
			source = "";
		if (memo == null)
			memo = "";
		if (url == null)
			url = "";
		// The visible content is the localized label in square brackets followed by the title.
		message.setContent("[" + getResources().getString(R.string.newsofinfo) + "]" + title);
		message.setExtString(title);
		message.setExtStringNext(description);
		message.setExtStringNext(sourceid);
		message.setExtStringNext(source);
		message.setExtStringNext(memo);
		message.setExtString2(url);
		message.setWebUrl(url);
		if (thumb == null){
			thumb = "";
		}
		message.setExtString2Next(thumb);
		message.setUserId(id);
		message.setFromType(XMessage.FROMTYPE_SINGLE);
		message.setUserName("");
		message.setFromSelf(true);
		message.setSendTime(System.currentTimeMillis());
		mEventManager.runEvent(EventCode.DB_SaveMessage, message);
		mEventManager.pushEvent(EventCode.HandleRecentChat,message);
		mEventManager.pushEvent(EventCode.IM_SendMessage, message);
	}

	/**
	 * Answers events registered in onCreate. Send success and failure call the stored callbacks,
	 * and failure also finishes the page. Location results go to the location callback, file
	 * uploads are reported per file, and IM_Conflict finishes the page. Events that do not return
	 * early, including IM_Conflict and IM_GetGroupMember, also pass through the photo-upload reply
	 * below.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		int nCode = event.getEventCode();
		JSONObject jsonObj = new JSONObject();
		// Captured before branching. sendPhoto sets strPhotoPath, and the upload reply reports it
		// as filepath.
		String photoPath = strPhotoPath;
		if (nCode == EventCode.IM_SendMessageSuccess) {
			if (!TextUtils.isEmpty(sCallbackMethodSuceed) && !"null".equals(sCallbackMethodSuceed)){
				xWalkView.load("javascript:"+sCallbackMethodSuceed+"('suceed')", null);
			}
			return;
		} else if (nCode == EventCode.IM_SENDFAILD) {
			if (!TextUtils.isEmpty(sCallbackMethodFailed) && !"null".equals(sCallbackMethodFailed)){
				xWalkView.load("javascript:"+sCallbackMethodFailed+"('faild')", null);
			}
			finish();
			return;
		} else if (nCode == EventCode.LOCATIONRESULTFORNETAPP) {
			// The event object carries a run flag, so only the first listener to see it acts and
			// later ones skip it.
			if (!event.isHaveBeenRun()){
				LatLng curLatLng = (LatLng) event.getParamAtIndex(0); 
				String buildname = (String) event.getParamAtIndex(1);
				String city = (String) event.getParamAtIndex(2);
				String address = (String) event.getParamAtIndex(3);
				// A zero latitude or longitude counts as no fix: the timer stays armed, and the
				// page later gets 'get loction faild'.
				if (curLatLng.latitude != 0 && curLatLng.longitude != 0) {
					if (mTimer != null)
						mTimer.cancel();
					JSONObject jObj  = new JSONObject();
					try {
						// The same coordinates fill both the bd_ keys and the plain keys.
						jObj.put("bd_latitude",curLatLng.latitude);
						jObj.put("bd_longitude", curLatLng.longitude);
						jObj.put("latitude", curLatLng.latitude);
						jObj.put("longitude", curLatLng.longitude);
						jObj.put("city", city);
						jObj.put("buildname", buildname);
						jObj.put("address", address);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//兼顾连点时只向javascript传第一个值
					if (count <= 1){
						xWalkView.load("javascript:"+sCallbackMethod+"(eval("+jObj+"))", null);
					}
					
				}
				event.setHaveBeenRun(true);
				return;
			}
		} else if (event.getEventCode() == EventCode.IM_Conflict) {
			finish();
		} else if (event.getEventCode() == EventCode.UploadChatFile) {
				// Re-dispatches the uploaded message as SendEmail_File, a code this activity also
				// listens for; that branch below builds the page reply.
				AndroidEventManager.getInstance().runEvent(EventCode.SendEmail_File, (XMessage) event.getParams()[0]);
				return; 
		}else if (event.getEventCode() == EventCode.SendEmail_File) {
			
			// Replies with {name, size, type, path, md5}. size comes from getFileSizeShow, type is
			// the label uploadFile stored, and path is the URL returned by the upload. The label
			// is removed once reported.
			XMessage m = (XMessage) event.getParams()[0];
			String url = (String) event.getReturnParamAtIndex(0);
			
			try {
				jsonObj.put("name", m.getDisplayName());
				jsonObj.put("size", getFileSizeShow(m.getFileSize()));
				jsonObj.put("type", mMapPathtoType.get(m.getFilePath()));
				jsonObj.put("path", url);
				jsonObj.put("md5", m.getFileTagName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			xWalkView.load("javascript:"+sCallbackMethod+"(eval("+jsonObj.toString()+"))", null);
       
			mMapPathtoType.remove(m.getFilePath());

			return;
		}
		// Generic photo-upload reply: a String return value gives uploaded true with the server
		// response, and anything else gives uploaded false. Nothing is sent while a user selection
		// is pending.
		Object result = event.getReturnParamAtIndex(0);
		if (result != null && !isChooseUser) {
			if (result instanceof String) {
				String resultString = (String) result;
				try {
					jsonObj.put("filepath", photoPath);
					jsonObj.put("uploaded", true);
					jsonObj.put("response", resultString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				xWalkView.load("javascript:"+sCallbackMethod+"(eval("+jsonObj.toString()+"))", null);
			}
		}else{
			if (!isChooseUser) {
				try {
					jsonObj.put("filepath", photoPath);
					jsonObj.put("uploaded", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				xWalkView.load("javascript:"+ sCallbackMethod+ "(eval("+jsonObj.toString()+"))", null);
			}
		}
		// Builds the group part of a selection answer across several events. Each event appends
		// {groupId:'g',members:[{userId:'u',username:'n'},...]}, to a StringBuilder shared through
		// the event. When addSize equals size, the trailing comma is dropped, the callback gets
		// {users:[...]}, and the pending selection ends.
		if(event.getEventCode() == EventCode.IM_GetGroupMember){
			String groupId = (String)event.getParamAtIndex(0);//组id
			Object sbJsonObject = event.getParamAtIndex(1);//一个组的JSON数据
			Object addSizeObject = event.getParamAtIndex(2);
			Object sizeObject = event.getParamAtIndex(3);
			if (sbJsonObject instanceof StringBuilder && addSizeObject instanceof String
					&& sizeObject instanceof String) {
				StringBuilder sbJson = (StringBuilder) sbJsonObject;
				String addSize = (String) addSizeObject;
				String size = (String) sizeObject;
				@SuppressWarnings("unchecked")
				List<GroupMember> members = (List<GroupMember>) event.getReturnParamAtIndex(0);
				sbJson.append("{groupId:'" + groupId + "',members:[");
				for (int i = 0; i < members.size(); i++) {
					sbJson.append("{userId:'" + members.get(i).getId() + "',username:'" + members.get(i).getName()+ "'},");
				}
				if (sbJson.lastIndexOf(",") == sbJson.length() - 1) {
					sbJson = sbJson.replace(sbJson.length() - 1,
							sbJson.length(), "");
				}
				sbJson.append("]},");
				if (addSize.equals(size)) {
					if (sbJson.lastIndexOf(",") == sbJson.length() - 1) {
						sbJson = sbJson.replace(sbJson.length() - 1, sbJson.length(), "");
					}
					String strtemp = "{users:[" + sbJson.toString() +"]}";
					xWalkView.load("javascript:" + sCallbackMethod + "(eval(" + strtemp + "))", null);
					isChooseUser = false;
					
				}
			}
		}
	}

	/**
	 * Splits the comma-separated "banUsers" field into a list without duplicates, keeping
	 * first-occurrence order, so "a,b,a" gives [a,b]. An empty field leaves the model unchanged.
	 */
	private void parseBanUsers(JSONObject myObject) throws JSONException {
		ArrayList<String> listTemp = new ArrayList<String>();
		if (myObject.has("banUsers")) {
			String banUsers = myObject.getString("banUsers");
			if (!TextUtils.isEmpty(banUsers)) {
				String[] usersId = banUsers.split(",");

				for (int i = 0; i < usersId.length; i++) {
					if (usersId[i] != null && !listTemp.contains(usersId[i])) {
						listTemp.add(usersId[i]);
					}
				}
				selectorJsModel.setBanUsersList(listTemp);
			}
		}
	}

	/**
	 * Same splitting as parseBanUsers, applied to "selectedApp".
	 */
	private void parseSelectedApp(JSONObject myObject) throws JSONException {
		ArrayList<String> listTemp = new ArrayList<String>();
		if (myObject.has("selectedApp")) {
			String banUsers = myObject.getString("selectedApp");
			if (!TextUtils.isEmpty(banUsers)) {
				String[] usersId = banUsers.split(",");

				for (int i = 0; i < usersId.length; i++) {
					if (usersId[i] != null && !listTemp.contains(usersId[i])) {
						listTemp.add(usersId[i]);
					}
				}
				selectorJsModel.setSelectedAppsList(listTemp);
				selectorJsModel.setSelectedListAll(listTemp);
			}
		}
	}
	
	/**
	 * Same splitting as parseBanUsers, applied to "selectedGrp".
	 */
	private void parseSelectedGrp(JSONObject myObject) throws JSONException {
		ArrayList<String> listTemp = new ArrayList<String>();
		if (myObject.has("selectedGrp")) {
			String banUsers = myObject.getString("selectedGrp");
			if (!TextUtils.isEmpty(banUsers)) {
				String[] usersId = banUsers.split(",");

				for (int i = 0; i < usersId.length; i++) {
					if (usersId[i] != null && !listTemp.contains(usersId[i])) {
						listTemp.add(usersId[i]);
					}
				}
				selectorJsModel.setSelectedGroupsList(listTemp);
				selectorJsModel.setSelectedListAll(listTemp);
			}
		}
	}

	/**
	 * Same splitting, but into the shared uidList, which is cleared only when the field is
	 * non-empty.
	 */
	private void parseSelectedUsers(JSONObject myObject) throws JSONException {
		if (myObject.has("selectedUsers")) {
			String selectedUsers = myObject.getString("selectedUsers");
			if (!TextUtils.isEmpty(selectedUsers)) {
				uidList.clear();
				String[] usersId = selectedUsers.split(",");

				for (int i = 0; i < usersId.length; i++) {
					if (usersId[i] != null && !uidList.contains(usersId[i])) {
						uidList.add(usersId[i]);
					}
				}
				selectorJsModel.setSelectedUsersList(uidList);
				selectorJsModel.setSelectedListAll(uidList);
			}
		}
	}

	/**
	 * Item 0 takes a photo and item 1 picks from the album; results come back through
	 * onCameraResult and onPictureChooseResult.
	 */
	private Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		MenuItemAdapter adapter = new MenuItemAdapter(this);
		adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_CAMERA, R.string.photograph));
		adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_PHOTO_FILE, R.string.choose_from_albums));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					launchCamera(false);
				} else if (which == 1) {
					launchPictureChoose(false);
				}
			}
		});
		return builder.create();
	}
	
	/**
	 * Informational dialog with one button that only dismisses it; it cannot be cancelled with
	 * back.
	 */
	public void showDialog(Context context,String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Asks whether to continue past an SSL error. The two buttons pass true or false to
	 * Crosswalk's callback, and the dialog cannot be cancelled, so the load waits until one of
	 * them is chosen.
	 */
	public void showDialog(Context context,final ValueCallback<Boolean> callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ssl_error);
		builder.setMessage(R.string.is_ignore_tip);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				callback.onReceiveValue(true);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onReceiveValue(false);
			}
        });
		builder.create().show();
	}
	
	public static void setOnFloatingUIChanged(OnFloatingUIChanged onFloatingUIChanged){
		mOnFloatingUIChanged = onFloatingUIChanged;
	}
	
	/**
	 * Static selection settings, replaced by each selectUsers command and filled by the parse
	 * helpers.
	 */
	public static SelectorJsModel selectorJsModel = new SelectorJsModel();
	/**
	 * Set to 1 for single-choice selection and not reset in this class.
	 */
	public static int ISRADIO = 0;
	
	public class MyResourceClient extends XWalkResourceClient {

	    public  MyResourceClient(XWalkView view) {
	       super(view);
	    }
    
		/**
		 * Hides the bar at 100 percent; any lower value shows it again and sets its progress.
		 */
		@Override
		public void onProgressChanged(XWalkView view, int progressInPercent) {
			if (progressInPercent == 100) {
				bar.setVisibility(View.INVISIBLE);
			} else {
				if (View.INVISIBLE == bar.getVisibility()) {
					bar.setVisibility(View.VISIBLE);
				}
				bar.setProgress(progressInPercent);
			}	
			super.onProgressChanged(view, progressInPercent);
		}
		
		
		@Override
		public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
			XWalkWebResourceResponse response;
			if(request == null){
				response = null;
			}else{
				String url = request.getUrl().toString();
				if (!TextUtils.isEmpty(url) && request.getUrl().getScheme().toLowerCase().equals("local")) {
					String mimeType;
					InputStream inputStream = null;
					try{
						String fileName = url.replace("local://", "");
						inputStream = getAssets().open(fileName);
					}catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mimeType = CommonUtils.getMimeType(url);
					if(TextUtils.isEmpty(mimeType)){
						mimeType = "text/html";
					}
					response = createXWalkWebResourceResponse(mimeType,"UTF-8",inputStream);
				}else{
					response = super.shouldInterceptLoadRequest(view, request);
				}
			}

			return response;
		}
		/**
		 * Marks the load finished and hides the loading view. An empty URL finishes the activity.
		 * Otherwise the title bar shows the cached title for that URL (except in work-place mode),
		 * and a "400 Bad Request" title also opens an error dialog.
		 */
		@Override
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view, url);
			isLoadFinish = true;
			finishAnimationLoading();
			if (TextUtils.isEmpty(url)) {
				finish();
			} else {
				if (!TextUtils.isEmpty(titleMap.get(url)) && !isWorkPlaceTools){
					titleString = titleMap.get(url);
				}
				if (mTextViewTitle != null){
					mTextViewTitle.setText(titleString);
					if ("400 Bad Request".equals(titleString)){
						showDialog(NetAppWebViewActivity.this, "无法打开当前页面");
					}
				}
			}
		}

		/**
		 * Maps common errors to dialogs. ERROR_UNKNOWN instead reloads mUrl when it is empty or
		 * not https, and other codes use the default handling.
		 */
		@Override
		public void onReceivedLoadError(XWalkView view , int errorCode, String description, String failingUrl) {
			finishAnimationLoading();
			switch (errorCode){
			case ERROR_UNSUPPORTED_SCHEME:
				showDialog(NetAppWebViewActivity.this,"未知错误");
				break;
			case ERROR_TIMEOUT:
				showDialog(NetAppWebViewActivity.this,"操作超时");
		    	break;
			case ERROR_CONNECT:
			    showDialog(NetAppWebViewActivity.this,"服务器拒绝连接");
			    break;
			case ERROR_HOST_LOOKUP:
			    showDialog(NetAppWebViewActivity.this,"无法打开当前页面");
				break;
			case ERROR_UNKNOWN:
				if (TextUtils.isEmpty(mUrl) || !mUrl.startsWith("https")) {
					xWalkView.load(mUrl, null);
				}
				break;
			default :
				super.onReceivedLoadError(view, errorCode , description , failingUrl);
				break ;
			}
		}
		
		/**
		 * The load waits on the user's choice in the dialog, which feeds the callback.
		 */
		@Override
		public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
			finishAnimationLoading();
			showDialog(NetAppWebViewActivity.this, callback);
		}

		/**
		 * Converts bytes to uppercase hex, two characters per byte, so {0x1F, (byte) 0xA0} gives
		 * "1FA0". The & 0x0F masks keep negative bytes in range after the shift.
		 */
		private char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		private String dumpHex(byte[] data) {
		    final int n = data.length;
		    final StringBuilder sb = new StringBuilder(n * 3 - 1);
		    for ( int i = 0 ; i < n; i++) {
		        sb.append(HEX_CHARS[(data[i] >> 4) & 0x0F]);
		        sb.append(HEX_CHARS[data[i] & 0x0F]);
		    }
		    return sb.toString();
		}

		/**
		 * Only the first start after creation or a refresh runs the superclass behaviour and arms
		 * a 15 second check; later starts, such as redirects, do nothing. If the load has still
		 * not finished when the check runs, the loading view is hidden and the user is told to
		 * refresh.
		 */
		@Override
		public void onLoadStarted(XWalkView view, String url) {
			
			if (isPbShow) {
				try {
					super.onLoadStarted(view, url);
				} catch (Exception e) {
					e.toString();
				}
				isPbShow = false;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						//15s后仍未加载完成则做一下toast提示
						if (!isLoadFinish) {
							finishAnimationLoading();
							ToastManager.getInstance(NetAppWebViewActivity.this).show("请点击刷新重试");
						}
					}
				}, 15000);
			}
		}
		
	}
	/**
	 * Handles the back key itself. On the first press, the page is asked whether it defines
	 * customgoback; if it does, that function runs, and otherwise onBackPressed does. The answer
	 * arrives after this method has returned. Every back event, press or release, is reported as
	 * consumed, while other keys go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			xWalkView.evaluateJavascript("typeof customgoback == 'function'",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							if (value.equals("true")) {
								// "customgoback"
								// 是否定义返回函数（定义的话自己实现，不定义默认webview返回或者finish()）
								// 如果定义了“customgoback”需要手动调用finish()或者不调用让APP端执行返回页面的操作
								
								xWalkView.evaluateJavascript("customgoback();", null);// 执行你自己定义的返回函数
								
							} else {
								onBackPressed();
							}
						}
					});
		}
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);

	}

	/**
	 * In portal mode it reloads the portal page, or shows a toast when no server address is known.
	 * With a URL it steps back in history when it can and then finishes the activity in both
	 * cases. Either way ifBack is set, so the next onBackPressed only clears it.
	 */
	@Override
	public void onBackPressedWeb() {
		if (TextUtils.isEmpty(mUrl)) {
			if (strUserName != null && strPwd != null) {
				if (GCApplication.getAsUrlPrefix().contains("null")) {
					mToastManager.show(R.string.toast_network_disconnect);
				} else {
					xWalkView.load(GCApplication.getAsUrlPrefix()
							+ "WebAppWindow.jsp?username=" + strUserName + "&password="
							+ Base64.encodeToString(strPwd.getBytes(), 0),
							null);
				}
			}

			ifBack = true;

		} else {
			if (xWalkView.getNavigationHistory().canGoBack()) {
				xWalkView.getNavigationHistory().navigate(
						XWalkNavigationHistory.Direction.BACKWARD, 1);
			} else {
				finish();
			}
			finish();
			ifBack = true;
		}
	}

	/**
	 * Integer size label: below 1024 bytes it gives "512B"-style text, otherwise whole kilobytes
	 * rounded down, so 1536 gives "1KB" and 5 MB gives "5120KB".
	 */
	protected String getFileSizeShow(long size) {
		String s;
		if (size < 1024) {
			s = size + "B";
		} else {
			long kb = size / 1024;
			s = kb + "KB";
		}
		return s;
	}

	/**
	 * Steps back in page history when possible, else leaves through the superclass; in portal mode
	 * with no history left, it first resets MainActivity.finishSource. A pending ifBack flag turns
	 * one call into a no-op that just clears the flag.
	 */
	public void onBackPressed() {
		if(!TextUtils.isEmpty(mUrl)){
			if (!ifBack) {
				if (xWalkView.getNavigationHistory().canGoBack()) {
					 xWalkView.getNavigationHistory().navigate(
							 XWalkNavigationHistory.Direction.BACKWARD, 1);
				} else {
					super.onBackPressed();
				}
			} else {
				ifBack = false;
			}
		}else{
			if (!ifBack) {
				if (xWalkView.getNavigationHistory().canGoBack()) {
					xWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
				} else {
					MainActivity.finishSource = 0;
					super.onBackPressed();
				}
			} else {
				ifBack = false;
			}
		}
		
	}


	/**
	 * The top margin is 10 dp for the portal layout and 5 dp for the close layout; the left margin
	 * is 4 dp.
	 */
	@Override
	protected RelativeLayout.LayoutParams onCreateBackButtonLayoutParams(){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		if (TextUtils.isEmpty(mUrl)){
			lp.topMargin = SystemUtils.dipToPixel(this,10);
		}else{
			lp.topMargin = SystemUtils.dipToPixel(this,5);
		}
		lp.leftMargin = SystemUtils.dipToPixel(this, 4);
		return lp;
	}
	
	/**
	 * Besides choosing the home layout (empty URL) or the close layout, this method reads mUrl and
	 * params from the intent. It is the only place either is taken from the launch intent.
	 */
	@Override
	protected View onCreateBackButton() {
		mUrl = getIntent().getStringExtra(EXTRA_URL);
		params = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_PARAMS);
		View shareView;
		if (TextUtils.isEmpty(mUrl)){
			shareView = LayoutInflater.from(this).inflate(R.layout.textview_home, null);
		}else{
			shareView = LayoutInflater.from(this).inflate(R.layout.textview_titleclose, null);
		}
		return shareView;
	}

	/**
	 * Pauses page timers and hides the view while the activity is not in front; onResume reverses
	 * both.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (xWalkView != null) {
			xWalkView.pauseTimers();
			xWalkView.onHide();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (xWalkView != null) {
			xWalkView.resumeTimers();
			xWalkView.onShow();
		}

	}
	
	/**
	 * Requests the back button and takes the title text from the launch intent.
	 */
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		ba.mAddBackButton = true;
        ba.mTitleText = getIntent().getStringExtra(EXTRA_TITLE);
		ba.mSetContentView = true; 
		super.onInitAttribute(ba);
	}
	
	/**
	 * Refresh action. Work-place mode posts again; otherwise, outside transfer mode, the page
	 * reloads when the network is up. In transfer mode it opens MorePopWindow just below the title
	 * bar, passing mUrl with placeholders filled, the view and the handler. In every path the load
	 * flags are reset, so a new timeout can be armed.
	 */
	protected void onTitleRightButtonClicked(View v){
		isPbShow = true;
		isLoadFinish = false;
		if (isWorkPlaceTools){
			new Thread() {
				public void run() {
					super.run();
					final String wpResult = HttpUtils.postHttpParam(mUrl, params);
					runOnUiThread(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(wpResult)) {
								xWalkView.load(wpResult, null);
							}
						}
					});
				};
			}.start();
		}else{
			if (!isNeedTransfer){
				if (SystemUtils.isNetworkAvailable(NetAppWebViewActivity.this)) {
					bar.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(mUrl)){
						xWalkView.reload(0);
					}else{
						try {
							mUrl = urlToMyUrl(mUrl);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						xWalkView.load(mUrl, null);
					}
				} else {
					mToastManager.show(R.string.toast_network_disconnect);
				}
			}else{
				if(!TextUtils.isEmpty(mUrl)){
					try {
						mUrl = urlToMyUrl(mUrl);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
				// The popup's y offset is the title bar's bottom edge on screen, its top plus its
				// height.
				int[] location = new int[2];
				viewTitle.getLocationOnScreen(location);
				int height = location[1]+viewTitle.getHeight();
				
				MorePopWindow morePopWindow = new MorePopWindow(this);
				morePopWindow.showPopupWindow(this,addImageButtonInTitleRight(R.drawable.img_more_btn),height,mUrl,xWalkView,handler);
			}
		}
		
	}
	
	/**
	 * Reads the picked image and saves it to one fixed file in the message folder, so each pick
	 * overwrites the last. It then re-decodes that file, downsampled when maxLength is set and
	 * rotated by the EXIF angle, saves it again and sends it. A non-numeric maxLength throws and
	 * is caught below, so nothing is sent.
	 */
	protected void onPictureChooseResult(android.content.Intent data) {
		super.onPictureChooseResult(data);
		Uri originalUri = data.getData();
		ContentResolver resolver = getContentResolver();
		Bitmap bitmap;  
        try {  
        	InputStream ips = resolver.openInputStream(Uri.parse(originalUri.toString()));
        	try {
        		bitmap = SystemUtils.getPicFromBytes(SystemUtils.readStream(ips), null);
        	} finally {
        		ips.close();
        	}
        	String path = IMFilePathManager.getInstance().getMessageFolderPath()+ File.separator + "picture_of_vote";
        	FileHelper.saveBitmapToFile(path, bitmap);
        	int orientationString = 0;
        	try {
        		ExifInterface ei = new ExifInterface(path);
            	int ori = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            	// EXIF orientation values 3, 8 and 6 are the rotate-180, rotate-270 and rotate-90
            	// codes.
            	if (ori==3) {
					orientationString=180;
				}else if (ori==8) {
					orientationString=270;
				}else if (ori==6) {
					orientationString=90;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            
        	
        	BitmapFactory.Options op = new BitmapFactory.Options();
			// The first decode reads only the size, so inSampleSize can be chosen before the real
			// decode.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op);
			
			if (!TextUtils.isEmpty(maxLength)) {
				int maxLen = Integer.parseInt(maxLength);
				// The factor comes from the longer side: 4000x3000 with maxlength 1000 passes 4000
				// / 1000 = 4 to nextPowerOf2.
				if (op.outWidth > op.outHeight) {
					op.inSampleSize = SystemUtils.nextPowerOf2(op.outWidth
							/ maxLen);
				} else {
					op.inSampleSize = SystemUtils.nextPowerOf2(op.outHeight
							/ maxLen);
				}
			}
			op.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, op);
			if (orientationString!=0) {
				try {
					Matrix matrix = new Matrix();
					matrix.preRotate(orientationString);
					// If rotation runs out of memory, the unrotated bitmap is saved instead.
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					
				}
			}
			FileHelper.saveBitmapToFile(path, bmp);
			sendPhoto(path,null);  
        }catch (FileNotFoundException e2) {
        	e2.printStackTrace();
		}catch (Exception e) {
        	e.printStackTrace() ;
        }
		
    }
	
	/**
	 * Rotates the camera file by its EXIF angle, downsampling it first when maxLength is set. The
	 * result overwrites the camera file before sendPhoto reads it. Without maxLength, the
	 * full-size image is decoded for rotation.
	 */
	@Override
	protected void onCameraResult(android.content.Intent data) {
		int rotate = 0;
		try {
			ExifInterface ei = new ExifInterface(
					FilePaths.getCameraSaveFilePath());
			int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (ori == 3) {
				rotate = 180;
			} else if (ori == 8) {
				rotate = 270;
			} else if (ori == 6) {
				rotate = 90;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath(), op);

		if (TextUtils.isEmpty(maxLength)) {
			if (rotate != 0) {
				try {
					Bitmap bmpOld = BitmapFactory.decodeFile(FilePaths
							.getCameraSaveFilePath());
					Matrix matrix = new Matrix();
					matrix.preRotate(rotate);
					Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
							bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
					FileHelper.saveBitmapToFile(
							FilePaths.getCameraSaveFilePath(), bmpNew);
				} catch (OutOfMemoryError e) {

				}
			}
			
		}else {
			int maxLen = Integer.parseInt(maxLength);
			if (op.outWidth > op.outHeight) {
				op.inSampleSize = SystemUtils.nextPowerOf2(op.outWidth
						/ maxLen);
			} else {
				op.inSampleSize = SystemUtils.nextPowerOf2(op.outHeight
						/ maxLen);
			}
			op.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(
					FilePaths.getCameraSaveFilePath(), op);
			
			if (rotate != 0) {
				try {
					Matrix matrix = new Matrix();
					matrix.preRotate(rotate);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
				}
			}
			// A failed decode leaves the camera file untouched.
			if (bmp != null) {
				FileHelper.saveBitmapToFile(
						FilePaths.getCameraSaveFilePath(), bmp);
			}
		}
		sendPhoto(FilePaths.getCameraSaveFilePath(), null);
	}

	/**
	 * Rejects files the decoder cannot read (outWidth below 0). It then copies or rotates the
	 * image into the new message's photo path plus ".png", records that path as strPhotoPath for
	 * the upload reply, and hands the message to onSendMessage. A tag name is set only when
	 * displayName is given, and if rotation runs out of memory the file is copied unrotated.
	 */
	protected void sendPhoto(String path, String displayName) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth < 0) {
			mToastManager.show(R.string.toast_cannot_send_photo);
			return;
		}
		GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PHOTO);
		m.setUserId(GCApplication.getLocalUser());
		if (!TextUtils.isEmpty(displayName)) {
			m.setDisplayName(displayName);
			File file = new File(path);
			if (file.exists()) {
				m.setFileTagName(Encrypter.getFileMD5(file));
			}
		}

		String choosePicPath = path;
		int rotate = 0;
		try {
			ExifInterface ei = new ExifInterface(choosePicPath);
			int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (ori == 3) {
				rotate = 180;
			} else if (ori == 8) {
				rotate = 270;
			} else if (ori == 6) {
				rotate = 90;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		strPhotoPath = m.getPhotoFilePath() + ".png";
		if (rotate == 0) {
			FileHelper.copyFile(strPhotoPath, choosePicPath);
		} else {
			try {
				Bitmap bmpOld = BitmapFactory.decodeFile(choosePicPath);
				Matrix matrix = new Matrix();
				matrix.preRotate(rotate);
				Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
						bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
				FileHelper.saveBitmapToFile(strPhotoPath, bmpNew);
			} catch (OutOfMemoryError e) {
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
		}

		onSendMessage(m);
	}


	/**
	 * Saves the message synchronously, queues the recent-chat update, then passes the message on
	 * for upload.
	 */
	protected void saveAndSendMessage(XMessage m) {
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);
		onSendMessage(m);
	}

	/**
	 * Only photo messages are uploaded, and only while the IM connection is up; otherwise nothing
	 * happens and the page gets no reply.
	 */
	protected void onSendMessage(XMessage m) {
		if (GCApplication.isIMConnectionSuccess() && m.getType() == XMessage.TYPE_PHOTO) {
			PhotoInApplyUploadProcessor.getInstance().requestUpload(m);
		}
	}
	
	private void startAnimationLoading(){
			loadingContainer.setVisibility(View.VISIBLE);
	}
	
	private void finishAnimationLoading(){
		loadingContainer.setVisibility(View.GONE);
	}

	/**
	 * Adds a transparent image button with 16 dp right padding to the title bar and returns it, so
	 * the caller can use it as a popup anchor.
	 */
	@Override
	protected View addImageButtonInTitleRight(int resId) {
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setImageResource(resId);
		ib.setPadding(0, 0, SystemUtils.dipToPixel(this,16), 0);
		addViewInTitleRight(ib, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 
				SystemUtils.dipToPixel(this, 14), SystemUtils.dipToPixel(this, 8));
		return ib;
	}
	
	/**
	 * Finishes the page when the system closes its dialogs because the home key or the recent-apps
	 * key was pressed.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {    
        String SYSTEM_REASON = "reason";    
        String SYSTEM_HOME_KEY = "homekey";    
        String SYSTEM_HOME_KEY_RECENTAPPS = "recentapps";    
    
        @Override    
        public void onReceive(Context context, Intent intent) {    
            String action = intent.getAction();    
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {    
                String reason = intent.getStringExtra(SYSTEM_REASON);    
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {  
					finish();  
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_RECENTAPPS)) {    
                	finish();   
                }    
            }    
        }    
    };
	
	/**
	 * Callback run from onDestroy and before openWindow launches another page, for whoever
	 * registers it through setOnFinishAction.
	 */
	public interface FinishAction{
		
		public void onFinish();
	}
}
