/*
 * Holds the string constants used as configuration keys and XML tag, attribute and value names
 * across the app. The tone screen and XToneSet read and write Ringtone, Noticetone, Selection,
 * Tone, src and Content from here, so changing a value changes the XML that is produced and the
 * tags that are recognised. The arrays group tag names under the config sections named at the top.
 * Values must match the stored and exchanged XML exactly, spelling included, except where a reader
 * compares ignoring case.
 */
package com.zalrano.mani.data;

public class XConst {
    public static final String ManiConfig = "ManiConfig";
    public static final String BasicConfig = "BasicConfig";
    public static final String PrivateConfig = "PrivateConfig";
    public static final String ContactsConfig = "ContactsConfig";
    public static final String LocationConfig = "LocationConfig";

    /**
     * Entries are plain strings; each must equal the matching single constant below, such as
     * Flightmode or Datetime, for lookups by either route to agree.
     */
    public static final String[] baseArray = {"Flightmode", "Btconfig", "Nodisturb", "Alarmsetup",
            "Datetime", "Schoolmode", "Language", "Voicetime", "Batmonitor", "Callsetup", "Profile"};
    /**
     * "Famliylist" is spelled the same way as the Famliylist constant, and the two must stay
     * identical.
     */
    public static final String[] contactArray = {"Phonebook", "Redlist", "Blacklist", "SOSlist",
            "Famliylist"};
    /**
     * Ringtone and Noticetone here are the same keys the tone screen uses to fetch and store its
     * XToneSet objects.
     */
    public static final String[] privateArray = {"Ringtone", "Noticetone", "SMStemplet"};
    public static final String[] locationArray = {"LocationConfig"};

    public static final String Flightmode = "Flightmode";
    public static final String Schoolmode = "Schoolmode";
    public static final String Nodisturb = "Nodisturb";
    public static final String Alerting = "Alerting";
    public static final String Uponprofile = "Uponprofile";
    /**
     * Blacklist and blacklist below are distinct values; a case-sensitive comparison treats them
     * as different names.
     */
    public static final String Blacklist = "Blacklist";

    public static final String mute = "mute";
    public static final String normal = "normal";
    public static final String outdoor = "outdoor";
    public static final String blacklist = "blacklist";

    public static final String flight = "flight";
    public static final String on = "on";
    public static final String off = "off";
    public static final String all = "all";

    public static final String Vibrate = "Vibrate";
    /**
     * XToneSet uses Tone as the element that carries the src attribute and wraps Filename and
     * Content.
     */
    public static final String Tone = "Tone";
    public static final String Visible = "Visible";
    public static final String Volume = "Volume";
    public static final String Light = "Light";
    public static final String Current = "Current";
    public static final String Speaker = "Speaker";

    public static final String phonebook = "phonebook";
    public static final String SMS = "SMS";
    public static final String redlist = "redlist";

    /**
     * A language name held as display text, not a code.
     */
    public static final String chinese = "简体中文";
    public static final String English = "English";

    public static final String Time = "Time";
    public static final String Zone = "Zone";
    public static final String Connectremind = "Connectremind";

    public static final String Phonebook = "Phonebook";
    public static final String Redlist = "Redlist";
    public static final String SOSlist = "SOSlist";
    public static final String Famliylist = "Famliylist";

    public static final String WatchID = "WatchID";
    public static final String WatchNumber = "WatchNumber";
    public static final String WatchName = "WatchName";

    public static final String Timeslice = "Timeslice";
    public static final String status = "status";
    public static final String Start = "Start";
    public static final String End = "End";
    public static final String Alarmsetup = "Alarmsetup";
    public static final String Communication = "Communication";

    public static final String SMStemplet = "SMStemplet";

    public static final String Alarm = "Alarm";
    public static final String Oclock = "Oclock";
    public static final String Repeat = "Repeat";
    public static final String Name = "Name";
    public static final String Contacts = "Contacts";
    public static final String ContactCatalogo = "ContactCatalogo";

    public static final String Voicetime = "Voicetime";
    public static final String Enclosure = "Enclosure";
    public static final String History = "History";

    public static final String CallTTS = "Calltts";
    public static final String Callvolume = "Callvolume";
    /**
     * Inside a tone element its text is parsed as 0 or 1, and other values fall back to 0.
     */
    public static final String Selection = "Selection";

    public static final String Callsetup = "Callsetup";
    public static final String Alertnum = "Alertnum";
    public static final String Batmonitor = "Batmonitor";
    public static final String Interval = "Interval";
    public static final String Lowbat = "Lowbat";

    public static final String Lang = "Lang";
    public static final String Language = "Language";

    public static final String Autosyn = "Autosyn";
    public static final String Datetime = "Datetime";

    /**
     * Attribute name whose value, for example "mid" or "mp3", becomes the tone type and the file
     * filter extension.
     */
    public static final String src = "src";
    public static final String Btconfig = "Btconfig";
    public static final String Profile = "Profile";
    public static final String Btphone = "Btphone";

    public static final String Ringtone = "Ringtone";
    public static final String Noticetone = "Noticetone";
    /**
     * Written only when encoded tone data is present; its CDATA holds the Base64 text.
     */
    public static final String Content = "Content";

    public static final String Tel = "Tel";
}
