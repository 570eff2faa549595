package com.zalrano.mani;

import static com.zalrano.mani.MainScreenTest.bar;
import static com.zalrano.mani.MainScreenTest.popup;
import static com.zalrano.mani.MainScreenTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrano.mani.activities.XBindActivity;
import com.zalrano.mani.activities.XCaptureActivity;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

/** J9 bind a watch, J10 serial by QR code, J11 serial by SMS, J12 edit a watch. */
public class BindTest extends JobTestBase {
	static final String USER = "13900000001", OTHER = "13900000002";
	static final String SN1 = "SN0000000001", SN3 = "SN0000000003";

	private XMainActivity main;
	private XBindActivity bind;

	/** The bind screen, opened from the watch list's add. */
	private void openAdd() {
		tap(bar(main, R.id.btnMani));
		tap(popup().getContentView().findViewById(R.id.watchAdd));
		bind = follow(XBindActivity.class);
	}

	private EditText field(int id) {
		return bind.findViewById(id);
	}

	/** Taps bind and waits for the toast the server's answer (request n) gives. */
	private Map<String, String> bindExpect(int n, String text) {
		tap(bind.findViewById(R.id.btnBind));
		Map<String, String> sent = awaitRequest("doBinding", n);
		waitUntil(text, () -> text.equals(toast()));
		return sent;
	}

	@Test
	public void bindChecksFieldsAndShowsEachResult() throws Exception {
		account(OTHER, "pw1234");
		watch(OTHER, SN3, "M01", "13800000003", "外婆的表", null);
		dataFile("products.csv", SN3 + ",M01", SN1 + ",M01");
		account(USER, "pw1234");
		main = openMain();
		openAdd();
		assertEquals("添加手表", bind.getActionBar().getTitle());

		// field checks, one after the other
		String[][] checks = { { "", "SN12345", "M01", "", "请输入手表名称" }, { "小明", "SN12345", "M01", "", "请输入手表串号" },
				{ "小明", "SN0000000009", "M", "", "请输入手表型号" }, { "小明", "SN0000000009", "M01", "12", "请输入手表号码" } };
		int[] ids = { R.id.watchName, R.id.watchSN, R.id.watchModel, R.id.watchNumber };
		for (String[] c : checks) {
			for (int i = 0; i < ids.length; i++)
				type(field(ids[i]), c[i]);
			tap(bind.findViewById(R.id.btnBind));
			assertEquals(c[4], toast());
		}
		assertEquals(1, server.received("doBinding").size());

		// each answer of the server; the first request carries the default config
		type(field(R.id.watchNumber), "13800000001");
		Map<String, String> sent = bindExpect(2, "产品序列号不合法");
		assertEquals("1", sent.get("binding_type"));
		assertEquals(Arrays.asList(USER, "SN0000000009", "M01", "13800000001", "小明"), Arrays.asList(sent.get("username"),
				sent.get("serieno"), sent.get("product_model"), sent.get("tel"), sent.get("maniname")));
		assertEquals(new XManiCfg(XManiMgr.getDefaultXml()).toXml(), sent.get("config"));
		type(field(R.id.watchSN), SN1);
		type(field(R.id.watchModel), "M02");
		bindExpect(3, "产品信息与服务器不符,绑定失败");
		type(field(R.id.watchModel), "M01");
		XManiApplication.getAppData().name = "13700000000";
		bindExpect(4, "用户未注册");
		XManiApplication.getAppData().name = USER;
		// a watch another user bound: loaded from the server
		type(field(R.id.watchSN), SN3);
		bindExpect(5, "绑定已有手表成功");
		waitUntil("download", () -> "同步手表信息成功".equals(toast()));
		assertTrue(bind.isFinishing());
		assertEquals("外婆的表", XManiMgr.getInstance().getMani(SN3).name);

		openAdd();
		type(field(R.id.watchName), "小明");
		type(field(R.id.watchSN), SN3);
		type(field(R.id.watchNumber), "13800000001");
		bindExpect(6, "重复绑定");
		assertFalse(bind.isFinishing());
		// a new watch: added
		type(field(R.id.watchSN), SN1);
		bindExpect(7, "绑定新手表成功");
		assertTrue(bind.isFinishing());
		tap(bar(main, R.id.btnMani));
		assertEquals("小明\n外婆的表\n", texts(rows()));
	}

