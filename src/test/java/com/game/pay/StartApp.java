/*
 * Runs the app in 100 ms steps of real time. Each step drains the main looper, then sends the taps
 * and back keys set for that tenth of a second, and every tenth step draws the decor view into a
 * PNG. Taps are given in 384x640 game points and scaled to the decor view's current size. The
 * controller tears the Activity down after the last step.
 */
package com.game.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android does (the launcher Activity of the manifest), lets the
 * game's own loop run and writes the screen to target/screens/shot-N.png once a second. Not a test:
 * the README's start command runs it.
 * -Dseconds=N how long (20), -Dtaps="S:X,Y S:X,Y ..." taps at second S on game point X,Y (384x640),
 * -Dback="S S ..." the back key at second S.
 */
@RunWith(GameRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		// The class comes from the manifest's launcher intent, so this code starts whatever
		// Activity the manifest names.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.game.pay");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
		Activity activity = controller.get();
		int seconds = Integer.getInteger("seconds", 20);
		// An unset property trims to an empty string and splits into one empty entry, which the
		// isEmpty checks below skip.
		String[] taps = System.getProperty("taps", "").trim().split("\\s+");
		String[] backs = System.getProperty("back", "").trim().split("\\s+");
		File dir = new File("target/screens");
		dir.mkdirs();
		// With seconds 20, tenth runs from 1 to 200; a tap at second 2.5 fires when Math.round(2.5
		// * 10) equals tenth 25.
		for (int tenth = 1; tenth <= seconds * 10; tenth++) {
			Thread.sleep(100);
			// Runs the tasks posted to the main looper since the last step, before any input or
			// shot of this step.
			shadowOf(Looper.getMainLooper()).idle();
			View view = activity.getWindow().getDecorView();
			for (String tap : taps)
				if (!tap.isEmpty() && Math.round(Double.parseDouble(tap.split(":")[0]) * 10) == tenth) {
					String[] xy = tap.split(":")[1].split(",");
					// On a 768x1280 view, game point 192,320 becomes pixel 384,640.
					float x = Float.parseFloat(xy[0]) * view.getWidth() / 384, y = Float.parseFloat(xy[1]) * view.getHeight() / 640;
					long now = SystemClock.uptimeMillis();
					view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
					Thread.sleep(150);
					view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
				}
			for (String back : backs)
				if (!back.isEmpty() && Math.round(Double.parseDouble(back) * 10) == tenth) {
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					Thread.sleep(150);
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			// Every tenth step is one whole second, so tenth 30 writes shot-3.png.
			if (tenth % 10 == 0) {
				Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(shot));
				try (FileOutputStream out = new FileOutputStream(new File(dir, "shot-" + tenth / 10 + ".png"))) {
					shot.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
		controller.pause().stop().destroy();
	}
}
