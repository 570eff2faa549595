/*
 * Turns numbered actions into form POSTs to fixed server paths and sends each outcome to the
 * caller's Handler. doAction records an XTask with a fresh id, the caller's handler and an
 * optional key, then calls the matching do* method. That method builds name-value pairs from the
 * JSON and starts an XHttpTask, passing the shared mListener and the id. When the reply arrives,
 * mListener calls actionDone, which finds the task by the id in msg.arg1, converts the result to
 * XOK or XFAIL, attaches the key and removes the task. If the parameters can't be built, the do*
 * method removes the task and reports XFAIL directly.
 */
package com.zalrano.mani.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalrano.mani.R;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.utils.XLogFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class XHttpMgr {
	public static final String BIND_TYPE = "binding_type";
	public static final String REGISTER_TYPE = "register_type";
	public static final String USER_NAME = "username";
	public static final String USER_AUTOLOGIN = "autologin";
	public static final String USER_PASSWORD = "password";
	public static final String WATCH_NAME = "maniname";
	public static final String WATCH_MODEL = "product_model";
	public static final String WATCH_SERIENO = "serieno";
	public static final String WATCH_LOCATION = "locationtick";
	public static final String WATCH_CONFIG = "config";
	public static final String INFOINDEX = "infoindex";
	public static final String WATCH_TEL = "tel";
	public static final String STARTTIME = "start_time";
	public static final String ENDTIME = "end_time";
	
	/**
	 * Action codes for doAction. A code with no branch there, such as XACTION_MANI, starts no
	 * request.
	 */
	public static int XACTION_LOGIN = 1;
	public static int XACTION_REGISTER = 2;
	public static int XACTION_MODIFY = 3;
	public static int XACTION_BIND = 4;
	public static int XACTION_UPLOAD = 5;
	public static int XACTION_TRACK = 6;
	public static int XACTION_DOWNLOAD = 7;
	public static int XACTION_UPDATE = 8;
	public static int XACTION_MANI = 9;
	
	/**
	 * Message.what values that callers' handlers receive. actionDone maps XHttpTask results onto
	 * them, and the build-failure paths set them directly.
	 */
	public static int XFAIL = 0;
	public static int XOK = 1;
	
	private static XHttpMgr mMgr = null;
	/**
	 * Replaced on every getInstance call, so requests use resources and dialogs from the most
	 * recently supplied context.
	 */
	private static Context mCntx = null;
	
	/**
	 * Handler from the latest doAction call. The build-failure paths report to this handler, not
	 * to the handler stored in the task.
	 */
	private Handler mHandler;
	private List<XTask> mTask;
	
	/**
	 * Counter for task ids, increased before each use, so the first id is 1.
	 */
	private static int mID = 0;
	
	private static final String mLoginUrl = "/Wrswatch/doLogin.do";
	private static final String mRegisterUrl = "/Wrswatch/doValidate.do";
	private static final String mBindUrl = "/Wrswatch/doBinding.do";
	private static final String mUploadUrl = "/Wrswatch/upLoadInfo.do";
	private static final String mDownloadUrl = "/Wrswatch/downLoadInfo.do";
	private static final String mUpdateUrl = "/Wrswatch/getUpdateDym.do";
	
	private static String getUrl(String path) {
		return "http://" + XManiApplication.getAppData().svrAddr + path;
	}
	
	/**
	 * Shared by every XHttpTask started here. Results are matched to callers by the id in
	 * msg.arg1, not by listener.
	 */
	XHttpTask.OnResultListener mListener = new XHttpTask.OnResultListener() {

		@Override
		public void onReceive(Message msg) {
			actionDone(msg);
		}
		
	};
	
	/**
	 * One pending request: the id that returns as the reply's arg1, the action, the key echoed
	 * back to the caller, and the handler that receives the result.
	 */
	public class XTask {
		int id;
		int action;
		String key;
		Handler handler;
	}
	
	public static XHttpMgr getInstance(Context cntx) {
		mCntx = cntx;
		if (mMgr == null)
			mMgr = new XHttpMgr(cntx);
		return mMgr;
	}
	
	private XHttpMgr(Context cntx) {
		mID = 0;
		mCntx = cntx;
		mTask = new ArrayList<>();
	}
	
	/**
	 * The task is registered before the request starts, so actionDone can always find it. If the
	 * JSON lacks a required field, the do* method removes the task again. key may be null, and
	 * then no Bundle is attached to the reply.
	 */
	public void doAction(int action, JSONObject obj, Handler hdlr, String key) {
		int id = ++mID;
		
		mHandler = hdlr;
		XTask task = new XTask();
		task.id = mID;
		task.handler = hdlr;
		task.action = action;
		task.key = key;
		mTask.add(task);
		
		
		if (action == XACTION_LOGIN) 
			doLogin(obj, id);
		else if (action == XACTION_REGISTER)
			doRegister(obj, id);
		else if (action == XACTION_MODIFY)
			doModify(obj, id);
		else if (action == XACTION_BIND)
			doBind(obj, id);
		else if (action == XACTION_UPLOAD)
			doUpload(obj, id);
		else if (action == XACTION_TRACK)
			doTrack(obj, id);
		else if (action == XACTION_DOWNLOAD)
			doDownload(obj, id);
		else if (action == XACTION_UPDATE)
			doUpdate(id);
	}
	
	private void doLogin(JSONObject obj, int id) {
		// When no JSON is given, the stored user name and password from the application data are
		// sent.
		if (obj == null) {
			XManiApplication.XAppData data = XManiApplication.getAppData();
			obj = new JSONObject();
			try {
				obj.putOpt(USER_NAME, data.name);
				obj.putOpt(USER_PASSWORD, data.psw);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		XLogFile.get().writeLog("Login:");

		try {
			List<NameValuePair> params = new ArrayList<>();
			// getString throws on a missing key. Control then goes to the catch, which reports
			// XFAIL with the exception text.
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(USER_PASSWORD, obj.getString(USER_PASSWORD)));
			
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mLoginUrl), params, mListener, true, null, mCntx.getResources().getString(R.string.logining), id);
			
		} catch (Exception e) {
			// The task is removed first so that no reply can match it, and the caller is told
			// through mHandler.
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	private void doRegister(JSONObject obj, int id) {
		if (obj == null)
			return;
		XLogFile.get().writeLog("Register:");

		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(REGISTER_TYPE, obj.getString(REGISTER_TYPE)));
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(USER_PASSWORD, obj.getString(USER_PASSWORD)));
			// a forgotten password is set only for the watch's serial and number
			if (obj.has(WATCH_SERIENO)) {
				params.add(new BasicNameValuePair(WATCH_SERIENO, obj.getString(WATCH_SERIENO)));
				params.add(new BasicNameValuePair(WATCH_TEL, obj.getString(WATCH_TEL)));
			}
			
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mRegisterUrl), params, mListener, true, null, mCntx.getResources().getString(R.string.registering), id);
			
		} catch (Exception e) {
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}		
	}
	
	
	/**
	 * Posts to the registration path with the same three fields, but without serial and phone, and
	 * shows a different prompt.
	 */
	private void doModify(JSONObject obj, int id) {
		if (obj == null)
			return;
		XLogFile.get().writeLog("Reset Password:");

		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(REGISTER_TYPE, obj.getString(REGISTER_TYPE)));
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(USER_PASSWORD, obj.getString(USER_PASSWORD)));
			
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mRegisterUrl), params, mListener, true, null, mCntx.getResources().getString(R.string.modifying), id);
			
		} catch (Exception e) {
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}	

	}
	
	private void doBind(JSONObject obj, int id) {
		if (obj == null)
			return;
		XLogFile.get().writeLog("Bind Mani:");

		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(BIND_TYPE, obj.getString(BIND_TYPE)));
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(WATCH_SERIENO, obj.getString(WATCH_SERIENO)));
			// Bind type "1" adds model, phone, name and config. "0" adds phone and name. Any other
			// value sends only type, user and serial.
			if (obj.getString(BIND_TYPE).equals("1")) {
				params.add(new BasicNameValuePair(WATCH_MODEL, obj.getString(WATCH_MODEL)));
				params.add(new BasicNameValuePair(WATCH_TEL, obj.getString(WATCH_TEL)));
				params.add(new BasicNameValuePair(WATCH_NAME, obj.getString(WATCH_NAME)));
				params.add(new BasicNameValuePair(WATCH_CONFIG, obj.getString(WATCH_CONFIG)));
			}
			else if (obj.getString(BIND_TYPE).equals("0")) {
				params.add(new BasicNameValuePair(WATCH_TEL, obj.getString(WATCH_TEL)));
				params.add(new BasicNameValuePair(WATCH_NAME, obj.getString(WATCH_NAME)));
			}
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mBindUrl), params, mListener, true, null, mCntx.getResources().getString(R.string.binding), id);
			
		} catch (Exception e) {
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}	
	}
	
	private void doUpload(JSONObject obj, int id) {
		if (obj == null)
			return;
		XLogFile.get().writeLog("Upload Mani:");


		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(WATCH_SERIENO, obj.getString(WATCH_SERIENO)));
			params.add(new BasicNameValuePair(WATCH_LOCATION, obj.getString(WATCH_LOCATION)));
			params.add(new BasicNameValuePair(WATCH_CONFIG, obj.getString(WATCH_CONFIG)));
			
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mUploadUrl), params, mListener, true, null, mCntx.getResources().getString(R.string.uploading), id);
			
		} catch (Exception e) {
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}	

	}
	
	/**
	 * Uses the upload path like doUpload, but sends no config and shows no progress dialog.
	 */
	private void doTrack(JSONObject obj, int id) {
		if (obj == null)
			return;
		XLogFile.get().writeLog("Track:");


		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(WATCH_SERIENO, obj.getString(WATCH_SERIENO)));
			params.add(new BasicNameValuePair(WATCH_LOCATION, obj.getString(WATCH_LOCATION)));
			
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mUploadUrl), params, mListener, false, null, null, id);
			
		} catch (Exception e) {
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}	

	}
	
	private void doDownload(JSONObject obj, int id) {
		if (obj == null)
			return;
		XLogFile.get().writeLog("Download Mani:");

		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(USER_NAME, obj.getString(USER_NAME)));
			params.add(new BasicNameValuePair(WATCH_SERIENO, obj.getString(WATCH_SERIENO)));
			params.add(new BasicNameValuePair(INFOINDEX, obj.getString(INFOINDEX)));
			// Only info index "4", in any letter case, adds the start and end times.
			if (obj.getString(INFOINDEX).equalsIgnoreCase("4")) {
				params.add(new BasicNameValuePair(STARTTIME, obj.getString(STARTTIME)));
				params.add(new BasicNameValuePair(ENDTIME, obj.getString(ENDTIME)));
			}
			
			XHttpTask task = new XHttpTask(mCntx);
			// bShowDialog is false, so the downloading prompt is never shown.
			task.doPostTask(getUrl(mDownloadUrl), params, mListener, false, null, mCntx.getResources().getString(R.string.downloading), id);
			
		} catch (Exception e) {
			removeTask(id);
			if (mHandler != null) {
				Message msg;
				msg = mHandler.obtainMessage();
				msg.what = XFAIL;
				msg.obj = e.toString();
				mHandler.sendMessage(msg);
			}
		}	

	}
	
	/**
	 * Sends a POST with no form body. Its failure message has no obj, unlike the other actions.
	 */
	private void doUpdate(int id) {
		XLogFile.get().writeLog("Update version:");

		try {
			XHttpTask task = new XHttpTask(mCntx);
			task.doPostTask(getUrl(mUpdateUrl), null, mListener, true, null, mCntx.getResources().getString(R.string.update), id);
		} catch (Exception e) {
			removeTask(id);
			Message msg;
			msg = mHandler.obtainMessage();
			msg.what = XFAIL;
			mHandler.sendMessage(msg);
		}
	}
	
	private XTask getTask(int id) {
		for (XTask task : mTask) {
			if (task.id == id) {
				return task;
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first entry with this id. An unknown id leaves the list as it was.
	 */
	private void removeTask(int id) {
		for (int i=0;i<mTask.size();i++) {
			XTask task = mTask.get(i);
			if (task.id == id) {
				mTask.remove(i);
				break;
			}
		}
	}
	
	// msg.arg1 carries the id of the task that produced the result
	private void actionDone(Message msg) {
		XTask task = getTask(msg.arg1);
		
		// If no task has this id, because it was already removed or never registered, the reply is
		// dropped.
		if (task != null) {
			Handler handler = task.handler;
			// With no handler there is no one to notify, but the entry is still removed so the
			// list doesn't grow.
			if (handler == null) {
				removeTask(task.id);
				return;
			}		
			
			Message post = handler.obtainMessage();
			// Only XHTTP_SUCCED becomes XOK. HTTP errors and exceptions both become XFAIL, and obj
			// carries the body or the error text.
			if (msg.what == XHttpTask.XHTTP_SUCCED)
				post.what = XOK;
			else
				post.what = XFAIL;
			post.obj = msg.obj;
			if (task.key != null) {
				Bundle data = new Bundle();
	            data.putString("key", task.key);
	            post.setData(data);
			}
			handler.sendMessage(post);
			removeTask(task.id);
		}
	}
}
