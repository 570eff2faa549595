/*
 * Opens each watch settings screen, changes values through its rows, dialogs and checkboxes, saves
 * with the menu, and checks the config XML the test server received. Each test then refreshes from
 * the main screen, reopens the screen and checks the saved values are shown again, which tests
 * both writing and reading of that config section. The flight test also checks that a bad time
 * slice blocks the save. The last test checks screens opened while no watch is active.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.config.activities.XAlarmActivity;
import com.zalrano.mani.config.activities.XBatteryActivity;
import com.zalrano.mani.config.activities.XCallSetupActivity;
import com.zalrano.mani.config.activities.XClockActivity;
import com.zalrano.mani.config.activities.XDateTimeActivity;
import com.zalrano.mani.config.activities.XDisturbActivity;
import com.zalrano.mani.config.activities.XFlightActivity;
import com.zalrano.mani.config.activities.XPowerOffActivity;
import com.zalrano.mani.config.activities.XSchoolActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J19–J27: each settings screen changes a value, saves it to the stand-in and reads it back after a resync. */
public class SettingsScreensTest extends JobTestBase {
	/**
	 * The main screen opened by openWatch, used for its refresh button.
	 */
	private XMainActivity main;

	/**
	 * Binds account kid to watch MANI0001 and opens the main screen, so a watch is active for the
	 * screens launched afterwards.
	 */
	private void openWatch() throws Exception {
		account("kid", "abc123");
		watch("kid", "MANI0001", "M1", "13800000000", "小米", null);
		main = openMain();
	}

