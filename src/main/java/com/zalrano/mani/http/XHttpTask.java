/*
 * Runs one HTTP GET or POST with Apache HttpClient on a new thread and sends the result back on
 * the creating thread. doPostTask or doGetTask writes the request into fields and may show a
 * progress dialog, then starts an XHttpThread that copies those fields when it is built. The
 * thread puts the caller's id in arg1, sets XHTTP_SUCCED with the body or XHTTP_ERROR with text,
 * and posts to handler. handler closes the dialog and passes the message to mListener.
 */
package com.zalrano.mani.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class XHttpTask {
	private static final int GET = 0;
	private static final int POST = 1;

	public static final int XHTTP_SUCCED = 1;
	public static final int XHTTP_ERROR = 2;

	public interface OnResultListener {
		public void onReceive(Message msg);
	}

	private Context mCntx = null;
	private ProgressDialog mDialog = null;
	private boolean mShowDialog = false;

	private String mTitle;
	private String mMessage;
	private int method;
	private List<NameValuePair> mParams;
	private String mUrl;

	/**
	 * Only doPostTask replaces this no-op, so results of doGetTask are discarded unless an earlier
	 * post set a listener.
	 */
	OnResultListener mListener = new OnResultListener() {

		@Override
		public void onReceive(Message msg) {
		}

	};

	public XHttpTask(Context cntx) {
		mCntx = cntx;
	}

	private void showWaitDialog() {
		if (!mShowDialog) {
			mDialog = null;
			return;
		}
		mDialog = new ProgressDialog(mCntx);
		if (mTitle != null)
			mDialog.setTitle(mTitle);
		mDialog.setMessage(mMessage);
		mDialog.show();
	}

	/**
	 * id comes back unchanged as msg.arg1. A null or empty url returns with no callback at all.
	 * With null params the POST has no body.
	 */
	public void doPostTask(String url, List<NameValuePair> params,
			OnResultListener listener, boolean bShowDialog, String strTitle,
			String strMessage, int id) {

		if (url == null || url.isEmpty())
			return;

		method = POST;

		mListener = listener;
		mUrl = url;
		mParams = params;
		mShowDialog = bShowDialog;
		mTitle = strTitle;
		mMessage = strMessage;
		
		showWaitDialog();
		new Thread(new XHttpThread(id)).start();
	}

	public void doGetTask(String url, List<NameValuePair> params,
			boolean bShowDialog, String strTitle, String strMessage, int id) {

		method = GET;
		mUrl = url;
		mParams = params;
		mShowDialog = bShowDialog;
		mTitle = strTitle;
		mMessage = strMessage;

		showWaitDialog();
		new Thread(new XHttpThread(id)).start();
	}

	/**
	 * Tied to the Looper of the thread that constructed this task, so the dialog is dismissed and
	 * the listener runs there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null)
				mDialog.dismiss();
			mListener.onReceive(msg);
		}

	};

	class XHttpThread implements Runnable {
		
		private int mID = 0;
		// The request as it was when the thread was made; a later call on this task can't change it.
		private int method = XHttpTask.this.method;
		private String mUrl = XHttpTask.this.mUrl;
		private List<NameValuePair> mParams = XHttpTask.this.mParams;
		
		public XHttpThread(int id) {
			mID = id;
		}
		
		@Override
		public void run() {
			HttpResponse response = null;
			HttpClient httpClient = new DefaultHttpClient();
			// Limits only the connect phase to 10 seconds. Reading the response has no timeout set
			// here.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10 * 1000);

			Message msg = handler.obtainMessage();
			msg.arg1 = mID;
			
			try {
				switch (method) {
				case GET:
					StringBuilder sb = new StringBuilder();
					sb.append(mUrl);
					// Builds a query string from UTF-8 encoded pairs. For example, a=1 and b="x y"
					// give "url?a=1&b=x+y&", and the last '&' is then removed.
					if (mParams != null && !mParams.isEmpty()) {
						sb.append("?");
						for (NameValuePair param : mParams) {
							sb.append(
									URLEncoder.encode(param.getName(), "UTF-8"))
									.append("=")
									.append(URLEncoder.encode(
											param.getValue(), "UTF-8"))
									.append("&");
						}
						sb.deleteCharAt(sb.length() - 1);
					}
					response = httpClient.execute(new HttpGet(sb
							.toString()));
					break;
				case POST:
					HttpPost httpPost = new HttpPost(mUrl);
					if (mParams != null) {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
								mParams, "UTF-8"); // encode the name-value-pairs
						httpPost.setEntity(entity);
					}
					response = httpClient.execute(httpPost);
					break;
				default:
					break;
				}

				// Any status other than 200 counts as an error, and obj reads, for example,
				// "Error: 404". The body is then not read.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					msg.what = XHTTP_SUCCED;
					msg.obj = EntityUtils.toString(response.getEntity());
					handler.sendMessage(msg);
				} else {
					msg.what = XHTTP_ERROR;
					msg.obj = "Error: " + response.getStatusLine().getStatusCode();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = XHTTP_ERROR;
				msg.obj = e.toString();
				handler.sendMessage(msg);
			} finally {
				// A new client is created for each run, so its connection manager is shut down
				// here whatever the outcome.
				httpClient.getConnectionManager().shutdown();
			}
		}

	}
}
