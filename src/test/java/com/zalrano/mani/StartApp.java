package com.zalrano.mani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrano.mani.activities.XManiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import server.WatchServer;

/**
 * Starts the app, not a test: `mvn -q test -Dtest=StartApp`. Runs the watch-server stand-in with
 * its sample data, points the app at it through the app's server address setting, launches the
 * launcher activity (the application is created first, as on a device), lets the app follow its own
 * flow for some seconds, then prints the front activity with its visible texts and saves a
 * screenshot to target/StartApp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port. getPort() reads the real one once the server
		// has started.
		WatchServer server = new WatchServer(0, new File("stubs/server/data"));
		server.start();
		// This is set before any activity is built, so the app's start-up requests go to this
		// server.
		XManiApplication.getAppData().svrAddr = "127.0.0.1:" + server.getPort();
		XManiApplication.saveValues();

		// The launcher is whatever activity the manifest marks as the main entry, not a fixed
		// class.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
				launcher.getComponent().getClassName());
		// Frames at a steady 60 per second, so the guide's endless cross-fade plays as on a device.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Activity front = Robolectric.buildActivity(cls, launcher).setup().get();
		// 500 steps of 16 ms give about 8 s of app time. The 5 ms real sleep gives the app's
		// background threads, such as network calls, time to answer between frames.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(5);
			// Robolectric only records started activities. Each one is built here by hand and
			// becomes the front; the previous one is not destroyed.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(
						next.getComponent().getClassName());
				front = Robolectric.buildActivity(nextCls, next).setup().get();
			}
		}
		View root = front.getWindow().getDecorView();
		System.out.println("Front activity: " + front.getClass().getName());
		print(root);
		// Bitmap.createBitmap throws if the decor view was never laid out, because its width or
		// height is then 0.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/StartApp.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/StartApp.png");
		server.stop();
	}

	private static void print(View v) {
		// Hidden views are skipped together with their whole subtree, so only texts a user could
		// see are printed.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
