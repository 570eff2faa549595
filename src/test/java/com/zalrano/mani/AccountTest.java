package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrano.mani.activities.XForgetPasswrodActivity;
import com.zalrano.mani.activities.XLoginActivity;
import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.activities.XManiApplication;
import com.zalrano.mani.activities.XRegisterActivity;
import com.zalrano.mani.activities.XResetActivity;
import com.zalrano.mani.http.XHttpMgr;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J3 register, J4 log in, J5 forgotten password, J6 change password. */
public class AccountTest extends JobTestBase {

	/** Types into a field of the screen, which then holds the focus. */
	private void enter(Activity a, int id, String text) {
		EditText v = a.findViewById(id);
		type(v, text);
		shadowOf(a).setCurrentFocus(v);
	}

	/** Taps the button and checks the toast it shows at once. */
	private void refused(Activity a, int button, String message) {
		tap(a.findViewById(button));
		assertEquals(message, toast());
	}

	/** Taps the button and waits for the toast the server's answer brings. */
	private void answered(Activity a, int button, String message) {
		tap(a.findViewById(button));
		waitUntil(message, () -> message.equals(toast()));
	}

	private void opensMain(Activity a) {
		waitUntil("main screen", a::isFinishing);
		Intent next = nextStarted();
		assertEquals(XMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void registerChecksFieldsThenLogsInTheNewName() throws Exception {
		post("doValidate", "register_type", "1", "username", "taken", "password", "secret1");
		XLoginActivity login = launch(XLoginActivity.class);
		tap(login.findViewById(R.id.btnRegister));
		XRegisterActivity reg = follow(XRegisterActivity.class);
		enter(reg, R.id.userName, "ab");
		refused(reg, R.id.btnRegister, "用户名长度应为3到15个字符");
		enter(reg, R.id.userName, "taken");
		enter(reg, R.id.userPassword, "12345");
		refused(reg, R.id.btnRegister, "密码长度应为6到12位");
		enter(reg, R.id.userPassword, "123456");
		enter(reg, R.id.userPassword2, "654321");
		refused(reg, R.id.btnRegister, "两次输入的密码不一致");
		enter(reg, R.id.userPassword2, "123456");
		answered(reg, R.id.btnRegister, "用户名已存在");

		enter(reg, R.id.userName, "kid02");
		tap(reg.findViewById(R.id.btnRegister));
		opensMain(reg);
		Map<String, String> sent = server.received("doValidate").get(2);
		assertEquals("1", sent.get("register_type"));
		assertEquals("kid02", sent.get("username"));
		assertEquals("123456", server.received("doLogin").get(0).get("password"));
		XManiApplication.XAppData d = XManiApplication.getAppData();
		assertEquals("kid02", d.name);
		assertEquals("123456", d.psw);
		assertFalse(d.first);
	}

	@Test
	public void loginChecksFieldsAndAnswersAndSavesTheChoice() throws Exception {
		post("doValidate", "register_type", "1", "username", "kid", "password", "secret1");
		XLoginActivity login = launch(XLoginActivity.class);
		enter(login, R.id.userName, "ab");
		refused(login, R.id.btnLogin, "用户名错误");
		enter(login, R.id.userName, "kid");
		enter(login, R.id.userPassword, "123");
		refused(login, R.id.btnLogin, "密码错误, 密码应为6到12位");

		// no server there: the connection error is shown
		String addr = XManiApplication.getAppData().svrAddr;
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		XManiApplication.getAppData().svrAddr = "127.0.0.1:" + closed;
		enter(login, R.id.userPassword, "secret1");
		tap(login.findViewById(R.id.btnLogin));
		waitUntil("error text", () -> String.valueOf(toast()).contains("Connection refused"));
		XManiApplication.getAppData().svrAddr = addr;

		enter(login, R.id.userPassword, "wrong12");
		answered(login, R.id.btnLogin, "用户名或者密码错误");

		enter(login, R.id.userPassword, "secret1");
		((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(false);
		tap(login.findViewById(R.id.btnLogin));
		opensMain(login);
		assertEquals(2, server.received("doLogin").size());
		XManiApplication.XAppData d = XManiApplication.getAppData();
		assertEquals("secret1", d.psw);
		assertFalse(d.autoLogin);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean(XManiApplication.LOGIN_AUTO, true));
	}

	@Test
	public void forgottenPasswordNeedsASerialOfTheSavedUsersWatches() throws Exception {
		account("grandpa_lee_01", "secret1");
		watch("grandpa_lee_01", "SN00000001", "M1", "13800000000", "小明", null);
		watch("grandpa_lee_01", "SN00000002", "M1", "13800000002", "小红", null);
		XLoginActivity login = launch(XLoginActivity.class);
		tap(login.findViewById(R.id.btnResetPassword));
		XForgetPasswrodActivity forget = follow(XForgetPasswrodActivity.class);
		enter(forget, R.id.userName, "ab");
		refused(forget, R.id.btnCommit, "用户名错误");
		enter(forget, R.id.userName, "grandpa_lee_01");
		enter(forget, R.id.watchSN, "SN1");
		refused(forget, R.id.btnCommit, "手表串号错误");
		enter(forget, R.id.watchSN, "SN99999999");
		refused(forget, R.id.btnCommit, "手表号码错误");
		enter(forget, R.id.watchNumber, "13800000000");
		enter(forget, R.id.userPassword, "newpw12");
		enter(forget, R.id.userPassword2, "newpw13");
		refused(forget, R.id.btnCommit, "两次输入的密码不一致");
		enter(forget, R.id.userPassword2, "newpw12");
		answered(forget, R.id.btnCommit, "请确认输入的手表串号正确");
		assertEquals("grandpa_lee_01", server.received("downLoadInfo").get(0).get("username"));
		assertEquals(1, server.received("doValidate").size());

		enter(forget, R.id.watchSN, "sn00000001");
		enter(forget, R.id.userName, "nobody");
		answered(forget, R.id.btnCommit, "用户不存在");
		// the server checks the watch's number too
		enter(forget, R.id.userName, "grandpa_lee_01");
		enter(forget, R.id.watchNumber, "13900000000");
		ShadowToast.reset();
		answered(forget, R.id.btnCommit, "用户不存在");
		assertEquals("13900000000", server.received("doValidate").get(2).get("tel"));

		// both watches' answers arrive before either is handled: the reset still goes out once
		enter(forget, R.id.watchNumber, "13800000000");
		int lists = server.received("downLoadInfo").size();
		forget.findViewById(R.id.btnCommit).performClick();
		waitUntil("the list", () -> server.received("downLoadInfo").size() > lists);
		synchronized (server) { // the stand-in answers nothing while the test holds it
			waitUntil("a request for each watch", () -> pendingRequests() == 2);
		}
		sleep(500);
		waitUntil("密码修改成功", () -> "密码修改成功".equals(toast()));
		idle(500);
		assertTrue(forget.isFinishing());
		assertEquals(4, server.received("doValidate").size());
		Map<String, String> sent = server.received("doValidate").get(3);
		assertEquals("0", sent.get("register_type"));
		assertEquals("newpw12", sent.get("password"));
		assertEquals("sn00000001", sent.get("serieno"));
		assertEquals("13800000000", sent.get("tel"));
	}

	/** The requests XHttpMgr has sent and not yet had answered. */
	private static int pendingRequests() {
		try {
			Field mgr = XHttpMgr.class.getDeclaredField("mMgr"), tasks = XHttpMgr.class.getDeclaredField("mTask");
			mgr.setAccessible(true);
			tasks.setAccessible(true);
			return ((List<?>) tasks.get(mgr.get(null))).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void changePasswordFromMyTab() throws Exception {
		account("kid", "secret1");
		watch("kid", "SN00000001", "M1", "13800000000", "小明", null);
		tap(MyTabTest.myTab(openMain()).findViewById(R.id.resetPassword));
		XResetActivity reset = follow(XResetActivity.class);
		TextView name = reset.findViewById(R.id.userName);
		assertEquals("kid", name.getText().toString());
		assertFalse(name.isEnabled());
		enter(reset, R.id.userPassword, "123");
		refused(reset, R.id.btnCommit, "密码长度应为6到12位");
		enter(reset, R.id.userPassword, "newpw12");
		enter(reset, R.id.userPassword2, "newpw21");
		refused(reset, R.id.btnCommit, "两次输入的密码不一致");
		enter(reset, R.id.userPassword2, "newpw12");
		answered(reset, R.id.btnCommit, "密码修改成功");
		assertTrue(reset.isFinishing());
		Map<String, String> sent = server.received("doValidate").get(1);
		assertEquals("0", sent.get("register_type"));
		assertEquals("kid", sent.get("username"));
		assertEquals("newpw12", sent.get("password"));
		// auto-login sends the new password next time
		assertEquals("newpw12", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(XManiApplication.USER_PSW, ""));
	}
}
