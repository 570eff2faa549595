/*
 * Runs a two-stage download and reports one overall result to a Handler. start shows an optional
 * dialog and requests the product list. When that list arrives, one XWebTask is started for each
 * valid serial. Every per-watch reply triggers checkFinish, which waits until all tasks are
 * finished and then reports XOK only if each one succeeded. stop closes the dialog and sends the
 * result code.
 */
package com.zalrano.mani.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XMultiTask {
	private Context mCntx;
	private Handler mResultHandler;
	private String mPrompt;
	private List<XWebTask> mTasks;
	private ProgressDialog mDialog;
	private boolean mReported;	// the per-watch tasks' result went out
	
	public XMultiTask(Context cntx, Handler handler, String prompt) {
		mCntx = cntx;
		mResultHandler = handler;
		mPrompt = prompt;
		mDialog = null;
		mTasks = new ArrayList<>();
	}
	
	public void start() {
		mReported = false;
		showWaitDialog();
		getWatchList();
	}
	
	private void showWaitDialog() {
		if (mPrompt == null || mPrompt.isEmpty()) {
			mDialog = null;
			return;
		}
		mDialog = new ProgressDialog(mCntx);
		mDialog.setMessage(mPrompt);
		mDialog.show();
	}
	
	/**
	 * Sends only msg.what. A null result handler still has the dialog closed.
	 */
	public void stop(int result) {
		if (mDialog != null)
			mDialog.dismiss();
		
		if (mResultHandler != null) {
			Message msg = mResultHandler.obtainMessage();
			msg.what = result;
			msg.sendToTarget();
		}
	}
	
	public void getWatchList() {
		XWebTask task = new XWebTask(XHttpMgr.XACTION_DOWNLOAD, XWebTask.WEB_DOWN_PRODUCT, "0", null, mWatchListHdlr, true);
		task.start(mCntx, null, 3);
	}
	
	private void watchListHandler(Message msg) {
		String result = msg.obj.toString();
		if (result == null || result.isEmpty()) {
			stop(XHttpMgr.XFAIL);
			return;
		}
		try {
			JSONObject obj = new JSONObject(result);
			// Only downloadResult 6 is treated as a serial list. Any other value ends the run with
			// XFAIL.
			if (obj.getInt("downloadResult") == 6) {
				mTasks.clear();
				JSONArray array = obj.getJSONArray("serieno");
				for (int i=0;i<array.length();i++) {
					String sn = array.getString(i);
					// Empty serials and "-1" get no task.
					if (sn != null && !sn.isEmpty() && !sn.equalsIgnoreCase("-1")) {
						XWebTask task = new XWebTask(XHttpMgr.XACTION_DOWNLOAD, XWebTask.WEB_DOWN_WATCH, sn,
								null, mWebTaskHandler, false);
						mTasks.add(task);
					}
				}
				// When no serial is usable, the run ends with XOK at once, because no per-watch
				// reply will arrive to trigger checkFinish.
				if (mTasks.size() < 1) {
					stop(XHttpMgr.XOK);
					return;
				}
				for (XWebTask task : mTasks) {
					task.start(mCntx, null, 3);
				}
			}
			else {
				stop(XHttpMgr.XFAIL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			stop(XHttpMgr.XFAIL);
		}
	}

	Handler mWatchListHdlr = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == XHttpMgr.XOK) 
				watchListHandler(msg);
			else 
				stop(XHttpMgr.XFAIL);
		}
	};
	
	// reports the result once, when every per-watch task has finished
	private void checkFinish() {
		// After the first report, later task replies change nothing.
		if (mReported)
			return;
		boolean bOK = true;
		for (XWebTask task : mTasks) {
			if (!task.isFinished())
				return;
			if (!task.isSuccess())
				bOK = false;
		}
		mReported = true;
		stop(bOK ? XHttpMgr.XOK : XHttpMgr.XFAIL);
	}
	
	Handler mWebTaskHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			checkFinish();
		}
	};
}
