/*
 * Hosts a web portal inside an XWalkView and links the page to native features. onCreate and
 * onResume push a GETPORTAL event with the stored domain. onEventRunEnd receives the portal URL
 * and fills its placeholders; a "%token%" placeholder needs a second GETPORTALTOKEN round trip
 * before the page is loaded. Pages call native code through JavaScript prompts whose default value
 * starts with "gocom_exec", and MyUIClient dispatches them to chat, location, user picking,
 * scanning, app launching, messaging and file upload. Results from launched activities come back
 * through onActivityResult, which calls the saved JavaScript callback name with a javascript: URL.
 * A floating bar, placed on the left or the right, shows zoom buttons that step the text zoom
 * between 40 and 200 percent.
 */
package com.garbenor.gocom.activity.message_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appsee.Appsee;
import com.google.gson.Gson;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.CaptureActivity;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.address_books.SelectorJsModel;
import com.garbenor.gocom.activity.lightapp_center.LocationDialog;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.AppPortal;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.NetWorkUtil;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@SuppressWarnings("deprecation")
@SuppressLint("SetJavaScriptEnabled")
public class CustomAppActivity extends GCBaseActivity implements
		OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * H5_FILECHOOSER_RESULTCODE serves the page's own file input through
	 * MyUIClient.openFileChooser. FILECHOOSER_RESULTCODE serves the "uploadFile" bridge command
	 * through ChooseFileActivity.
	 */
	public static final int H5_FILECHOOSER_RESULTCODE = 11;// H5文件上传
	public static final int SCANRESULT = 12;// 扫描结果
	public static final int CAMERA_WITH_DATA = 13;// 本地相册上传
	public static final int FILECHOOSER_RESULTCODE = 110;// 文件上传
	/**
	 * These two are used as Handler message codes, not request codes. GETLOCTION shows the
	 * location dialog. GETLOCTIONFAILD is posted by the 6 second timer of the getLocation command.
	 */
	public static final int GETLOCTION = 17;
	public static final int GETLOCTIONFAILD = 16;
	/**
	 * Static, so the value outlives this instance. A selectUsers command with selType "0" sets it
	 * to 1, and nothing in this class sets it back to 0.
	 */
	public static int ISRADIO = 0;// 0 多选人（多选组织机构） 1 单选人（单选组织机构）
	/**
	 * Both are static and filled by the "capture" command. A posturl without "http" is turned into
	 * a URL relative to the calling page before it is stored here.
	 */
	public static String postUrl = ""; // 文件上传的post url地址
	public static String maxLength = ""; //// 文件大小 ，最大不能超过maxlength MB
	public static boolean isClicked = false;
	protected static final String EXTRA_NAME = "name";
	protected static final String EXTRA_MYID = "myid";
	private ProgressBar bar;
	private XWalkView xWalkView;
	private XWalkSettings settings;
	private ImageView zoomIn;
	private ImageView zoomOut;
	private ImageView zoomInRight;
	private ImageView zoomOutRight;
	private RelativeLayout notConnection;
	private Button mButtonRefresh;
	private RelativeLayout topReturn;
	LinearLayout topreturnLeft,topreturnRight;
	ImageView topreturnLeftChange,topreturnRightChange,topreturnRightClose,topreturnRightReturn,topreturnLeftClose,topreturnLeftReturn;
	/**
	 * Text zoom in percent, passed to setTextZoom. It starts at 100, moves in steps of 20 and is
	 * clamped to 40..200 by the zoom buttons.
	 */
	private int defaltSize = 100;
	public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
	/**
	 * Static portal home URL written by GETPORTAL. It may still hold "%token%" until
	 * GETPORTALTOKEN arrives. onReceivedLoadError also reads it to reload the home page.
	 */
	private static String mUrl;// 页面首页地址
	/**
	 * Maps each page URL to the title reported by onReceivedTitle; titleString holds only the
	 * latest title.
	 */
	private Map<String, String> titleMap = new Hashtable<String, String>();
	String titleString = "";
	/**
	 * Name of the page function that receives the result of the latest pending command. Several
	 * commands share this field, so a newer command replaces the callback of an older one that has
	 * not answered yet.
	 */
	String sCallbackMethod = null;// 要回调的方法名称
	/**
	 * Callback names set by sendInfoMsg and sendGroupInfoMsg.
	 */
	String sCallbackMethodSuceed = null; // 要回调的方法名称(发送资讯给应用成功)
	String sCallbackMethodFailed = null; // 要回调的方法名称(发送资讯给应用失败)
	private List<ResolveInfo> mAllApps;
	private PackageManager mPackageManager;
	/**
	 * Time of the last accepted refresh click in milliseconds, or 0 before the first click.
	 */
	private long lastClickTime;
	int count;
	Timer mTimer;
	LocationDialog locationDialog;
	/**
	 * Page file-input callback held between openFileChooser and the H5_FILECHOOSER_RESULTCODE
	 * result. It is cleared after use so that a later result is ignored.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Set by selectUsers and cleared once a multi-select result without groups has been delivered
	 * to the page.
	 */
	private boolean isChooseUser = false;
	/**
	 * De-duplicated ids from the selectedUsers payload. The same list object is handed to
	 * selectorJsModel, so clearing it on a later call also empties the model's list.
	 */
	ArrayList<String> uidList = new ArrayList<String>();
	String pkg = null;
	/**
	 * Package names of launcher activities. launchApp appends to it on every call without clearing
	 * it first, so entries repeat across calls.
	 */
	ArrayList<String> arrPkgList = new ArrayList<String>();
	/** 事件类引用 **/
	protected AndroidEventManager mEventManager = AndroidEventManager
			.getInstance();
	/** 离线消息数量 **/
	protected int mMessageCount = 0;

	// Handler events
	@SuppressLint({ "HandlerLeak", "InflateParams" })
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Code 3 only hides the floating top bar.
			case 3:
				topReturn.setVisibility(View.GONE);
				break;
			case GETLOCTIONFAILD:
				// Sends the failure text to the callback name saved by getLocation.
				xWalkView.load("javascript:" + sCallbackMethod
						+ "('get loction faild')", null);
				break;
			case GETLOCTION:
				// Shows the dialog at the bottom, 25 dp up, without dimming the page. Touching
				// outside does not close it, so only the dialog's own controls close it.
				locationDialog = new LocationDialog(CustomAppActivity.this,
						R.style.location_dialog_style);
				Window window = locationDialog.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setGravity(Gravity.BOTTOM);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.x = 0;
				lp.y = SystemUtils.dipToPixel(GCApplication.getApp()
						.getApplicationContext(), 25);
				window.setAttributes(lp);
				locationDialog.setCanceledOnTouchOutside(false);
				locationDialog.show();
			}
			// Returning false lets the Handler fall back to its own handleMessage, which is not
			// overridden here.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT); // 支持透明背景处理
		bar = (ProgressBar) this.findViewById(R.id.myProgressBar);
		xWalkView = (XWalkView) this.findViewById(R.id.customapp_webview);
		zoomIn = (ImageView) findViewById(R.id.btn_zoom_in);
		zoomOut = (ImageView) findViewById(R.id.btn_zoom_out);
		zoomInRight = (ImageView) findViewById(R.id.btn_zoom_in_right);
		zoomOutRight = (ImageView) findViewById(R.id.btn_zoom_out_right);
		settings = xWalkView.getSettings();
		xWalkView.setResourceClient(new MyResourceClient((xWalkView)));
		xWalkView.setUIClient(new MyUIClient((xWalkView)));
		notConnection = (RelativeLayout) findViewById(R.id.appcenter_notconnection);
		mButtonRefresh = (Button) findViewById(R.id.customapp_refresh);
		// Chooses the first screen from the network state: the offline panel when there is no
		// network, the web view otherwise.
		if (CommonUtils.isNetworkAvailable(CustomAppActivity.this)) {
			notConnection.setVisibility(View.INVISIBLE);
			xWalkView.setVisibility(View.VISIBLE);
		} else {
			notConnection.setVisibility(View.VISIBLE);
			xWalkView.setVisibility(View.INVISIBLE);
		}
		// Reads the domain from the "domain_encrypt" preferences, with "imexample" as the default.
		// The portal URL arrives later in onEventRunEnd.
		String domain = (String) SharedPreferenceManager.getSPValue("domain_encrypt", "domain","imexample");
		mEventManager.pushEvent(EventCode.GETPORTAL, "getportal",domain);
		initTopReturnSetting();
		// topReturn is only assigned inside initTopReturnSetting, so that call has to come before
		// this line.
		topReturn.setVisibility(View.GONE);
		mHandler.sendEmptyMessage(1);
		// Only zoomIn is checked; the other three zoom buttons are expected to be present whenever
		// it is. Wide viewport and overview mode are turned on only together with the zoom
		// controls.
		if (zoomIn != null) {
			zoomIn.setOnClickListener(this);
			zoomOut.setOnClickListener(this);
			zoomInRight.setOnClickListener(this);
			zoomOutRight.setOnClickListener(this);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		// The five event codes registered here must match the five removed in onDestroy, or the
		// manager would keep a reference to a destroyed activity.
		AndroidEventManager.getInstance().addEventListener(EventCode.GETPORTAL,
				this, false);
		AndroidEventManager.getInstance().addEventListener(
				EventCode.GETPORTALTOKEN, this, false);
		AndroidEventManager.getInstance().addEventListener(
				EventCode.IS_NOT_REFRESH, this, false);
		AndroidEventManager.getInstance().addEventListener(
				EventCode.MENU_EVENT_GETTOKEN, this, false);
		AndroidEventManager.getInstance().addEventListener(
				EventCode.REFRESH_LITE_APP_LIST, this, false);
		if (mButtonRefresh != null) {
			mButtonRefresh.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first click stores its own time, so the difference is 0 and that click
					// does nothing. A later click refreshes only when it comes more than 3000 ms
					// after the last accepted one. Example: a first click at 10000 stores 10000
					// and is ignored; a click at 13500 is 3500 ms later and pushes GETPORTAL.
					long currentTime = Calendar.getInstance()
							.getTimeInMillis();
					if (lastClickTime == 0) {
						lastClickTime = currentTime;
					}
					// 相隔3秒可以点击刷新
					if (currentTime - lastClickTime > 3 * 1000) {
						lastClickTime = currentTime;
						if (CommonUtils.isNetworkAvailable(CustomAppActivity.this)) {
							String domain = (String) SharedPreferenceManager.getSPValue("domain_encrypt", "domain","imexample");
							AndroidEventManager.getInstance().pushEvent(EventCode.GETPORTAL, "getportal", domain);
						} else {
							Toast.makeText(CustomAppActivity.this,R.string.noconnection, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Finds both bar variants and makes this activity their click listener. It must run before
	 * topReturn or any bar view is used.
	 */
	private void initTopReturnSetting() {
		topreturnLeftReturn = (ImageView) findViewById(R.id.topreturn_left_return);
		topreturnLeftChange = (ImageView) findViewById(R.id.topreturn_left_change);
		topreturnLeftClose = (ImageView) findViewById(R.id.topreturn_left_close);
		topreturnLeft = (LinearLayout) findViewById(R.id.topreturn_left);
		
		topreturnRightClose = (ImageView) findViewById(R.id.topreturn_right_close);
		topreturnRightChange = (ImageView) findViewById(R.id.topreturn_right_change);
		topreturnRightReturn = (ImageView) findViewById(R.id.topreturn_right_return);
		topreturnRight = (LinearLayout) findViewById(R.id.topreturn_right);
		
		topReturn = (RelativeLayout) findViewById(R.id.topreturn);
		// 添加事件监听
		topreturnLeftReturn.setOnClickListener(this);
		topreturnLeftChange.setOnClickListener(this);
		topreturnLeftClose.setOnClickListener(this);
		topreturnRightClose.setOnClickListener(this);
		topreturnRightChange.setOnClickListener(this);
		topreturnRightReturn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Besides resuming the web view, this pushes GETPORTAL again on each resume, so every
		// return to the screen reloads the portal through onEventRunEnd. On first start onCreate
		// and onResume both push the event.
		super.onResume();
		if (xWalkView != null) {
			xWalkView.resumeTimers();
			xWalkView.onShow();
		}
		if (CommonUtils.isNetworkAvailable(CustomAppActivity.this)) {
			notConnection.setVisibility(View.INVISIBLE);
			xWalkView.setVisibility(View.VISIBLE);
			String domain = (String) SharedPreferenceManager.getSPValue("domain_encrypt", "domain",
					"imexample");
			mEventManager.pushEvent(EventCode.GETPORTAL, "getportal", domain);
		} else {
			notConnection.setVisibility(View.VISIBLE);
			xWalkView.setVisibility(View.INVISIBLE);
		}
		Appsee.startScreen("AppCenterViewsActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.GETPORTAL, this);
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.GETPORTALTOKEN, this);
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.IS_NOT_REFRESH, this);
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.MENU_EVENT_GETTOKEN, this);
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.REFRESH_LITE_APP_LIST, this);
		if (xWalkView != null) {
			// The static map in NetAppWebViewActivity is reset before the XWalkView is torn down.
			NetAppWebViewActivity.leakMapReset();
			xWalkView.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (xWalkView != null) {
			xWalkView.pauseTimers();
			xWalkView.onHide();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each chosen file becomes a file GCMessage with a display name and a tag name built from
		// the file's MD5, and is then handed to uploadFile.
		if (requestCode == FILECHOOSER_RESULTCODE) {// mobile端文件上传
			if (data != null) {
				// Cleared for each new batch so that the map holds only the paths of this batch.
				mMapPathtoType.clear();
				ArrayList<FileItem> fileItems = (ArrayList<FileItem>) data
						.getSerializableExtra("choose_file_items");
				// This early return, like the other early returns in this method, skips the
				// xWalkView.onActivityResult call at the end.
				if (fileItems == null || fileItems.size() == 0){
					return;
				}
				for (FileItem fileItem : fileItems) {
					GCMessage m = new GCMessage(
							XMessage.buildMessageId(), XMessage.TYPE_FILE);
					// Type 3 keeps the real extension when the dot is past index 0 and otherwise
					// appends ".jpg". Example: "a.png" keeps its name and gets the tag
					// "<md5>.png"; "photo" becomes "photo.jpg" with the tag "<md5>.jpg". A name
					// like ".png" has its dot at index 0, so it takes the ".jpg" branch.
					if (fileItem.getFileType() == 3) {// 转换后缀名保证与发送标准一样
						if (fileItem.getName().lastIndexOf(".") > 0) {
							m.setDisplayName(fileItem.getName());
							File file = new File(fileItem.getPath());
							// The tag name is set only when the file exists on disk; otherwise it
							// stays unset.
							if (file.exists()) {
								String fileTagName = Encrypter.getFileMD5(file)
										+ "."
										+ fileItem.getName().substring(
												fileItem.getName().lastIndexOf(
														".") + 1);
								m.setFileTagName(fileTagName);
							}
						} else {
							m.setDisplayName(fileItem.getName() + ".jpg");
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								m.setFileTagName(Encrypter.getFileMD5(file)
										+ ".jpg");
							}
						}
					} else if (fileItem.getFileType() == 4) {
						if (fileItem.getName().lastIndexOf(".") > 0) {
							m.setDisplayName(fileItem.getName());
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								m.setFileTagName(Encrypter.getFileMD5(file)
										+ "."
										+ fileItem.getName().substring(
												fileItem.getName().lastIndexOf(
														".") + 1));
							}
						} else {
							m.setDisplayName(fileItem.getName() + ".mp4");
							File file = new File(fileItem.getPath());
							if (file.exists()) {
								m.setFileTagName(Encrypter.getFileMD5(file)
										+ ".mp4");
							}
						}
					} else {
						m.setDisplayName(fileItem.getName());
						File file = new File(fileItem.getPath());
						if (file.exists()) {
							m.setFileTagName(Encrypter.getFileMD5(file));
						}
					}
					m.setUserId("Mail");
					m.setFileSize(fileItem.getFileSize());
					FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
					uploadFile(fileItem, m);
				}
			}

		} else if (requestCode == H5_FILECHOOSER_RESULTCODE) {
			// With no pending page callback the result is dropped. A cancelled pick or empty data
			// passes null, so the page's input still receives an answer.
			if (null == mUploadMessage) {
				return;
			}
			Uri result = data == null || resultCode != RESULT_OK ? null
					: data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
			return;
		} else if (requestCode == SCANRESULT) {
			if (data != null && data.getExtras() != null) {
				// The callback name here is the one saved by the "tdcode" command.
				String scanResultStr = data.getExtras().getString("scan_str");
				// 扫描内容以转义后的字符串字面量传给页面
				xWalkView.load("javascript:" + sCallbackMethod + "("
						+ JSONObject.quote(scanResultStr) + ")", null);
			}
		} else if (requestCode == CAMERA_WITH_DATA) {
			Bitmap photo = (Bitmap) data.getParcelableExtra("data");
		} else if (requestCode == 5) {// 多选人
			if (data == null) {
				return;
			}
			ArrayList<String> names = data.getStringArrayListExtra("names");
			ArrayList<String> ids = data.getStringArrayListExtra("ids");
			ArrayList<String> groupIds = data.getStringArrayListExtra("groupIds");
			StringBuilder sbJson = new StringBuilder();
			// Returns when neither users nor groups were picked.
			if ((names == null || names.size() == 0)
					&& (groupIds == null || groupIds.size() == 0)) {
				return;
			}
			// Pairs names[i] with ids[i], so ids must be at least as long as names. Each entry
			// ends with a comma, which the else branch below trims.
			if (names != null && names.size() > 0) {
				for (int i = 0; i < names.size(); i++) {
					sbJson.append("{userId:" + JSONObject.quote(String.valueOf(ids.get(i))) + ",username:"+ JSONObject.quote(String.valueOf(names.get(i))) + "},");
				}
			}
			// With groups picked, no callback is made here. One IM_GetGroupMember event is pushed
			// per group, with the shared builder, the group's index and the last index. Example:
			// three groups give the pairs ("0","2"), ("1","2") and ("2","2").
			if (groupIds != null && groupIds.size() > 0) {
					int i = 0;
					int size = groupIds.size() - 1;
					for (i = 0; i < groupIds.size(); i++) {
						mEventManager.pushEvent(EventCode.IM_GetGroupMember,groupIds.get(i), sbJson, String.valueOf(i),String.valueOf(size));
					}
			} else {
				// Drops the trailing comma and wraps the entries as a JavaScript object literal
				// with unquoted keys. Example: "{users:[{userId:"7",username:"Li"}]}" is passed to
				// eval in the page.
				if (sbJson.lastIndexOf(",") == sbJson.length() - 1) {
					sbJson.replace(sbJson.length() - 1, sbJson.length(), "");
				}
				String strtemp = "{users:[" + sbJson.toString() + "]}";
				xWalkView.load("javascript:" + sCallbackMethod+ "(eval(" + strtemp + "))",null);
				isChooseUser = false;
			}
		} else if (requestCode == 8) {// 单选人
			if (data == null) {
				return;
			}
			String id = data.getStringExtra("radioid");
			String name = data.getStringExtra("radioname");
			StringBuilder sbJson = new StringBuilder();
			sbJson.append("{userId:" + JSONObject.quote(String.valueOf(id)) + ",username:" + JSONObject.quote(String.valueOf(name)) + "},");
			String strtemp = "{users:[" + sbJson.toString() + "]}";
			// A missing id or name turns into the text "null" through String.valueOf, and the
			// check then skips the callback. Because the whole text is checked, a name or id that
			// contains "null" also skips it.
			if (!strtemp.contains("null")) {
				xWalkView.load("javascript:" + sCallbackMethod + "(eval("+ strtemp + "))", null);
			}
		}
		// Every result that reaches this point, of any request code, is also forwarded to the
		// XWalkView.
		if (xWalkView != null) {
			xWalkView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.GETPORTAL) {
			// If the URL has "%token%", only "%smartid%" is filled now; the URL is stored in mUrl
			// and a token is requested, and loading waits for GETPORTALTOKEN. Without "%token%"
			// the URL is filled and loaded at once. getUrl() must not return null, because
			// contains is called on it directly.
			AppPortal appPortal = (AppPortal) event.getReturnParamAtIndex(0);
			if (appPortal != null) {
				String url = appPortal.getUrl();
				if (url.contains("%token%")) {
					if (url.contains("%smartid%")) {
						url = url.replace("%smartid%",CharactorUtils.compositeSmartIdForUrlEncode());
					}
					mUrl = url;
					String domain = (String) SharedPreferenceManager.getSPValue("domain_encrypt", "domain",
							"imexample");
					AndroidEventManager.getInstance().pushEvent(EventCode.GETPORTALTOKEN, "getportaltoken", domain);
				} else {
					if (url.contains("%smartid%")) {
						url = url.replace("%smartid%",CharactorUtils.compositeSmartIdForUrlEncode());
					}
					mUrl = url;
					// When MainActivity.mCustomApps is false the URL is only stored, and nothing
					// is loaded.
					if (MainActivity.mCustomApps) {
						if (CommonUtils.isNetworkAvailable(this)) {
							if (notConnection != null) {
								notConnection.setVisibility(View.INVISIBLE);
							}
							xWalkView.setVisibility(View.VISIBLE);
							xWalkView.load(mUrl, null);
							topReturn.setVisibility(View.GONE);
						} else {
							if (notConnection != null) {
								notConnection.setVisibility(View.VISIBLE);
							}
							xWalkView.setVisibility(View.INVISIBLE);
							topReturn.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (eventCode == EventCode.GETPORTALTOKEN) {
			AppPortal appPortal = (AppPortal) event.getReturnParamAtIndex(0);
			if (appPortal != null) {
				String token = appPortal.getToken();
				if (mUrl.contains("%token%")) {
					mUrl = mUrl.replace("%token%", token);
				}
				if (MainActivity.mCustomApps) {
					if (CommonUtils.isNetworkAvailable(this)) {
						if (notConnection != null) {
							notConnection.setVisibility(View.INVISIBLE);
						}
						if (xWalkView != null) {
							xWalkView.setVisibility(View.VISIBLE);
							xWalkView.load(mUrl, null);
						}
						if (topReturn != null) {
							topReturn.setVisibility(View.GONE);
						}
					} else {
						if (notConnection != null) {
							notConnection.setVisibility(View.VISIBLE);
						}
						if (xWalkView != null) {
							xWalkView.setVisibility(View.INVISIBLE);
						}
						if (topReturn != null) {
							topReturn.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (eventCode == EventCode.IS_NOT_REFRESH) {
		} else if (eventCode == EventCode.REFRESH_LITE_APP_LIST) {
			// Forwards the refresh request as a GET_LITE_APP_LIST event.
			AndroidEventManager.getInstance().pushEvent(EventCode.GET_LITE_APP_LIST);
		} else if (eventCode == EventCode.MENU_EVENT_GETTOKEN) {
			// The haveBeenRun flag lets only one listener act on a given event. Return params 0 to
			// 2 are token, group id and URL, and gId and url must not be null because contains is
			// called on them.
			if (event.isSuccess() && !event.isHaveBeenRun()) {
				String token = (String) event.getReturnParamAtIndex(0);
				String gId = (String) event.getReturnParamAtIndex(1);
				String url = (String) event.getReturnParamAtIndex(2);
				String returnParamAtIndex = (String) event.getReturnParamAtIndex(3);
				String urlSite = "";
				if (( !TextUtils.isEmpty(gId) && gId.contains("http")) || (gId.contains("local"))) {
					urlSite = gId;
				}
				if (( !TextUtils.isEmpty(url) && url.contains("http")) || (url.contains("local"))) {
					urlSite = url;
				}
				if (!TextUtils.isEmpty(urlSite) && urlSite.contains("%token%")) {
					urlSite = urlSite.replace("%token%", token);
				}
				if (!TextUtils.isEmpty(urlSite) && urlSite.contains("%smartid%")) {
					urlSite = urlSite.replace("%smartid%",CharactorUtils.compositeSmartIdForUrlEncode());
				}
				if (!TextUtils.isEmpty(urlSite) && urlSite.contains("%groupid%")) {
					urlSite = urlSite.replace("%groupid%", gId);
				}
				// The launch happens even when urlSite stayed empty.
				NetAppWebViewActivity.launch(CustomAppActivity.this, "",urlSite);
				event.setHaveBeenRun(true);
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// If the change button is hidden, shows it together with the left zoom buttons; otherwise
		// hides them. The close button ends hidden either way.
		case R.id.topreturn_left_return:
			if(topreturnLeftChange.getVisibility() != View.VISIBLE){
				topreturnLeftChange.setVisibility(View.VISIBLE);
				topreturnLeftClose.setVisibility(View.GONE);
				zoomIn.setVisibility(View.VISIBLE);
				zoomOut.setVisibility(View.VISIBLE);
			}else{
				topreturnLeftChange.setVisibility(View.GONE);
				topreturnLeftClose.setVisibility(View.GONE);
				zoomIn.setVisibility(View.GONE);
				zoomOut.setVisibility(View.GONE);
			}
			break;
		// Adds 20 and clamps at 200, where the zoom-in icons switch to the "biggest" image. Below
		// the limit all four icons go back to normal. Example: 180 + 20 reaches 200 and is
		// clamped; 160 + 20 gives 180 with normal icons.
		case R.id.btn_zoom_in:
			defaltSize = defaltSize + 20;
			if (defaltSize >= 200) {
				defaltSize = 200;
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
			} else {
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			settings.setTextZoom(defaltSize);

			break;
		// Subtracts 20 and clamps at 40, where the zoom-out icons switch to the "smallest" image.
		// Example: 60 - 20 reaches 40 and is clamped.
		case R.id.btn_zoom_out:
			defaltSize = defaltSize - 20;
			if (defaltSize <= 40) {
				defaltSize = 40;
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
			} else {
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			settings.setTextZoom(defaltSize);
			break;
		// The change buttons move the bar to the other side; close posts message 2.
		case R.id.topreturn_left_change:
			changeButtonToRight();
			break;
		case R.id.topreturn_left_close:
			mHandler.sendEmptyMessage(2);
			break;
		case R.id.topreturn_right_close:
			mHandler.sendEmptyMessage(2);
			break;
		case R.id.topreturn_right_change:
			changeButtonToLeft();
			break;
		// The right-hand buttons repeat the left-hand logic on the same defaltSize, so both bars
		// always show the same zoom level.
		case R.id.btn_zoom_out_right:
			defaltSize = defaltSize - 20;
			if (defaltSize <= 40) {
				defaltSize = 40;
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_smatest));
			} else {
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight
						.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			settings.setTextZoom(defaltSize);
			break;
		case R.id.btn_zoom_in_right:
			defaltSize = defaltSize + 20;
			if (defaltSize >= 200) {
				defaltSize = 200;
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.btn_biggest));
			} else {
				zoomIn.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOut.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
				zoomInRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_in));
				zoomOutRight.setImageDrawable(getResources().getDrawable(R.drawable.selector_zoom_out));
			}
			settings.setTextZoom(defaltSize);
			break;
		// Mirrors the left return button for the right-hand bar.
		case R.id.topreturn_right_return:
			if(topreturnRightChange.getVisibility() != View.VISIBLE){
				topreturnRightChange.setVisibility(View.VISIBLE);
				topreturnRightClose.setVisibility(View.GONE);
				zoomInRight.setVisibility(View.VISIBLE);
				zoomOutRight.setVisibility(View.VISIBLE);
			}else{
				topreturnRightChange.setVisibility(View.GONE);
				topreturnRightClose.setVisibility(View.GONE);
				zoomInRight.setVisibility(View.GONE);
				zoomOutRight.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	
	/**
	 * INVISIBLE keeps the hidden variant's space in the layout, where GONE would release it.
	 */
	private void changeButtonToLeft(){
		topreturnLeft.setVisibility(View.VISIBLE);
		topreturnRight.setVisibility(View.INVISIBLE);
	}
	private void changeButtonToRight(){
		topreturnLeft.setVisibility(View.INVISIBLE);
		topreturnRight.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
			// super.onBackPressed can throw IllegalStateException once the activity state has been
			// saved. The exception is logged here instead of ending the app.
			try {
				super.onBackPressed();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
	}

	/**
	 * 发送资讯消息给用户
	 **/
	public void onSendInformation1(String title, String description,String url, String thumb, String sourceid, String source,
										String memo, String id) {
		// Closes any open BusinessChatActivity first. Then builds an info message with nulls
		// replaced by "", and content shaped as "[<localized label>]" plus the title. Title,
		// description, sourceid, source and memo are stored in that order through setExtString and
		// setExtStringNext, so their order matters to readers of the message. The message is saved
		// through runEvent before the recent-chat and send events are pushed.
		if (BusinessChatActivity.sInstance != null){
			BusinessChatActivity.sInstance.finish();}
		GCMessage message = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_INFO);
		title = title == null ? "" : title;
		description = description == null ? "" : description;
		sourceid = sourceid == null ? "" : sourceid;
		source = source == null ? "" : source;
		memo = memo == null ? "" : memo;
		url = url == null ? "" : url;

		message.setContent("[" + this.getResources().getString(R.string.newsofinfo) + "]" + title);
		message.setExtString(title);
		message.setExtStringNext(description);
		message.setExtStringNext(sourceid);
		message.setExtStringNext(source);
		message.setExtStringNext(memo);
		message.setExtString2(url);
		message.setExtString2Next(thumb == null ? "" : thumb);
		message.setUserId(id);
		message.setFromType(XMessage.FROMTYPE_SINGLE);
		message.setUserName("");
		message.setFromSelf(true);
		message.setSendTime(System.currentTimeMillis());
		mEventManager.runEvent(EventCode.DB_SaveMessage, message);
		mEventManager.pushEvent(EventCode.HandleRecentChat, message);
		mEventManager.pushEvent(EventCode.IM_SendMessage, message);
	}

	/**
	 * Maps each message file path to a category by FileItem type: 1 office, 2 pdf, 3 pic, 4 media,
	 * 5 other. Other types get no entry but are still uploaded. Nothing happens at all while the
	 * IM connection is down, and the file is not queued for later.
	 */
	private HashMap<String, String> mMapPathtoType = new HashMap<String, String>();
	public void uploadFile(FileItem fileItem, XMessage m) {
		if (GCApplication.isIMConnectionSuccess()) {
			if (fileItem.getFileType() == 1) {
				mMapPathtoType.put(m.getFilePath(), "office");
			} else if (fileItem.getFileType() == 2) {
				mMapPathtoType.put(m.getFilePath(), "pdf");
			} else if (fileItem.getFileType() == 3) {
				mMapPathtoType.put(m.getFilePath(), "pic");
			} else if (fileItem.getFileType() == 4) {
				mMapPathtoType.put(m.getFilePath(), "media");
			} else if (fileItem.getFileType() == 5) {
				mMapPathtoType.put(m.getFilePath(), "other");
			}
			FileMessageUploadProcessor.getInstance().requestUpload(m);
		}
	}

	/**
	 * Tracks page titles, serves the page's file inputs and runs the "gocom_exec" prompt bridge.
	 */
	public class MyUIClient extends XWalkUIClient {
		public MyUIClient(XWalkView view) {
			super(view);
		}

		@Override
		public void onReceivedTitle(XWalkView view, String title) {
			super.onReceivedTitle(view, title);
			titleMap.put(view.getUrl(), title);
			titleString = title;
		}

		/**
		 * 文件上传处理
		 **/
		@Override
		public void openFileChooser(XWalkView view,
				ValueCallback<Uri> uploadFile, String acceptType, String capture) {
			mUploadMessage = uploadFile;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			CustomAppActivity.this.startActivityForResult(
					Intent.createChooser(i, "File Browser"),
					H5_FILECHOOSER_RESULTCODE);
		}

		@Override
		public boolean onJavascriptModalDialog(XWalkView view,
				JavascriptMessageType type, String url, final String message,
				String defaultValue, XWalkJavascriptResult result) {
			// The prompt value has the form "gocom_exec###command###Base64
			// JSON###callback###failure callback". Index 2 is decoded before any command is
			// checked, so every call needs at least three parts and valid Base64. The prompt is
			// confirmed before the command runs, so the page continues at once and later answers
			// come only through callbacks.
			count = 0;
			if (defaultValue.startsWith("gocom_exec")) {
				String[] strCallbackMethod = defaultValue.split("###");
				byte[] bUrl = Base64.decode(strCallbackMethod[2], Base64.DEFAULT);
				result.confirm();
				// Opens a one-to-one chat with the payload's userId.
				if (strCallbackMethod[1].equals("chatWithUser")) {
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("userId")) {
							String uid = myObject.getString("userId");
							SingleChatActivity.launch(CustomAppActivity.this, uid, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("getLocation")) { // 获取位置信息
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					mTimer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							mTimer.cancel();
							mHandler.sendEmptyMessage(GETLOCTIONFAILD);
						}
					};
					mTimer.schedule(task, 6000);
					mHandler.sendEmptyMessage(GETLOCTION);
				} else if (strCallbackMethod[1].equals("openWindow")) { // 打开新窗口
					try {
						URL oldUrl = new URL(url);
						JSONObject myObject = new JSONObject(new String( bUrl));
						if (myObject.has("url")) {
							String newUrl = myObject.getString("url");
							newUrl = new URL(oldUrl, newUrl).toString();
							NetAppWebViewActivity.launch(CustomAppActivity.this,"", newUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("showInfo")) { // 用户信息
					// Opens the user detail screen for the payload's userId.
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("userId")) {
							String uid = myObject.getString("userId");
							DetailUserActivity.launch(CustomAppActivity.this, uid,null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("selectUsers")) {// 切换选人界面，单选多选都在这里面
					// The payload is read twice. Gson fills the static selectorJsModel shared with
					// NetAppWebViewActivity, and the parse helpers then overwrite its lists. Each
					// of the three selection helpers calls setSelectedListAll, so the last
					// non-empty list in the order users, groups, apps wins. selType "0" launches
					// single select with code 8; any other value launches multi select with code
					// 5. Without selType the model is filled but no picker opens.
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					isChooseUser = true;
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						Gson gson = new Gson();
						NetAppWebViewActivity.selectorJsModel = gson.fromJson(new String(bUrl), SelectorJsModel.class);
						if (myObject.has("selType")) {
							// 需要读取的字段如下：
							// 1.selectedUsers 已选中的用户列表
							// 2.selectedGrp 已选中的组列表
							// 3.selectedApp 已选中的应用列表
							// 4.banUsers 屏蔽的用户列表
							// 5.selType 选择类型 0为单选 1为多选
							parseSelectedUsers(myObject);
							parseSelectedGrp(myObject);
							parseSelectedApp(myObject);
							parseBanUsers(myObject);
							if (NetAppWebViewActivity.selectorJsModel.getSelType().equals("0")) {
								ISRADIO = 1;
								RecentUserActivity.launchForResult(CustomAppActivity.this,true,8,true,1);
							} else {
								RecentUserActivity.launchForResult(CustomAppActivity.this,true,5,true,2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("capture")) { // 切换相机扫描界面
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					JSONObject myObject = null;
					try {
						//判断posturl maxlength字段
						myObject = new JSONObject(new String(bUrl));
						if(myObject.has("posturl")){
							postUrl = myObject.getString("posturl");
							if(!postUrl.contains("http")){
								String urlString = postUrl.substring(1,postUrl.length());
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
					if (myObject != null && myObject.has("type")) {
						try {
							typeCamera = myObject.getString("type");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (typeCamera.equals("0")) {
					} else if (typeCamera.equals("1")) {
					} else if (typeCamera.equals("2")) {
					}
				} else if (strCallbackMethod[1].equals("tdcode")) { // 切换二维码扫描界面
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					int numCameras = Camera.getNumberOfCameras();
					for (int i = 0; i < numCameras; i++) {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(i, info);
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						} else {
							 Intent in = new Intent(CustomAppActivity.this, CaptureActivity.class);
							 startActivityForResult(in, SCANRESULT);
							 break;
						}
					}

				} else if (strCallbackMethod[1].equals("launchApp")) { 
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("app")) {
						String info = myObject.getString("app");
						if(info != null && info.indexOf("://")>0){//本地应用跳转(检测是否安装本地应用)
							Uri uri = Uri.parse(myObject.getString("app"));
			                PackageManager packageManager = getPackageManager();
			                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			                boolean isValid = !packageManager.queryIntentActivities(intent,
			                0).isEmpty();
			                if (isValid) {
			                    startActivity(intent);
			                } else {
			                	if (strCallbackMethod.length >= 5 && (strCallbackMethod[4] != null)){//没有安装应用，回调no activity deal错误码
			                		xWalkView.load("javascript:" + strCallbackMethod[4] + "('no activity deal scheme')", null);
			                	}
			                }
						} else{
							Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
							mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							mAllApps = getPackageManager().queryIntentActivities(mainIntent, 0);
							/** 搜索所有安装的应用程序 **/
							for (int i=0; i<mAllApps.size(); i++) {
								ResolveInfo res = mAllApps.get(i);
								pkg = res.activityInfo.packageName;
								arrPkgList.add(pkg);
							}
							if (arrPkgList.contains(info)) {
								Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(info);
								LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(LaunchIntent);
							}else{
								/**未安装该应用，回调失败方法*/
								xWalkView.load("javascript:" + strCallbackMethod[4] + "(" + JSONObject.quote(info) + ")", null);
							}
						  }
						}
					 } catch (Exception e) {
						e.printStackTrace();
					 }
				} else if (strCallbackMethod[1].equals("sendInfoMsg")) { // 发送资讯信息
					try {
						sCallbackMethodSuceed = strCallbackMethod[3]; // 发送成功的回调方法名
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("receivers") && myObject.has("sourceId") && myObject.has("source")
								&& myObject.has("title") && myObject.has("subject")
								&& myObject.has("url") && myObject.has("iconUrl")) {
							String infoReceivers = myObject.getString("receivers");
							String infoSourceId = myObject.getString("sourceId");
							String infoSource = myObject.getString("source");
							String infoTitle = myObject.getString("title");
							String infoSubject = myObject.getString("subject");
							String infoUrl = myObject.getString("url");
							String infoIconUrl = myObject.getString("iconUrl");
							onSendInformation1(infoTitle, infoSubject, infoUrl,infoIconUrl, infoSourceId, infoSource, "",infoReceivers);
						}
					} catch (JSONException e) {
						e.getMessage();
					}
				} else if (strCallbackMethod[1].equals("openAppMsgList")) {// 打开应用消息列表
					Intent intent = new Intent(CustomAppActivity.this,BusinessChatActivity.class);
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("appId")) {
							String appId = myObject.getString("appId");
							if (!TextUtils.isEmpty(appId)) {
								DBReadMessageCountParam param = new DBReadMessageCountParam(0,appId,getIntent().getStringExtra(EXTRA_NAME));
								AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadMessageCount, param);
								mMessageCount = param.mReturnCount;
								if (mMessageCount > 0) {
									intent.putExtra("id", appId);
									intent.putExtra("name", param.mName);
									startActivity(intent);
								}else{
									xWalkView.load("javascript:" + strCallbackMethod[4] + "('')", null);
								}
							} else{
								xWalkView.load("javascript:" + strCallbackMethod[4] + "('')", null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("getAppUUID")) {//获取APPUUID
					String uIDString = SystemUtils.getUDIDNum(GCApplication.getInstance());
					if (TextUtils.isEmpty(uIDString)) {
						xWalkView.load("javascript:" + strCallbackMethod[4] + "('没有获取到设备标识')",null);
					} else{
						xWalkView.load("javascript:"+ strCallbackMethod[3] + "(" + JSONObject.quote(uIDString) + ")", null);
					}

				} else if (strCallbackMethod[1].equals("startLogin")) {   //重置密码后回到登录界面
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						String user = null;
						if (myObject.has("port")) {
							myObject.getString("port");
						}
						if (myObject.has("user")) {
							user = myObject.getString("user");
							user.substring(user.lastIndexOf("@")+1);
						}
						if (myObject.has("ip")) {
							myObject.getString("ip");
						}
						if (myObject.has("smartid")) {
							String smartid = myObject.getString("smartid");
							String smartIdResouce = CharactorUtils.decodeSmartId("YOUR_SMART_KEY", "YOUR_SMART_IV",smartid);
							String[] splits = smartIdResouce.split("/-/");
							user = splits[0];
							//读取到正确的数据进进行保存
							if (splits.length > 2){
								SharedPreferenceManager.putSPValue("user_encrypt", user);
							}
						}
						LoginActivity.launchFromResetPassWord(CustomAppActivity.this,user);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (strCallbackMethod[1].equals("sendGroupInfoMsg")) { // 发送群体广播消息
					sCallbackMethodSuceed = strCallbackMethod[3]; // 发送成功的回调方法名
					sCallbackMethodFailed = strCallbackMethod[4]; // 发送失败的回调方法名
					String guid = null;
					String body = null;
					String title = null;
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
							sourceid = myObject.getString("srcid");
						}
						if (myObject.has("srcname")) {
							source = myObject.getString("srcname");
						}
						if (guid != null && guid.equals(getIntent().getStringExtra(EXTRA_MYID))) {
							// 直接处理
							AndroidEventManager.getInstance().pushEvent(EventCode.IM_SENDSPORTMSG, title, body,sportUrl, sourceid, source);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("closeWebWindow")) { // 关闭新窗口
					try {
						JSONObject myObject = new JSONObject(new String(bUrl));
						if (myObject.has("cmd")) {
							String cmd = myObject.getString("cmd");
							if ("closeWebWindow".equals(cmd)) {
								CustomAppActivity.this.finish();

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("closeWindow")) { //关闭应用
					CustomAppActivity.this.finish();
				} else if (strCallbackMethod[1].equals("maxWindow")) { // 回调最大化功能
					xWalkView.evaluateJavascript("javascript:" + strCallbackMethod[3] + "('success')",new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
				} else if (strCallbackMethod[1].equals("getSmartKeys")) {
					String keyBase64 = Base64.encodeToString("YOUR_SMART_KEY".getBytes(), Base64.DEFAULT);
					String vectorBase64 = Base64.encodeToString("YOUR_SMART_IV".getBytes(), Base64.DEFAULT);
					JSONObject jsonString =new JSONObject();
					try {
						jsonString.put("key", keyBase64);
						jsonString.put("vector", vectorBase64);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					xWalkView.evaluateJavascript("javascript:" + strCallbackMethod[3] + "(eval("+ jsonString.toString() + "))",new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
					for ( int i = 0; i<strCallbackMethod.length;i++){
					}
				} else if (strCallbackMethod[1].equals("uploadFile")) { // 上传文件
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					try {
						ChooseFileActivity.launchForResult(CustomAppActivity.this,FILECHOOSER_RESULTCODE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (strCallbackMethod[1].equals("getWifiSSIDs")) { //回调获取wifi的ssid
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					StringBuilder sbJson = new StringBuilder();
					try {
						if (!TextUtils.isEmpty((NetWorkUtil.getWifiSsid(CustomAppActivity.this)))) {
							sbJson.append("{ssid:"+ JSONObject.quote(String.valueOf(NetWorkUtil.getWifiSsid(CustomAppActivity.this))) + ",bssid:"+ JSONObject.quote(String.valueOf(NetWorkUtil.getWifiBssid(CustomAppActivity.this))) + "}");
							xWalkView.load("javascript:" + sCallbackMethod + "(eval(" + sbJson.toString() + "))",null);
						}  else{
							xWalkView.load("javascript:" + strCallbackMethod[4] + "('')", null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (strCallbackMethod[1].equals("getNetworkStatus")) { //回调获取网络的状态
					sCallbackMethod = strCallbackMethod[3]; // 获取回调方法名
					try {
						String netWorkStatus = NetWorkUtil.getCurrentNetworkType(CustomAppActivity.this);
						xWalkView.load("javascript:" + strCallbackMethod[3] + "(" + JSONObject.quote(String.valueOf(netWorkStatus)) + ")", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// true marks the prompt as handled, so XWalk shows no dialog; any other prompt
				// value gets the default handling below.
				return true;
			}
			return super.onJavascriptModalDialog(view, type, url, message,
					defaultValue, result);
		}
	}

	/**
	 * Splits the comma list and keeps the first copy of each id in order. Example: "a,b,a" gives
	 * [a, b], and "a,,b" keeps the empty middle entry: [a, "", b]. An empty value leaves the model
	 * unchanged.
	 */
	private void parseBanUsers(JSONObject myObject) throws JSONException {
		ArrayList<String> listTemp = new ArrayList<String>();
		if(myObject.has("banUsers")) {
			String banUsers = myObject.getString("banUsers");
			if(!TextUtils.isEmpty(banUsers)) {
				String[] usersId = banUsers.split(",");
				for(int i= 0;i<usersId.length;i++) {
					if ((usersId[i] != null) && !listTemp.contains(usersId[i])) {
						listTemp.add(usersId[i]);
					}
				}
				NetAppWebViewActivity.selectorJsModel.setBanUsersList(listTemp);
			}
		}
	}

	/**
	 * Same splitting as parseBanUsers; one list object is set as both the selected apps and the
	 * combined selection.
	 */
	private void parseSelectedApp(JSONObject myObject) throws JSONException {
		ArrayList<String> listTemp = new ArrayList<String>();
		if(myObject.has("selectedApp")) {
			String banUsers = myObject.getString("selectedApp");
			if(!TextUtils.isEmpty(banUsers)) {
				String[] usersId = banUsers.split(",");
				for(int i= 0;i<usersId.length;i++) {
					if ((usersId[i] != null) && !listTemp.contains(usersId[i])) {
						listTemp.add(usersId[i]);
					}
				}
				NetAppWebViewActivity.selectorJsModel.setSelectedAppsList(listTemp);
				NetAppWebViewActivity.selectorJsModel.setSelectedListAll(listTemp);
			}
		}
	}

	/**
	 * Same splitting as parseBanUsers; one list object is set as both the selected groups and the
	 * combined selection.
	 */
	private void parseSelectedGrp(JSONObject myObject) throws JSONException {
		ArrayList<String> listTemp = new ArrayList<String>();
		if(myObject.has("selectedGrp")) {
			String banUsers = myObject.getString("selectedGrp");
			if(!TextUtils.isEmpty(banUsers)) {
				String[] usersId = banUsers.split(",");
				for(int i= 0;i<usersId.length;i++) {
					if ((usersId[i] != null) && !listTemp.contains(usersId[i])) {
						listTemp.add(usersId[i]);
					}
				}
				NetAppWebViewActivity.selectorJsModel.setSelectedGroupsList(listTemp);
				NetAppWebViewActivity.selectorJsModel.setSelectedListAll(listTemp);
			}
		}
	}

	//已选人员集合
	private void parseSelectedUsers(JSONObject myObject) throws JSONException {
		if(myObject.has("selectedUsers")) {
			String selectedUsers = myObject.getString("selectedUsers");
			if(!TextUtils.isEmpty(selectedUsers)) {
				uidList.clear();
				String[] usersId = selectedUsers.split(",");
				for(int i= 0;i<usersId.length;i++) {
					if ((usersId[i] != null) && !uidList.contains(usersId[i])) {
						uidList.add(usersId[i]);
					}
				}
				NetAppWebViewActivity.selectorJsModel.setSelectedUsersList(uidList);
				NetAppWebViewActivity.selectorJsModel.setSelectedListAll(uidList);
			}
		}
	}

	/**
	 * Drives the progress bar, handles load errors and asks the user about SSL errors.
	 */
	class MyResourceClient extends XWalkResourceClient {
		MyResourceClient(XWalkView view) {
			super(view);
		}
		@Override
		public void onProgressChanged(XWalkView view, int progressInPercent) {
			// 100 hides the bar; any other value shows it and sets the progress. Example: 40 makes
			// the bar visible at 40.
			if(progressInPercent == 100){
				bar.setVisibility(View.INVISIBLE);
			}else{
				if(View.INVISIBLE == bar.getVisibility()){
					bar.setVisibility(View.VISIBLE);
				}
				bar.setProgress(progressInPercent);
			}
			super.onProgressChanged(view, progressInPercent);
		}
	
		@Override
		public void onReceivedLoadError(XWalkView view, int errorCode,
				String description, String failingUrl) {
			// Only -1 triggers a reload of the home page, and only when the failing URL is not the
			// home page itself, so a failing home page is not reloaded again and again. Unlisted
			// codes are ignored.
			switch (errorCode) {
			case -1: // 未知错误
				if (mUrl != null && !mUrl.equals(failingUrl)) {
					xWalkView.load(mUrl, null);
				}
				break;
			case -2: // 主机连接失败
				Toast.makeText(CustomAppActivity.this, "无法打开当前页面",Toast.LENGTH_SHORT).show();
				break;
			case -6: // 服务器拒绝连接
				Toast.makeText(CustomAppActivity.this, "服务器拒绝连接",Toast.LENGTH_SHORT).show();
				break;
			case -8: // 操作超时
				Toast.makeText(CustomAppActivity.this, "操作超时",Toast.LENGTH_SHORT).show();
				break;
			case -10: // 未知错误
				Toast.makeText(CustomAppActivity.this, "未知错误",Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	
		/** 处理SSL中的证书问题 */
		@Override
		public void onReceivedSslError(XWalkView view,
				ValueCallback<Boolean> callback, SslError error) {
			// The user decides in a dialog: "continue" passes true to the callback and "cancel"
			// passes false.
			showDialog(CustomAppActivity.this, callback);
		}
	
		public void showDialog(final Context context,
				final ValueCallback<Boolean> callback) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("连接不安全或证书不受信任");
			builder.setMessage("是否继续");
			// The dialog cannot be cancelled, so the back button cannot close it without an answer
			// reaching the callback.
			builder.setCancelable(false);
			builder.setPositiveButton("继续",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					callback.onReceiveValue(true);// 继续访问
				}
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onReceiveValue(false);// 取消访问
					Toast.makeText(CustomAppActivity.this, "无法打开当前页面",Toast.LENGTH_SHORT).show();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

}
