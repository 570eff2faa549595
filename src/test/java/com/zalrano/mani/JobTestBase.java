package com.zalrano.mani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.http.XHttpMgr;
import com.zalrano.mani.utils.XLogFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.WatchServer;

/**
 * Runs the app in Robolectric against the watch-server stand-in on a free port of this machine,
 * reached through the app's own server address setting, and drives it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected WatchServer server;
	protected File data;

	@Before
	public void startServer() throws Exception {
		// Must run before anything touches the app, or a singleton from an earlier test keeps its
		// state, such as an old server port.
		resetStatics();
		// Frames come at a steady pace: the guide's cross-fade never ends, and would otherwise keep
		// Robolectric's frame clock busy forever.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		data = Files.createTempDirectory("watchdata").toFile();
		// Port 0 lets the system pick a free port; getPort gives the one chosen.
		server = new WatchServer(0, data);
		server.start();
		// Saved so the app sends its requests to this server instead of its configured one.
		XManiApplication.getAppData().svrAddr = "127.0.0.1:" + server.getPort();
		XManiApplication.saveValues();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The app's singletons outlive a test in Robolectric's sandbox: start each test afresh. */
	private static void resetStatics() throws Exception {
		setStatic(XHttpMgr.class, "mMgr", null);
		setStatic(XMainActivity.class, "INSTANCE", null);
		setStatic(XLogFile.class, "mInstance", null);
		XManiMgr.getInstance().clearAll();
		Field active = XManiMgr.class.getDeclaredField("mActiveSN");
		active.setAccessible(true);
		// Cleared after clearAll so no watch is active when the test starts.
		active.set(XManiMgr.getInstance(), null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Lets the main looper run and the app's request threads answer, for about ms of app time. */
	protected void idle(long ms) {
		// Steps of 100 ms, so ms is rounded up: idle(50) advances 100 ms, idle(500) five steps.
		// The 10 ms real sleep per step lets request threads answer.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
	}

	/** Runs the app until cond holds; fails after 15 s of real time. */
	protected void waitUntil(String what, BooleanSupplier cond) {
		// A real-time limit, because request threads run in real time while looper time only moves
		// through idleFor.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
	}

	/** Waits until the stand-in has received count requests of that name; returns the last. */
	protected Map<String, String> awaitRequest(String name, int count) {
		// Waits for at least count requests and returns the count-th, so later requests of the
		// same name do not change the result.
		waitUntil(name + " #" + count, () -> server.received(name).size() >= count);
		List<Map<String, String>> list = server.received(name);
		return list.get(count - 1);
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** The intent of the next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the activity the app asked for with its next startActivity, as Android does. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent intent = nextStarted();
		// Also fails on an intent without a component, which cannot be matched to a class.
		if (intent == null || intent.getComponent() == null)
			throw new AssertionError("no activity started, expected " + expected.getSimpleName());
		if (!intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		// Built with the app's own intent, so its extras reach the new screen.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the latest alert dialog (AlertDialog.BUTTON_POSITIVE ...). */
	protected void press(int which) {
		latestAlert().getButton(which).performClick();
		idle(100);
	}

	protected void tap(View v) {
		v.performClick();
		idle(100);
	}

	/** A finger on the row of the list, moved sideways by dx (0: a tap), from the side it leaves. */
	protected void drag(ListView list, int row, float dx) {
		// Scrolls the row into view, since child views exist only for visible rows and are indexed
		// from the first visible one.
		list.setSelection(row); // scrolled to the row
		idle(100);
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		// Starts at 80 % of the width for a leftward move and 20 % for a rightward one, so the
		// finger stays inside the list. Width 400, dx -200: from x 320 to 120.
		float x = list.getWidth() * (dx < 0 ? 0.8f : 0.2f), y = v.getTop() + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, down, x, y);
		// Four moves of a quarter of dx each; with dx 0 only down and up are sent.
		for (int i = 1; dx != 0 && i <= 4; i++)
			touch(list, MotionEvent.ACTION_MOVE, down, x + dx * i / 4, y);
		touch(list, MotionEvent.ACTION_UP, down, x + dx, y);
		idle(300);
	}

	private void touch(View list, int action, long down, float x, float y) {
		// Every event of a gesture shares the down time, as a real touch sequence does.
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
		idle(50);
	}

	protected void type(TextView v, String text) {
		v.requestFocus();
		v.setText(text);
	}

	/** Every text shown under a view, for asserting what a user sees. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden views and all their children are skipped, so the result is only what a user could
		// see.
		if (!v.isShown())
			return;
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Writes a data file of the stand-in (products.csv, reports.csv, update.properties ...). */
	protected void dataFile(String name, String... lines) throws Exception {
		Files.write(new File(data, name).toPath(), String.join("\n", lines).concat("\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends one request to the stand-in, as the app does, to set up accounts and watches. */
	protected String post(String name, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// fields are name/value pairs; an odd count throws on the last name. Only values are
		// URL-encoded.
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0)
				body.append('&');
			body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/Wrswatch/" + name + ".do").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, so a failed setup request fails the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An account on the stand-in, logged in as the app keeps it. */
	protected void account(String name, String psw) throws Exception {
		post("doValidate", "register_type", "1", "username", name, "password", psw);
		XManiApplication.XAppData d = XManiApplication.getAppData();
		d.name = name;
		d.psw = psw;
		d.first = false;
		XManiApplication.saveValues();
	}

	/** A product the stand-in knows, bound to the user with the given config (null: the default). */
	protected void watch(String user, String sn, String model, String tel, String name, String config)
			throws Exception {
		List<String> lines = new ArrayList<>();
		File products = new File(data, "products.csv");
		// Appends to products.csv, so several watches can be known in one test.
		if (products.exists())
			lines.addAll(Files.readAllLines(products.toPath(), StandardCharsets.UTF_8));
		lines.add(sn + "," + model);
		dataFile("products.csv", lines.toArray(new String[0]));
		post("doBinding", "binding_type", "1", "username", user, "serieno", sn, "product_model", model,
				"tel", tel, "maniname", name, "config", config == null ? "" : config);
	}

	/** XMainActivity, opened as after a login, with its first sync done. */
	protected XMainActivity openMain() {
		XMainActivity main = launch(XMainActivity.class);
		// Waits for the first download and for every shown dialog to close.
		waitUntil("first sync", () -> server.received("downLoadInfo").size() > 0
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		idle(300);
		return main;
	}
}
