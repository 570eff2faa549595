/*
 * Builds a settings screen of six tappable rows that all share one click listener, which
 * dispatches on the tapped view's id. Two rows open activities, and one opens a web page through
 * an ACTION_VIEW intent. The other three hand off to a server-address dialog, an update check, or
 * an about dialog built here. The fragment keeps no state of its own beyond the listener.
 */
package com.zalrano.mani.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.activities.XLoginActivity;
import com.zalrano.mani.activities.XResetActivity;
import com.zalrano.mani.activities.XSvrAddrDialog;
import com.zalrano.mani.activities.XUpdateMgr;

public class XMyFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.fragment_my, container, false);

		LinearLayout ll1 = (LinearLayout) root.findViewById(R.id.relogin);
		LinearLayout ll2 = (LinearLayout) root.findViewById(R.id.wlan);
		LinearLayout ll3 = (LinearLayout) root.findViewById(R.id.resetPassword);
		LinearLayout ll4 = (LinearLayout) root.findViewById(R.id.checkUpdate);
		LinearLayout ll5 = (LinearLayout) root.findViewById(R.id.help);
		LinearLayout ll6 = (LinearLayout) root.findViewById(R.id.about);

		ll1.setOnClickListener(clickListener);
		ll2.setOnClickListener(clickListener);
		ll3.setOnClickListener(clickListener);
		ll4.setOnClickListener(clickListener);
		ll5.setOnClickListener(clickListener);
		ll6.setOnClickListener(clickListener);

		return root;
	}
	
	/**
	 * Initialized when the fragment is constructed, so it is already non-null when onCreateView
	 * attaches it to the rows; ids outside the six rows fall to the default branch and do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){

		public void onClick(View v) 
		{
			int vid = v.getId();
			// Created up front for the two activity cases; the help case replaces it with a view
			// intent, and the other cases leave it unused.
			Intent intent = new Intent();
			
			switch(vid){
			case R.id.relogin:
				intent.setClass(getActivity(), XLoginActivity.class);	
				startActivity(intent);
				break;
			case R.id.wlan:
				setServerAddr();
				break;
			case R.id.resetPassword:
				intent.setClass(getActivity(), XResetActivity.class);	
				startActivity(intent);
				break;
			case R.id.checkUpdate:
				doDetect();
				break;
			case R.id.help:
				Uri uri = Uri.parse("http://cdn.echuandan.com/12rhy7");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case R.id.about:
				displayAbout();
				break;
			default:
				break;
			}
		}		
	};
	
	private void displayAbout(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("关于");
		
		String strInfo = "当前版本: ";	//获取当前设备上的版本号
		try{
            // If the package lookup throws, the exception is printed and the dialog shows the
            // label with no version after it.
            PackageInfo info = this.getActivity().getPackageManager().getPackageInfo("com.zalrano.mani", 0);
            strInfo += info.versionName;
		}catch(Exception e)	{ e.printStackTrace(); }
		
				
		// Inflated with a null parent because the dialog, not a view group, hosts it.
		View abtView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tip, null);
		TextView tipMessage = (TextView) abtView.findViewById(R.id.tipMessage);
		tipMessage.setText(strInfo);
		builder.setView(abtView);

		
		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

		builder.create().show();
	}
	
	private void setServerAddr(){
		XSvrAddrDialog svrAddrDialog = new XSvrAddrDialog(getActivity());
		svrAddrDialog.displayUI();
	}
	
	private void doDetect()	{
		XUpdateMgr mgr = new XUpdateMgr(getActivity(), null, true);
		mgr.checkUpdate();
	}
}
