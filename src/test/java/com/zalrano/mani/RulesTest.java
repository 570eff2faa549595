/*
 * Checks the rules the app's jobs rely on: the value validators and time arithmetic in XUtils, the
 * fallbacks used when alarm, school and call settings XML is parsed, how XManiMgr picks, stores
 * and restores the active watch, when the server accepts an uploaded watch, retry counting for a
 * watch download, the serial carried in SMS commands, and coordinate shifting. Tests that need a
 * signed-in account and watches create them with the account and watch helpers and talk to the
 * shared test server. The retry test starts its own local HttpServer so it can script a sequence
 * of failing answers.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.config.activities.XAlarmActivity.XAlarmSet;
import com.zalrano.mani.config.activities.XCallSetupActivity.XCallSet;
import com.zalrano.mani.config.activities.XSchoolActivity.XSchoolSet;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.fragments.XSMSService;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.http.XHttpTask;
import com.zalrano.mani.http.XWebTask;
import com.zalrano.mani.structs.XSliceAdapter.XTimeSlice;
import com.zalrano.mani.utils.CoordinateConvert;
import com.zalrano.mani.utils.XUtils;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the jobs rest on: value checks, config parse fallbacks, active watch, retries, SMS serial. */
public class RulesTest extends JobTestBase {

	@Test
	public void timeChecks() {
		// A valid time needs one colon, hours 0 to 23 and minutes 0 to 59. Outer spaces are
		// accepted, as " 23:59 " shows. Seconds, a missing hour or an empty string are refused,
		// and null gives false instead of throwing.
		assertTrue(XUtils.isValidTime("00:00"));
		assertTrue(XUtils.isValidTime(" 23:59 "));
		assertFalse(XUtils.isValidTime("24:00"));
		assertFalse(XUtils.isValidTime("12:60"));
		assertFalse(XUtils.isValidTime("-1:30"));
		assertFalse(XUtils.isValidTime("1230"));
		assertFalse(XUtils.isValidTime("12:30:00"));
		assertFalse(XUtils.isValidTime(":30"));
		assertFalse(XUtils.isValidTime(""));
		assertFalse(XUtils.isValidTime(null));
		// "HH:mm" as HH*100+mm, compared in time order
		assertEquals(830, XUtils.toTimePoint("08:30"));
		// "9:05" becomes 905 and "10:00" becomes 1000, so a one-digit hour still orders correctly
		// as a plain int comparison.
		assertTrue(XUtils.toTimePoint("9:05") < XUtils.toTimePoint("10:00"));
		// null maps to 0, the same point as midnight.
		assertEquals(0, XUtils.toTimePoint(null));
		// inside a slice: ends exclusive; a slice ending before it starts wraps past midnight
		assertTrue(XUtils.inSlice(1000, slice("08:00", "12:00")));
		// The start point is outside too: 800 for an 08:00 slice gives false, just as 1200 does
		// for its 12:00 end.
		assertFalse(XUtils.inSlice(800, slice("08:00", "12:00")));
		assertFalse(XUtils.inSlice(1200, slice("08:00", "12:00")));
		assertFalse(XUtils.inSlice(1300, slice("08:00", "12:00")));
		// A 22:00–06:00 slice contains 2330 before midnight and 100 after it, but not 1200 at
		// midday.
		assertTrue(XUtils.inSlice(2330, slice("22:00", "06:00")));
		assertTrue(XUtils.inSlice(100, slice("22:00", "06:00")));
		assertFalse(XUtils.inSlice(1200, slice("22:00", "06:00")));
	}

	@Test
	public void repeatChecks() {
		// Repeat strings use weekday digits 1 to 7 in any order, so "75" passes. A 0 or an 8, a
		// separator, or an empty or null string fails.
		assertTrue(XUtils.isValidRepeat("1234567"));
		assertTrue(XUtils.isValidRepeat("75"));
		assertFalse(XUtils.isValidRepeat("1230"));
		assertFalse(XUtils.isValidRepeat("128"));
		assertFalse(XUtils.isValidRepeat("1,2"));
		assertFalse(XUtils.isValidRepeat(""));
		assertFalse(XUtils.isValidRepeat(null));
	}

