/*
 * Runs one HTTP action (download, upload or bind) through XHttpMgr, optionally behind a progress
 * dialog, and reports the outcome to a caller's Handler. start shows the dialog, marks the task
 * unfinished and calls doNetwork, which counts tries and picks the request from mAction. Bind and
 * download replies come back on bindHandler and downHandler. These either forward the reply with
 * transMessage or call stop: stop with bTry true sends the request again, and with false it closes
 * the dialog, records the result and posts it. isFinished and isSuccess read the state that stop
 * and transMessage leave behind.
 */
package com.zalrano.mani.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;

import org.json.JSONObject;

public class XWebTask {
	// constants
	public final static int WEB_DOWN_PRODUCT   = 1;
	public final static int WEB_DOWN_CONFIG    = 2;
	public final static int WEB_DOWN_POSITION  = 3;
	public final static int WEB_DOWN_TRACKS	   = 4;
	public final static int WEB_DOWN_WATCH     = 5;
	
	/**
	 * Default try budget; start replaces it with its times argument.
	 */
	private static final int MAX_TRY_TIMES     = 3;
	
	// members
	private Context				mCntx					 = null;
	private int					mAction				     = 0;
	private int					mType				     = 0;
	private String				mPrompt					 = null;
	private ProgressDialog		mDialog					 = null;
	private Handler 			mResultHandler           = null;
	private int                 mTimes                   = MAX_TRY_TIMES;
	/**
	 * Counts calls to doNetwork across retries; nothing resets it, so calling start again on the
	 * same task keeps counting from the earlier runs.
	 */
	private int                 mTryTimes                = 0;
	private int                 mResult                  = XHttpMgr.XOK;
	/**
	 * True until start runs, so an unstarted task reports finished; because mResult starts at XOK,
	 * it also reports success.
	 */
	private boolean             mFinished                = true;
	private Object              mObject                  = null;
	private String				mSN						 = null;
	
	// construct function
	public XWebTask(int action, int type, String sn, Object obj, Handler handler, boolean bDataHdlrFlag) {
		// The constructor only stores the request; nothing is sent until start, which also
		// supplies the context.
		mAction   = action;
		mType 	  = type;
		mSN       = sn;
		mObject   = obj;
		mResultHandler = handler;
	}
	
	// start function
	// string prompt  - wait dialog prompt string
	// integer times  - maximum number of tries
	public void start(Context cntx, String prompt, int times) {
		mCntx     = cntx;
		mPrompt   = prompt;
		mTimes    = times;
		// show wait
		showWaitDialog();
		// Set before doNetwork because doNetwork can reach stop at once (try budget zero or
		// unknown action), and stop sets it back to true.
		mFinished = false;
		// start work
		doNetwork();
	}
	
	private void showWaitDialog() {
		if(mPrompt != null && !mPrompt.isEmpty()) {
			mDialog = new ProgressDialog(mCntx);
			mDialog.setMessage(mPrompt);
			mDialog.show();
		}else {
			mDialog = null;
		}
	}
	
