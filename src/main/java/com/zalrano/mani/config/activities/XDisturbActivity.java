/*
 * Lets the user edit the active device's do-not-disturb section, whose time slices are listed
 * through XSliceAdapter in SLICE_DISTURB mode. onCreate fetches the XDisturbSet stored under
 * XML_NODISTURB in the device config, or shows the empty layout when there is no active device.
 * The footer add button appends blank slices up to MAX_DISTURB. Save checks every slice before
 * putting the set back and calling uploadActiveMani. The set also carries a contacts value that
 * travels with its XML.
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
import com.zalrano.mani.structs.XManiXml;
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

/**
 * Edits the do-not-disturb time slices and allowed contacts of the active device, limited to MAX_DISTURB slices.
 */
public class XDisturbActivity extends Activity {

	/**
	 * Only the add button enforces this limit; slices loaded from XML are not capped.
	 */
	private static final int MAX_DISTURB = 5;	// 最多5个时间段
	
	private ListView mListView;
	private XDisturbSet mDisturbSet = null;
	private XSliceAdapter mAdapter;
	private Button mBtnAdd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDisturbSet = getDisturbSet();
		if(mDisturbSet != null) {
			setContentView(R.layout.activity_list);
			
			init();
		} else
			setContentView(R.layout.activity_empty);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        
        if(item.getItemId() == R.id.maniSave) {
        	setDisturbSet();
        	bRet = true;
        } else
        	bRet = super.onOptionsItemSelected(item);
        
