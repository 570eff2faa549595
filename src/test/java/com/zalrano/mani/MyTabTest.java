/*
 * Tests the rows of the My tab: re-login, the update check, help, about, and the server address
 * dialog. myTab opens the main screen with one watch and returns the view of the fourth pager
 * page. The address test starts a second server and checks that a saved address sends the next
 * login there and not to the first server.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrano.mani.activities.XLoginActivity;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.WatchServer;

/** J33 the My tab's rows, J35 the server address. */
public class MyTabTest extends JobTestBase {

	/** Taps the 我的 tab of the main screen and returns its page. */
	static View myTab(XMainActivity main) {
		main.findViewById(R.id.tabMy).performClick();
		// Idles 500 ms so the pager has moved to the tab before its fragment is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The tag "android:switcher:" + pager id + ":" + position is the one FragmentPagerAdapter
		// gives its pages, so position 3 is the My page.
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.tabPager + ":3").getView();
	}

	private View myTab() throws Exception {
		account("kid", "secret1");
		watch("kid", "SN00000001", "M1", "13800000000", "小明", null);
		return myTab(openMain());
	}

	private static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	@Test
	public void rowsOpenLoginUpdateCheckHelpAndAbout() throws Exception {
		View my = myTab();
		tap(my.findViewById(R.id.relogin));
		assertEquals(XLoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		tap(my.findViewById(R.id.checkUpdate));
		// Waits until the shown dialog is the update result; the check sends exactly one
		// getUpdateDym request.
		waitUntil("检测结果", () -> latestDialog().isShowing() && "检测结果".equals(title(latestAlert())));
		assertEquals("无更新版本", shadowOf(latestAlert()).getMessage().toString());
		assertEquals(1, server.received("getUpdateDym").size());
		press(AlertDialog.BUTTON_NEGATIVE);

		tap(my.findViewById(R.id.help));
		Intent help = nextStarted();
		// Help opens a VIEW intent on a web page, not a screen of the app.
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://cdn.echuandan.com/12rhy7", help.getDataString());

		tap(my.findViewById(R.id.about));
		assertEquals("关于", title(latestAlert()));
		assertEquals("当前版本: 1.0", ((TextView) latestAlert().findViewById(R.id.tipMessage)).getText().toString());
	}

	@Test
	public void serverAddressTypedIsWhereTheNextLoginGoes() throws Exception {
		View my = myTab();
		String old = XManiApplication.getAppData().svrAddr;
		tap(my.findViewById(R.id.wlan));
		EditText addr = latestAlert().findViewById(R.id.svrAddr);
		assertEquals(old, addr.getText().toString());
		// A single space is refused with a toast and the stored address stays the same, so blank
		// input counts as empty.
		type(addr, " ");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("请输入服务器地址!", toast());
		assertEquals(old, XManiApplication.getAppData().svrAddr);

		// Port 0 lets the system pick a free port, which getPort() reads back; the finally block
		// stops the server even when an assertion fails.
		WatchServer two = new WatchServer(0, data);
		two.start();
		try {
			String where = "127.0.0.1:" + two.getPort();
			tap(my.findViewById(R.id.wlan));
			type((EditText) latestAlert().findViewById(R.id.svrAddr), where);
			press(AlertDialog.BUTTON_POSITIVE);
			// The typed address is stored in the default shared preferences under SVR_ADDR.
			assertEquals(where, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.getString(XManiApplication.SVR_ADDR, null));

			// the account is on the first server only: the second one refuses the login
			tap(my.findViewById(R.id.relogin));
			XLoginActivity login = follow(XLoginActivity.class);
			EditText psw = login.findViewById(R.id.userPassword);
			type(psw, "secret1");
			shadowOf(login).setCurrentFocus(psw);
			tap(login.findViewById(R.id.btnLogin));
			waitUntil("用户名或者密码错误", () -> "用户名或者密码错误".equals(toast()));
			// The login reaches only the second server, with the user name kept from the account,
			// and the first server gets no doLogin at all.
			assertEquals("kid", two.received("doLogin").get(0).get("username"));
			assertTrue(server.received("doLogin").isEmpty());
		} finally {
			two.stop();
		}
	}
}
