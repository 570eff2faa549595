/*
 * Shows and edits three on/off flags kept in an XBTSet stored under the "Btconfig" key of the
 * active mani's cfg. onCreate fetches that object through XManiMgr. If there is none it shows an
 * empty layout; otherwise init copies the flags into a toggle and two check boxes and wires them
 * to one shared listener. That listener writes every change straight back into btSet. The save
 * menu item puts btSet back under the same key and then calls uploadActiveMani. XBTSet converts
 * between the flags and a small XML fragment: its constructor reads the same tag names that toXml
 * writes.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XBTActivity extends Activity
{
    /**
     * Shared by init, the change listener and setBTSet, so edits made in the views are what gets
     * saved. It stays null when there is no active mani or no "Btconfig" object.
     */
    private XBTSet	btSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout choice depends on this lookup: init dereferences btSet, so it must only run
        // when the lookup found an object.
        btSet = getBTSet();
        if (btSet != null)
        {
            setContentView(R.layout.activity_bt);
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
        // Saving stores btSet under "Btconfig" first and uploads afterwards, so the upload sees
        // the edited flags. uploadActiveMani is still called when setBTSet finds no active mani
        // and stores nothing.
        if (item.getItemId() == R.id.maniSave)
        {
            setBTSet();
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
     * Writes the in-memory set back under the same key that getBTSet read. It does nothing when
     * there is no active mani.
     */
    private void setBTSet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null)
        {
            mani.cfg.putObject("Btconfig", btSet);
        }
    }

    /**
     * Returns null either when no mani is active or when cfg holds nothing under "Btconfig". The
     * cast assumes that whatever is stored under that key is an XBTSet.
     */
    private XBTSet getBTSet()
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani == null)
            return null;
        else
            return (XBTSet) mani.cfg.getObject("Btconfig");
    }

    /**
     * Each view is set from btSet before its listener is attached, so loading the initial state
     * does not fire onCheckedChanged.
     */
    private void init()
    {
        ToggleButton togStatus = (ToggleButton) findViewById(R.id.btState);
        togStatus.setChecked(btSet.bON);
        togStatus.setOnCheckedChangeListener(mChangeListener);

        CheckBox chkVisible = (CheckBox) findViewById(R.id.btVisible);
        chkVisible.setChecked(btSet.bVisible);
        chkVisible.setOnCheckedChangeListener(mChangeListener);

        CheckBox chkWalker = (CheckBox) findViewById(R.id.btWalker);
        chkWalker.setChecked(btSet.bWalker);
        chkWalker.setOnCheckedChangeListener(mChangeListener);

    }

    /**
     * One listener serves all three views and picks the field by view id. A view with any other id
     * is ignored.
     */
    CompoundButton.OnCheckedChangeListener	mChangeListener	= new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int id = buttonView.getId();
            if (id == R.id.btState)
            {
                btSet.bON = isChecked;
            }
            else if (id == R.id.btVisible)
            {
                btSet.bVisible = isChecked;
            }
            else if (id == R.id.btWalker)
            {
                btSet.bWalker = isChecked;
            }
        }
    };

    /**
     * Default values are status off, visible on and walker off. Each one is kept when its tag is
     * missing from the parsed XML.
     */
    public static class XBTSet
    {
        public boolean	bON		= false;
        public boolean	bVisible	= true;
        public boolean	bWalker	= false;

        /**
         * A null or empty string leaves all defaults. Tag names are matched case-insensitively
         * anywhere in the document, regardless of nesting, and a later duplicate tag overwrites an
         * earlier one.
         */
        public XBTSet(String content)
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
                            case XmlPullParser.START_DOCUMENT:
                                break;

                            case XmlPullParser.START_TAG:
                                String tagName = parser.getName();
                                // The status comes from the "Status" attribute rather than the
                                // element text. A missing attribute or any value other than "on"
                                // (for example "ON " with a trailing space) gives false.
                                if (tagName.equalsIgnoreCase("Btconfig"))
                                {
                                    String state = parser.getAttributeValue(null, "Status");
                                    if (state != null && state.equalsIgnoreCase("on"))
                                    {
                                        bON = true;
                                    }
                                    else
                                    {
                                        bON = false;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Btphone"))
                                {
                                    // nextText reads the element's text and leaves the parser on
                                    // its end tag, so the following next() moves past that
                                    // element. "Btphone" is the tag that drives bWalker.
                                    String walker = parser.nextText();
                                    if (walker.equalsIgnoreCase("on"))
                                    {
                                        bWalker = true;
                                    }
                                    else
                                    {
                                        bWalker = false;
                                    }
                                }
                                else if (tagName.equalsIgnoreCase("Visible"))
                                {
                                    String visible = parser.nextText();
                                    if (visible.equalsIgnoreCase("on"))
                                    {
                                        bVisible = true;
                                    }
                                    else
                                    {
                                        bVisible = false;
                                    }
                                }

                                break;

                            case XmlPullParser.END_TAG:
                                break;
                            default:
                                break;
                        }
                        // Advancing happens once per loop turn for every event type, so the loop
                        // ends only at END_DOCUMENT or when an exception is thrown.
                        eventType = parser.next();
                    }

                }
                catch (XmlPullParserException e)
                {
                    // On a parse or read error the exception is only printed. Fields parsed before
                    // the error keep their new values and the rest keep their defaults.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }

        }

        /**
         * Writes Btconfig with a Status attribute, then Visible and Btphone children holding "on"
         * or "off". This is exactly the shape the constructor reads back. Any serializer error is
         * printed and not rethrown, so a partial element may be left behind.
         */
        public void toXml(XmlSerializer serializer)
        {
            try
            {
                serializer.startTag(null, "Btconfig");
                serializer.attribute(null, "Status", bON ? "on" : "off");
                serializer.startTag(null, "Visible");
                serializer.text(bVisible? "on" : "off");
                serializer.endTag(null, "Visible");
                
                serializer.startTag(null, "Btphone");
                serializer.text(bWalker? "on" : "off");
                serializer.endTag(null, "Btphone");
                
                serializer.endTag(null, "Btconfig");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
