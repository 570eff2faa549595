/*
 * Fetches the body of a URL as text on a background thread and returns it through a Handler to an
 * OnAntListener. downloadFile stores the request in fields and may show a progress dialog. It then
 * starts an XHttpThread, which reads those fields, fills a Message with XANT_OK and the text, or
 * XANT_ERROR and a fixed error string, and posts it to the handler. The handler closes the dialog
 * and calls the listener.
 */
package com.zalrano.mani.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class XHttpAnt {
	public static final int XANT_OK = 1;
	public static final int XANT_ERROR = 2;

	public interface OnAntListener {
		public void onReceive(Message msg);
	}
	
	private Context mCntx = null;
	private ProgressDialog mDialog = null;
	private boolean mShowDialog = false;
	
	private String mUrl;
	private String mMessage;
	private String mKey;
	
	OnAntListener mListener = null;
	
	public XHttpAnt(Context cntx) {
		mCntx = cntx;
	}
	
	private void showWaitDialog() {
		if (!mShowDialog) {
			mDialog = null;
			return;
		}
		mDialog = new ProgressDialog(mCntx);
		mDialog.setMessage(mMessage);
		mDialog.show();  
	}
	
	/**
	 * A null or empty url returns at once, with no dialog, no thread and no callback. A non-empty
	 * key is sent back in the message's Bundle under "key", so a caller can tell replies apart.
	 */
	public void downloadFile(String url, OnAntListener listener, boolean bShowDialog, String strMessage, String key) {
		
		if (url == null || url.isEmpty())
			return;
		
		mListener = listener;
		mUrl = url;
		mKey = key;
		mShowDialog = bShowDialog;
		mMessage = strMessage;
		
		showWaitDialog();
		new Thread(new XHttpThread()).start();
	}
	
	/**
	 * Built with no Looper argument, so handleMessage runs on the thread that created this object,
	 * which is usually the UI thread that owns the dialog.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (mDialog != null)
				mDialog.dismiss();
			
			if (mListener != null) {
				mListener.onReceive(msg);
			}
		}
		
	};
	
	class XHttpThread implements Runnable {

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			if (mKey != null && !mKey.isEmpty()) {
				Bundle data = new Bundle();
				data.putString("key", mKey);
				msg.setData(data);
			}
			
			HttpURLConnection conn = null;
			BufferedReader in = null;
			try {
				URL url = new URL(mUrl);
				conn = (HttpURLConnection) url.openConnection();
				InputStream input = conn.getInputStream();
				in = new BufferedReader(new InputStreamReader(input));
				StringBuffer sb = new StringBuffer();
				// readLine strips line terminators, so the lines are joined with no separator:
				// "a\nb" arrives as "ab".
				while (true) {
					String line = in.readLine();
					if (line == null)
						break;
					sb.append(line);
				}
				
				msg.what = XANT_OK;
				msg.obj = sb.toString();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				msg.what = XANT_ERROR;
				msg.obj = "文件不存在";
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = XANT_ERROR;
				msg.obj = "网络错误!";
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
			}
			
			handler.sendMessage(msg);
		}
		
	}
}
