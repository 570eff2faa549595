package com.zalrano.mani.data;

import android.util.Xml;

import com.zalrano.mani.activities.XTrackCfgActivity;
import com.zalrano.mani.config.activities.XAlarmActivity;
import com.zalrano.mani.config.activities.XBTActivity;
import com.zalrano.mani.config.activities.XBatteryActivity;
import com.zalrano.mani.config.activities.XCallSetupActivity;
import com.zalrano.mani.config.activities.XClockActivity;
import com.zalrano.mani.config.activities.XContactActivity;
import com.zalrano.mani.config.activities.XDateTimeActivity;
import com.zalrano.mani.config.activities.XDisturbActivity;
import com.zalrano.mani.config.activities.XFlightActivity;
import com.zalrano.mani.config.activities.XPowerOffActivity;
import com.zalrano.mani.config.activities.XSMSActivity;
import com.zalrano.mani.config.activities.XSchoolActivity;
import com.zalrano.mani.config.activities.XToneActivity;
import com.zalrano.mani.fragments.XConfigFragment;
import com.zalrano.mani.structs.XManiXml;
import com.zalrano.mani.utils.XUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * One watch's configuration: the ManiConfig document held as the objects the settings screens
 * edit, one per section, each read and written by its own class.
 */
public class XManiCfg
{
	// Each row is a part of ManiConfig followed by the sections it holds, in document order
	private static final String[][] PARTS = {
		{XManiXml.XML_PART_BASE, "Flightmode", "Btconfig", "Nodisturb", "Alarmsetup", "Datetime",
			"Schoolmode", "Language", "Voicetime", "Batmonitor", "Callsetup", "Profile", "Poweroffsetup"},
		{XManiXml.XML_PART_CONTACT, "Phonebook", "Redlist", "Blacklist", "SOSlist"},
		{XManiXml.XML_PART_PRIVATE, "Ringtone", "Noticetone", "SMStemplet"},
		{XManiXml.XML_PART_LOCATION, "Trackingconfig", "Realtimelocation"}
	};
	
	public XBase mBase = new XBase();
	public XPosition mPosition = new XPosition();
	private Map<String, Object> mObjects = new HashMap<String, Object>();
	
	/**
	 * A section that is missing, not well-formed or that its class fails on keeps its class's
	 * defaults; the other sections keep their values.
	 */
	public XManiCfg(String xml)
	{
		for ( String[] part : PARTS )
		{
			String strPart = getSection(xml, part[0]);
			for ( int i = 1; i < part.length; i++ )
			{
				String strSection = getSection(strPart, part[i]);
				if ( !isReadable(strSection) )
					strSection = null;
				
				Object obj;
				try
				{
					obj = newObject(part[i], strSection);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					obj = newObject(part[i], null);
				}
				mObjects.put(part[i], obj);
			}
		}
		linkObjects();
	}
	
	/**
	 * Answers the live object of the section, or null for a name that is not a section.
	 */
	public Object getObject(String name)
	{
		return mObjects.get(name);
	}
	
	public void putObject(String name, Object obj)
	{
		if ( mObjects.containsKey(name) )
		{
			mObjects.put(name, obj);
			linkObjects();
		}
	}
	
	public String toXml()
	{
		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, XManiXml.XML_MANI);
			for ( String[] part : PARTS )
			{
				serializer.startTag(null, part[0]);
				for ( int i = 1; i < part.length; i++ )
				{
					writeObject(mObjects.get(part[i]), serializer);
					// An empty section comes out as <X ... />, which XManiXml.getPart does not
					// find; it is written as <X ...></X> so that, e.g., a mode switched on with no
					// slices reads back on.
					serializer.flush();
					StringBuffer buf = writer.getBuffer();
					if ( buf.toString().endsWith(" />") )
						buf.replace(buf.length() - 3, buf.length(), "></" + part[i] + ">");
				}
				serializer.endTag(null, part[0]);
			}
			serializer.endTag(null, XManiXml.XML_MANI);
			serializer.endDocument();
			return writer.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void linkObjects()
	{
		mBase.flight = (XFlightActivity.XFlightSet) mObjects.get("Flightmode");
		mBase.schoolSet = (XSchoolActivity.XSchoolSet) mObjects.get("Schoolmode");
		mBase.disturbSet = (XDisturbActivity.XDisturbSet) mObjects.get("Nodisturb");
		mPosition.location = (XConfigFragment.XManiLocation) mObjects.get("Realtimelocation");
	}
	
