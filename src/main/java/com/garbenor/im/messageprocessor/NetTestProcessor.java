/*
 * Runs one of three network probes when an event arrives and records the result on that event.
 * onEventRun waits half a second and checks connectivity. It then sends the event to a file round
 * trip (checkFile), a TCP connect to the TURN server (checkTurn) or a blog-service POST
 * (checkMoment). The file round trip writes a small file in the cache directory with touchFile,
 * uploads it, then downloads it again from the URL getFileUrl builds. Outcomes are reported only
 * through the event: the success flag, a fail message, or a return parameter of -1 or 1.
 */
package com.garbenor.im.messageprocessor;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.SystemUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetTestProcessor implements EventManager.OnEventRunner{

	/**
	 * One name serves three places: the local cache file, the server path fetched in getFileUrl
	 * and the download destination.
	 */
	private final static String FILE_NAME = "net_test.txt";
	/**
	 * Static, so it is bound to whichever thread first loads the class; it is handed to every
	 * HttpUtils call made here.
	 */
	private static final Handler handler=new Handler();
	private Context cxt;
	public NetTestProcessor(Context cxt){
		// The application context is kept so that this processor never holds on to an activity.
		this.cxt = cxt.getApplicationContext();
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		try {
			// Every test starts after this 500 ms pause; an interruption is only logged and the
			// test still runs.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// With no network, every event code fails here with return parameter -1 and no probe is
		// attempted.
		if(!SystemUtils.isNetworkAvailable(cxt)){
			event.setSuccess(false);
			event.setFailMessage(cxt.getString(R.string.noconnection));
			event.addReturnParam(-1);
		}else{
			if(EventCode.NET_FILE_TEST == event.getEventCode()){
				checkFile(event);
			}else if(EventCode.NET_VIDEO_TEST_TURN == event.getEventCode()){
				// The TURN probe reports only through return parameter -1 or 1 and leaves the
				// success flag unset.
				if(!checkTurn()){
					event.addReturnParam(-1);
				}else{
					event.addReturnParam(1);
				}
			}else if(EventCode.NET_WORK_TEST == event.getEventCode()){
				checkMoment(event);
			}
		}
	}
	
	/**
	 * Sends {userid, oldmsg: [], msgid: 0} as the "code" form field; any non-empty response counts
	 * as success, and its content is not inspected.
	 */
	private void checkMoment(Event event) throws JSONException {
		Map<String, String> mapToParamsValue = new HashMap<String,String>();
		JSONObject object = new JSONObject();
		object.put("userid", GCApplication.getLocalUser());
		object.put("oldmsg", new JSONArray());
		object.put("msgid", 0);
		mapToParamsValue.put("code", object.toString());
		String path = GoComConnection.getBlogIpPort()+ "/WorkShare/service/Blog/getMsgByMyGroups";
		String download = HttpUtils.doPostForMoment(path, mapToParamsValue);
		if(TextUtils.isEmpty(download)){
			event.setSuccess(false);
			event.setFailMessage("moment test error");
		}else{
			event.setSuccess(true);
		}
	}

	private void checkFile(Event event) {
		String path = touchFile();
		// touchFile returns "" when the write fails, so a failed write and a missing upload URL
		// both stop here before any network call.
		if(TextUtils.isEmpty(GCApplication.getUploadFileUrl()) || TextUtils.isEmpty(path)){
			event.setSuccess(false);
			event.setFailMessage("net argument or file path error");
			return;
		}
		String upload = HttpUtils.doPost(GCApplication.getUploadFileUrl(), 
				path, null, handler, null);
		String fileId = upload;
		// Only an upload response of exactly "1" counts as success; null or any other text is an
		// upload failure.
		if("1".equals(fileId)){
			//上传成功 尝试下载
			String url = getFileUrl();
			String download = HttpUtils.doDownloadFile(url, cxt, handler, "/" + FILE_NAME);
			if(TextUtils.isEmpty(download)){
				//下载失败
				event.setSuccess(false);
				event.setFailMessage("download file error");
			}else{
				event.setSuccess(true);
			}
		}else{
			//上传文件失败
			event.setSuccess(false);
			event.setFailMessage("upload file error");
		}
	}
	
	/**
	 * Reads host and port from shared preferences. A null port becomes 0. A port that will not
	 * parse, such as the "" default, makes Integer.valueOf throw, and the method returns false.
	 */
	private boolean checkTurn() throws IOException {
		String turnip = "";
		int turnport = 0;
		try {
			turnip = (String) SharedPreferenceManager.getSPValue("webrtc_turnip", "webrtc_turnip", "172.20.95.91");
			Object obj = SharedPreferenceManager.getSPValue("webrtc_turnport", "webrtc_turnport", "");
			turnport = obj == null ? 0 : Integer.valueOf(obj.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		if (!TextUtils.isEmpty(turnip)) {
			Socket socket = null;
			OutputStream os = null;
			try {
				// Creating the Socket opens the connection, so an unresolvable host or a refused
				// port returns false. The finally block closes the stream and socket on every
				// path, so the link exists only to prove the server is reachable.
				socket = new Socket(turnip, turnport);
				os = socket.getOutputStream();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}finally{
				if(os != null){
					os.close();
				}
				if(socket != null){
					socket.close();
				}
			}
			if (os != null) {
				return true;
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * When "isSSlUsed" is "true" the URL is https with the "ipandhttps" host; otherwise it is http
	 * with GoComConnection.httpAndPort, or the stored "httpAndPort" value if that is empty.
	 */
	private static String getFileUrl() {
		String url = "";
		String isSSLUsed = (String) SharedPreferenceManager.getSPValue("isSSlUsed", "", "");
		String xmppandPort = GoComConnection.httpAndPort;
		if (TextUtils.isEmpty(xmppandPort)) {
			xmppandPort = (String) SharedPreferenceManager.getSPValue("httpAndPort_encrypt", "httpAndPort", "");
		}
		String httpsip = (String) SharedPreferenceManager.getSPValue("ipandhttps", "", "");
		String fileDownloadPath = "/offlinefile/" + FILE_NAME;
		if ("true".equals(isSSLUsed)) {
			url = "https://" + httpsip + fileDownloadPath;
		} else {
			url = "http://" + xmppandPort + fileDownloadPath;
		}
		return url;
	}
	
	private String touchFile(){
		// The file is overwritten, not appended, and holds the current date, so each run uploads
		// new content; fw is set to null after close so the finally block does not close it a
		// second time.
		String url = cxt.getCacheDir()+"/"+FILE_NAME;
		FileWriter fw = null;
		try {
			fw = new FileWriter(url,false);
			fw.write("test : "+new Date());
			fw.flush();
			fw.close();
			fw = null;
			return url;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fw != null){
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
}
