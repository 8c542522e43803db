/*
 * Opens one of several server-side message lists (posts, news, email or system messages) in the
 * inherited web view, chosen by the "id" intent extra, and shows the "name" extra as the title.
 * Before loading, it clears the unread count of the matching recent chat and switches to cached
 * pages when offline. It then loads a URL built from GCApplication's prefix and the local user.
 */
package com.garbenor.gocom.activity;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;

public class MessageWebViewActivity extends WebViewActivity {
	
	private String mId,mName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are read before super.onCreate, so mName is already set should the base
		// class call onInitAttribute while it creates the screen.
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		RecentChatManager.getInstance().clearUnreadMessageCount(RecentChatManager.getInstance().getRecentChat(mId));
		super.onCreate(savedInstanceState);
		
		// When offline, cached content is used even if stale, and the network only when nothing is
		// cached.
		if (!SystemUtils.isNetworkAvailable(this)) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		
		// For example, id "news" with user u1 gives prefix +
		// "mMsgNewsList.jsp?username=u1&page=1"; the posts and news lists always start at page 1.
		if ("posts".equals(mId)) {
			mUrl = new StringBuilder(String.valueOf(GCApplication.getAsUrlPrefix()))
			.append("mMsgPlacardList.jsp?")
			.append("username=").append(GCApplication.getLocalUser())
			.append("&page=").append(1).toString();
		}else if ("news".equals(mId)) {
			mUrl = new StringBuilder(String.valueOf(GCApplication.getAsUrlPrefix()))
			.append("mMsgNewsList.jsp?")
			.append("username=").append(GCApplication.getLocalUser())
			.append("&page=").append(1).toString();
		}else if ("email".equals(mId)) {
			mUrl = new StringBuilder(String.valueOf(GCApplication.getAsUrlPrefix()))
			.append("mail/list.jsp").toString();
			// Email is posted rather than loaded. The form body carries the user, the MD5 of the
			// stored password and page 1, and the early return skips the loadUrl call below.
			mWebView.postUrl(mUrl, new StringBuilder("username=").append(GCApplication.getLocalUser())
			.append("&password=").append(Encrypter.encryptByMD5(GCApplication.getGoComIMConfig().getPwd()))
			.append("&page=").append(1).toString().getBytes());
			return;
		}else if ("systemmsg".equals(mId)) {
			mUrl = new StringBuilder(String.valueOf(GCApplication.getAsUrlPrefix()))
			.append("mSysMsgList.jsp?")
			.append("username=").append(GCApplication.getLocalUser()).toString();
		}
		
		mWebView.loadUrl(mUrl);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title comes from the caller's "name" extra, not from a string resource.
		ba.mTitleText = mName;
	}
}
