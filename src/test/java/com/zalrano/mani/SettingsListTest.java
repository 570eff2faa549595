/*
 * Drives the main screen's settings tab against the test server. The three toggles, the profile
 * and language dialogs and the location interval picker each upload the whole watch config at
 * once, and every other row opens its own screen. After a resync the list and dialogs must show
 * the uploaded values again. A second test rebuilds the main screen from saved state, as rotation
 * does, and checks that the restored list still follows a config changed on the server by another
 * client. Both tests first bind account kid to watch MANI0001.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XTrackCfgActivity;
import com.zalrano.mani.config.activities.XAlarmActivity;
import com.zalrano.mani.config.activities.XBatteryActivity;
import com.zalrano.mani.config.activities.XCallSetupActivity;
import com.zalrano.mani.config.activities.XClockActivity;
import com.zalrano.mani.config.activities.XDateTimeActivity;
import com.zalrano.mani.config.activities.XDisturbActivity;
import com.zalrano.mani.config.activities.XFlightActivity;
import com.zalrano.mani.config.activities.XPowerOffActivity;
import com.zalrano.mani.config.activities.XSMSActivity;
import com.zalrano.mani.config.activities.XSchoolActivity;
import com.zalrano.mani.config.activities.XToneActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J18: the 设置 tab's list: toggles, profile and language dialogs, location interval, and the rows' screens. */
public class SettingsListTest extends JobTestBase {
	/**
	 * The settings list of the main screen under test, set by each test before the helpers use it.
	 */
	private ExpandableListView list;

	/**
	 * Repopulates first because Robolectric lays out list children only on request, and the list
	 * may have changed since the last read.
	 */
	private boolean toggle(int row) {
		shadowOf(list).populateItems();
		return ((CompoundButton) list.getChildAt(row).findViewById(R.id.toggle)).isChecked();
	}

	/**
	 * The short idle lets the dialog or started screen appear before the caller looks for it.
	 */
	private void click(String row) {
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText(row);
		idle(100);
	}

	/** Opens a choice row, picks an item and confirms; returns the config uploaded as request n. */
	private String choose(String row, int item, int n) {
		click(row);
		shadowOf(latestAlert()).clickOnItem(item);
		press(AlertDialog.BUTTON_POSITIVE);
		// n counts uploads from the start of the test, so each choice waits for its own request
		// and not an earlier one.
		return awaitRequest("upLoadInfo", n).get("config");
	}

