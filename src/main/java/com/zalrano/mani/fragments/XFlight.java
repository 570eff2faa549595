/*
 * Shows an on/off dialog with one checkbox and, on confirm, posts the checkbox state to the
 * caller's Handler using the caller's request code. Cancelling only closes the dialog without
 * posting anything.
 */
package com.zalrano.mani.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zalrano.mani.R;

public class XFlight {
    private Context mCntx;
    private Handler mHandler = null;
    private int mWhat;
    /**
     * Set by display and read by doSelect, so doSelect works only after display has inflated the
     * view.
     */
    private CheckBox mCheckBox;
    public XFlight(Context context, Handler handler, int what){
        mWhat = what;
        mCntx = context;
        mHandler = handler;
    }

    public void display(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
        builder.setTitle("飞行模式");
        View view = LayoutInflater.from(mCntx).inflate(R.layout.dialog_flight,   null);
        mCheckBox = (CheckBox)view.findViewById(R.id.autoPower);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSelect();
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

    private void doSelect() {
        if( mHandler != null ) {
            Message msg = mHandler.obtainMessage();
            msg.what = mWhat;
            // The checkbox state travels as 1 for checked and 0 for unchecked.
            msg.arg1 = (mCheckBox.isChecked() ? 1:0);
            msg.sendToTarget();
        }
    }
}
