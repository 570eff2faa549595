/*
 * Shows the active device's position on an AMap map. A timer posts a tick to the main-thread
 * Handler at a set period; each tick sends a track request and then a download request. Downloaded
 * fixes are kept only if their time label is later than a start time set one minute in the past.
 * An accepted fix is saved to the history node in its raw form, converted for display, and
 * reverse-geocoded; the geocode callback draws an accuracy circle and a labelled marker. If no new
 * fix arrives within 60 seconds, a timeout stops polling and shows a failure dialog.
 */
package com.zalrano.mani.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.http.XWebTask;
import com.zalrano.mani.utils.CoordinateConvert;
import com.zalrano.mani.utils.XUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class XMapFragment extends Fragment {
	//accuracy
	public final static int ACCURACY = 200;
	private AMap aMap;
	private MapView mapView;

	private GeocodeSearch geocoderSearch;
	/**
	 * Non-null while polling runs; startLocation checks it so that repeated triggers do not start
	 * a second timer.
	 */
	private Timer mTimer = null;
	private XLoactionTask mTask = null;
	private View rootView = null;
	private String mTitle;
	private boolean bMapPause = true;
	private ProgressDialog mDialog = null;
	private LatLonPoint latLonPoint = null;
	/**
	 * Circle radius for the next reverse-geocode callback; setPosition writes it before it starts
	 * the query.
	 */
	private int mAccurcy = ACCURACY;
	/**
	 * Looked up lazily from the active serial number; its latitude and longitude hold the raw
	 * downloaded coordinates, not the converted display ones.
	 */
	private XManiApplication.XHistoryNode mActiveHistory = null;
	/**
	 * Set once a saved position has centred the map, so old downloaded fixes no longer move the
	 * camera.
	 */
	private boolean bHistory = false;
	/**
	 * Threshold in "yyyy-MM-dd HH:mm:ss" form; it is set once and never reset, so the 60-second
	 * timeout is also armed only once.
	 */
	private String mStartTime = null;
	/**
	 * Tick counter sent with each track request; it is also read to decide whether to download.
	 */
	private int mIndex;

	/**
	 * Posts notifyFail after the timeout unless cancelNotify runs first when a new fix is
	 * accepted.
	 */
	Handler mNotifyHandler = new Handler();
	Runnable mNotifyRunnable = new Runnable () {
		@Override
		public void run() {
			notifyFail();
		}
	};
	
	private void notifyFail() {
		disWaiting();
		stopLocation();
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("无法获取定位数据");
		dialog.show();
	}

	private void delayedNotify(int delayMillis) {
		cancelNotify();
		mNotifyHandler.postDelayed(mNotifyRunnable, delayMillis);
	}
	
	private void cancelNotify() {
		mNotifyHandler.removeCallbacks(mNotifyRunnable);
	}
	
	/**
	 * Two effects happen together: the failure timeout is armed, and the start time is set 60
	 * seconds before now. A fix stamped up to a minute before the request therefore still counts
	 * as new.
	 */
	public void initStartTime() {
		if ((mStartTime == null) || mStartTime.isEmpty()) {
			int delayMillis = 60 * 1000;//60*1000
			delayedNotify(delayMillis);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Example: at 10:00:30 the threshold becomes "…10:00:00"; a fix labelled "…10:00:10"
			// is accepted.
			mStartTime = dateFormat.format(new Date(System.currentTimeMillis() - delayMillis));
		}

	}
	
	/**
	 * The title gets a suffix while waiting; disWaiting restores it from mTitle, so mTitle must be
	 * read before this runs.
	 */
	private void showWaiting() {
		if (mDialog == null) {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle(mTitle + " - 正在定位...");
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage("正在定位(大约需要40秒), 请稍候...");
			mDialog.show();
		}
	}
	
	private void disWaiting() {
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(mTitle);
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * Order matters: the dialog is shown first, then the timeout and threshold are set, then
	 * polling starts.
	 */
	public void triggerLocation() {
		showWaiting();
		initStartTime();
		startLocation();
	}
	
	/**
	 * Runs once per map, guarded by aMap, because onCreateView can be called again with the cached
	 * view.
	 */
	private void init() {
		if (aMap == null) {
			geocoderSearch = new GeocodeSearch(getActivity());
			aMap = mapView.getMap();
			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			InitPostion();
		}
	}
	
	private void getActiveHistory() {
		if (mActiveHistory == null) {
			XManiMgr instance = XManiMgr.getInstance();
			String sn = instance.getActiveSN();
			mActiveHistory = XManiApplication.getApplication().getHistoryNode(sn);
		}
	}
	
	/**
	 * Only strictly positive saved coordinates count as a position, so a zeroed node leaves the
	 * camera where it is.
	 */
	private void InitPostion() {
		getActiveHistory();
		
		if (mActiveHistory != null) {
			if ((mActiveHistory.latitude > 0) 
					&& (mActiveHistory.longitude > 0)) {
				bHistory = true;
			    // The saved coordinates are raw, so they are converted here before the camera
			    // moves, just as setPosition does.
			    double [] cc = CoordinateConvert.wgs2GCJ(mActiveHistory.latitude, mActiveHistory.longitude);
			    aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(cc[0], cc[1])));
			}
		}
	}
	
	/**
	 * Nothing starts when there is no active device.
	 */
	private void startLocation() {
		XManiMgr instance = XManiMgr.getInstance();
		XManiMgr.XMani activeMani = instance.getActiveMani();

		if ((activeMani != null) && (mTimer == null)) {
			mTimer = new Timer();
			mTask = new XLoactionTask();
			// The first tick comes after one second; the period is half the configured interval in
			// milliseconds, in integer arithmetic. For example, an interval of 30 gives 15000 ms.
			mTimer.schedule(mTask, 1000, activeMani.cfg.mPosition.location.interval * 1000/2);
		}
	}
	
	/**
	 * Both the timer and the task are cancelled and cleared, so a later startLocation creates
	 * fresh ones.
	 */
	private void stopLocation() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		bMapPause = true;
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bMapPause = false;
		mapView.onResume();		
	}

	/**
	 * Stops the timer and the pending timeout so that neither reaches this fragment after it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocation();
		cancelNotify();
		mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is kept across view recreation; mapView.onCreate and the mIndex reset
		// happen only on the first inflation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
			mapView = (MapView) rootView.findViewById(R.id.amap);
			mapView.onCreate(savedInstanceState);//此方法必须调用
			mIndex = 0;
		}

		LinearLayout playPan = (LinearLayout) rootView.findViewById(R.id.playPan);
		playPan.setVisibility(View.GONE);
		
		// A view can have only one parent, so the cached view is removed from its old parent
		// before it is returned.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		
		ActionBar actionBar = getActivity().getActionBar();
		mTitle = actionBar.getTitle().toString();
		
		bMapPause = false;
		init();
		return rootView;
	}
	
	/**
	 * The accuracy is passed both as the query range and as the circle radius.
	 */
	private void setPosition(String time, LatLng cpos, int accurcy) {
		getActiveHistory();
		if (mActiveHistory != null) {
			mActiveHistory.time = time;
			mActiveHistory.latitude = cpos.latitude;
			mActiveHistory.longitude = cpos.longitude;
			XManiApplication.saveValues();
		}
		
	    // Only the copy used for geocoding and display is converted; the history keeps the raw
	    // values.
	    double [] cc = CoordinateConvert.wgs2GCJ(cpos.latitude, cpos.longitude);
	    cpos = new LatLng(cc[0], cc[1]);
	    
		mAccurcy = accurcy;
		geocoderSearch.setOnGeocodeSearchListener(mSearchListener);
		latLonPoint = new LatLonPoint(cpos.latitude, cpos.longitude);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, accurcy,
				"autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);
	}
	
	GeocodeSearch.OnGeocodeSearchListener mSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
		@Override
		public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {

		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
			// Clearing first keeps one circle and one marker on the map at a time.
			aMap.clear();
			String addressName = "在这里";
			// The query is treated as successful only when the code is 0 and a formatted address
			// exists; otherwise the default label stays.
			if (rcode == 0) {
				if (result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					addressName = result.getRegeocodeAddress().getFormatAddress() + "附近";
				}
			} else {
				addressName = "在这里";
			}
			
        addressName = XUtils.multiLineString(addressName);
			if (mActiveHistory != null) {
				addressName = mActiveHistory.time + "\r\n" + addressName;
            }
			// Uses the field set by the most recent setPosition, which is already in display
			// coordinates.
			LatLng position = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());

			aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
			
			aMap.addCircle(new CircleOptions()
					.center(position)
					.radius(mAccurcy)
					.strokeColor(0x8000A2E8)
					.fillColor(0x4000A2E8)
					.strokeWidth(1));

			Marker marker = aMap.addMarker(new MarkerOptions().position(position)
					.title(addressName)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
			marker.showInfoWindow();
		}
	};
	
	/**
	 * 发送定位跟踪请求
	 */
	public void keepLocation() {
		XManiMgr instance = XManiMgr.getInstance();
		XManiMgr.XMani activeMani = instance.getActiveMani();
		
		if (activeMani != null) {
			try {
				XManiApplication.XAppData data = XManiApplication.getAppData();
				JSONObject obj = new JSONObject();
				obj.put("username", data.name);
				obj.put("serieno", activeMani.sn);
				// The post-increment sends the current value: the first request carries 0 and
				// leaves mIndex at 1.
				obj.put("locationtick", mIndex++);
				//do http
				XHttpMgr httpMgrInstance = XHttpMgr.getInstance(getActivity());
				httpMgrInstance.doAction(XHttpMgr.XACTION_TRACK, obj, null, activeMani.sn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 判断定位时间是否晚于开始时间
	 */
	private boolean isNewLoction(String timeLabel) {
		// The timeout is armed here too, in case a download arrives before triggerLocation has
		// run.
		initStartTime();
		// This is a string comparison. It orders times correctly only when both sides use the same
		// fixed-width "yyyy-MM-dd HH:mm:ss" form. Equal times count as old.
		if (timeLabel.compareToIgnoreCase(mStartTime) <= 0) {
			return false;
		} 
		
		// The wait dialog closes on the first new fix, before that fix is drawn.
		disWaiting();
		return true;
	}
	
	/**
	 * 处理下载的定位数据
	 * @param msg
	 */
	private void downloadOK(Message msg) {
		// Responses shorter than 5 characters are skipped without parsing.
		String result = msg.obj.toString();
		if ((result != null)
				&& !result.isEmpty()
				&& (result.length() >= 5)) {
			try {
				JSONObject obj = new JSONObject(result);

				int nResult = obj.getInt("downloadResult");
				// Only a downloadResult of 3 carries a position; any other value is ignored.
				if (nResult != 3) {
					return;
				}
				
				String time = obj.getString("time_label");
				String lng = obj.getString("longitude");
				String lat = obj.getString("latitude");
				String accuracy = obj.getString("accuracy");
				
				if ((lng == null) || lng.isEmpty()
						|| (lat == null) || lat.isEmpty()) {
					return;
				}
				
				double flng = Double.parseDouble(lng);
				double flat = Double.parseDouble(lat);
				// Coordinates below 1, including 0, are treated as no fix.
				if ((flng < 1) || (flat < 1)) {
					return;
				}

				// An old fix may still centre the map, but only if no saved history position did
				// so first. It is not saved or drawn.
				if (!isNewLoction(time)) {
					if (!bHistory) {
						double [] cc = CoordinateConvert.wgs2GCJ(flat, flng);
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(cc[0], cc[1])));
					}
					return;
				}

				// An accepted fix cancels the 60-second failure timeout.
				cancelNotify();

				// An empty accuracy falls back to 200. A non-integer value throws, is caught
				// below, and nothing is drawn.
				if ((accuracy == null) || accuracy.isEmpty()) {
					setPosition(time, new LatLng(flat, flng), ACCURACY);
				} else {
					setPosition(time, new LatLng(flat, flng), Integer.parseInt(accuracy));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void getLocation() {
		XManiMgr instance = XManiMgr.getInstance();
		XManiMgr.XMani activeMani = instance.getActiveMani();
		
		if (activeMani != null) {
			try {
				XManiApplication.XAppData data = XManiApplication.getAppData();
				JSONObject obj = new JSONObject();
				obj.put("username", data.name);
				obj.put("serieno", activeMani.sn);
				obj.put("infoindex", XWebTask.WEB_DOWN_POSITION);
				//do http
				XHttpMgr httpMgrInstance = XHttpMgr.getInstance(getActivity());
				httpMgrInstance.doAction(XHttpMgr.XACTION_DOWNLOAD, obj, mManiHandler, activeMani.sn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created on the main thread, so the timer thread's ticks run network calls and UI updates
	 * here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				keepLocation();
				// mIndex is above 0 only after keepLocation got as far as incrementing it, so a
				// download always follows a track request.
				if (mIndex > 0) {
					getLocation();
				}
				break;
			}
		}
	};
	
	/**
	 * Only successful responses are handled; other codes are dropped without a message.
	 */
	Handler mManiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == XHttpMgr.XOK) {
				downloadOK(msg);
			}
		}
	};
	
	/**
	 * Runs on the Timer thread and only posts tick 1, leaving all work to mHandler.
	 */
	private class XLoactionTask extends TimerTask {
		public void run() {
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}
}
