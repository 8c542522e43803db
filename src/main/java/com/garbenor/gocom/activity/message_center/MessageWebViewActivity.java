/*
 * Shows a server web page for one message-center entry, chosen by the intent's "id". The unread
 * count of that recent chat is cleared before the base activity is set up, and then a URL is
 * picked by id. "email" is loaded by POST with the username, an MD5 hash of the password and the
 * page number; "posts", "news" and "systemmsg" are loaded by GET. Any other id loads whatever mUrl
 * already holds.
 */
package com.garbenor.gocom.activity.message_center;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.activity.WebViewActivity;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;

public class MessageWebViewActivity extends WebViewActivity{
    
    private String mId;
    private String mName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are read before super.onCreate; mName becomes the title in onInitAttribute.
        mId = getIntent().getStringExtra("id");
        mName = getIntent().getStringExtra("name");
        RecentChatManager.getInstance().clearUnreadMessageCount(RecentChatManager.getInstance().getRecentChat(mId));
        super.onCreate(savedInstanceState);
        
        // When there is no network, the page is served from the cache when one exists.
        if(!SystemUtils.isNetworkAvailable(this)){
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        
        if("posts".equals(mId)){
            mUrl = GCApplication.getAsUrlPrefix()+"mMsgPlacardList.jsp?username="+GCApplication.getLocalUser()+"&page=1";
        }else if("news".equals(mId)){
            mUrl = GCApplication.getAsUrlPrefix()+"mMsgNewsList.jsp?username="+GCApplication.getLocalUser()+"&page=1";
        }else if("email".equals(mId)){
            mUrl = GCApplication.getAsUrlPrefix()+"mail/list.jsp";
            mWebView.postUrl(mUrl, ("username="+GCApplication.getLocalUser()+"&password="+Encrypter.encryptByMD5(GCApplication.getGoComIMConfig().getPwd())+"&page=1").getBytes());
            // The email page is already loading through postUrl, so return skips the loadUrl
            // below.
            return;
        }else if("systemmsg".equals(mId)){
            mUrl = GCApplication.getAsUrlPrefix()+"mSysMsgList.jsp?username="+GCApplication.getLocalUser();
        }
        mWebView.loadUrl(this.mUrl);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleText = mName;
    }
}
