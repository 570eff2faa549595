/*
 * Runs the app's main screen: a custom action bar, four swipeable tab pages with a sliding focus
 * bar, and a help panel that replaces the pages during a sync or when no watch is active. onCreate
 * wires the action bar, loads the watch list from XManiMgr and starts a sync through XMultiTask.
 * mTasksHandler then reselects the watch that was active before the sync and refreshes the pages.
 * A static INSTANCE lets other screens reach the running activity. Each resume requests the active
 * watch's battery and state, which feed the state popup, and Back must be pressed twice within two
 * seconds to leave.
 */
package com.zalrano.mani.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.fragments.XConfigFragment;
import com.zalrano.mani.fragments.XContactFragment;
import com.zalrano.mani.fragments.XInteractFragment;
import com.zalrano.mani.fragments.XMyFragment;
import com.zalrano.mani.fragments.XSMSService;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.http.XMultiTask;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class XMainActivity extends FragmentActivity {
	public static final int STATE_BATTERY = 0;
	public static final int STATE_FLIGHT = 1;
	public static final int STATE_SCHOOL = 2;
	public static final int STATE_DISTURB = 3;
	public static final int STATE_POWER = 4;
	
	/**
	 * Set in onCreate; the login screen uses it to flag a reload and to finish this activity
	 * before starting a new one.
	 */
	public static XMainActivity INSTANCE = null;
	
	private ViewPager mPageViewer = null;
	/**
	 * Set by setForceUpdate after the watch list is cleared; the next onResume runs a sync and
	 * resets it.
	 */
	private boolean mForceUpdate = false;
	private String mSyncActiveSN = null;	// the active watch before a sync, chosen again after it
	private TextView mTitle;
    private ImageView mBtnHome;
    private ImageView mBtnShop;
    private ImageView mBtnMani;
    private ImageView mBtnRefresh;
	private LinearLayout mPages;
	private LinearLayout mHelp;
	private ImageView mTabFocusDrawable;
	private XTabAdapter mTabAdapter;
	
	/**
	 * Tab view ids in pager order: the array position is the page index, and the array length sets
	 * both the page count and the focus bar width.
	 */
	int[] mTabs = new int[]{
		R.id.tabChat, R.id.tabConfig, R.id.tabContact, R.id.tabMy
    };
	/**
	 * Index of the selected tab, updated in onPageSelected before its slide animation ends.
	 */
	private int mCurrentPage = 0;
	
	private XStateWindow mStateWindow;
	private XManiWindow mManiWindow;
	
	/**
	 * Captured in instantiateItem, so it stays null until the config page has been created.
	 */
	private XConfigFragment mConfigFragment = null;
	
	/**
	 * Created in onCreate and unregistered in onDestroy.
	 */
	private XSMSService mService = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run before init, which sets text on the title view found in the custom action bar
		// layout.
		setupActionBar();
		init();
		
		INSTANCE = this;
		XManiMgr.getInstance().loadManis();
		
		mService = new XSMSService(this);
		
		initFragments();
		// The sync starts only after the pages exist; doLoading hides them until mTasksHandler
		// reports a result.
		doLoading();	
	}
		
	@SuppressLint("NewApi")
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// The custom layout spans the full bar width and supplies the title and the four
			// buttons, all of which share one click listener.
			View v = LayoutInflater.from(this).inflate(R.layout.actionbar_custom, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionBar.setCustomView(v, layout);	
			
			mTitle = (TextView)v.findViewById(R.id.title);
			mBtnHome = (ImageView)v.findViewById(R.id.btnHome);
			mBtnShop = (ImageView)v.findViewById(R.id.btnShop);
			mBtnRefresh = (ImageView)v.findViewById(R.id.btnRefresh);
			mBtnMani = (ImageView)v.findViewById(R.id.btnMani);
			
			mBtnHome.setOnClickListener(mActionBarClickListener);
			mBtnShop.setOnClickListener(mActionBarClickListener);
			mBtnRefresh.setOnClickListener(mActionBarClickListener);
			mBtnMani.setOnClickListener(mActionBarClickListener);
		}
	}
	
	private void init() {
		mPages = (LinearLayout)this.findViewById(R.id.pages);
		mHelp = (LinearLayout)this.findViewById(R.id.help);
		
		mTitle.setText(R.string.app_name);
	}
	
	/**
	 * This listener is also handed to XManiWindow, so besides the four action bar buttons it
	 * handles the watchAdd id.
	 */
	View.OnClickListener mActionBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnHome: {
				showWatchState(v);
				break;
			}
			case R.id.btnShop: {
				Uri uri = Uri.parse("http://shop.example");
				Intent home = new Intent(Intent.ACTION_VIEW,uri);
				XMainActivity.this.startActivity(home);
				break;
			}
			case R.id.btnRefresh: {
				// Refresh runs a full sync again and hides the pages until it completes.
				doLoading();
				break;
			}
			case R.id.btnMani: {
				showManiWindow(v);
				break;
			}
			case R.id.watchAdd: {
				addWatch();
				break;
			}
			}
		}
	};
	
	/**
	 * Does nothing without an active watch. The popup first shows cached battery and state; the
	 * reply to getManiState later refreshes it through downloadOK.
	 */
	private void showWatchState(View view) {
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani != null) {
			getManiState();
			mStateWindow = new XStateWindow(this);
			mStateWindow.showAsDropDown(view);
			mStateWindow.updateState();
		}
	}
	
	private void showManiWindow(View view) {
		mManiWindow = new XManiWindow(this);
		mManiWindow.setOnTitleClickListener(mActionBarClickListener);
		mManiWindow.showAsDropDown(view);
	}
	
	private void addWatch() {
		XManiMgr mgr = XManiMgr.getInstance();
        List<XManiMgr.XMani> manis = mgr.getManis();
        // Five or more bound watches block adding another: with four bound, the bind screen opens
        // for a fifth; with five, a dialog says at most five can be bound.
        if (manis.size() > 4) {
        	new AlertDialog.Builder(INSTANCE)
        	.setTitle("提示")
        	.setMessage("绑定的手表数不能超过5个")
        	.setPositiveButton("确定", null)
        	.show();
        }
        else {
			Intent intent = new Intent();
			intent.setClass(this, XBindActivity.class);
			intent.putExtra(XBindActivity.MANI_OPERATE, XBindActivity.MANI_ADD);
	    	startActivity(intent);
	    	// Closes the watch popup that delivered the click.
	    	mManiWindow.dismiss();
        }
	}
	
	private void doLoading() {
		mPages.setVisibility(View.GONE);
		mHelp.setVisibility(View.VISIBLE);
		// Remembers the active watch so it can be selected again once the sync ends.
		mSyncActiveSN = XManiMgr.getInstance().getActiveSN();
		// XMultiTask reports completion through mTasksHandler.
		XMultiTask tasks = new XMultiTask(this, mTasksHandler, "正在同步, 请稍候...");
		tasks.start();
	}
	
	 @SuppressWarnings("deprecation")
	public int getFocusWidth() {
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    float logicalDensity = metrics.density;
	    // A quarter of the screen width in dp, for example 1080 px at density 3 gives round(1080 /
	    // 12) = 90.
	    int dp = Math.round(metrics.widthPixels / (4 * logicalDensity));
	    return dp;
	}
	
	private void initFragments() {
		mPageViewer = (ViewPager)findViewById(R.id.tabPager);
		mPageViewer.setOnPageChangeListener(new TabChangeListener());
		for (int i = 0; i < mTabs.length; i++)
		{
			View view = findViewById(mTabs[i]);
			// Each listener keeps its tab index, so tapping tab i selects page i.
			view.setOnClickListener(new TabOnClickListener(i));
		}
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mTabFocusDrawable = (ImageView)findViewById(R.id.itemFocusDrawable);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				((int) (metrics.widthPixels * 0.25f + 0.5f)), LinearLayout.LayoutParams.WRAP_CONTENT);
		mTabFocusDrawable.setLayoutParams(params);
		
		FragmentManager mgr = getSupportFragmentManager();
		mTabAdapter = new XTabAdapter(mgr);
		mPageViewer.setAdapter(mTabAdapter);
		
		// Marks tab 0 as selected, because mCurrentPage starts at 0.
		setTabFocus();
	}
	
	/**
	 * Only toggles visibility: the pages when there is an active watch, the help panel when there
	 * is none.
	 */
	public void loadFragments() {
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani != null) {
			mPages.setVisibility(View.VISIBLE);
			mHelp.setVisibility(View.GONE);
		}
		else {
			mPages.setVisibility(View.GONE);
			mHelp.setVisibility(View.VISIBLE);
		}
	}
	
	public void setForceUpdate() {
		XManiMgr mgr = XManiMgr.getInstance();
		// The watch manager is cleared now, but the sync waits until onResume, when this activity
		// returns to the front.
		mgr.clearAll();
		mForceUpdate = true;
	}
	
	public class XTabAdapter extends FragmentPagerAdapter {
		public XTabAdapter(FragmentManager mgr) {
			super(mgr);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 3 match mTabs, and getCount limits requests to that range.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new XInteractFragment();
				break;
			case 1:
				// The page itself; instantiateItem keeps the reference that updateConfigFragment
				// refreshes, also for a page the fragment manager restored.
				fragment = new XConfigFragment();
				break;
			case 2:
				fragment = new XContactFragment();
				break;
			case 3:
				fragment = new XMyFragment();
				break;
			}
			return fragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// Position 1 is the config tab; the cast relies on getItem building an XConfigFragment
			// there.
			if (position == 1)
				mConfigFragment = (XConfigFragment) item;
			return item;
		}
		
		@Override
	    public long getItemId(int position){
			return super.getItemId(position);
	    }
		
		@Override
		public int getCount() {
			return mTabs.length;
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
        }
	}
	
	public class TabOnClickListener implements View.OnClickListener {
		private int mIndex = 0;
		
		public TabOnClickListener (int nIndex) {
			mIndex = nIndex;
		}
		
		@Override
		public void onClick(View v) {
			// Only moves the pager; the focus bar and tab selection follow through
			// TabChangeListener.
			mPageViewer.setCurrentItem(mIndex);
		}
	}
	
	/**
	 * Only the tab at mCurrentPage is selected; every other tab is cleared.
	 */
	private void setTabFocus() {
		for (int i = 0; i < mTabs.length; i++)
		{
			View view = findViewById(mTabs[i]);
	        if (i == mCurrentPage) {
	            view.setSelected(true);
	        }
	        else {
	        	view.setSelected(false);
	        }
		}
	}
	
	class TabAnimationListener implements Animation.AnimationListener {
		public TabAnimationListener() {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The tab selection changes only after the focus bar finishes sliding.
			setTabFocus();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	}
	
	public class TabChangeListener implements  ViewPager.OnPageChangeListener {
		private int mPageWidth = 0;
		
		public TabChangeListener() {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int nScreenWidth = dm.widthPixels;
			// Computed once from the screen width: 1080 px over 4 tabs gives 270 px per tab.
			mPageWidth = nScreenWidth / mTabs.length;
		}
		
		@Override
		public void onPageScrollStateChanged(int nPosition) {
		
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int nPosition) {
			// Offsets are measured from the bar's laid-out position: moving from page 0 to page 2
			// at 270 px slides it from 0 to 540.
			int nFromDeltaX = mCurrentPage * mPageWidth;
			int nToDeltaX = nPosition * mPageWidth;
			// Reselecting the current page starts no animation.
			if (nPosition != mCurrentPage) {
				Animation animation = new TranslateAnimation(nFromDeltaX, nToDeltaX, 0, 0);
	        	mCurrentPage = nPosition;
	        	// fillAfter keeps the bar at its end offset, and the next slide starts from that
	        	// offset, computed from the old mCurrentPage, so consecutive slides join without
	        	// jumps.
	        	animation.setFillAfter(true);     
	        	animation.setDuration(300);
	        	mTabFocusDrawable.startAnimation(animation);
	        	// At the end, setTabFocus runs with the already updated mCurrentPage.
	        	animation.setAnimationListener(new TabAnimationListener());
			}
		} 
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // A reload forced from the login screen syncs once, and then the flag is cleared.
        if (mForceUpdate) {
        	doLoading();
        	mForceUpdate = false;
        }
		
		updateTitle();
		
		// The active watch's state is requested on every resume.
		getManiState();
    }
	
	private void getManiState() {
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani != null) {
			try {
				XManiApplication.XAppData data = XManiApplication.getAppData();
				JSONObject obj = new JSONObject();
				obj.put("username", data.name);
				// The watch serial is also passed as the last argument to doAction; downloadOK
				// compares the Bundle's key string with the active serial.
				obj.put("serieno", mani.sn);
				obj.put("infoindex", 1);
				
				XHttpMgr httpMgr = XHttpMgr.getInstance(this);
				httpMgr.doAction(XHttpMgr.XACTION_DOWNLOAD, obj, mManiHandler, mani.sn);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	Handler mManiHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// Failed downloads are ignored, and the popup keeps its cached values.
			if (msg.what == XHttpMgr.XOK) {
				downloadOK(msg);
			}
        } 
   	};
   	
   	private void downloadOK(Message msg){
   		String result = msg.obj.toString();
   		// Bodies shorter than five characters count as no data; the length test also covers an
   		// empty body.
   		if (result == null || result.isEmpty() || result.length() < 5) {
   			return;
   		}
   		
   		Bundle data = msg.getData();
   		if (data == null)
   			return;
   		
		String sn = data.getString("key");
   		
   		try {
   			JSONObject jsonObj = new JSONObject(result);
   			int state = jsonObj.getInt("downloadResult");
   			// Only downloadResult 1 updates the watch; any other value leaves it unchanged.
   			if (state == 1) {
				String battery = jsonObj.getString("battery");
				String watchState = jsonObj.getString("state");
				XManiMgr mgr = XManiMgr.getInstance();
				XManiMgr.XMani mani = mgr.getActiveMani();
				// A reply for a watch that is no longer active is dropped; the serials are
				// compared case-insensitively.
				if (mani != null && mani.sn.equalsIgnoreCase(sn)) {
					mani.battery = battery;
					mani.state = watchState;
					// The popup is refreshed only if one has been created.
					if (mStateWindow != null) {
						mStateWindow.updateState();
					}
				}
   			}

   		} catch (Exception e) {
   			e.printStackTrace();
   		}
   	}
   	
   	/**
   	 * Called when the active watch changes; it refreshes the title and the config page.
   	 */
   	public void maniFocusChanged() {
   		updateTitle();
   		updateConfigFragment();
   	}
   	   	
   	public void updateTitle() {
   		XManiMgr mgr = XManiMgr.getInstance();
   		String strTitle = mgr.getActiveName();
   		// Falls back to the app name when getActiveName gives null or an empty string.
   		if (strTitle != null && !strTitle.isEmpty()) {
   			mTitle.setText(strTitle);
   		}
   		else {
   			mTitle.setText(R.string.app_name);
   		}
   	}
   	
   	public void updateConfigFragment() {
   		// First shows the pages or the help panel, then refreshes the config page if it has been
   		// created.
   		loadFragments();	//show/hidden
   		if (mConfigFragment != null) {
   			mConfigFragment.updateFragment();
   		}
   	}
   	
   	Handler mTasksHandler = new Handler() {
   		@Override
        public void handleMessage(Message msg) {
   			// On failure, the retry button reruns doLoading, so the pages stay hidden until a sync
   			// succeeds.
   			if (msg.what != XHttpMgr.XOK) {
   				AlertDialog.Builder builder = new AlertDialog.Builder(XMainActivity.this);  
   	            builder.setTitle(getString(R.string.app_name)); 
   	            builder.setMessage("同步失败, 请重新同步");   	   
   	            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
   	            	@Override
	                public void onClick(DialogInterface dialog, int which) {
   	            		dialog.dismiss(); 	            	
   	            		doLoading();
   	            	}
   	            	});
   	            builder.show();  
   			}
   			else {
   				// Reselects the watch that was active before the sync, then shows the pages and
   				// refreshes the config page.
   				XManiMgr.getInstance().setActiveMani(mSyncActiveSN);
   				updateConfigFragment();
   			}
   		}
	};
   	
	
	//double click to exit
	private static boolean isExit = false;
	/**
	 * Static flag and handler pair: isExit stays true for 2000 ms after the first Back press, and
	 * this handler's delayed message resets it.
	 */
	private static Handler mExitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
   	
   	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is always consumed here; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return(ret);
	}
   	
	private void exit() {
		// For example, a second press at 1.5 s finishes the activity; at 2.5 s the flag has
		// already reset, so the toast shows again.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
			mExitHandler.sendEmptyMessageDelayed(0, 2000);
		}
		else {
			finish();
		}
	}    
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the XSMSService created in onCreate.
		mService.unregisterMonitor();
	}    
}