        return bRet;
    }

    /**
     * Stops at the first slice that fails XUtils.checkSlice. Slices are labelled from 1, so the
     * third is passed as 免打扰时间段3, and an empty list passes.
     */
    private boolean checkTimeSlice() {
    	boolean bRet = true;
    	int index = 1;
    	
    	for(XSliceAdapter.XTimeSlice s : mDisturbSet.slices) {
    		String tip = "免打扰时间段" + index++;
    		bRet = XUtils.checkSlice(this, s.startTime, s.endTime, tip);
    		if(!bRet)
    			break;
    	}
    	
    	return bRet;
    }
    
    private void setDisturbSet() {
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	// checkTimeSlice reads mDisturbSet, so it comes last in the && chain. If any slice fails,
    	// nothing is stored or uploaded.
    	if(mani != null && mDisturbSet != null && checkTimeSlice()) {
    		mani.cfg.putObject(XManiXml.XML_NODISTURB, mDisturbSet);
    		mgr.uploadActiveMani();
    	}
    }
    
    private XDisturbSet getDisturbSet() {
    	XManiMgr.XMani mani = XManiMgr.getInstance().getActiveMani();
    	return mani == null ? null : (XDisturbSet) mani.cfg.getObject(XManiXml.XML_NODISTURB);
    }
    
    // 点击添加按钮
    View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnAdd) {
				// Adding changes the count, so the button is checked again before the list is
				// redrawn with the new row.
				mDisturbSet.slices.add(new XSliceAdapter.XTimeSlice());
				updateAddButtonStatus();
				mAdapter.notifyDataSetChanged();
			}
		}
    	
    };
    
    public void updateAddButtonStatus() {
		// With 4 slices the button stays enabled; adding the fifth disables it.
		mBtnAdd.setEnabled(mDisturbSet.slices.size() < MAX_DISTURB);
    }
    
	private void init() {
		mListView = (ListView) findViewById(R.id.listView);
		
		mAdapter = new XSliceAdapter(this, XSliceAdapter.SLICE_DISTURB, mDisturbSet, mListView);
		
		View view = View.inflate(this, R.layout.list_foot, null);
        // The footer goes in before setAdapter, since older ListView versions reject addFooterView
        // once an adapter is set.
        mListView.addFooterView(view);
		mListView.setAdapter(mAdapter);
		
		mBtnAdd = (Button) view.findViewById(R.id.btnAdd);
		mBtnAdd.setOnClickListener(mClickListener);
		updateAddButtonStatus();
	}
	
	//----------------------------------------------------------------------
	//	免打扰数据结构
	public static class XDisturbSet {
		/**
		 * Default values (off, no slices, redlist) are kept when input is null, empty or unreadable.
		 */
		public boolean bON = false;
		public List<XSliceAdapter.XTimeSlice> slices = new ArrayList<XSliceAdapter.XTimeSlice> ();
		public String  contacts = "redlist";	// redlist, blacklist or phonebook

		/**
		 * Pull-parses the section. A timeslice start tag opens temp, start and end tags inside it
		 * are kept only when XUtils.isValidTime accepts them, and the timeslice end tag appends
		 * it. A contacts tag is read wherever it appears, even outside a slice. On a parse error,
		 * the values and slices read so far stay.
		 */
		public XDisturbSet(String setString) {
			if(null != setString && !setString.isEmpty()) {
				XSliceAdapter.XTimeSlice temp = null;

				try {
					XmlPullParser xmlParser = Xml.newPullParser();
					InputStream input = new ByteArrayInputStream(setString.getBytes("utf-8"));
					xmlParser.setInput(input,"utf-8");
					int event = xmlParser.getEventType();
					String name = null;
					while(event != XmlPullParser.END_DOCUMENT) {
						switch(event) {
						case XmlPullParser.START_TAG:
							name = xmlParser.getName();

							if(name.equalsIgnoreCase(XManiXml.XML_NODISTURB)) {
								// With no status attribute this is null, which never matches
								// VALUE_ON, so the section stays off.
								String strState = xmlParser.getAttributeValue(null, XManiXml.TAG_STATUS);
								bON = XManiXml.VALUE_ON.equalsIgnoreCase(strState);
							} else if(name.equalsIgnoreCase(XManiXml.TAG_TIMESLICE)) {
								temp = new XSliceAdapter.XTimeSlice();
							} else if(name.equalsIgnoreCase(XManiXml.TAG_CONTACTS)) {
								String contact = xmlParser.nextText();
								// The untrimmed text is what gets validated, but the trimmed text
								// is what gets stored.
								if(XUtils.isValidDisturbContact(contact))
									contacts = contact.trim();
							} else if(temp != null) {
								if(name.equalsIgnoreCase(XManiXml.TAG_START)) {
									String time = xmlParser.nextText();
									if(XUtils.isValidTime(time))
										temp.startTime = time;
								} else if(name.equalsIgnoreCase(XManiXml.TAG_END)) {
									String time = xmlParser.nextText();
									if(XUtils.isValidTime(time))
										temp.endTime = time;
								}
							}
							break;
						case XmlPullParser.END_TAG:
							name = xmlParser.getName();
							// Only a slice that was opened is added, and clearing temp keeps a
							// stray end tag from adding it twice.
							if(temp != null && name.equalsIgnoreCase(XManiXml.TAG_TIMESLICE)) {
								slices.add(temp);
								temp = null;
							}
							break;
						default:
							break;
						}

						event = xmlParser.next();
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Mirrors the constructor: the status attribute, each slice's start and end in list order,
		 * then the contacts value after all slices. Exceptions are only printed.
		 */
		public void toXml(XmlSerializer serializer) {
			try {
				serializer.startTag(null, XManiXml.XML_NODISTURB);
				serializer.attribute(null, XManiXml.TAG_STATUS, bON ? XManiXml.VALUE_ON : XManiXml.VALUE_OFF);
				
				for(XSliceAdapter.XTimeSlice s : slices) {
					serializer.startTag(null, XManiXml.TAG_TIMESLICE);
					
					serializer.startTag(null, XManiXml.TAG_START);
					serializer.text(s.startTime);
					serializer.endTag(null, XManiXml.TAG_START);
					
					serializer.startTag(null, XManiXml.TAG_END);
					serializer.text(s.endTime);
					serializer.endTag(null, XManiXml.TAG_END);
					
					serializer.endTag(null, XManiXml.TAG_TIMESLICE);
				}

				serializer.startTag(null, XManiXml.TAG_CONTACTS);
				serializer.text(contacts);
				serializer.endTag(null, XManiXml.TAG_CONTACTS);

				serializer.endTag(null, XManiXml.XML_NODISTURB);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
