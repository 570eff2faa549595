/*
 * Drives the main screen under Robolectric against the test server: the sync at launch and its
 * retry, tab paging, pressing back twice to exit, the watch list popup, the watch state window and
 * the shop button. Each test first registers an account and its watches, then opens the main
 * screen and works it through the action bar's custom view and through the latest popup or dialog.
 * The watches and the active one live in the XManiMgr singleton, which restart() clears to act
 * like a new process while the app's files stay. Each test sets the main field before the bar()
 * and title() helpers are used.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrano.mani.activities.XBindActivity;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.http.XHttpMgr;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J7 main screen sync, J8 watch list, J13 watch state, J14 shop link. */
public class MainScreenTest extends JobTestBase {
	/**
	 * Login name for the account and owner of every watch here; the failure case swaps the app's
	 * stored name away from it and then back.
	 */
	static final String USER = "13900000001";
	/**
	 * Watch names in the order the list is expected to show them; NAMES[i] is the watch with
	 * serial sn(i + 1).
	 */
	static final String[] NAMES = { "小明", "小红", "小刚", "小丽", "小强" };

	private XMainActivity main;

	/**
	 * Appends the index to a fixed prefix, so sn(1) and sn(2) are distinct watches; an index above
	 * 9 would make the serial one digit longer.
	 */
	static String sn(int i) {
		return "SN000000000" + i;
	}

	/** The config the app ships as default, with flight mode switched on. */
	static String flightOn() throws Exception {
		// Reads the asset from the source tree, relative to the working directory, and flips only
		// that exact opening tag; if the asset wrote the tag any other way, nothing would be
		// replaced and flight mode would stay off.
		return new String(Files.readAllBytes(Paths.get("src/main/assets/ManiDefault.xml")), StandardCharsets.UTF_8)
				.replace("<Flightmode Status=\"off\">", "<Flightmode Status=\"on\">");
	}

	/**
	 * The bar's buttons and title sit in its custom view, not in the activity's content, so
	 * findViewById on the activity would not reach them.
	 */
	static View bar(Activity activity, int id) {
		return activity.getActionBar().getCustomView().findViewById(id);
	}

	private View bar(int id) {
		return bar(main, id);
	}

