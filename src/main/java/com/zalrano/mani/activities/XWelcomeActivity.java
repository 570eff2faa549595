/*
 * Splash screen that, once the network is available, waits two seconds, runs a silent update check
 * and then routes the user. A first launch goes to the guide, saved auto-login tries a server
 * login, and otherwise the login screen opens. The check starts from onResume, so it runs again
 * each time the activity returns to the foreground, and any pending timer is cancelled first. Each
 * route finishes this activity.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.zalrano.mani.R;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XUtils;

import org.json.JSONObject;

public class XWelcomeActivity extends Activity {
	
	CountDownTimer	mcdt = null;
	
	/**
	 * Handles the login reply and goes to XMainActivity only when the status is XOK and the JSON
	 * field loginResult is true. A null obj or bad JSON leaves bOK false and leads to the login
	 * screen.
	 */
	Handler	mHandler = new Handler(){  
        public void handleMessage(Message msg) {   
        	boolean bOK = false;
        	try {
        		bOK = new JSONObject(msg.obj.toString()).getBoolean("loginResult");
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	if (msg.what==XHttpMgr.XOK && bOK) {
        		enterAdvert();
        	}
        	else {
        		enterLogin();
        	}
        }
    };
    
    /**
     * XUpdateMgr calls this through doFinish whenever no install starts; the message content is
     * ignored.
     */
    Handler	mVersionHandler = new Handler(){  
        public void handleMessage(Message msg) {   
       	 	doLogin();
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onResume() {
		super.onResume();
		doWork();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending timer so it cannot start the update check after the activity is
		// gone.
		if (mcdt!=null) {
			mcdt.cancel();
		}
	}
	
	private void startNetwork() {
		// Opens the general system settings; when the user returns, onResume runs doWork again.
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivity(intent);
	}
	
	private void alertNetwork() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.app_notify);
        builder.setMessage(R.string.network_query);
        builder.setPositiveButton(R.string.appOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	startNetwork();
            }
        });
        builder.setNegativeButton(R.string.appCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        });
        
        AlertDialog dlg = builder.create();
        dlg.show();
	}
	
	private void doLogin() {
		XManiApplication.XAppData data = XManiApplication.getAppData();
		// first is checked before autoLogin, so it wins when both are set.
		if (data.first) {
			enterGuide();
		}
		else if (data.autoLogin) {
			XHttpMgr mgr = XHttpMgr.getInstance(this);
			mgr.doAction(XHttpMgr.XACTION_LOGIN, null, mHandler, null);
		}
		else {
			enterLogin();
		}
	}
	
	private void enterGuide() {
		Intent intent = new Intent();
		intent.setClass(this, XGuideActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void enterLogin() {
		Intent intent = new Intent();
		intent.setClass(this, XLoginActivity.class);
		startActivity(intent);
		finish();		
	}
	
	private void enterAdvert() {
		Intent intent = new Intent();
		intent.setClass(this, XMainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void doWork() {
		if (!XUtils.isNetworkAvailable(this)) {
			alertNetwork();
		}
		else
		{
			if (mcdt != null) {
				mcdt.cancel();
			}
			// Only onFinish acts, after 2000 ms. Passing false for bConfirm means no 'no update'
			// dialog appears.
			mcdt = new CountDownTimer(2000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					
				}
				@Override
				public void onFinish() {
					/*
					 * Do update
					 */
					XUpdateMgr mgr = new XUpdateMgr(XWelcomeActivity.this, mVersionHandler, false);
					mgr.checkUpdate();
				}
			};
			mcdt.start();
		}
	}
}
