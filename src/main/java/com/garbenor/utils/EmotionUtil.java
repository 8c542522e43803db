/*
 * Builds the URL of an emoticon picture by appending the icon name to /emoticonpics/ on the
 * server. It uses https with the stored ipandhttps value when isSSlUsed is "true", and otherwise
 * http with httpAndPort, which is read from a preference when the static value is empty.
 */
package com.garbenor.utils;

import android.text.TextUtils;

import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.GoComConnection;

public class EmotionUtil {

	public static String getEmotionUrl(String icon) {

		String queryPicUrl = "";
		String httpAndPort = GoComConnection.httpAndPort;
		
		if (TextUtils.isEmpty(httpAndPort)){
			httpAndPort = (String) SharedPreferenceManager.getSPValue("httpAndPort_encrypt", "httpAndPort", "");
		}

		String isSSLUsed = (String) SharedPreferenceManager.getSPValue("isSSlUsed", "", "");
		String httpsport = (String) SharedPreferenceManager.getSPValue("ipandhttps", "", "");
		
		if ("true".equals(isSSLUsed)) {
			queryPicUrl = "https://" + httpsport + "/emoticonpics/" + icon;
		} else {
			queryPicUrl = "http://" + httpAndPort + "/emoticonpics/" + icon;
		}
		
		return queryPicUrl;
	}
}
