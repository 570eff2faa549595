/*
 * Registers a new account from a name and two password fields. Input checks run in order, and the
 * first failure shows a toast and stops. A successful register saves the credentials and then
 * sends a login; a successful login opens the main screen. Both server replies come back through
 * Handlers that split on XHttpMgr.XOK.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XUtils;

import org.json.JSONObject;

public class XRegisterActivity extends Activity {

	private Button mRegister;
	private EditText mName;
	private EditText mPassword;
	private EditText mPassword2;
	private CheckBox mAutoLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
	}
	
	private void init() {
		mName = (EditText) findViewById(R.id.userName);
		mPassword = (EditText) findViewById(R.id.userPassword);
		mPassword2 = (EditText) findViewById(R.id.userPassword2);
		mRegister = (Button) findViewById(R.id.btnRegister);
		mRegister.setOnClickListener(mClickListener);
		mAutoLogin = (CheckBox) findViewById(R.id.autoLogin);
		mAutoLogin.setChecked(true);
	}
	
	private void doRegister() {
		// Name bounds are 3 and 15 and password bounds are 6 and 12, as passed to
		// XUtils.isInputValid.
		if (!XUtils.isInputValid(mName, 3, 15)) {
			Toast.makeText(XRegisterActivity.this, getString(R.string.nameLengthError), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!XUtils.isInputValid(mPassword, 6, 12)) {
			Toast.makeText(XRegisterActivity.this, getString(R.string.passwordLengthError), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!XUtils.isInputValid(mPassword2, 6, 12)) {
			Toast.makeText(XRegisterActivity.this, getString(R.string.passwordLengthError), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String strPassword = mPassword.getText().toString().trim();
		String strPassword2 = mPassword2.getText().toString().trim();
		// The trimmed values are compared. On a mismatch only the second field is cleared and
		// focused.
		if (!strPassword.equals(strPassword2)) {
			mPassword2.setText("");
			XUtils.setFocus(mPassword2);
			Toast.makeText(XRegisterActivity.this, getString(R.string.passwordNotSame), Toast.LENGTH_SHORT).show();
			return;
		}
		
		doAction();
	}
	
	private void doAction() {
		try {
			JSONObject obj = new JSONObject();
			// Register type 1 here; the reset screen sends type 0 through the same register
			// action.
			obj.put("register_type", 1);
			obj.put("username", mName.getText().toString().trim());
			obj.put("password", mPassword.getText().toString().trim());
			obj.put("autologin", mAutoLogin.isChecked());
			XHttpMgr instance = XHttpMgr.getInstance(XRegisterActivity.this);
			instance.doAction(XHttpMgr.XACTION_REGISTER, obj, mRegisterHandler, null);
		} catch (Exception e) {
			Toast.makeText(XRegisterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int nId = v.getId(); 
			switch (nId) {
			case R.id.btnRegister:
				doRegister();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 注册请求成功返回后的处理
	 */
	private void registerOK(String result) {
		int nResult = 0;
		try {
			JSONObject obj = new JSONObject(result);
			nResult = obj.getInt("validateResult");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A reply that fails to parse leaves nResult at 0, so it shows the "user exists" toast as
		// well.
		if (nResult == 1) {
			
			XManiApplication.XAppData data = XManiApplication.getAppData();
			data.name = mName.getText().toString().trim();
			data.psw = mPassword.getText().toString().trim();
			data.autoLogin = mAutoLogin.isChecked();
			// The credentials are saved before the login request, which is sent with no JSON body.
			data.first = false;
			XManiApplication.saveValues();
			
			XHttpMgr instance = XHttpMgr.getInstance(this);
			instance.doAction(XHttpMgr.XACTION_LOGIN, null, mLoginHandler, null);
			return;
		}
		
		// Any validateResult other than 1 is reported as a taken user name.
		Toast.makeText(this, "用户名已存在", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 注册请求失败提示
	 */
	private void registerFail(String result) {
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
	}

	Handler mRegisterHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == XHttpMgr.XOK) {
				registerOK(msg.obj.toString());
			} else {
				registerFail(msg.obj.toString());
			}
		}
	};

	Handler mLoginHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == XHttpMgr.XOK) {
				loginOK(msg.obj.toString());
			} else {
				loginFail(msg.obj.toString());
			}
		}
	};
	
	/**
	 * 登录请求成功返回后的处理
	 */
	private void loginOK(String result) {
		// A missing or unparsable loginResult leaves bOK false and shows the bad-credentials
		// toast.
		boolean bOK = false;
		try {
			JSONObject obj = new JSONObject(result);
			bOK = obj.getBoolean("loginResult");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!bOK) {
			Toast.makeText(this, "用户名或者密码错误", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.setClass(XRegisterActivity.this, XMainActivity.class);
			startActivity(intent);
			// finish() removes this screen, so Back from the main screen does not return here.
			finish();
		}
	}
	
	/**
	 * 登录请求失败提示
	 */
	private void loginFail(String result) {
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
	}

}
