/*
 * Runs one HTTP request off the calling thread and hands the response body to a listener on the
 * main thread. A create overload stores the method, url, body and headers, then passes the object
 * to HttpAsyncConnectionManager; run performs the request and tells the manager through
 * didComplete when it ends. Every result travels as a DID_SUCCEED message through one shared
 * static Handler, so a failed request reaches the listener as the string "fail" rather than
 * through a separate error path. Each run also stores its client and thread id in GlobalData
 * fields that all connections share.
 */
package com.chinaums.dhjt.api.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.commondhjt.utils.MyLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpAsyncConnection implements Runnable {
	/**
	 * Message codes for the handler. sendMessage only ever posts DID_SUCCEED, and the handler
	 * ignores DID_START.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;

	private int method;
	private String url;
	private List<NameValuePair> data;
	private String stringData;
	private CallbackListener listener;
	private List<NameValuePair> header;

	/**
	 * The fields are assigned before the push so the object is complete when the manager receives
	 * it.
	 */
	public void create(int method, String url, List<NameValuePair> data, CallbackListener listener, List<NameValuePair> header) {
		this.method = method;
		this.url = url;
		this.data = data;
		this.listener = listener;
		this.header = header;
		HttpAsyncConnectionManager.getInstance().push(this);
	}

	/**
	 * Sets stringData and an empty header list but leaves data alone, so on a fresh object data
	 * stays null and run posts stringData as the raw body.
	 */
	public void create(int method, String url, String data, CallbackListener listener) {
		this.method = method;
		this.url = url;
		this.stringData = data;
		this.listener = listener;
		header = new ArrayList<NameValuePair>();
		HttpAsyncConnectionManager.getInstance().push(this);
	}

	public void get(String url, final CallbackListener listener) {
		create(GET, url, "", listener);
	}

	/**
	 * Sends the application-wide DHJTApplication.headers as extra request headers.
	 */
	public void post(String url, List<NameValuePair> data, final CallbackListener listener) {
		create(POST, url, data, listener, DHJTApplication.headers);
	}
	
	public void post(String url, List<NameValuePair> data, CallbackListener listener, List<NameValuePair> header) {
		create(POST, url, data, listener, header);
	}

	public void post(String url, String data, CallbackListener listener) {
		create(POST, url, data, listener);
	}

	public void put(String url, List<NameValuePair> data) {
		create(PUT, url, data, listener, new ArrayList<NameValuePair>());
	}

	public void delete(String url) {
		create(DELETE, url, "", listener);
	}

	public void bitmap(String url) {
		create(BITMAP, url, "", listener);
	}

	/**
	 * The handler is bound to the main looper, so listener callbacks run on the UI thread no
	 * matter which thread called sendMessage. A null listener or a missing bundle drops the result
	 * without any callback.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DID_START:
				break;
			case DID_SUCCEED: {
				CallbackListener listener = (CallbackListener) msg.obj;
				Bundle data = msg.getData();
				if (listener != null && data != null) {
					MyLog.i("HttpAsync", "data--->" + data.toString());
					listener.callBack((String) data.getString("callbackkey"));
				}
			}
				break;
			}
		}
	};

	public void run() {
		// Every run creates a new client with the timeouts from getHttpClient and publishes it in
		// GlobalData along with this thread's id.
		GlobalData._httpAsyncClient = getHttpClient();
		GlobalData._currentThreadId = Thread.currentThread().getId();
		try {
			if (method == GET) {
				HttpGet httpget = new HttpGet(this.url);
				HttpResponse getResponse = GlobalData._httpAsyncClient.execute(httpget);
				if (isHttpSuccessExecuted(getResponse)) {
					sendMessage(EntityUtils.toString(getResponse.getEntity()));
				} else {
					sendMessage("fail");
				}
			} else if (method == POST) {
				HttpPost httpost = new HttpPost(this.url);

				// A list body is sent URL-encoded as UTF-8; without one, stringData is sent as
				// plain UTF-8 text.
				if (data != null) {
					httpost.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
				} else {
					httpost.setEntity(new StringEntity(stringData, HTTP.UTF_8));
				}

				httpost.addHeader("Accept-Encoding", "gzip,deflate,sdch");
				httpost.addHeader("User-Agent", "DHJTAndroidApp/" + GlobalData._version);
				// Custom headers are added after the fixed encoding and user-agent headers, so a
				// repeated name is sent twice rather than replacing the earlier one.
				if (header != null) {
					for (int i = 0; i < header.size(); i++) {
						NameValuePair nameValuePair = header.get(i);
						httpost.addHeader(nameValuePair.getName(), nameValuePair.getValue());
					}
				}
				HttpResponse response = GlobalData._httpAsyncClient.execute(httpost);
				String result;
				if (isHttpSuccessExecuted(response)) {
					// A Content-Encoding that contains gzip is decompressed by hand. Lines are
					// joined without separators, so newlines in the body are lost, and the reader
					// uses the platform default charset.
					HttpEntity entity = response.getEntity();
					// 判断是否有gzip的压缩，然后解压缩，从服务器上收到的entity也需要解压缩，暂时gzip
					if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue() != null
							&& entity.getContentEncoding().getValue().contains("gzip")) {
						InputStream is = entity.getContent();
						GZIPInputStream gzipin = null;
						gzipin = new GZIPInputStream(is);
						InputStreamReader reader = new InputStreamReader(gzipin);
						BufferedReader in = new BufferedReader(reader);
						String read = null;
						StringBuffer sb = new StringBuffer("");
						while ((read = in.readLine()) != null) {
							sb.append(read);
						}
						result = sb.toString();
						MyLog.i("lg", "http result ===" + result);
					} else {
						result = EntityUtils.toString(entity);
					}
					sendMessage(result);
				} else {
					MyLog.d("httpclient", "Http is not SuccessExecuted");
					sendMessage("fail");
				}
			}

		} catch (Exception e) {
			// Any failure, including timeouts and I/O errors, is reported as "fail", and
			// didComplete below runs after both success and failure.
			e.printStackTrace();
			MyLog.log(e);
			sendMessage("fail");
		}
		HttpAsyncConnectionManager.getInstance().didComplete(this);
	}

	private void sendMessage(String result) {
		Message msg = Message.obtain(handler, DID_SUCCEED, listener);
		Bundle data = new Bundle();
		data.putString("callbackkey", result);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public interface CallbackListener {
		void callBack(String result);
	}

	public static DefaultHttpClient getHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();

		// Waits 15 seconds to connect and 60 seconds for data.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);

		DefaultHttpClient client = new DefaultHttpClient(httpParams);

		return client;
	}

	/**
	 * Accepts 200 through 399, so a redirect status counts as success; 199 and 400 are rejected.
	 */
	public static boolean isHttpSuccessExecuted(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		return 199 < statusCode && statusCode < 400;
	}

}
