/*
 * Tests the nine-item grid on the main screen. Most items send the watch's number an SMS whose
 * text is "**#MANI#", then the serial, "#", and the item's action. One item places a phone call
 * and one lists the watch's users. Before any SMS is sent, a cost prompt appears; ticking its
 * remember box stores smsFlag, and later items then send without asking. The second test shows the
 * refusals for flight time, a missing number and no bound watch. It checks that none of them sends
 * an SMS.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.data.XManiMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/** J15: the 互动 grid's commands to the watch. */
public class InteractTest extends JobTestBase {
	/**
	 * LogAndDialogTest reuses these values.
	 */
	static final String SN = "3560001234567890", TEL = "13800000001", USER = "13900000001";
	/** Flight mode on, with slices that together cover every minute of the day. */
	static final String FLIGHT = "<ManiConfig><BasicConfig><Flightmode Status=\"on\">"
			+ "<Timeslice><Start>00:00</Start><End>23:59</End></Timeslice>"
			+ "<Timeslice><Start>23:00</Start><End>00:30</End></Timeslice>"
			+ "</Flightmode></BasicConfig></ManiConfig>";

	private XMainActivity main;

	/** The SMS manager outlives a test in the sandbox: forget what an earlier test sent. */
	@Before
	public void clearSms() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@Test
	public void eachGridItemCommandsTheWatch() throws Exception {
		account(USER, "pw");
		watch(USER, SN, "M1", TEL, "宝贝", null);
		// A second user is registered and bound to the same watch, so the users item shows two
		// names.
		post("doValidate", "register_type", "1", "username", "13900000002", "password", "pw");
		post("doBinding", "binding_type", "1", "username", "13900000002", "serieno", SN, "product_model", "M1");
		main = openMain();
		// The order of the labels fixes the positions used below, from 0 to 8.
		assertTrue(texts(main.findViewById(R.id.gridChat)).startsWith("倾听\n呼唤\n在哪儿\n找手表\n遥控同步\n挠一挠\n呱呱叫\n打电话\n手表用户"));

		// listen: its prompt, then the cost prompt, not ticked
		item(0);
		// Item 0 first shows its own prompt; confirming it leads to the cost prompt with the
		// remember box.
		assertEquals("倾听提示", shadowOf(latestAlert()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(texts(latestAlert().findViewById(R.id.promptString)).contains("短信费用"));
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming the cost prompt sends the SMS to the watch's number, not to the user's.
		ShadowSmsManager.TextSmsParams sms = sms("JT#");
		assertEquals(TEL, sms.getDestinationAddress());
		// the radio's sent report
		sms.getSentIntent().send(main, Activity.RESULT_OK, null);
		idle(100);
		// The success toast appears only after the sent intent reports RESULT_OK.
		assertEquals("短信发送成功", toast());

		// call: the cost prompt ticked is remembered
		item(1);
		// Item 1 also opens a first dialog before the cost prompt.
		press(AlertDialog.BUTTON_POSITIVE);
		((CheckBox) latestAlert().findViewById(R.id.rememberFlag)).setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		sms("HH#");
		// With the remember box ticked, the choice is stored in app data.
		assertTrue(XManiApplication.getAppData().smsFlag);
		AlertDialog last = latestAlert();
		item(3);
		sms("ZSB#");
		item(4);
		sms("LW#");
		// Items 3 and 4 sent their SMS without opening any new dialog, since the latest alert is
		// still the same object.
		assertTrue(latestAlert() == last);

		// vibrate and ring send the icon chosen in the icon dialog
		item(5);
		// The group picks the letter and the child the two-digit number plus one: group 0, child 2
		// gives A03, and group 1, child 1 gives B02.
		pickIcon(0, 2);
		sms("NYN#A03#");
		item(6);
		pickIcon(1, 1);
		sms("GGJ#B02#");

		item(7);
		// Item 7 starts an ACTION_CALL intent to the watch's number instead of sending an SMS.
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + TEL, call.getDataString());

		item(8);
		AlertDialog users = latestAlert();
		assertEquals("手表用户", shadowOf(users).getTitle().toString());
		TextView message = users.findViewById(android.R.id.message);
		// The user list is filled after a server reply, so the test waits for it; users are
		// separated by "\r\n".
		waitUntil("users", () -> message.getText().toString().contains(USER));
		assertEquals(USER + "\r\n13900000002", message.getText().toString());
	}

	@Test
	public void refusedInFlightTimeAndWithoutWatchOrNumber() throws Exception {
		account(USER, "pw");
		// FLIGHT's slices cover every minute, so flight mode is in force whatever the clock shows.
		watch(USER, SN, "M1", TEL, "宝贝", FLIGHT);
		main = openMain();
		item(3);
		assertEquals("手表当前处于飞行模式,功能无效", toast());

		XManiMgr.XMani mani = XManiMgr.getInstance().getActiveMani();
		// Flight mode and the number are changed on the in-memory watch only, without a new sync.
		mani.cfg.mBase.flight.bON = false;
		mani.tel = "";
		item(3);
		assertEquals("操作失败, 手表无电话号码", toast());
		item(7);
		assertEquals("当前手表号码为空", toast());
		// With no watch left, the no-watch refusal is checked last.
		XManiMgr.getInstance().clearAll();
		item(3);
		assertEquals("操作失败, 无绑定手表", toast());
		// Nothing was sent in any refused case, since clearSms emptied the record before the test.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	private void item(int position) {
		GridView grid = main.findViewById(R.id.gridChat);
		// performItemClick takes the item's view, so the adapter builds one; the position also
		// serves as the id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		idle(100);
	}

	/** Checks the last SMS the app sent: the flag, the watch's serial and the action. */
	private ShadowSmsManager.TextSmsParams sms(String action) {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Also fails if no SMS was sent, because sms would then be null.
		assertEquals("**#MANI#" + SN + "#" + action, sms.getText());
		return sms;
	}

	private void pickIcon(int group, int child) {
		AlertDialog dialog = latestAlert();
		assertEquals("选择要发送的表情图", shadowOf(dialog).getTitle().toString());
		ExpandableListView list = dialog.findViewById(R.id.iconList);
		// performItemClick on an ExpandableListView works with flat positions, so the group and
		// child are converted first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, child);
		press(AlertDialog.BUTTON_POSITIVE);
	}
}
