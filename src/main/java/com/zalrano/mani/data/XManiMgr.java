/*
 * Keeps the app's single in-memory list of devices, keyed by serial, together with the serial of
 * the active device. Only that active serial is saved, as a small JSON object in the private file
 * mani.ini. Devices are added or updated from server data through setManiBase, setManiXml and
 * addMani, and every path that inserts a new device re-sorts the list by serial. Whenever the
 * stored active serial no longer matches a listed device, autoActive picks a new one. Upload and
 * delete requests go through XHttpMgr, and their replies arrive on Handlers that show toasts and
 * update the list. File access, toasts and refreshes all use XMainActivity.INSTANCE, which only
 * autoActive checks for null.
 */
package com.zalrano.mani.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class XManiMgr
{
	//////////////////////////////////////////////////////////////////
	// Mani Belong...
	public static final String MANI_NAME = "mani_name";
	public static final String MANI_MODEL = "product_model";
	public static final String MANI_SN = "sn";
	public static final String MANI_TEL = "tel";
	public static final String MANI_FIRMWARE = "firmware";
	public static final String MANI_BATTERY = "battery";
	public static final String MANI_STATE = "state";
	public static final String MANI_CONFIG = "config";
	public static final String MANI_XML = "xml";

	//////////////////////////////////////////////////////////////////
	// Mani Root Working .ini
	private static XManiMgr mMgr = new XManiMgr();	// Singleton
	private static final String	MANI_FILE = "mani.ini";
	/**
	 * The only key written to and read from mani.ini.
	 */
	private static final String ACTIVE_SN = "active";
	
	/**
	 * Re-sorted by serial after each new device is inserted; lookups compare serials ignoring
	 * case.
	 */
	private List<XMani> mManis;
	/**
	 * May be null, or may name a removed device, until autoActive runs.
	 */
	private String mActiveSN;
	
	private XManiMgr()
	{
		mManis = new ArrayList<XMani>();
	}
	
	public static XManiMgr getInstance()
	{
		return mMgr;
	}
	
	/**
	 * Returns the live list itself, so a caller's changes act directly on the manager's state.
	 */
	public List<XMani> getManis()
	{
		return mManis;
	}
	
	/**
	 * Re-picks the active device when the stored serial is null, empty or not in the list. It
	 * takes the first (lowest-serial) device, or null on an empty list, then saves and refreshes
	 * the main screen. For example, active "B" with list [A, C] becomes "A". When the serial still
	 * matches, nothing is saved or refreshed.
	 */
	private void autoActive()
	{
		boolean bFind = false;
		if ( mActiveSN != null && !mActiveSN.isEmpty() )
		{
			for ( XMani mani : mManis )
			{
				if ( mActiveSN.equalsIgnoreCase(mani.sn) )
				{
					bFind = true;
					break;
				}
			}
		}
		if ( !bFind )
		{
			if ( mManis.size() < 1 )
				mActiveSN = null;
			else
				mActiveSN = mManis.get(0).sn;
				
			saveManis();
			// no main screen yet (a sync from the forgotten-password screen): nothing to refresh
			if ( XMainActivity.INSTANCE != null )
				XMainActivity.INSTANCE.maniFocusChanged();
		}
	}
	
	public void clearAll()
	{
		mManis.clear();
	}
	
	public XMani getActiveMani()
	{
		// An empty list returns early; otherwise autoActive guarantees that mActiveSN names a
		// listed device, so the loop below finds it.
		if ( mManis.size() < 1 )
			return null;
		
		autoActive();
		for ( XMani mani : mManis )
		{
			if ( mActiveSN.equalsIgnoreCase(mani.sn) )
				return mani;
		}
		
		return null;
	}
	
	/**
	 * Unknown serials are ignored. On success the main screen is refreshed before the new choice
	 * is saved.
	 */
	public void setActiveMani(String sn)
	{
		XMani mani = getMani(sn);
		if ( mani != null )
		{
			mActiveSN = sn;
			XMainActivity.INSTANCE.maniFocusChanged();
			saveManis();
		}
	}
	
	/**
	 * Returns the first device whose serial matches ignoring case, or null for null or empty
	 * input.
	 */
	public XMani getMani(String sn)
	{
		if ( sn == null || sn.isEmpty() )
			return null;
		
		for ( XMani mani : mManis )
		{
			if ( mani.sn.equalsIgnoreCase(sn) )
				return mani;
		}
		return null;
	}
	
	public String getActiveName()
	{
		String sActiveName = null;
		if ( !mManis.isEmpty() )
		{
			XMani mani = getActiveMani();
			if ( mani != null )
				sActiveName = mani.name;
		}
		
		return sActiveName;
	}
	
	public String getActiveSN()
	{
		return mActiveSN;
	}
	
	/**
	 * Reads only the active serial from the saved JSON. If the key is missing, getString throws,
	 * the exception is only logged, and mActiveSN stays unchanged.
	 */
	private void onParseMani(String strData)
	{
		if ( strData == null || strData.isEmpty() )
			return;
		
		try
		{
			JSONObject obj = new JSONObject(strData);
			mActiveSN	= obj.getString(ACTIVE_SN);
			mManis.removeAll(mManis);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when mani.ini is absent; otherwise reads the whole file in 1 KB chunks and
	 * passes the UTF-8 text to onParseMani.
	 */
	public void loadManis()
	{
		String strFile = XMainActivity.INSTANCE.getFilesDir() + "/" + MANI_FILE;
		if ( XUtils.isFileExist(strFile)==false) 
			return;
		
		try
		{
			FileInputStream is = XMainActivity.INSTANCE.openFileInput(MANI_FILE);
			byte[] input = new byte[1024];
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int len = 0;
			for ( ; ; )
	    	{
	    		len = is.read(input);
	    		if ( len == -1 )
	    			break;
	    		
	    		bs.write(input, 0, len); 
	    	}
	    	is.close();
	    	
	    	String strData = EncodingUtils.getString(bs.toByteArray(), "UTF-8");
	    	bs = null;
	    	onParseMani(strData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites mani.ini with an object holding the active serial; putting a null serial removes
	 * the key, so the file then holds an empty object.
	 */
	public void saveManis()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put(ACTIVE_SN, mActiveSN);
			
			String strData = obj.toString();
			FileOutputStream outputStream = XMainActivity.INSTANCE.openFileOutput(MANI_FILE, 
					Context.MODE_PRIVATE);
			outputStream.write(strData.getBytes("UTF-8"));
			outputStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the bundled asset ManiDefault.xml as UTF-8 text, and returns null if it cannot be
	 * opened or read; the result becomes the XManiCfg input for new devices.
	 */
	public static String getDefaultXml()
	{
		try
		{
			String fileName = "ManiDefault.xml";
			InputStream is = XMainActivity.INSTANCE.getAssets().open(fileName); 
			byte[] input = new byte[1024];
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int len = 0;
			for (;;)
			{
				len = is.read(input);
				if (len == -1)
					break;
				bs.write(input, 0, len);
			}
			is.close();
			String strData = EncodingUtils.getString(bs.toByteArray(), "UTF-8");
			bs = null;
			return strData;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	////////////////////////////////////////////////////////////
	public void addMani(XMani mani)
	{
		if ( mani == null )
			return;
		
		Log.i("addMani", "Add Mani..." + mani.sn);
		for ( XMani m: mManis )
		{
			if ( m.sn.equalsIgnoreCase(mani.sn) )
			{
				m.battery = mani.battery;
				m.cfg = mani.cfg;
				m.firmware = mani.firmware;
				m.model = mani.model;
				m.name = mani.name;
				m.state = mani.state;
				m.tel = mani.tel;
				
				autoActive();
				return;
			}
		}
		mManis.add(mani);
		
		Collections.sort(mManis, new SortComparator());
		autoActive();
	}
	
	/**
	 * Creates the device if its serial is unknown. Fields are read in order, so a missing key
	 * stops the reads there and leaves later fields at their previous or default values. Existing
	 * devices are updated in place, without sorting or autoActive.
	 */
	public void setManiBase(Context cntx, String sn, JSONObject obj)
	{
		if ( sn == null || sn.isEmpty() )
			return;
		if ( obj == null )
			return;
		
		XMani mani = getMani(sn);
		boolean bNew = false;
		if ( mani == null ) // new mani
		{
			bNew = true;
			mani = new XMani();
		}
		
		try
		{
			mani.sn = sn;
			mani.name = obj.getString(MANI_NAME);
			mani.model = obj.getString(MANI_MODEL);
			mani.tel = obj.getString(MANI_TEL);
			mani.firmware = obj.getString(MANI_FIRMWARE);
			mani.battery = obj.getString(MANI_BATTERY);
			mani.state = obj.getString(MANI_STATE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if ( bNew )
		{
			// Only new devices get the default config; an existing device keeps its own.
			mani.cfg = new XManiCfg(getDefaultXml());
			mManis.add(mani);
			Collections.sort(mManis, new SortComparator());
			autoActive();
		}
	}
	
	/**
	 * Removes the first match by index and then breaks, so no element is skipped after the removal
	 * shifts the list. The active serial is re-picked only when the removed device was active.
	 * Fragments reload even when no serial matched.
	 */
	public void removeMani(String sn)
	{
		if ( sn == null || sn.isEmpty() )
			return;
		
		XMani mani;
		for ( int i = 0; i < mManis.size(); i++ )
		{
			mani = mManis.get(i);
			if ( mani.sn.equalsIgnoreCase(sn) )
			{
				mManis.remove(i);
				if ( sn.equalsIgnoreCase(mActiveSN) )
					autoActive();
				
				saveManis();
				break;
			}
		}
		XMainActivity.INSTANCE.loadFragments();
	}
	
	/**
	 * Replaces the config of a known device, or creates a bare device holding only its serial and
	 * config. Unlike the other insert paths it does not call autoActive, so the active serial is
	 * fixed up later by getActiveMani or by another insert.
	 */
	public void setManiXml(Context cntx, String sn, String xml)
	{
		if ( sn == null || sn.isEmpty() )
			return;
		if ( xml == null || xml.isEmpty() )
			return;
		if ( cntx == null )
			return;
		
		XMani mani = getMani(sn);
		boolean bNew = false;
		if ( mani == null )
		{
			// new mani
			bNew = true;
			mani = new XMani();
			mani.sn = sn;
		}
		
		mani.cfg = new XManiCfg(xml);
	    
		if ( bNew )
		{
			mManis.add(mani);
			Collections.sort(mManis, new SortComparator());
		}
	}
	
	////////////////////////////////////////////////////////////
	// Upload Config
	Handler mUploadHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// XOK passes the reply body to uploadOK; any other code shows msg.obj directly as a
			// toast.
			if ( msg.what == XHttpMgr.XOK )
			{
				uploadOK(msg.obj.toString());
			}
			else
			{
				uploadFail(msg.obj.toString());
			}
		};
	};
	
	/**
	 * Maps uploadResult values 1, 0 and -1 to specific messages. Any other value, a missing key or
	 * an unparsable reply keeps the default message, and a toast is shown in every case.
	 */
	private void uploadOK(String result)
	{
		String strToast = "返回了不正确的JSON数据";
		try
		{
			JSONObject obj = new JSONObject(result);
			int nResult = obj.getInt("uploadResult");
			if ( nResult == 1 ) {
				strToast = "数据上传成功,请在手表上同步!";
			} else if ( nResult == 0 ) {
				strToast = "用户名不存在";
			} else if ( nResult == -1 ) {
				strToast = "该用户与手表未绑定";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		Toast.makeText(XMainActivity.INSTANCE, strToast, Toast.LENGTH_SHORT).show();
	}
	
	private void uploadFail(String result)
	{
		Toast.makeText(XMainActivity.INSTANCE, result, Toast.LENGTH_SHORT).show();
	}
	
	public void setManiDefaultXml(XMani mani)
	{
		if ( mani != null )
			mani.cfg = new XManiCfg(getDefaultXml());
	}
	
	/**
	 * Sends the active device's config to the server with locationtick fixed at 0. With an empty
	 * list, mani is null and the resulting exception is only logged.
	 */
	public void uploadActiveMani()
	{
		XMani mani = getActiveMani();
		try
		{
			XManiApplication.XAppData data = XManiApplication.getAppData();
			JSONObject obj = new JSONObject();
			obj.put("username", data.name);
			obj.put("serieno", mani.sn);
			obj.put("locationtick", 0);
			
			String xml = mani.cfg.toXml();
			obj.put("config", xml);
		
			XHttpMgr httpMgr = XHttpMgr.getInstance(XMainActivity.INSTANCE);
			httpMgr.doAction(XHttpMgr.XACTION_UPLOAD, obj, mUploadHandler, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	////////////////////////////////////////////////////////////	
	Handler mDeleteHdlr = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// A bindingResult of 1 or 2 counts as success and removes the device locally, using
			// the serial found under "key" in the message bundle. A value of 0 means the device
			// does not exist, and other values show the default message.
			if ( msg.what == XHttpMgr.XOK )
			{
				String strError = "未知信息";
				try
				{
					JSONObject jo = new JSONObject(msg.obj.toString());
					int nBindResult = jo.getInt("bindingResult");
					if (nBindResult == 1 || nBindResult == 2) 
					{
						strError = "删除成功！";
						
						Bundle data = msg.getData();
						if ( data != null )
						{
							String sn = data.getString("key");
							removeMani(sn);
						}
					} 
					else if (nBindResult == 0) 
					{
						strError = "删除失败, 该手表不存在!";
					}
					Toast.makeText(XMainActivity.INSTANCE, strError, Toast.LENGTH_SHORT).show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(XMainActivity.INSTANCE, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	/**
	 * Requests an unbind through the bind action with binding_type -1. The serial is passed as the
	 * request's last argument, and the reply handler looks for it under "key". The local list
	 * changes only after a successful reply.
	 */
	public void deleteMani(String sn)
	{
		if ( sn == null || sn.isEmpty() )
			return;
		
		try
		{
			XManiApplication.XAppData data = XManiApplication.getAppData();
			JSONObject obj = new JSONObject();
			obj.put("binding_type", -1);
			obj.put("username", data.name);
			obj.put("serieno", sn);
		
			XHttpMgr httpMgr = XHttpMgr.getInstance(XMainActivity.INSTANCE);
			httpMgr.doAction(XHttpMgr.XACTION_BIND, obj, mDeleteHdlr, sn);
		}
		catch(Exception e)
		{
			Toast.makeText(XMainActivity.INSTANCE, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	////////////////////////////////////////////////////////////
	// Upload Config (Bind to...)
	private Map<String, XMani> mUploadManis = new HashMap<String, XMani>();	// by serial, till the reply
	Handler mUploadManiHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// The pending entry is removed before the status check, so a failed reply discards it
			// too. The device joins the local list only when uploadResult is 1, and uploadOK still
			// shows its toast either way.
			XMani mani = mUploadManis.remove(msg.getData().getString("key"));
			if ( msg.what == XHttpMgr.XOK )
			{
				try
				{
					if ( new JSONObject(msg.obj.toString()).getInt("uploadResult") == 1 )
						addMani(mani);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				uploadOK(msg.obj.toString());
			}
			else
			{
				uploadFail(msg.obj.toString());
			}
		};
	};
	
	/**
	 * Registers the device as pending before sending, so the reply handler can find it by serial;
	 * the device stays out of mManis until the server accepts it.
	 */
	public void uploadMani(XMani mani)
	{
		if ( mani == null )
			return;
		
		mUploadManis.put(mani.sn, mani);
		try
		{
			XManiApplication.XAppData data = XManiApplication.getAppData();
			JSONObject obj = new JSONObject();
			obj.put("username", data.name);
			obj.put("serieno", mani.sn);
			obj.put("locationtick", 0);
			
			String xml = mani.cfg.toXml();
			obj.put("config", xml);
		
			XHttpMgr httpMgr = XHttpMgr.getInstance(XMainActivity.INSTANCE);
			httpMgr.doAction(XHttpMgr.XACTION_UPLOAD, obj, mUploadManiHandler, mani.sn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	////////////////////////////////////////////////////////////
	public class SortComparator implements Comparator 
	{
		/**
		 * Orders devices by serial using case-sensitive compareTo, while lookups elsewhere ignore
		 * case; for example, "a1" sorts after "B2".
		 */
		public int compare(Object arg0, Object arg1) {
			XMani f1 = (XMani)arg0;
			XMani f2 = (XMani)arg1;
			return f1.sn.compareTo(f2.sn);
		}
	}
	
	public void printMani()
	{
		for ( XMani mani : mManis )
		{
			Log.e("Mani", "sn=" + mani.sn);
		}
	}

	/**
	 * A plain data holder for one device; toJSONObject returns null when cfg is null.
	 */
	public static class XMani
	{
		public String name;
		public String sn;
		public String model;
		public String tel;
		public String firmware;
		public String battery;
		public String state;
		public XManiCfg cfg;
		
		/**
		 * Defaults are model "M01", firmware "1.0" and no config.
		 */
		public XMani()
		{
			name = "";
			sn = "";
			model = "M01";
			tel = "";
			firmware = "1.0";
			battery = "";
			state = "";
			cfg = null;
		}
		
		/**
		 * Fields are read in order, so a missing key leaves that field and all later ones null; a
		 * null object leaves every field null.
		 */
		public XMani(JSONObject obj)
		{
			if ( obj != null )
			{
				try
				{
					name = obj.getString(MANI_NAME);
					sn = obj.getString(MANI_SN);
					model = obj.getString(MANI_MODEL);
					tel = obj.getString(MANI_TEL);
					firmware = obj.getString(MANI_FIRMWARE);
					battery = obj.getString(MANI_BATTERY);
					state = obj.getString(MANI_STATE);
					cfg = new XManiCfg(obj.getString(MANI_XML));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Writes every field under the same keys the JSON constructor reads, with the config as
		 * XML. putOpt skips null fields, and a null cfg makes the call throw, so null is returned.
		 */
		public JSONObject toJSONObject()
		{
			JSONObject object = null;
			try
			{
				object = new JSONObject();
				
				// Mani Base Info...
				object.putOpt(MANI_NAME, name);
				object.putOpt(MANI_SN, sn);
				object.putOpt(MANI_MODEL, model);
				object.putOpt(MANI_TEL, tel);
				object.putOpt(MANI_FIRMWARE, firmware);
				object.putOpt(MANI_BATTERY, battery);
				object.putOpt(MANI_STATE, state);
				object.putOpt(MANI_XML, cfg.toXml());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				object = null;
			}
			
			return object;
		}
	}
}
