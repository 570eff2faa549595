/*
 * Shows an alert dialog whose field starts out holding the stored server address. The positive
 * button runs doFinish, which trims the input and, unless it is blank, stores it in the
 * application data and calls XManiApplication.saveValues; the negative button only closes the
 * dialog.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrano.mani.R;

/**
 * Server address dialog: one field holding the address (host:port) the requests go to; OK saves
 * a new one, OK on an empty field keeps the old one.
 */
public class XSvrAddrDialog {
	private Activity mCntx;
	private EditText mAddr;
	
	public XSvrAddrDialog(Activity cntx) {
		mCntx = cntx;
	}
	
	public void displayUI() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
		View view = LayoutInflater.from(mCntx).inflate(R.layout.svraddr_dialog, null);
		mAddr = (EditText) view.findViewById(R.id.svrAddr);
		mAddr.setText(XManiApplication.getAppData().svrAddr);
		builder.setTitle("服务器地址");
		builder.setView(view);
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
	
	private void doFinish() {
		// Trimming makes an entry of only spaces count as empty, so it gets the toast instead of
		// being stored.
		String addr = mAddr.getText().toString().trim();
		if (addr.isEmpty()) {
			Toast.makeText(mCntx, "请输入服务器地址!", Toast.LENGTH_SHORT).show();
			return;
		}
		// The field is assigned before saveValues is called, so the save sees the new address.
		XManiApplication.getAppData().svrAddr = addr;
		XManiApplication.saveValues();
	}
}
