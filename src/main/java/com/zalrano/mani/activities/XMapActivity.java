/*
 * Hosts two tabs, history track (XTrackFragment) and live location (XMapFragment), with a query
 * menu item shown only on the track tab. Opening the location tab sends "DW#" through XSMSService
 * with mHandler until a reply arrives. When the handler receives a message it marks the request as
 * started and asks the map fragment to trigger location. In flight mode the request is replaced by
 * a toast. The SMS monitor is unregistered in onDestroy.
 */
package com.zalrano.mani.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.fragments.XSMSService;
import com.zalrano.mani.utils.XUtils;

import java.util.List;

public class XMapActivity extends FragmentActivity 
{
	// Tab Host 对象
	FragmentTabHost mTabHost;
	/**
	 * Current tab, 0 for track and 1 for live location; set on each tab change and read by
	 * doQuery.
	 */
	private int mTabInex = 0;

    /// data member 
    private Menu mActionMenu;
    /**
     * Set true only when mHandler receives a message; after that, returning to the location tab
     * sends no further request.
     */
    private boolean bStartFlag = false;
    private XSMSService mService = null;
	
    /**
     * Any message triggers this, because the message contents are ignored. Index 1 of the fragment
     * list is taken as the map fragment.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            bStartFlag = true;

            List<Fragment> fragments= getSupportFragmentManager().getFragments();
            XMapFragment mapFragment =(XMapFragment)fragments.get(1);
            mapFragment.triggerLocation();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        /// To keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // 实例化TabHost对象，得到TabHost
        mTabHost = (FragmentTabHost)findViewById(R.id.tab);
        
        // Tab fragments are placed into the R.id.content container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.content);
        
        // 添加标签页
        mTabHost.addTab(mTabHost.newTabSpec("Tab1").setIndicator("历史轨迹"), XTrackFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Tab2").setIndicator("实时定位"), XMapFragment.class, null);
        
        /// setup the SMS service to receive
        mService = new XSMSService(this);
        
        /// setup the tab index changed listener
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) 
            {
                // 取得菜单按钮
                MenuItem menuButton = mActionMenu.findItem(R.id.trackQuery);
                mTabInex = mTabHost.getCurrentTab();
                // The query item is visible only on the track tab.
                menuButton.setVisible(mTabInex == 0);
                if(mTabInex == 1)
                {
                    // In flight mode only a toast is shown; bStartFlag stays false, so the next
                    // visit to the tab tries again.
                    if(XUtils.isInFlight()){
                        Toast.makeText(XMapActivity.this, "嘛呢当前处于飞行模式,实时定位无效", Toast.LENGTH_LONG).show();
                    } else {
                        if(bStartFlag == false){
                            // The flag changes only when a reply arrives, so switching to this tab
                            // several times before then sends the request each time.
                            mService.sendInterAction("DW#", mHandler);
                        }
                    }
                }
            }
        });
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Kept so the tab listener can find the query item.
        mActionMenu = menu;
        // 菜单加载
        getMenuInflater().inflate(R.menu.track_menu, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean retVal = true;
        // Handle item selection
        switch (item.getItemId()) 
        {
            case R.id.trackQuery:
            {
                doQuery();
                break;
            }
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }
    
    /** Trigged by query menu item  */
    private void doQuery()
    {
        // Acts only on the track tab; otherwise the item does nothing but still reports the
        // selection as handled.
        if(mTabInex == 0)
        {
            List<Fragment> fragments= getSupportFragmentManager().getFragments();
            XTrackFragment fg =(XTrackFragment)fragments.get(mTabInex);
            fg.showQuery();
        }
	}
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the monitor registered by XSMSService.
        if(mService != null){
           mService.unregisterMonitor();
        }
    }
}
