/*
 * Collects a user name and password, sends them as a login request and, on success, stores the
 * credentials and opens the main screen. Before logging in, the login button asks any running
 * XMainActivity to clear its watch data and reload later. doLogin then validates the input and
 * hands a JSON request to XHttpMgr, with mHandler as the reply target. mHandler passes the reply
 * to loginOK or loginFail on the main thread. loginOK saves name, password and auto-login to the
 * application data, replaces any existing main activity with a new one and closes this screen.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XUtils;

import org.json.JSONObject;

public class XLoginActivity extends Activity
{
	private EditText mName;
	private EditText mPassword;
	private CheckBox mAutoLogin;
	private Button mLogin;
	private TextView mResetPassword;
	private TextView mRegister;
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLogin: {
				// INSTANCE is null when no main screen has been created; otherwise that screen's
				// watch list is cleared now and a sync is flagged for its next resume.
				if (XMainActivity.INSTANCE != null) {
					XMainActivity.INSTANCE.setForceUpdate();
				}
				doLogin();
				break;
			}
			case R.id.btnResetPassword: {
				Intent intent = new Intent();
				// Reset password keeps this screen on the back stack, while register below
				// finishes it.
				intent.setClass(XLoginActivity.this, XForgetPasswrodActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btnRegister: {
				Intent intent = new Intent();
				intent.setClass(XLoginActivity.this, XRegisterActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void init() {
		mName = (EditText)findViewById(R.id.userName);
		mPassword = (EditText)findViewById(R.id.userPassword);
		mAutoLogin = (CheckBox)findViewById(R.id.autoLogin);
		
		mLogin = (Button)findViewById(R.id.btnLogin);
		mLogin.setOnClickListener(mClickListener);
		
		mResetPassword = (TextView)findViewById(R.id.btnResetPassword);
		mResetPassword.setClickable(true);
		mResetPassword.setOnClickListener(mClickListener);
		
		mRegister = (TextView)findViewById(R.id.btnRegister);
		mRegister.setClickable(true);
		mRegister.setOnClickListener(mClickListener);
		
		// Prefills the last saved name and auto-login choice; the password field is not filled.
		XManiApplication.XAppData data = XManiApplication.getAppData();
		mName.setText(data.name);
		mAutoLogin.setChecked(data.autoLogin);
	}
	
	private void doLogin() {
		//隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard using the window token of the currently focused view before any
		// result is shown.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// XUtils.isInputValid checks the name with bounds 3 and 15 and the password with 6 and 12;
		// only the first failing field is reported, and nothing is sent.
		if (!XUtils.isInputValid(mName, 3, 15)) {
			Toast.makeText(this, getString(R.string.nameError), Toast.LENGTH_SHORT).show();
		} 
		else if (!XUtils.isInputValid(mPassword, 6, 12)) {
			Toast.makeText(this, getString(R.string.passwordError), Toast.LENGTH_SHORT).show();
		}
		else {
			try {
				JSONObject obj = new JSONObject();
				// Both fields are trimmed the same way loginOK trims them when storing, so the
				// saved values match what was sent.
				obj.put("username", mName.getText().toString().trim());
				obj.put("password", mPassword.getText().toString().trim());
				obj.put("autologin", mAutoLogin.isChecked());
				
				XHttpMgr mgr = XHttpMgr.getInstance(this);
				// The request is asynchronous; its outcome arrives later in mHandler, not from
				// this call.
				mgr.doAction(XHttpMgr.XACTION_LOGIN, obj, mHandler, null);
			}
			catch (Exception e) {
				// A failure while building or sending the request shows the exception text.
				Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}
	
	Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// XOK only means the request completed; the body goes to loginOK, which still checks
			// the server's verdict. Any other code shows msg.obj as the message.
			if (msg.what == XHttpMgr.XOK) {
				loginOK(msg.obj.toString());
			}
			else {	
				loginFail(msg.obj.toString());
			}
        } 
   };
	
	private void loginOK(String result) {
		// Stays false for a null or empty body, unparsable JSON or a missing loginResult key, and
		// every one of these is reported as a wrong user name or password.
		boolean bOK = false;
		try {
			if (result != null && !result.isEmpty())
			{
				JSONObject jsonObj = new JSONObject(result);
		        bOK = jsonObj.getBoolean("loginResult");
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
		
		if (!bOK) {
			Toast.makeText(this, "用户名或者密码错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		XManiApplication.XAppData data = XManiApplication.getAppData();
		data.name = mName.getText().toString().trim();
		data.psw = mPassword.getText().toString().trim();
		data.autoLogin = mAutoLogin.isChecked();
		// Marks that a login has succeeded; saveValues then persists all four fields.
		data.first = false;
        XManiApplication.saveValues();
        
        // An older main screen is finished and a new one started in its place, after which this
        // screen closes.
        if (XMainActivity.INSTANCE != null) {
        	XMainActivity.INSTANCE.finish();
        }
                
        Intent intent = new Intent();
		intent.setClass(this, XMainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void loginFail(String result) {
		// Shows the text of a non-OK reply as it is.
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
	}
}
