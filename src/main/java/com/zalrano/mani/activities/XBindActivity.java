/*
 * Lets the user add a new watch or edit a stored one. init reads the operation and serial from the
 * Intent, fills the form and wires one listener to all four controls. Pressing bind runs doCommit,
 * which copies and validates each field into mMani; bindWatch then posts the data as JSON, and the
 * reply goes through mBindHandler to bindOK, which either saves the watch locally or downloads it
 * through downWatch and mDownHandler. The serial can also come from a scan result, or from an SMS
 * exchange: a what == 1 reply on mSmsHandler starts a 120-second countdown, and SmsObserver calls
 * getSMSBody on each SMS change until a matching message arrives.
 */
package com.zalrano.mani.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.fragments.XSMSService;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.http.XWebTask;
import com.zalrano.mani.utils.XUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;

public class XBindActivity extends Activity {
    /**
     * Request code passed to XCaptureActivity and matched again in onActivityResult.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Intent extra key carrying the watch serial. In edit mode, init uses it to look up the stored
     * watch.
     */
    public static final String MANI_ID = "ManiSN";
    /**
     * Intent extra key carrying MANI_ADD or MANI_EDIT. When it is missing, init falls back to
     * MANI_ADD.
     */
    public static final String MANI_OPERATE = "ManiOP";
    public static final int MANI_ADD = 1;
    public static final int MANI_EDIT = 2;
    /**
     * Seconds to wait for the identification SMS. The timer runs MAX_SMS_WAITING * 1000 ms, and
     * the badge counts down from this value.
     */
    private static final int MAX_SMS_WAITING = 120;
    private int mType = MANI_ADD;
    private EditText mWatchSN;
    private EditText mWatchModel;
    private EditText mWatchName;
    private EditText mWatchNumber;
    private ImageView mSmsIdentify;
    private ImageView mScanSN;
    /**
     * Working copy of the watch. doCommit overwrites name, sn, model and tel from the form, while
     * edit mode copies battery, cfg, firmware and state from the stored entry.
     */
    private XManiMgr.XMani mMani;
    private Button mBind;
    private Button mCancel;
    private CountDownTimer mTimer = null;
    private XSMSService mService = null;
    private Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private SmsObserver smsObserver = null;
    /**
     * Trimmed watch number that the identification SMS was sent to. getSMSBody accepts sender
     * addresses that contain it.
     */
    private String mSendTo = "";
    private ProgressDialog mWaitDialog = null;
    /**
     * Seconds left in the SMS wait, shown in mBadge. It is reset to MAX_SMS_WAITING whenever a new
     * wait starts.
     */
    private int mTime;
    private BadgeView mBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        Intent intent = getIntent();
        init(intent);
    }

    private void init(Intent intent) {
        this.mType = intent.getIntExtra(MANI_OPERATE, MANI_ADD);
        this.mMani = new XManiMgr.XMani();
        // In add mode this may be null; doCommit replaces it with the typed serial before anything
        // is sent.
        this.mMani.sn = intent.getStringExtra(MANI_ID);
        XManiMgr mgr = XManiMgr.getInstance();
        this.mWatchSN = (EditText) findViewById(R.id.watchSN);
        this.mWatchModel = (EditText) findViewById(R.id.watchModel);
        this.mBind = (Button) findViewById(R.id.btnBind);
        this.mScanSN = (ImageView) findViewById(R.id.scanCamera);
        this.mSmsIdentify = (ImageView) findViewById(R.id.smsIdentify);
        this.mBadge = new BadgeView(this, this.mSmsIdentify);
        this.mBadge.hide();
        this.mWatchName = (EditText) findViewById(R.id.watchName);
        this.mWatchNumber = (EditText) findViewById(R.id.watchNumber);
        this.mCancel = (Button) findViewById(R.id.btnCancel);
        // The fields are cleared and the model is preset to M01 first. Add mode keeps these
        // defaults, and edit mode overwrites them only when a stored watch matches.
        this.mWatchName.setText("");
        this.mWatchSN.setText("");
        this.mWatchModel.setText("M01");
        this.mWatchNumber.setText("");
        ActionBar bar = getActionBar();
        if (this.mType == MANI_ADD) {
            bar.setTitle(getString(R.string.watchAdd));
            this.mWatchSN.setEnabled(true);
            this.mWatchModel.setEnabled(true);
            this.mScanSN.setVisibility(View.VISIBLE);
            this.mSmsIdentify.setVisibility(View.VISIBLE);
            // A new watch gets a config built from the default XML. bindWatch sends this config
            // only in add mode.
            this.mMani.cfg = new XManiCfg(XManiMgr.getDefaultXml());
        } else if (this.mType == MANI_EDIT) {
            bar.setTitle(getString(R.string.watchEdit));
            this.mScanSN.setVisibility(View.GONE);
            this.mSmsIdentify.setVisibility(View.GONE);
            this.mWatchModel.setEnabled(false);
            this.mWatchSN.setEnabled(false);
            this.mBind.setText("提交");
            // If no stored watch matches the serial, the fields keep their cleared values and
            // mMani.cfg stays null.
            XManiMgr.XMani mani = mgr.getMani(this.mMani.sn);
            if (mani != null) {
                this.mWatchName.setText(mani.name);
                this.mWatchSN.setText(mani.sn);
                this.mWatchModel.setText(mani.model);
                this.mWatchNumber.setText(mani.tel);
                this.mMani.battery = mani.battery;
                this.mMani.cfg = mani.cfg;
                this.mMani.firmware = mani.firmware;
                this.mMani.state = mani.state;
            }
        }
        this.mBind.setOnClickListener(this.mClickListener);
        this.mCancel.setOnClickListener(this.mClickListener);
        this.mScanSN.setOnClickListener(this.mClickListener);
        this.mSmsIdentify.setOnClickListener(this.mClickListener);
    }

    /**
     * Reads the bindingResult code from the server reply and maps it to a toast. Codes -2, -1, 0
     * and 3 only show a message. Code 1 stores mMani through XManiMgr.addMani and closes the
     * screen. Code 2 keeps the screen open and downloads the existing watch; mDownHandler closes
     * the screen once that succeeds. Any other code shows nothing, and unparsable JSON shows the
     * exception text.
     */
    private void bindOK(String result) {
        try {
            int nResult = new JSONObject(result).getInt("bindingResult");
            String strToast = null;
            if (nResult == -2) {
                strToast = "产品信息与服务器不符,绑定失败";
            } else if (nResult == -1) {
                strToast = "用户未注册";
            } else if (nResult == 0) {
                strToast = "产品序列号不合法";
            } else if (nResult == 1) {
                if (this.mType == MANI_EDIT) {
                    strToast = "修改成功";
                } else {
                    strToast = "绑定新手表成功";
                }
                XManiMgr mgr = XManiMgr.getInstance();
                mgr.addMani(this.mMani);
            } else if (nResult == 2) {
                strToast = "绑定已有手表成功";
                // Uses the serial field as currently shown; doCommit has already trimmed and
                // copied it into mMani.sn.
                downWatch(this.mWatchSN.getText().toString().trim());
            } else if (nResult == 3) {
                strToast = "重复绑定";
            }
            if (strToast != null) {
                Toast.makeText(this, strToast, Toast.LENGTH_SHORT).show();
            }
            // Only code 1 finishes here, because code 2 waits for the download result in
            // mDownHandler.
            if (nResult == 1) {
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a download XWebTask of type WEB_DOWN_WATCH for the serial, with no JSON body. Its
     * result arrives on mDownHandler.
     */
    private void downWatch(String sn) {
        new XWebTask(XHttpMgr.XACTION_DOWNLOAD, XWebTask.WEB_DOWN_WATCH, sn, null, this.mDownHandler, false).start(this, "正在同步手表信息", 2);
    }

    /**
     * On XHttpMgr.XOK the message object is the reply string, which goes to bindOK. On any other
     * code, its toString is shown as the error.
     */
    Handler mBindHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == XHttpMgr.XOK) {
                XBindActivity.this.bindOK((String) msg.obj);
            } else {
                Toast.makeText(XBindActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * The toast text defaults to success and changes only on XFAIL, while finishing requires XOK.
     * Any other code therefore shows the success text and leaves the screen open.
     */
    Handler mDownHandler = new Handler() {
        public void handleMessage(Message msg) {
            String strToast = "同步手表信息成功";
            if (msg.what == XHttpMgr.XFAIL) {
                strToast = "同步手表信息失败";
            }
            Toast.makeText(XManiApplication.getAppContext(), strToast, Toast.LENGTH_SHORT).show();
            if (msg.what == XHttpMgr.XOK) {
                XBindActivity.this.finish();
            }
        }
    };

    /**
     * Builds the request with binding_type 1 for add and 0 for edit. It adds the logged-in user
     * name from XManiApplication's app data and the form values that doCommit stored in mMani.
     * Only add mode adds the config XML. Errors while building the JSON are shown as a toast.
     */
    private void bindWatch() {
        try {
            XManiApplication.XAppData data = XManiApplication.getAppData();
            JSONObject obj = new JSONObject();
            if (this.mType == MANI_ADD) {
                obj.put("binding_type", 1);
            } else {
                obj.put("binding_type", 0);
            }
            obj.put("username", data.name);
            obj.put("serieno", this.mMani.sn);
            obj.put("maniname", this.mMani.name);
            obj.put("product_model", this.mMani.model);
            obj.put("tel", this.mMani.tel);
            if (this.mType == MANI_ADD) {
                obj.put("config", this.mMani.cfg.toXml());
            }
            // Sends an XACTION_BIND task for the serial with a progress message; the reply is
            // handled by mBindHandler.
            new XWebTask(XHttpMgr.XACTION_BIND, 0, this.mMani.sn, obj, this.mBindHandler, true).start(this, "正在绑定...", 2);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * One listener dispatches by view id. Bind validates and submits, cancel closes the screen,
     * the camera icon opens XCaptureActivity for a result, and the SMS icon starts the
     * identification exchange.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnBind) {
                XBindActivity.this.doCommit();
            } else if (id == R.id.btnCancel) {
                XBindActivity.this.finish();
            } else if (id == R.id.scanCamera) {
                Intent intent = new Intent();
                intent.setClass(XBindActivity.this, XCaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                XBindActivity.this.startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
            } else if (id == R.id.smsIdentify) {
                // The watch number must pass the same 3-15 length check as in doCommit before any
                // SMS is sent.
                if (!XUtils.isInputValid(XBindActivity.this.mWatchNumber, 3, 15)) {
                    Toast.makeText(XBindActivity.this, XBindActivity.this.getString(R.string.enterNumber), Toast.LENGTH_SHORT).show();
                    XUtils.setFocus(XBindActivity.this.mWatchNumber);
                    return;
                }
                XBindActivity.this.mSendTo = XBindActivity.this.mWatchNumber.getText().toString().trim();
                // The observer is registered at most once per activity, even when the icon is
                // tapped again. Passing true also reports changes on child URIs, and onDestroy
                // unregisters it.
                if (XBindActivity.this.smsObserver == null) {
                    XBindActivity.this.smsObserver = new SmsObserver(XBindActivity.this, XBindActivity.this.smsObserverHandler);
                    XBindActivity.this.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, XBindActivity.this.smsObserver);
                }
                // A new XSMSService is created on each tap and kept in mService, which onDestroy
                // unregisters.
                XBindActivity.this.mService = new XSMSService(XBindActivity.this);
                XBindActivity.this.mService.sendIndentify(XBindActivity.this.mSendTo, XBindActivity.this.mSmsHandler);
            }
        }
    };
    /**
     * SmsObserver's onChange callbacks are dispatched through this handler. Its own handleMessage
     * only logs.
     */
    Handler smsObserverHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("smsObserverHandler", "Message");
        }
    };
    /**
     * A what == 1 message starts the wait. It shows the dialog and badge, resets mTime to 120 and
     * cancels any running timer first, so an earlier countdown stops decrementing mTime. Other
     * codes are ignored.
     */
    Handler mSmsHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                XBindActivity.this.showWaiting(true);
                XBindActivity.this.mTime = MAX_SMS_WAITING;
                if (XBindActivity.this.mTimer != null) {
                    XBindActivity.this.mTimer.cancel();
                }
                XBindActivity.this.mTimer = new CountDownTimer(MAX_SMS_WAITING * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Decrements once per tick, so the badge shows roughly the seconds left:
                        // 120, then 119, 118 and so on. onFinish reports failure only if
                        // getSMSBody has not cancelled the timer first.
                        XBindActivity.this.mTime--;
                        XBindActivity.this.mBadge.setText("" + XBindActivity.this.mTime);
                    }

                    @Override
                    public void onFinish() {
                        XBindActivity.this.showWaiting(false);
                        Toast.makeText(XBindActivity.this, "获取识别码失败!", Toast.LENGTH_SHORT).show();
                    }
                };
                XBindActivity.this.mTimer.start();
            }
        }
    };

    /**
     * Copies each trimmed field into mMani, then checks its length range: name 1-10, serial 8-40,
     * model 2-15, number 3-15. The first failing field gets a toast and focus, and the commit
     * stops there, so bindWatch runs only when all four checks pass.
     */
    private void doCommit() {
        this.mMani.name = this.mWatchName.getText().toString().trim();
        if (!XUtils.isInputValid(this.mWatchName, 1, 10)) {
            Toast.makeText(this, getString(R.string.enterName), Toast.LENGTH_SHORT).show();
            XUtils.setFocus(this.mWatchName);
            return;
        }
        this.mMani.sn = this.mWatchSN.getText().toString().trim();
        if (!XUtils.isInputValid(this.mWatchSN, 8, 40)) {
            Toast.makeText(this, getString(R.string.enterSN), Toast.LENGTH_SHORT).show();
            XUtils.setFocus(this.mWatchSN);
            return;
        }
        this.mMani.model = this.mWatchModel.getText().toString().trim();
        if (!XUtils.isInputValid(this.mWatchModel, 2, 15)) {
            Toast.makeText(this, getString(R.string.enterModel), Toast.LENGTH_SHORT).show();
            XUtils.setFocus(this.mWatchModel);
            return;
        }
        this.mMani.tel = this.mWatchNumber.getText().toString().trim();
        if (!XUtils.isInputValid(this.mWatchNumber, 3, 15)) {
            Toast.makeText(this, getString(R.string.enterNumber), Toast.LENGTH_SHORT).show();
            XUtils.setFocus(this.mWatchNumber);
            return;
        }
        bindWatch();
    }

    /**
     * With true, opens a new progress dialog, shows the badge with the current mTime and disables
     * the SMS icon so it cannot be tapped again. With false, dismisses the dialog if there is one,
     * hides the badge and re-enables the icon. Because the dialog reference is cleared, a repeated
     * false call does nothing more.
     */
    private void showWaiting(boolean bWait) {
        if (bWait) {
            this.mWaitDialog = new ProgressDialog(this);
            this.mWaitDialog.setMessage("识别码获取中, 请在手表上确认");
            this.mWaitDialog.show();
            this.mBadge.setText("" + this.mTime);
            this.mBadge.show();
            this.mSmsIdentify.setEnabled(false);
            return;
        }
        if (this.mWaitDialog != null) {
            this.mWaitDialog.dismiss();
            this.mWaitDialog = null;
        }
        this.mBadge.hide();
        this.mSmsIdentify.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // Only a RESULT_OK from the scan request fills the serial field from the "result"
                // extra. A cancelled scan or any other request code leaves the field unchanged.
                if (resultCode == RESULT_OK) {
                    this.mWatchSN.setText(data.getExtras().getString("result"));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from touching the dialog or showing a toast after
        // the activity is gone. Releasing the monitor and the observer stops further callbacks
        // from reaching getSMSBody.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        super.onDestroy();
        if (this.mService != null) {
            this.mService.unregisterMonitor();
        }
        if (this.smsObserver != null) {
            getContentResolver().unregisterContentObserver(this.smsObserver);
        }
    }

    // Looks for an SMS from the watch number received in the last two minutes and puts its body into the SN field.
    public void getSMSBody() {
        ContentResolver cr = getContentResolver();
        String[] projection = {"address", "body", "date", "type"};
        // The date filter is the current time minus 120000 ms, matching MAX_SMS_WAITING of 120
        // seconds. Rows are sorted newest first, so the latest matching message wins.
        String where = " date > " + (System.currentTimeMillis() - 120000);
        Cursor cur = cr.query(this.SMS_INBOX, projection, where, null, "date desc");
        if (cur != null) {
            while (cur.moveToNext()) {
                String number = cur.getString(cur.getColumnIndex("address"));
                String body = cur.getString(cur.getColumnIndex("body"));
                int type = cur.getInt(cur.getColumnIndex("type"));
                // Uses a contains match, so an address such as "+8613800000000" matches a typed
                // "13800000000". Only type 1 (inbox) and type 3 (draft) in Android's SMS provider
                // are accepted.
                if (number.contains(this.mSendTo) && (type == 1 || type == 3)) {
                    // The cursor is closed before returning on a match, and after the loop when
                    // nothing matches.
                    cur.close();
                    if (this.mTimer != null) {
                        this.mTimer.cancel();
                    }
                    // The whole message body becomes the serial. showWaiting(false) then dismisses
                    // the dialog and re-enables the icon.
                    this.mWatchSN.setText(body);
                    showWaiting(false);
                    Toast.makeText(this, "获取识别码成功!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            cur.close();
        }
    }

    class SmsObserver extends ContentObserver {
        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            XBindActivity.this.getSMSBody();
        }
    }
}
