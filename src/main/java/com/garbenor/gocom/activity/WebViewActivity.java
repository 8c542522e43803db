/*
 * Shows a web page in a WebView and links it to native screens for picking recipients and files,
 * downloading files and uploading attachments. In work-place mode the page is opened by POSTing a
 * URL-encoded JSON body built from the params extra; otherwise the URL's user and password
 * placeholders are filled in and the page is loaded. shouldOverrideUrlLoading catches special
 * links and calls choosePeople, chooseFile or getFile, and onActivityResult sends the picks back
 * through the page's sendChoosePeople and sendChooseFile functions. Each upload is tracked in
 * mMapPathtoType from uploadFile until its SendEmail_File event ends, and the progress dialog is
 * dismissed once no entry is left.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends GCBaseActivity{
	/**
	 * Intent extra keys, written by the launch methods and read in onCreate and onInitAttribute.
	 */
	protected static final String EXTRA_TITLE="title";
	protected static final String EXTRA_URL="url";
	protected static final String EXTRA_ISWORKPALACE = "isworkpalace";
	protected static final String EXTRA_PARAMS="params";
	
	protected WebView mWebView;
	protected View mViewLoad;
	
	protected String mUrl;
	protected boolean isWorkPlaceTools;
	protected Map<String, String> params;
	
	
	 ProgressDialog dialog;
	 /**
	  * Set by onBackPressedWeb, so that the next onBackPressed call only clears it and does not
	  * navigate a second time.
	  */
	 protected Boolean ifBack = false;
	 /**
	  * Maps a message's local file path to the type label sent to sendChooseFile. uploadFile adds
	  * entries and onEventRunEnd removes them.
	  */
	 private HashMap<String, String> mMapPathtoType= new HashMap<String, String>();
	 
	 /**
	  * Names and ids for each recipient kind (outbox, copy, bcc), replaced as a whole on each
	  * people-pick result.
	  */
	 ArrayList<String> outboxNames = new ArrayList<String>();
	 ArrayList<String> copyNames = new ArrayList<String>();
	 ArrayList<String> bccNames = new ArrayList<String>();
	 ArrayList<String> outboxids = new ArrayList<String>();
	 ArrayList<String> copyids = new ArrayList<String>();
	 ArrayList<String> bccids = new ArrayList<String>();
	 
	 /**
	  * Recipient kind taken from the choosePeople link. It decides which lists onActivityResult
	  * fills.
	  */
	 String sendtype;
	 String filetype;
	 String sendnames;
	 /**
	  * The last "#!#"-delimited id string sent to the page, passed back to choosePeople with the
	  * next pick.
	  */
	 String chooseUser="";
	
	 protected byte[] result = null;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		mUrl = getIntent().getStringExtra(EXTRA_URL);
		isWorkPlaceTools = getIntent().getBooleanExtra(EXTRA_ISWORKPALACE, false);
		params = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_PARAMS);		
		addButtonInTitleRight(R.string.refresh);
		
		mWebView = (WebView)findViewById(R.id.webView);
		mWebView.setBackgroundColor(0);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient());
		
		mViewLoad = findViewById(R.id.viewLoad);
		mViewLoad.setVisibility(View.GONE);
		
		// Work-place mode: the JSON string is URL-encoded as a whole, so {"type":"a"} becomes
		// %7B%22type%22%3A%22a%22%7D, and the entity's bytes become the POST body. Any exception
		// is only logged, and nothing is loaded.
		if(isWorkPlaceTools){
			mWebView.getSettings().setSupportZoom(true);
			
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("type", params.get("type"));
				jsonObject.put("to", params.get("to"));
				jsonObject.put("content", params.get("content"));
				StringEntity se = new StringEntity(URLEncoder.encode(jsonObject.toString(),"utf-8"));
				try {
					result = EntityUtils.toByteArray(se);
					mWebView.postUrl(mUrl, result);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(!TextUtils.isEmpty(mUrl)){
			// If MD5 is unavailable the exception fires before the assignment, so the original URL
			// is loaded with its placeholders intact.
			try {
				mUrl = urlToMyUrl(mUrl);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			mWebView.loadUrl(mUrl);
				
		}
		
		
		dialog = new ProgressDialog(this);
		// Both events drive the upload chain in onEventRunEnd, and onDestroy removes these
		// listeners.
		addAndManageEventListener(EventCode.UploadChatFile);
		addAndManageEventListener(EventCode.SendEmail_File);
	
	}
	
	@Override
	protected void onDestroy() {
		removeEventListener(EventCode.UploadChatFile);
		removeEventListener(EventCode.SendEmail_File);
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = getIntent().getStringExtra(EXTRA_TITLE);
		ba.mSetContentView = false;
	}
	
	public static void launch(Activity activity,String strTitle,String strUrl){
		if(!TextUtils.isEmpty(strUrl)){
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, strTitle);
			intent.putExtra(EXTRA_URL, strUrl);
			activity.startActivity(intent);
		}
	}
	
	public static void launch(Activity activity,String strTitle,String strUrl, boolean isWorkPlaceTools, Map<String, String> params){
		if(!TextUtils.isEmpty(strUrl)){
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, strTitle);
			intent.putExtra(EXTRA_URL, strUrl);
			intent.putExtra(EXTRA_ISWORKPALACE, isWorkPlaceTools);
			Bundle bundle = new Bundle();
			// The map must be a Serializable implementation such as HashMap, or this cast throws
			// ClassCastException.
			bundle.putSerializable(EXTRA_PARAMS, (Serializable)params);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Replaces %gcusername% with the "user" value stored under "user_encrypt" (empty by default),
	 * and %gcmd5password% with the lowercase hex MD5 of the IM password. When the password is
	 * null, the digest is taken over no input.
	 */
	private String urlToMyUrl(String url) throws NoSuchAlgorithmException {
		String uid = (String) SharedPreferenceManager.getSPValue("user_encrypt", "user", "");
		url = url.replace("%gcusername%", uid);
		MessageDigest md = MessageDigest.getInstance("MD5");
		String pwd = GCApplication.getGoComIMConfig().getPwd();
		if (pwd != null)
			md.update(pwd.getBytes());
		byte[] b = md.digest();       
		int i;        
		StringBuffer buf = new StringBuffer("");        
		// Each signed byte is made unsigned (-1 becomes 255, giving "ff") and values under 16 are
		// zero-padded (10 becomes "0a"), so the 16-byte digest yields 32 hex characters.
		for (int offset = 0; offset < b.length; offset++) { 
		    i = b[offset];            
		    if(i<0)
		        i+= 256;            
		        if(i<16)                
		            buf.append("0");            
		        buf.append(Integer.toHexString(i));        
		    }    
		   
		    url = url.replace("%gcmd5password%",buf.toString());
		
		return url;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		mWebView.reload();
	}

	@Override
	public void onBackPressed() {
		// One back press after onBackPressedWeb is swallowed. Otherwise WebView history is used
		// before the activity is closed.
		if(!ifBack) 
		{
			
			if (mWebView.canGoBack()) 
			{
				mWebView.goBack();
				
			}
			else 
			{
				
				super.onBackPressed();
			} 
		}
		else
		{
			ifBack = false;
		}
			
	}
	
	@Override
	protected void onBackPressedWeb() {
		// Steps back in the page history or finishes the activity, then arms ifBack.
		if(mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			finish();
		}
		ifBack = true;
	}

	
	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Checks run in order and are case-sensitive. The value is the text after the first
			// '=' of the part before the first '&', so "x?type=copy&y=1" yields "copy".
			if(url.contains("choosePeople")){
				String[] ss = url.split("&");
				String type = ss[0].split("=")[1];
				if (type!= null) {
					choosePeople(type, chooseUser);
				}
			}
			else if(url.contains("choosefile")){
				chooseFile();
			}
			else if(url.contains("getFile")){
				// For "x?name=a.pdf&path=/d/a.pdf" the name is "a.pdf" and the path is "/d/a.pdf".
				// Any text after a second '=' in a part is dropped.
				String[] ss = url.split("&");
				String name = ss[0].split("=")[1];
				String path = ss[1].split("=")[1];
				getFile(name, path);
			}
			else{
				Map<String, String> header = new HashMap<String, String>();
				// Every other URL is loaded in this same WebView, and returning true keeps the
				// system from handling it.
				mWebView.loadUrl(url,header);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mViewLoad.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mViewLoad.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
		}
		
		
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0){//choosePeople
			if(data!=null){
				StringBuilder builder = new StringBuilder();
				// Ids are wrapped in the delimiter, so ids a and b give "#!#a#!#b#!#". An unknown
				// kind sends just "#!#".
				builder.append("#!#");
				if(sendtype.equals("outbox")){
					outboxNames=data.getStringArrayListExtra("names");
					outboxids=data.getStringArrayListExtra("ids");
					for (String id : outboxids) {
						builder.append(id).append("#!#");
					}
				}
				else if(sendtype.equals("copy")){
					copyNames=data.getStringArrayListExtra("names");
					copyids=data.getStringArrayListExtra("ids");
					for (String name : copyids) {
						builder.append(name).append("#!#");
					}
				}
				else if(sendtype.equals("bcc")){
					bccNames=data.getStringArrayListExtra("names");
					bccids=data.getStringArrayListExtra("ids");
					for (String name : bccids) {
						builder.append(name).append("#!#");
					}
				}
				// Values are escaped because they are spliced into single-quoted JavaScript string
				// literals.
				mWebView.loadUrl("javascript:sendChoosePeople('"+escapeJs(builder.toString())+"','" + escapeJs(sendtype) + "')");
				chooseUser = builder.toString();
			}
		}
		else if(requestCode == 1) {//choosefile
			// Result of chooseFile (request code 1). The map is cleared first so that dialog
			// dismissal counts only this batch.
			if(data != null) {
				dialog.setCanceledOnTouchOutside(false);
	            dialog.setCancelable(false);
	            dialog.setMessage(getResources().getString(R.string.upload_file));
	            // The dialog cannot be cancelled by touch or back, so this button is the only way
	            // to close it. Once it is closed, later upload results are not reported to the
	            // page.
	            dialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                              @Override
	                              public void onClick(DialogInterface arg0, int arg1) {
	                            	  
	                              }
	                          });
	            dialog.show();
	            
	            mMapPathtoType.clear();
	            ArrayList<FileItem> fileItems = (ArrayList<FileItem>)data.getSerializableExtra("choose_file_items");
                for(FileItem fileItem:fileItems){
                	GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_FILE);
    	            m.setUserId("Mail");
    	            m.setDisplayName(fileItem.getName());
    	            File file = new File(fileItem.getPath());
    	            // The file's MD5 is used as the tag name only when the file exists on disk.
    	            if(file.exists()) m.setFileTagName(Encrypter.getFileMD5(file));
    	            m.setFileSize(fileItem.getFileSize());
    	            FileHelper.copyFile(m.getFilePath(), fileItem.getPath());
    	            uploadFile(fileItem, m);
                }
	            
			}
		}
	};
	
	public void uploadFile(FileItem fileItem,XMessage m){
	    if(GCApplication.isIMConnectionSuccess()){
            // File type codes 1 to 5 map to labels. Any other code adds no map entry.
            if(fileItem.getFileType() == 1){
            	mMapPathtoType.put(m.getFilePath(), "office");
				 
			}else if(fileItem.getFileType() == 2){
				mMapPathtoType.put(m.getFilePath(), "pdf");
			}else if(fileItem.getFileType() == 3){
				mMapPathtoType.put(m.getFilePath(), "pic");
			}else if(fileItem.getFileType() == 4){
				mMapPathtoType.put(m.getFilePath(), "media");
			}else if(fileItem.getFileType() == 5){
				mMapPathtoType.put(m.getFilePath(), "other");
			}
            // Nothing is queued or tracked when the IM connection is down.
            FileMessageUploadProcessor.getInstance().requestUpload(m);
            
		}
	}
	
	@Override
	 public void onEventRunEnd(Event event) {
	     super.onEventRunEnd(event);
	     int ncode = event.getEventCode();
	     // A finished upload runs SendEmail_File with the same message. When that ends, index 0 of
	     // its return params holds the URL passed to the page.
	     if(ncode == EventCode.UploadChatFile){
	    	 XMessage m = (XMessage)event.getParams()[0];
	    	 AndroidEventManager.getInstance().runEvent(EventCode.SendEmail_File,m);
	     }
	     else if(ncode == EventCode.SendEmail_File){
	    	 XMessage m = (XMessage)event.getParams()[0];
	    	 String url = (String)event.getReturnParamAtIndex(0);
	
	    	 // The page is told only while the dialog is still showing. The entry is removed
	    	 // either way, so the dialog closes after the last tracked file.
	    	 if(dialog.isShowing()){
	    		 mWebView.loadUrl("javascript:sendChooseFile('"+escapeJs(m.getDisplayName())+"','"+getFileSizeShow(m.getFileSize())+"','"+mMapPathtoType.get(m.getFilePath())+"','"+escapeJs(url)+"')");
	    	 }
	    	 mMapPathtoType.remove(m.getFilePath());
	    	 if(mMapPathtoType.size()==0){
	    		 dialog.dismiss();
	    	 }
	     }
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string literal
	static String escapeJs(String value) {
		if(value == null)
			return null;
		// Backslashes are doubled first so the escapes added later are not doubled again. '%'
		// becomes \x25 so the javascript: URL does not read it as a percent escape.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("%", "\\x25").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	public void choosePeople (String type,String names) {
		// Only the stored kind affects later code. onActivityResult reads it when the result
		// arrives.
		sendtype = type;
		ArrayList<String> namelist= new ArrayList<String>();
		String[] mynames = names.split("#!#");
		for (int i = 0; i < mynames.length; i++) {
			if(!TextUtils.isEmpty(mynames[i]))
				namelist.add(mynames[i]);
		}
	}
	public void getFile (String name,String path) {
		
			FileDetailActivity.launch(this,name,path);
	}
	
	public void chooseFile() {
		ChooseFileActivity.launchForResult(this, 1);
	}
	
	/**
	 * Sizes below 1024 show in bytes, larger ones in whole KB by integer division: 1023 gives
	 * "1023B", 1536 gives "1KB". No larger unit is used.
	 */
	protected  String getFileSizeShow(long size){
		String s =null;
		if(size<1024)
			s= size+"B";
		else {
	
		    size/=1024;
		    
		    s =  size+"KB";
		}
		return s;
	 }

}
