/*
 * Edits school mode for the active device, stored under "Schoolmode": an on/off status, up to five
 * time slices, a communication choice and an alert choice. onCreate loads the XSchoolSet and, when
 * one exists, shows it through an XSliceAdapter whose footer holds the add button. Adding appends
 * a new XTimeSlice and disables the button at five. Save first validates every slice with
 * XUtils.checkSlice. Only if all pass does it store the set and upload the active device; if any
 * slice fails, nothing is stored or uploaded.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.structs.XSliceAdapter;
import com.zalrano.mani.utils.XUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSchoolActivity extends Activity {

	/**
	 * The add button is disabled once the slice count reaches this value.
	 */
	private static final int MAX_SCHOOL = 5;	// 最多5个时间段
	
	private ListView mListView;
	private XSchoolSet mSchoolSet = null;
	private XSliceAdapter mAdapter;
	private Button mBtnAdd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSchoolSet = getSchoolSet();
		if(mSchoolSet != null) {
			setContentView(R.layout.activity_list);
			
			init();
		} else
			setContentView(R.layout.activity_empty);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        
        // Returns true even when validation fails and nothing is saved.
        if(item.getItemId() == R.id.maniSave) {
        	setSchoolSet();
        	bRet = true;
        } else
        	bRet = super.onOptionsItemSelected(item);
        
        return bRet;
    }

    private boolean checkTimeSlice() {
    	boolean bRet = true;
    	int index = 1;
    	
    	for(XSliceAdapter.XTimeSlice s : mSchoolSet.slices) {
    		// The label uses a 1-based index in list order, so the third slice is reported with
    		// index 3.
    		String tip = "校园模式时间段" + index++;
    		// Stops at the first slice that fails; later slices are not checked.
    		bRet = XUtils.checkSlice(this, s.startTime, s.endTime, tip);
    		if(!bRet)
    			break;
    	}
    	
    	return bRet;
    }
    
    private void setSchoolSet() {
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	// checkTimeSlice is evaluated last, so it does not run when there is no active device or
    	// no set.
    	if(mani != null && mSchoolSet != null && checkTimeSlice()) {
    		mani.cfg.putObject("Schoolmode", mSchoolSet);
    		mgr.uploadActiveMani();
    	}
    }
    
    private XSchoolSet getSchoolSet() {
    	XSchoolSet set = null;
    	
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	if(mani != null) {
    		// Assigns the field as well as returning the value, so mSchoolSet is already set
    		// before onCreate stores the result.
    		mSchoolSet = (XSchoolSet) mani.cfg.getObject("Schoolmode");
    		set = mSchoolSet;
    	}
    	
    	return set;
    }
    
    // 点击添加按钮
    View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnAdd) {
				// The new slice takes XTimeSlice's default values and is not validated until save.
				XSliceAdapter.XTimeSlice ts = new XSliceAdapter.XTimeSlice();
				mSchoolSet.slices.add(ts);
				// The count is checked after adding, so with four slices the fifth add disables
				// the button.
				if(mSchoolSet.slices.size() >= MAX_SCHOOL)
					mBtnAdd.setEnabled(false);
				mAdapter.notifyDataSetChanged();
			}
		}
    	
    };
    
    public void updateAddButtonStatus() {
		// More than MAX_SCHOOL-1 means five or more slices; unlike the add listener, this also
		// re-enables the button below the limit.
		if(mSchoolSet.slices.size() > (MAX_SCHOOL-1))
			mBtnAdd.setEnabled(false);
		else
			mBtnAdd.setEnabled(true);
    }
    
	private void init() {
		mListView = (ListView) findViewById(R.id.listView);
		
		// The adapter receives the same XSchoolSet and list view, so edits made through it change
		// the set that save stores.
		mAdapter = new XSliceAdapter(this, XSliceAdapter.SLICE_SCHOOL, mSchoolSet, mListView);
		
		View view = View.inflate(this, R.layout.list_foot, null);
        mListView.addFooterView(view);
		mListView.setAdapter(mAdapter);
		
		// The button is looked up inside the footer view rather than in the activity layout.
		mBtnAdd = (Button) view.findViewById(R.id.btnAdd);
		mBtnAdd.setOnClickListener(mClickListener);
		if(mSchoolSet.slices.size() >= MAX_SCHOOL)
			mBtnAdd.setEnabled(false);
	}
	
	//----------------------------------------------------------------------
	//	校园模式数据结构
	public static class XSchoolSet {
		/**
		 * These defaults stay when the input string is null or empty, or when the matching element
		 * or attribute is absent.
		 */
		public boolean bON = true;
		public List<XSliceAdapter.XTimeSlice> slices = new ArrayList<XSliceAdapter.XTimeSlice> ();
		public String  communication = "phonebook";    // 通信功能选择
		public String	alerting = "vibrate";		// 铃音选择

		/**
		 * Parses a Schoolmode element with a Status attribute, Timeslice children holding Start,
		 * End and Repeat, and Communication and Alerting elements. Tag names are matched ignoring
		 * case.
		 */
		public XSchoolSet(String setString) {
			if(null != setString && !setString.isEmpty()) {
				XSliceAdapter.XTimeSlice temp = null;

				try {
					XmlPullParser xmlParser = Xml.newPullParser();
					InputStream input = new ByteArrayInputStream(setString.getBytes("utf-8"));
					xmlParser.setInput(input,"utf-8");
					int event = xmlParser.getEventType(); // 首先获取解析器当前的事件类型
					String name = null;
					while(event != XmlPullParser.END_DOCUMENT) {
						switch(event) {
						case XmlPullParser.START_TAG:
							name = xmlParser.getName();

							if(name.equalsIgnoreCase("Schoolmode")) {
								// A missing attribute, or any value other than "on", gives false.
								String strState= xmlParser.getAttributeValue(null, "Status");
								if(strState != null && strState.equalsIgnoreCase("on"))
									bON = true;
								else 
									bON = false;
							} else if(name.equalsIgnoreCase("Timeslice")) {
								temp  = new XSliceAdapter.XTimeSlice();
							} else {
								// temp is non-null only between a Timeslice start tag and its end
								// tag, which decides whether Start/End/Repeat or
								// Communication/Alerting are read.
								if(temp != null) {
									if(name.equalsIgnoreCase("Start")) {
										temp.startTime = xmlParser.nextText();
										// Invalid values are replaced rather than rejected: start
										// becomes 07:30, end becomes 12:00 and repeat becomes
										// 12345.
										if(!XUtils.isValidTime(temp.startTime))
											temp.startTime = "07:30";
									} else if(name.equalsIgnoreCase("End")) {
										temp.endTime = xmlParser.nextText();
										if(!XUtils.isValidTime(temp.endTime))
											temp.endTime = "12:00";
									} else if(name.equalsIgnoreCase("Repeat")) {
										temp.repeat = xmlParser.nextText();
										if(!XUtils.isValidRepeat(temp.repeat))
											temp.repeat = "12345";
									}
								} else {
									if(name.equalsIgnoreCase("Communication")) {
										communication = xmlParser.nextText();
										// A value that is present but invalid falls back to
										// "flight", not the field's initial "phonebook"; the
										// initial value survives only when the element is absent.
										if(!XUtils.isValidSchoolContact(communication))
											communication = "flight";
									} else if(name.equalsIgnoreCase("Alerting")) {
										alerting = xmlParser.nextText();
										if(!XUtils.isValidAlert(alerting))
											alerting = "vibrate";
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							name = xmlParser.getName();
							if(temp != null && name.equalsIgnoreCase("Timeslice")) {
								// A slice is kept only once its end tag is seen, so a parse error
								// in the middle of a slice drops that slice but keeps those
								// already added.
								slices.add(temp);
								temp = null;
							}
							break;
						default:
							break;
						}

						event = xmlParser.next(); // 通知解析器处理下一个Token
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Writes Status as an attribute of Schoolmode, then each slice, then Communication and
		 * Alerting, which is the layout the constructor parses.
		 */
		public void toXml(XmlSerializer serializer) {
			try {
				serializer.startTag(null, "Schoolmode");
				serializer.attribute(null, "Status", bON ? "on" : "off");
				
				for(XSliceAdapter.XTimeSlice s : slices) {
					serializer.startTag(null, "Timeslice");
					
					serializer.startTag(null, "Start");
					serializer.text(s.startTime);
					serializer.endTag(null, "Start");
					
					serializer.startTag(null, "End");
					serializer.text(s.endTime);
					serializer.endTag(null, "End");
					
					serializer.startTag(null, "Repeat");
					serializer.text(s.repeat);
					serializer.endTag(null, "Repeat");
					
					serializer.endTag(null, "Timeslice");			
				}
				
				serializer.startTag(null, "Communication");
				serializer.text(communication);
				serializer.endTag(null, "Communication");

				serializer.startTag(null, "Alerting");
				serializer.text(alerting);
				serializer.endTag(null, "Alerting");

				serializer.endTag(null, "Schoolmode");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
