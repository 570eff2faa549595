/*
 * Shows and edits the call settings stored under the "Callsetup" key of the active mani's cfg.
 * These are a connect-remind flag and three 0/1 integers for speaker, light and tts. onCreate
 * loads the XCallSet through XManiMgr and either fills four check boxes or shows an empty layout.
 * One shared listener copies each check change into callSet, turning the integers into 1 or 0. The
 * save menu item stores callSet back under the same key and then calls uploadActiveMani. XCallSet
 * parses and writes the matching XML fragment.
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

public class XCallSetupActivity extends Activity
{

    /**
     * Shared by init, the change listener and setCallSet. It is null when no mani is active or
     * nothing is stored under "Callsetup", in which case init never runs.
     */
    private XCallSet	callSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        callSet = getCallSet();
        if (callSet != null)
        {
            setContentView(R.layout.activity_callsetup);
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
        // Storing comes before uploading so the upload sees the edited values. The upload call
        // happens even when setCallSet found no active mani.
        if (item.getItemId() == R.id.maniSave)
        {
            setCallSet();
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
     * Writes the edited set back under "Callsetup", the key getCallSet reads. It is skipped when
     * no mani is active.
     */
    private void setCallSet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null)
        {
            mani.cfg.putObject("Callsetup", callSet);
        }
    }

    /**
     * Returns null either when no mani is active or when nothing is stored under the key. The cast
     * assumes the stored object is an XCallSet.
     */
    private XCallSet getCallSet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani == null)
            return null;
        else
            return (XCallSet) mani.cfg.getObject("Callsetup");
    }

    private void init()
    {
        // The connectRemind box maps to bVibrate. The other three boxes are checked only when
        // their integer is exactly 1, which the constructor guarantees by clamping to 0 or 1.
        CheckBox status = (CheckBox) findViewById(R.id.connectRemind);
        status.setChecked(callSet.bVibrate);
        status.setOnCheckedChangeListener(mChangeListener);

        CheckBox chkSpeaker = (CheckBox) findViewById(R.id.speaker);
        chkSpeaker.setChecked(callSet.speaker == 1);
        chkSpeaker.setOnCheckedChangeListener(mChangeListener);

        CheckBox chkLight = (CheckBox) findViewById(R.id.light);
        chkLight.setChecked(callSet.light == 1);
        chkLight.setOnCheckedChangeListener(mChangeListener);

        CheckBox chkTts = (CheckBox) findViewById(R.id.tts);
        chkTts.setChecked(callSet.tts == 1);
        chkTts.setOnCheckedChangeListener(mChangeListener);
    }

    /**
     * Picks the field by view id. The integer fields receive 1 for checked and 0 for unchecked,
     * keeping them in the 0..1 range that the constructor enforces.
     */
    CompoundButton.OnCheckedChangeListener	mChangeListener	= new CompoundButton.OnCheckedChangeListener()
                                                            {
                                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                                {
                                                                    int id = buttonView.getId();
                                                                    if (id == R.id.connectRemind)
                                                                    {
                                                                        callSet.bVibrate = isChecked;
                                                                    }
                                                                    else if (id == R.id.speaker)
                                                                    {
                                                                        callSet.speaker = isChecked ? 1 : 0;
                                                                    }
                                                                    else if (id == R.id.light)
                                                                    {
                                                                        callSet.light = isChecked ? 1 : 0;
                                                                    }
                                                                    else if (id == R.id.tts)
                                                                    {
                                                                        callSet.tts = isChecked ? 1 : 0;
                                                                    }
                                                                }
                                                            };

    /**
     * Defaults are bVibrate true, tts 0, speaker 1 and light 0. Each default is kept when its tag
     * is absent.
     */
    public static class XCallSet
    {
        public boolean	bVibrate = true;
        public int			tts			= 0;
        public int			speaker	= 1;
        public int			light		= 0;

        /**
         * A null or empty string leaves the defaults. Tag names match case-insensitively at any
         * depth, and a repeated tag overwrites the earlier value.
         */
        public XCallSet(String content)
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
                                // The "Connectremind" element's text drives bVibrate. Only "on" in
                                // any letter case sets it true.
                                if (tagName.equalsIgnoreCase("Connectremind"))
                                {
                                    String content_string = parser.nextText();
                                    if (content_string != null && content_string.equalsIgnoreCase("on"))
                                    {
                                        bVibrate = true;
                                    }
                                    else
                                    {
                                        bVibrate = false;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Calltts"))
                                {
                                    // nextText leaves the parser on the end tag. Anything that is
                                    // not 0 or 1, including text that is not a number, resets tts
                                    // to 0; for example "2" gives 0.
                                    String ttsText = parser.nextText();
                                    try
                                    {
                                        tts = Integer.parseInt(ttsText);
                                        if (tts < 0 || tts > 1)
                                            tts = 0;
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        tts = 0;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Speaker"))
                                {
                                    // Speaker falls back to 1 rather than 0, matching its default.
                                    // For example "5" or "yes" both give 1.
                                    String speakerText = parser.nextText();
                                    try
                                    {
                                        speaker = Integer.parseInt(speakerText);
                                        if (speaker < 0 || speaker > 1)
                                            speaker = 1;
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        speaker = 1;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Light"))
                                {
                                    // Light follows the same rule as tts: only 0 or 1 is kept, and
                                    // anything else becomes 0.
                                    String lightText = parser.nextText();
                                    try
                                    {
                                        light = Integer.parseInt(lightText);
                                        if (light < 0 || light > 1)
                                            light = 0;
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        light = 0;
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
                    // Parse and read errors are only printed. Fields read before the failure keep
                    // their values and the rest stay at their defaults.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Writes Callsetup with Connectremind ("on"/"off") and the three integers as decimal text,
         * using the tags the constructor reads. Exceptions are printed and swallowed, which can
         * leave an unclosed element in the serializer.
         */
        public void toXml(XmlSerializer serializer)
        {
            try
            {
                serializer.startTag(null, "Callsetup");
                serializer.startTag(null, "Connectremind");
                serializer.text(bVibrate ? "on" : "off");
                serializer.endTag(null, "Connectremind");

                serializer.startTag(null, "Calltts");
                serializer.text("" + tts);
                serializer.endTag(null, "Calltts");

                serializer.startTag(null, "Speaker");
                serializer.text("" + speaker);
                serializer.endTag(null, "Speaker");

                serializer.startTag(null, "Light");
                serializer.text("" + light);
                serializer.endTag(null, "Light");

                serializer.endTag(null, "Callsetup");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
