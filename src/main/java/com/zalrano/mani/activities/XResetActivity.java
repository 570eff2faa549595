/*
 * Changes the saved user's password. The name field is filled from saved data and locked, and the
 * saved auto-login flag is sent with the request. Both password fields must pass the length check
 * and match. The request then goes through the register action with type 0, and a validateResult
 * of 1 stores the new password and closes the screen.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XUtils;

import org.json.JSONObject;

public class XResetActivity extends Activity {

	private Button mCommit;
	private EditText mName;
	private EditText mPassword;
	private EditText mPassword2;
	private boolean mAuto = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);
		init();
	}
	
	private void init() {
		XManiApplication.XAppData data = XManiApplication.getAppData();
		// Taken from saved data, not from a checkbox, so a reset keeps the existing auto-login
		// choice.
		mAuto = data.autoLogin;
		mName = (EditText) findViewById(R.id.userName);
		// Locked so that the request always names the saved account.
		mName.setEnabled(false);
		mName.setText(data.name);
		mPassword = (EditText) findViewById(R.id.userPassword);
		mPassword2 = (EditText) findViewById(R.id.userPassword2);
		mCommit = (Button) findViewById(R.id.btnCommit);
		mCommit.setOnClickListener(mClickListener);
	}
	
	private void doCommit() {
		if (!XUtils.isInputValid(mPassword, 6, 12)) {
			Toast.makeText(XResetActivity.this, getString(R.string.passwordLengthError), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!XUtils.isInputValid(mPassword2, 6, 12)) {
			Toast.makeText(XResetActivity.this, getString(R.string.passwordLengthError), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String strPassword = mPassword.getText().toString().trim();
		String strPassword2 = mPassword2.getText().toString().trim();
		if (!strPassword.equals(strPassword2)) {
			Toast.makeText(XResetActivity.this, getString(R.string.passwordNotSame), Toast.LENGTH_SHORT).show();
			XUtils.setFocus(mPassword2);
			return;
		}

		doAction();
	}
	
	private void doAction() {
		try {
			JSONObject obj = new JSONObject();
			// Type 0 marks a password change; registration sends 1.
			obj.put("register_type", 0);
			obj.put("username", mName.getText().toString().trim());
			obj.put("password", mPassword.getText().toString().trim());
			obj.put("autologin", mAuto);
			XHttpMgr instance = XHttpMgr.getInstance(XResetActivity.this);
			instance.doAction(XHttpMgr.XACTION_REGISTER, obj, mResetHandler, null);
		} catch (Exception e) {
			Toast.makeText(XResetActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nId = v.getId(); 
			switch (nId) {
			case R.id.btnCommit:
				doCommit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 修改请求成功返回后的处理
	 */
	private void resetOK(String result) {
		// A reply that fails to parse leaves 0, so it is reported as an unknown user.
		int nResult = 0;
		try {
			JSONObject obj = new JSONObject(result);
			nResult = obj.getInt("validateResult");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (nResult == 1) {
			// the saved password is the one auto-login sends next time
			XManiApplication.getAppData().psw = mPassword.getText().toString().trim();
			XManiApplication.saveValues();
			finish();
			Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Toast.makeText(this, "用户不存在", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 修改请求失败提示
	 */
	private void resetFail(String result) {
		// The server's message is ignored here; a fixed toast is shown instead.
		Toast.makeText(this, "密码修改失败", Toast.LENGTH_SHORT).show();
	}

	Handler mResetHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == XHttpMgr.XOK) {
				resetOK(msg.obj.toString());
			} else {
				resetFail(msg.obj.toString());
			}
		}
	};
	
}
