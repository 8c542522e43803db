/*
 * Runs the personal-information screen's slow work on background threads with RxJava and delivers
 * the results to the main thread. subscribeOnNet uploads the cached temporary avatar file to the
 * chat server's HTTP endpoint and shows a toast on success or on error. subscribeOnService emits a
 * fixed string and toasts it. personalInformationVCard fetches the local user's vCard over the
 * XMPP connection through a SimpleXmppObserable. The first two are tied to the given activity's
 * lifecycle through bindToLifecycle.
 */
package com.garbenor.gocom.presenter;

import android.text.TextUtils;
import android.widget.Toast;

import com.garbenor.base.RxActivity;
import com.garbenor.base.SimpleXmppObserable;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonalInformationPresenter {

	public PersonalInformationPresenter() {
	}
	
	/************************************************************************
	 *         存放	一些访问网络或者服务的耗时操作                                        *	
	 ************************************************************************/
	public void subscribeOnNet(final RxActivity activity){
		
		// The upload runs on a new thread, and observeOn moves the callbacks to the main thread,
		// where the Toast calls are made. At most one value is emitted, and the stream never
		// signals completion.
		Observable.create(new Observable.OnSubscribe<String>(){
			@Override
			public void call(Subscriber<? super String> subscriber) {
				// The Event only carries the temporary avatar path, which is read straight back as
				// the file to upload.
				Event event = new Event(EventCode.GC_UploadAvatar,new Object[]{getAvatarTempFilePath()});
				String filePath = (String)event.getParamAtIndex(0);
				String url = getUrlPrefix() + "uppic.php";
				
				HashMap<String, String> mapValues = new HashMap<String, String>();
				// Sends the local user with the connection's JID suffix as "username", and the
				// file under the form field "upfile".
				mapValues.put("username", GCIMSystem.mConnection.addJidSuffix(GCApplication.getLocalUser()));
				HashMap<String, String> mapFiles = new HashMap<String, String>();
				mapFiles.put("upfile", filePath);
				
				// Any non-null response from doPost counts as success, whatever its content.
				if (HttpUtils.doPost(url, mapValues, mapFiles)!=null) {
					subscriber.onNext("上传图片成功");
				}else{
					subscriber.onError(new Exception("上传图片失败"));
				}
	        }}).subscribeOn(Schedulers.newThread())
           .observeOn(AndroidSchedulers.mainThread())
           .compose(activity.bindToLifecycle())
           .subscribe(new Subscriber<Object>(){
   			@Override
   			public void onCompleted() {
   			}

   			@Override
   			public void onError(Throwable e) {
   				// e.toString() shows the exception's class name before its message.
   				Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
   			}

   			@Override
   			public void onNext(Object s) {
   				Toast.makeText(activity, s.toString(), Toast.LENGTH_SHORT).show();
   			}
    	});
	}
	
	protected String getUrlPrefix() {
		return "http://" + GCIMSystem.mConnection.getHttpIp() + ":" + GCIMSystem.mConnection.getHttpPort() + "/";
	}
	
	/**
	 * Builds a fixed "tempavatar" file in the app's external cache directory; it is static, so the
	 * path can be had without an instance.
	 */
	public static String getAvatarTempFilePath(){
		return SystemUtils.getExternalCachePath(XApplication.getApplication()) + File.separator + "tempavatar";
	}
	
	public void subscribeOnService(final RxActivity activity){
		// Emits one fixed string, and errors are ignored.
		Observable.just("hello world!").subscribeOn(Schedulers.newThread())
	           .observeOn(AndroidSchedulers.mainThread())
	           .compose(activity.bindToLifecycle())
	           .subscribe(new Subscriber<Object>(){
	   			@Override
	   			public void onCompleted() {
	   			}

	   			@Override
	   			public void onError(Throwable e) {
	   			}

	   			@Override
	   			public void onNext(Object s) {
	   				Toast.makeText(activity, s.toString(), Toast.LENGTH_SHORT).show();
	   			}
	    	});
	}
	
	public Observable personalInformationVCard(RxActivity activity){
		SimpleXmppObserable baseXmppObserable = new SimpleXmppObserable() {
			@Override
			public void dealWithXmppBackGroud(Subscriber<? super Object> subscriber) {
				// Nothing is emitted when the local user is empty.
				Event event = new Event(EventCode.IM_LoadVCard,new Object[]{GCApplication.getLocalUser()});
				String user = (String) event.getParamAtIndex(0);
				if(!TextUtils.isEmpty(user)){
					GoComVCard vcard = null;
					try {
						// On an XMPPException, onError gets a generic network-failure message, and
						// the null vcard is still added as the event's return value.
						vcard = GCIMSystem.mConnection.getVCard(user);
						subscriber.onNext(vcard);
					} catch (XMPPException e) {
						e.printStackTrace();
						subscriber.onError(new Exception("网络连接异常"));
					}
	   				event.addReturnParam(vcard);
				}
			}
		};
		
		// Returns the raw Observable that subscribeOnServiceCallback builds for this activity.
		return baseXmppObserable.subscribeOnServiceCallback(activity);
	}
	

}
