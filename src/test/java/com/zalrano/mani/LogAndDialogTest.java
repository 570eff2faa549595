/*
 * Checks the request log and some helpers that are driven here apart from any app screen. Each
 * downLoadInfo request must add one timestamped line to a log file on external storage.
 * XIconSelector, XCallSelector and XHttpAnt.downloadFile report through the shared handler, which
 * stores a copy of each message in got. The second test reads got by fixed index in call order: 0
 * is the icon, 1 the call option, 2 the finished download and 3 the missing file. XDateTimeDialog
 * is checked only for the time its pickers show.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TimePicker;

import com.zalrano.mani.fragments.XCallSelector;
import com.zalrano.mani.fragments.XIconSelector;
import com.zalrano.mani.http.XHttpAnt;
import com.zalrano.mani.utils.XDateTimeDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** J38 the request log, J39 the dialogs and the download that no screen calls yet. */
public class LogAndDialogTest extends JobTestBase {
	/**
	 * Filled in arrival order, so a test's asserts depend on the order of its calls.
	 */
	private final List<Message> got = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// the looper recycles msg after this call
			Message copy = new Message();
			copy.copyFrom(msg);
			got.add(copy);
		}
	};

	@Test
	public void eachRequestWritesATimestampedLogLine() throws Exception {
		// Without mounted external storage, the log file would not be expected to exist.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		account(InteractTest.USER, "pw");
		watch(InteractTest.USER, InteractTest.SN, "M1", InteractTest.TEL, "宝贝", null);
		openMain();
		File log = new File(Environment.getExternalStorageDirectory(), "ManiLog.log");
		int requests = server.received("downLoadInfo").size();
		// Opening the main activity is expected to make at least two downloads.
		assertTrue(requests >= 2);
		waitUntil("log lines", () -> lines(log).size() >= requests);
		// After the wait, equality shows one line per request and no extra lines.
		assertEquals(requests, lines(log).size());
		for (String line : lines(log))
			assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  Download Mani:"));
	}

	@Test
	public void dialogsAndDownloadWithNoCallerYet() throws Exception {
		// A bare Activity gives the dialogs a window without any app screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// XIconSelector: the index of the icon chosen in its grid
		new XIconSelector(activity, handler, 7).displaySelector();
		GridView grid = latestAlert().findViewById(R.id.iconGrid);
		grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 6);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(7, got.get(0).what);
		assertEquals(6, got.get(0).arg1);

		// XCallSelector: option 1 or 2 for the first or second item
		new XCallSelector(activity, handler, R.drawable.btn_chat_call).displaySelector();
		assertEquals("呼叫方式", shadowOf(latestAlert()).getTitle().toString());
		shadowOf(latestAlert()).clickOnItem(1);
		idle(100);
		assertEquals(R.drawable.btn_chat_call, got.get(1).what);
		assertEquals(2, got.get(1).arg1);

		// XDateTimeDialog: the pickers show the given time
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, so March is 2 and the pickers read "2024-2-9 17:45".
		c.set(2024, Calendar.MARCH, 9, 17, 45);
		XDateTimeDialog dateTime = new XDateTimeDialog(activity, "设置时间", c.getTimeInMillis());
		dateTime.show();
		DatePicker date = dateTime.findViewById(R.id.datePicker);
		TimePicker time = dateTime.findViewById(R.id.timePicker);
		assertEquals("2024-2-9 17:45", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " "
				+ time.getHour() + ":" + time.getMinute());
		assertTrue(time.is24HourView());

		// XHttpAnt.downloadFile: the text of a file the stand-in serves, or its error
		dataFile("note.txt", "hello", "watch");
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		// Passing true shows a wait dialog with the given message, and the last argument returns
		// in the message's data under "key".
		new XHttpAnt(activity).downloadFile(base + "note.txt", handler::handleMessage, true, "正在下载...", "note");
		AlertDialog wait = latestAlert();
		assertEquals("正在下载...", shadowOf(wait).getMessage().toString());
		waitUntil("download", () -> got.size() > 2);
		assertEquals(XHttpAnt.XANT_OK, got.get(2).what);
		assertEquals("hellowatch", got.get(2).obj);
		assertEquals("note", got.get(2).getData().getString("key"));
		// The wait dialog is dismissed once the result is posted.
		assertFalse(wait.isShowing());
		// With false and null there is no wait dialog, and a missing file reports XANT_ERROR with
		// a message in obj.
		new XHttpAnt(activity).downloadFile(base + "none.txt", handler::handleMessage, false, null, null);
		waitUntil("missing file", () -> got.size() > 3);
		assertEquals(XHttpAnt.XANT_ERROR, got.get(3).what);
		assertEquals("文件不存在", got.get(3).obj);
	}

	/**
	 * Returns an empty list while the file is missing or unreadable, so waitUntil keeps polling
	 * instead of failing.
	 */
	private static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}
}