	@Test
	public void sliceCheckRefusesStartNotBeforeEnd() {
		// A plain Activity hosts the alert that checkSlice shows when it refuses a slice.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(XUtils.checkSlice(screen, "08:00", "08:01", "时间段1"));
		// A valid slice returns true and opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		assertFalse(XUtils.checkSlice(screen, "12:00", "08:00", "时间段2"));
		Dialog shown = latestAlert();
		assertTrue(shown.isShowing());
		assertTrue(texts(shown.getWindow().getDecorView()).contains("时间段2 开始时间大于结束时间, 请重设"));
		// The label passed as the last argument starts the message, and the alert's title is 错误.
		assertTrue(texts(shown.getWindow().getDecorView()).contains("错误"));
		// Closing this alert means the next check reads the alert opened by the equal-times case.
		shown.dismiss();

		// Equal start and end are refused under the same message, so 08:00–08:01 is the shortest
		// slice these cases accept.
		assertFalse(XUtils.checkSlice(screen, "09:30", "09:30", "时间段3"));
		assertTrue(texts(latestAlert().getWindow().getDecorView()).contains("时间段3 开始时间大于结束时间"));
	}

	@Test
	public void settingValueChecks() {
		// Zones are whole hours from -11 to 12, so -12, 13 and the fraction 8.5 all fail.
		assertTrue(XUtils.isValidZone("-11"));
		assertTrue(XUtils.isValidZone("12"));
		assertFalse(XUtils.isValidZone("-12"));
		assertFalse(XUtils.isValidZone("13"));
		assertFalse(XUtils.isValidZone("8.5"));
		assertFalse(XUtils.isValidZone(null));

		// Profile, contact and alert names match ignoring case and outer spaces. Each validator
		// has its own word list, so "outdoor" is a valid alert but not a valid profile, and "all"
		// is a valid school contact but not a valid do-not-disturb contact.
		assertTrue(XUtils.isValidProfile(" Normal "));
		assertTrue(XUtils.isValidProfile("mute"));
		assertFalse(XUtils.isValidProfile("outdoor"));
		assertFalse(XUtils.isValidProfile(""));

		assertTrue(XUtils.isValidDisturbContact("BlackList"));
		assertTrue(XUtils.isValidDisturbContact("phonebook"));
		assertFalse(XUtils.isValidDisturbContact("all"));
		assertFalse(XUtils.isValidDisturbContact(null));

		assertTrue(XUtils.isValidSchoolContact("flight"));
		assertTrue(XUtils.isValidSchoolContact("ALL"));
		assertFalse(XUtils.isValidSchoolContact("nobody"));
		assertFalse(XUtils.isValidSchoolContact(""));

		assertTrue(XUtils.isValidAlert("outdoor"));
		assertTrue(XUtils.isValidAlert(" Vibrate"));
		assertFalse(XUtils.isValidAlert("normal"));
		assertFalse(XUtils.isValidAlert(null));
	}

