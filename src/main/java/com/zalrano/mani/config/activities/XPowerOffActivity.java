/*
 * Edits a single on/off power-off switch held in the active device's configuration. onCreate loads
 * the XPowerOff object stored under "Poweroffsetup". When there is no active device or no entry,
 * it shows an empty layout and sets no listeners. The checkbox writes into that object as it is
 * toggled. The save menu item puts the object back under the same key and asks the manager to
 * upload the active device. XPowerOff converts between the flag and a small XML fragment with a
 * Status child.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XPowerOffActivity extends Activity {

	/**
	 * Null when there is no active device or no stored entry; init and the checkbox listener run
	 * only when it is non-null.
	 */
	private XPowerOff pwrOff;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pwrOff = getPwrOff();
		if(pwrOff != null) {
			setContentView(R.layout.activity_poweroff);
			// Must follow setContentView, because init looks up the checkbox in this layout.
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
        
        if(item.getItemId() ==  R.id.maniSave) {
        	// Storing comes before the upload so the sent configuration includes the current
        	// checkbox state; the upload is requested even when setPwrOff found no active device.
        	setPwrOff();
        	XManiMgr mgr = XManiMgr.getInstance();
        	mgr.uploadActiveMani();
        	bRet = true;
        } else
        	bRet = super.onOptionsItemSelected(item);
        
        return bRet;
    }
    
    CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() == R.id.pwroff) {
				// Only updates the in-memory object; nothing goes back into the configuration
				// until save is chosen.
				pwrOff.bON = isChecked;
			}
		}
    	
    };

    private void setPwrOff() {
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	if(mani != null) {
    		mani.cfg.putObject("Poweroffsetup", pwrOff);
    	}
    }
    
    private XPowerOff getPwrOff() {
    	XPowerOff pwrOff = null;
    	
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	if(mani != null) {
    		// The cast assumes that whatever the configuration holds under this key is an
    		// XPowerOff.
    		pwrOff = (XPowerOff) mani.cfg.getObject("Poweroffsetup");
    	}
    	
    	return pwrOff;
    }
    
    private void init() {
    	CheckBox check = (CheckBox) findViewById(R.id.pwroff);
    	// The state is set before the listener is attached, so the initial value does not pass
    	// through the listener.
    	check.setChecked(pwrOff.bON);
    	check.setOnCheckedChangeListener(mChangeListener);
    }
    
    public static class XPowerOff {
		/**
		 * Stays true when the content is null or empty, has no Status element, or fails to parse
		 * before a Status is seen.
		 */
		public boolean bON = true;
		
		public XPowerOff(String content) {
			if(content != null && !content.isEmpty()) {
				try {
					XmlPullParser xmlParser = Xml.newPullParser();
					InputStream input = new ByteArrayInputStream(content.getBytes("UTF-8"));
					xmlParser.setInput(input,"utf-8");
					int event =xmlParser.getEventType(); // 首先获取解析器当前的事件类型
					
					String name;
					while(event != XmlPullParser.END_DOCUMENT) {
						switch(event) {
						case XmlPullParser.START_TAG:
							name = xmlParser.getName();
							if(name.equalsIgnoreCase("Status")) {
								// Any text other than "on" in any letter case, such as "off" or
								// "", yields false; nextText leaves the parser on the closing tag,
								// which the following next() skips.
								String strStatus = xmlParser.nextText();
								if(strStatus != null && strStatus.equalsIgnoreCase("on")) {
									bON = true;
								} else {
									bON = false;
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
						}
						event = xmlParser.next();
					}
					
				} catch (XmlPullParserException e) {
					// Parse errors are printed and swallowed, so bON keeps whatever value it held
					// when the error occurred.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Writes Poweroffsetup containing Status with text "on" or "off", the shape the
		 * constructor reads back; serializer errors are printed and ignored.
		 */
		public void toXml(XmlSerializer serializer) {
			try {
				serializer.startTag(null, "Poweroffsetup");

				serializer.startTag(null, "Status");
				serializer.text(bON ? "on" : "off");
				serializer.endTag(null, "Status");

				serializer.endTag(null, "Poweroffsetup");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
}
