/*
 * Shows a two-option list dialog whose title depends on the request code and reports the picked
 * option to the caller's Handler as a Message. The message carries the request code in `what` and
 * a 1-based option in `arg1`. Cancelling sends nothing.
 */
package com.zalrano.mani.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.zalrano.mani.R;

public class XCallSelector {
	private Handler mHandler;
	private int mWhat;
	private Context mCntx;
    public XCallSelector(Context cntx, Handler handler,int what){
        mCntx = cntx;
        mHandler = handler;
        mWhat = what;
    }

    /**
     * Shifts the zero-based list index to 1-based: "等待手表呼叫" (index 0) arrives as arg1 = 1 and
     * "主动呼叫" (index 1) as arg1 = 2. No message is sent when the handler is null.
     */
    private void doFinish(int option){
        if(mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = mWhat;
            msg.arg1 = option +1;
            msg.sendToTarget();
        }

    }

    public void displaySelector(){

        String title = "监听方式";
        // The request code also picks the title, so the code passed in must be the drawable id
        // itself for the "呼叫方式" title to show.
        if( mWhat == R.drawable.btn_chat_call) {
            title = "呼叫方式";
        }
        final CharSequence[] items = { "等待手表呼叫","主动呼叫" };
        new AlertDialog.Builder(mCntx).setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doFinish(which);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog and posts nothing to the handler.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
            }
        }
