/*
 * Shows a confirmation dialog built from the call_prompt layout and reports only a positive
 * answer. displayPrompt stores the handler and id, and the positive button calls doFinish, which
 * posts a message with what 1 and the id in arg1. Cancelling sends nothing.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrano.mani.R;

public class XCallPrompt {
	
	private Context mCntx = null;
	private Handler mHandler = null;
	private View mView;
	private TextView mPrompt;
	/**
	 * Caller-chosen id echoed back in arg1, so one handler can tell several prompts apart.
	 */
	private int mid;
	
	public XCallPrompt(Context cntx) {
		mCntx = cntx;
	}
	
	public void displayPrompt(Handler handler, int id, String title, String prompt) {
		mHandler = handler;
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
		mView = LayoutInflater.from(mCntx).inflate(R.layout.call_prompt, null);
		mPrompt = (TextView) mView.findViewById(R.id.callPrompt);
		mPrompt.setText(prompt);
		mid = id;
		builder.setTitle(title);
		builder.setView(mView);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doFinish();
				dialog.dismiss();
			}
			
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
			
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Does nothing when no handler was given. A later displayPrompt replaces the handler and id
	 * used here.
	 */
	public void doFinish() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.arg1 = mid;
			msg.sendToTarget();
		}
	}	
}
