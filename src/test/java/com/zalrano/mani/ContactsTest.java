/*
 * Drives the contact lists reached from the main screen's contact tab. Each test creates an
 * account, binds a watch with a chosen config on the test server, opens the main activity with
 * that tab showing, and then opens one list as an XContactActivity. The phonebook test adds
 * contacts, renames one with a tap and deletes another with a swipe, saves, and checks the config
 * XML the app uploads. It then fills the SOS list to its limit of five and saves again. The second
 * test preloads 49 contacts into the asset default config. It checks that an empty name or number
 * is refused and that adding stops at fifty.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.config.activities.XContactActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J32 contacts, through the 联系人 tab. */
public class ContactsTest extends JobTestBase {
	private XMainActivity main;

	/**
	 * A null config leaves the binding's config empty, so the watch keeps the app's default.
	 */
	private void openWatch(String config) throws Exception {
		account("lily", "123456");
		watch("lily", "SN20240001", "M01", "13800000001", "小米", config);
		main = openMain();
		tap(main.findViewById(R.id.tabContact));
		// Gives the tab about half a second of app time to settle before a row is tapped.
		idle(500);
	}

	/**
	 * Fails unless tapping the row with this id started XContactActivity.
	 */
	private XContactActivity open(int row) {
		tap(main.findViewById(row));
		return follow(XContactActivity.class);
	}

	/** Fills the dialog's fields (null: left as is) and presses OK. */
	private void fill(String name, String... tels) {
		int[] ids = { R.id.editName, R.id.editTel1, R.id.editTel2 };
		// Runs tels.length + 1 times: index 0 is the name and index i is tels[i - 1]. For example,
		// fill("爸爸", "13900000003") types into editName and editTel1 and leaves editTel2
		// untouched.
		for (int i = 0; i <= tels.length; i++) {
			String text = i == 0 ? name : tels[i - 1];
			if (text != null)
				type((EditText) latestDialog().findViewById(ids[i]), text);
		}
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * count is which upLoadInfo request to wait for, because the server keeps every request it
	 * receives: the phonebook save is the first and the SOS save the second.
	 */
	private String save(XContactActivity screen, int count) {
		shadowOf(screen).clickMenuItem(R.id.maniSave);
		String config = awaitRequest("upLoadInfo", count).get("config");
		waitUntil("upload toast", () -> "数据上传成功,请在手表上同步!".equals(toast()));
		return config;
	}

	@Test
	public void contacts() throws Exception {
		openWatch(null);
		XContactActivity book = open(R.id.phonebook);
		assertEquals("电话本", book.getActionBar().getTitle().toString());
		ListView list = book.findViewById(R.id.slideList);
		View add = book.findViewById(R.id.btnAdd);
		tap(add);
		fill("妈妈", "13900000001", "13900000002");
		tap(add);
		fill("爸爸", "13900000003");
		// dx 0 is a plain tap on row 0, which opens its edit dialog; fill("妈咪") renames the
		// contact and keeps both numbers.
		drag(list, 0, 0);
		fill("妈咪");
		// A leftward swipe of half the list's width on row 1 deletes the second contact, as the
		// next two asserts check.
		drag(list, 1, -list.getWidth() / 2f);
		assertTrue(texts(list).contains("妈咪"));
		assertFalse(texts(list).contains("爸爸"));
		String phonebook = "<Phonebook><Contact Catalogo=\"家人\"><Name>妈咪</Name><Tel>13900000001</Tel>"
				+ "<Tel>13900000002</Tel></Contact></Phonebook>";
		assertTrue(save(book, 1).contains(phonebook));

		// Only the phonebook screen closes; main still shows the contact tab, so the SOS row can
		// be tapped next.
		book.finish();
		XContactActivity sos = open(R.id.sos);
		for (int i = 0; i < 5; i++) {
			tap(sos.findViewById(R.id.btnAdd));
			// The name is null because only number fields are typed; the five numbers come out as
			// 110 to 114.
			fill(null, "11" + i);
		}
		assertFalse(sos.findViewById(R.id.btnAdd).isEnabled());
		String config = save(sos, 2);
		// The second upload still holds the phonebook saved before, so each save builds on the
		// previous state.
		assertTrue(config.contains(phonebook));
		assertTrue(config.contains("<SOSlist Status=\"on\"><Tel>110</Tel><Tel>111</Tel><Tel>112</Tel>"
				+ "<Tel>113</Tel><Tel>114</Tel></SOSlist>"));
	}

	@Test
	public void contactNeedsNameAndNumberAndStopsAtFifty() throws Exception {
		String def;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ManiDefault.xml")) {
			def = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		StringBuilder book = new StringBuilder("<Phonebook>");
		// Builds 49 contacts, c0 to c48. Their numbers are "1390000" followed by i, so i = 0 gives
		// 13900000 and i = 48 gives 139000048.
		for (int i = 0; i < 49; i++)
			book.append("<Contact Catalogo=\"家人\"><Name>c").append(i).append("</Name><Tel>1390000").append(i)
					.append("</Tel></Contact>");
		// The contacts go at the start of the default config's Phonebook element.
		openWatch(def.replace("<Phonebook>", book.toString()));
		XContactActivity screen = open(R.id.phonebook);
		ListView list = screen.findViewById(R.id.slideList);
		View add = screen.findViewById(R.id.btnAdd);
		tap(add);
		fill("", "13900000001");
		assertEquals("请输入姓名", toast());
		tap(add);
		fill("奶奶", "");
		assertEquals("请输入电话号码", toast());
		// The count is still 49 plus one, so neither refused entry was added.
		assertEquals(49 + 1, list.getCount()); // with the add button's row
		tap(add);
		fill("奶奶", "13900000009");
		assertEquals(50 + 1, list.getCount());
		// The fiftieth contact was accepted, and adding is then disabled.
		assertFalse(add.isEnabled());
	}
}
