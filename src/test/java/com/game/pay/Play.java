/*
 * Plays the real launcher Activity under Robolectric in real time. start looks up the launcher
 * component through the package manager, builds it through setup, and waits until the game's loop
 * sets GameCanvas.running. idle sleeps so that the loop thread keeps running, then drains the main
 * looper, and every wait polls through it. tap and back send a down event and an up event with
 * pauses between them. Points in the 384x640 game space are scaled to the decor view's size. stop
 * must be called before the next start, because the game's state sits in statics.
 */
package com.game.pay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.game.GameCanvas;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the app as a person does: starts the launcher Activity, lets the game's loop run, taps and presses back. */
final class Play {
	/**
	 * Kept so that stop can walk the Activity through pause, stop and destroy.
	 */
	ActivityController<? extends Activity> controller;
	Activity activity;

	/** Creates the launcher Activity of the manifest, as Android does, and waits for the game's loop. */
	static Play start() {
		Play play = new Play();
		// Robolectric's MediaPlayer plays a source only when told its length: the music of res/raw lasts 1 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.game.pay");
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// setup brings the Activity to resumed and visible, which starts the game's loop.
			play.controller = Robolectric.buildActivity(type, launch).setup();
		} catch (ClassNotFoundException e) {
			// A missing class fails the test instead of being a checked exception for callers.
			throw new AssertionError(e);
		}
		play.activity = play.controller.get();
		play.waitFor("the game loop", () -> GameCanvas.running);
		return play;
	}

	void waitFor(String what, BooleanSupplier condition) {
		// The default limit is 20 s; slow steps such as loading a stage pass a longer one.
		waitFor(what, condition, 20);
	}

	void waitFor(String what, BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before any idle, so a condition that already holds returns at
		// once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each 20 ms poll also runs the main thread's queued work, so the condition can
			// change.
			idle(20);
		}
	}

	/** Lets the game's loop run for about that many milliseconds. */
	void idle(int millis) {
		try {
			// A real sleep, because the game's loop runs on its own thread at its own pace.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Runs whatever the game posted to the main thread during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	View screen() {
		return activity.getWindow().getDecorView();
	}

	/** A tap on the game point x, y (of 384x640). */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The finger stays down for 120 ms, so the loop has frames in which the press is seen
		// before the release.
		idle(120);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(60);
	}

	void touch(int action, int x, int y) {
		View view = screen();
		long now = SystemClock.uptimeMillis();
		// For example, on a view 768 px wide the game x 192 becomes 192 * 768 / 384 = 384 px.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth() / 384f, y * view.getHeight() / 640f, 0));
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(120);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(60);
	}

	/** From the start, skips the logos and the intro and opens the main menu. */
	void toMenu() {
		// Zeroing the counter cuts the logos short.
		GameCanvas.splashTicks = 0; // the logos take 5 s
		waitFor("the intro", () -> GameCanvas.gameState == 0 && GameCanvas.splashTicks == 0);
		// A tap near the lower right skips the intro to the title page.
		tap(360, 620);
		waitFor("the title page", () -> GameCanvas.gameState == 1 && !app.scene.GameScreen.fadeActive);
		// Row 400 on the title page opens the main menu.
		tap(192, 400);
		waitFor("the main menu", () -> GameCanvas.subMenuState == 0 && !app.scene.GameScreen.fadeActive);
	}

	/** From the main menu: new game, START on stage select and on the weapons screen, into stage 0 (the story skipped). */
	void toStage0() {
		// Select and confirm the new-game item.
		tap(192, 102);
		tap(192, 102);
		waitFor("stage select", () -> app.scene.GameScreen.screenState == 1 && GameCanvas.gameState == 11 && !app.scene.GameScreen.fadeActive);
		// START on stage select.
		tap(100, 595);
		waitFor("the weapons screen", () -> app.scene.GameScreen.screenState == 2 && !app.scene.GameScreen.fadeActive);
		GameCanvas.startPressed = false;
		tap(192, 601);
		// Loading takes long, so the limit is 40 s. Any state above 2 other than the menu screen
		// state 11 counts as being in the stage.
		waitFor("stage 0", () -> GameCanvas.gameState > 2 && GameCanvas.gameState != 11, 40);
	}

	/** Ends the game's loop and the Activity, so that the next test starts afresh. */
	void stop() {
		// Ends the game's loop, and the idle gives the loop thread time to see the flag before the
		// Activity goes.
		GameCanvas.running = false;
		idle(300);
		controller.pause().stop().destroy();
		GameCanvas.paused = false; // pauseApp set it; the next test's app starts unpaused
	}
}
