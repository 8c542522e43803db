package com.garbenor.gocom.glidemodule;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Image downloader for universal-image-loader that sends the session's httptoken header, which
 * the file server wants, and accepts the company server's certificates over https.
 */
public class AuthImageDownloader extends BaseImageDownloader {

	public AuthImageDownloader(Context context) {
		super(context);
	}

	public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		// The token is read on every request, so a token received at a later login is used.
		conn.setRequestProperty("httptoken", GoComConnection.getHttpToken());
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			https.setSSLSocketFactory(HttpUtils.getSSlContext().getSocketFactory());
			https.setHostnameVerifier(new HttpUtils.MyHostnameVerifier());
		}
		return conn;
	}
}