	@Test
	public void settingsList() throws Exception {
		account("kid", "abc123");
		watch("kid", "MANI0001", "M1", "13800000000", "小米", null);
		XMainActivity main = openMain();
		tap(main.findViewById(R.id.tabConfig));
		list = main.findViewById(R.id.configList);
		shadowOf(list).populateItems();
		// 18 rows in total, including the three group headers checked below.
		assertEquals(18, list.getCount());
		String shown = texts(list);
		assertTrue(shown, shown.contains("基本设置") && shown.contains("个性设置") && shown.contains("定位设置"));

		// school (on by default), flight and do-not-disturb toggles each upload at once
		for (int row = 1; row <= 3; row++) {
			shadowOf(list).populateItems();
			// Positions 1 to 3, just after the first header, are the school, flight and
			// do-not-disturb toggles; each tap must produce upload number row.
			tap(list.getChildAt(row).findViewById(R.id.toggle));
			awaitRequest("upLoadInfo", row);
		}
		// The third upload holds all three changes, so each upload carries the full config with
		// earlier edits included.
		String cfg = server.received("upLoadInfo").get(2).get("config");
		assertTrue(cfg, cfg.contains("<Schoolmode Status=\"off\">") && cfg.contains("<Flightmode Status=\"on\">")
				&& cfg.contains("<Nodisturb Status=\"on\">"));
		waitUntil("upload toast", () -> "数据上传成功,请在手表上同步!".equals(toast()));

		// Profile item 0 is mute and language item 1 is English; these become uploads 4 and 5.
		cfg = choose("情景模式", 0, 4);
		assertTrue(cfg, cfg.contains("<Profile><Current>mute</Current></Profile>"));
		cfg = choose("语言", 1, 5);
		assertTrue(cfg, cfg.contains("<Language><Lang>English</Lang></Language>"));

		click("定位间隔");
		NumberPicker picker = latestAlert().findViewById(R.id.picker);
		// The picker spans 5 to 60. Its value is set directly and then confirmed as upload 6.
		assertEquals(5, picker.getMinValue());
		assertEquals(60, picker.getMaxValue());
		picker.setValue(30);
		press(AlertDialog.BUTTON_POSITIVE);
		cfg = awaitRequest("upLoadInfo", 6).get("config");
		assertTrue(cfg, cfg.contains("<Realtimelocation><Interval>30</Interval></Realtimelocation>"));

		// Each row label is paired with the screen class it must start, read from the next started
		// intent.
		Object[][] rows = { { "上学模式", XSchoolActivity.class }, { "飞行模式", XFlightActivity.class },
				{ "免打扰", XDisturbActivity.class }, { "闹钟", XAlarmActivity.class },
				{ "通话设置", XCallSetupActivity.class }, { "语音报时", XClockActivity.class },
				{ "电量提醒", XBatteryActivity.class }, { "日期和时间", XDateTimeActivity.class },
				{ "关机设置", XPowerOffActivity.class }, { "铃声", XToneActivity.class },
				{ "短信模板", XSMSActivity.class }, { "轨迹设置", XTrackCfgActivity.class } };
		for (Object[] r : rows) {
			click((String) r[0]);
			assertEquals(r[0].toString(), ((Class<?>) r[1]).getName(), nextStarted().getComponent().getClassName());
		}
		// Opening the screens uploads nothing, so the count stays at six.
		assertEquals(6, server.received("upLoadInfo").size());

		// after a resync the list and dialogs show what was uploaded
		int n = server.received("downLoadInfo").size();
		// Only a download with infoindex 5 made after the n counted before the refresh counts as
		// the resync, and all dialogs must also be closed.
		tap(main.getActionBar().getCustomView().findViewById(R.id.btnRefresh));
		waitUntil("resync", () -> server.received("downLoadInfo").stream().skip(n)
				.anyMatch(f -> "5".equals(f.get("infoindex")))
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// School is off while flight and do-not-disturb are on, matching the toggles tapped above.
		assertFalse(toggle(1));
		assertTrue(toggle(2) && toggle(3));
		click("情景模式");
		// Each dialog reopens with the uploaded choice checked. It is closed with the negative
		// button, so nothing more is uploaded.
		assertEquals(0, latestAlert().getListView().getCheckedItemPosition());
		press(AlertDialog.BUTTON_NEGATIVE);
		click("语言");
		assertEquals(1, latestAlert().getListView().getCheckedItemPosition());
		press(AlertDialog.BUTTON_NEGATIVE);
		click("定位间隔");
		assertEquals(30, ((NumberPicker) latestAlert().findViewById(R.id.picker)).getValue());
	}

	@Test
	public void restoredListFollowsASync() throws Exception {
		account("kid", "abc123");
		watch("kid", "MANI0001", "M1", "13800000000", "小米", null);
		ActivityController<XMainActivity> screen = Robolectric.buildActivity(XMainActivity.class).setup();
		// Waits for the sync that opening the main screen starts.
		synced(0);
		tap(screen.get().findViewById(R.id.tabConfig));
		// made anew, as on rotation: the pager's pages come back from the fragment manager
		Bundle state = new Bundle();
		// Saving state and then destroying the screen mimics a configuration change; the next
		// screen is built from that bundle.
		screen.saveInstanceState(state).pause().stop().destroy();
		int n = server.received("downLoadInfo").size();
		XMainActivity main = Robolectric.buildActivity(XMainActivity.class).setup(state).get();
		synced(n);
		list = main.findViewById(R.id.configList);
		// School mode is on by default, so row 1's toggle is checked after the restored screen
		// syncs.
		assertTrue(toggle(1));

		// school mode switched off from another phone: the next sync shows it
		String def = new String(Files.readAllBytes(Paths.get("src/main/assets/ManiDefault.xml")), StandardCharsets.UTF_8);
		// The app's default config is posted with only the school status flipped, as another phone
		// would post it.
		post("upLoadInfo", "username", "kid", "serieno", "MANI0001", "locationtick", "0", "config",
				def.replace("<Schoolmode Status=\"on\">", "<Schoolmode Status=\"off\">"));
		n = server.received("downLoadInfo").size();
		tap(main.getActionBar().getCustomView().findViewById(R.id.btnRefresh));
		synced(n);
		// After the refresh the restored list must show school off, so it is bound to the new data
		// and not to the list from before the rebuild.
		assertFalse(toggle(1));
	}

	/** Waits for the main screen's sync, begun after the stand-in had n downloads, to end. */
	private void synced(int n) {
		// More than n + 1 means at least two downloads beyond the n counted before, and no dialog
		// may be open; the idle then lets the list redraw.
		waitUntil("sync", () -> server.received("downLoadInfo").size() > n + 1
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		idle(300);
	}
}
