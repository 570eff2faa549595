/*
 * Exercises the map screen reached from the third cell of the main screen's grid: real-time
 * location by SMS, with its flight-mode refusal and its 60 second timeout, and the track history
 * query with stepping and playback. openMap sets up an account and one watch, builds the map
 * activity from the intent the grid started, and keeps its controller so closeMap can tear it
 * down. Reports are written to reports.csv before the screen asks the server for them, and the
 * marker and the circle are read back from the AMap object.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.interfaces.ICircle;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XMapActivity;
import com.zalrano.mani.data.XManiMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/** J16 real-time location and J17 track history, on the map screen opened from the grid's 在哪儿. */
public class MapTest extends JobTestBase {
	/**
	 * The serial, user, phone and flight config come from InteractTest, so both suites set up the
	 * same watch.
	 */
	static final String SN = InteractTest.SN;
	/**
	 * Same pattern as the report times in reports.csv and the marker titles, so formatted times
	 * can be compared as strings.
	 */
	static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private XMapActivity map;
	private ActivityController<XMapActivity> mapScreen;

	/** The SMS manager outlives a test in the sandbox: forget what an earlier test sent. */
	@Before
	public void clearSms() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Closes the map: its location timer would go on asking a later test's stand-in. */
	@After
	public void closeMap() {
		// Skipped when no map was opened or the test already destroyed it, as
		// leftWithinTheMinuteNothingIsReported does, so the controller is never taken through
		// destroy twice.
		if (mapScreen != null && !map.isDestroyed())
			mapScreen.pause().stop().destroy();
	}

	@Test
	public void realTimeLocationShowsTheNewestReport() throws Exception {
		openMap(null);
		// The newest report is stamped with the current time; the older one is far in the past and
		// must not be the one shown.
		String now = FMT.format(System.currentTimeMillis());
		dataFile("reports.csv", SN + ",2020-01-01 08:00:00,116.0,39.0,30,GPS,90%,开机,1.0",
				SN + "," + now + ",116.397128,39.916527,30,GPS,90%,开机,1.0");
		tab(1);
		sendLocationSms();
		// While locating, the title carries a suffix, and it goes back to the plain name once the
		// marker is placed.
		assertEquals("嘛呢 - 正在定位...", map.getActionBar().getTitle().toString());
		assertEquals("正在定位(大约需要40秒), 请稍候...", message(latestAlert()));

		// Marker titles start with the report time, so waiting on the prefix waits for the newest
		// report.
		waitUntil("marker", () -> marker().startsWith(now));
		assertEquals(now + "\r\n在这里", marker());
		assertEquals("嘛呢", map.getActionBar().getTitle().toString());
		// GCJ-02 of the report's WGS-84 point, by the published transform
		LatLng at = aMap().getMapScreenMarkers().get(0).getPosition();
		// The tolerance of 2e-5 degrees allows for rounding, and the shift of about 0.0014 in
		// latitude and 0.0062 in longitude shows the point was converted and not placed raw.
		assertEquals(39.917931, at.latitude, 2e-5);
		assertEquals(116.403372, at.longitude, 2e-5);
		// The circle is found by walking the map's fields; its centre is the marker's point and
		// its radius is the 30 from the report's fifth column.
		ICircle circle = find(aMap(), ICircle.class, 0, new IdentityHashMap<>());
		assertEquals(at, circle.getCenter());
		assertEquals(30, circle.getRadius(), 0);
		assertTrue(server.received("downLoadInfo").stream().anyMatch(f -> "3".equals(f.get("infoindex"))));
		assertEquals("0", awaitRequest("upLoadInfo", 1).get("locationtick"));
	}

