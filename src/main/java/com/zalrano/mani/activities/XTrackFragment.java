/*
 * Lets the user pick a time range, downloads the active device's recorded positions for it, and
 * steps through them or auto-plays them on an AMap map, showing one marker and accuracy circle at
 * a time. showQuery opens the range dialog, doQuery posts the request through XHttpMgr,
 * mManiHandler checks the reply and onParseTracks fills mTracks. changeState applies the
 * play/pause state: it swaps the play icon, starts or stops the Timer, enables the step buttons
 * and shows the point at mIndex. Each shown point goes through an asynchronous reverse geocode,
 * and only the search callback draws on the map, using the point and time last stored in shared
 * fields.
 */
package com.zalrano.mani.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class XTrackFragment extends Fragment
{
	/**
	 * Query bounds in epoch milliseconds, sent unchanged in the download request; initQuery moves
	 * start below end when it fills them.
	 */
	public class XQueryTime
	{
		public long start;
		public long end;
	}
	/**
	 * One downloaded point. Latitude and longitude are kept as received and only passed through
	 * wgs2GCJ when shown, and time is displayed verbatim above the address.
	 */
	public class XTrack
	{
		public double longitude;
		public double latitude;
		public int accuracy;
		public String mode;
		public String time;
	}
	
	final static private int STATE_PAUSE = 1; 
	final static private int STATE_PLAY	=2;
	
	private XQueryTime mQueryTime;
	private List<XTrack> mTracks;
	private DateFormat 	mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Starts paused; changeState is the only method that writes it.
	 */
	private int 		mState 	= STATE_PAUSE;
	/**
	 * Index into mTracks of the shown point. Prev/Next and the playback ticks move it, and at the
	 * end of playback it can reach mTracks.size(), where changeState skips drawing.
	 */
	private int 		mIndex 	= 0;
	/**
	 * startPlay creates the timer and task together and stopPlay nulls them together; a cancelled
	 * Timer cannot be rescheduled, so each play gets a new one.
	 */
	private Timer     	mTimer  = null;
	private XTimerTask	mTask	= null;
	private View rootView		= null;
	private MapView mapView;
	private AMap aMap;
	private TextView startTime;
	private TextView endTime;
	private GeocodeSearch geocoderSearch;
	/**
	 * Point of the latest reverse-geocode request; the callback reads this field when the result
	 * arrives.
	 */
	private LatLonPoint latLonPoint = null;
	private int mAccurcy	= XMapFragment.ACCURACY;
	private Button mPrev;
	private Button mPlay;
	private Button mNext;
	/**
	 * Fetched lazily and then reused; its start and end times also keep the user's last chosen
	 * range.
	 */
	private XManiApplication.XHistoryNode mActiveHistory = null;
	private String mTrackTime = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
								@Nullable Bundle savedInstanceState)
	{
		// The inflated view is kept when the view is recreated, so the map is created only once,
		// while the list, query range and button listeners are rebuilt on every call.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
			mapView = (MapView) rootView.findViewById(R.id.amap);
			mapView.onCreate(savedInstanceState);
		}
		
		mQueryTime 	= new XQueryTime();
		mTracks 	= new ArrayList<XTrack>();
		mPrev 		= (Button)rootView.findViewById(R.id.btnPrev);
		mPlay 		= (Button)rootView.findViewById(R.id.btnPlay);
		mNext 		= (Button)rootView.findViewById(R.id.btnNext);
		mPrev.setOnClickListener(mClickListener); 
		mPlay.setOnClickListener(mClickListener); 
		mNext.setOnClickListener(mClickListener);
		
		// A reused rootView may still be attached to the previous container and must be detached
		// first, since adding a view that already has a parent throws.
		ViewGroup vp = (ViewGroup) rootView.getParent();
	 	if(vp != null)
	 		vp.removeView(rootView);
		
		init();
		// mTracks was just emptied, so this disables all three buttons and stops any playback.
		changeState(STATE_PAUSE);
		
		return rootView;
	}
	
	private void init() 
	{
		// aMap doubles as the initialised flag, so the geocoder, zoom level 16 and starting
		// position are set up only once.
		if (aMap == null) {
			geocoderSearch = new GeocodeSearch(getActivity());
			aMap = mapView.getMap();
			
			CameraUpdate cu = CameraUpdateFactory.zoomTo(16);
			aMap.moveCamera(cu);
			InitPostion();
		}
	}
	
	private void getActiveHistory()
	{
		if(mActiveHistory == null)
		{
			XManiMgr mgr = XManiMgr.getInstance();
			String sn = mgr.getActiveSN();
			mActiveHistory = XManiApplication.getApplication().getHistoryNode(sn);
		}
	}
	
	private void InitPostion()
	{
		getActiveHistory();
		// A zero or negative coordinate counts as no known position and the camera stays put; the
		// converted latitude is read from [0] and longitude from [1].
		if(mActiveHistory != null && 
			mActiveHistory.latitude > 0 && 
			mActiveHistory.longitude > 0)
		{
			double[] coor = CoordinateConvert.wgs2GCJ(mActiveHistory.latitude, mActiveHistory.longitude);
			LatLng pos = new LatLng(coor[0], coor[1]);
			CameraUpdate cu = CameraUpdateFactory.changeLatLng(pos);
			aMap.moveCamera(cu);
		}
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() 
	{
		@Override
        public void onClick(View v) 
		{
            int id = v.getId();
            if(id == R.id.btnPrev)
            {
            	// Redrawing is left to changeState. In the paused state Prev and Next are disabled
            	// at the ends, which keeps stepping within 0..size-1.
            	mIndex--;
            	changeState(mState);
            }
            if(id == R.id.btnPlay)
            {
				 if(mState == STATE_PAUSE)
					 changeState(STATE_PLAY);
				 else
					 changeState(STATE_PAUSE);
            }
            else if(id == R.id.btnNext)
            {
            	mIndex++;
            	changeState(mState);
            }
		}
	};
	
	private void changeState(int state)
	{
		// Any other value is ignored, leaving the buttons and the timer untouched.
		if(state != STATE_PAUSE && state != STATE_PLAY)
			return;
		mState = state;
		if( mState == STATE_PAUSE)
		{
			mPlay.setBackgroundDrawable(getActivity().getResources().getDrawable( R.drawable.btn_play ));
			stopPlay();
		}
		else
		{
			mPlay.setBackgroundDrawable(getActivity().getResources().getDrawable( R.drawable.btn_pause ));
			// While already playing, startPlay returns at once, so each tick's call back into here
			// keeps the existing schedule instead of restarting it.
			startPlay();
		}
		
		if(mTracks.size() > 0)
		{
			mPlay.setEnabled( true );
			if(mState == STATE_PAUSE)
			{
				// Example with three points: index 0 enables only Next, index 1 enables both, and
				// index 2 enables only Prev.
				mPrev.setEnabled( mIndex > 0);
				// Next is disabled from the last point on, and Prev on the first.
				mNext.setEnabled( mIndex < (mTracks.size()-1));
			}
			else
			{
				mPrev.setEnabled( false );
				mNext.setEnabled( false );
			}
			
			// Out-of-range indexes, such as size after the last tick, update the buttons but leave
			// the map as it is.
			if(mIndex < mTracks.size() && mIndex >= 0)
				setPosition(mTracks.get(mIndex));
		}
		else
		{
			mPlay.setEnabled( false );
			mPrev.setEnabled( false );
			mNext.setEnabled( false );
		}
	}

	@Override
	 public void onPause() 
	{
		super.onPause();
		// Stopping the Timer here means no ticks arrive while the fragment is paused; after
		// resuming, the user must press play again.
		changeState(STATE_PAUSE);
		mapView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopPlay();
		mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Entry point for choosing a range. initQuery fills the dialog's fields before it is shown,
	 * and only the confirm button sends a query.
	 */
	public void showQuery()
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = inflater.inflate(R.layout.track_time, null);
		initQuery(view);
		builder.setTitle("设置查询时间段");
		builder.setView(view);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				doQuery();
			}
		});
		builder.show();
	}
	
	View.OnClickListener mTimeClickListener = new View.OnClickListener() 
	{
		@Override
        public void onClick(View v) {
			setTime(v.getId());
		}
	};
	
	private void initQuery(View view)
	{
		if(view == null) return;
		
		LinearLayout startLine = (LinearLayout)view.findViewById(R.id.startTimeLine);
		LinearLayout endLine = (LinearLayout)view.findViewById(R.id.endTimeLine);
		startLine.setOnClickListener(mTimeClickListener); 
		endLine.setOnClickListener(mTimeClickListener);
		startTime = (TextView)view.findViewById(R.id.startTime);
		endTime = (TextView)view.findViewById(R.id.endTime);

		// A stored end of zero means now, and a stored start of zero means 24 hours (86,400,000
		// ms) before the end.
		if(mActiveHistory != null)
		{
			if(mActiveHistory.endTime == 0)
				mQueryTime.end = System.currentTimeMillis();
			else
				mQueryTime.end = mActiveHistory.endTime;
			
			if(mActiveHistory.startTime == 0)
				mQueryTime.start = mQueryTime.end - 24*3600*1000;
			else
				mQueryTime.start = mActiveHistory.startTime;
		}
		else
		{
			mQueryTime.end = System.currentTimeMillis();
			mQueryTime.start = mQueryTime.end - 24*3600*1000;
		}
		// Example: a stored start of 12:00 and end of 10:00 on the same day gives a start of
		// 09:00, one hour before the end.
		if(mQueryTime.start >= mQueryTime.end)
			mQueryTime.start = mQueryTime.end - 3600*1000;

		Date date = new Date(mQueryTime.start);
		startTime.setText(mFormat.format(date));
		
		date = new Date(mQueryTime.end);
		endTime.setText(mFormat.format(date));
	}
	
	private void setTime(int id)
	{
		String name = "";
		long ms = 0;
		// Only the two row ids are handled. The picker is seeded from the current start or end in
		// the device's time zone.
		if(id == R.id.startTimeLine)
		{
			name = "设置开始时间";
			ms = mQueryTime.start;
		}
		else if(id == R.id.endTimeLine)
		{
			name = "设置结束时间";
			ms = mQueryTime.end;
		}
		else
			return;
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = inflater.inflate(R.layout.datetime_picker, null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker)view.findViewById(R.id.timePicker);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		
		builder.setTitle(name);
		builder.setView(view);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Calendar c = Calendar.getInstance();
				// Seconds are set to 0, but set leaves the millisecond field at the value this
				// Calendar took from the current clock.
				c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				setTime(id, c.getTimeInMillis());
			}
		});
		builder.show();
	}
	
	private void setTime(int id, long ms)
	{
		// The value goes into both mQueryTime and the history node, so reopening the dialog shows
		// it again. Start/end order is not checked here, only in initQuery.
		if(id == R.id.endTimeLine)
		{
			if(mActiveHistory != null)
				mActiveHistory.endTime = ms;
			mQueryTime.end = ms;
			Date date = new Date(mQueryTime.end);
			endTime.setText(mFormat.format(date));
		}
		else if(id == R.id.startTimeLine)
		{
			if(mActiveHistory != null)
				mActiveHistory.startTime = ms;
			mQueryTime.start = ms;
			Date date = new Date(mQueryTime.start);
			startTime.setText(mFormat.format(date));
		}
	}

    /**
     * Shifts ms back by the default time zone's raw and daylight offsets at that instant; in a
     * zone at UTC+8 with no DST, 28,800,000 ms are subtracted.
     */
    public long GetUTCTime(long ms)  
    {  
		Calendar cal = Calendar.getInstance();  
		cal.setTimeInMillis(ms);

		int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);  
		int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);   
		cal.add(java.util.Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		return cal.getTimeInMillis();
    }  
    
	   
	private void doQuery()
	{
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		// Without an active device nothing is sent and no message is shown.
		if(mani == null) return;
		
		try 
		{
			XManiApplication.XAppData data = XManiApplication.getAppData();
			
			JSONObject obj = new JSONObject();
			obj.put("username", data.name);
			obj.put("serieno", mani.sn);
			obj.put("infoindex", XWebTask.WEB_DOWN_TRACKS);
			obj.put("start_time", mQueryTime.start);
			obj.put("end_time", mQueryTime.end);
			XHttpMgr httpMgr = XHttpMgr.getInstance(getActivity());
			// The reply arrives on mManiHandler; errors while building the request are only
			// logged.
			httpMgr.doAction(XHttpMgr.XACTION_DOWNLOAD, obj, mManiHandler, mani.sn);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void onParseTracks(JSONObject obj)
	{
		XTrack track;
		// The old list is cleared first, so a reply that fails to parse leaves no stale points
		// behind.
		mTracks.clear();
		try
		{
			String accuracy;
			JSONObject node;
			// getJSONArray and each getString/getDouble below throw when a key is missing, which
			// sends the whole reply to the catch.
			JSONArray positioninfo = obj.getJSONArray("positioninfo");
			if(positioninfo != null)
			{
				for(int i=0; i<positioninfo.length(); i++)
				{
					node = positioninfo.getJSONObject(i);
					track = new XTrack();
					track.mode =  node.getString("location_model");
					track.time =  node.getString("time_label");
					track.longitude =  node.getDouble("longitude");
					track.latitude =  node.getDouble("latitude");
					
					accuracy = node.getString("accuracy");
					// An empty accuracy defaults to 200. A non-numeric value throws, and the catch
					// below drops the points parsed so far and reports the query failed.
					if(accuracy != null && !accuracy.isEmpty())
						track.accuracy = Integer.parseInt(accuracy);
					else
						track.accuracy = XMapFragment.ACCURACY;
					mTracks.add(track);
				}
				// Reached only after every point has parsed, so onUpdateTracks sees the complete
				// list.
				onUpdateTracks();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mTracks.clear();
			// With the list empty, this pause also disables all buttons.
			changeState(STATE_PAUSE);
			Toast.makeText(getActivity(), "查询历史轨迹失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void stopPlay()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		if(mTask != null)
		{
			mTask.cancel();
			mTask = null;
		}
	}
	
	private void startPlay()
	{
		// If both are present, playback is already running and keeps its schedule. A leftover half
		// is cancelled before a new pair is made.
		if(mTimer != null && mTask != null)
			return;
		if(mTimer != null)
			mTimer.cancel();
		if(mTask != null)
			mTask.cancel();
		mTimer = new Timer();
		mTask = new XTimerTask();
		// First tick after 1 second, then one every 2 seconds.
		mTimer.schedule(mTask,  1000,  2000);
	}
	
	// Posts a tick to the UI thread to advance playback
	private class XTimerTask extends TimerTask
	{
		@Override
        public void run() 
		{
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}
	
	private void onUpdateTracks()
	{
		// An empty result keeps the previous state and index. Otherwise playback restarts paused
		// at the first point, which changeState draws.
		if(mTracks.size() < 1)
			Toast.makeText(getActivity(), "无历史轨迹", Toast.LENGTH_SHORT).show();
		else
		{
			mIndex = 0;
			changeState( STATE_PAUSE );
		}
	}
	
	private void setPosition(XTrack track)
	{
		LatLng pos = new LatLng(track.latitude, track.longitude);
		double[] coor = CoordinateConvert.wgs2GCJ(pos.latitude, pos.longitude);
		pos = new LatLng(coor[0],coor[1]);
        
        // The circle and search radius come from XMapFragment.ACCURACY, not from the parsed
        // track.accuracy.
        mAccurcy = XMapFragment.ACCURACY;
        mTrackTime = track.time;//获取日期
        
        // The callback reads latLonPoint and mTrackTime when the result arrives, so if another
        // point is requested first, the callback draws the later one.
        geocoderSearch.setOnGeocodeSearchListener(mSearchListener);
        latLonPoint = new LatLonPoint(pos.latitude, pos.longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, mAccurcy, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
	}
	
	
	GeocodeSearch.OnGeocodeSearchListener mSearchListener = new GeocodeSearch.OnGeocodeSearchListener()
	{
		@Override
		public void onRegeocodeSearched(RegeocodeResult regeocodeResult,	int rCode) 
		{
			// Clearing first keeps a single circle and marker on the map.
			aMap.clear();
			String title = "在这里";
			// rCode 0 is treated as success; on any other code, or when no formatted address comes
			// back, the marker keeps the default title.
			if(rCode == 0) 
	    	{
	    		if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null)
	    			title = regeocodeResult.getRegeocodeAddress().getFormatAddress()+"附近";
	    	}
			title = XUtils.multiLineString(title);
			// The point's time goes on the first line and the address below it.
			title = mTrackTime + "\r\n" + title;
			
			LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
			CameraUpdate cu = CameraUpdateFactory.changeLatLng(latLng);
			aMap.moveCamera(cu);
			aMap.addCircle(new CircleOptions().center(latLng).radius(mAccurcy).strokeColor(0x8000a2e8).fillColor(0x4000a2e8).strokeWidth(1));
			Marker marker = aMap.addMarker(new MarkerOptions().position(latLng).title(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
			marker.showInfoWindow();
		}
	    
		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) 
	    {
		}
	};
	
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only what == 1, the value XTimerTask sends, advances playback.
			if(msg.what == 1)
				updateMarker();
		}
	};
	
	Handler mManiHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if( msg.what == XHttpMgr.XOK )
			{
				try 
				{
					JSONObject obj = new JSONObject(msg.obj.toString());
					// Only downloadResult 4 counts as a successful download. Any other value, a
					// body that is not JSON, or a missing key ends in the failure toast.
					if(obj.getInt("downloadResult") != 4)
					{
						Toast.makeText(getActivity(), "查询历史轨迹失败", Toast.LENGTH_SHORT).show();
						return;
					}
					onParseTracks(obj);
				} 
				catch (Exception e) 
				{
					Toast.makeText(getActivity(), "查询历史轨迹失败", Toast.LENGTH_SHORT).show(); 
				}
			}
			else
			{
				// Replies other than XOK append msg.obj to the toast.
				Toast.makeText(getActivity(), "查询历史轨迹失败"+msg.obj.toString(), Toast.LENGTH_SHORT).show(); 
			}
		}
	};


	private void updateMarker()
	{
		// Trace with three points playing from index 0: the first two ticks show points 1 and 2.
		// The third raises the index to 3 and draws nothing, and the fourth resets to 0, pauses
		// and shows the first point.
		if(mIndex > (mTracks.size()-1))
		{
			mIndex = 0;
			changeState(STATE_PAUSE);
		}
		else
		{
			mIndex++;
			changeState(STATE_PLAY);
		}
	}
}
