/*
 * Presents a grid of actions for the active watch and routes each tap by the item's drawable id. A
 * tap can send a text command through XSMSService, open a dialog or prompt, start the map or a
 * phone call, or fetch the watch's user list over HTTP. onCreate creates the service, onCreateView
 * builds the grid, and onDestroy unregisters the service's monitor. The icon id is handed to each
 * dialog and returned in its message, and four Handlers turn those callbacks into command strings
 * or, for the user list, into text shown in mUserDialog.
 */
package com.zalrano.mani.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.activities.XMapActivity;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XCallPrompt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XInteractFragment extends Fragment 
{
	private XSMSService     mService = null;
	private List<XChatItem> mItems;
	private GridView        mGridView;
	private XChatAdapter    mAdapter;
	/**
	 * Set when the user-list dialog opens and cleared when mManiHandler receives what -1.
	 * showResult skips updating while it is null.
	 */
	private XUserDialog		mUserDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = new XSMSService(getActivity());		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_interact, container, false);
		mGridView = (GridView) root.findViewById(R.id.gridChat);
		// A transparent selector hides the grid's default press highlight; the shake animation in
		// XGridItemHdlr serves as tap feedback instead.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		initGridView();
		mGridView.setOnItemClickListener(new XGridItemHdlr());
		return root;
	}

	private void initGridView() 
	{
		// The third argument is the item's action string. Only the find and network items reach
		// the default branch of clickGridItem, where that string is sent as written. The other
		// items are handled by their icon, and their commands are built in the handlers below,
		// which is why dial and user can carry empty strings.
		mItems = new ArrayList<XChatItem>();
		
		mItems.add(new XChatItem(R.drawable.btn_chat_monitor, "倾听", "QT#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_call, "呼唤", "HH#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_location, "在哪儿", "DW#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_find, "找手表", "ZSB#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_net, "遥控同步", "LW#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_vibrate, "挠一挠", "NYN#%1#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_ring, "呱呱叫", "GGJ#%1#"));
		mItems.add(new XChatItem(R.drawable.btn_chat_dial, "打电话", ""));
		mItems.add(new XChatItem(R.drawable.btn_chat_user, "手表用户", ""));
		
		mAdapter = new XChatAdapter(getActivity(), mItems);
		mGridView.setAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the service created in onCreate.
		mService.unregisterMonitor();
	}
	
	private class XGridItemHdlr implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.grid_shake);
			parent.postInvalidate();
			view.startAnimation(shake);
			// The animation starts before the action runs; clickGridItem may open a dialog or a
			// new activity.
			clickGridItem(position);
		}		
	}
	
	private void clickGridItem(int position) 
	{
		// Branches compare drawable ids, so reordering mItems does not change behaviour, but
		// changing an item's icon does.
		XChatItem item = mItems.get(position);
		int icon = item.getmIcon();
		if (icon == R.drawable.btn_chat_location) 
		{
			Intent intent = new Intent();
			intent.setClass(getActivity(), XMapActivity.class);
			startActivity(intent);
		} 
		else if (icon == R.drawable.btn_chat_vibrate || icon == R.drawable.btn_chat_ring)
		{
			// The icon id doubles as the what code, which mIconHandler uses to choose between the
			// NYN and GGJ commands.
			XIconDialog dialog = new XIconDialog(getActivity(), mIconHandler, icon);
			dialog.display();
		} 
		else if (icon == R.drawable.btn_chat_monitor)
		{
			XCallPrompt prompt = new XCallPrompt(getActivity());
			prompt.displayPrompt(mCallHandler, icon, "倾听提示", "发送倾听短信,等待手表呼叫,接通后开始倾听!");
		} 
		else if (icon == R.drawable.btn_chat_call) 
		{
			XCallPrompt prompt = new XCallPrompt(getActivity());
			prompt.displayPrompt(mCallHandler, icon, "呼唤提示", "发送呼唤短信,等待手表呼叫,来电接听即可!");
		} 
		else if (icon == R.drawable.btn_chat_flight) 
		{
			XFlight flight = new XFlight(getActivity(), mFlightHandler, icon);
			flight.display();
		} 
		else if (icon == R.drawable.btn_chat_dial)
		{
			XManiMgr mgr = XManiMgr.getInstance();
			XManiMgr.XMani mani = mgr.getActiveMani();
			// The call starts only when the active watch has a non-empty number. Otherwise a toast
			// is shown and nothing is dialled.
			if (mani != null && mani.tel != null && !mani.tel.isEmpty()) {
				Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mani.tel));
				startActivity(intentPhone);
			} else {
				Toast.makeText(getActivity(), "当前手表号码为空", Toast.LENGTH_SHORT).show();
			}
		}
		else if (icon == R.drawable.btn_chat_user)
		{
			getAllUser();
		}
		else
		{
			mService.sendInterAction(item.getAction(), null);
		}
	}
	
	/**
	 * Does nothing without an active watch. The dialog opens before the request is sent, so it is
	 * already showing when mManiHandler delivers the result. The request carries the watch's
	 * serial number with infoindex 1.
	 */
	private void getAllUser()
	{
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani != null) {
			mUserDialog = new XUserDialog(getActivity(), mManiHandler);
			mUserDialog.Display();
			
			try {
				JSONObject obj = new JSONObject();
				obj.put("username", "0");
				obj.put("serieno", mani.sn);
				obj.put("infoindex", 1);
				XHttpMgr httpMgr = XHttpMgr.getInstance(getActivity());
				httpMgr.doAction(XHttpMgr.XACTION_DOWNLOAD, obj, mManiHandler, mani.sn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Wraps the value code from XIconDialog in a command. For example, vibrate with value "A03"
     * becomes "NYN#A03#". Any other what code sends nothing.
     */
    Handler mIconHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	String action = msg.obj.toString();
        	String strAction = null;
        	if (msg.what == R.drawable.btn_chat_vibrate) {
        		strAction = "NYN#" + action + "#";
        	} else if (msg.what == R.drawable.btn_chat_ring) {
        		strAction = "GGJ#" + action + "#";
        	} else {
        		return;
        	}
        	mService.sendInterAction(strAction, null);
        }
    };
    
    /**
     * Reads arg1 rather than what. Monitor sends "JT#" instead of the item's own "QT#", and call
     * sends "HH#". Any other code is ignored.
     */
    Handler mCallHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	String strAction = null;
        	if (msg.arg1 == R.drawable.btn_chat_monitor) {
        		strAction = "JT#";
        	} else if (msg.arg1 == R.drawable.btn_chat_call) {
        		strAction = "HH#";
        	} else {
        		return;
        	}
        	mService.sendInterAction(strAction, null);
        }
    };

    Handler mFlightHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	String strAction = null;
        	// arg1 equal to 1 sends "GJ#10#"; any other value sends "GJ#".
        	if (msg.arg1 == 1) {
        		strAction = "GJ#10#";
        	} else {
        		strAction = "GJ#";
        	}
        	mService.sendInterAction(strAction, null);
        }
    };

    Handler mManiHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
			// what -1 only drops the dialog reference. XOK parses the reply, and any other code
			// shows the failure text.
			if (msg.what == -1) {
				mUserDialog = null;
			} else if (msg.what == XHttpMgr.XOK) {
				String result = msg.obj.toString();
				try {
					String users = "";
					JSONObject obj = new JSONObject(result);
					// Only downloadResult 5 counts as success. Names are joined with CRLF and
					// empty names are skipped, so ["a","","b"] becomes "a\r\nb". Any parse error
					// falls through to the failure text.
					if (obj.getInt("downloadResult") == 5) {
						JSONArray array = obj.getJSONArray("username");
						for (int i = 0; i < array.length(); ++i) {
							String user = array.getString(i);
							if (user != null && !user.isEmpty()) {
								users += user;
								if (i != array.length() - 1) {
									users += "\r\n";
								}
							}
						}
						showResult(users);
					} else {
						showResult(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showResult(null);
				}
			} else {
				showResult(null);
			}
        }
    };
    
    /**
     * A null result is replaced by the failure message. Nothing is shown once the dialog reference
     * has been cleared.
     */
    private void showResult(String users) 
    {
    	if (users == null) {
    		users = "获取手表用户失败";
    	}
    	if (mUserDialog != null) {
    		mUserDialog.updateResult(users);
    	}
    }
}
