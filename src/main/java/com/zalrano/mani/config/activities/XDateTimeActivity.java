/*
 * Lets the user edit the active device's date-time settings, auto sync and time zone, and send
 * them back. onCreate fetches an XDateTimeSet from the device config under XML_DATETIME, or shows
 * the empty layout when there is no active device. The checkbox and the zone picker write straight
 * into that set. Save puts it back into the config and calls uploadActiveMani with no further
 * checks. XDateTimeSet parses the section in its constructor and writes it again in toXml.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.structs.XManiXml;
import com.zalrano.mani.utils.XPickerDialog;
import com.zalrano.mani.utils.XUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Edits the Datetime section of the active device: auto sync and the time zone (-11 to 12).
 */
public class XDateTimeActivity extends Activity
{

    private XDateTimeSet	dateTimeSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null when there is no active device, in which case init, which reads dateTimeSet, is
        // skipped.
        dateTimeSet = getDateTimeSet();
        if (dateTimeSet != null)
        {
            setContentView(R.layout.activity_datetime);
            init();
        }
        else
        {
            setContentView(R.layout.activity_empty);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bReturn = false;
        if (item.getItemId() == R.id.maniSave)
        {
            XManiMgr mgr = XManiMgr.getInstance();
            XManiMgr.XMani mani = mgr.getActiveMani();
            // With no active device nothing is stored, but the item is still reported as handled.
            if (mani != null)
            {
                mani.cfg.putObject(XManiXml.XML_DATETIME, dateTimeSet);
                mgr.uploadActiveMani();
            }
            bReturn = true;
        }
        else
        {
            bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    private XDateTimeSet getDateTimeSet()
    {
        XManiMgr.XMani mani = XManiMgr.getInstance().getActiveMani();
        return mani == null ? null : (XDateTimeSet) mani.cfg.getObject(XManiXml.XML_DATETIME);
    }

    private void init()
    {
        CheckBox autoSyn = (CheckBox) findViewById(R.id.autoSyn);
        // The box is set before the listener is attached, so loading the stored value does not go
        // through the listener.
        autoSyn.setChecked(dateTimeSet.bAutoSyn);
        autoSyn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                dateTimeSet.bAutoSyn = isChecked;
            }
        });

        findViewById(R.id.zoneLine).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The clicked row's id is handed to the picker as the set's id.
                doEdit(v.getId());
            }
        });
        showZone();
    }

    private void showZone()
    {
        TextView zone = (TextView) findViewById(R.id.zone);
        zone.setText(getZoneText(dateTimeSet.zone));
    }

    /**
     * The minus sign comes from the number itself, so only non-negative zones get a plus: -5 gives
     * GMT-5, 0 gives GMT+0 and 8 gives GMT+8.
     */
    private static String getZoneText(int zone)
    {
        return "GMT" + (zone < 0 ? "" : "+") + zone;
    }

    /**
     * NumberPicker takes no negative minimum, so the zones -11 to 12 are offered as pairs.
     */
    private void doEdit(int id)
    {
        // Builds 24 entries, -11 through 12. Each is keyed by the zone as a string and labelled by
        // getZoneText, so key -3 gets the label GMT-3.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = -11; i <= 12; i++)
        {
            pairs.add(new BasicNameValuePair("" + i, getZoneText(i)));
        }

        XPickerDialog.XPickerSet set = new XPickerDialog.XPickerSet();
        set.id = id;
        set.pairs = pairs;
        // The current zone goes in as the key, in the same string form as the pair keys.
        set.key = "" + dateTimeSet.zone;
        set.title = "设置时区";

        XPickerDialog dialog = new XPickerDialog(this, set);
        dialog.SetValueChangedListener(new XPickerDialog.IValueChangedListener()
        {
            @Override
            public void onFinish(XPickerDialog.XPickerSet pickerSet)
            {
                // Every key built above is a plain integer string, so parseInt succeeds on any of
                // them; the label is then redrawn from the new zone.
                dateTimeSet.zone = Integer.parseInt(pickerSet.key);
                showZone();
            }
        });
        dialog.show();
    }

    public static class XDateTimeSet
    {
        /**
         * Datetime section. Auto sync defaults to on and the zone to 8; these are kept for null,
         * empty or unreadable input.
         */
        public boolean	bAutoSyn	= true;
        public int		zone		= 8;

        /**
         * Scans every start tag without tracking nesting, so autosyn and zone tags are read
         * wherever they appear and a later one overrides an earlier one. A parse error stops
         * reading but keeps the values already set.
         */
        public XDateTimeSet(String content)
        {
            if (content != null && !content.isEmpty())
            {
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    InputStream input = new ByteArrayInputStream(content.getBytes("UTF-8"));
                    parser.setInput(input, "utf-8");
                    int eventType = parser.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT)
                    {
                        if (eventType == XmlPullParser.START_TAG)
                        {
                            String tagName = parser.getName();
                            if (tagName.equalsIgnoreCase(XManiXml.TAG_AUTOSYN))
                            {
                                // The text is compared untrimmed. Anything other than VALUE_ON,
                                // blank included, turns auto sync off.
                                bAutoSyn = XManiXml.VALUE_ON.equalsIgnoreCase(parser.nextText());
                            }
                            else if (tagName.equalsIgnoreCase(XManiXml.TAG_ZONE))
                            {
                                // The zone is trimmed before the check, so " 9 " sets 9. Text that
                                // fails isValidZone keeps the previous value, which is 8 by
                                // default.
                                String text = parser.nextText().trim();
                                if (XUtils.isValidZone(text))
                                    zone = Integer.parseInt(text);
                            }
                        }
                        eventType = parser.next();
                    }
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes the element the constructor reads: autosyn as VALUE_ON or VALUE_OFF, and the zone
         * in decimal, so -3 becomes "-3". Exceptions are only printed.
         */
        public void toXml(XmlSerializer serializer)
        {
            try
            {
                serializer.startTag(null, XManiXml.XML_DATETIME);
                serializer.startTag(null, XManiXml.TAG_AUTOSYN);
                serializer.text(bAutoSyn ? XManiXml.VALUE_ON : XManiXml.VALUE_OFF);
                serializer.endTag(null, XManiXml.TAG_AUTOSYN);

                serializer.startTag(null, XManiXml.TAG_ZONE);
                serializer.text("" + zone);
                serializer.endTag(null, XManiXml.TAG_ZONE);
                serializer.endTag(null, XManiXml.XML_DATETIME);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