	@Test
	public void setParseFallbacks() {
		// null, empty, non-XML and cut-off XML must each give the full default set, not an
		// exception.
		for (String bad : new String[] { null, "", "garbage", "<Alarmsetup><Interval>" }) {
			XAlarmSet alarm = new XAlarmSet(bad);
			// The defaults, in field order, are interval 5, times 3, volume 5, vibrate 1 and ring
			// 1, with no alarms.
			assertArrayEquals(bad, new int[] { 5, 3, 5, 1, 1 },
					new int[] { alarm.interval, alarm.times, alarm.volume, alarm.bVibrate, alarm.bRing });
			assertTrue(alarm.alarms.isEmpty());
			XSchoolSet school = new XSchoolSet(bad);
			assertTrue(school.bON);
			assertTrue(school.slices.isEmpty());
			// A school set built from unusable XML is on, with no slices, phonebook contacts and
			// vibrate alerting.
			assertEquals("phonebook", school.communication);
			assertEquals("vibrate", school.alerting);
			XCallSet call = new XCallSet(bad);
			assertTrue(call.bVibrate);
			assertEquals(1, call.speaker);
		}

		// Each field falls back on its own. Interval 99 and the non-numeric Alertnum drop to 5 and
		// 3, Callvolume 2 and Vibrate 0 are kept, and Ring 2 is not taken, so ring stays 1.
		XAlarmSet alarm = new XAlarmSet("<Alarmsetup><Interval>99</Interval><Alertnum>x</Alertnum>"
				+ "<Ring>2</Ring><Callvolume>2</Callvolume><Vibrate>0</Vibrate>"
				+ "<Alarm Status=\"off\"><Time>25:00</Time><Repeat>1280</Repeat></Alarm>"
				+ "<Alarm Status=\"on\"><Time>06:45</Time><Repeat>67</Repeat></Alarm></Alarmsetup>");
		assertArrayEquals(new int[] { 5, 3, 2, 0, 1 },
				new int[] { alarm.interval, alarm.times, alarm.volume, alarm.bVibrate, alarm.bRing });
		// An alarm with bad values is kept, not dropped. Its time 25:00 becomes 17:00 and its
		// repeat 1280 becomes 12345, while its off status is still read.
		assertEquals(2, alarm.alarms.size());
		assertFalse(alarm.alarms.get(0).bON);
		assertEquals("17:00", alarm.alarms.get(0).time);
		assertEquals("12345", alarm.alarms.get(0).repeat);
		assertTrue(alarm.alarms.get(1).bON);
		assertEquals("06:45", alarm.alarms.get(1).time);
		assertEquals("67", alarm.alarms.get(1).repeat);

		// Bad parts of a slice are replaced one at a time. Start 7:61 becomes 07:30 and repeat 9
		// becomes 12345. End 24:00 becomes 12:00, even though the second slice then ends before
		// its 13:00 start.
		XSchoolSet school = new XSchoolSet("<Schoolmode Status=\"off\"><Timeslice><Start>7:61</Start>"
				+ "<End>11:30</End><Repeat>9</Repeat></Timeslice><Timeslice><Start>13:00</Start>"
				+ "<End>24:00</End><Repeat>135</Repeat></Timeslice>"
				+ "<Communication>everyone</Communication><Alerting>loud</Alerting></Schoolmode>");
		assertFalse(school.bON);
		assertEquals(2, school.slices.size());
		XTimeSlice first = school.slices.get(0), second = school.slices.get(1);
		assertEquals("07:30 11:30 12345", first.startTime + " " + first.endTime + " " + first.repeat);
		assertEquals("13:00 12:00 135", second.startTime + " " + second.endTime + " " + second.repeat);
		// An unknown communication value falls back to flight, not to the phonebook default used
		// when the whole XML is unusable. An unknown alerting value falls back to vibrate.
		assertEquals("flight", school.communication);
		assertEquals("vibrate", school.alerting);

		// Connectremind off clears bVibrate and a non-numeric Calltts gives 0. Speaker 7 is out of
		// range and stays 1, and Light 1 is kept.
		XCallSet call = new XCallSet("<Callsetup><Connectremind>off</Connectremind><Calltts>x</Calltts>"
				+ "<Speaker>7</Speaker><Light>1</Light></Callsetup>");
		assertFalse(call.bVibrate);
		assertEquals(0, call.tts);
		assertEquals(1, call.speaker);
		assertEquals(1, call.light);
	}

