/*
 * Shows a new app version with its description and lets the user start or cancel downloading the
 * package, with progress shown in an in-screen bar and in a notification. A click pushes an
 * update-check event, and its answer arrives in onEventRunEnd. There showUpdataDialog pushes a
 * download event that carries the handler, which then receives progress messages: what=0 means
 * finished, 100 means success and any other value is a percent. A log file on external storage
 * that holds "download_success", together with the shared VersionManager flags, records whether a
 * completed package already exists. onCreate and onResume read that record again.
 */
package com.garbenor.gocom.activity.login_step;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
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
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.utils.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

public class UpdataActivity extends GCBaseActivity implements View.OnClickListener{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance.
	 */
	public static UpdataActivity instance = null;
	private TextView versionTextView = null;
	private TextView versionDiscription = null;
	private String description;
	private Button updata = null;
	private String newversion;
	/**
	 * Content of the log file: "" means no completed download is recorded, "download_success"
	 * means one is.
	 */
	private String res = "";
	private OutputStream os;
	private String filename;
	/**
	 * Switches the button between starting a download and cancelling it.
	 */
	private boolean in_updata = false;
	private ProgressBar updata_progressbar;
	private NotificationManager manager;
	private Notification notif;
	/**
	 * The marker file sits beside the package, which lives at /updata/gocom<version>.apk on
	 * external storage.
	 */
	private File log = new File(Environment.getExternalStorageDirectory()+"/updata", "updata_log.txt");
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Finished: show the install label, fill the bar and clear the downloading flag.
			case 0:
				mToastManager.show(R.string.download_ok);
				updata_progressbar.setProgress(100);
				VersionManager.getVersionManager().setIsdownloading(false);
				updata.setText(R.string.install);
				updata.setClickable(true);
				break;
			// Writing the marker is what lets a later onCreate find res equal to
			// "download_success" and offer install. It also resets in_updata so the next click
			// starts over, and removes notification id 0.
			case 100:
				VersionManager.getVersionManager().setIssuccess(true);
				try {
					os = new FileOutputStream(log);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					os = null;
				}
				if (os != null) {
				try {
					os.write("download_success".getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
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
				if (manager != null) {
					manager.cancel(0);
				}
				break;

			// Any other value is a percent. For example, what=37 shows "37%" and sets both bars to
			// 37 of 100. notif stays null when showUpdataDialog took its first branch, and then
			// only the in-screen bar moves.
			default:
				if (notif != null) {
					notif.contentView.setTextViewText(R.id.content_view_text1, msg.what+"%");
					notif.contentView.setProgressBar(R.id.content_view_progress, 100, msg.what, false);
					manager.notify(0, notif);
				}
				updata_progressbar.setProgress(msg.what);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Bundle bundle = this.getIntent().getExtras();
		addAndManageEventListener(EventCode.APP_Updata_Handle);
		addAndManageEventListener(EventCode.APP_Download);
		// Extras keyed "0" and "1" carry the description and the version string, so the bundle
		// must not be null.
		description = bundle.getString("0");
		newversion = bundle.getString("1");
		initControl();
		// The version doubles as the package file name, so version 2.1 gives /updata/gocom2.1.apk.
		filename = newversion;
		if(!log.exists()){
			try {
				log.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {  
            FileInputStream fin = new FileInputStream(log);  
            // available() is used as the whole file length, and the file is read in one call.
            int length = fin.available();  
            byte [] buffer = new byte[length];    
            fin.read(buffer);       
            res = EncodingUtils.getString(buffer, "UTF-8");  
            fin.close();  
        } catch(Exception e){  
            e.printStackTrace();  
        } 
		// With no marker, an existing package is kept only if VersionManager reports success.
		// Otherwise it is treated as a partial download and deleted.
		if(res.equals("")){
			File file = new File(Environment.getExternalStorageDirectory()+"/updata/gocom"+filename+".apk");
			if(file.exists())
			{
				if(VersionManager.getVersionManager().getIssuccess()){
					res = "download_success";
					updata.setText(R.string.install);
				}
				else
				{
					file.delete();
				}
			}
		}
		else if(res.equals("download_success")){
			File file = new File(Environment.getExternalStorageDirectory()+"/updata/gocom"+filename+".apk");
			if(!file.exists())
			{
				log.delete();
				res = "";
			}
			else {
				updata.setText(R.string.install);
				VersionManager.getVersionManager().setIssuccess(true);
			}	
		}
	}
    /**
     * Starts the version check, whose answer comes back as APP_Updata_Handle.
     */
    protected void onUpdataButtonClick(View v) {
    	mEventManager.pushEvent(EventCode.APP_Updata);
    }
    @Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(EventCode.APP_Updata_Handle, this);
		// A newer instance may already have replaced the static reference, so it is only cleared
		// when it still points here.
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
    	versionTextView = (TextView)findViewById(R.id.title_textview);
    	versionTextView.setText(newversion);
    	versionDiscription =  (TextView) findViewById(R.id.newversion_description_tv);
    	versionDiscription.setText(description);
    	updata = (Button)findViewById(R.id.updata_button);
    	updata.setOnClickListener(this);
    	updata_progressbar = (ProgressBar)findViewById(R.id.updata_progressBar);
		// The bar stays hidden until onClick starts a download.
		updata_progressbar.setVisibility(View.INVISIBLE);
    }
	@Override
	public void onEventRunEnd(Event event) {
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.APP_Updata_Handle){
			Sys packet = (Sys) event.getParams()[0];
			// With no current version known, the answer is ignored.
			if(TextUtils.isEmpty(VersionManager.getVersionManager().getNow_version())){}
			else{
				// Any result other than "no" is reported as already up to date; only "no" leads to
				// a download.
				if(!"no".equals(packet.mAttris.getAttributeValue("result")))
    			{
					VersionManager.getVersionManager().setNew(true);
    				mToastManager.show(R.string.alreay_updata);
    			}
    			else {
    				if("1".equals(packet.mAttris.getAttributeValue("forceupdate"))){//=1强制更新
            			VersionManager.getVersionManager().setForceupdate(1);
    				}
    				showUpdataDialog(packet.mAttris.getAttributeValue("description"),packet.mAttris.getAttributeValue("updateurl"),packet.mAttris.getAttributeValue("newversion"));
    				// Cleared again by handler case 0 or by cancelling in onClick.
    				VersionManager.getVersionManager().setIsdownloading(true);
    			}
			}
		}
	}
	/**
	 * No dialog is shown. The method either pushes the download straight away or first posts a
	 * progress notification. The package path uses the filename field, not the version argument.
	 */
	private void showUpdataDialog(String description,String url,String version){
		File file = new File(Environment.getExternalStorageDirectory()+"/updata/gocom"+filename+".apk");
		// A recorded package skips the notification, so notif stays null for this download.
		if(res.equals("download_success")&&file.exists()){
			String name = "/gocom"+ newversion + ".apk";
			VersionManager.getVersionManager().setIssuccess(true);
			AndroidEventManager.getInstance().pushEvent(EventCode.APP_Download,url,this,handler,name);
		}else {
			manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notif = new Notification();
			notif.icon = R.drawable.splash_logo;
			notif.tickerText = getResources().getString(R.string.isdownloading);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_downloadapp);
			notif.contentView = contentView;
			PendingIntent contentIntent = PendingIntent.getActivity(UpdataActivity.this, 0, new Intent(), 
					PendingIntent.FLAG_CANCEL_CURRENT);
			notif.contentIntent = contentIntent;
			// Id 0 matches the later notify updates and cancel(0) in the handler.
			manager.notify(0, notif);
			String name = "/gocom"+ newversion + ".apk";
			AndroidEventManager.getInstance().pushEvent(EventCode.APP_Download,url,this,handler,name);
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.updata_button){
			// The first click starts a download and the next one cancels it.
			if(!in_updata){
				onUpdataButtonClick(v);
				updata_progressbar.setVisibility(View.VISIBLE);
				updata.setText(R.string.download_cancel);
				in_updata = true;
			}
			else if(in_updata){
				// Clearing issuccess means a later onCreate with no marker deletes the partial
				// package.
				HttpUtils.downloadcancel();
				updata_progressbar.setVisibility(View.INVISIBLE);
				in_updata = false;
				updata.setText(R.string.updata_now);
				VersionManager.getVersionManager().setIsdownloading(false);
				VersionManager.getVersionManager().setIssuccess(false);
				VersionManager.getVersionManager().setDownloadcancel(true);
			}
		}
		else if(v == mButtonBack){
			this.onBackPressed();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the marker so res reflects a download that handler case 100 finished while the
		// screen was paused.
		FileInputStream fin = null;
		try {  
            fin = new FileInputStream(log);  
            int length = fin.available();  
            byte [] buffer = new byte[length];    
            fin.read(buffer);       
            res = EncodingUtils.getString(buffer, "UTF-8");  
            fin.close();  
        } catch(Exception e){  
            e.printStackTrace();  
        } finally {
            try {
                fin.close();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
	}
}
