/*
 * Checks the bluetooth screen and the track-config screen by the config XML each one uploads on
 * save. Each test binds a watch with the default config and opens the main activity. saved then
 * picks the save menu item, waits for the first upLoadInfo request and the success toast, and
 * returns that request's config field.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XTrackCfgActivity;
import com.zalrano.mani.config.activities.XBTActivity;

import org.junit.Test;

/** J30 bluetooth and J31 track config. */
public class DeviceSettingsTest extends JobTestBase {

	private XMainActivity openWatch() throws Exception {
		account("lily", "123456");
		watch("lily", "SN20240001", "M01", "13800000001", "小米", null);
		return openMain();
	}

	/**
	 * Waits only for request number 1, so each test can make a single successful save.
	 */
	private String saved(android.app.Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.maniSave);
		String config = awaitRequest("upLoadInfo", 1).get("config");
		waitUntil("upload toast", () -> "数据上传成功,请在手表上同步!".equals(toast()));
		return config;
	}

	@Test
	public void bluetooth() throws Exception {
		openWatch();
		// The bluetooth screen is launched directly rather than reached through the main activity.
		XBTActivity bt = launch(XBTActivity.class);
		tap(bt.findViewById(R.id.btState));
		tap(bt.findViewById(R.id.btVisible));
		tap(bt.findViewById(R.id.btWalker));
		// The three taps on the state, visibility and walker controls, starting from the default
		// config, must give this fragment.
		assertTrue(saved(bt).contains(
				"<Btconfig Status=\"on\"><Visible>off</Visible><Btphone>on</Btphone></Btconfig>"));
	}

	@Test
	public void trackConfig() throws Exception {
		XMainActivity main = openWatch();
		tap(main.findViewById(R.id.tabConfig));
		ExpandableListView settings = main.findViewById(R.id.configList);
		// Turns the packed position of group 2, child 0 into the flat position that
		// performItemClick expects; that item opens the track-config screen.
		settings.performItemClick(null,
				settings.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		XTrackCfgActivity track = follow(XTrackCfgActivity.class);
		ListView list = track.findViewById(R.id.listView);
		// Lets the list lay out its rows, so getChildAt returns views.
		idle(100);
		tap(list.getChildAt(0).findViewById(R.id.status));
		// Adds a time slice, which becomes row 1 under row 0.
		tap(track.findViewById(R.id.btnAdd));
		tap(list.getChildAt(1).findViewById(R.id.TrackIntervalLine));
		((NumberPicker) latestDialog().findViewById(R.id.picker)).setValue(8);
		press(AlertDialog.BUTTON_POSITIVE);
		View slice = list.getChildAt(1);
		tap(slice.findViewById(R.id.w6));
		// The new slice shows 12:00 to 14:00 without these being set here.
		assertTrue(texts(slice).contains("12:00\n结束时间\n14:00\n"));
		assertTrue(texts(slice).contains("8 分钟"));
		assertTrue(saved(track).contains("<Trackingconfig Status=\"on\"><Timeslice><Start>12:00</Start>"
				+ "<End>14:00</End><Interval>8</Interval><Repeat>123456</Repeat></Timeslice></Trackingconfig>"));

		// a slice whose start is not before its end is refused
		tap(list.getChildAt(1).findViewById(R.id.startTimeLine));
		((NumberPicker) latestDialog().findViewById(R.id.hourPicker)).setValue(14);
		// Moving the start hour to 14 makes the start equal to the 14:00 end.
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(track).clickMenuItem(R.id.maniSave);
		// Refusal comes as an alert, not a toast, so the looper must run before the alert is read.
		idle(500);
		assertEquals("轨迹追踪时间段1 开始时间大于结束时间, 请重设", shadowOf(latestAlert()).getMessage());
		// Still one upload, so the refused save sent nothing to the server.
		assertEquals(1, server.received("upLoadInfo").size());
	}
}
