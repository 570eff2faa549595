package com.zalrano.mani.activities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;

/**
 * Popup under the home button with the active watch's state: battery and power as the server
 * last reported them, and whether flight, school and do-not-disturb are on in its config.
 */
public class XStateWindow 
{
    private PopupWindow popupWindow;
    // indexed by XMainActivity's STATE_ constants
    private TextView[] mStates = new TextView[5];
    
    public XStateWindow(Context cntx) 
    {
        View view = LayoutInflater.from(cntx).inflate(R.layout.state_window, null);

        // mStates has five slots, so every STATE_ constant used as an index must lie between 0 and
        // 4.
        mStates[XMainActivity.STATE_BATTERY] = (TextView) view.findViewById(R.id.stateBattery);
        mStates[XMainActivity.STATE_FLIGHT] = (TextView) view.findViewById(R.id.stateFlight);
        mStates[XMainActivity.STATE_SCHOOL] = (TextView) view.findViewById(R.id.stateSchool);
        mStates[XMainActivity.STATE_DISTURB] = (TextView) view.findViewById(R.id.stateDisturb);
        mStates[XMainActivity.STATE_POWER] = (TextView) view.findViewById(R.id.statePower);
        
        DisplayMetrics dm = cntx.getResources().getDisplayMetrics();
        // Width is three quarters of the screen, multiplied before dividing: 1080 px gives 810.
        popupWindow = new PopupWindow(view, dm.widthPixels * 3/4, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is what lets an outside touch dismiss a PopupWindow on older
        // Android versions.
        popupWindow.setBackgroundDrawable(cntx.getResources().getDrawable(R.drawable.menu_background));
    }
    
    public void showAsDropDown(View parent) 
    {	
        // Shown 2 px right of the anchor's left edge. Focus and outside touch are set after
        // showing, so the update() below applies them to the window already on screen.
        popupWindow.showAsDropDown(parent, 2, 0);

		//使其聚集
		popupWindow.setFocusable(true);
		//设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		//刷新状态
		popupWindow.update();
    }

    /** Shows the active watch's current values again, e.g. when the server's reply has come in.
     */
    public void updateState() 
    {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        // With no active watch the labels keep whatever they showed before.
        if (mani != null) {
            XManiCfg cfg = mani.cfg;
            mStates[XMainActivity.STATE_BATTERY].setText(mani.battery);
            mStates[XMainActivity.STATE_POWER].setText(mani.state);
            mStates[XMainActivity.STATE_FLIGHT].setText(cfg.mBase.flight.bON ? "开启" : "关闭");
            mStates[XMainActivity.STATE_SCHOOL].setText(cfg.mBase.schoolSet.bON ? "开启" : "关闭");
            mStates[XMainActivity.STATE_DISTURB].setText(cfg.mBase.disturbSet.bON ? "开启" : "关闭");
        }
    }
}