	static PopupWindow popup() {
		// Only the newest popup the shadow application has seen, so once a second popup opens the
		// earlier one can't be reached here.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The list of the open watch window. */
	static ListView rows() {
		return popup().getContentView().findViewById(R.id.watchList);
	}

	/** Opens the watch list with the watch button. */
	private ListView watchList() {
		tap(bar(R.id.btnMani));
		return rows();
	}

	private String title() {
		return ((TextView) bar(R.id.title)).getText().toString();
	}

	@Test
	public void syncLoadsEachWatchShowsPagesAndRetries() throws Exception {
		account(USER, "pw1234");
		watch(USER, sn(2), "M01", "13800000002", NAMES[1], flightOn());
		watch(USER, sn(1), "M01", "13800000001", NAMES[0], null);
		main = launch(XMainActivity.class);
		// The progress dialog is the first dialog shown at launch; the lambda captures that exact
		// dialog, so the wait ends when it closes.
		ProgressDialog wait = (ProgressDialog) latestDialog();
		assertEquals("正在同步, 请稍候...", shadowOf(wait).getMessage().toString());
		waitUntil("sync", () -> !wait.isShowing());

		// the list, then each watch with its config
		List<Map<String, String>> down = server.received("downLoadInfo");
		// The first downLoadInfo request has serial 0, and then one request with infoindex 5 goes
		// out per watch; a set is compared because the two watches may be fetched in either order.
		assertEquals("0", down.get(0).get("serieno"));
		assertEquals(new HashSet<>(Arrays.asList(sn(1), sn(2))), down.stream()
				.filter(r -> "5".equals(r.get("infoindex"))).map(r -> r.get("serieno")).collect(Collectors.toSet()));
		XManiMgr mgr = XManiMgr.getInstance();
		assertEquals(2, mgr.getManis().size());
		// Only the watch stored with flightOn() has the flag set, which shows each config is
		// parsed per watch and not shared.
		assertTrue(mgr.getMani(sn(2)).cfg.mBase.flight.bON);
		assertFalse(mgr.getMani(sn(1)).cfg.mBase.flight.bON);
		// the first watch to arrive becomes active
		assertEquals(mgr.getActiveMani().name, title());
		assertTrue(title().equals(NAMES[0]) || title().equals(NAMES[1]));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pages).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.help).getVisibility());

		// tabs by tap and by swipe
		ViewPager pager = main.findViewById(R.id.tabPager);
		tap(main.findViewById(R.id.tabContact));
		idle(500);
		// The contact tab is page 2, and the swipe moves one page on to 3.
		assertEquals(2, pager.getCurrentItem());
		swipeLeft(pager);
		assertEquals(3, pager.getCurrentItem());

		// the server no longer knows the login: retry dialog; the retry syncs again
		XManiApplication.getAppData().name = "nobody";
		tap(bar(R.id.btnRefresh));
		// A ProgressDialog is also an AlertDialog, so it is excluded here to wait for the failure
		// alert rather than the sync's own progress dialog.
		waitUntil("failure", () -> latestDialog() instanceof AlertDialog
				&& !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
		assertEquals("同步失败, 请重新同步", shadowOf(latestAlert()).getMessage().toString());
		assertEquals(View.GONE, main.findViewById(R.id.pages).getVisibility());
		XManiApplication.getAppData().name = USER;
		// Counted before the retry: a good sync with two watches sends three downLoadInfo
		// requests, the list plus one for each watch.
		int before = server.received("downLoadInfo").size();
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("retry", () -> main.findViewById(R.id.pages).getVisibility() == View.VISIBLE);
		assertEquals(before + 3, server.received("downLoadInfo").size());

		// back twice exits
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次后退键退出程序", toast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		idle(2100);
	}

	/**
	 * Fakes a fling from 90% to 10% of the width at half the height: one down event, eight moves
	 * of 10% of the width each 20 ms apart, and the up at 200 ms, so 80% of the width in 0.2 s.
	 */
	private void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, w = v.getWidth();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		idle(500);
	}

	@Test
	public void watchListChoosesKeepsDeletesAndAdds() throws Exception {
		account(USER, "pw1234");
		for (int i = 0; i < 5; i++)
			watch(USER, sn(i + 1), "M01", "1380000000" + i, NAMES[i], null);
		main = openMain();
		// the active one is the first to arrive; another one is chosen
		int pick = title().equals(NAMES[4]) ? 3 : 4;

		ListView list = watchList();
		assertEquals("小明\n小红\n小刚\n小丽\n小强\n", texts(list));
		// a sixth watch is refused
		tap(popup().getContentView().findViewById(R.id.watchAdd));
		assertEquals("绑定的手表数不能超过5个", shadowOf(latestAlert()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// tap makes it active
		list.performItemClick(list.getChildAt(pick), pick, pick);
		idle(100);
		assertEquals(NAMES[pick], title());
		assertFalse(popup().isShowing());

		// kept after a restart of the app
		restart();
		main = openMain();
		assertEquals(NAMES[pick], title());

		// edit opens the bind screen in edit mode
		tap(watchList().getChildAt(1).findViewById(R.id.maniEdit));
		Intent edit = nextStarted();
		assertEquals(XBindActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, edit.getIntExtra("ManiOP", 0));
		assertEquals(sn(2), edit.getStringExtra("ManiSN"));

		// delete asks, unbinds on the server, removes it
		tap(watchList().getChildAt(0).findViewById(R.id.maniDelete));
		assertTrue(texts(latestAlert().getWindow().getDecorView()).contains("您确认需要删除 小明 吗?"));
		press(AlertDialog.BUTTON_POSITIVE);
		// The unbind reaches the server as doBinding with binding_type -1 and the serial of the
		// deleted watch.
		Map<String, String> unbind = awaitRequest("doBinding", 6);
		assertEquals("-1", unbind.get("binding_type"));
		assertEquals(sn(1), unbind.get("serieno"));
		waitUntil("deleted", () -> "删除成功！".equals(toast()));
		assertEquals("小红\n小刚\n小丽\n小强\n", texts(watchList()));
		assertEquals(NAMES[pick], title());

		// with four watches add opens the bind screen
		tap(popup().getContentView().findViewById(R.id.watchAdd));
		Intent add = nextStarted();
		assertEquals(XBindActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(1, add.getIntExtra("ManiOP", 0));
	}

	/** What a new start of the app process has: no statics, the app's files kept. */
	private void restart() throws Exception {
		// Nulls two static fields by reflection, XMainActivity.INSTANCE and XHttpMgr.mMgr, so
		// nothing from the earlier launch is held there.
		for (Object[] f : new Object[][] { { XMainActivity.class, "INSTANCE" }, { XHttpMgr.class, "mMgr" } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The manager object stays but loses its watches and its active serial, so the active
		// watch after reopening has to be read back from what was stored.
		XManiMgr.getInstance().clearAll();
		Field active = XManiMgr.class.getDeclaredField("mActiveSN");
		active.setAccessible(true);
		active.set(XManiMgr.getInstance(), null);
	}

	@Test
	public void homeButtonShowsTheWatchState() throws Exception {
		account(USER, "pw1234");
		watch(USER, sn(1), "M01", "13800000001", NAMES[0], flightOn());
		main = openMain();
		// One report line for the watch, with 75% in the battery column and a status column, which
		// the state window shows once the download returns.
		dataFile("reports.csv", sn(1) + ",2024-05-01 08:00:00,113.94,22.54,20,GPS,75%,正常,1.0");
		// Counted so the wait below is for the one new request the home button sends.
		int before = server.received("downLoadInfo").size();
		tap(bar(R.id.btnHome));
		Map<String, String> state = awaitRequest("downLoadInfo", before + 1);
		assertEquals(sn(1), state.get("serieno"));
		assertEquals("1", state.get("infoindex"));
		View window = popup().getContentView();
		// Waits for the battery value, since the window opens before the download has returned.
		waitUntil("state", () -> texts(window).contains("75%"));
		// Flight mode reads on because the watch was stored with flightOn().
		assertEquals("电量\n75%\n状态\n正常\n飞行模式\n开启\n上课模式\n开启\n免打扰\n关闭\n", texts(window));
	}

	@Test
	public void shopButtonOpensTheShop() throws Exception {
		account(USER, "pw1234");
		main = openMain();
		// The shop button starts a VIEW intent instead of an activity of the app.
		tap(bar(R.id.btnShop));
		Intent shop = nextStarted();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example", shop.getDataString());
	}
}