	/** Taps the save menu; returns the config the stand-in received. */
	private String save(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.maniSave);
		// Always waits for upload 1, so this helper fits one save per test.
		String cfg = awaitRequest("upLoadInfo", 1).get("config");
		waitUntil("upload toast", () -> "数据上传成功,请在手表上同步!".equals(toast()));
		return cfg;
	}

	/** Syncs again with main's refresh button (the watch is downloaded anew) and opens the screen. */
	private <T extends Activity> T resyncAndOpen(Class<T> cls) {
		// Counts downloads before the tap, then waits for a new download with infoindex 5 and for
		// every dialog to close.
		int n = server.received("downLoadInfo").size();
		tap(main.getActionBar().getCustomView().findViewById(R.id.btnRefresh));
		waitUntil("resync", () -> server.received("downLoadInfo").stream().skip(n)
				.anyMatch(f -> "5".equals(f.get("infoindex")))
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		return launch(cls);
	}

	/**
	 * Populates before reading a child, because list rows exist only after Robolectric lays them
	 * out.
	 */
	private static View row(Activity screen, int pos) {
		ListView list = screen.findViewById(R.id.listView);
		shadowOf(list).populateItems();
		return list.getChildAt(pos);
	}

	/**
	 * Populating both before and after the add button makes the new row a laid-out child the
	 * caller can reach.
	 */
	private void add(Activity screen) {
		row(screen, 0);
		tap(screen.findViewById(R.id.btnAdd));
		row(screen, 0);
	}

	/**
	 * Tapping the row opens a number picker dialog; the value is set directly and then confirmed.
	 */
	private void pick(View line, int value) {
		tap(line);
		((NumberPicker) latestAlert().findViewById(R.id.picker)).setValue(value);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private void pickTime(View line, int hour, int minute) {
		tap(line);
		((NumberPicker) latestAlert().findViewById(R.id.hourPicker)).setValue(hour);
		((NumberPicker) latestAlert().findViewById(R.id.minutePicker)).setValue(minute);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Picks an item by index in the dialog the row opens, then confirms.
	 */
	private void choose(View line, int index) {
		tap(line);
		((ShadowAlertDialog) shadowOf(latestAlert())).clickOnItem(index);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private static boolean checked(View v, int id) {
		return ((CompoundButton) v.findViewById(id)).isChecked();
	}

	@Test
	public void schoolMode() throws Exception {
		openWatch();
		XSchoolActivity a = launch(XSchoolActivity.class);
		// The new slice is saved as 08:00–12:00. Tapping w6 makes its repeat 123456.
		add(a);
		tap(row(a, 1).findViewById(R.id.w6));
		// Contact item 4 is saved as all and shown on the row as 不作限制.
		choose(row(a, 0).findViewById(R.id.contactLine), 4);
		assertTrue(texts(row(a, 0)).contains("不作限制"));
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Schoolmode Status=\"on\"><Timeslice><Start>08:00</Start><End>12:00</End>"
				+ "<Repeat>123456</Repeat></Timeslice><Communication>all</Communication>"));

		a = resyncAndOpen(XSchoolActivity.class);
		assertTrue(texts(row(a, 0)).contains("不作限制"));
		assertTrue(checked(row(a, 1), R.id.w6));
		// Only w6 was tapped, so w7 must still be unchecked.
		assertFalse(checked(row(a, 1), R.id.w7));
	}

	@Test
	public void flightModeRefusesBadSliceThenSaves() throws Exception {
		openWatch();
		XFlightActivity a = launch(XFlightActivity.class);
		// The status toggle turns flight mode on.
		tap(row(a, 0).findViewById(R.id.status));
		add(a);
		// A 12:00 start against the new slice's end is refused with the message checked below.
		pickTime(row(a, 1).findViewById(R.id.startTimeLine), 12, 0);
		shadowOf(a).clickMenuItem(R.id.maniSave);
		idle(300);
		assertEquals("飞行模式时间段1 开始时间大于结束时间, 请重设",
				((ShadowAlertDialog) shadowOf(latestAlert())).getMessage().toString());
		// After confirming the alert and waiting, the server must still have no upload.
		press(AlertDialog.BUTTON_POSITIVE);
		sleep(500);
		assertTrue(server.received("upLoadInfo").isEmpty());

		// Moving the end to 13:30 makes the slice valid, and the save goes through.
		pickTime(row(a, 1).findViewById(R.id.endTimeLine), 13, 30);
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Flightmode Status=\"on\"><Timeslice><Start>12:00</Start><End>13:30</End>"
				+ "</Timeslice></Flightmode>"));

		a = resyncAndOpen(XFlightActivity.class);
		assertTrue(checked(row(a, 0), R.id.status));
		assertEquals("12:00\n13:30", ((TextView) row(a, 1).findViewById(R.id.startTime)).getText() + "\n"
				+ ((TextView) row(a, 1).findViewById(R.id.endTime)).getText());
	}

	@Test
	public void doNotDisturb() throws Exception {
		openWatch();
		XDisturbActivity a = launch(XDisturbActivity.class);
		tap(row(a, 0).findViewById(R.id.status));
		add(a);
		// Contact item 2 is saved as phonebook and shown as 只允许电话本.
		choose(row(a, 0).findViewById(R.id.contactLine), 2);
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Nodisturb Status=\"on\"><Timeslice><Start>08:00</Start><End>12:00</End>"
				+ "</Timeslice><Contacts>phonebook</Contacts></Nodisturb>"));

		a = resyncAndOpen(XDisturbActivity.class);
		assertTrue(checked(row(a, 0), R.id.status));
		assertTrue(texts(row(a, 0)).contains("只允许电话本"));
		// The saved slice is listed again as 时间段 1.
		assertTrue(texts(row(a, 1)).contains("时间段 1"));
	}

	@Test
	public void alarms() throws Exception {
		openWatch();
		XAlarmActivity a = launch(XAlarmActivity.class);
		add(a);
		// The new alarm is set to 06:45, and tapping w7 makes its repeat 123457.
		pickTime(row(a, 1).findViewById(R.id.alarmTimeLine), 6, 45);
		tap(row(a, 1).findViewById(R.id.w7));
		// A 10-minute ring interval is saved, and tapping vibrate turns it off, saved as 0.
		pick(row(a, 0).findViewById(R.id.ringIntervalLine), 10);
		tap(row(a, 0).findViewById(R.id.vibrate));
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Alarmsetup><Interval>10</Interval>"));
		assertTrue(cfg, cfg.contains("<Vibrate>0</Vibrate><Alarm Status=\"on\"><Time>06:45</Time>"
				+ "<Repeat>123457</Repeat></Alarm></Alarmsetup>"));

		a = resyncAndOpen(XAlarmActivity.class);
		assertTrue(texts(row(a, 0)).contains("10 分钟"));
		assertFalse(checked(row(a, 0), R.id.vibrate));
		assertTrue(texts(row(a, 1)).contains("06:45"));
		assertTrue(checked(row(a, 1), R.id.w7));
	}

	@Test
	public void callSetup() throws Exception {
		openWatch();
		XCallSetupActivity a = launch(XCallSetupActivity.class);
		// tts goes on and is saved as 1, and speaker goes off and is saved as 0. Connectremind and
		// Light keep their values.
		tap(a.findViewById(R.id.tts));
		tap(a.findViewById(R.id.speaker));
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Callsetup><Connectremind>on</Connectremind><Calltts>1</Calltts>"
				+ "<Speaker>0</Speaker><Light>0</Light></Callsetup>"));

		View v = resyncAndOpen(XCallSetupActivity.class).getWindow().getDecorView();
		assertTrue(checked(v, R.id.tts));
		assertFalse(checked(v, R.id.speaker));
	}

	@Test
	public void voiceTime() throws Exception {
		openWatch();
		XClockActivity a = launch(XClockActivity.class);
		// Tapping the checkbox saves Oclock as on.
		tap(a.findViewById(R.id.clockTime));
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Voicetime><Oclock>on</Oclock><Current>on</Current></Voicetime>"));

		assertTrue(((CheckBox) resyncAndOpen(XClockActivity.class).findViewById(R.id.clockTime)).isChecked());
	}

	@Test
	public void battery() throws Exception {
		openWatch();
		XBatteryActivity a = launch(XBatteryActivity.class);
		tap(a.findViewById(R.id.lowPower));
		// Low battery alerts go off. Picker value 3 shows as 6小时 and is saved as Interval 6.
		pick(a.findViewById(R.id.intervalLine), 3);
		assertEquals("6小时", ((TextView) a.findViewById(R.id.batteryInterval)).getText().toString());
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Batmonitor><Lowbat>off</Lowbat><Interval>6</Interval></Batmonitor>"));

		a = resyncAndOpen(XBatteryActivity.class);
		assertEquals("6小时", ((TextView) a.findViewById(R.id.batteryInterval)).getText().toString());
		assertFalse(((CheckBox) a.findViewById(R.id.lowPower)).isChecked());
	}

	@Test
	public void dateAndTime() throws Exception {
		openWatch();
		XDateTimeActivity a = launch(XDateTimeActivity.class);
		tap(a.findViewById(R.id.autoSyn));
		// Auto sync goes off. Picker value 6 shows as GMT-5 and is saved as Zone -5.
		pick(a.findViewById(R.id.zoneLine), 6);
		assertEquals("GMT-5", ((TextView) a.findViewById(R.id.zone)).getText().toString());
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Datetime><Autosyn>off</Autosyn><Zone>-5</Zone></Datetime>"));

		a = resyncAndOpen(XDateTimeActivity.class);
		assertEquals("GMT-5", ((TextView) a.findViewById(R.id.zone)).getText().toString());
		assertFalse(((CheckBox) a.findViewById(R.id.autoSyn)).isChecked());
	}

	@Test
	public void powerOffAndNoWatch() throws Exception {
		// with no active watch a config screen only asks for one
		XPowerOffActivity a = launch(XPowerOffActivity.class);
		assertTrue(texts(a.getWindow().getDecorView()).contains("请先添加并选择手表"));
		assertEquals(null, a.findViewById(R.id.pwroff));
		// This school screen is opened while no watch is active and stays open through openWatch.
		XSchoolActivity school = launch(XSchoolActivity.class);

		openWatch();
		// the school screen opened without a watch saves nothing once one is active
		shadowOf(school).clickMenuItem(R.id.maniSave);
		idle(300);
		// The save on that screen must send no upload, even though a watch is now active.
		assertTrue(server.received("upLoadInfo").isEmpty());
		a = launch(XPowerOffActivity.class);
		// Tapping pwroff saves the power-off status as off.
		tap(a.findViewById(R.id.pwroff));
		String cfg = save(a);
		assertTrue(cfg, cfg.contains("<Poweroffsetup><Status>off</Status></Poweroffsetup>"));

		assertFalse(((CheckBox) resyncAndOpen(XPowerOffActivity.class).findViewById(R.id.pwroff)).isChecked());
	}
}