	@Test
	public void cameraScanFillsTheSerial() throws Exception {
		account(USER, "pw1234");
		main = openMain();
		openAdd();
		tap(bind.findViewById(R.id.scanCamera));
		ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
		assertEquals(XCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		XCaptureActivity capture = Robolectric.buildActivity(XCaptureActivity.class, scan.intent).setup().get();
		Field f = XCaptureActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();

		// an NV21 preview frame showing the QR code of a serial
		BitMatrix code = new QRCodeWriter().encode("SN0000000007", BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);

		assertTrue(capture.isFinishing());
		shadowOf(bind).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("SN0000000007", field(R.id.watchSN).getText().toString());
	}

	/** The phone's SMS inbox, content://sms/inbox, as a table. */
	public static class SmsInbox extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE inbox (address TEXT, body TEXT, date INTEGER, type INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("inbox", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert("inbox", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A text arriving in the inbox, ago ms old. */
	private void receive(String from, String body, long ago) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", System.currentTimeMillis() - ago);
		v.put("type", 1);
		main.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
		idle(100);
	}

	@Test
	public void smsReplyFillsTheSerial() throws Exception {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		account(USER, "pw1234");
		main = openMain();
		openAdd();
		View icon = bind.findViewById(R.id.smsIdentify);
		tap(icon);
		assertEquals("请输入手表号码", toast());

		type(field(R.id.watchNumber), "13800000005");
		tap(icon);
		assertTrue(texts(latestAlert().findViewById(R.id.promptString)).contains("获取手表识别码"));
		press(AlertDialog.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800000005", sms.getDestinationAddress());
		assertEquals("**#MANI#SBM#", sms.getText());
		sms.getSentIntent().send(bind, Activity.RESULT_OK, null);
		idle(100);

		// waiting, with the seconds left on the badge
		ProgressDialog wait = (ProgressDialog) latestDialog();
		assertEquals("识别码获取中, 请在手表上确认", shadowOf(wait).getMessage().toString());
		TextView badge = (TextView) ((ViewGroup) icon.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		int left = Integer.parseInt(badge.getText().toString());
		idle(2000);
		assertEquals(left - 2, Integer.parseInt(badge.getText().toString()));

		// an old text from the watch and a new one from another number are passed over
		receive("13800000005", "SN0000000004", 180000);
		receive("13800000006", "SN0000000006", 1000);
		assertEquals("", field(R.id.watchSN).getText().toString());
		assertTrue(wait.isShowing());
		receive("+8613800000005", "SN0000000005", 1000);
		assertEquals("SN0000000005", field(R.id.watchSN).getText().toString());
		assertEquals("获取识别码成功!", toast());
		assertFalse(wait.isShowing());
		assertEquals(View.GONE, badge.getVisibility());
		// the countdown stopped with the success: no failure two minutes on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("获取识别码成功!", toast());
	}

	@Test
	public void editChangesNameAndNumber() throws Exception {
		account(USER, "pw1234");
		watch(USER, SN1, "M01", "13800000001", "小明", null);
		main = openMain();
		tap(bar(main, R.id.btnMani));
		tap(rows().getChildAt(0).findViewById(R.id.maniEdit));
		bind = follow(XBindActivity.class);
		assertEquals("编辑手表", bind.getActionBar().getTitle());
		assertEquals(SN1, field(R.id.watchSN).getText().toString());
		assertFalse(field(R.id.watchSN).isEnabled());
		assertEquals("13800000001", field(R.id.watchNumber).getText().toString());

		type(field(R.id.watchName), "小刚");
		type(field(R.id.watchNumber), "13800000009");
		Map<String, String> sent = bindExpect(2, "修改成功");
		assertEquals(Arrays.asList("0", SN1, "小刚", "13800000009"), Arrays.asList(sent.get("binding_type"),
				sent.get("serieno"), sent.get("maniname"), sent.get("tel")));
		assertTrue(bind.isFinishing());
		tap(bar(main, R.id.btnMani));
		assertEquals("小刚\n", texts(rows()));
	}
}