	@Test
	public void activeWatchRules() throws Exception {
		account("mama", "secret1");
		watch("mama", "WATCH00000002", "M01", "13800000002", "小二", null);
		XMainActivity main = openMain();
		XManiMgr mgr = XManiMgr.getInstance();
		// nothing chosen yet: the first watch
		assertEquals("WATCH00000002", mgr.getActiveSN());
		assertEquals("小二", title(main));

		// watches sorting before it arrive: a valid choice stays
		watch("mama", "WATCH00000003", "M01", "13800000003", "小三", null);
		// A serial that sorts before the active one must not take its place once the list is
		// reloaded.
		watch("mama", "WATCH00000001", "M01", "13800000001", "小一", null);
		tap(main.getActionBar().getCustomView().findViewById(R.id.btnRefresh));
		// Waits for the third watch to be listed and for every shown dialog to close, so the check
		// below runs after the refresh has finished.
		waitUntil("refresh", () -> mgr.getManis().size() == 3
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals("WATCH00000002", mgr.getActiveMani().sn);

		// only listed serials, in any case
		mgr.setActiveMani("WATCH00000009");
		// An unknown serial leaves the choice unchanged. A lowercase serial matches its listed
		// watch, and the manager then returns the listed casing.
		assertEquals("WATCH00000002", mgr.getActiveMani().sn);
		mgr.setActiveMani("watch00000003");
		assertEquals("WATCH00000003", mgr.getActiveMani().sn);
		assertEquals("小三", title(main));
		File ini = new File(main.getFilesDir(), "mani.ini");
		// mani.ini stores the serial exactly as it was passed in, lowercase here, under the
		// "active" key of a small JSON object.
		assertEquals("{\"active\":\"watch00000003\"}", read(ini));

		// the active watch is gone: back to the first by serial
		mgr.removeMani("WATCH00000003");
		assertEquals("WATCH00000001", mgr.getActiveMani().sn);
		assertEquals("小一", title(main));
		// The fallback choice is written back to mani.ini as well.
		assertEquals("{\"active\":\"WATCH00000001\"}", read(ini));

		// the choice comes back from mani.ini in a new process
		mgr.setActiveMani("watch00000002");
		mgr.clearAll();
		// With mActiveSN cleared by reflection after clearAll, loadManis can only get the choice
		// from mani.ini, as a new process would.
		Field active = XManiMgr.class.getDeclaredField("mActiveSN");
		active.setAccessible(true);
		active.set(mgr, null);
		mgr.loadManis();
		// The restored serial keeps the casing stored in the file.
		assertEquals("watch00000002", mgr.getActiveSN());
		// and the app's default watch from its settings
		XManiApplication.getAppData().watch = "WATCH00000002";
		XManiApplication.saveValues();
		XManiApplication.getApplication().onCreate();
		assertEquals("WATCH00000002", XManiApplication.getAppData().watch);

		// a watch added by its config alone, with none active, can be removed
		active.set(mgr, null);
		mgr.setManiXml(main, "WATCH00000004", XManiMgr.getDefaultXml());
		// Removing must succeed with no active serial set, after which getMani finds nothing.
		mgr.removeMani("WATCH00000004");
		assertNull(mgr.getMani("WATCH00000004"));
	}

	@Test
	public void uploadedWatchJoinsOnlyWhenTheServerTakesIt() throws Exception {
		account("mama", "secret1");
		openMain();
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = new XManiMgr.XMani();
		mani.sn = "WATCH00000005";
		mani.cfg = new XManiCfg(XManiMgr.getDefaultXml());
		// The server refuses a watch that is not bound to the account. Its message is shown as a
		// toast, and the watch is not added locally.
		mgr.uploadMani(mani);
		waitUntil("refusal", () -> "该用户与手表未绑定".equals(toast()));
		assertNull(mgr.getMani("WATCH00000005"));

		// Once the binding exists on the server, the same upload is accepted and the watch joins
		// the manager's list.
		watch("mama", "WATCH00000005", "M01", "13800000005", "小五", null);
		mgr.uploadMani(mani);
		waitUntil("accepted", () -> mgr.getMani("WATCH00000005") != null);
	}

	@Test
	public void oneHttpTaskSendsEachOfItsRequests() {
		// A thread-safe list, because the task's callbacks add answers while waitUntil reads the
		// size.
		List<String> answers = new CopyOnWriteArrayList<>();
		XHttpTask task = new XHttpTask(RuntimeEnvironment.getApplication());
		String base = "http://127.0.0.1:" + server.getPort() + "/Wrswatch/";
		// One task instance gets two posts in a row, and both must reach the server; the second
		// carries no parameters at all.
		task.doPostTask(base + "doLogin.do", List.of(new BasicNameValuePair("username", "kid"),
				new BasicNameValuePair("password", "abc123")), msg -> answers.add((String) msg.obj), false, null, null, 1);
		task.doPostTask(base + "getUpdateDym.do", null, msg -> answers.add((String) msg.obj), false, null, null, 2);
		waitUntil("both answers", () -> answers.size() == 2);
		// The server records posted forms by action name, so the login's username and the single
		// update request can be checked.
		assertEquals("kid", server.received("doLogin").get(0).get("username"));
		assertEquals(1, server.received("getUpdateDym").size());
	}

	@Test
	public void watchDownloadIsRetriedTheGivenTimes() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is then written into svrAddr so the app's
		// requests reach this server.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// Answers follow the hit count: the first gets 503, the second a 200 with an HTML body
			// that is not JSON, and every later hit a 200 with a JSON body.
			int n = hits.incrementAndGet();
			byte[] body = (n == 2 ? "<html>busy</html>" : "{\"downloadResult\":5}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(n == 1 ? 503 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		busy.start();
		try {
			XManiApplication.getAppData().svrAddr = "127.0.0.1:" + busy.getAddress().getPort();
			// an error status, then an answer that is no JSON: with 2 tries the failure is reported
			List<Integer> results = new CopyOnWriteArrayList<>();
			// The handler runs on the main looper and records each message's what code, so the
			// list shows how many outcomes were reported and which ones.
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					results.add(msg.what);
				}
			};
			// The last argument of start is the number of tries. With 2, both scripted bad answers
			// are used up, so the download fails.
			new XWebTask(XHttpMgr.XACTION_DOWNLOAD, XWebTask.WEB_DOWN_WATCH, "WATCH00000001", null, handler,
					false).start(RuntimeEnvironment.getApplication(), null, 2);
			waitUntil("failure reported", () -> !results.isEmpty());
			// Waiting longer shows that no third request and no second message follow the reported
			// failure.
			idle(500);
			assertEquals(2, hits.get());
			assertEquals(List.of(XHttpMgr.XFAIL), results);

			// with 3 tries the third, good answer ends it
			hits.set(0);
			// With hits reset to 0, the scripted sequence starts over, so the first try again gets
			// 503.
			results.clear();
			new XWebTask(XHttpMgr.XACTION_DOWNLOAD, XWebTask.WEB_DOWN_WATCH, "WATCH00000001", null, handler,
					false).start(RuntimeEnvironment.getApplication(), null, 3);
			waitUntil("success reported", () -> !results.isEmpty());
			idle(500);
			assertEquals(3, hits.get());
			assertEquals(List.of(XHttpMgr.XOK), results);
		} finally {
			busy.stop(0);
		}
	}

	@Test
	public void smsCommandsCarryTheShortSerial() throws Exception {
		String longSn = "0123456789ABCDEFGHIJKLMNOPQRSTUV";	// 32 characters
		String shortSn = longSn.substring(1);			// 31 characters
		account("mama", "secret1");
		watch("mama", longSn, "M01", "13800000001", "小一", null);
		watch("mama", shortSn, "M01", "13800000002", "小二", null);
		XMainActivity main = openMain();
		XManiApplication.getAppData().smsFlag = true;
		// smsFlag is switched on so sendInterAction actually sends a text message.
		XSMSService sms = new XSMSService(main);

		XManiMgr.getInstance().setActiveMani(longSn);
		sms.sendInterAction("LW#", null);
		// Commands go to the phone number of the active watch.
		assertEquals("13800000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// A 32-character serial is not sent whole. The command carries a shortened form, framed as
		// **#MANI#serial#command.
		assertEquals("**#MANI#357ACEHJLOQS#LW#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		XManiMgr.getInstance().setActiveMani(shortSn);
		sms.sendInterAction("JT#", null);
		// The 31-character serial is carried unchanged.
		assertEquals("**#MANI#" + shortSn + "#JT#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// Unregisters the monitor the service set up.
		sms.unregisterMonitor();
	}

	@Test
	public void coordinatesShiftOnlyInChina() {
		// Shanghai, the published WGS-84 -> GCJ-02 pair
		double[] sh = CoordinateConvert.wgs2GCJ(31.1774276, 121.5272106);
		// The Shanghai point must shift to the expected pair within 1e-9. The Tokyo point below
		// must come back exactly, with zero tolerance, because points outside China are not
		// shifted.
		assertEquals(31.17530398364597, sh[0], 1e-9);
		assertEquals(121.531541859215, sh[1], 1e-9);
		// Tokyo is outside China
		assertArrayEquals(new double[] { 35.6895, 139.6917 }, CoordinateConvert.wgs2GCJ(35.6895, 139.6917), 0);
	}

	/**
	 * Sets only start and end; repeat stays unset, which is enough for the inSlice checks.
	 */
	private static XTimeSlice slice(String start, String end) {
		XTimeSlice s = new XTimeSlice();
		s.startTime = start;
		s.endTime = end;
		return s;
	}

	/**
	 * Reads the watch name shown in the main screen's custom action bar title.
	 */
	private static String title(XMainActivity main) {
		return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Reads mani.ini whole as UTF-8 so its JSON text can be compared exactly.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