	@Test
	public void refusedInFlightTimeAndNoReportIn60Seconds() throws Exception {
		// The FLIGHT config puts the watch in flight mode, so entering tab 1 only shows a toast
		// and no SMS is sent.
		openMap(InteractTest.FLIGHT);
		tab(1);
		assertEquals("嘛呢当前处于飞行模式,实时定位无效", toast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// Flight mode is switched off in memory, and the tab is left and entered again so that a
		// new location attempt starts.
		XManiMgr.getInstance().getActiveMani().cfg.mBase.flight.bON = false;
		tab(0);
		tab(1);
		sendLocationSms();
		// No report is written, so idling 61 seconds lets the 60 second wait run out; the alert
		// then says no location data was got, and no marker is placed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("无法获取定位数据", message(latestAlert()));
		assertEquals("", marker());
	}

	@Test
	public void leftWithinTheMinuteNothingIsReported() throws Exception {
		openMap(null);
		tab(1);
		sendLocationSms();
		// The screen is destroyed inside the minute, and idling past it must not throw from the
		// closed activity; the test has no assertion beyond that.
		mapScreen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void trackHistoryPlaysTheReportsOfTheWindow() throws Exception {
		openMap(null);
		// The first query keeps the dialog's default window while no reports are stored, so the
		// screen shows that there is no history.
		shadowOf(map).clickMenuItem(R.id.trackQuery);
		assertEquals("设置查询时间段", shadowOf(latestAlert()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("empty window", () -> "无历史轨迹".equals(toast()));

		// Reports at 6, 3, 2 and 1 hours ago; the window starts 5 hours ago and leaves out t[0],
		// so playback begins at t[1].
		long now = System.currentTimeMillis(), hour = 3600 * 1000;
		String[] t = { FMT.format(now - 6 * hour), FMT.format(now - 3 * hour), FMT.format(now - 2 * hour),
				FMT.format(now - hour) };
		dataFile("reports.csv", SN + "," + t[0] + ",116.39,39.91,30,GPS", SN + "," + t[1] + ",116.40,39.91,30,GPS",
				SN + "," + t[2] + ",116.41,39.92,30,LBS", SN + "," + t[3] + ",116.42,39.93,30,WIFI");

		// the window starts 5 hours ago, set with the pickers
		shadowOf(map).clickMenuItem(R.id.trackQuery);
		AlertDialog query = latestAlert();
		tap(query.findViewById(R.id.startTimeLine));
		assertEquals("设置开始时间", shadowOf(latestAlert()).getTitle().toString());
		Calendar start = Calendar.getInstance();
		// The pickers are set to five hours ago; the seconds are zeroed afterwards because the
		// pickers set only the hour and the minute.
		start.setTimeInMillis(now - 5 * hour);
		((DatePicker) latestAlert().findViewById(R.id.datePicker)).updateDate(start.get(Calendar.YEAR),
				start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		TimePicker time = latestAlert().findViewById(R.id.timePicker);
		time.setHour(start.get(Calendar.HOUR_OF_DAY));
		time.setMinute(start.get(Calendar.MINUTE));
		press(AlertDialog.BUTTON_POSITIVE);
		start.set(Calendar.SECOND, 0);
		assertEquals(FMT.format(start.getTime()), ((TextView) query.findViewById(R.id.startTime)).getText().toString());
		int sent = server.received("downLoadInfo").size();
		query.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Map<String, String> asked = awaitRequest("downLoadInfo", sent + 1);
		assertEquals("4", asked.get("infoindex"));
		// start_time is sent in milliseconds; dividing both by 1000 drops the milliseconds the
		// calendar still carries from now, since only the seconds were zeroed.
		assertEquals(start.getTimeInMillis() / 1000, Long.parseLong(asked.get("start_time")) / 1000);

		Button prev = map.findViewById(R.id.btnPrev), play = map.findViewById(R.id.btnPlay),
				next = map.findViewById(R.id.btnNext);
		// Prev is disabled on the first point, and next and prev each move one point.
		waitUntil("first point", () -> marker().equals(t[1] + "\r\n在这里"));
		assertFalse(prev.isEnabled());
		tap(next);
		waitUntil("second point", () -> marker().startsWith(t[2]));
		assertTrue(prev.isEnabled());
		tap(prev);
		waitUntil("first point again", () -> marker().startsWith(t[1]));
		// Play disables next while it runs, and it stays disabled on t[3], the last point.
		tap(play);
		assertFalse(next.isEnabled());
		waitUntil("third point", () -> marker().startsWith(t[3]));
		assertFalse(next.isEnabled());
		// after the last point the play wraps to the first and pauses
		waitUntil("paused on the first point", () -> next.isEnabled() && marker().startsWith(t[1]));
	}

	private void openMap(String config) throws Exception {
		account(InteractTest.USER, "pw");
		watch(InteractTest.USER, SN, "M1", InteractTest.TEL, "宝贝", config);
		XMainActivity main = openMain();
		GridView grid = main.findViewById(R.id.gridChat);
		// Cell 2 of the grid starts the map screen; Robolectric does not launch a started
		// activity, so it is built and set up by hand from that intent.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		idle(100);
		mapScreen = Robolectric.buildActivity(XMapActivity.class, nextStarted()).setup();
		map = mapScreen.get();
		idle(100);
	}

	/** Robolectric's TabHost keeps no indicator views: a tab is picked as its click does. */
	private void tab(int index) {
		((TabHost) map.findViewById(R.id.tab)).setCurrentTab(index);
		idle(100);
	}

	/** Confirms the cost prompt; checks the DW# SMS and plays the radio's sent report. */
	private void sendLocationSms() throws Exception {
		// OK on the cost prompt sends the SMS, whose text is the fixed prefix, the serial and the
		// DW# command.
		press(AlertDialog.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("**#MANI#" + SN + "#DW#", sms.getText());
		// Fires the SMS's sent PendingIntent with RESULT_OK, as the radio would after a successful
		// send.
		sms.getSentIntent().send(map, Activity.RESULT_OK, null);
		idle(100);
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private AMap aMap() {
		return ((MapView) map.findViewById(R.id.amap)).getMap();
	}

	/** The title of the marker on the map, "" with none. */
	private String marker() {
		List<Marker> markers = aMap().getMapScreenMarkers();
		return markers.isEmpty() ? "" : markers.get(0).getTitle();
	}

	/** AMap has no getter for circles: the first object of that type among the map's own objects. */
	private static <T> T find(Object o, Class<T> type, int depth, IdentityHashMap<Object, Boolean> seen)
			throws Exception {
		// Stops on null, beyond depth 5, or on an object already seen; the identity map keeps
		// cycles in the object graph from recursing forever.
		if (o == null || depth > 5 || seen.put(o, true) != null)
			return null;
		if (type.isInstance(o))
			return type.cast(o);
		// Iterables are searched item by item, which reaches overlay lists held by any object on
		// the path.
		if (o instanceof Iterable)
			for (Object x : (Iterable<?>) o) {
				T found = find(x, type, depth + 1, seen);
				if (found != null)
					return found;
			}
		// Only classes of the AMap library are opened field by field, so the walk stays inside the
		// map's own objects and skips platform and JDK internals.
		if (!o.getClass().getName().startsWith("com.amap"))
			return null;
		// Walks the declared fields up the class chain, skipping primitives, which can't hold an
		// object, and statics, which belong to no single map.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!f.getType().isPrimitive() && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					T found = find(f.get(o), type, depth + 1, seen);
					if (found != null)
						return found;
				}
		return null;
	}
}
