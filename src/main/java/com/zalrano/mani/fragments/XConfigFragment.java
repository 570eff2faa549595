/*
 * Builds the watch settings screen as an expandable list with three fixed groups, each expanded
 * and unable to collapse. A child click starts a dedicated settings activity, opens a choice
 * dialog for profile or language, or opens a number picker for the location interval. The first
 * three rows of group 0 also carry toggles that write flags into the active device's config.
 * Changes made here are stored in objects held by the active device's config, and then
 * XManiMgr.uploadActiveMani is called. The choice dialog replies through mHandler, which writes
 * into the mProfile or mLanguage object that doCommonCfg fetched before opening it.
 */
package com.zalrano.mani.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrano.mani.R;
import com.zalrano.mani.activities.XTrackCfgActivity;
import com.zalrano.mani.config.activities.XAlarmActivity;
import com.zalrano.mani.config.activities.XBatteryActivity;
import com.zalrano.mani.config.activities.XCallSetupActivity;
import com.zalrano.mani.config.activities.XClockActivity;
import com.zalrano.mani.config.activities.XDateTimeActivity;
import com.zalrano.mani.config.activities.XDisturbActivity;
import com.zalrano.mani.config.activities.XFlightActivity;
import com.zalrano.mani.config.activities.XPowerOffActivity;
import com.zalrano.mani.config.activities.XSMSActivity;
import com.zalrano.mani.config.activities.XSchoolActivity;
import com.zalrano.mani.config.activities.XToneActivity;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.utils.XChoiceDialog;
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

public class XConfigFragment extends Fragment {

    private ExpandableListView mListView;
    private XExpandListAdapter mAdapter = null;

