package com.garbenor.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP access to the company servers with java.net.HttpURLConnection: GET and form POST returning
 * the reply as text, multipart file upload (text fields, then files; the file server wants the
 * stored name in the field "filename" and the file in "upfile"), and downloads to a file with
 * progress and cancelling. Every call blocks, so it runs off the main thread. Over https the
 * company server's certificates are accepted whoever signed them (see getSSlContext).
 * A call that fails, or whose reply is not 200, gives null or false.
 */
public class HttpUtils {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private static final int BUFFER_SIZE = 8192;
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	/**
	 * Percentage of each file upload or download under way, by the local file's path; an entry
	 * goes when its transfer ends.
	 */
	public static Map<String, Integer> mProgresssLoadingMap = new ConcurrentHashMap<String, Integer>();

	/** Set by downloadcancel; stops the doDownloadFile download under way. */
	private static volatile boolean sDownloadCancel = false;

	private static SSLContext sSSLContext;

	/**
	 * Told the percentage of a transfer each time it grows by at least one; run on the handler
	 * given with it.
	 */
	public static abstract class ProgressRunnable implements Runnable {
		private volatile int mPercentage;

		public int getPercentage() {
			return mPercentage;
		}
	}

	/**
	 * The company servers are reached by address and their certificates do not name it, so any
	 * host name is accepted.
	 */
	public static class MyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * A TLS context that accepts the company server's certificate chain without checking who
	 * signed it (the servers use their own certificates). One context is made and shared.
	 * It comes from the default provider, whose socket factory keeps the trust manager where
	 * okhttp3's OkHttpClient.Builder.sslSocketFactory(SSLSocketFactory) looks for it.
	 */
	public static synchronized SSLContext getSSlContext() {
		if (sSSLContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
				sSSLContext = context;
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return sSSLContext;
	}

	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	private static HttpURLConnection openConnection(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			https.setSSLSocketFactory(getSSlContext().getSocketFactory());
			https.setHostnameVerifier(new MyHostnameVerifier());
		}
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toString("UTF-8");
	}