	/**
	 * Returns the element tag out of xml, or null when xml is null or the slicer finds none or
	 * fails on it.
	 */
	private static String getSection(String xml, String tag)
	{
		if ( xml == null )
			return null;
		
		try
		{
			return XManiXml.getPart(xml, tag);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static boolean isReadable(String xml)
	{
		if ( xml == null )
			return false;
		
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			while ( parser.nextToken() != XmlPullParser.END_DOCUMENT )
				;
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	private static Object newObject(String name, String xml)
	{
		if ( name.equals("Flightmode") )
			return new XFlightActivity.XFlightSet(xml);
		else if ( name.equals("Btconfig") )
			return new XBTActivity.XBTSet(xml);
		else if ( name.equals("Nodisturb") )
			return new XDisturbActivity.XDisturbSet(xml);
		else if ( name.equals("Alarmsetup") )
			return new XAlarmActivity.XAlarmSet(xml);
		else if ( name.equals("Datetime") )
			return new XDateTimeActivity.XDateTimeSet(xml);
		else if ( name.equals("Schoolmode") )
			return new XSchoolActivity.XSchoolSet(xml);
		else if ( name.equals("Language") )
			return new XLanguage(xml);
		else if ( name.equals("Voicetime") )
			return new XClockActivity.XClockSet(xml);
		else if ( name.equals("Batmonitor") )
			return new XBatteryActivity.XBatterySet(xml);
		else if ( name.equals("Callsetup") )
			return new XCallSetupActivity.XCallSet(xml);
		else if ( name.equals("Profile") )
			return new XProfile(xml);
		else if ( name.equals("Poweroffsetup") )
			return new XPowerOffActivity.XPowerOff(xml);
		else if ( name.equals("Phonebook") )
			return new XContactActivity.XContactSet(XManiXml.CONTACT_PHONEBOOK, xml);
		else if ( name.equals("Blacklist") )
			return new XContactActivity.XContactSet(XManiXml.CONTACT_BLACK, xml);
		else if ( name.equals("Redlist") )
			return new XContactActivity.XContactSet(XManiXml.CONTACT_RED, xml);
		else if ( name.equals("SOSlist") )
			return new XContactActivity.XContactSet(XManiXml.CONTACT_SOS, xml);
		else if ( name.equals("Ringtone") )
			return new XToneActivity.XToneSet(XToneActivity.RING_TONE, xml);
		else if ( name.equals("Noticetone") )
			return new XToneActivity.XToneSet(XToneActivity.NOTICE_TONE, xml);
		else if ( name.equals("SMStemplet") )
			return new XSMSActivity.XSMSSet(xml);
		else if ( name.equals("Trackingconfig") )
			return new XTrackCfgActivity.XTrackSet(xml);
		else if ( name.equals("Realtimelocation") )
			return new XConfigFragment.XManiLocation(xml);
		
		return null;
	}
	
	private static void writeObject(Object obj, XmlSerializer serializer)
	{
		if ( obj instanceof XFlightActivity.XFlightSet )
			((XFlightActivity.XFlightSet) obj).toXml(serializer);
		else if ( obj instanceof XBTActivity.XBTSet )
			((XBTActivity.XBTSet) obj).toXml(serializer);
		else if ( obj instanceof XDisturbActivity.XDisturbSet )
			((XDisturbActivity.XDisturbSet) obj).toXml(serializer);
		else if ( obj instanceof XAlarmActivity.XAlarmSet )
			((XAlarmActivity.XAlarmSet) obj).toXml(serializer);
		else if ( obj instanceof XDateTimeActivity.XDateTimeSet )
			((XDateTimeActivity.XDateTimeSet) obj).toXml(serializer);
		else if ( obj instanceof XSchoolActivity.XSchoolSet )
			((XSchoolActivity.XSchoolSet) obj).toXml(serializer);
		else if ( obj instanceof XLanguage )
			((XLanguage) obj).toXml(serializer);
		else if ( obj instanceof XClockActivity.XClockSet )
			((XClockActivity.XClockSet) obj).toXml(serializer);
		else if ( obj instanceof XBatteryActivity.XBatterySet )
			((XBatteryActivity.XBatterySet) obj).toXml(serializer);
		else if ( obj instanceof XCallSetupActivity.XCallSet )
			((XCallSetupActivity.XCallSet) obj).toXml(serializer);
		else if ( obj instanceof XProfile )
			((XProfile) obj).toXml(serializer);
		else if ( obj instanceof XPowerOffActivity.XPowerOff )
			((XPowerOffActivity.XPowerOff) obj).toXml(serializer);
		else if ( obj instanceof XContactActivity.XContactSet )
			((XContactActivity.XContactSet) obj).toXml(serializer);
		else if ( obj instanceof XToneActivity.XToneSet )
			((XToneActivity.XToneSet) obj).toXml(serializer);
		else if ( obj instanceof XSMSActivity.XSMSSet )
			((XSMSActivity.XSMSSet) obj).toXml(serializer);
		else if ( obj instanceof XTrackCfgActivity.XTrackSet )
			((XTrackCfgActivity.XTrackSet) obj).toXml(serializer);
		else if ( obj instanceof XConfigFragment.XManiLocation )
			((XConfigFragment.XManiLocation) obj).toXml(serializer);
	}
	
	/**
	 * Returns the text of the first element named tag in xml, or null when there is none or the
	 * xml cannot be read.
	 */
	private static String getText(String xml, String tag)
	{
		if ( xml == null || xml.isEmpty() )
			return null;
		
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int evtType = parser.getEventType();
			while ( evtType != XmlPullParser.END_DOCUMENT )
			{
				if ( evtType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(tag) )
					return parser.nextText();
				evtType = parser.next();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static void writeText(XmlSerializer serializer, String section, String tag, String text)
	{
		try
		{
			serializer.startTag(null, section);
			serializer.startTag(null, tag);
			serializer.text(text);
			serializer.endTag(null, tag);
			serializer.endTag(null, section);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	////////////////////////////////////////////////////////////
	public static class XBase
	{
		public XSchoolActivity.XSchoolSet schoolSet;
		public XFlightActivity.XFlightSet flight;
		public XDisturbActivity.XDisturbSet disturbSet;
	}
	
	public static class XPosition
	{
		public XConfigFragment.XManiLocation location;
	}
	
	public static class XContact
	{
		public String name = "";
		public List<String> tels = new ArrayList<String>();
		public String catalogo;		// phonebook group, written as "家人" while null
	}
	
	/**
	 * <Profile><Current>normal</Current></Profile>; mute, vibrate or normal, normal by default.
	 */
	public static class XProfile
	{
		public String profile = "normal";
		
		public XProfile(String xml)
		{
			String value = getText(xml, XManiXml.TAG_CURRENT);
			if ( XUtils.isValidProfile(value) )
				profile = value.trim();
		}
		
		public void toXml(XmlSerializer serializer)
		{
			writeText(serializer, XManiXml.XML_PROFILE, XManiXml.TAG_CURRENT, profile);
		}
	}
	
	/**
	 * <Language><Lang>Chinese</Lang></Language>; Chinese or English, Chinese by default.
	 */
	public static class XLanguage
	{
		public String language = "Chinese";
		
		public XLanguage(String xml)
		{
			String value = getText(xml, XManiXml.TAG_LANG);
			if ( value != null && (value.trim().equalsIgnoreCase("Chinese")
					|| value.trim().equalsIgnoreCase("English")) )
				language = value.trim();
		}
		
		public void toXml(XmlSerializer serializer)
		{
			writeText(serializer, XManiXml.XML_LANGUAGE, XManiXml.TAG_LANG, language);
		}
	}
}
