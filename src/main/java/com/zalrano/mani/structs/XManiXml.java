/*
 * Names the elements and values of the device configuration XML and provides getPart, which cuts
 * one element, tags included, out of an XML string. It works by plain text search, not by parsing
 * the XML.
 */
package com.zalrano.mani.structs;

public class XManiXml {
	// constants xml part names
	public static final String XML_PART_BASE     = "BasicConfig";
	public static final String XML_PART_CONTACT  = "ContactsConfig";
	public static final String XML_PART_PRIVATE  = "PrivateConfig";
	public static final String XML_PART_LOCATION = "LocationConfig";
	// constants track modes
	public static final String TAG_TRACK              = "Trackingconfig";
	public static final String TAG_RTTRACK            = "Realtimelocation";
	public static final String TAG_VISIBLE 			  = "Visible";
	public static final String TAG_INTERVAL			  = "Interval";
	public static final String TAG_STATUS			  = "Status";
	public static final String TAG_START			  = "Start";
	public static final String TAG_END			 	  = "End";
	// constants xml tags
	public static final String TAG_SELECTION          = "Selection";
	public static final String TAG_CURRENT            = "Current";
	// public xml tags
	public static final String TAG_NAME               = "Name";
	public static final String TAG_ZONE               = "Zone";
	// basic xml tags
	public static final String TAG_VIBRATE            = "Vibrate";
	public static final String TAG_VOLUME             = "Volume";
	public static final String TAG_LIGHT              = "Light";
	public static final String TAG_CLOCK              = "Oclock";
	public static final String TAG_LOWBAT             = "Lowbat";
	public static final String TAG_REPEAT             = "Repeat";
	public static final String TAG_AUTOSYN            = "Autosyn";
	public static final String TAG_BTPHONE            = "Btphone";
	public static final String TAG_LANG               = "Lang";
	public static final String TAG_CATELOGO           = "Catalogo";
	public static final String TAG_TIMESLICE          = "Timeslice";
	public static final String TAG_CONNECTREMIND      = "Connectremind";
	public static final String TAG_ALERTING           = "Alerting";
	public static final String TAG_ALERTNUM           = "Alertnum";
	public static final String TAG_SPEAKER            = "Speaker";
	public static final String TAG_TIME               = "Time";
	public static final String TAG_CALLTTS            = "Calltts";
	public static final String TAG_CALLVOLUME         = "Callvolume";
	public static final String TAG_RING               = "Ring";
	public static final String TAG_TONE               = "Tone";
	// switch values
	public static final String VALUE_OFF              = "off";
	public static final String VALUE_ON               = "on";
	// contact item value
	public static final int CONTACT_PHONEBOOK     = 1;
	public static final int CONTACT_BLACK         = 2;
	public static final int CONTACT_RED           = 3;
	public static final int CONTACT_SOS           = 4;
	// contact xml tags
	public static final String TAG_CONTACTS           = "Contacts";
	public static final String TAG_CONTACT            = "Contact";
	public static final String TAG_TEL                = "Tel";
	// private xml tags
	public static final String TAG_SMS                = "SMS";
	public static final String TAG_CONTENT            = "Content";
	public static final String TAG_FILENAME           = "Filename";
	public static final String TAG_SRC				  = "src";
	// root xml tag
	public static final String XML_MANI        = "ManiConfig";
	// xml tag names
	public static final String XML_PROFILE     = "Profile";
	public static final String XML_CALL        = "Callsetup";
	public static final String XML_LANGUAGE    = "Language";
	public static final String XML_BT          = "Btconfig";
	public static final String XML_DATETIME    = "Datetime";
	public static final String XML_BATTERY     = "Batmonitor";
	public static final String XML_ALARMSETUP  = "Alarmsetup";
	public static final String XML_POWEROFF    = "Poweroffsetup";
	public static final String XML_NODISTURB   = "Nodisturb";
	public static final String XML_SCHOOL      = "Schoolmode";
	public static final String XML_FLIGHT      = "Flightmode";
	public static final String XML_ENCLOSURE   = "Enclosure";
	public static final String XML_NOTICETONE  = "Noticetone";
	public static final String XML_RINGTONE    = "Ringtone";
	public static final String XML_VOICETIME   = "Voicetime";
	public static final String XML_PHONEBOOK   = "Phonebook";
	public static final String XML_REDLIST     = "Redlist";
	public static final String XML_BLACKLIST   = "Blacklist";
	public static final String XML_HISTORY     = "History";
	public static final String XML_SOSLIST     = "SOSlist";
	public static final String TAG_ALARM       = "Alarm";
	public static final String TAG_COMMUNICATION       = "Communication";
	public static final String XML_SMSTEMPLET  = "SMStemplet";
	
	/**
	 * Example: for "<Contacts><Contact>1</Contact></Contacts>" and tag "Contact", the match at 0
	 * is skipped because 's' follows it, the one at 10 is kept, and the result is
	 * "<Contact>1</Contact>"; null is returned when either tag is missing.
	 */
	public static String getPart(String xml, String tag) {
		// Matches the whole name: "<Contact" followed by more letters, as in "<Contacts", is skipped.
		String strMatch = "<" + tag;
		int ps, pe;
		ps = xml.indexOf(strMatch);
		// A match is accepted when followed by whitespace, '/' or '>'. A match that ends the
		// string is kept as it is, and -1 ends the search.
		while(ps != -1 && ps + strMatch.length() < xml.length()
				&& " \t\r\n/>".indexOf(xml.charAt(ps + strMatch.length())) < 0)
			ps = xml.indexOf(strMatch, ps + 1);
		// The closing tag is searched from the start of the string, not from ps, and must be
		// written exactly as "</tag>". With nested elements of the same name, the first, inner
		// closing tag is used.
		strMatch = "</" + tag + ">";
		pe = xml.indexOf(strMatch);
		if(ps == -1 || pe == -1) {
			return null;
		}
		else {
			// pe is the start of the closing tag, so the tag is appended to include it. A
			// self-closing element has no closing tag and returns null. If the closing tag lies
			// before the chosen opening tag, substring throws StringIndexOutOfBoundsException.
			return xml.substring(ps,pe)+strMatch;
		}
	}
}
