/*
 * Shows and edits two on/off flags, bClock and bCurrent, stored under the "Voicetime" key of the
 * active mani's cfg. onCreate loads the XClockSet through XManiMgr. With no object it shows an
 * empty layout; otherwise init fills two check boxes whose shared listener writes changes straight
 * into clockSet. The save menu item stores clockSet back under the same key and then calls
 * uploadActiveMani. XClockSet reads and writes a Voicetime XML fragment with Oclock and Current
 * children.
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

public class XClockActivity extends Activity
{

    /**
     * Shared by init, the listener and setClockSet. It is null when no mani is active or no
     * "Voicetime" object exists, and then init is never called.
     */
    private XClockSet clockSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        clockSet = getClockSet();
        if (clockSet != null)
        {
            setContentView(R.layout.activity_clock);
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
        // The set is stored before the upload so the upload sees the edited flags.
        // uploadActiveMani runs even if setClockSet had no active mani to write to.
        if (item.getItemId() == R.id.maniSave)
        {
            setClockSet();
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
     * Puts the edited set back under "Voicetime", the key getClockSet reads. Nothing is stored
     * when no mani is active.
     */
    private void setClockSet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null)
        {
            mani.cfg.putObject("Voicetime", clockSet);
        }
    }

    /**
     * Null means either no active mani or nothing stored under "Voicetime". The stored object is
     * assumed to be an XClockSet.
     */
    private XClockSet getClockSet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani == null)
            return null;
        else
            return (XClockSet) mani.cfg.getObject("Voicetime");
    }

    /**
     * Checked states are set before the listener is attached, so loading them fires no change
     * events.
     */
    private void init()
    {
        CheckBox status = (CheckBox) findViewById(R.id.clockTime);
        status.setChecked(clockSet.bClock);
        status.setOnCheckedChangeListener(mChangeListener);

        CheckBox chkCurrent = (CheckBox) findViewById(R.id.currentTime);
        chkCurrent.setChecked(clockSet.bCurrent);
        chkCurrent.setOnCheckedChangeListener(mChangeListener);
    }

    CompoundButton.OnCheckedChangeListener	mChangeListener	= new CompoundButton.OnCheckedChangeListener()
                                                            {
                                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                                {
                                                                    int id = buttonView.getId();
                                                                    if (id == R.id.clockTime)
                                                                    {
                                                                        clockSet.bClock = isChecked;
                                                                    }
                                                                    else if (id == R.id.currentTime)
                                                                    {
                                                                        clockSet.bCurrent = isChecked;
                                                                    }
                                                                }
                                                            };

    /**
     * Defaults are bClock false and bCurrent true. Each is kept when its tag is missing from the
     * XML.
     */
    public static class XClockSet
    {
        public boolean	bClock		= false;
        public boolean	bCurrent	= true;

        /**
         * A null or empty string keeps the defaults. Tags match case-insensitively at any depth,
         * and a later duplicate wins.
         */
        public XClockSet(String content)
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
                                // The "Oclock" element drives bClock and "Current" drives
                                // bCurrent. Only the text "on" (any case) gives true, so an empty
                                // element gives false.
                                if (tagName.equalsIgnoreCase("Oclock"))
                                {
                                    String value = parser.nextText();
                                    if (value != null && value.equalsIgnoreCase("on"))
                                    {
                                        bClock = true;
                                    }
                                    else
                                    {
                                        bClock = false;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Current"))
                                {
                                    String value = parser.nextText();
                                    if (value != null && value.equalsIgnoreCase("on"))
                                    {
                                        bCurrent = true;
                                    }
                                    else
                                    {
                                        bCurrent = false;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        // nextText left the parser on the end tag, so this advances past the
                        // element just read. The loop stops only at END_DOCUMENT or on an
                        // exception.
                        eventType = parser.next();
                    }

                }
                catch (XmlPullParserException e)
                {
                    // An error is only printed. Flags parsed before it keep their new values and
                    // the others keep their defaults.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Emits exactly the tags the constructor reads back, with "on"/"off" text. Exceptions are
         * printed and not rethrown, which may leave Voicetime unclosed.
         */
        public void toXml(XmlSerializer serializer)
        {
            try
            {
                serializer.startTag(null, "Voicetime");
                serializer.startTag(null, "Oclock");
                serializer.text(bClock? "on" : "off");
                serializer.endTag(null, "Oclock");
                serializer.startTag(null, "Current");
                serializer.text(bCurrent? "on" : "off");
                serializer.endTag(null, "Current");
                serializer.endTag(null, "Voicetime");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