    /**
     * Click routing goes by position, so the case numbers must stay in step with the order of the
     * string arrays and the icon table in getChildIcon. Returning false does not consume the
     * click.
     */
    private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            Intent intent = new Intent();
            if( groupPosition == 0 ) {
                switch (childPosition) {
                    case 0:
                        intent.setClass(getActivity(), XSchoolActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), XFlightActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent.setClass(getActivity(), XDisturbActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent.setClass(getActivity(), XAlarmActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        // Profile has no activity of its own: it opens a choice dialog, and the
                        // result comes back through mHandler.
                        doCommonCfg(CFG_PROFILE);
                        break;
                    case 5:
                        intent.setClass(getActivity(), XCallSetupActivity.class);
                        startActivity(intent);
                        break;
                    case 6:
                        intent.setClass(getActivity(), XClockActivity.class);
                        startActivity(intent);
                        break;
                    case 7:
                        intent.setClass(getActivity(), XBatteryActivity.class);
                        startActivity(intent);
                        break;
                    case 8:
                        intent.setClass(getActivity(), XDateTimeActivity.class);
                        startActivity(intent);
                        break;
                    case 9:
                        doCommonCfg(CFG_LANGUAGE);
                        break;
                    case 10:
                        intent.setClass(getActivity(), XPowerOffActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }else if( groupPosition == 1) {
                switch (childPosition) {
                    case 0:
                        intent.setClass(getActivity(), XToneActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), XSMSActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }else if( groupPosition == 2 ){
                switch (childPosition){
                    case 0:
                        intent.setClass(getActivity(), XTrackCfgActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        editLocationInterval();
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Receives the picker's result, puts the chosen value in the location's interval field and
     * then uploads the active device's config.
     */
    private class XLocationChangedListener implements XPickerDialog.IValueChangedListener {
        @Override
        public void onFinish(XPickerDialog.XPickerSet pickerSet) {
            XManiLocation loc = getLocation();
            if( loc == null) {
                loc = new XManiLocation();
            }
            loc.interval = pickerSet.value;
            XManiMgr mgr = XManiMgr.getInstance();
            mgr.uploadActiveMani();
        }
    }
    /**
     * These codes serve three purposes: the request code passed to the choice dialog, the `what`
     * of its reply message, and the type key for getChoices.
     */
    private static final int CFG_PROFILE  = 1;
    private static final int CFG_LANGUAGE = 2;

    /**
     * `msg.arg1` is used as an index into the getChoices list for `msg.what`. For example, what =
     * CFG_PROFILE with arg1 = 1 gives "vibrate", which is written into mProfile before the upload.
     * This needs doCommonCfg to have set the matching field first.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            List<NameValuePair> pairs = getChoices(msg.what);
            if( msg.what == CFG_PROFILE ) {
                mProfile.profile = pairs.get(msg.arg1).getName();
            }else if( msg.what == CFG_LANGUAGE ){
                mLanguage.language = pairs.get(msg.arg1).getName();
            }
            XManiMgr mgr = XManiMgr.getInstance();
            mgr.uploadActiveMani();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The active device is looked up here only so the root view can be disabled when there is
        // none.
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();

        View root = inflater.inflate(R.layout.fragment_config, container, false);
        mListView = (ExpandableListView)root.findViewById(R.id.configList);
        mAdapter = new XExpandListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(mChildClickListener);

        // Every group is expanded up front, and the group-click listener below then blocks
        // collapsing.
        mListView.expandGroup(0);
        mListView.expandGroup(1);
        mListView.expandGroup(2);
        // Groups stay expanded; clicking a group header does nothing
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                return true;
            }
        });
        if( mani == null ) {
            root.setEnabled(false);
        }
        return root;
    }

    /**
     * Called from outside to redraw after the active device or its config changes. The null check
     * covers calls made before onCreateView has built the adapter.
     */
    public void updateFragment(){
        if( mAdapter != null ) {
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Real-time location setting whose interval defaults to 20 and is serialized as
     * `<Realtimelocation><Interval>n</Interval></Realtimelocation>`.
     */
    public static class XManiLocation{
        public int interval;
        public XManiLocation(){
            interval = 20;
        }

        /**
         * A null or empty string leaves the default. Any Interval that is not an integer, or is
         * outside 5..60, falls back to 20. For example, "3" gives 20 and "45" gives 45. When
         * several Interval tags appear, the last one wins, and a parse error keeps whatever value
         * had been set so far.
         */
        public XManiLocation(String xml ) {
            interval = 20;
            if( xml == null || xml.isEmpty() ) {
                return;
            }
            try {
                XmlPullParser xmlParser = Xml.newPullParser();
                InputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                xmlParser.setInput(input, "utf-8");

                int evtType = xmlParser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // The tag name is matched case-insensitively. nextText reads the
                            // element's text and leaves the parser on its end tag, so the
                            // following next() moves past it.
                            if ( xmlParser.getName().equalsIgnoreCase("Interval") ) {
                                String value = xmlParser.nextText();
                                try {
                                    interval = Integer.parseInt(value);
                                    if( interval < 5 || interval > 60 ){
                                        interval = 20;
                                    }
                                }catch (Exception e){
                                    interval = 20;
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                    evtType = xmlParser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes only this element. The caller owns the serializer and must have started the
         * document and must end it. Serializer errors are printed, not rethrown.
         */
        public void toXml(XmlSerializer serializer){
            try {
                serializer.startTag(null, "Realtimelocation");
                {
                    serializer.startTag(null, "Interval");
                    serializer.text("" + interval);
                    serializer.endTag(null, "Interval");
                }
                serializer.endTag(null, "Realtimelocation");
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns null when no device is active. Otherwise it casts whatever the config holds under
     * "Realtimelocation" to XManiLocation.
     */
    private XManiLocation getLocation(){
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        return (mani == null) ? null : (XManiLocation) mani.cfg.getObject("Realtimelocation");

    }

    /**
     * The picker's 5 to 60 limits match the range the XML parser accepts, and it starts at the
     * current interval, or 20 when there is no location yet.
     */
    private void editLocationInterval(){
        XManiLocation loc = getLocation();
        if( loc == null )
            loc = new XManiLocation();

        XPickerDialog.XPickerSet set = new XPickerDialog.XPickerSet();
        set.id = 0;
        set.title = "设置定位间隔";
        set.min = 5;
        set.max = 60;
        set.value = loc.interval;
        set.strUnit = "秒";

        final XPickerDialog dialog = new XPickerDialog(getActivity(), set);
        dialog.SetValueChangedListener(new XLocationChangedListener());
        dialog.show();
    }

    /**
     * The first string of each pair is the value stored in the config and the second is the label
     * shown. List order defines the index that comes back in msg.arg1. An unknown type returns
     * null.
     */
    private List<NameValuePair> getChoices(int type){
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if( type == CFG_PROFILE){
            pairs.add(new BasicNameValuePair("mute", "静音"));
            pairs.add(new BasicNameValuePair("vibrate", "振动"));
            pairs.add(new BasicNameValuePair("normal", "振动及响铃"));
        }else if( type == CFG_LANGUAGE ){
            pairs.add(new BasicNameValuePair("Chinese", "简体中文"));
            pairs.add(new BasicNameValuePair("English", "英文"));
        }else{
            pairs = null;
        }
        return pairs;
    }

    private XManiCfg.XProfile mProfile;
    private XManiCfg.XLanguage mLanguage;
    /**
     * Fetches the config object into a field so mHandler can write the user's choice into it
     * later. The current value is passed with the choice list, and `type` goes along as the
     * reply's `what`. Without an active device nothing happens.
     */
    private void doCommonCfg(int type) {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null) {
            String strTitle = null;
            String strSel = null;
            if( type == CFG_PROFILE ) {
                mProfile = (XManiCfg.XProfile) mani.cfg.getObject("Profile");
                strTitle = getString(R.string.profile);
                strSel = mProfile.profile;
            }else if( type == CFG_LANGUAGE ){
                mLanguage = (XManiCfg.XLanguage) mani.cfg.getObject("Language");
                strTitle = getString(R.string.language);
                strSel = mLanguage.language;
            }else{
                return;
            }

            List<NameValuePair> pairs = getChoices(type);
            XChoiceDialog dialog = XChoiceDialog.getInstance();
            dialog.getChoice(pairs, strTitle, type, strSel, getActivity(), mHandler);
        }
    }

    /**
     * Rows have 11, 2 and 2 entries, matching the children by position. For example, (2, 1) gives
     * cfg_interval. Positions outside the table throw ArrayIndexOutOfBoundsException.
     */
    private int getChildIcon(int group, int child){
        int[][] icons = {{R.drawable.cfg_school, R.drawable.cfg_flight, R.drawable.cfg_nodisturb,
                R.drawable.cfg_alarm, R.drawable.cfg_profile,R.drawable.cfg_callsetup,
                R.drawable.cfg_clock, R.drawable.cfg_power, R.drawable.cfg_datetime,
                R.drawable.cfg_language, R.drawable.cfg_poweroff},
                {R.drawable.cfg_privatetone, R.drawable.cfg_sms, },
                {R.drawable.cfg_track, R.drawable.cfg_interval, }
        };
        return icons[group][child];
    }

    /**
     * Reads a real flag only for group 0 children 0 (school), 1 (flight) and 2 (do-not-disturb).
     * Every other row, and every row when no device is active, reports false.
     */
    private boolean getToggleStatus(int group, int child) {
        boolean bON = false;
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if( mani != null ) {
            XManiCfg cfg = mani.cfg;
            if( group == 0){
                if( child == 0 ){
                    bON = cfg.mBase.schoolSet.bON;
                }else if( child == 1 ){
                    bON = cfg.mBase.flight.bON;
                }else if( child == 2 ){
                    bON = cfg.mBase.disturbSet.bON;
                }
            }
        }
        return bON;
    }

    /**
     * Uploads only after one of the three flags is written. Any other child returns before the
     * upload.
     */
    private void setToggleStatus(int group, int child, boolean status) {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if( mani != null ) {
            XManiCfg cfg = mani.cfg;
            if( group == 0){
                if( child == 0 ){
                    cfg.mBase.schoolSet.bON = status;
                }else if( child == 1 ){
                    cfg.mBase.flight.bON = status;
                }else if( child == 2 ){
                    cfg.mBase.disturbSet.bON = status;
                }else{
                    return;
                }
                mgr.uploadActiveMani();
           }
        }
    }

    private class XChildHolder {
        public ToggleButton mToggle;
        public TextView     mText;
        public ImageView    mIcon;
    }

    /**
     * Captures the row's positions at bind time. By the time onClick runs, the ToggleButton has
     * already flipped, so isChecked is the new state.
     */
    private class XChildCheckClickListener implements View.OnClickListener {
        private int mGroup;
        private int mChild;
        public XChildCheckClickListener(int group, int child){
            mGroup = group;
            mChild = child;
        }
        @Override
        public void onClick(View v) {
            ToggleButton toggle = (ToggleButton)v;
            boolean bCheck = toggle.isChecked();
            setToggleStatus(mGroup, mChild, bCheck);
        }
    }

    private class XExpandListAdapter extends BaseExpandableListAdapter {
        /**
         * These field initializers call getResources when the adapter is built, so it must be
         * created while the fragment is attached. The index into `generals` is the group position.
         */
        private String[]   groups = getResources().getStringArray(R.array.config_type_array);
        private String[][] generals = {
                getResources().getStringArray(R.array.base_config_array),
                getResources().getStringArray(R.array.private_array),
                getResources().getStringArray(R.array.location_array)};
        private Context mCntx;

        public XExpandListAdapter(Context cntx){
            mCntx = cntx;
        }
        @Override
        public int getGroupCount(){
            return groups.length;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return generals[groupPosition].length;
        }
        @Override
        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return generals[groupPosition][childPosition];
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if( convertView == null ) {
                LayoutInflater inflater = LayoutInflater.from(mCntx);
                convertView = inflater.inflate(R.layout.group_item, null);
                // The group header is given a fixed height of 48 pixels, not density-independent
                // units.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
            }
            TextView textView = (TextView)convertView.findViewById(R.id.text);
            textView.setText(getGroup(groupPosition).toString());
            return convertView;
        }
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            XChildHolder holder = null;
            if( convertView == null ) {
                LayoutInflater inflater = LayoutInflater.from(mCntx);
                convertView = inflater.inflate(R.layout.child_item, null);
                holder = new XChildHolder();
                holder.mText = (TextView) convertView.findViewById(R.id.text);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.mToggle = (ToggleButton) convertView.findViewById(R.id.toggle);
                convertView.setTag(holder);
            }else{
                holder = (XChildHolder)convertView.getTag();
            }
            holder.mText.setText(getChild(groupPosition, childPosition).toString());
            holder.mIcon.setImageDrawable(getResources().getDrawable(getChildIcon(groupPosition, childPosition)));
            // Only the school, flight and do-not-disturb rows have an on/off toggle
            if( groupPosition == 0 && (childPosition == 0 || childPosition == 1 || childPosition == 2) ){
                holder.mToggle.setVisibility(View.VISIBLE);
                // A new listener is set on every bind because recycled rows may now show a
                // different child.
                holder.mToggle.setOnClickListener(new XChildCheckClickListener(groupPosition, childPosition));
            } else{
                holder.mToggle.setVisibility(View.GONE);
            }
            // setChecked does not fire the OnClickListener, so rebinding a row only shows the
            // stored state and never triggers an upload.
            holder.mToggle.setChecked(getToggleStatus(groupPosition, childPosition));
            return convertView;

        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    /**
     * Redraws on return from a launched settings activity so the toggles reflect flags that
     * activity may have changed. onCreateView has already built mAdapter by this point.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }
}
