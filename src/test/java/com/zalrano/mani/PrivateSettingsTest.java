/*
 * Covers the tone screen and the SMS template screen, both opened from the second group of the
 * config tab's expandable list. openSetting sets up one account and watch and follows the screen
 * that gets started, and saved() presses save and returns the config text the upload carried. pick
 * drives the file finder dialog that MediaLibrary fills. The tone test checks the 5K size limit
 * and the base64 content, and the template test checks the limit of ten and editing and deleting
 * by drag.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrano.mani.activities.XMainActivity;
import com.zalrano.mani.config.activities.XSMSActivity;
import com.zalrano.mani.config.activities.XToneActivity;
import com.zalrano.mani.utils.MediaLibrary;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** J28 tones and J29 SMS templates. */
public class PrivateSettingsTest extends JobTestBase {

	/**
	 * Child 0 of group 1 is the tone screen and child 1 the SMS screen; the packed group and child
	 * are turned into the flat row position the click expects.
	 */
	private <T extends Activity> T openSetting(int child, Class<T> screen) throws Exception {
		account("lily", "123456");
		watch("lily", "SN20240001", "M01", "13800000001", "小米", null);
		XMainActivity main = openMain();
		tap(main.findViewById(R.id.tabConfig));
		ExpandableListView settings = main.findViewById(R.id.configList);
		settings.performItemClick(null,
				settings.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), 0);
		return follow(screen);
	}

	private String saved(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.maniSave);
		// The config field of the upload is the whole document the screen wrote; the toast wait
		// makes sure the screen has handled the reply.
		String config = awaitRequest("upLoadInfo", 1).get("config");
		waitUntil("upload toast", () -> "数据上传成功,请在手表上同步!".equals(toast()));
		return config;
	}

	/** Opens the finder with the button, waits for MediaLibrary, picks the named file (null: none), OK. */
	private void pick(XToneActivity tone, int button, String name) {
		tap(tone.findViewById(button));
		AlertDialog finder = latestAlert();
		// OK stays disabled until the library has loaded, so waiting on it avoids picking from an
		// empty list.
		waitUntil("finder loaded", () -> finder.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		ListView files = finder.findViewById(R.id.fileList);
		// With a null name the loop never runs, and OK is pressed with nothing selected.
		for (int i = 0; name != null && i < files.getCount(); i++)
			if (((MediaLibrary.XFile) files.getItemAtPosition(i)).name.equals(name))
				files.performItemClick(null, i, i);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tones() throws Exception {
		// Mounted storage and a Music folder give the finder two files: a short ring and one of
		// 6000 bytes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		byte[] ring = "ID3 a very short ring".getBytes();
		Files.write(new File(music, "ring.mp3").toPath(), ring);
		Files.write(new File(music, "long.mp3").toPath(), new byte[6000]);
		XToneActivity tone = openSetting(0, XToneActivity.class);

		tap(tone.findViewById(R.id.ringToneLine));
		// Item 1 of the type dialog selects the mp3 type.
		shadowOf(latestAlert()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Mp3音乐", ((TextView) tone.findViewById(R.id.ringType)).getText().toString());

		pick(tone, R.id.btnRing, "long.mp3");
		// 6000 bytes is over the 5K limit the toast names, so the pick is refused and the ring
		// file stays at none.
		assertEquals("请选择小于5K的铃声!", toast());
		assertEquals("无", ((TextView) tone.findViewById(R.id.ringFile)).getText().toString());

		pick(tone, R.id.btnRing, "ring.mp3");
		assertEquals("ring.mp3", ((TextView) tone.findViewById(R.id.ringFile)).getText().toString());
		String config = saved(tone);
		// Selection reads 0 here, and the file is sent base64 inside CDATA, read up to the first
		// ]]>.
		String head = "<Ringtone><Selection>0</Selection><Tone src=\"mp3\"><Filename>ring.mp3</Filename>"
				+ "<Content><![CDATA[";
		assertTrue(config, config.contains(head));
		String content = config.substring(config.indexOf(head) + head.length(), config.indexOf("]]>"));
		// The MIME decoder accepts any line breaks inside the base64, and the decoded bytes must
		// equal the file.
		assertArrayEquals(ring, Base64.getMimeDecoder().decode(content));
	}

	@Test
	public void toneFinderWithNothingChosen() throws Exception {
		XToneActivity tone = openSetting(0, XToneActivity.class);
		pick(tone, R.id.btnNotice, null);
		// The finder shows its empty view when no files are found, and OK with nothing chosen is
		// refused with a toast.
		assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.empty).getVisibility());
		assertEquals("请先选择铃声!", toast());
		assertEquals("无", ((TextView) tone.findViewById(R.id.noticeFile)).getText().toString());
	}

	private void edit(String text) {
		// The edit dialog's custom view is the text field itself.
		type((EditText) shadowOf(latestAlert()).getView(), text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void smsTemplates() throws Exception {
		XSMSActivity sms = openSetting(1, XSMSActivity.class);
		ListView list = sms.findViewById(R.id.slideList);
		Button add = sms.findViewById(R.id.btnAdd);
		// Ten templates fill the list, after which the add button is disabled.
		for (int i = 1; i <= 10; i++) {
			tap(add);
			edit("模板" + i);
		}
		assertFalse(add.isEnabled());

		// Dragging row 0 by no distance opens it for editing; dragging row 1 by half the width
		// deletes it, which frees a slot and enables add again.
		drag(list, 0, 0);
		edit("放学啦");
		drag(list, 1, list.getWidth() / 2f);
		assertTrue(add.isEnabled());
		// Scrolls back to the top so the rows read start at the first template.
		list.setSelection(0);
		idle(100);
		assertTrue(texts(list), texts(list).startsWith("放学啦\n模板3\n"));
		assertFalse(texts(list).contains("模板2"));

		String config = saved(sms);
		// The saved document keeps the list order: the edited first template, then 模板3, with 模板10
		// closing the SMStemplet section.
		assertTrue(config, config.contains("<SMStemplet><SMS><Content><![CDATA[放学啦]]></Content></SMS>"
				+ "<SMS><Content><![CDATA[模板3]]></Content></SMS>"));
		assertFalse(config.contains("模板2"));
		assertTrue(config.contains("<![CDATA[模板10]]></Content></SMS></SMStemplet>"));
	}
}