	// stop function
	public void stop(int result, boolean bTry) {
		// With bTry true the result argument is ignored and the request is resent; doNetwork turns
		// an exhausted budget into a final XFAIL.
		if(bTry) {
			doNetwork();
		}else {
			if(mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			mFinished = true;
			mResult   = result;
			if(mResultHandler != null) {
				Message msg = mResultHandler.obtainMessage();
				msg.what = result;
				Bundle data = new Bundle();
				// The serial number under "key" lets the caller tell which device the result
				// belongs to.
				data.putString("key", mSN);
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Copies what, data, obj, arg1 and arg2 into a message obtained from the caller's handler,
	 * because the received message is addressed to this task's own handler.
	 */
	private void transMessage(Message msg) {
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mFinished = true;
		mResult   = msg.what;
		if(mResultHandler != null) {
			Message m    = mResultHandler.obtainMessage();
			m.what       = msg.what;
			m.setData(msg.getData());
			m.obj        = msg.obj;
			m.arg1       = msg.arg1;
			m.arg2       = msg.arg2;
			m.sendToTarget();
		}
	}
	
	// send request
	public void doNetwork() {
		mTryTimes++;
		// Example with times 3: calls one to three send the request, and the fourth stops with
		// XFAIL; with times 0 the first call already fails.
		if(mTryTimes > mTimes) {
			stop(XHttpMgr.XFAIL, false);
		}else {
			if(mAction == XHttpMgr.XACTION_DOWNLOAD) {
				doDownload();
			}else if(mAction == XHttpMgr.XACTION_UPLOAD) {
				doUpload();
			}else if(mAction == XHttpMgr.XACTION_BIND) {
				doBind();
			}else {
				stop(XHttpMgr.XFAIL, false);
			}
		}
	}
	
	private void doBind() {
		XHttpMgr mgr = XHttpMgr.getInstance(mCntx);
		// mObject must be a JSONObject here; any other type makes the cast throw, and nothing here
		// catches it.
		mgr.doAction(mAction,(JSONObject)mObject,bindHandler,mSN);
	}
		
	private void doUpload() {
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if(mani == null) {
			stop(XHttpMgr.XFAIL, false);
		}else {
			XManiApplication.XAppData data = XManiApplication.getAppData();
			try {
				JSONObject obj = new JSONObject();
				obj.put("username", data.name);
				obj.put("serieno", mani.sn);
				String xml = mani.cfg.toXml();
				obj.put("config", xml);
				
				XHttpMgr httpMgr = XHttpMgr.getInstance(mCntx);
				// The reply goes straight to the caller's handler, so for uploads this task's
				// dialog, mFinished and mResult are not changed by the reply.
				httpMgr.doAction(XHttpMgr.XACTION_UPLOAD,obj,mResultHandler,null);
			}catch(Exception e) {
				e.printStackTrace();
				stop(XHttpMgr.XFAIL, false);
			}
		}
	}
	
	private void doDownload() {
		XManiApplication.XAppData data = XManiApplication.getAppData();
		try {
			JSONObject obj = new JSONObject();
			obj.put("username", data.name);
			obj.put("serieno", mSN);
			// mType is sent as the info index and is also what downHandler uses to pick the reply
			// parser.
			obj.put("infoindex", mType);
			
			XHttpMgr mgr = XHttpMgr.getInstance(mCntx);
			mgr.doAction(XHttpMgr.XACTION_DOWNLOAD,obj,downHandler,mSN);
		}catch(Exception e) {
			e.printStackTrace();
			stop(XHttpMgr.XFAIL, false);
		}
	}
	
	// private member functions
	// get messages from http mgr
	Handler bindHandler = new Handler() {
		public void handleMessage(Message msg) {
			transMessage(msg);
		}
	};
	
	Handler downHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Config, position and tracks replies are dropped; an unknown type resends the
			// request.
			if(mType == WEB_DOWN_PRODUCT) {
				downProductHdlr(msg);
			}
			else if(mType == WEB_DOWN_CONFIG || mType == WEB_DOWN_POSITION || mType == WEB_DOWN_TRACKS) {
				//not used yet
			}
			else if(mType == WEB_DOWN_WATCH) {
				downWatchHdlr(msg);
			}
			else {
				stop(XHttpMgr.XFAIL,true);
			}
		}
	};
	
	private void downProductHdlr(Message msg) {
		transMessage(msg);
	}
	
	private void downWatchHdlr(Message msg) {
		// Transport failure, a null or empty body, or unparsable JSON resend the request; once
		// downloadResult is read, the task ends without further retries.
		if(msg.what == XHttpMgr.XFAIL) {
			stop(XHttpMgr.XFAIL,true);
		}
		else if(msg.obj == null) {
			stop(XHttpMgr.XFAIL,true);
		}
		else {
			String result = msg.obj.toString();
			if(result == null || result.isEmpty()) {
				stop(XHttpMgr.XFAIL,true);
			}else {
				JSONObject obj;
				int nResult = -1;
				try{
					obj = new JSONObject(result);
					nResult = obj.getInt("downloadResult");
				}catch(Exception e) {
					e.printStackTrace();
					stop(XHttpMgr.XFAIL,true);
					return;
				}
				
				// Example: 7 with readable watch data stays 7 and gives XOK; 7 with a bad field
				// becomes -1 and gives XFAIL; 1 to 6 give XOK; 0 or 8 give XFAIL.
				if(nResult >= 3 && nResult <= 7) {
					if(nResult == 3)
					{
						positionHdlr(obj);
					}
					else if(nResult == 4)
					{
						tracksHdlr(obj);
					}
					else if(nResult >= 5 && nResult <= 6)
					{
						//none
					}
					else if(nResult == 7 && !watchHdlr(obj))
					{
						nResult = -1;	// the watch could not be read: the task fails
					}
				}
				
				//if data get success;
				if(nResult >= 1 && nResult <= 7) {
					stop(XHttpMgr.XOK,false);
				}
				else {
					stop(XHttpMgr.XFAIL,false);
				}
			}
		}
	}
	
	private boolean watchHdlr(JSONObject obj) {
		// A missing field throws before addMani, so a partly read watch is never registered; an
		// empty config is replaced by the default XML.
		XManiMgr.XMani mani = new XManiMgr.XMani();
		try {
			mani.sn = mSN;
			mani.name = obj.getString("mani_name");
			mani.model = obj.getString("product_model");
			mani.tel = obj.getString("tel");
			mani.firmware = obj.getString("firmware");
			mani.battery = obj.getString("battery");
			mani.state = obj.getString("state");
			String xml = obj.getString("config");
			if(xml.isEmpty()) {
				xml = XManiMgr.getDefaultXml();
			}
			mani.cfg = new XManiCfg(xml);
			XManiMgr mgr = XManiMgr.getInstance();
			mgr.addMani(mani);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void tracksHdlr(JSONObject obj) {
		
	}
	
	private void positionHdlr(JSONObject obj) {
		
	}

	// get info function
	public boolean isFinished() {
		return mFinished;
	}
	
	public boolean isSuccess() {
		return (mResult == XHttpMgr.XOK);
	}
}
