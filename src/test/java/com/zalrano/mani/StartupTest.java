/*
 * Tests the app's start-up screens under Robolectric against the `server` that the base class
 * provides, by launching an activity, running the main looper for set times and checking three
 * things: the activity started next, the dialog and view texts, and the requests the server
 * recorded. The welcome screen first checks the network, then calls getUpdateDym and, depending on
 * the saved account, logs in or goes to the guide. Counts such as
 * `received("getUpdateDym").size()` grow over a whole test, so later steps compare them against
 * totals.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrano.mani.activities.XAdvertActivity;
import com.zalrano.mani.activities.XGuideActivity;
import com.zalrano.mani.activities.XLoginActivity;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.activities.XRegisterActivity;
import com.zalrano.mani.activities.XWelcomeActivity;
import com.zalrano.mani.utils.XWaitDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 start-up, J2 guide, J34 software update, J36 advert screen, J37 wait screen. */
public class StartupTest extends JobTestBase {

	/** The class name of the activity the app started next, or null. */
	private String started() {
		// Reads nextStarted once, giving null both when nothing was started and when the intent
		// names only an action, such as the settings intent.
		Intent i = nextStarted();
		return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
	}

	/** Lets the screen draw n frames of 16 ms, as a device does. */
	private static void frames(int n) {
		// At 16 ms a frame, 250 frames are 4000 ms, which is one period of the guide's picture
		// change.
		for (int i = 0; i < n; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Opens the launcher and waits until it has started its next screen. */
	private Intent startUp() {
		// Taking the count before launching lets startUp run several times in one test, as
		// withNetworkChecksUpdateThenLogsIn does three times.
		int checks = server.received("getUpdateDym").size();
		XWelcomeActivity welcome = launch(XWelcomeActivity.class);
		idle(1500);
		// The count must not change in the first 1.5 s, so the update check cannot have been sent
		// at once.
		assertEquals("the update check comes after ~2 s", checks, server.received("getUpdateDym").size());
		// A one-element array lets the lambda keep the intent that ended the wait, because a
		// lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		waitUntil("next screen", () -> (next[0] = nextStarted()) != null);
		assertTrue(welcome.isFinishing());
		return next[0];
	}

	@Test
	public void noNetworkAsksToSetItUp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the welcome screen see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Built here rather than with launch so the controller stays at hand for pause and resume
		// below.
		ActivityController<XWelcomeActivity> c = Robolectric.buildActivity(XWelcomeActivity.class).setup();
		AlertDialog alert = latestAlert();
		assertEquals("网络不可用, 是否设置网络?", shadowOf(alert).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
		// The positive button only opens the system settings, so the welcome screen must stay
		// alive to check again on return.
		assertFalse(c.get().isFinishing());

		// back from the settings, still no network: asked again; Cancel closes the app
		c.pause().resume();
		idle(100);
		// The second question must be a new dialog that is showing, not the first one still held.
		assertTrue(latestAlert() != alert && latestAlert().isShowing());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
		// Without a network, not one update check may reach the server.
		assertTrue(server.received("getUpdateDym").isEmpty());
	}

	@Test
	public void withNetworkChecksUpdateThenLogsIn() throws Exception {
		account("kid", "secret1");
		assertEquals(XMainActivity.class.getName(), startUp().getComponent().getClassName());
		assertEquals(1, server.received("getUpdateDym").size());
		assertEquals("kid", awaitRequest("doLogin", 1).get("username"));
		assertEquals("secret1", server.received("doLogin").get(0).get("password"));

		// With a wrong password the login is still sent (two in total) but fails, so the login
		// screen follows.
		XManiApplication.getAppData().psw = "wrong12";
		assertEquals(XLoginActivity.class.getName(), startUp().getComponent().getClassName());
		assertEquals(2, server.received("doLogin").size());

		// With autoLogin off, no login is sent and the count stays at 2, yet the update check
		// still runs, giving 3 in total.
		XManiApplication.getAppData().autoLogin = false;
		assertEquals(XLoginActivity.class.getName(), startUp().getComponent().getClassName());
		assertEquals(2, server.received("doLogin").size());
		assertEquals(3, server.received("getUpdateDym").size());
	}

	@Test
	public void guideCrossFadesAndLeadsToLoginOrRegister() {
		// No account is set in this test, so the start goes to the guide.
		Intent intent = startUp();
		assertEquals(XGuideActivity.class.getName(), intent.getComponent().getClassName());
		XGuideActivity guide = launch(XGuideActivity.class, intent);
		ImageView one = guide.findViewById(R.id.imageView1), two = guide.findViewById(R.id.imageView2);
		assertEquals(R.drawable.welcome, shadowOf(one.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, two.getVisibility());
		// every ~4 s the next picture fades in on the other view while the old one fades out
		int[] order = { R.drawable.guid_2, R.drawable.guid_3, R.drawable.guid_4, R.drawable.welcome };
		// This 1.6 s lead puts the checks of the loop at 5.6 s, 9.6 s, 13.6 s and 17.6 s after
		// launch.
		frames(100);
		for (int i = 0; i < order.length; i++) {
			frames(250);
			// The incoming view alternates: at even i it is `two` (guid_2, then guid_4), at odd i
			// it is `one` (guid_3, then welcome again).
			ImageView in = i % 2 == 0 ? two : one, out = i % 2 == 0 ? one : two;
			assertEquals(order[i], shadowOf(in.getDrawable()).getCreatedFromResId());
			assertTrue(in.isShown() && out.isShown());
			assertTrue(in.getAnimation() instanceof AlphaAnimation);
		}

		tap(guide.findViewById(R.id.btnLogin));
		assertEquals(XLoginActivity.class.getName(), started());
		assertTrue(guide.isFinishing());
		// A second guide is launched because the first one is finishing after the login tap.
		XGuideActivity again = launch(XGuideActivity.class);
		tap(again.findViewById(R.id.btnRegister));
		assertEquals(XRegisterActivity.class.getName(), started());
	}

	@Test
	public void newerVersionDownloadedButForeignSignerRefused() throws Exception {
		// A 3000-byte file is served as the new apk; the test expects the app to download it and
		// then refuse it.
		Files.write(new File(data, "mani-2.apk").toPath(), new byte[3000]);
		dataFile("update.properties", "version_code=2", "version_name=2.0", "functions=更快的定位",
				"apk=mani-2.apk");
		launch(XWelcomeActivity.class);
		waitUntil("update dialog", () -> latestDialog() != null && latestDialog().isShowing()
				&& "软件更新".equals(shadowOf(latestAlert()).getTitle().toString()));
		assertTrue(shadowOf(latestAlert()).getMessage().toString().endsWith("更快的定位"));
		press(AlertDialog.BUTTON_POSITIVE);

		AlertDialog download = latestAlert();
		assertEquals("正在更新", shadowOf(download).getTitle().toString());
		ProgressBar bar = download.findViewById(R.id.updateProgress);
		TextView percent = download.findViewById(R.id.updateText);
		waitUntil("更新失败!", () -> "更新失败!".equals(toast()));
		// A bar above 90 shows that the whole file came down before the app refused it.
		assertTrue(bar.getProgress() > 90);
		assertTrue(percent.getText().toString().matches("9\\d%|100%"));
		assertFalse(download.isShowing());
		// The refused download must not be left in the app's files folder.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "xmani/Mani.apk").exists());
		// the start goes on as without an update: first run, the guide
		assertEquals(XGuideActivity.class.getName(), started());
	}

	@Test
	public void advertCountsDownThenMain() {
		XAdvertActivity advert = launch(XAdvertActivity.class);
		TextView text = advert.findViewById(R.id.advertText);
		assertTrue(text.getText().toString().startsWith("广告页计时: "));
		idle(2000);
		// After 2 s the countdown shows 2.
		assertEquals("广告页计时: 2", text.getText().toString());
		idle(2500);
		// At 4.5 s nothing has started yet; at 5.5 s main has, so the countdown ends between the
		// two.
		assertNull(started());
		idle(1000);
		assertEquals(XMainActivity.class.getName(), started());
		assertTrue(advert.isFinishing());

		// left with back before the end: main does not open
		ActivityController<XAdvertActivity> left = Robolectric.buildActivity(XAdvertActivity.class).setup();
		// Back is pressed 1 s in, and the activity is destroyed, long before the countdown would
		// end.
		idle(1000);
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// This waits past the 5.5 s mark, so a timer left running would have started main by now.
		idle(5000);
		assertNull(started());
	}

	@Test
	public void waitScreenShowsPrompt() {
		// The prompt reaches the wait screen through the EXT_FLAG extra.
		XWaitDialog wait = launch(XWaitDialog.class, new Intent().putExtra(XWaitDialog.EXT_FLAG, "正在同步, 请稍候..."));
		assertEquals("正在同步, 请稍候...", ((TextView) wait.findViewById(R.id.tipString)).getText().toString());
		// made from code, before any screen shows it
		assertTrue(XWaitDialog.displayWait("正在同步, 请稍候...") != null);
	}
}
