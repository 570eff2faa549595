/*
 * Shows a confirmation dialog from the confirm_prompt layout with an optional remember checkbox.
 * displayPrompt inflates the view, resets the checkbox to unchecked and hides it unless asked. The
 * positive button calls doFinish, which first persists the choice to the shared application data
 * when the box is ticked and then posts a message with what 1. Cancelling changes nothing.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.activities.XManiApplication;

public class XConfirmPrompt {
	private Context mCntx = null;
	private Handler mHandler = null;
	private View mView;
	private CheckBox mRemeber;
	
	public XConfirmPrompt(Context cntx) {
		mCntx = cntx;
	}
	
	public void displayPrompt(Handler handler, String strPrompt, boolean bCheckVisible) {
		mHandler = handler;
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
		mView = LayoutInflater.from(mCntx).inflate(R.layout.confirm_prompt, null);
		TextView prompt = (TextView) mView.findViewById(R.id.promptString);
		prompt.setText(strPrompt);
		mRemeber = (CheckBox) mView.findViewById(R.id.rememberFlag);
		mRemeber.setChecked(false);
		// GONE rather than INVISIBLE, so the hidden checkbox takes no room. It also stays
		// unchecked, so doFinish then never saves the flag.
		mRemeber.setVisibility(bCheckVisible ? View.VISIBLE : View.GONE);
        builder.setTitle("提示");
		builder.setView(mView);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doFinish();
			}
			
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
			
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Reads the checkbox created by displayPrompt, so displayPrompt must run before this is
	 * called.
	 */
	public void doFinish() {
		if (mRemeber.isChecked()) {
			XManiApplication.XAppData data = XManiApplication.getAppData();
			data.smsFlag = true;
			XManiApplication.saveValues();
		}
		
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

}