	/**
	 * The reply body as UTF-8 text when the reply is 200, else null.
	 */
	private static String readReply(HttpURLConnection conn) throws IOException {
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		InputStream is = conn.getInputStream();
		try {
			return readString(is);
		} finally {
			is.close();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * GET; the reply as text.
	 */
	public static String doGetString(String url) throws UnsupportedEncodingException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			return readReply(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POST of the parameters as an application/x-www-form-urlencoded UTF-8 form; the reply as
	 * text.
	 */
	private static String doPostForm(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					if (entry.getValue() != null) {
						sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}
			}
			byte[] body = sb.toString().getBytes("UTF-8");
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}
			return readReply(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Form POST to the register / reset-password service; its JSON reply as text.
	 */
	public static String doPostWithParameters(String url, Map<String, String> parameters) {
		return doPostForm(url, parameters);
	}

	/**
	 * Form POST to the working-circle (moments) service; its JSON reply as text.
	 */
	public static String doPostForMoment(String url, Map<String, String> params) {
		return doPostForm(url, params);
	}

	/**
	 * Form POST for a workplace tool page; the reply as text.
	 */
	public static String postHttpParam(String url, Map<String, String> params) {
		return doPostForm(url, params);
	}

	/**
	 * Multipart upload with no progress; the reply as text.
	 */
	public static String doPost(String url, Map<String, String> mapValues, Map<String, String> mapFiles) {
		return doPost(url, mapValues, mapFiles, null, null, null);
	}

	/**
	 * Uploads the file as "upfile" with its own name in "filename"; the reply as text (the file
	 * server answers "1" when it stored the file).
	 */
	public static String doPost(String url, String filePath, ProgressRunnable runnable,
			Handler handler, AtomicBoolean cancel) {
		Map<String, String> values = new java.util.HashMap<String, String>();
		values.put("filename", new File(filePath).getName());
		Map<String, String> files = new java.util.HashMap<String, String>();
		files.put("upfile", filePath);
		return doPost(url, values, files, runnable, handler, cancel);
	}

	/**
	 * Uploads a taken or picked picture for a light app to the app's upload address, the same
	 * way as doPost(url, filePath, ...); the app's reply as text.
	 */
	public static String doUploadCapture(String url, String filePath, ProgressRunnable runnable,
			Handler handler, AtomicBoolean cancel) {
		return doPost(url, filePath, runnable, handler, cancel);
	}

	/**
	 * multipart/form-data POST: each mapValues entry as a text field, each mapFiles entry as a
	 * file field (field name to file path, sent with the file's name). While the files are
	 * written, runnable is posted to handler with the percentage sent so far. Setting cancel
	 * stops the upload, which then gives null.
	 */
	public static String doPost(String url, Map<String, String> mapValues, Map<String, String> mapFiles,
			ProgressRunnable runnable, Handler handler, AtomicBoolean cancel) {
		String boundary = "----GoComBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		List<File> files = new ArrayList<File>();
		try {
			List<byte[]> heads = new ArrayList<byte[]>();
			ByteArrayOutputStream fields = new ByteArrayOutputStream();
			if (mapValues != null) {
				for (Map.Entry<String, String> entry : mapValues.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(TWO_HYPHENS).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"').append(LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue() == null ? "" : entry.getValue());
					sb.append(LINE_END);
					fields.write(sb.toString().getBytes("UTF-8"));
				}
			}
			long fileTotal = 0;
			if (mapFiles != null) {
				for (Map.Entry<String, String> entry : mapFiles.entrySet()) {
					File file = new File(entry.getValue());
					if (!file.isFile()) {
						return null;
					}
					StringBuilder sb = new StringBuilder();
					sb.append(TWO_HYPHENS).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"; filename=\"").append(file.getName()).append('"').append(LINE_END);
					sb.append("Content-Type: application/octet-stream").append(LINE_END);
					sb.append(LINE_END);
					heads.add(sb.toString().getBytes("UTF-8"));
					files.add(file);
					fileTotal += file.length();
				}
			}
			byte[] lineEnd = LINE_END.getBytes("UTF-8");
			byte[] end = (TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END).getBytes("UTF-8");
			long contentLength = fields.size() + end.length + fileTotal;
			for (byte[] head : heads) {
				contentLength += head.length + lineEnd.length;
			}

			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(contentLength);

			for (File file : files) {
				mProgresssLoadingMap.put(file.getAbsolutePath(), 0);
			}
			boolean cancelled = false;
			OutputStream os = conn.getOutputStream();
			try {
				os.write(fields.toByteArray());
				long written = 0;
				int lastPercent = 0;
				byte[] buffer = new byte[BUFFER_SIZE];
				for (int i = 0; i < files.size() && !cancelled; i++) {
					os.write(heads.get(i));
					InputStream is = new FileInputStream(files.get(i));
					try {
						int len;
						while ((len = is.read(buffer)) != -1) {
							if (cancel != null && cancel.get()) {
								cancelled = true;
								break;
							}
							os.write(buffer, 0, len);
							written += len;
							if (fileTotal > 0) {
								int percent = (int) (written * 100 / fileTotal);
								if (percent > lastPercent) {
									lastPercent = percent;
									for (File file : files) {
										mProgresssLoadingMap.put(file.getAbsolutePath(), percent);
									}
									notifyProgress(runnable, handler, percent);
								}
							}
						}
					} finally {
						is.close();
					}
					if (!cancelled) {
						os.write(lineEnd);
					}
				}
				if (!cancelled) {
					os.write(end);
					os.flush();
				}
			} finally {
				// A cancelled upload is not closed, as closing would complain about the missing
				// bytes; disconnect below drops the connection.
				if (!cancelled) {
					os.close();
				}
			}
			if (cancelled) {
				return null;
			}
			return readReply(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			for (File file : files) {
				mProgresssLoadingMap.remove(file.getAbsolutePath());
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void notifyProgress(ProgressRunnable runnable, Handler handler, int percent) {
		if (runnable != null && handler != null) {
			runnable.mPercentage = percent;
			handler.post(runnable);
		}
	}

	/**
	 * Downloads url to the file at path (its folders are made), posting runnable to handler with
	 * the percentage received so far when the server gives the length. Setting cancel stops the
	 * download. True when the whole file arrived; otherwise the partial file is deleted.
	 */
	public static boolean doDownload(String url, String path, ProgressRunnable runnable,
			Handler handler, AtomicBoolean cancel) {
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		File file = new File(path);
		boolean success = false;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = conn.getContentLength();
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			mProgresssLoadingMap.put(file.getAbsolutePath(), 0);
			is = conn.getInputStream();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			long received = 0;
			int lastPercent = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				if (cancel != null && cancel.get()) {
					return false;
				}
				os.write(buffer, 0, len);
				received += len;
				if (total > 0) {
					int percent = (int) (received * 100 / total);
					if (percent > lastPercent) {
						lastPercent = percent;
						mProgresssLoadingMap.put(file.getAbsolutePath(), percent);
						notifyProgress(runnable, handler, percent);
					}
				}
			}
			os.flush();
			success = total <= 0 || received == total;
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
			mProgresssLoadingMap.remove(file.getAbsolutePath());
			if (conn != null) {
				conn.disconnect();
			}
			if (!success) {
				file.delete();
			}
		}
	}

	/**
	 * Downloads a chat video to path, like doDownload.
	 */
	public static boolean doDownloadVideo(String url, String path, ProgressRunnable runnable,
			Handler handler, AtomicBoolean cancel) {
		return doDownload(url, path, runnable, handler, cancel);
	}

	/**
	 * Downloads url into the "updata" folder of the external storage under name (e.g.
	 * "/gocom2.1.apk"), the way the update screens look for it. Each time the received part grows
	 * by a whole percent the handler gets a message whose what is that percentage (1 to 100;
	 * 100 is also sent at the end when the server gave no length), and what 0 once the file is
	 * complete. downloadcancel stops it. The context is not used. The file's path when it
	 * arrived whole, else null (a partial file is deleted).
	 */
	public static String doDownloadFile(String url, Context context, Handler handler, String name) {
		sDownloadCancel = false;
		File file = new File(Environment.getExternalStorageDirectory() + "/updata" + name);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		boolean success = false;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			long total = conn.getContentLength();
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			is = conn.getInputStream();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			long received = 0;
			int lastPercent = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				if (sDownloadCancel) {
					return null;
				}
				os.write(buffer, 0, len);
				received += len;
				if (total > 0) {
					int percent = (int) (received * 100 / total);
					if (percent > lastPercent) {
						lastPercent = percent;
						if (handler != null) {
							handler.sendEmptyMessage(percent);
						}
					}
				}
			}
			os.flush();
			if (total > 0 && received != total) {
				return null;
			}
			success = true;
			if (handler != null) {
				if (lastPercent < 100) {
					handler.sendEmptyMessage(100);
				}
				handler.sendEmptyMessage(0);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
			if (conn != null) {
				conn.disconnect();
			}
			if (!success) {
				file.delete();
			}
		}
	}

	/**
	 * Stops the doDownloadFile download under way, whose file is then deleted.
	 */
	public static void downloadcancel() {
		sDownloadCancel = true;
	}

	/**
	 * True when the server answers a GET of url with 200, i.e. the file is still there.
	 */
	public static boolean isFileExits(String url) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
