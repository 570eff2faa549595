/*
 * Sends command text messages to the bound watch and reports send results. A caller picks one of
 * two entry points, which store the number, content and reply handler in fields. It then either
 * sends at once or shows a confirmation prompt whose reply on mHandler triggers the send later.
 * The constructor registers a broadcast receiver for the send and delivery actions, and the owner
 * must call unregisterMonitor to release it. Only a successful send result is passed on, as a
 * message with what 1 to the caller's handler.
 */
package com.zalrano.mani.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.utils.XConfirmPrompt;
import com.zalrano.mani.utils.XUtils;

import java.util.ArrayList;

public class XSMSService {

	public final static String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	public final static String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	
	public final static String SMS_FLAG = "**#MANI#";
	
	private String mSMSContent;
	
	/**
	 * Delivery broadcasts also reach this receiver but fail the action check, so only send results
	 * produce toasts.
	 */
	private BroadcastReceiver smsMonitor = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equalsIgnoreCase(SMS_SEND_ACTIOIN)){
				int rcode = getResultCode();
				switch (rcode) {
				case Activity.RESULT_OK:
					Toast.makeText(mContext, "短信发送成功", Toast.LENGTH_SHORT).show();
					if (mResponseHandler != null){
						Message msg = mResponseHandler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					}
					break;
				default:
					Toast.makeText(mContext, "发送失败" , Toast.LENGTH_SHORT).show();	
					break;
				}
			}
		}
	};
	
	private Context mContext;
	private String mNumber;
	private Handler mResponseHandler;
	
	public XSMSService(Context context){
		mContext = context;
		registerMonitor();
	}

	private void registerMonitor(){
		IntentFilter sentFilter = new IntentFilter(SMS_SEND_ACTIOIN);  
		mContext.registerReceiver(smsMonitor, sentFilter); 
		
		IntentFilter deliveredFilter = new IntentFilter(SMS_DELIVERED_ACTION); 
		mContext.registerReceiver(smsMonitor, deliveredFilter);
	}
		
	public void unregisterMonitor(){
		// unregisterReceiver drops every filter registered for this receiver, so one call undoes
		// both registrations.
		mContext.unregisterReceiver(smsMonitor);
	}
	
	public void doSend()
	{
		SmsManager sms = SmsManager.getDefault();
		
		Intent sIntent = new Intent(SMS_SEND_ACTIOIN);
		PendingIntent spi = PendingIntent.getBroadcast(mContext, 0, sIntent, 0);
		
		Intent dIntent = new Intent(SMS_DELIVERED_ACTION);
		PendingIntent dpi = PendingIntent.getBroadcast(mContext, 0, dIntent, 0);
		
		// Content over 70 characters is split by divideMessage and each part is sent with the same
		// pending intents, so the receiver can report once per part.
		if (mSMSContent.length() > 70){
			ArrayList<String> msgs = sms.divideMessage(mSMSContent);
			for(String msg: msgs){
				sms.sendTextMessage(mNumber, null, msg, spi, dpi);
			}
		}
		else{
			sms.sendTextMessage(mNumber, null, mSMSContent, spi, dpi);
		}
	}
	
	/**
	 * Keeps only the characters at the 1-based positions in validation; for the 32-character code
	 * 0123456789abcdefghijklmnopqrstuv this yields 357acehjloqs, while codes shorter than 32 come
	 * back unchanged.
	 */
	private String splitSN(String sn){
		int[] validation = {4, 6, 8, 11, 13, 15, 18, 20, 22, 25, 27, 29};
		
		String nsn = "";
		if (sn.length() < 32 ) return sn;
		
		for(int i : validation){
			nsn = nsn + sn.charAt(i-1);
		}
		
		return nsn;
	}
	
	public void sendInterAction(String strAction, Handler handler){
		
		if ((strAction == null) || (strAction.isEmpty())){
			return;
		}
		
		if (XUtils.isInFlight()){
			Toast.makeText(mContext, "手表当前处于飞行模式,功能无效", Toast.LENGTH_SHORT).show();
			return;
		}
		
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani == null){
			Toast.makeText(mContext, "操作失败, 无绑定手表", Toast.LENGTH_SHORT).show();
			return;
		}

		if ((mani.tel == null) || (mani.tel.isEmpty())){
			Toast.makeText(mContext, "操作失败, 手表无电话号码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if ((mani.sn == null) || (mani.sn.isEmpty())){
			Toast.makeText(mContext, "操作失败, 手表无正确的识别码", Toast.LENGTH_SHORT).show();
			return;
		}

		// These fields are read by doSend, possibly later from mHandler, so a second call before
		// the prompt is answered overwrites what the first would send.
		mNumber = mani.tel;
		mResponseHandler = handler;
		mSMSContent = SMS_FLAG + splitSN(mani.sn) + "#" + strAction;
					
		XManiApplication.XAppData data = XManiApplication.getAppData();
		if (data.smsFlag){
			doSend();
		}else{
			XConfirmPrompt prompt = new XConfirmPrompt(mContext);
			prompt.displayPrompt(mHandler, "使用该功能将产生短信费用,是否继续?\n\n注：短信费用由运营商收取", true);
		}
	}
	
	public void sendIndentify(String number, Handler handler){
		if ((number == null) || (number.isEmpty())){
			return;
		}
		
		mNumber = number;
		mResponseHandler = handler;
		mSMSContent = SMS_FLAG + "SBM" + "#";
					
		XManiApplication.XAppData data = XManiApplication.getAppData();
		if (data.smsFlag){
			doSend();
		}else{
			XConfirmPrompt prompt = new XConfirmPrompt(mContext);
			prompt.displayPrompt(mHandler, "发送短信，获取手表识别码！\n\n注：短信费用由运营商收取", false);
		}	
	}
	
	/**
	 * Passed to the confirmation prompt; a reply with what 1 performs the deferred send with
	 * whatever the fields hold at that moment.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == 1){
				XSMSService.this.doSend();
			}
		}
	};
}
