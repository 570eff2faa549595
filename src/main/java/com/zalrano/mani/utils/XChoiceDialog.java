/*
 * Presents a single-choice list built from name/value pairs and reports the chosen pair's name
 * through a Handler. getChoice splits the pairs into parallel key and value lists and stores the
 * caller's context, handler, id and starting index in the one shared instance; showDialog then
 * lists the values. Tapping an item only records its index, and the positive button sends it
 * through doSelected. Each getChoice call overwrites the state left by the previous one.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.NameValuePair;

public class XChoiceDialog {
	
	private Context mCntx;
	private Handler mHandler;
	private int mID, mIndex;
	private List<String> mValues, mKeys;
	
	private static XChoiceDialog instance = new XChoiceDialog();
	
	private XChoiceDialog() {
		
	}
	
	public static XChoiceDialog getInstance() {
		return instance;
	}
	
	/**
	 * The message carries the caller's id as what, the index as arg1 and the key at that index as
	 * obj, so with keys [a, b] and index 1 the handler receives obj "b".
	 */
	private void doSelected() {
		Message msg = mHandler.obtainMessage();
		msg.what = mID;
		msg.arg1 = mIndex;
		msg.obj = mKeys.get(mIndex);
		mHandler.sendMessage(msg);
	}
	
	private void showDialog(String strTitle, String[] items, int nCheck) {
		new AlertDialog.Builder(mCntx)    
		.setIconAttribute(android.R.attr.alertDialogIcon)    
		.setTitle(strTitle)    
		.setSingleChoiceItems(
				items,    
		        nCheck,   
		        new DialogInterface.OnClickListener() {    
		            public void onClick(DialogInterface dialog, int whichButton){    
		                mIndex = whichButton;  
		            }    
		        })   
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {    
		        public void onClick(DialogInterface dialog, int whichButton){    
		        	doSelected();
		        }    
		    })    
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {    
		        public void onClick(DialogInterface dialog, int whichButton){      
		            
		        }    
		    })    
		.create()   
		.show();					
	}
	
	
	public void getChoice(List<NameValuePair> pairs, String strTitle, int id, int index, Context cntx, Handler hdlr) {
		mKeys = XUtils.getKeys(pairs);
		mValues = XUtils.getValues(pairs);
		mCntx = cntx;
		mHandler = hdlr;
		mIndex = index;
		mID = id;
		String[] items = mValues.toArray(new String[mValues.size()]);
		showDialog(strTitle, items, mIndex);
	}
	
	/**
	 * Works like the other overload, except that the starting index is the position
	 * XUtils.getIndex finds for key among the pairs.
	 */
	public void getChoice(List<NameValuePair> pairs, String strTitle, int id, String key, Context cntx, Handler hdlr) {
		mKeys = XUtils.getKeys(pairs);
		mValues = XUtils.getValues(pairs);
		mCntx = cntx;
		mIndex = XUtils.getIndex(key, pairs);
		mHandler = hdlr;
		mID = id;
		String[] items = mValues.toArray(new String[mValues.size()]);
		showDialog(strTitle, items, mIndex);
	}
}
