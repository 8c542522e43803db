/*
 * Builds server URLs for avatar images: getAvatarUrl returns the full address of one image, and
 * getBaseAvatarUrl returns only the folder prefix. Both choose the host the same way. They take
 * the static GoComConnection.httpAndPort and fall back to a stored preference when it is empty.
 * They use https with the stored ipandhttps value when the isSSlUsed preference is the string
 * "true", and plain http with httpAndPort otherwise.
 */
package com.garbenor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.GoComConnection;

public class AvatarUtil {

	public static String getAvatarUrl(Context mContext,
			String mImageAvatarFileName, String mAvatarType) {

		String animoji = "";
		String httpAndPort = GoComConnection.httpAndPort;
		
		if (TextUtils.isEmpty(httpAndPort)){
			httpAndPort = (String) SharedPreferenceManager.getSPValue("httpAndPort_encrypt", "httpAndPort", "");
		}

		String isSSLUsed = (String) SharedPreferenceManager.getSPValue("isSSlUsed", "", "");
		String httpsport = (String) SharedPreferenceManager.getSPValue("ipandhttps", "", "");

		if ("biz".equals(mAvatarType) || "channel".equals(mAvatarType)) {
			if ("true".equals(isSSLUsed)) {
				animoji = "https://" + httpsport + "/biz/"
						+ mImageAvatarFileName + ".png";
			} else { 
				animoji = "http://" + httpAndPort + "/biz/"
						+ mImageAvatarFileName + ".png";
			}
		} else if (TextUtils.isEmpty(mAvatarType)) {
			if ("true".equals(isSSLUsed)) {
				 animoji = "https://" + httpsport + "/userpic/"
				 + mImageAvatarFileName + ".head";
			} else {
				animoji = "http://" + httpAndPort + "/userpic/"
						+ mImageAvatarFileName + ".head";
			}
		}
		return animoji;
	}
	
	public static String getBaseAvatarUrl(Context mContext, String mAvatarType) {
		String animoji = "";
		String httpAndPort = GoComConnection.httpAndPort;
		
		if (TextUtils.isEmpty(httpAndPort)){
			httpAndPort = (String) SharedPreferenceManager.getSPValue("httpAndPort_encrypt", "httpAndPort", "");
		}

		String isSSLUsed = (String) SharedPreferenceManager.getSPValue("isSSlUsed", "", "");
		String httpsport = (String) SharedPreferenceManager.getSPValue("ipandhttps", "", "");

		if ("biz".equals(mAvatarType) || "channel".equals(mAvatarType)) {
			if ("true".equals(isSSLUsed)) {
				animoji = "https://" + httpsport + "/biz/";
			} else { 
				animoji = "http://" + httpAndPort + "/biz/";
			}
		} else if (TextUtils.isEmpty(mAvatarType)) {
			if ("true".equals(isSSLUsed)) {
				 animoji = "https://" + httpsport + "/userpic/";
			} else {
				animoji = "http://" + httpAndPort + "/userpic/";
			}
		}
		return animoji;
	}

}
