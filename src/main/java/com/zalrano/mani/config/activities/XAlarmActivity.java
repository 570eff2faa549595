/*
 * Edits the alarm settings of the active mani held by XManiMgr, stored in its cfg under the key
 * "Alarmsetup". On creation the activity reads that XAlarmSet and shows a list; if there is none,
 * it shows an empty layout. The list has a header row for interval, reminder count, volume, ring
 * and vibrate, then one row per alarm, then a footer add button. Listeners and picker dialogs
 * write straight into the shared mAlarmSet. The save menu item stores the set back under the same
 * key and calls uploadActiveMani, and XAlarmSet converts itself from and to XML.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.utils.XPickerDialog;
import com.zalrano.mani.utils.XTimePickerDialog;
import com.zalrano.mani.utils.XUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XAlarmActivity extends Activity {

	private ListView mListView;
	private XAlarmAdapter mAdapter;
	private Button mBtnAdd = null;
	/**
	 * The one model every listener and adapter method mutates in place; it stays null when there
	 * is no active mani, and then init never runs.
	 */
	private XAlarmSet mAlarmSet;
	/**
	 * A single time-picker settings object reused for every alarm row; each time-row click
	 * overwrites all of its fields before opening a dialog.
	 */
	private XTimePickerDialog.XTimeSet mTimeSet;
	/**
	 * Upper bound on alarms that the add button allows; the shown code only ever disables the
	 * button and never enables it again.
	 */
	private static final int MAX_ALARM = 5;
	
	/**
	 * Adds an alarm with XAlarm's defaults, then checks the count after adding: with four alarms,
	 * a click makes five, 5 >= 5, and the button is disabled.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnAdd) {
				XAlarm alarm = new XAlarm();
				mAlarmSet.alarms.add(alarm);
				if (mAlarmSet.alarms.size() >= MAX_ALARM) {
					mBtnAdd.setEnabled(false);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null set selects the empty layout and skips init, so no list, adapter or add button is
		// created.
		mAlarmSet = getAlarmSet();
		if (mAlarmSet != null) {
			setContentView(R.layout.activity_list);
			init();
		}
		else {
			setContentView(R.layout.activity_empty);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.maniSave) {
			// The set must be stored back before the upload so the uploaded mani carries the
			// edits; upload runs even when there is no active mani to store into.
			setAlarmSet();
			XManiMgr maniMgr = XManiMgr.getInstance();
			maniMgr.uploadActiveMani();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores the edited set object under the same key getAlarmSet reads, and does nothing when no
	 * mani is active.
	 */
	private void setAlarmSet() {
		XManiMgr maniMgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = maniMgr.getActiveMani();
		if (mani != null) {
			mani.cfg.putObject("Alarmsetup", mAlarmSet);
		}
	}
	
	private XAlarmSet getAlarmSet() {
		XAlarmSet alarmSet = null;
		XManiMgr maniMgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = maniMgr.getActiveMani();
		if (mani != null) {
			// The cast expects the object stored under this key to be an XAlarmSet; any other type
			// throws ClassCastException.
			alarmSet = (XAlarmSet) mani.cfg.getObject("Alarmsetup");
		}
		return alarmSet;
	}
	
	private void init() {
		mTimeSet = new XTimePickerDialog.XTimeSet();
		
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new XAlarmAdapter(this);
		// The footer is added before setAdapter, which older Android versions require, and it is
		// not counted by the adapter's getCount.
		View footer = View.inflate(this, R.layout.list_foot, null);
		mListView.addFooterView(footer);
		mListView.setAdapter(mAdapter);

		mBtnAdd = (Button) footer.findViewById(R.id.btnAdd);
		mBtnAdd.setOnClickListener(mClickListener);
		
		// Covers a loaded set that already holds MAX_ALARM or more alarms, since the XML parser
		// does not cap the count.
		if (mAlarmSet.alarms.size() >= MAX_ALARM) {
			mBtnAdd.setEnabled(false);
		}
	}
	
	/**
	 * Adapter row types: position 0 is the settings header and every later position is an alarm
	 * row.
	 */
	private static final int ITEM_HEADER = 0;
	private static final int ITEM_LIST = 1;
	
	/**
	 * Maps list positions to data: position 0 is the header and position p binds alarm index p -
	 * 1.
	 */
	public class XAlarmAdapter extends BaseAdapter {
	    private Context  mCntx;

	    public XAlarmAdapter(Context cntx) {
	    	this.mCntx = cntx;
	    }
	    
		@Override
		public int getCount() {
			// one extra row for the header
			return mAlarmSet.alarms.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return mAlarmSet.alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One instance per bound alarm row, holding that row's alarm index and holder; it handles
		 * the on/off toggle and the seven day toggles.
		 */
		private class XToggleClickListener implements View.OnClickListener {
			private int mIndex;
			private XAlarmItemHolder mHolder;
			
			public XToggleClickListener(int index, XAlarmItemHolder holder) {
				mIndex = index;
				mHolder = holder;
			}
			
			@Override
			public void onClick(View view) {
				
				if (mHolder != null) {
					ToggleButton toggle = (ToggleButton) view;
					XAlarm alarm = mAlarmSet.alarms.get(mIndex);
					
					// The status toggle only sets bON; the repeat string is left unchanged.
					if (view.getId() == mHolder.status.getId()) {
						alarm.bON = toggle.isChecked();
						mHolder.status.setChecked(alarm.bON);
					}
					else {
						if (view.getId() == mHolder.w1.getId()) {
							mHolder.w1.setChecked(toggle.isChecked());
						}
						else if (view.getId() == mHolder.w2.getId()) {
							mHolder.w2.setChecked(toggle.isChecked());
						}
						else if (view.getId() == mHolder.w3.getId()) {
							mHolder.w3.setChecked(toggle.isChecked());
						}
						else if (view.getId() == mHolder.w4.getId()) {
							mHolder.w4.setChecked(toggle.isChecked());
						}
						else if (view.getId() == mHolder.w5.getId()) {
							mHolder.w5.setChecked(toggle.isChecked());
						}
						else if (view.getId() == mHolder.w6.getId()) {
							mHolder.w6.setChecked(toggle.isChecked());
						}
						else if (view.getId() == mHolder.w7.getId()) {
							mHolder.w7.setChecked(toggle.isChecked());
						}
						
						// Rebuilds repeat from all seven day toggles in order, so unchecking one
						// drops its digit and digits stay ascending: w1, w3 and w7 checked give
						// "137".
						alarm.repeat = "";
						if (mHolder.w1.isChecked()) {
							alarm.repeat = alarm.repeat + "1";
						}
						if (mHolder.w2.isChecked()) {
							alarm.repeat = alarm.repeat + "2";
						}
						if (mHolder.w3.isChecked()) {
							alarm.repeat += "3";
						}
						if (mHolder.w4.isChecked()) {
							alarm.repeat += "4";
						}
						if (mHolder.w5.isChecked()) {
							alarm.repeat += "5";
						}
						if (mHolder.w6.isChecked()) {
							alarm.repeat += "6";
						}
						if (mHolder.w7.isChecked()) {
							alarm.repeat += "7";
						}
					}
				}
				
			}
			
		}
		
		/**
		 * Builds picker settings for the clicked header line, using the same ranges the XML parser
		 * enforces: times 3 to 10, volume 0 to 5, interval 5 to 30. The picked value returns
		 * through XHeaderChangedListener keyed by pickerSet.id.
		 */
		private void doEdit(int id) {
			XPickerDialog.XPickerSet pickerSet = new XPickerDialog.XPickerSet();
			pickerSet.id = id;
			
			switch (id) {
			case R.id.ringTimesLine:
				pickerSet.title = "设置闹钟提醒次数";
				pickerSet.min = 3;
				pickerSet.max = 10;
				pickerSet.value = mAlarmSet.times;
				pickerSet.strUnit = "次";
				break;
				
			case R.id.ringVolumeLine:
				pickerSet.title = "设置闹钟铃声音量";
				pickerSet.min = 0;
				pickerSet.max = 5;
				pickerSet.value = mAlarmSet.volume;
				pickerSet.strUnit = "级";
				break;
				
			case R.id.ringIntervalLine:
				pickerSet.title = "设置闹钟提醒间隔";
				pickerSet.min = 5;
				pickerSet.max = 30;
				pickerSet.value = mAlarmSet.interval;
				pickerSet.strUnit = "分钟";
				break;
			}
			
			XPickerDialog dlg = new XPickerDialog(XAlarmActivity.this, pickerSet);
			dlg.SetValueChangedListener(new XHeaderChangedListener());
			dlg.show();
		}
		
		/**
		 * Shared by the three header lines; the clicked view's id selects which setting doDedit
		 * edits.
		 */
		View.OnClickListener mHeaderClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEdit(v.getId());
			}
			
		};
		
		/**
		 * Writes the picked value into mAlarmSet and updates the header text directly, finding the
		 * header holder through the tag of the ListView's first child instead of rebinding the
		 * list.
		 */
		private class XHeaderChangedListener implements XPickerDialog.IValueChangedListener {

			@Override
			public void onFinish(XPickerDialog.XPickerSet pickerSet) {
				View headView = mListView.getChildAt(0);
				XAlarmHeadHolder holder = (XAlarmHeadHolder) headView.getTag();
				
				switch (pickerSet.id) {
				case R.id.ringIntervalLine:
					mAlarmSet.interval = pickerSet.value;
					holder.ringInterval.setText(mAlarmSet.interval + " 分钟");
					break;
					
				case R.id.ringTimesLine:
					mAlarmSet.times = pickerSet.value;
					holder.ringTimes.setText(mAlarmSet.times + " 次");
					break;
					
				case R.id.ringVolumeLine:
					mAlarmSet.volume = pickerSet.value;
					// Volume 0 is shown as the mute text and any other level as the number with
					// its unit, matching getHeaderView.
					if (mAlarmSet.volume == 0) {
						holder.ringVolume.setText("静音");
					}
					else {
						holder.ringVolume.setText(mAlarmSet.volume + " 级");
					}
					break;
				}
				
			}
			
		}
		
		/**
		 * Inflates the header once and caches its views in the tag; every bind refreshes all shown
		 * values from mAlarmSet and attaches the listeners again.
		 */
		private View getHeaderView(View convertView) {
			View view = convertView;
			XAlarmHeadHolder holder;
			
			if (view == null) {
				view  = LayoutInflater.from(mCntx).inflate(R.layout.header_alarm, null);
				holder = new XAlarmHeadHolder();
				holder.ringInterval = (TextView) view.findViewById(R.id.ringInterval);
				holder.ringIntervalLine = (LinearLayout) view.findViewById(R.id.ringIntervalLine);
				holder.ringTimes = (TextView) view.findViewById(R.id.ringTimes);
				holder.ringTimesLine = (LinearLayout) view.findViewById(R.id.ringTimesLine);
				holder.ringVolume = (TextView) view.findViewById(R.id.ringVolume);
				holder.ringVolumeLine = (LinearLayout) view.findViewById(R.id.ringVolumeLine);
				holder.profile = (CheckBox) view.findViewById(R.id.uponProfile);
				holder.vibrate = (CheckBox) view.findViewById(R.id.vibrate);
				view.setTag(holder);
			}
			else {
				holder = (XAlarmHeadHolder) view.getTag();
			}
			
			holder.ringInterval.setText(mAlarmSet.interval + " 分钟");
			holder.ringTimes.setText(mAlarmSet.times + " 次");
			// Volume 0 shows "静音", as onFinish shows it.
			holder.ringVolume.setText(mAlarmSet.volume == 0 ? "静音" : mAlarmSet.volume + " 级");
			// bRing and bVibrate are stored as 1 or 0. On a recycled header the listener is
			// already attached, so setChecked calls it and writes back the value just read.
			holder.profile.setChecked(mAlarmSet.bRing == 1);
			holder.vibrate.setChecked(mAlarmSet.bVibrate == 1);
			
			holder.profile.setOnCheckedChangeListener(mCheckedChangeListener);
			holder.vibrate.setOnCheckedChangeListener(mCheckedChangeListener);
			holder.ringIntervalLine.setOnClickListener(mHeaderClickListener);
			holder.ringTimesLine.setOnClickListener(mHeaderClickListener);
			holder.ringVolumeLine.setOnClickListener(mHeaderClickListener);
			
			return view;
		}
		
		/**
		 * Maps the changed checkbox's id to a 1 or 0 flag in mAlarmSet; other ids are ignored.
		 */
		CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int id = buttonView.getId();
				
				if (id == R.id.uponProfile) {
					mAlarmSet.bRing = isChecked ? 1 : 0;
				}
				else if (id == R.id.vibrate) {
					mAlarmSet.bVibrate = isChecked ? 1 : 0;
				}
			}
		};
		
		/**
		 * Receives the edited time, finds the alarm by the row index stored in timeSet.pos, and
		 * rebinds the list so the row shows the new time.
		 */
		XTimePickerDialog.XTimeChangedListener timeChanged = new XTimePickerDialog.XTimeChangedListener() {
			@Override
			public void onChanged(XTimePickerDialog.XTimeSet timeSet) {
				XAlarm alarm = mAlarmSet.alarms.get(timeSet.pos);
				
				if (timeSet.id == R.id.alarmTimeLine) {
					alarm.time = timeSet.time;
					notifyDataSetChanged();
				}
			}
		};
		
		/**
		 * index is the alarm index, one less than the list position; the title shows index + 1, so
		 * the first alarm is numbered 1.
		 */
		private View getListItemView(View convertView, final int index) {
			View view = convertView;
			final XAlarmItemHolder holder;
			
			XAlarm alarm = mAlarmSet.alarms.get(index);
			
			if (view == null) {
				view  = LayoutInflater.from(mCntx).inflate(R.layout.alarmslice, null);
				holder = new XAlarmItemHolder();
				holder.title = (TextView) view.findViewById(R.id.alarmTitle);
				holder.timeLine = (LinearLayout) view.findViewById(R.id.alarmTimeLine);
				holder.time = (TextView) view.findViewById(R.id.alarmTime);
				holder.status = (ToggleButton) view.findViewById(R.id.toggle);
				holder.w1 = (ToggleButton) view.findViewById(R.id.w1);
				holder.w2 = (ToggleButton) view.findViewById(R.id.w2);
				holder.w3 = (ToggleButton) view.findViewById(R.id.w3);
				holder.w4 = (ToggleButton) view.findViewById(R.id.w4);
				holder.w5 = (ToggleButton) view.findViewById(R.id.w5);
				holder.w6 = (ToggleButton) view.findViewById(R.id.w6);
				holder.w7 = (ToggleButton) view.findViewById(R.id.w7);
				view.setTag(holder);
			}
			else {
				holder = (XAlarmItemHolder) view.getTag();
			}
			
			holder.title.setText("闹钟" + (index + 1));
			holder.time.setText(alarm.time);
			
			holder.status.setChecked(alarm.bON);
			// Each day toggle is checked when its digit appears in repeat: "135" checks w1, w3 and
			// w5. setChecked does not fire OnClickListener, so binding does not rebuild repeat.
			holder.w1.setChecked(alarm.repeat.contains("1"));
			holder.w2.setChecked(alarm.repeat.contains("2"));
			holder.w3.setChecked(alarm.repeat.contains("3"));
			holder.w4.setChecked(alarm.repeat.contains("4"));
			holder.w5.setChecked(alarm.repeat.contains("5"));
			holder.w6.setChecked(alarm.repeat.contains("6"));
			holder.w7.setChecked(alarm.repeat.contains("7"));
			
			// A fresh listener is made on every bind so a recycled row view acts on its current
			// alarm index rather than the one it was first bound to.
			XToggleClickListener toggleClickListener = new XToggleClickListener(index, holder);
			holder.status.setOnClickListener(toggleClickListener);
			holder.w1.setOnClickListener(toggleClickListener);
			holder.w2.setOnClickListener(toggleClickListener);
			holder.w3.setOnClickListener(toggleClickListener);
			holder.w4.setOnClickListener(toggleClickListener);
			holder.w5.setOnClickListener(toggleClickListener);
			holder.w6.setOnClickListener(toggleClickListener);
			holder.w7.setOnClickListener(toggleClickListener);
			
			// Captures the final index, fills the shared mTimeSet with this alarm's time and opens
			// the time picker; the result comes back through timeChanged.
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.alarmTimeLine) {
						XAlarm alarm = mAlarmSet.alarms.get(index);
						mTimeSet.id = R.id.alarmTimeLine;
						mTimeSet.pos = index;
						mTimeSet.title = "设置闹钟时间";
						mTimeSet.time = alarm.time;
						mTimeSet.callback = timeChanged;
						XTimePickerDialog dlg = new XTimePickerDialog(mCntx, mTimeSet);
						dlg.show();
					}
				}
			};
			holder.timeLine.setOnClickListener(clickListener);
			
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    int type= getItemViewType(position);
		    // Position 3, for example, is an alarm row and binds alarm index 2.
		    return type == ITEM_HEADER ? getHeaderView(convertView) : getListItemView(convertView, position - 1);
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? ITEM_HEADER : ITEM_LIST;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two types make the list recycle headers only as headers and alarm rows only as alarm
			// rows, so the casts of getTag in the bind methods match.
			return 2;
		}
	}
	
    /**
     * Caches the header's views so a rebind does not search the layout again.
     */
    private class XAlarmHeadHolder {
    	public TextView  ringInterval;
    	public TextView  ringTimes;
    	public TextView  ringVolume;
    	public LinearLayout ringIntervalLine;
    	public LinearLayout ringTimesLine;
    	public LinearLayout ringVolumeLine;
    	public CheckBox profile;
    	public CheckBox vibrate;
    }
    
    /**
     * Caches one alarm row's views; w1 to w7 are the day toggles that map to repeat digits "1" to
     * "7".
     */
    private class XAlarmItemHolder {
    	TextView  title;
    	TextView  time;
    	ToggleButton status;
    	ToggleButton w1;
    	ToggleButton w2;
    	ToggleButton w3;
    	ToggleButton w4;
    	ToggleButton w5;
    	ToggleButton w6;
    	ToggleButton w7;
    	LinearLayout timeLine;
    }
    
    /**
     * One alarm: a time string, repeat day digits and an on/off flag. The defaults here are the
     * same values the XML parser falls back to for an invalid time or repeat.
     */
    public static class XAlarm {
    	public String time;
    	public String repeat;     // like "12" or "17"
    	public boolean  bON;
    	
    	public XAlarm() {
    		this.bON = true;
    		this.time = "17:00";
    		this.repeat = "12345";
    	}
    }
    
    /**
     * The whole alarm setup: the alarm list plus shared ring settings, with bVibrate and bRing
     * kept as 0 or 1 to match the XML text.
     */
    public static class XAlarmSet 
    {
    	public List<XAlarm> alarms = new ArrayList<XAlarm>();
    	public int interval;
    	public int times;
    	public int volume;
    	public int bVibrate;
    	public int bRing;

    	/**
    	 * Writes one Alarmsetup element: Interval, Alertnum (from times), Ring, Callvolume and
    	 * Vibrate, then one Alarm per alarm with a Status attribute of "on" or "off" and Time and
    	 * Repeat children. It does not start or end the document; any exception is printed and
    	 * swallowed, which can leave partial output.
    	 */
    	public void toXml(XmlSerializer serializer) {
    		try {
    			serializer.startTag(null, "Alarmsetup");
            	
            	serializer.startTag(null, "Interval");
            	serializer.text("" + interval);
            	serializer.endTag(null, "Interval");
            	
            	serializer.startTag(null, "Alertnum");
            	serializer.text("" + times);
            	serializer.endTag(null, "Alertnum");
            	
            	serializer.startTag(null, "Ring");
            	serializer.text("" + bRing);
            	serializer.endTag(null, "Ring");
            	
            	serializer.startTag(null, "Callvolume");
            	serializer.text("" + volume);
            	serializer.endTag(null, "Callvolume");
            	
            	serializer.startTag(null, "Vibrate");
            	serializer.text("" + bVibrate);
            	serializer.endTag(null, "Vibrate");

				for (XAlarm alarm : alarms) {
					serializer.startTag(null, "Alarm");
					serializer.attribute(null, "Status",
							alarm.bON ? "on" : "off");

					serializer.startTag(null, "Time");
					serializer.text(alarm.time);
					serializer.endTag(null, "Time");

					serializer.startTag(null, "Repeat");
					serializer.text(alarm.repeat);
					serializer.endTag(null, "Repeat");

					serializer.endTag(null, "Alarm");
				}

    			serializer.endTag(null, "Alarmsetup");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	/**
    	 * Sets defaults first, so null or empty XML yields interval 5, times 3, volume 5, ring and
    	 * vibrate on, and no alarms. Tag names are matched case-insensitively.
    	 */
    	public XAlarmSet(String xml) {
    		XmlPullParser xmlParser;
    		interval = 5;
    		times = 3;
    		volume = 5;
    		bVibrate = 1;
    		bRing = 1;
    		
    		if (xml == null || xml.isEmpty()) {
    			return;
    		}
    		
    		XAlarm alarm = null;
    		
			try {
				xmlParser = Xml.newPullParser();
				// The string is encoded as UTF-8 bytes and the parser is told the same encoding.
				InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				xmlParser.setInput(is, "utf-8");
				int evtType = xmlParser.getEventType();
				
				while (evtType != XmlPullParser.END_DOCUMENT) {
					switch (evtType) {
					case XmlPullParser.START_TAG:
						String tagName = xmlParser.getName();
						
						if (tagName.equalsIgnoreCase("Interval")) {
							String val = xmlParser.nextText();
							try {
								interval = Integer.parseInt(val);
								// An out-of-range value goes back to the default rather than to
								// the nearest bound: an interval of 40 becomes 5, not 30; the same
								// rule holds for the fields below.
								if (interval < 5 || interval > 30) {
									interval = 5;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								interval = 5;
							}
						}
						else if (tagName.equalsIgnoreCase("Alertnum")) {
							String val = xmlParser.nextText();
							try {
								times = Integer.parseInt(val);
								if (times < 3 || times > 10) {
									times = 3;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								times = 3;
							}
						}
						else if (tagName.equalsIgnoreCase("Callvolume")) {
							String val = xmlParser.nextText();
							try {
								volume = Integer.parseInt(val);
								if (volume < 0 || volume > 5) {
									volume = 5;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								volume = 5;
							}
						}
						else if (tagName.equalsIgnoreCase("Ring")) {
							String val = xmlParser.nextText();
							try {
								bRing = Integer.parseInt(val);
								if (bRing < 0 || bRing > 1) {
									bRing = 1;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								bRing = 1;
							}
						}
						else if (tagName.equalsIgnoreCase("Vibrate")) {
							String val = xmlParser.nextText();
							try {
								bVibrate = Integer.parseInt(val);
								if (bVibrate < 0 || bVibrate > 1) {
									bVibrate = 1;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								bVibrate = 1;
							}
						}
						else if (tagName.equalsIgnoreCase("Alarm")) {
							// An Alarm start tag begins a new alarm; Time and Repeat tags count
							// only while one is open, so such tags outside an Alarm are ignored.
							alarm = new XAlarm();
							String status = xmlParser.getAttributeValue(null, "Status");
							
							// A missing Status attribute reads as off.
							if ("on".equalsIgnoreCase(status)) {
								alarm.bON = true;
							}
							else {
								alarm.bON = false;
							}
						}
						else if (alarm != null) {
							if (tagName.equalsIgnoreCase("Time")) {
								alarm.time = xmlParser.nextText();
								
								// A time XUtils.isValidTime rejects falls back to the default
								// "17:00".
								if (!XUtils.isValidTime(alarm.time)) {
									alarm.time = "17:00";
								}
							}
							else if (tagName.equalsIgnoreCase("Repeat")) {
								alarm.repeat = xmlParser.nextText();
								
								if (!XUtils.isValidRepeat(alarm.repeat)) {
									alarm.repeat = "12345";
								}
							}
						}
						break;
						
					case XmlPullParser.END_TAG:
						String endTag = xmlParser.getName();
						// The alarm is added only at its end tag, so an Alarm without children
						// still gets the default time and repeat, with its status from the
						// attribute.
						if (endTag.equalsIgnoreCase("Alarm")) {
							if (alarm != null) {
								alarms.add(alarm);
								alarm = null;
							}
						}
						break;
					default:
						break;
					}
					evtType = xmlParser.next();
				}
			} 
			catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
}
