/*
 * Static helpers for the app's screens and configuration checks: a network check, focusing a view,
 * validating text fields and config keywords, and pulling names or values out of NameValuePair
 * lists. Times given as "H:M" strings become integers of the form hour*100+minute through
 * toTimePoint, so 08:30 gives 830. inSlice compares such an integer against one time slice and
 * handles slices that wrap past midnight. Both isInFlight overloads read the active config from
 * the XManiMgr singleton and match its flight slices, either against the current clock or against
 * a list of slices.
 */
package com.zalrano.mani.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.zalrano.mani.config.activities.XFlightActivity;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.structs.XSliceAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class XUtils {
	
	public static boolean isNetworkAvailable(Context cntx) {
		// A null context, or no active network, both give false rather than throwing.
		if (null == cntx) {
			return false;
		}
		
		ConnectivityManager mConnectivityManager = (ConnectivityManager)cntx.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		
		if (null != mNetworkInfo) return mNetworkInfo.isAvailable();
		
		return false;
	}
	
	public static void setFocus(View v) {
    	if (v != null) {
	    	v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			v.requestFocusFromTouch();
    	}
	}
	
	/**
	 * Passes only when the trimmed text length lies in nMinSize..nMaxSize inclusive; on failure
	 * the field takes focus so the user lands on it.
	 */
	public static boolean isInputValid(EditText edit, int nMinSize, int nMaxSize) {
    	int nSize;
    	
    	String strValue = edit.getText().toString().trim();
    	if (strValue.isEmpty()) {
    		setFocus(edit);
    		return false;
    	}
    	
    	nSize = strValue.length();
    	if (nSize < nMinSize || nSize > nMaxSize) {
    		setFocus(edit);
    		return false;
    	}
    	
    	return true;
    }
	
	public static boolean isFileExist(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		
		File f;
		// Any exception from building or probing the File is swallowed and reported as false.
		try {
			f = new File(fileName);
			if(f.exists()) {
				return true;
			}
		}
		catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Keeps list order, so index i here matches getKeys index i; a null list gives null, not an
	 * empty list.
	 */
	public static List<String> getValues(List<NameValuePair> data) {
		if (data == null) {
			return null;
		}
		
		List<String> values = new ArrayList<String>();
		for (NameValuePair nvp : data) {
			String v = nvp.getValue();
			values.add(v);
		}
		
		return values;
	}
	
	public static List<String> getKeys(List<NameValuePair> data) {
		if (data == null) {
			return null;
		}
		
		List<String> keys = new ArrayList<String>();
		for (NameValuePair nvp : data) {
			String k = nvp.getName();
			keys.add(k);
		}
		
		return keys;
	}
	
	/**
	 * Case-insensitive name match; when nothing matches, the loop runs to the end and the list
	 * size comes back, e.g. 3 for a 3-entry list.
	 */
	public static int getIndex(String key, List<NameValuePair> info) {
		int index = 0;
		
		for (NameValuePair nvp : info) {
			String k = nvp.getName();
			if (k.equalsIgnoreCase(key)) {
				break;
			}
			index++;
		}
		
		return index;
	}
	
	public static boolean checkSlice(Context cntx, String startTime, String stopTime, String tip) {
		int ts = toTimePoint(startTime);
		int te = toTimePoint(stopTime);
		// Equal times fail too: 09:00 to 09:00 gives 900 >= 900, and an error dialog is shown with
		// tip prepended to the message.
		if (ts >= te) {
			String stip = tip + " 开始时间大于结束时间, 请重设";
			XDisplay.display(cntx, "错误", stip);
			return false;
		}
		return true;
	}
	
	public static int toTimePoint(String strTime) {
		int time = 0;
		
		if (strTime == null || strTime.isEmpty()) {
			return time;
		}
		
		strTime = strTime.trim();
		Pattern pat = Pattern.compile(":");
		String[] array = pat.split(strTime);
		// Anything other than exactly two parts gives 0; non-numeric parts make Integer.parseInt
		// throw NumberFormatException.
		if (array.length == 2) {
			int hourPart = Integer.parseInt(array[0]);
			int minutePart = Integer.parseInt(array[1]);
			time = hourPart * 100;
			time += minutePart;
		}
		
		return time;
	}
	
	public static boolean hasSameWeek(String s1, String s2) {
		// True if any weekday digit 1 to 7 appears in both strings, e.g. "135" and "57" share 5.
		for (int i = 1; i < 8; i++) {
			String day = "" + i;			
			if (s1.contains(day) && s2.contains(day)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static String ISO88591TOUTF8(String param) {
		String utf = null;
		
		if (null == param) {
			utf = null;
		}
		else {
			try {
				// The text is turned back into its ISO-8859-1 bytes and decoded again as UTF-8; on
				// any failure utf stays null.
				utf = new String(param.getBytes("ISO-8859-1"), "UTF-8");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return utf;
	}
	
	public static boolean inSlice(int t, XSliceAdapter.XTimeSlice slice) {
		if (null == slice) {
			return false;
		}
		
		int ss = toTimePoint(slice.startTime);
		int se = toTimePoint(slice.endTime);
		// A wrapping slice such as 22:00 to 06:00 gives ss=2200 and se=600, so t=2300 is inside
		// while t=1200, which lies between them, is outside, endpoints included.
		if (ss > se) {
			// 12:00 ~ 08:00
			if (t <= ss && t >= se) {
				return false;
			}
		}
		else {
			// In a plain slice both ends are excluded: for 08:00 to 12:00, 900 is inside but 800
			// and 1200 are not, and a slice with equal start and end never matches.
			if (t >= se || t <= ss) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isInFlight(List<XSliceAdapter.XTimeSlice> slices) {
		if (null == slices || slices.size() < 1) {
			return false;
		}
		
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (null == mani || null == mani.cfg || null == mani.cfg.mBase.flight
				|| mani.cfg.mBase.flight.bON == false) {
			return false;
		}
		
		XFlightActivity.XFlightSet set = mani.cfg.mBase.flight;
		// Only the start and end point of each given slice are tested against each flight slice,
		// and the first hit returns true.
		for (XSliceAdapter.XTimeSlice f : set.slices) {
			//the slices has overlap
			for (XSliceAdapter.XTimeSlice s : slices) {
				int ss = toTimePoint(s.startTime);
				int se = toTimePoint(s.endTime);
				if (inSlice(ss, f) || inSlice(se, f)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isInFlight() {
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (null == mani || null == mani.cfg || null == mani.cfg.mBase.flight
				|| mani.cfg.mBase.flight.bON == false) {
			return false;
		}
		
		// HHmm matches the toTimePoint scale, e.g. 14:05 becomes "1405" and then 1405.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
		String sTime = dateFormat.format(new Date(System.currentTimeMillis()));
		
		int t = Integer.parseInt(sTime);

		XFlightActivity.XFlightSet set = mani.cfg.mBase.flight;
		for (XSliceAdapter.XTimeSlice f : set.slices) {
			if (inSlice(t, f)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static String multiLineString(String str) {
		String strFmt = "";
		
		// Cuts the text into 12-character rows joined by CRLF: 26 characters give rows of 12, 12
		// and 2.
		while(str.length() > 12) {
			String substr = str.substring(0, 12);
			strFmt += substr + "\r\n";
			str = str.substring(12, str.length());
		}
		strFmt = strFmt + str;
		
		return strFmt;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getFormatedDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}
	
	public static boolean isValidTime(String time) {
		if (time == null || time.isEmpty()) {
			return false;
		}
		
		time = time.trim();
		Pattern pat = Pattern.compile(":");
		String[] array = pat.split(time);
		if (array.length == 2) {
			for (int i = 0; i < 2; i++) {
				 String t = array[i];
				 if (t == null) {
					 return false;
				 }
				 t = t.trim();
				 if (t.isEmpty()) {
					 return false;
				 }
				 
				 // Hour must be 0 to 23 and minute 0 to 59; a non-numeric part makes parseInt
				 // throw NumberFormatException.
				 int val = Integer.parseInt(t);
				 if ((i == 0 && (val < 0 || val > 23)) || (i == 1 && (val < 0 || val > 59))) {
					 return false;
				 }
			}
		}
		else {
			return false;
		}
		
		return true;
	}
	
	public static boolean isValidRepeat(String repeat) {
		if (null == repeat || repeat.isEmpty()) {
			return false;
		}
		
		for (int i = 0; i < repeat.length(); i++) {
			char ch = repeat.charAt(i);
			int val = ch;
			// Subtracting 0x30, the code of '0', turns a digit character into its value; only '1'
			// to '7' pass, so "1357" passes and "0" fails.
			val -= 0x30;
			if (val < 1 || val > 7) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isValidDisturbContact(String contact) {
		String[] array = {"redlist", "blacklist", "phonebook"};
		
		if (contact == null || contact.isEmpty()) {
			return false;
		}
		
		contact = contact.trim();
		for (String s : array) {
			if (s.equalsIgnoreCase(contact)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isValidSchoolContact(String contact) {
		String[] array = {"phonebook", "redlist", "blacklist", "flight","all"};
		
		if (contact == null || contact.isEmpty()) {
			return false;
		}
		
		contact = contact.trim();
		for (String s : array) {
			if (s.equalsIgnoreCase(contact)) {
				return true;
			}
		}
		
		return false;
	}

	public static boolean isValidAlert(String alert) {
		String[] array = {"vibrate", "mute", "outdoor"};
		
		if (alert == null || alert.isEmpty()) {
			return false;
		}
		
		alert = alert.trim();
		for (String s : array) {
			if (s.equalsIgnoreCase(alert)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isValidProfile(String profile) {
		String[] array = {"vibrate", "mute", "normal"};
		
		if (profile == null || profile.isEmpty()) {
			return false;
		}
		
		profile = profile.trim();
		for (String s : array) {
			if (s.equalsIgnoreCase(profile)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isDigital(String val) {
		if (val == null || val.isEmpty()) {
			return false;
		}
		
		val = val.trim();
		if (val.isEmpty()) {
			return false;
		}
		
		// Every character of the trimmed string must be an ASCII digit 0 to 9; signs and dots
		// fail.
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			int value = c;
			value -= 0x30;
			if (value < 0 || value > 9) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isValidZone(String val) {
		try {
			// Accepts whole-number offsets from -11 to 12; null or non-numeric input is caught and
			// gives false.
			int zone = Integer.parseInt(val);
			if (zone < -11 || zone > 12) {
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
}
