/*
 * Screen that checks for, downloads and offers to install a new app version, showing progress in a
 * notification and a progress bar. A log file on external storage holds a download_success marker;
 * onCreate and onResume read it into res, and onCreate weighs it against the versioned APK file to
 * decide whether the button says install. A button click pushes an update check; its result
 * arrives in onEventRunEnd, and showUpdataDialog then pushes the download event together with
 * handler, which receives progress and completion messages. Download flags shared with other code
 * live in VersionManager.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.VersionManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.ToastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

public class UpdataActivity extends GCBaseActivity implements View.OnClickListener{

	private TextView versionTextView = null;
	private TextView versionDiscription = null;
	private Button updata = null;
	private String newversion;
	private String description;
	private OutputStream os;
	/**
	 * Log contents; starts empty so the equals checks work even when reading fails.
	 */
	private String res = "";
	private File log = new File(Environment.getExternalStorageDirectory()
			+ "/updata", "updata_log.txt");
	private String filename;
	private boolean in_updata = false;
	private NotificationManager manager;
	private Notification notif;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here, so destroying an
	 * older screen does not clear a newer one.
	 */
	public static UpdataActivity instance = null;
	private ProgressBar updata_progressbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Bundle bundle = getIntent().getExtras();
		AndroidEventManager.getInstance().addEventListener(
				EventCode.APP_Updata_Handle, this,false);
		AndroidEventManager.getInstance().addEventListener(
				EventCode.APP_Download, this,false);
		// Extras are keyed by the strings 0 and 1; getExtras() must not be null, so the screen has
		// to be launched with a bundle.
		description = bundle.getString("0");
		newversion = bundle.getString("1");
		initControl();
		filename = newversion;
		if (log.exists() == false) {
			try {
				log.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// Reads the whole log, taking available() as its length; any failure leaves res empty
			// and leads into the empty-log branch below.
			FileInputStream fin = new FileInputStream(log);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No marker: an existing APK is kept only if VersionManager already flags success,
		// otherwise it is treated as incomplete and deleted. With newversion 2.0 the file checked
		// is updata/gocom2.0.apk under external storage.
		if (res.equals("")) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/updata" + "/gocom" + filename + ".apk");
			if (file.exists() == true) {
				if (VersionManager.getVersionManager().getIssuccess()) {
					res = "download_success";
					updata.setText(R.string.install);
				} else {
					file.delete();
				}
			}
		} else if (res.equals("download_success")) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/updata" + "/gocom" + filename + ".apk");
			if (file.exists() == false) {
				log.delete();
				res = "";
			} else {
				updata.setText(R.string.install);
				VersionManager.getVersionManager().setIssuccess(true);
			}

		}
	}
	protected void onUpdataButtonClick(View v){
		mEventManager.pushEvent(EventCode.APP_Updata);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.APP_Updata_Handle, this);
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.APP_Download, this);
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_updata;
		ba.mAddBackButton = true;
	}
	private void initControl() {
		versionTextView = (TextView) this.findViewById(R.id.title_textview);
		versionTextView.setText(newversion);
		versionDiscription = (TextView) this
				.findViewById(R.id.newversion_description_tv);
		versionDiscription.setText(description);
		updata = (Button) this.findViewById(R.id.updata_button);
		updata.setOnClickListener(this);
		updata_progressbar = (ProgressBar) this
				.findViewById(R.id.updata_progressBar);
		updata_progressbar.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what carries the state: 0 means download finished, 100 means the file is complete,
			// any other value is a percentage; e.g. 42 sets the notification text to 42% and both
			// bars to 42 of 100.
			case 0:
				ToastManager.getInstance(UpdataActivity.this).show(
						R.string.download_ok);
				updata_progressbar.setProgress(100);
				VersionManager.getVersionManager().setIsdownloading(false);
				updata.setText(R.string.install);
				updata.setClickable(true);
				break;
			case 100:
				VersionManager.getVersionManager().setIssuccess(true);
				try {
					// Writing the marker lets later visits treat the APK as complete;
					// FileOutputStream replaces the log's previous contents.
					os = new FileOutputStream(log);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					os = null;
				}
				if (os != null) {
				try {
					os.write("download_success".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					os.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
				in_updata = false;
				updata_progressbar.setProgress(msg.what);
				// Removes the progress notification posted under id 0.
				manager.cancel(0);
				break;
			default:
				notif.contentView.setTextViewText(R.id.content_view_text1, msg
						.what + "%");
				notif.contentView.setProgressBar(R.id.content_view_progress,
						100, msg.what, false);
				manager.notify(0, notif);
				updata_progressbar.setProgress(msg.what);
				break;
			}
		}
	};

	@Override
	public void onEventRunEnd(Event event) {
		final int code = event.getEventCode();
		if (code == EventCode.APP_Updata_Handle) {
			Sys sys = (Sys) event.getParams()[0];
			// No current version known: the result is ignored. A result other than no only reports
			// that no download is needed; no starts the download, marked forced when forceupdate
			// is 1.
			if (TextUtils.isEmpty(VersionManager.getVersionManager().getNow_version())) {
				
			} else if (!sys.mAttris.getAttributeValue("result").equals("no")) {
				VersionManager.getVersionManager().setNew(true);
				ToastManager.getInstance(UpdataActivity.this).show(
						R.string.alreay_updata);
			} else {
				if (sys.mAttris.getAttributeValue("forceupdate").equals("1")) {
					VersionManager.getVersionManager().setForceupdate(1);
				}
				showUpdataDialog(sys.mAttris.getAttributeValue("description"),
						sys.mAttris.getAttributeValue("updateurl"),
						sys.mAttris.getAttributeValue("newversion"));
				VersionManager.getVersionManager().setIsdownloading(true);
			}
		}
	}

	private void showUpdataDialog(String description, String filepath,
			String newVersion) {
		// filename was set equal to newversion in onCreate, so st and st1 name the same APK. With
		// marker and file both present the download event is pushed without a notification;
		// otherwise a progress notification with id 0 is posted first.
		String st = "/gocom" + filename + ".apk";
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/updata" + st);
		if (res.equals("download_success") && file.exists()) {
			String st1 = "/gocom" + newversion + ".apk";
			VersionManager.getVersionManager().setIssuccess(true);
			AndroidEventManager.getInstance().pushEvent(EventCode.APP_Download,
					filepath, this, handler, st1);
		} else {
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notif = new Notification();
			notif.icon = com.garbenor.gocom.R.drawable.splash_logo;
			notif.tickerText = getResources().getString(R.string.isdownloading);
			notif.contentView = new RemoteViews(getPackageName(),
					R.layout.notification_downloadapp);
			PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
					new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
			notif.contentIntent = pendingintent;
			manager.notify(0, notif);
			String st1 = "/gocom" + newversion + ".apk";
			AndroidEventManager.getInstance().pushEvent(EventCode.APP_Download,
					filepath, this, handler, st1);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.updata_button) {
			// First click starts the update check and turns the button into cancel; the second
			// cancels the HTTP download and resets the shared flags so a new download can start.
			if (in_updata == false) {
				onUpdataButtonClick(v);
				updata_progressbar.setVisibility(View.VISIBLE);
				updata.setText(R.string.download_cancel);
				in_updata = true;
			} else if (in_updata == true) {
				HttpUtils.downloadcancel();
				updata_progressbar.setVisibility(View.INVISIBLE);
				in_updata = false;
				updata.setText(R.string.updata_now);
				VersionManager.getVersionManager().setIsdownloading(false);
				VersionManager.getVersionManager().setIssuccess(false);
				VersionManager.getVersionManager().setDownloadcancel(true);
			}
		} else if (v == mButtonBack) {
			onBackPressed();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the log so a marker written by the handler while the screen was away is seen by
		// showUpdataDialog.
		try {
			FileInputStream fin = new FileInputStream(log);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
