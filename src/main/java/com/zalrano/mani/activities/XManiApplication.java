/*
 * Loads app-wide settings into one static XAppData from the default SharedPreferences when the
 * Application is created, and saveValues writes them back. The list of watch history nodes is
 * stored as a single JSON array string under the history key. onCreate sets the static instance
 * before loading, so the static accessors and saveValues only work after the framework has created
 * the Application. getHistoryNode finds or appends nodes in the shared list, and saveValues later
 * serializes that list. Start and end times are never stored, so they are 0 after each load.
 */
package com.zalrano.mani.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XManiApplication extends Application
{
    /**
     * Preference keys; the sn, time, longitude and latitude keys also name the fields inside each
     * history JSON object.
     */
    public  static final String HISTORYS = "historys";
    public  static final String DEF_WATCH= "def_watch";
    public  static final String APP_FIRST= "first";
    public  static final String WATCH_SN = "sn";
    public  static final String LOC_TIME = "time";
    public  static final String DEF_LONGITUDE = "def_longitude";
    public  static final String DEF_LATITUDE  = "def_latitude";
    public  static final String DEF_STARTTIME = "start_time";
    public  static final String DEF_ENDTIME   = "end_time";
    public  static final String USER_NAME= "user_name";
    public  static final String USER_PSW = "user_password";
    public  static final String LOGIN_AUTO="login_auto";
    public  static final String SMS_PROMPT="sms_prompt";
    public  static final String SVR_ADDR = "svr_addr";

    /// the application data instance
    private static XAppData mData;
    /**
     * Set in onCreate; the static getters return null until the framework has created the
     * Application.
     */
    private static XManiApplication instance;
    
    /**
     * A non-static inner class, so each node needs an XManiApplication instance; init and
     * getHistoryNode supply it implicitly.
     */
    public class XHistoryNode
    {
        /// The Mani Watch SN
        public String sn;
        /// Recent active time
        public String time;
        /// the last location
        public double longitude;
        /// the last location
        public double latitude;

        /**
         * Kept only in memory: saveValues does not write these two fields and init resets them to
         * 0.
         */
        public long startTime;
        public long endTime;

        public XHistoryNode(String sn_)
        {
            sn        = sn_;
            time      = "";
            latitude  = 0;
            longitude = 0;
            endTime   = 0;
            startTime = 0;
        }
    };

    /**
     * One object shared by every caller through getAppData; changes to its fields reach storage
     * only when saveValues runs.
     */
    public class XAppData
    {
        /**  If this the first time login ? **/
        public boolean first;
        /** Default mani watch */
        public String watch;
        /** log in user name */
        public String name;
        /** log in user password */
        public String psw;
        /** Auto login flag */
        public boolean autoLogin;
        /** the received sms prompt flag */
        public boolean smsFlag;
        /** the server address (host:port) the requests go to */
        public String svrAddr;
        /**The Watch history data */
        List<XHistoryNode> mHistory;        
    };

    @Override
    public void onCreate(){
        super.onCreate();

        // Assigned before init so that saveValues, which uses instance as its context, has one as
        // soon as loading finishes.
        instance = this;
        
        /// The persistent data should be load first 
        init();
    }
    
    public static Context getAppContext() {
        return instance;
    }
    
    public static XManiApplication getApplication() {
        return instance;
    }
    
    private void init(){
        /// load saved user mode
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // A fresh object on each load. The defaults are: first run true, SMS prompt off, no
        // default watch (null), empty name and password, auto-login on, and the built-in server
        // address.
        mData = new XAppData();
        
        mData.first = pref.getBoolean(APP_FIRST, true);
        mData.smsFlag   = pref.getBoolean(SMS_PROMPT, false);
        mData.watch = pref.getString(DEF_WATCH, null);
        mData.name = pref.getString(USER_NAME, "");
        mData.psw  = pref.getString(USER_PSW, "");
        mData.autoLogin = pref.getBoolean(LOGIN_AUTO, true);
        mData.svrAddr = pref.getString(SVR_ADDR, "www.vendor.example:9800");
        mData.mHistory = new ArrayList<XHistoryNode>();

        String str = pref.getString(HISTORYS, "");
        // With no saved history the list stays empty and JSON parsing is skipped.
        if(str.isEmpty()){
            return;
        }
        // A malformed string or a missing key ends the loop; nodes already added stay, the rest
        // are dropped, and the error is only printed.
        try{
            JSONArray array = new JSONArray(str);
            for(int i = 0; i < array.length(); i++){
                JSONObject item  = array.getJSONObject(i);
                XHistoryNode node = new XHistoryNode(null);
                node.sn = item.getString(WATCH_SN);
                node.time = item.getString(LOC_TIME);
                // saveValues writes the coordinates as strings; org.json's getDouble parses
                // numeric strings, so the values read back as doubles.
                node.longitude = item.getDouble(DEF_LONGITUDE);
                node.latitude = item.getDouble(DEF_LATITUDE);
                node.endTime = 0;
                node.startTime = 0;
                mData.mHistory.add(node);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static XAppData getAppData(){
        return mData;
    }

    /**
     * The match ignores case, so with a stored "ab12" a call with "AB12" returns that node. A null
     * or empty sn returns null. Any other unknown sn appends a new zeroed node to the shared list,
     * which is persisted at the next saveValues.
     */
    public XHistoryNode getHistoryNode(String sn)
    {
        XHistoryNode node;

        if(sn == null || sn.isEmpty()){
            return null;
        }

        for(XHistoryNode item : mData.mHistory){
            if(item.sn.equalsIgnoreCase(sn)){
                return item;
            }
        }
        /// If this item could not be find, insert new item 
        node = new XHistoryNode(sn);
        mData.mHistory.add(node);
        return node;
    }

    /**
     * Writes every XAppData field and the history list back. It needs onCreate to have run,
     * because it reads instance and mData.
     */
    public static void saveValues(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(APP_FIRST, mData.first);
        editor.putBoolean(SMS_PROMPT,mData.smsFlag);
        editor.putString(USER_NAME, mData.name);
        editor.putString(USER_PSW , mData.psw);
        editor.putBoolean(LOGIN_AUTO, mData.autoLogin);
        editor.putString(DEF_WATCH, mData.watch);
        editor.putString(SVR_ADDR, mData.svrAddr);
        try{
            JSONArray array = new JSONArray();
            for(XHistoryNode item : mData.mHistory){
                JSONObject j_node = new JSONObject();
                j_node.put(WATCH_SN, item.sn);
                j_node.put(LOC_TIME, item.time);
                j_node.put(DEF_LONGITUDE, ""+item.longitude);
                j_node.put(DEF_LATITUDE, ""+item.latitude);
                array.put(j_node);
            }
            // The history key is written only if the JSON build succeeds; on a JSON error the
            // previously stored history stays, while the other settings are still committed.
            editor.putString(HISTORYS, array.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        // commit writes synchronously, blocking the calling thread until storage is updated.
        editor.commit();
    }

}
