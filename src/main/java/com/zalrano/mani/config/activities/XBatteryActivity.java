/*
 * Shows and edits the battery monitor settings stored under the "Batmonitor" key of the active
 * mani's cfg. These settings are a low-power on/off flag and a report interval in hours. onCreate
 * loads the XBatterySet through XManiMgr and either shows the editor or an empty layout. The check
 * box writes its state straight into batterySet. Tapping the interval row opens an XPickerDialog
 * filled by getChoices, and XValueChangedListener stores the picked value and refreshes its label.
 * The save menu item puts batterySet back under the same key before calling uploadActiveMani, and
 * XBatterySet converts to and from the XML fragment with the same tags.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.utils.XPickerDialog;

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

public class XBatteryActivity extends Activity
{

    /**
     * Shared by the check box listener, the picker callback and setBatterySet. It is null when
     * there is no active mani or no "Batmonitor" object, and in that case init is never run.
     */
    private XBatterySet	batterySet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        batterySet = getBatterySet();
        if (batterySet != null)
        {
            setContentView(R.layout.activity_battery);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bReturn = false;
        // The set is stored before the upload call so the upload sees the edited values. The
        // upload is requested even when no mani is active and nothing was stored.
        if (item.getItemId() == R.id.maniSave)
        {
            setBatterySet();
            XManiMgr mgr = XManiMgr.getInstance();
            mgr.uploadActiveMani();
            bReturn = true;
        }
        else
        {
            bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    /**
     * Stores the edited object back under "Batmonitor", the same key getBatterySet reads. It does
     * nothing when there is no active mani.
     */
    private void setBatterySet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null)
        {
            mani.cfg.putObject("Batmonitor", batterySet);
        }
    }

    /**
     * Returns null when no mani is active or nothing is stored under the key. The stored object is
     * assumed to be an XBatterySet.
     */
    private XBatterySet getBatterySet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani == null)
            return null;
        else
            return (XBatterySet) mani.cfg.getObject("Batmonitor");
    }

    private void init()
    {
        // The check state is set before the listener is attached, so loading does not fire a
        // change.
        CheckBox status = (CheckBox) findViewById(R.id.lowPower);
        status.setChecked(batterySet.bON);
        status.setOnCheckedChangeListener(mChangeListener);

        LinearLayout layout = (LinearLayout) findViewById(R.id.intervalLine);
        layout.setOnClickListener(mClickListener);
        TextView interval = (TextView) findViewById(R.id.batteryInterval);
        // An interval of 0 is shown with its own label rather than "0" plus the hour unit.
        // XValueChangedListener repeats this same rule after each pick.
        if (batterySet.interval == 0)
        {
            interval.setText("不上报");
        }
        else
        {
            interval.setText(batterySet.interval + "小时");
        }
    }

    /**
     * Only the interval row reacts; its view id is passed on to doEdit and comes back later as the
     * picker set's id.
     */
    View.OnClickListener	mClickListener	= new View.OnClickListener()
                                            {
                                                public void onClick(View v)
                                                {
                                                    int id = v.getId();
                                                    if (id == R.id.intervalLine)
                                                    {
                                                        doEdit(id);
                                                    }
                                                }
                                            };

    CompoundButton.OnCheckedChangeListener	mChangeListener	= new CompoundButton.OnCheckedChangeListener()
                                                                {
                                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                                    {
                                                                        int id = buttonView.getId();
                                                                        if (id == R.id.lowPower)
                                                                        {
                                                                            batterySet.bON = isChecked;
                                                                        }
                                                                    }
                                                                };

    /**
     * Defaults are low-power on and interval 0. Each default survives when its tag is missing from
     * the XML.
     */
    public static class XBatterySet
    {
        public boolean	bON		= true;
        public int		interval	= 0;

        /**
         * A null or empty string keeps the defaults. Tags are matched case-insensitively wherever
         * they occur, and a later duplicate overwrites an earlier one.
         */
        public XBatterySet(String content)
        {
            if (content == null || content.isEmpty())
            {
            }
            else
            {
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    InputStream tInputStringStream;
                    tInputStringStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
                    parser.setInput(tInputStringStream, "utf-8");
                    int eventType;
                    eventType = parser.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT)
                    {
                        switch (eventType)
                        {
                            case XmlPullParser.START_TAG:
                                String tagName = parser.getName();
                                if (tagName.equalsIgnoreCase("Lowbat"))
                                {
                                    // nextText consumes the element's text and leaves the parser
                                    // on its end tag. Any value other than "on" (case-insensitive)
                                    // turns the flag off.
                                    String content_string = parser.nextText();
                                    if (content_string != null && content_string.equalsIgnoreCase("on"))
                                    {
                                        bON = true;
                                    }
                                    else
                                    {
                                        bON = false;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Interval"))
                                {
                                    // Values outside 0..24 and text that is not an integer both
                                    // fall back to 0. For example "30" becomes 0 and "12" stays
                                    // 12.
                                    String intervalText = parser.nextText();
                                    try
                                    {
                                        interval = Integer.parseInt(intervalText);
                                        if (interval < 0 || interval > 24)
                                            interval = 0;
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        interval = 0;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                }
                catch (XmlPullParserException e)
                {
                    // A parse or read error is only printed. Values read before the failure are
                    // kept and the rest stay at their defaults.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Writes Batmonitor with Lowbat ("on"/"off") and Interval (decimal text) children, the
         * same tags the constructor reads. Any exception is printed and swallowed, so the
         * serializer may be left with an unclosed element.
         */
        public void toXml(XmlSerializer serializer)
        {
            try
            {
                serializer.startTag(null, "Batmonitor");
                serializer.startTag(null, "Lowbat");
                serializer.text(bON ? "on" : "off");
                serializer.endTag(null, "Lowbat");

                serializer.startTag(null, "Interval");
                serializer.text("" + interval);
                serializer.endTag(null, "Interval");

                serializer.endTag(null, "Batmonitor");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the picker result and routes it by the id that doEdit put into the set. Only the
     * interval row is handled.
     */
    private class XValueChangedListener implements XPickerDialog.IValueChangedListener
    {
        @Override
        public void onFinish(XPickerDialog.XPickerSet pickerSet)
        {
            switch (pickerSet.id)
            {
                case R.id.intervalLine:
                    // The key is one of getChoices' numeric strings, so parseInt yields an even
                    // value from 0 to 24. The label is then refreshed by the same zero rule as
                    // init.
                    batterySet.interval = Integer.parseInt(pickerSet.key);
                    TextView interval = (TextView) findViewById(R.id.batteryInterval);
                    if (batterySet.interval == 0)
                    {
                        interval.setText("不上报");
                    }
                    else
                    {
                        interval.setText(batterySet.interval + "小时");
                    }
                    break;
            }
        }
    }

    /**
     * Builds 13 choices, 0, 2, 4 … 24, each keyed by its number as a string. Key 0 carries the
     * zero label and every other key is shown as its own number. An interval loaded from XML that
     * is odd, such as 5, has no matching key here.
     */
    private List<NameValuePair> getChoices()
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i <= 24; i += 2)
        {
            String key = "" + i;
            if (i == 0)
            {
                pairs.add(new BasicNameValuePair(key, "不上报"));
            }
            else
            {
                pairs.add(new BasicNameValuePair(key, key));
            }
        }
        return pairs;
    }

    /**
     * The current interval becomes the picker's preselected key, and the row id travels in the set
     * so onFinish can tell which field changed. The hour unit and title are passed as display
     * text.
     */
    private void doEdit(int id)
    {
        XPickerDialog.XPickerSet set = new XPickerDialog.XPickerSet();
        set.id = id;
        set.pairs = getChoices();
        set.key = "" + batterySet.interval;
        set.strUnit = "小时";
        set.title = "电量上报时间间隔";

        XPickerDialog dialog = new XPickerDialog(this, set);
        dialog.SetValueChangedListener(new XValueChangedListener());
        dialog.show();
    }
}
