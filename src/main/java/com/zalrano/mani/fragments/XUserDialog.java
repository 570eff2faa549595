/*
 * Shows a waiting dialog while watch users are fetched and lets the caller cancel it or show the
 * final result in it.
 */
package com.zalrano.mani.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class XUserDialog {

	private Context mCntx;
	private Handler mHandler;
	
	private AlertDialog.Builder mBuilder;
	private AlertDialog mDialog;
	
	public XUserDialog(Context cntx, Handler hdlr){
		mCntx = cntx;
		mHandler = hdlr;
	}
	
	public void Display(){
		mBuilder = new AlertDialog.Builder(mCntx);
		mBuilder.setTitle("手表用户");

		mBuilder.setMessage("正在获取手表用户, 请稍后...");
		mBuilder.setPositiveButton("取消", mClickListener);
		
		// Each call to Display builds a new dialog, and updateResult only reaches the latest one.
		mDialog = mBuilder.create();
		mDialog.show();
	}
	
	/**
	 * Serves the dialog's only button, which posts what -1 before dismissing even after
	 * updateResult relabels it, so the handler cannot tell cancel from confirm.
	 */
	DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.what = -1;
				msg.sendToTarget();
			}
			
			dialog.dismiss();
		}
	};
	
	public void updateResult(String message){
		// Has no effect if called before Display. Otherwise it turns the cancel button into a
		// confirm button on the same, already shown dialog.
		if (mDialog != null){
			mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确定");
			mDialog.setMessage(message);
		}
	}
}
