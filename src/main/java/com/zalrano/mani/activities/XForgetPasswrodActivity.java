/*
 * Resets a forgotten password in three steps. The commit button validates the five fields and
 * checks that both passwords match. doAction then runs an XMultiTask that reports to
 * mResetHandler, and on success verifyMani checks the typed serial against the watches that
 * XManiMgr holds. The reset itself is sent through XHttpMgr as a register action, and
 * mRegisterHandler passes the reply to resetOK or resetFail.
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
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.http.XMultiTask;
import com.zalrano.mani.utils.XUtils;

import java.util.List;

import org.json.JSONObject;

public class XForgetPasswrodActivity extends Activity {
    private EditText mName;
    private EditText mPassword;
    private EditText mPassword2;
    private EditText mSN;
    private EditText mTel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpassword);
        this.mName = (EditText) findViewById(R.id.userName);
        this.mSN = (EditText) findViewById(R.id.watchSN);
        this.mTel = (EditText) findViewById(R.id.watchNumber);
        this.mPassword = (EditText) findViewById(R.id.userPassword);
        this.mPassword2 = (EditText) findViewById(R.id.userPassword2);
        Button btn = (Button) findViewById(R.id.btnCommit);
        btn.setOnClickListener(this.mClickListener);
    }

    /**
     * Checks run in this order: name 3-15, serial 8-40, number 3-15, then both passwords 6-12.
     * Only the first failure is shown. Only the password mismatch moves focus, to the confirmation
     * field.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnCommit) {
                if (!XUtils.isInputValid(XForgetPasswrodActivity.this.mName, 3, 15)) {
                    Toast.makeText(XForgetPasswrodActivity.this, XForgetPasswrodActivity.this.getString(R.string.nameError), Toast.LENGTH_SHORT).show();
                } else if (!XUtils.isInputValid(XForgetPasswrodActivity.this.mSN, 8, 40)) {
                    Toast.makeText(XForgetPasswrodActivity.this, "手表串号错误", Toast.LENGTH_SHORT).show();
                } else if (!XUtils.isInputValid(XForgetPasswrodActivity.this.mTel, 3, 15)) {
                    Toast.makeText(XForgetPasswrodActivity.this, "手表号码错误", Toast.LENGTH_SHORT).show();
                } else if (!XUtils.isInputValid(XForgetPasswrodActivity.this.mPassword, 6, 12)) {
                    Toast.makeText(XForgetPasswrodActivity.this, XForgetPasswrodActivity.this.getString(R.string.passwordLengthError), Toast.LENGTH_SHORT).show();
                } else if (!XUtils.isInputValid(XForgetPasswrodActivity.this.mPassword2, 6, 12)) {
                    Toast.makeText(XForgetPasswrodActivity.this, XForgetPasswrodActivity.this.getString(R.string.passwordLengthError), Toast.LENGTH_SHORT).show();
                } else {
                    String strPassword = XForgetPasswrodActivity.this.mPassword.getText().toString().trim();
                    String strPassword2 = XForgetPasswrodActivity.this.mPassword2.getText().toString().trim();
                    if (!strPassword.equals(strPassword2)) {
                        Toast.makeText(XForgetPasswrodActivity.this, XForgetPasswrodActivity.this.getString(R.string.passwordNotSame), Toast.LENGTH_SHORT).show();
                        XUtils.setFocus(XForgetPasswrodActivity.this.mPassword2);
                        return;
                    }
                    XForgetPasswrodActivity.this.doAction();
                }
            }
        }
    };

    /**
     * XMultiTask gets this activity, the handler and a progress message. Its outcome arrives on
     * mResetHandler as XOK or another code.
     */
    private void doAction() {
        XMultiTask tasks = new XMultiTask(this, this.mResetHandler, "正在验证, 请稍候...");
        tasks.start();
    }

    Handler mResetHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what != XHttpMgr.XOK) {
                Toast.makeText(XForgetPasswrodActivity.this, "\u036c获取验证信息失败,请重试", Toast.LENGTH_SHORT).show();
            } else {
                XForgetPasswrodActivity.this.verifyMani();
            }
        }
    };

    /**
     * When XManiMgr holds any watches, the typed serial must equal one of them ignoring case; for
     * example, "abc12345" matches "ABC12345". With an empty list the reset proceeds without this
     * check.
     */
    private void verifyMani() {
        XManiMgr mgr = XManiMgr.getInstance();
        List<XManiMgr.XMani> manis = mgr.getManis();
        if (manis.size() >= 1) {
            String sn = this.mSN.getText().toString().trim();
            for (XManiMgr.XMani mani : manis) {
                if (mani.sn.equalsIgnoreCase(sn)) {
                    resetPassword();
                    return;
                }
            }
            Toast.makeText(this, "请确认输入的手表串号正确", Toast.LENGTH_LONG).show();
            return;
        }
        resetPassword();
    }

    /**
     * Sends register_type 0 with autologin true, together with the user name, new password, serial
     * and number, as an XACTION_REGISTER request. The reply is handled by mRegisterHandler. A
     * failure while building the JSON is shown as a toast.
     */
    private void resetPassword() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("register_type", 0);
            obj.put("username", this.mName.getText().toString().trim());
            obj.put("password", this.mPassword.getText().toString().trim());
            obj.put("serieno", this.mSN.getText().toString().trim());
            obj.put("tel", this.mTel.getText().toString().trim());
            obj.put("autologin", true);
            XHttpMgr mgr = XHttpMgr.getInstance(this);
            mgr.doAction(XHttpMgr.XACTION_REGISTER, obj, this.mRegisterHandler, null);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    Handler mRegisterHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == XHttpMgr.XOK) {
                XForgetPasswrodActivity.this.resetOK(msg.obj.toString());
            } else {
                XForgetPasswrodActivity.this.resetFail(msg.obj.toString());
            }
        }
    };

    /**
     * nResult starts at 0, so a reply without a readable validateResult counts as failure. Only 1
     * closes the screen; every other value shows the user-not-found message.
     */
    private void resetOK(String result) {
        int nResult = 0;
        try {
            nResult = new JSONObject(result).getInt("validateResult");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (nResult == 1) {
            finish();
            Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "用户不存在", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows one fixed failure message whatever the reply text is.
     */
    private void resetFail(String result) {
        Toast.makeText(this, "密码修改失败", Toast.LENGTH_SHORT).show();
    }
}
